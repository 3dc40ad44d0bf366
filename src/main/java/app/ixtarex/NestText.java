/*
 * Turns nest figures, timestamps and server status codes into localized display text. Every number
 * and date is formatted with locale(), which follows the UiStrings language. A missing value shows
 * as "—". error and job map fixed server codes to Spanish source strings, and t passes each one
 * through UiStrings for translation.
 */
package app.ixtarex;

import java.text.DateFormat;
import java.util.Date;
import java.util.Locale;

final class NestText {
    /**
     * Only "pt" is widened, to "pt-BR"; every other language code is used as a tag unchanged.
     */
    static Locale locale() { return Locale.forLanguageTag(UiStrings.language().equals("pt") ? "pt-BR" : UiStrings.language()); }
    /**
     * Values of 1000 and above switch to kilometres with one decimal. For example, 1234 becomes
     * 1.234 and shows as "1.2 km", while 950 shows as "950 m". Grouping and decimal marks follow
     * the locale.
     */
    static String distance(double m) { return m >= 1000 ? String.format(locale(), "%,.1f km", m / 1000) : String.format(locale(), "%,.0f m", m); }
    /**
     * Areas from 1,000,000 m² up show in km² with two decimals, so 2,500,000 becomes "2.50 km²".
     * Smaller areas are rounded to whole square metres, so 5300.4 becomes "5,300 m²".
     */
    static String area(Double m2) { return m2 == null ? "—" : (m2 >= 1_000_000 ? metric(m2/1_000_000,2)+" km²" : metric(m2,0)+" m²"); }
    static String t(String s) { return UiStrings.t(s); }
    /**
     * v is in epoch seconds and is scaled to milliseconds for Date, so 1.5 becomes 1500 ms. Null,
     * zero and negative values all show "—".
     */
    static String date(Double v) {
        if (v == null || v <= 0) return "—";
        return DateFormat.getDateTimeInstance(DateFormat.MEDIUM,
            DateFormat.SHORT, locale()).format(new Date((long)(v * 1000)));
    }

    /**
     * The pattern is built from decimals, so 2 gives "%,.2f" and 0 gives a rounded whole number
     * with grouping.
     */
    static String metric(Double value, int decimals) {
        if (value == null) return "—";
        return String.format(locale(), "%,." + decimals + "f", value);
    }

    /**
     * A nest that is not fresh at now shows "Sin confirmar" whatever its metric holds. Otherwise
     * the metric shows rounded to a whole number, or "—" when it is null.
     */
    static String count(NestRecord nest, String name, double now) {
        if (!nest.fresh(now)) return t("Sin confirmar");
        return metric(nest.metric(name), 0);
    }

    /**
     * code must not be null, because a switch on a null String throws. Unknown codes fall through
     * to the generic message, and several related codes share one message.
     */
    static String error(String code) {
        switch (code) {
            case "pro_required": return t("Esta función requiere Ixtarex Pro.");
            case "invalid_request": return t("Revisa las coordenadas y los límites de los ajustes.");
            case "nest_search_unavailable": return t("La búsqueda no está disponible temporalmente.");
            case "nest_no_route": return t("Este nido todavía no tiene GPX.");
            case "nest_not_found": return t("El nido ya no está disponible. Actualiza el catálogo.");
            case "nest_merge_distance":
            case "nest_merge_limit": return t("El terreno supera los límites de unión. Las fichas anteriores se conservan.");
            case "nest_job_not_found": return t("No se encontró la consulta guardada.");
            case "nest_queue_full":
            case "too_many_requests": return t("Hay demasiadas consultas. Espera y vuelve a intentarlo.");
            case "nest_workspace_full": return t("Se alcanzó el límite de nidos guardados. El historial se conserva.");
            case "nest_request_conflict": return t("La solicitud ya existe con otros parámetros. Actualiza los resultados.");
            case "nest_route_invalid": case "nest_coverage_boundary": case "nest_coverage_complex":
                return t("No se pudo crear un recorrido válido en este terreno. El GPX anterior se conserva.");
            case "nest_coverage_too_long": return t("El recorrido supera 100 km. Aumenta la separación o cambia la dirección.");
            case "nest_paths_unavailable": return t("No hay caminos válidos disponibles. El GPX anterior se conserva.");
            case "nest_storage": return t("No se pudo guardar la solicitud en el dispositivo.");
            case "nest_changed": return t("La ficha cambió. Actualízala antes de continuar.");
            case "bad_response": case "nest_bad_response": return t("La respuesta no es válida. Se conservan los últimos datos.");
            case "unknown_install": case "missing_signature": case "bad_signature": case "stale_timestamp":
                return t("No se pudo verificar esta instalación. Revisa la conexión y la hora del dispositivo.");
            default: return t("No se pudo completar la consulta. Tus datos anteriores se conservan.");
        }
    }

    /**
     * status is checked first. Only a status outside the four listed values, such as "running",
     * looks at stage, and an unknown stage shows the Combee search text. Neither argument may be
     * null.
     */
    static String job(String status, String stage) {
        switch (status) {
            case "queued": return t("En cola");
            case "done": return t("Consulta completada");
            case "cancelled": return t("Consulta cancelada");
            case "failed": return t("Consulta sin completar");
            default:
                switch (stage) {
                    case "places": return t("Identificando lugares…");
                    case "map": return t("Consultando cartografía…");
                    case "coverage": return t("Generando recorrido…");
                    default: return t("Buscando Combee…");
                }
        }
    }
}
