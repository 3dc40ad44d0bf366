package app.ixtarex;

import android.content.Context;
import android.widget.Button;
import android.widget.LinearLayout;

final class RouteLibraryUi {
    static void actions(MiniWindowPanel.Entry e, Runnable run, Runnable configure,
                        Runnable options, Runnable delete) {
        LinearLayout first = row(e), second = row(e);
        action(first, "Iniciar ruta", true, false, run);
        action(first, "Configurar", false, false, configure);
        action(second, "Más opciones", false, false, options);
        action(second, "Eliminar", false, true, delete);
    }

    private static LinearLayout row(LinearLayout parent) {
        LinearLayout row = new LinearLayout(parent.getContext());
        LinearLayout.LayoutParams layout = new LinearLayout.LayoutParams(-1, -2);
        layout.topMargin = dp(parent.getContext(), 8);
        parent.addView(row, layout); return row;
    }

    private static void action(LinearLayout parent, String label, boolean primary,
                               boolean danger, Runnable run) {
        Context c = parent.getContext(); Button button = new Button(c);
        button.setText(UiStrings.t(label)); button.setAllCaps(false); button.setTextSize(13);
        button.setMinWidth(0); button.setMinimumWidth(0); button.setMinHeight(dp(c, 48));
        button.setPadding(dp(c, 7), dp(c, 8), dp(c, 7), dp(c, 8));
        button.setTextColor(danger ? 0xffff9ba8 : primary ? 0xff092c25 : 0xffedf5fc);
        button.setBackground(MiniWindowPanel.surface(c,
                primary ? 0xff5fe0b7 : danger ? 0xff352735 : 0xff213549, 12));
        button.setOnClickListener(view -> run.run());
        LinearLayout.LayoutParams layout = new LinearLayout.LayoutParams(0, -2, 1);
        layout.leftMargin = parent.getChildCount() == 0 ? 0 : dp(c, 8);
        parent.addView(button, layout);
    }

    static void configure(JournalPanel panel, MapLibrary.SavedRoute route, Runnable done) {
        panel.addView(new RoutePlanPanel(panel.c, route.path.name, route.mode, route.laps,
                (mode, laps, token) -> {
                    if (!ProAccess.require(panel.c)) return;
                    MapLibrary.get(panel.c).configureRoute(route.id, mode, laps, token);
                    done.run();
                }, done));
    }

    static void delete(JournalPanel panel, MapLibrary.SavedRoute route, Runnable done) {
        panel.text(route.path.name, 18, 0xffedf5fc);
        panel.text("Se elimina de tus rutas guardadas. Si está en curso, seguirá hasta que la detengas.", 14, 0xffaac0d0);
        panel.action("Eliminar ruta", () -> {
            MapLibrary.get(panel.c).deleteRoute(route.id); done.run();
        }).setTextColor(0xffff9ba8);
        panel.action("Cancelar", done);
    }

    private static int dp(Context c, int value) {
        return Math.round(value * c.getResources().getDisplayMetrics().density);
    }
}
