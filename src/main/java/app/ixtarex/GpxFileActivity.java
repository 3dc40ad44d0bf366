/*
 * Runs one document pick, either exporting a saved route or importing GPX routes, as chosen by the
 * "export" and "route" intent extras. onCreate launches the system picker; onActivityResult reads
 * or writes the chosen document on a background thread through GpxCodec and posts the outcome back
 * to the UI thread. Import shows an editable review before MapLibrary.importRoutes saves anything.
 * Every normal exit goes through done, and the saving flag blocks Back while the worker runs.
 */
package app.ixtarex;

import android.app.Activity;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.widget.EditText;
import android.widget.ScrollView;
import android.widget.Toast;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.ArrayList;
import java.util.List;
import java.util.Locale;

/** Opens the system document picker to import or export GPX routes. */
public final class GpxFileActivity extends Activity {
    /**
     * Library id from the "route" extra, defaulting to 0; it is looked up again on the worker
     * thread.
     */
    private long routeId;
    private boolean exporting;
    /**
     * True from dispatch of the worker until it posts its result; it is cleared on success and
     * failure alike.
     */
    private boolean saving;

    @Override public void onCreate(Bundle saved) {
        super.onCreate(saved);
        getWindow().setStatusBarColor(0xff0a1421);
        getWindow().setNavigationBarColor(0xff0a1421);
        exporting = getIntent().getBooleanExtra("export", false);
        routeId = getIntent().getLongExtra("route", 0L);
        showStatus(UiStrings.t("Selecciona un archivo GPX"));
        // Skips relaunching the picker when the activity is recreated, so only one picker is
        // started.
        if (saved != null) return;
        try {
            Intent pedirDocumento;
            if (exporting) {
                MapLibrary.SavedRoute route = MapLibrary.get(this).route(routeId);
                if (route == null) throw new IllegalArgumentException(UiStrings.t("La ruta ya no existe."));
                // Suggested file name replaces every char other than letters, digits, space, dot,
                // underscore and hyphen; "Ruta/Norte?" becomes "Ruta_Norte_.gpx".
                pedirDocumento = new Intent(Intent.ACTION_CREATE_DOCUMENT).addCategory(Intent.CATEGORY_OPENABLE).setType("application/gpx+xml")
                        .putExtra(Intent.EXTRA_TITLE, route.path.name.replaceAll("[^\\p{L}\\p{N} ._-]", "_") + ".gpx");
            } else {
                // The wildcard type combined with EXTRA_MIME_TYPES limits the picker to the listed
                // types.
                pedirDocumento = new Intent(Intent.ACTION_OPEN_DOCUMENT).addCategory(Intent.CATEGORY_OPENABLE).setType("*/*")
                        .putExtra(Intent.EXTRA_MIME_TYPES, new String[]{"application/gpx+xml", "application/xml", "text/xml", "application/octet-stream"});
            }
            // Request code 71 is the only one onActivityResult handles.
            startActivityForResult(pedirDocumento, 71);
        } catch (Exception e) { error(e.getMessage()); }
    }

    /**
     * Replaces the whole content view each time, so status, error and review screens never stack.
     */
    private JournalPanel content(String title) {
        ScrollView scroll = new ScrollView(this);
        scroll.setBackgroundColor(0xff0a1421);
        JournalPanel panel = new JournalPanel(this);
        panel.heading(title);
        scroll.addView(panel);
        setContentView(scroll);
        return panel;
    }

    private void showStatus(String message) { content(message); }

    private void error(String message) {
        JournalPanel panel = content(UiStrings.t("No se pudo completar"));
        // A null message, such as from an exception without text, shows the generic invalid-file
        // text.
        panel.text(message == null ? UiStrings.t("Archivo GPX no válido o no accesible.") : message, 16, 0xffebf4fa);
        panel.action(UiStrings.t("Volver al mapa"), this::done);
    }

    @Override protected void onActivityResult(int code, int result, Intent data) {
        super.onActivityResult(code, result, data);
        if (code != 71) return;
        // A cancelled pick or a missing URI leaves without touching any file.
        if (result != RESULT_OK || data == null || data.getData() == null) { done(); return; }
        Uri uri = data.getData();
        showStatus(exporting ? "Exportando ruta…" : "Leyendo GPX…");
        saving = true;
        // All UI changes from the worker are posted through runOnUiThread.
        new Thread(() -> {
            try {
                if (exporting) {
                    // The route is fetched again because it may have been deleted while the picker
                    // was open.
                    MapLibrary.SavedRoute route = MapLibrary.get(this).route(routeId);
                    if (route == null) throw new IOException(UiStrings.t("La ruta ya no existe."));
                    // The GPX is built fully in memory first, so the target is only opened and
                    // truncated once serialization has succeeded.
                    ByteArrayOutputStream buffered = new ByteArrayOutputStream();
                    GpxCodec.write(buffered, route.path);
                    // The "wt" mode truncates, so a shorter export leaves no tail of older
                    // contents.
                    try (OutputStream output = getContentResolver().openOutputStream(uri, "wt")) {
                        if (output == null) throw new IOException(UiStrings.t("No se pudo abrir el archivo."));
                        output.write(buffered.toByteArray());
                    }
                    runOnUiThread(() -> { saving = false; Toast.makeText(this, "GPX exportado", Toast.LENGTH_LONG).show(); done(); });
                } else {
                    List<RoutePath> imported;
                    try (InputStream input = getContentResolver().openInputStream(uri)) {
                        if (input == null) throw new IOException(UiStrings.t("No se pudo leer el archivo."));
                        imported = GpxCodec.read(input);
                    }
                    runOnUiThread(() -> { saving = false; review(imported); });
                }
            } catch (Exception e) { runOnUiThread(() -> { saving = false; error(e.getMessage()); }); }
        }, "IxtarexGPX").start();
    }

    private void review(List<RoutePath> imported) {
        // Nest routes are not saved here; the user is sent to the nests screen instead.
        if (imported.stream().anyMatch(ruta -> ruta.fromNests)) {
            JournalPanel panel = content(UiStrings.t("Recorrido del nido"));
            panel.text(UiStrings.t("Este GPX pertenece a Nidos. Abre el recorrido desde Nidos."), 14, 0xffaac0d0);
            panel.action(UiStrings.t("Abrir Nidos"), () -> { OverlayService.returnFromNests(this, false); finish(); });
            panel.action(UiStrings.t("Volver al mapa"), this::done);
            return;
        }
        // One EditText per route, index-aligned with imported, so names.get(i) edits
        // imported.get(i).
        JournalPanel panel = content("Importar " + imported.size() + " rutas");
        panel.text(UiStrings.t("Revisa los nombres antes de guardar. Los tramos desconectados se guardan por separado."), 14, 0xffaac0d0);
        List<EditText> names = new ArrayList<>();
        for (RoutePath path : imported) {
            EditText field = new EditText(this);
            field.setTextColor(0xffebf4fa);
            field.setSingleLine(true);
            field.setText(path.name);
            panel.addView(field);
            names.add(field);
            // Distance in km with two decimals; 1234.5 m shows as 1.23 km, using the default
            // locale's decimal separator.
            panel.text(String.format(Locale.getDefault(), "%d puntos · %.2f km", path.points.size(), path.metres() / 1000d), 13, 0xffaac0d0);
        }
        panel.action(UiStrings.t("Guardar rutas"), () -> {
            try {
                List<RoutePath> named = new ArrayList<>();
                for (int i = 0; i < imported.size(); i++) named.add(imported.get(i).withName(names.get(i).getText().toString()));
                // An IllegalArgumentException only shows a toast and keeps the screen, so names
                // can be fixed and saved again; other runtime errors replace the screen with the
                // error view.
                MapLibrary.get(this).importRoutes(named);
                Toast.makeText(this, "Rutas importadas", Toast.LENGTH_LONG).show();
                done();
            } catch (IllegalArgumentException e) { Toast.makeText(this, e.getMessage(), Toast.LENGTH_LONG).show(); }
              catch (RuntimeException e) { error(UiStrings.t("No se pudieron guardar las rutas.")); }
        });
        panel.action(UiStrings.t("Cancelar"), this::done);
    }

    private void done() { OverlayService.returnFromDocument(this); finish(); }
    /**
     * Back does nothing while the worker runs; otherwise it leaves through done instead of super.
     */
    @Override public void onBackPressed() { if (!saving) done(); }
}
