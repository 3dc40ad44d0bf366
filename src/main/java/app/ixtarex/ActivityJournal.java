/*
 * Turns incoming game events into journal entries, side effects and short notices. event() checks
 * a seven-field record, then branches on the kind in fields[4]. Some kinds only change a setting,
 * start a bulk transfer or open an overlay. The rest build a JSON entry with title, detail, dust
 * and timestamp for JournalDb.event, whose boolean result decides whether a notice is shown or a
 * cooldown action recorded. route() and capture() write entries directly for routes and catches.
 * items(), weeklySummary() and itemName() turn the compact item strings into display text.
 */
package app.ixtarex;

import android.content.Context;
import android.os.SystemClock;
import android.text.TextUtils;

import java.io.IOException;
import java.util.ArrayList;
import java.util.Locale;
import java.util.UUID;

import org.json.JSONException;
import org.json.JSONObject;

final class ActivityJournal {
    /**
     * Writes nothing unless a context is given, the account is non-empty and it matches the
     * current GameAccount snapshot key. Each call gets a random UUID id, so repeated routes never
     * share an entry. Dust is always 0, and a JSONException is swallowed silently.
     */
    static void route(Context context, String account, String title, String detail) {
        if (context == null || account.isEmpty() || !GameAccount.snapshot().key.equals(account)) return;
        try {
            JournalDb.get(context).event("route:" + UUID.randomUUID(), "ROUTE",
                    new JSONObject().put("title", UiStrings.t(title)).put("detail",
                            UiStrings.t(detail)).put("dust", 0));
        } catch (JSONException ignore) { }
    }

    /**
     * Returns JournalDb.event's result; a JSONException is rethrown as IOException. The title gets
     * a sparkle suffix only when shiny is Boolean.TRUE, so a null shiny counts as not shiny.
     */
    static boolean capture(Context context, CaptureResult result) throws IOException {
        try {
            String title = SpeciesNames.get(context, result.speciesId)
                    + (Boolean.TRUE.equals(result.shiny) ? " ✨" : "");
            // The percentage is the IV sum over the 45 maximum. For 15/14/13 the sum is 42,
            // 42*100/45 = 93.33, shown as "93.3% · 15/14/13" with the default locale's decimal
            // separator.
            String ivLine = !result.hasIv() ? "IV desconocido" : String.format(Locale.getDefault(),
                    "%.1f%% · %d/%d/%d", (result.attack + result.defense + result.stamina) * 100d / 45d,
                    result.attack, result.defense, result.stamina);
            boolean added = JournalDb.get(context).event(result.eventId, result.outcome.name(),
                    new JSONObject().put("title", title + " · " + result.header()).put("detail",
                            ivLine + (result.detail().isEmpty() ? "" : "\n" + result.detail()))
                            .put("shiny", Boolean.TRUE.equals(result.shiny)).put("species", result.speciesId)
                            .put("disposition", result.transferDisposition).put("dust", result.stardust)
                            .put("at", result.occurredElapsed));
            // Records a cooldown action only for a newly written entry, so a repeated event id
            // does not record twice. Every outcome other than CAPTURED is labelled as a fled
            // throw.
            if (added)
                CooldownActions.recordConfirmed(context,
                        result.outcome == CaptureResult.Outcome.CAPTURED ? "captura" : "lanzamiento · huyó",
                        result.occurredElapsed);
            return added;
        } catch (JSONException e) { throw new IOException("Activity write failed"); }
    }

    /**
     * Needs exactly seven fields: fields[2] is the event id (1 to 120 characters of letters,
     * digits or _.:-), fields[3] the time, fields[4] a kind from the fixed list, fields[5] the
     * dust and fields[6] a kind-specific payload. Fields 0 and 1 are not read. Every accepted path
     * returns fields[2], including paths that skip writing because the account differs or the
     * receipt is stale.
     */
    static String event(Context context, String[] fields) throws IOException {
        if (fields.length != 7 || !fields[2].matches("[A-Za-z0-9_.:-]{1,120}") || !fields[4].matches(
                "SPIN|GYMSPIN|PARTICLES|WALKPARTICLES|THROW|BERRY|GYMBATTLE|GYMBERRY|GYMDEPLOY|ERROR|BACKGROUND|RESEARCH|WEEKLY|STAMP|MATEO|TRANSFER|INVSTYLE|AUTOXFER|OPENMAP|OPENSPEED"))
            throw new IOException("Invalid activity");
        // The time must be non-negative. Dust must lie in -1..1,000,000, and each kind below adds
        // its own rule on top.
        long occurred = CaptureProtocol.number(fields[3], 0, Long.MAX_VALUE);
        long dust = CaptureProtocol.number(fields[5], -1, 1_000_000);
        // Style selection only stores a value from 0 to 4 in preferences and writes no journal
        // entry.
        if (fields[4].equals("INVSTYLE")) {
            FeedStore.prefs(context).edit()
                    .putInt("inventory_style", (int) CaptureProtocol.number(fields[6], 0, 4))
                    .apply();
            return fields[2];
        }
        if (fields[4].equals("AUTOXFER")) {
            String scope = BulkTransfer.beginAuto(context);
            // An empty scope from beginAuto gives the generic "checking inventory" notice with 1
            // and 4000. Otherwise the scope text is shown with 2 and 5000.
            CaptureBridge.notice("transfer", scope.isEmpty() ? 1 : 2, scope.isEmpty() ? 4000 : 5000,
                    UiStrings.t("Autotransferencia"),
                    scope.isEmpty() ? UiStrings.t("Revisando inventario…") : scope, "");
            return fields[2];
        }
        if (fields[4].equals("OPENMAP")) {
            OverlayService.openMap();
            return fields[2];
        }
        if (fields[4].equals("OPENSPEED")) {
            OverlayService.openSpeed();
            return fields[2];
        }
        // The payload is "owner:status:count" with status confirmed, rejected or uncertain, a
        // count from 1 to 15 and dust of exactly 0. The -1 limit keeps trailing empty parts, so
        // "a:confirmed:" still has three parts and fails on the count.
        if (fields[4].equals("TRANSFER")) {
            String[] parts = fields[6].split(":", -1);
            if (dust != 0 || parts.length != 3 || !parts[1].matches("confirmed|rejected|uncertain"))
                throw new IOException("Invalid transfer batch");
            String account = GameAccount.accountKey(parts[0]);
            int count = (int) CaptureProtocol.number(parts[2], 1, 15);
            // A batch for another account is acknowledged without writing anything.
            if (!GameAccount.snapshot().key.equals(account)) return fields[2];
            String title = UiStrings.t(parts[1].equals("confirmed")
                    ? "Autotransferencia confirmada"
                    : parts[1].equals("rejected") ? "Transferencia rechazada"
                    : "Transferencia sin confirmar");
            String detail = count + " Pokémon · " + UiStrings.t(parts[1].equals("confirmed")
                    ? "Servidor e inventario comprobados"
                    : "No se reenviará este lote automáticamente");
            try {
                // Exactly one counter gets the count. For "x:rejected:3", kept is 3 while
                // transferred and uncertain are 0.
                JournalDb.get(context).event(fields[2], "TRANSFER",
                        new JSONObject().put("title", title).put("detail", detail)
                                .put("transferred", parts[1].equals("confirmed") ? count : 0)
                                .put("kept", parts[1].equals("rejected") ? count : 0)
                                .put("uncertain", parts[1].equals("uncertain") ? count : 0)
                                .put("dust", 0).put("at", occurred));
            } catch (JSONException e) { throw new IOException("Transfer batch write failed"); }
            return fields[2];
        }
        // Only payloads starting with "gym:" are handled as receipts. Other GYMDEPLOY payloads
        // fall through to the generic path with their own title.
        if (fields[4].equals("GYMDEPLOY") && fields[6].startsWith("gym:")) {
            String[] parts = fields[6].split(":", -1);
            // A receipt must have four parts, "gym:owner:lat:lon", and carry dust of exactly -1.
            if (parts.length != 4 || dust != -1) throw new IOException("Invalid deployment receipt");
            String account = GameAccount.accountKey(parts[1]);
            double latitude;
            double longitude;
            try {
                latitude = Double.parseDouble(parts[2]);
                longitude = Double.parseDouble(parts[3]);
            } catch (NumberFormatException e) { throw new IOException("Invalid deployment location"); }
            if (!TravelMath.valid(latitude, longitude))
                throw new IOException("Invalid deployment location");
            AccountSession.Snapshot current = GameAccount.snapshot();
            // The time is compared with elapsedRealtime, so it counts milliseconds since boot. The
            // limit is 7,200,000 ms: with now at 10,000,000, a time of 2,500,000 is 7,500,000 old
            // and is dropped.
            long now = SystemClock.elapsedRealtime();
            // Only receipts from this session and at most two hours old are recorded.
            if (current.key.equals(account) && occurred >= current.started && occurred > 0
                    && occurred <= now && now - occurred <= 2L * 60L * 60_000L) {
                try {
                    JournalDb.get(context).event(fields[2], "GYMDEPLOY", new JSONObject()
                            .put("title", UiStrings.t("Defensor colocado")).put("detail", "")
                            .put("dust", -1).put("at", occurred));
                } catch (JSONException e) { throw new IOException("Deployment write failed"); }
                // The journal entry is written even when accepts() is false. Only the TravelState
                // deployment record depends on it.
                if (GameAccount.accepts(current))
                    new TravelState(context).recordDeployment(current, occurred, latitude, longitude);
            }
            return fields[2];
        }
        if (fields[4].equals("MATEO")) {
            // A Mateo confirmation must carry zero dust and the literal payload "none".
            if (dust != 0 || !fields[6].equals("none"))
                throw new IOException("Invalid Mateo confirmation");
            String title = UiStrings.t("Intercambio con Mateo completado");
            String detail = UiStrings.t("Regalo recibido");
            try {
                if (JournalDb.get(context).event(fields[2], "MATEO", new JSONObject()
                        .put("title", title).put("detail", detail).put("dust", 0).put("at", occurred)))
                    OverlayService.mateoNotice(title, detail);
            } catch (JSONException e) { throw new IOException("Activity write failed"); }
            return fields[2];
        }
        if (fields[4].equals("STAMP")) {
            // Titles follow the parsed code: 1 saved, 2 reward, 4 caught, 5 pending. Any other
            // code, 3 included, gets the generic pending title.
            StampRewards result = StampRewards.parse(dust, fields[6]);
            String title = UiStrings.t(result.code == 1 ? "Sello guardado"
                    : result.code == 2 ? "Recompensa de sellos recibida"
                    : result.code == 4 ? "Pokémon de sellos capturado"
                    : result.code == 5 ? "Pokémon de sellos pendiente"
                    : "Sellos · pendiente de comprobar");
            ArrayList<String> lines = new ArrayList<>();
            if (!result.place.isEmpty()) lines.add(result.place);
            if (result.code == 1 && result.total > 0)
                lines.add(result.progress + " / " + result.total);
            if (result.xp > 0) lines.add(UiStrings.t("PX") + " +" + result.xp);
            if (result.dust > 0 && result.code == 2)
                lines.add(UiStrings.t("Polvos Estelares") + " +" + result.dust);
            if (!result.items.equals("none"))
                for (String item : result.items.split(",")) {
                    // Each entry is "id:count". For "101:3" the line is the translated item name
                    // for 101 followed by " ×3".
                    String[] parts = item.split(":");
                    lines.add(UiStrings.t(itemName(Integer.parseInt(parts[0]))) + " ×" + parts[1]);
                }
            // A code-2 reward with no XP, dust or items still gets an explanatory line, so the
            // detail is never empty.
            if (result.code == 2 && result.xp == 0 && result.dust == 0 && result.items.equals("none"))
                lines.add(UiStrings.t(
                        "Recompensa confirmada · consulta el álbum para ver el detalle"));
            if (result.code == 4 && result.species > 0)
                lines.add(SpeciesNames.get(context, result.species));
            if (result.code == 5)
                lines.add(UiStrings.t("Comprueba las bolas y el espacio. La captura se reintentará más tarde."));
            if (result.code == 3)
                lines.add(UiStrings.t("Revisa el álbum de sellos. No se repetirá la solicitud sin confirmar."));
            String detail = TextUtils.join(" · ", lines);
            try {
                // Dust is stored only for code 2, so the other stamp outcomes add nothing to dust
                // totals. Codes 3 and 5 pass true as the notice's second argument.
                if (JournalDb.get(context).event(fields[2], "STAMP", new JSONObject()
                        .put("title", title).put("detail", detail).put("dust", result.code == 2 ? dust : 0)
                        .put("xp", result.xp).put("at", occurred)))
                    OverlayService.stampNotice(fields[2], result.code == 3 || result.code == 5,
                            title, detail);
            } catch (JSONException e) { throw new IOException("Activity write failed"); }
            return fields[2];
        }
        if (fields[4].equals("WEEKLY")) {
            // The raw dust field is stored as is, while the detail comes from the parsed rewards.
            WeeklyRewards result = WeeklyRewards.parse(dust, fields[6]);
            String detail = weeklySummary(result);
            try {
                if (JournalDb.get(context).event(fields[2], "WEEKLY", new JSONObject()
                        .put("title", "Recompensas semanales").put("detail", detail)
                        .put("dust", dust).put("xp", result.xp).put("at", occurred)))
                    OverlayService.weeklyRewardsNotice(detail);
            } catch (JSONException e) { throw new IOException("Activity write failed"); }
            return fields[2];
        }
        String items = fields[6];
        // Accepts "unknown", "none", "mp:N", a lowercase word, or up to 24 comma-separated
        // "id:count" pairs of at most five digits each, so the parseInt calls below cannot
        // overflow.
        if (!items.matches(
                "unknown|none|mp:[0-9]{1,5}|[a-z_]{1,80}|[0-9]{1,5}:[0-9]{1,5}(,[0-9]{1,5}:[0-9]{1,5}){0,23}"))
            throw new IOException("Invalid items");
        boolean particles = fields[4].equals("PARTICLES") || fields[4].equals("WALKPARTICLES");
        // Particle kinds must carry an "mp:" payload and no other kind may. PARTICLES with
        // "mp:250" passes, THROW with "mp:250" is rejected.
        if (particles != items.startsWith("mp:")) throw new IOException("Invalid particle activity");
        // Kinds not listed here, such as ERROR, get the generic engine-notice title.
        String title = fields[4].equals("RESEARCH") ? "Investigación o pase GO · recompensa"
                : fields[4].equals("SPIN") ? "Poképarada girada"
                : fields[4].equals("GYMSPIN") ? "Gimnasio girado"
                : fields[4].equals("PARTICLES") ? "Partículas Max · nodo energético"
                : fields[4].equals("WALKPARTICLES") ? "Partículas Max · caminata"
                : fields[4].equals("THROW") ? "Lanzamiento confirmado"
                : fields[4].equals("BERRY") ? "Baya usada en encuentro"
                : fields[4].equals("GYMDEPLOY") ? "Defensor colocado en gimnasio"
                : fields[4].equals("GYMBATTLE") ? "Combate en gimnasio"
                : fields[4].equals("GYMBERRY") ? "Baya a defensor"
                : fields[4].equals("BACKGROUND") ? "Pokémon con fondo" : "Aviso del motor";
        try {
            boolean added = JournalDb.get(context).event(fields[2], fields[4], new JSONObject()
                    .put("title", title).put("detail", items(items)).put("dust", dust)
                    .put("particles", particles ? Integer.parseInt(items.substring(3)) : 0)
                    .put("at", occurred));
            if (added && fields[4].equals("BACKGROUND")) OverlayService.backgroundNotice();
            // Only new entries record cooldown actions, and particle, error, background, research
            // and berry entries never do.
            if (added && !particles && !fields[4].equals("ERROR") && !fields[4].equals("BACKGROUND")
                    && !fields[4].equals("RESEARCH") && !fields[4].equals("BERRY"))
                CooldownActions.recordConfirmed(context, title, occurred);
        } catch (JSONException e) { throw new IOException("Activity write failed"); }
        return fields[2];
    }

    /**
     * Joins XP, dust, each item and a marker for extra rewards with " · ". With nothing to show it
     * returns a translated "no new rewards" text.
     */
    private static String weeklySummary(WeeklyRewards result) {
        ArrayList<String> lines = new ArrayList<>();
        if (result.xp > 0) lines.add(UiStrings.t("PX") + " +" + result.xp);
        if (result.dust > 0) lines.add(UiStrings.t("Polvos Estelares") + " +" + result.dust);
        for (int[] item : result.items)
            lines.add(UiStrings.t(itemName(item[0])) + " ×" + item[1]);
        if (result.extra > 0) lines.add(UiStrings.t("Otras recompensas"));
        return lines.isEmpty() ? UiStrings.t("Sin recompensas nuevas") : TextUtils.join(" · ", lines);
    }

    /**
     * The checks run in order: "mp:" first, then the fixed words, then any other word without a
     * colon, shown as a stop reason. Only strings containing a colon reach the item-list parser.
     */
    static String items(String value) {
        if (value.startsWith("mp:")) return "Partículas Max +" + value.substring(3);
        if (value.equals("unknown")) return "Objetos recibidos: dato no disponible";
        if (value.equals("none")) return "";
        if (value.equals("no_balls")) return "No quedan Poké Balls de los tipos seleccionados";
        if (value.equals("bag_full")) return "Bolsa de objetos llena";
        if (value.equals("unconfirmed")) return "La acción no pudo confirmarse";
        if (!value.contains(":")) return "Acción detenida · " + value;
        StringBuilder out = new StringBuilder();
        // "101:3,1:10" becomes "Poción ×3 · Poké Ball ×10".
        for (String item : value.split(",")) {
            String[] row = item.split(":");
            int id = Integer.parseInt(row[0]);
            if (out.length() > 0) out.append(" · ");
            out.append(itemName(id)).append(" ×").append(row[1]);
        }
        return out.toString();
    }

    private static String itemName(int id) {
        switch (id) {
            case 1: return "Poké Ball";
            case 2: return "Super Ball";
            case 3: return "Ultra Ball";
            case 101: return "Poción";
            case 102: return "Superpoción";
            case 103: return "Hiperpoción";
            case 104: return "Poción Máxima";
            case 201: return "Revivir";
            case 202: return "Revivir Máximo";
            case 701: return "Frambu";
            case 703: return "Latano";
            case 705: return "Pinia";
            case 706: return "Frambu Dorada";
            case 707: return "Pinia Plateada";
            // Ids without a name are shown with their number.
            default: return "Objeto #" + id;
        }
    }
}
