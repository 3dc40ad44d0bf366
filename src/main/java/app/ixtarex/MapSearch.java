package app.ixtarex;

import android.content.Context;
import android.location.Address;
import android.location.Geocoder;
import android.os.Handler;
import android.os.Looper;

import java.util.Collections;
import java.util.List;
import java.util.Locale;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

final class MapSearch {
    private static final ExecutorService IO = Executors.newFixedThreadPool(2);

    interface Result { void ready(List<Address> places, String error); }

    static void find(Context c, String query, Result result) {
        Handler main = new Handler(Looper.getMainLooper());
        IO.execute(() -> {
            List<Address> places = Collections.emptyList();
            String error = "";
            try {
                if (!Geocoder.isPresent()) throw new IllegalStateException();
                Geocoder geocoder = new Geocoder(c, Locale.getDefault());
                places = geocoder.getFromLocationName(query, 6);
                if (places == null) places = Collections.emptyList();
            } catch (Exception e) {
                error = UiStrings.t("No se pudo buscar el lugar. Comprueba la conexión e inténtalo de nuevo.");
            }
            List<Address> finalPlaces = places;
            String finalError = error;
            main.post(() -> result.ready(finalPlaces, finalError));
        });
    }
}
