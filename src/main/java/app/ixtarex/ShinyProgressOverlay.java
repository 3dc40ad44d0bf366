/*
 * Decides on each update call whether a shiny search should show anything on screen. It combines
 * search, service, connection, visibility and device state. When nothing should show, it closes
 * both this card and the touch overlay. When ShinyScreen is displayed, it shows the touch overlay
 * instead. Otherwise it keeps one shared instance whose render rebuilds the windows when width,
 * language or curtain mode change, and refreshes texts, buttons and the target sprite row. Button
 * taps run their action and then call update again, so the card reflects the new state at once.
 */
package app.ixtarex;

import android.app.KeyguardManager;
import android.content.Context;
import android.content.res.ColorStateList;
import android.graphics.PixelFormat;
import android.graphics.Point;
import android.graphics.drawable.GradientDrawable;
import android.os.Handler;
import android.os.Looper;
import android.os.PowerManager;
import android.provider.Settings;
import android.util.Log;
import android.view.Gravity;
import android.view.WindowManager;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.Toast;

import java.util.ArrayList;
import java.util.List;

/** Hunter progress card shown as a system overlay while a shiny search runs. */
final class ShinyProgressOverlay {
	/**
	 * Lets close run on the main thread when it is called from another thread.
	 */
	private static final Handler main = new Handler(Looper.getMainLooper());
	/**
	 * The single live card; close sets it to null so the next update builds a fresh one.
	 */
	private static ShinyProgressOverlay instance;

	private final Context context;
	private final WindowManager windows;
	/**
	 * The full-screen opaque layer exists only in economy mode and is null otherwise; render
	 * compares its presence with the wanted mode.
	 */
	private LinearLayout curtain;
	private LinearLayout card;
	private LinearLayout sprites;
	/**
	 * Holds one slot per entry of ShinySearch.targets() in the same order, so index i in both
	 * lists refers to the same target.
	 */
	private final List<LinearLayout> slots = new ArrayList<>();
	private TextView title, status, counts;
	private Button pause;
	private WindowManager.LayoutParams params;
	private int width;
	/**
	 * Joined target fields from the last rebuilt row; remove resets it to empty so the next render
	 * always rebuilds the slots.
	 */
	private String rowKey = "";
	/**
	 * Language in effect when the views were created; curtain and button labels are translated
	 * only then, so a change forces a rebuild.
	 */
	private String language = "";

	private ShinyProgressOverlay(Context context) {
		this.context = context.getApplicationContext();
		windows = this.context.getSystemService(WindowManager.class);
	}

	static void update(Context context) {
		if (context == null) return;
		boolean show = ShinySearch.active() && OverlayService.running && !OverlayService.panelOpen
			&& !GameSessionLifecycle.closing()
			&& CaptureBridge.connected() && ShinySearch.ownsSession()
			&& GameVisibility.visible(context);
		// The system also has to allow overlays, the screen has to be on and unlocked, and either
		// the map is visible or the search owns a visual encounter.
		show = show && Settings.canDrawOverlays(context)
			&& context.getSystemService(PowerManager.class).isInteractive()
			&& !context.getSystemService(KeyguardManager.class).isKeyguardLocked()
			&& (CaptureBridge.mapVisible() || ShinySearch.ownsVisualEncounter());
		ShinyScreen.visibility(context, show);
		if (!show) { ShinyTouchOverlay.close(); close(); return; }
		// While ShinyScreen is displayed, the touch overlay replaces the card, so the card is
		// closed.
		if (ShinyScreen.displayed()) {
			close();
			ShinyTouchOverlay.update(context);
			return;
		}
		ShinyTouchOverlay.close();
		if (instance == null) instance = new ShinyProgressOverlay(context);
		// A render failure is logged with the exception's class name only, and the windows are
		// torn down.
		try { instance.render(); }
		catch (RuntimeException error) {
			Log.w("IxtarexShiny", "Progress card unavailable: "
				+ error.getClass().getSimpleName());
			close();
		}
	}

	static void close() {
		// Views must be removed on the main thread, so off-thread callers repost the call and
		// return.
		if (Looper.myLooper() != Looper.getMainLooper()) {
			main.post(ShinyProgressOverlay::close);
			return;
		}
		if (instance != null) {
			instance.remove();
			instance = null;
		}
	}

	/**
	 * Converts dp to pixels with rounding, e.g. at density 2.75, dp(12) = 33.
	 */
	private int dp(float value) {
		return Math.round(value * context.getResources().getDisplayMetrics().density);
	}

	/**
	 * stroke is a border colour, with 0 meaning no border; the border width is always 1 dp.
	 */
	private GradientDrawable shape(int color, int radius, int stroke) {
		GradientDrawable background = new GradientDrawable();
		background.setColor(color);
		background.setCornerRadius(dp(radius));
		if (stroke != 0) background.setStroke(dp(1), stroke);
		return background;
	}

	/**
	 * size is in sp, because TextView.setTextSize uses sp.
	 */
	private TextView label(int size, int color, boolean bold) {
		TextView text = new TextView(context);
		text.setTextSize(size);
		text.setTextColor(color);
		if (bold) text.setTypeface(null, android.graphics.Typeface.BOLD);
		text.setIncludeFontPadding(false);
		return text;
	}

	/**
	 * Skips setText when the text is unchanged, avoiding needless relayouts; value must not be
	 * null.
	 */
	private void set(TextView view, String value) {
		if (!value.contentEquals(view.getText())) view.setText(value);
	}

	/**
	 * The label is translated once at creation, and each click runs action and then update to
	 * redraw immediately.
	 */
	private Button button(String text, int color, Runnable action) {
		Button button = new Button(context);
		button.setText(UiStrings.t(text));
		button.setTextSize(12);
		button.setAllCaps(false);
		button.setTextColor(color);
		button.setTypeface(null, android.graphics.Typeface.BOLD);
		button.setMinWidth(0);
		button.setMinimumWidth(0);
		button.setMinHeight(0);
		button.setMinimumHeight(0);
		button.setPadding(0, 0, 0, 0);
		button.setBackgroundTintList(ColorStateList.valueOf(0xFF1B3040));
		button.setOnClickListener(view -> {
			action.run();
			update(context);
		});
		return button;
	}

	private void create(int width, boolean showCurtain) {
		if (showCurtain) {
			curtain = new LinearLayout(context);
			curtain.setOrientation(LinearLayout.VERTICAL);
			curtain.setGravity(Gravity.CENTER);
			curtain.setPadding(dp(28), dp(240), dp(28), dp(48));
			curtain.setBackgroundColor(0xFF091824);
			// Being clickable, with MATCH_PARENT size, the curtain absorbs touches across the
			// whole screen instead of letting them reach the app below.
			curtain.setClickable(true);
			TextView title = label(22, 0xFFC8AFFF, true);
			title.setText(UiStrings.t("Modo Hunter de ahorro"));
			title.setGravity(Gravity.CENTER);
			curtain.addView(title,
				new LinearLayout.LayoutParams(-1, -2));
			TextView detail = label(14, 0xFFA9C0D0, false);
			detail.setText(UiStrings.t("Mapa en pausa \u00b7 ubicaci\u00f3n y consultas activas"));
			detail.setGravity(Gravity.CENTER);
			detail.setPadding(0, dp(12), 0, 0);
			curtain.addView(detail,
				new LinearLayout.LayoutParams(-1, -2));
			WindowManager.LayoutParams layer = new WindowManager.LayoutParams(
				-1, -1,
				WindowManager.LayoutParams.TYPE_APPLICATION_OVERLAY,
				WindowManager.LayoutParams.FLAG_NOT_FOCUSABLE | WindowManager.LayoutParams.FLAG_NOT_TOUCH_MODAL,
				PixelFormat.OPAQUE);
			layer.setTitle("Ixtarex \u00b7 Hunter");
			windows.addView(curtain, layer);
		}
		// width and language are stored so render can tell when the windows no longer match the
		// screen or language.
		this.width = width;
		language = UiStrings.language();
		card = new LinearLayout(context);
		card.setOrientation(LinearLayout.VERTICAL);
		card.setPadding(dp(12), dp(10), dp(12), dp(8));
		card.setBackground(shape(0xF5112434, 20, 0xFFA18AD5));
		card.setElevation(dp(5));

		title = label(13, 0xFFF6F2FF, true);
		title.setMaxLines(1);
		// Each row has a fixed height, so the card keeps the same height as texts change.
		card.addView(title, new LinearLayout.LayoutParams(-1, dp(21)));
		status = label(12, 0xFFD3C3F1, false);
		status.setMaxLines(2);
		card.addView(status, new LinearLayout.LayoutParams(-1, dp(36)));
		counts = label(11, 0xFFA9C0D0, false);
		counts.setMaxLines(1);
		card.addView(counts, new LinearLayout.LayoutParams(-1, dp(20)));
		sprites = new LinearLayout(context);
		sprites.setGravity(Gravity.CENTER);
		card.addView(sprites, new LinearLayout.LayoutParams(-1, dp(38)));

		LinearLayout buttons = new LinearLayout(context);
		// Toggles the search; resume returns an error message or null, and a message is shown as a
		// long toast.
		pause = button("Pausar", 0xFF5ADAB5, () -> {
			if (ShinySearch.paused()) {
				String error = ShinySearch.resume();
				if (error != null) Toast.makeText(context, error, Toast.LENGTH_LONG).show();
			} else {
				ShinySearch.pause("Pausado por ti");
			}
		});
		// Width 0 with weight 1 on both buttons splits the row equally, with 6 dp between them.
		buttons.addView(pause, new LinearLayout.LayoutParams(0, dp(42), 1));
		Button stop = button("Detener", 0xFFFFB179, ShinySearch::stop);
		LinearLayout.LayoutParams right = new LinearLayout.LayoutParams(0, dp(42), 1);
		right.leftMargin = dp(6);
		buttons.addView(stop, right);
		card.addView(buttons);
		// The card is fixed to the computed width, wraps its height, and is centred horizontally
		// 68 dp below the top.
		params = new WindowManager.LayoutParams(
			width, -2,
			WindowManager.LayoutParams.TYPE_APPLICATION_OVERLAY,
			WindowManager.LayoutParams.FLAG_NOT_FOCUSABLE | WindowManager.LayoutParams.FLAG_NOT_TOUCH_MODAL,
			PixelFormat.TRANSLUCENT);
		params.gravity = Gravity.TOP | Gravity.CENTER_HORIZONTAL;
		params.y = dp(68);
		params.setTitle("Ixtarex \u00b7 B\u00fasqueda shiny");
		windows.addView(card, params);
	}

	private void remove() {
		if (card != null) {
			// Removal errors are ignored so a view that is already detached does not stop the rest
			// of the teardown.
			try { windows.removeViewImmediate(card); } catch (RuntimeException ignored) {}
		}
		if (curtain != null) {
			try { windows.removeViewImmediate(curtain); } catch (RuntimeException ignored) {}
		}
		curtain = null;
		card = null;
		slots.clear();
		rowKey = "";
	}

	private void render() {
		Point screen = new Point();
		windows.getDefaultDisplay().getSize(screen);
		// Clamps the width between 220 and 330 dp while leaving 32 dp each side; e.g. a 1080 px
		// screen at density 3 gives min(990, max(660, 888)) = 888 px.
		int width = Math.min(dp(330), Math.max(dp(220), screen.x - dp(64)));
		// The curtain appears only in economy mode while the map is visible and no visual
		// encounter is owned.
		boolean showCurtain = ShinySearch.economyActive() && CaptureBridge.mapVisible()
			&& !ShinySearch.ownsVisualEncounter();
		if (card != null && (this.width != width || !language.equals(UiStrings.language())
				|| showCurtain != (curtain != null))) remove();
		if (card == null) create(width, showCurtain);
		int[] counts = ShinySearch.statistics();
		// Index 0 is shown against index 3 when index 3 is positive, e.g. 5 and 20 give "5/20";
		// otherwise it reads "5 · ∞".
		String amount = counts[3] > 0 ? counts[0] + "/" + counts[3] : counts[0] + " \u00b7 \u221e";
		set(title, UiStrings.t("B\u00fasqueda shiny") + " \u00b7 " + amount);
		set(status, ShinySearch.status());
		set(this.counts, ShinySearch.progress());
		boolean paused = ShinySearch.paused();
		set(pause, UiStrings.t(paused ? "Reanudar" : "Pausar"));
		// Pausing is blocked while the search is uncertain or stopping, and a disabled button is
		// dimmed to 45 %.
		pause.setEnabled(!ShinySearch.uncertain() && !ShinySearch.stopping());
		pause.setAlpha(pause.isEnabled() ? 1f : .45f);

		List<ShinySearch.Target> targets = ShinySearch.targets();
		// Any change in a target's id, species, position or expiry changes the key and rebuilds
		// the row; an equal key keeps the loaded images.
		StringBuilder key = new StringBuilder();
		for (ShinySearch.Target target : targets) {
			key.append(target.id).append(':').append(target.species).append(':')
				.append(target.lat).append(':').append(target.lon).append(':')
				.append(target.expires).append(';');
		}
		if (!rowKey.equals(key.toString())) {
			rowKey = key.toString();
			sprites.removeAllViews();
			slots.clear();
			for (ShinySearch.Target target : targets) {
				LinearLayout slot = new LinearLayout(context);
				slot.setGravity(Gravity.CENTER);
				LinearLayout.LayoutParams slotParams =
					new LinearLayout.LayoutParams(0, -1, 1);
				slotParams.setMargins(dp(2), 0, dp(2), 0);
				sprites.addView(slot, slotParams);
				ImageView image = new ImageView(context);
				image.setScaleType(ImageView.ScaleType.FIT_CENTER);
				slot.addView(image, new LinearLayout.LayoutParams(dp(34), dp(34)));
				PokemonIcons.load(image, target.species);
				slots.add(slot);
			}
		}
		// Slots before the current index are dimmed to 40 %, the current one is highlighted and
		// later ones stay at full opacity.
		int current = ShinySearch.index();
		for (int i = 0; i < slots.size(); i++) {
			LinearLayout slot = slots.get(i);
			boolean active = i == current;
			// The description pairs the species name with the target's result, or with a current
			// or waiting label while the result is empty.
			slot.setContentDescription(SpeciesNames.get(context, targets.get(i).species)
				+ " \u00b7 "
				+ UiStrings.t(targets.get(i).result.isEmpty()
					? (active ? "Objetivo actual" : "En espera") : targets.get(i).result));
			// The tag remembers the last active state, so the background is rebuilt only on a
			// change; a new slot has no tag and always gets one.
			if (!Boolean.valueOf(active).equals(slot.getTag())) {
				slot.setTag(active);
				slot.setBackground(shape(active ? 0xFF51416C : 0xFF192D3D, 10,
					active ? 0xFFC8AFFF : 0));
			}
			slot.setAlpha(i < current ? .4f : 1f);
		}
	}
}
