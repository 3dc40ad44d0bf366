package app.ixtarex;

import android.app.NotificationManager;
import android.content.Context;
import android.media.AudioAttributes;
import android.media.AudioManager;
import android.os.VibrationEffect;
import android.os.Vibrator;
import android.text.TextUtils;

import java.util.ArrayList;
import java.util.List;
import java.util.Locale;

final class MightyCaptureNotice {
    static boolean show(Context context, CaptureResult result) {
        if (!result.confirmedMighty() ||
                !CaptureBridge.resultOwnerCurrent(result.owner)) return false;
        String title = CapturePriorityPicker.tr(
                "FORMIDABLE CAPTURADO", "MIGHTY POKÉMON CAUGHT",
                "PODEROSO CAPTURADO", "POKÉMON PUISSANT CAPTURÉ");
        if (Boolean.TRUE.equals(result.shiny)) {
            title += " · " + CapturePriorityPicker.tr(
                    "SHINY", "SHINY", "BRILHANTE", "CHROMATIQUE");
        }
        List<String> details = new ArrayList<>();
        if (result.hasIv()) {
            int total = result.attack + result.defense + result.stamina;
            details.add(String.format(
                    Locale.getDefault(), "IV %.1f%% · %d/%d/%d",
                    total * 100.0 / 45.0,
                    result.attack, result.defense, result.stamina));
        }
        String ball = item(result.ball);
        String berry = berry(result.berry);
        if (!ball.isEmpty()) details.add(ball);
        if (!berry.isEmpty()) details.add(berry);
        return CaptureBridge.mightyNotice(
                result,
                title,
                SpeciesNames.get(context, result.speciesId),
                TextUtils.join(" · ", details));
    }

    static String item(int id) {
        switch (id) {
            case 1:
                return "Poké Ball";
            case 2:
                return CapturePriorityPicker.tr(
                        "Super Ball", "Great Ball", "Grande Bola", "Super Ball");
            case 3:
                return CapturePriorityPicker.tr(
                        "Ultra Ball", "Ultra Ball", "Ultra Bola", "Hyper Ball");
            case 5:
                return CapturePriorityPicker.tr(
                        "Honor Ball", "Premier Ball", "Bola Premier", "Honor Ball");
            case 6:
                return CapturePriorityPicker.tr(
                        "Safari Ball", "Safari Ball", "Bola Sáfari", "Safari Ball");
            default:
                return "";
        }
    }

    static String berry(int id) {
        switch (id) {
            case 1:
                return CapturePriorityPicker.tr(
                        "Baya Frambu", "Razz Berry", "Fruta Frambo", "Baie Framby");
            case 2:
                return CapturePriorityPicker.tr(
                        "Baya Latano", "Nanab Berry", "Fruta Nanab", "Baie Nanab");
            case 3:
                return CapturePriorityPicker.tr(
                        "Baya Pinia", "Pinap Berry", "Fruta Caxí", "Baie Nanana");
            case 4:
                return CapturePriorityPicker.tr(
                        "Baya Frambu Dorada", "Golden Razz Berry",
                        "Fruta Frambo Dourada", "Baie Framby dorée");
            case 5:
                return CapturePriorityPicker.tr(
                        "Baya Pinia Plateada", "Silver Pinap Berry",
                        "Fruta Caxí Prateada", "Baie Nanana argentée");
            default:
                return "";
        }
    }

    static void vibrate(Context context) {
        AudioManager audio = context.getSystemService(AudioManager.class);
        NotificationManager notifications = context.getSystemService(
                NotificationManager.class);
        if (audio != null && audio.getRingerMode() != AudioManager.RINGER_MODE_SILENT &&
                (notifications == null ||
                        notifications.getCurrentInterruptionFilter() !=
                                NotificationManager.INTERRUPTION_FILTER_NONE) &&
                FeedStore.prefs(context).getBoolean("mighty_capture_vibrate", false)) {
            try {
                Vibrator vibrator = context.getSystemService(Vibrator.class);
                if (vibrator != null && vibrator.hasVibrator()) {
                    vibrator.vibrate(VibrationEffect.createOneShot(100, VibrationEffect.DEFAULT_AMPLITUDE),
                            new AudioAttributes.Builder()
                                    .setUsage(AudioAttributes.USAGE_GAME)
                                    .build());
                }
            } catch (RuntimeException ignored) {}
        }
    }
}
