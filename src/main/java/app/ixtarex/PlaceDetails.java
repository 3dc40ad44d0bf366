package app.ixtarex;

import android.content.Context;
import android.location.Address;
import android.location.Geocoder;
import android.os.Handler;
import android.os.Looper;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.time.ZoneId;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

import org.json.JSONObject;

final class PlaceDetails {
    interface Result { void update(String place, ZoneId zone); }

    private static final ExecutorService IO = Executors.newFixedThreadPool(2);
    private static final Map<String, ZoneId> ZONES = new ConcurrentHashMap<>();

    static void lookup(Context context, double latitude, double longitude, Result result) {
        Handler handler = new Handler(Looper.getMainLooper());
        IO.execute(() -> {
            String place = UiStrings.t("Nombre no disponible");
            try {
                if (Geocoder.isPresent()) {
                    List<Address> addresses = new Geocoder(context, Locale.getDefault())
                            .getFromLocation(latitude, longitude, 1);
                    if (addresses != null && !addresses.isEmpty()
                            && addresses.get(0).getAddressLine(0) != null)
                        place = addresses.get(0).getAddressLine(0);
                }
            } catch (Exception ignored) {
            }
            String finalPlace = place;
            handler.post(() -> result.update(finalPlace, null));
            String key = String.format(Locale.US, "%.4f,%.4f", latitude, longitude);
            ZoneId zone = ZONES.get(key);
            if (zone == null) {
                try {
                    HttpURLConnection connection = (HttpURLConnection) new URL(
                            String.format(Locale.US,
                                    "https://api.open-meteo.com/v1/forecast?latitude=%.6f"
                                            + "&longitude=%.6f&timezone=auto&forecast_days=1",
                                    latitude, longitude)).openConnection();
                    try {
                        connection.setConnectTimeout(8_000);
                        connection.setReadTimeout(8_000);
                        connection.setInstanceFollowRedirects(false);
                        connection.setRequestProperty("User-Agent",
                                "Ixtarex/0.15 (Android; app.ixtarex; personal preview)");
                        if (connection.getResponseCode() == HttpURLConnection.HTTP_OK) {
                            try (ByteArrayOutputStream data = new ByteArrayOutputStream();
                                    InputStream input = connection.getInputStream()) {
                                byte[] buffer = new byte[2_048];
                                int count;
                                while ((count = input.read(buffer)) != -1) {
                                    if (data.size() + count > 65_536) throw new IOException();
                                    data.write(buffer, 0, count);
                                }
                                String id = new JSONObject(data.toString("UTF-8"))
                                        .optString("timezone", "");
                                if (!id.isEmpty()) {
                                    zone = ZoneId.of(id);
                                    ZONES.put(key, zone);
                                }
                            }
                        }
                    } finally {
                        connection.disconnect();
                    }
                } catch (Exception ignored) {
                    // The zone stays unresolved when the lookup fails.
                }
            }
            ZoneId resolved = zone;
            handler.post(() -> result.update(finalPlace, resolved));
        });
    }
}
