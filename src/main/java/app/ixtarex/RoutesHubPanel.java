/*
 * Builds the routes hub by borrowing a SettingsHomePanel for its group and item layout. The
 * panel's first two child views are removed and it is filled with route entries, each of which
 * hands its own key to open. Entries for a running route show that route's status instead of their
 * fixed subtitle. The gym entry is added only when PrivateAccess allows it.
 */
package app.ixtarex;

import android.content.Context;

import java.util.function.Consumer;

final class RoutesHubPanel extends JournalPanel {
    RoutesHubPanel(Context context, Consumer<String> open) {
        super(context);
        heading("Tus recorridos"); text("Elige qué quieres hacer. Cada ruta conserva sus límites, equipo y ajustes.", 15, 0xffaac0d0);
        SettingsHomePanel home = new SettingsHomePanel(context, false, ProAccess.allowed(context), ignored -> {});
        // Index 1 is removed before index 0, because removing 0 first would shift the original
        // third child into index 1.
        home.removeViewAt(1); home.removeViewAt(0);
        home.group("Explorar");
        home.item("Rutas guardadas", "GPX · favoritas · editor y recorridos", 21, 0xff88c8ff, false, () -> open.accept("saved"));
        home.item("Rutas oficiales", "Mateo · células · progreso del juego", 21, 0xff5fe0b7, true, () -> open.accept("official"));
        home.group("Capturar y combatir");
        // The status text is read once, when the panel is built.
        home.item("Ruta de feed", FeedRoute.active() ? FeedRoute.status() : "Objetivos del feed · captura y giro", 9, 0xffffa6c7, true, () -> open.accept("feedroute"));
        home.item("Ruta GO Rocket", RocketRoute.active() ? RocketRoute.status() : "Reclutas · líderes · Giovanni", 29, 0xffff9c8b, true, () -> open.accept("rocketroute"));
        home.item("Ruta de incursiones", RaidRoute.active() ? RaidRoute.status() : "Jefes · jugadores · límite de pases", 8, 0xffffc46b, true, () -> open.accept("raidroute"));
        home.item("Ruta de Combates Max", MaxRoute.active() ? MaxRoute.status() : "Dinamax y Gigamax · partículas · jugadores", 28, 0xffc5a5ff, true, () -> open.accept("maxroute"));
        if (PrivateAccess.allowed(context)) { home.group("Acceso privado"); home.item("Ruta de gimnasios", "Cola · defensores · conquista", 15, 0xff88c8ff, true, () -> open.accept("gymroute")); }
        addView(home); text("Inicia una sola ruta a la vez. Pausar conserva el recorrido y las respuestas pendientes.", 13, 0xffaac0d0);
    }
}
