/*
 * Builds the card shown for one feed encounter from its JSON row. The constructor reads
 * preferences to decide whether the row is the user's own shiny. It then stacks a header (icon,
 * name, species number, one badge), optional labels, a chip row for IV, CP and level, a line with
 * distance, expiry and a cooldown chip, and two action buttons. The private helpers build every
 * styled child, and all sizes pass through dp so they scale with screen density. Both buttons
 * check the row's account again when clicked and otherwise run the caller's Runnable.
 */
package app.ixtarex;

import android.content.ClipData;
import android.content.ClipboardManager;
import android.content.Context;
import android.content.SharedPreferences;
import android.graphics.Color;
import android.graphics.Typeface;
import android.graphics.drawable.GradientDrawable;
import android.text.TextUtils;
import android.view.Gravity;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.Toast;

import java.util.Locale;

import org.json.JSONArray;
import org.json.JSONObject;

final class FeedRow extends LinearLayout {
    /**
     * ARGB palette shared by all helpers; chipBg fills stat chips, and mint doubles as the primary
     * button fill and the secondary button text.
     */
    private final int ink = 0xffebf4fa, muted = 0xff9bb2c5, mint = 0xff5fe0b7, navy = 0xff0a1421, gold = 0xffffd27a, chipBg = 0xff1d3247;

    FeedRow(Context context, TravelState travel, JSONObject item, boolean demo, Runnable teleport) {
        super(context);
        setOrientation(VERTICAL);
        setPadding(dp(14), dp(12), dp(14), dp(12));
        android.content.SharedPreferences prefs = FeedStore.prefs(context);
        String configuredAccount = prefs.getString("account", "");
        // All five conditions must hold: not a demo row, shiny filter on, row flagged for the
        // account, a non-empty configured account, and that account equal to the row's account_id,
        // so an empty setting never matches even a row with an empty account_id.
        boolean shinyMatch =
                !demo && FeedStore.prefs(context).getBoolean("shiny", false) &&
                        item.optBoolean("shiny_for_account") && !configuredAccount.isEmpty() &&
                        configuredAccount.equals(item.optString("account_id"));
        GradientDrawable background = shape(0xff142436, 18);
        if (shinyMatch) background.setStroke(dp(1), 0xffffd27a);
        setBackground(background);

        int species = item.optInt("species_id");
        // The SpeciesNames lookup is evaluated as the fallback argument even when the row carries
        // its own name.
        String name = item.optString("name", SpeciesNames.get(context, species));

        LinearLayout header = new LinearLayout(context);
        header.setGravity(Gravity.CENTER_VERTICAL);
        addView(header);
        ImageView art = new ImageView(context);
        art.setScaleType(ImageView.ScaleType.FIT_CENTER);
        art.setBackground(shape(0xff1b2e42, 28));
        art.setPadding(dp(4), dp(4), dp(4), dp(4));
        header.addView(art, new LayoutParams(dp(56), dp(56)));
        PokemonIcons.load(art, species);
        LinearLayout nameBlock = new LinearLayout(context);
        nameBlock.setOrientation(VERTICAL);
        nameBlock.setPadding(dp(12), 0, 0, 0);
        header.addView(nameBlock, new LayoutParams(0, LayoutParams.WRAP_CONTENT, 1));
        boolean shinyAvailable = ShinyCatalog.available(context, species);
        TextView title = text(name + FeedOptional.symbol(item) + (shinyAvailable ? "  ✨" : ""), 17, ink);
        title.setTypeface(null, Typeface.BOLD);
        title.setMaxLines(1);
        title.setEllipsize(TextUtils.TruncateAt.END);
        nameBlock.addView(title);
        // A positive weather_boost both appends the boosted suffix and switches the line to mint;
        // zero or a missing value keeps it muted with no suffix.
        nameBlock.addView(text("#" + species + (item.optInt("weather_boost", 0) > 0 ?
                UiStrings.t(" · potenciado por el clima") : ""), 12, item.optInt("weather_boost", 0) > 0 ? mint : muted));
        // At most one badge is shown, by priority: demo first, then the user's shiny, then a
        // community-only row.
        if (demo) header.addView(badge("EJEMPLO", mint));
        else if (shinyMatch) header.addView(badge("✨ TU SHINY", gold));
        else if (community(item)) header.addView(badge("COMUNIDAD", 0xffffc37d));
        String optional = FeedOptional.labels(item);
        if (!optional.isEmpty()) addView(text(optional, 12, muted));

        // A missing or JSON-null IV becomes NaN, which the chip below shows as "IV ?" in muted
        // color.
        double iv = item.has("iv") && !item.isNull("iv") ? item.optDouble("iv") : Double.NaN;
        LinearLayout stats = new LinearLayout(context);
        stats.setPadding(0, dp(10), 0, 0);
        addView(stats);
        // Whole values drop the decimal and the color steps by threshold: 100 gives "IV 100%" in
        // gold, 92.5 gives "IV 92.5%" in mint, 85 gives "IV 85%" in ink.
        stats.addView(chip(Double.isNaN(iv) ? "IV ?" : String.format(Locale.getDefault(), iv == Math.rint(iv) ? "IV %.0f%%" : "IV %.1f%%", iv),
                Double.isNaN(iv) ? muted : iv >= 100 ? gold : iv >= 90 ? mint : ink));
        stats.addView(chip(UiStrings.t("PC") + " " + (item.has("cp") && !item.isNull("cp") ? item.optInt("cp") : "?"), ink));
        stats.addView(chip(UiStrings.t("Nv") + " " + FeedStore.levelText(item), ink));
        if (item.optBoolean("shiny_conflict"))
            addView(text(UiStrings.t("Predicción shiny sin confirmar"), 12, muted));

        LinearLayout metaRow = new LinearLayout(context);
        metaRow.setGravity(Gravity.CENTER_VERTICAL);
        metaRow.setPadding(0, dp(8), 0, 0);
        addView(metaRow);
        // Seconds left divided by 60 with truncation and clamped at 0: expiry 250 s ahead shows 4
        // min, and an expired row shows 0 min; under 3 minutes the line turns a warm red.
        long minutes = Math.max(0, (item.optLong("expires_at") - System.currentTimeMillis() / 1000) / 60);
        // The position-source suffixes are stripped from the distance text so only the distance
        // stays on this compact line.
        TextView meta = text(travel.distance(item).replace(UiStrings.t(" desde GPS actual"), "")
                        .replace(UiStrings.t(" desde centro del feed · GPS sin lectura"), "") +
                UiStrings.t("  ·  caduca en ") + (item.optBoolean("expires_estimated") ? "~" : "") + minutes + " min",
                12, minutes < 3 ? 0xffffb4a0 : muted);
        metaRow.addView(meta, new LayoutParams(0, LayoutParams.WRAP_CONTENT, 1));
        metaRow.addView(new CooldownChip(context, travel, item.optDouble("latitude"),
                item.optDouble("longitude")));

        LinearLayout actions = new LinearLayout(context);
        // -1 is MATCH_PARENT, so the button row spans the card at a fixed 44dp height.
        LayoutParams actionsParams = new LayoutParams(-1, dp(44));
        actionsParams.setMargins(0, dp(10), 0, 0);
        addView(actions, actionsParams);
        // The account check runs at click time, so an account switch after the card was built
        // sends the click to the caller's Runnable instead of NativeGpsService.teleport.
        Button fly = action(UiStrings.t("Volar aquí"), true, () -> {
            if (current(context, item)) NativeGpsService.teleport(context, item);
            else teleport.run();
        });
        fly.setContentDescription(UiStrings.t("Volar a ") + name);
        // Demo rows dim and disable only the fly button; copy stays enabled.
        fly.setEnabled(!demo);
        if (demo) fly.setAlpha(.45f);
        Button copy = action(UiStrings.t("Copiar coordenadas"), false, () -> {
            // A non-current row runs the callback, and an expired row shows a toast and runs the
            // callback. Only otherwise are coordinates copied, with six decimals in Locale.US so
            // the separator is a dot on any device, e.g. "19.432600, -99.133200".
            if (!current(context, item)) { teleport.run(); return; }
            if (item.optLong("expires_at") <= System.currentTimeMillis() / 1000) {
                Toast.makeText(context, UiStrings.t("El encuentro ya caducó."), Toast.LENGTH_SHORT).show();
                teleport.run();
                return;
            }
            String coordinates = String.format(Locale.US, "%.6f, %.6f",
                    item.optDouble("latitude"), item.optDouble("longitude"));
            context.getSystemService(ClipboardManager.class).setPrimaryClip(
                    ClipData.newPlainText(UiStrings.t(demo ? "Coordenadas ficticias" : "Coordenadas del feed"), coordinates));
            Toast.makeText(context, UiStrings.t("Coordenadas copiadas"), Toast.LENGTH_SHORT).show();
        });
        copy.setContentDescription(UiStrings.t("Copiar coordenadas de ") + name);
        // Zero width with weight 1 on both buttons splits the row equally, and the two 5dp inner
        // margins form a 10dp gap.
        LayoutParams leftParams = new LayoutParams(0, -1, 1);
        leftParams.setMargins(0, 0, dp(5), 0);
        actions.addView(fly, leftParams);
        LayoutParams rightParams = new LayoutParams(0, -1, 1);
        rightParams.setMargins(dp(5), 0, 0, 0);
        actions.addView(copy, rightParams);
    }

    /**
     * Only a providers array with exactly one entry "comunidad" counts; a mix of providers gets no
     * community badge.
     */
    private static boolean community(JSONObject item) {
        JSONArray providers = item.optJSONArray("providers");
        return providers != null && providers.length() == 1 && "comunidad".equals(providers.optString(0));
    }

    /**
     * A row without account_id counts as current for any signed-in account.
     */
    private static boolean current(Context context, JSONObject item) {
        String account = item.optString("account_id");
        return account.isEmpty() || account.equals(GameAccount.snapshot().key);
    }

    /**
     * Scales by screen density and rounds: 14 at density 2.75 gives 38.5, which rounds to 39
     * pixels.
     */
    private int dp(int value) {
        return Math.round(value * getResources().getDisplayMetrics().density);
    }

    private GradientDrawable shape(int color, int radius) {
        GradientDrawable drawable = new GradientDrawable();
        drawable.setColor(color);
        drawable.setCornerRadius(dp(radius));
        return drawable;
    }

    /**
     * Every string set here goes through UiStrings.t, including values the caller already passed
     * through it.
     */
    private TextView text(String value, int size, int color) {
        TextView view = new TextView(getContext());
        view.setText(UiStrings.t(value));
        view.setTextSize(size);
        view.setTextColor(color);
        view.setPadding(0, dp(1), dp(4), dp(1));
        return view;
    }

    /**
     * -2 is WRAP_CONTENT; the 6dp right margin spaces chips laid side by side in the stats row.
     */
    private TextView chip(String value, int color) {
        TextView view = text(value, 13, color);
        view.setTypeface(null, Typeface.BOLD);
        view.setPadding(dp(10), dp(4), dp(10), dp(4));
        view.setBackground(shape(chipBg, 12));
        LayoutParams params = new LayoutParams(-2, -2);
        params.setMargins(0, 0, dp(6), 0);
        view.setLayoutParams(params);
        return view;
    }

    /**
     * Outline-only badge: a transparent fill with a 1dp stroke in the same color as its text.
     */
    private TextView badge(String value, int color) {
        TextView view = text(value, 11, color);
        view.setTypeface(null, Typeface.BOLD);
        view.setPadding(dp(8), dp(3), dp(8), dp(3));
        GradientDrawable drawable = shape(Color.TRANSPARENT, 10);
        drawable.setStroke(dp(1), color);
        view.setBackground(drawable);
        return view;
    }

    /**
     * Clearing minimum sizes, the state animator and the background tint lets the button fit the
     * 44dp row with no elevation shadow and show its own drawable. Primary buttons are filled mint
     * with navy text; secondary ones are outlined.
     */
    private Button action(String value, boolean primary, Runnable click) {
        Button button = new Button(getContext());
        button.setText(UiStrings.t(value));
        button.setTextSize(13);
        button.setAllCaps(false);
        button.setMinWidth(0);
        button.setMinimumWidth(0);
        button.setMinHeight(0);
        button.setMinimumHeight(0);
        button.setPadding(dp(4), 0, dp(4), 0);
        button.setStateListAnimator(null);
        button.setTextColor(primary ? navy : mint);
        button.setBackgroundTintList(null);
        GradientDrawable drawable = shape(primary ? mint : Color.TRANSPARENT, 12);
        if (!primary) drawable.setStroke(dp(1), 0xff3f6a72);
        button.setBackground(drawable);
        button.setOnClickListener(v -> click.run());
        return button;
    }
}
