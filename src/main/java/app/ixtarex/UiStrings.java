/*
 * Translates the Spanish overlay text at runtime. reload picks the language from the app locale
 * setting (LocaleManager from API 33, shared preferences before that) or, on "auto", from the
 * system locale, then loads assets/i18n/<code>.json. t looks strings up in that catalog, and
 * choose saves a new choice, reloads and tells OverlayService. Before init, selected reports
 * "auto", reload does nothing and t returns its input unchanged.
 */
package app.ixtarex;

import android.app.LocaleManager;
import android.content.Context;
import android.content.res.Resources;
import android.os.Build;
import android.os.LocaleList;
import android.text.TextUtils;
import android.util.Log;

import java.io.InputStream;

import org.json.JSONObject;

/**
 * Lightweight runtime localization for the Java-rendered overlay UI.
 *
 * <p>Spanish is the programmed default and is returned unchanged; other
 * languages are looked up in packaged JSON catalogs.</p>
 */
final class UiStrings {
    /**
     * Empty for Spanish or after a failed load, so every lookup falls back to the Spanish key.
     */
    private static volatile JSONObject catalog = new JSONObject();
    private static volatile String active = "es";
    private static Context appContext;

    static synchronized void init(Context context) {
        appContext = context.getApplicationContext();
        reload();
    }

    static String selected() {
        if (appContext == null) return "auto";
        if (Build.VERSION.SDK_INT >= 33) {
            LocaleManager manager = appContext.getSystemService(LocaleManager.class);
            android.os.LocaleList locales = manager.getApplicationLocales();
            return locales.isEmpty() ? "auto" : normalize(locales.get(0).getLanguage());
        }
        return FeedStore.prefs(appContext).getString("app_language", "auto");
    }

    static String normalize(String code) {
        // Any other code, including null, becomes es; for example "de" yields "es".
        return "en".equals(code) || "pt".equals(code) || "fr".equals(code) ? code : "es";
    }

    static String language() {
        return active;
    }

    static synchronized void reload() {
        if (appContext == null) return;
        String selected = selected();
        String language = "auto".equals(selected)
                ? normalize(Resources.getSystem().getConfiguration().getLocales().get(0).getLanguage())
                : normalize(selected);
        active = language;
        // The catalog is built in a local and published in one write, so a concurrent t sees
        // either the old or the new catalog, never a partial one.
        JSONObject next = new JSONObject();
        if (!"es".equals(language)) {
            try (InputStream in = appContext.getAssets().open("i18n/" + language + ".json")) {
                next = new JSONObject(FeedCodec.readLimited(in));
            } catch (Exception caught) {
                Log.e("IxtarexLanguage", "Could not load packaged catalog", caught);
            }
        }
        catalog = next;
    }

    static void choose(Context context, String code) {
        if (appContext == null) init(context);
        FeedStore.prefs(appContext).edit().putString("app_language", code).apply();
        if (Build.VERSION.SDK_INT >= 33) {
            LocaleManager manager = appContext.getSystemService(LocaleManager.class);
            manager.setApplicationLocales("auto".equals(code)
                    ? android.os.LocaleList.getEmptyLocaleList()
                    : android.os.LocaleList.forLanguageTags("pt".equals(code) ? "pt-BR" : code));
        }
        reload();
        OverlayService.languageChanged();
    }

    static String t(String text) {
        if (text == null) return null;
        JSONObject local = catalog;
        // An empty translation counts as missing.
        String direct = local.optString(text, null);
        if (direct != null && !direct.isEmpty()) return direct;
        if (!text.contains(" \u00b7 ")) return text;
        // Otherwise each " · " segment is translated on its own. For "A · B" with only A in the
        // catalog, the result is A's translation, the separator, then B unchanged. The -1 limit
        // keeps empty trailing segments so no separator is lost.
        String[] parts = text.split(" \u00b7 ", -1);
        for (int index = 0; index < parts.length; index++) {
            String original = parts[index];
            parts[index] = local.optString(original, original);
        }
        return TextUtils.join(" \u00b7 ", parts);
    }

    static CharSequence t(CharSequence source) {
        if (source == null) return null;
        String original = source.toString();
        String translated = t(original);
        // Returning the original object when nothing changed keeps any spans in styled text.
        return translated.equals(original) ? source : translated;
    }

    static String label(String code) {
        switch (code) {
            case "es": return "Espa\u00f1ol";
            case "en": return "English";
            case "pt": return "Portugu\u00eas";
            case "fr": return "Fran\u00e7ais";
            default: return t("Autom\u00e1tico \u00b7 idioma del dispositivo");
        }
    }

    static int t(int value) {
        return value;
    }
}
