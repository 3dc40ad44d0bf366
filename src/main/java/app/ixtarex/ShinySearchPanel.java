/*
 * Builds the overlay page that sets up and controls the continuous shiny search. A live card shows
 * `ShinySearch.status()`, `progress()` and the counts from `statistics()`, with start, pause or
 * resume and stop buttons. The settings card edits the search limit (0 means no limit), the
 * interval between targets, whether to wait for the engine's shiny confirmation, the longest wait
 * and the economy mode; they are mirrored to preferences and read by `ShinySearch.start`. The
 * targets come from the feed filter (species, IV and CP), which this page only describes. While
 * attached, a self-rescheduling runnable refreshes the labels every 750 ms.
 */
package app.ixtarex;

import android.content.Context;
import android.graphics.Typeface;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.Spinner;
import android.widget.Switch;
import android.widget.TextView;
import android.widget.Toast;

import java.util.ArrayList;
import java.util.List;
import java.util.Locale;
import java.util.Set;
import java.util.TreeSet;
import java.util.function.Consumer;
import java.util.function.IntConsumer;

final class ShinySearchPanel extends JournalPanel {
	private static final int ACCENT = 0xffffd27a;
	private static final int SURFACE = 0xff142537;

	private final TextView state, status, counts, detail, editHint;
	private final ProgressBar progress;
	private final Button start, stop;
	private final List<View> controls = new ArrayList<>();
	/**
	 * Loaded and clamped in the constructor, persisted by `preferences()`; `ShinySearch.start`
	 * receives them when a search begins, so changes apply to the next search.
	 */
	private int limit, interval, maximumWait;
	private boolean waitConfirmation;
	/**
	 * Suppresses saving while the settings widgets receive their initial values.
	 */
	private boolean initializing = true;
	private final Runnable refresh = new Runnable() {
		public void run() {
			update();
			if (isAttachedToWindow()) {
				postDelayed(this, 750L);
			}
		}
	};

	ShinySearchPanel(Context context) {
		super(context);
		limit = Math.max(0, Math.min(100_000, FeedStore.prefs(context).getInt("shiny_limit", 0)));
		interval = ShinySearchPolicy.interval(FeedStore.prefs(context).getInt("shiny_interval",
				ShinySearchPolicy.DEFAULT_INTERVAL_SECONDS));
		waitConfirmation = FeedStore.prefs(context).getBoolean("shiny_wait_confirmation", true);
		maximumWait = ShinySearchPolicy.confirmationSeconds(FeedStore.prefs(context).getInt(
				"shiny_maximum_wait", ShinySearchPolicy.DEFAULT_CONFIRMATION_SECONDS));

		addView(RouteDecor.header(context, "Búsqueda shiny", ACCENT, 0xff3a3322, 9),
				new LinearLayout.LayoutParams(-1, -2));
		LinearLayout now = card(0xff2c2934);
		state = label(now, "Detenida", 11, ACCENT);
		state.setTypeface(null, Typeface.BOLD);
		status = label(now, "", 17, 0xffedf5fc);
		status.setTypeface(null, Typeface.BOLD);
		status.setAccessibilityLiveRegion(View.ACCESSIBILITY_LIVE_REGION_POLITE);
		counts = label(now, "", 13, 0xffc5c3db);
		detail = label(now, "", 12, 0xffc5c3db);
		progress = new ProgressBar(context, null, android.R.attr.progressBarStyleHorizontal);
		progress.setProgressDrawable(RouteDecor.progress(context, ACCENT));
		now.addView(progress, new LinearLayout.LayoutParams(-1, dp(5)));
		LinearLayout actions = row(now);
		start = button(actions, "Iniciar búsqueda", 0xff0d1b2a, this::primaryAction);
		start.setTypeface(null, Typeface.BOLD);
		start.setBackground(RouteDecor.pill(context, ACCENT));
		stop = button(actions, "Detener", 0xffffadba, () -> {
			ShinySearch.stop();
			update();
		});

		LinearLayout filter = card(SURFACE);
		sectionTitle(filter, "Objetivos", "La búsqueda usa los filtros del feed: especies, IV y PC.");
		label(filter, filterSummary(), 13, ACCENT);
		label(filter, "Cámbialos en Feed › ⚙ Filtros. Se comprueban tandas de cinco encuentros.", 12,
				0xffaac0d0);

		editHint = label(this, "", 12, 0xffaac0d0);
		LinearLayout settings = card(SURFACE);
		sectionTitle(settings, "Ajustes de la búsqueda", "Se aplican al iniciar la próxima búsqueda.");
		LinearLayout row = row(settings);
		LinearLayout left = column(row);
		LinearLayout right = column(row);
		label(left, "Encuentros a comprobar", 12, 0xffaac0d0);
		controls.add(spinner(left, "Encuentros a comprobar",
				new int[]{0, 10, 25, 50, 100, 250, 500, 1_000}, limit, true, value -> {
					limit = value;
					preferences();
				}));
		label(right, "Intervalo (s)", 12, 0xffaac0d0);
		controls.add(spinner(right, "Intervalo (s)", new int[]{1, 2, 3, 4, 5, 8, 10, 15, 30, 60},
				interval, false, value -> {
					interval = value;
					preferences();
				}));
		Switch confirm = toggle(settings, "Esperar la confirmación shiny", waitConfirmation,
				checked -> {
					waitConfirmation = checked;
					preferences();
				});
		controls.add(confirm);
		label(settings, "Espera máxima de confirmación (s)", 12, 0xffaac0d0);
		controls.add(spinner(settings, "Espera máxima de confirmación (s)",
				new int[]{5, 10, 15, 30, 45, 60, 90, 120}, maximumWait, false, value -> {
					maximumWait = value;
					preferences();
				}));
		// Economy mode is read by the search while it runs, so this switch stays editable.
		toggle(settings, "Modo ahorro durante la búsqueda", ShinySearch.economyEnabled(context),
				checked -> FeedStore.prefs(c).edit().putBoolean("shiny_economy", checked).apply());
		label(settings, "El modo ahorro reduce el trabajo del juego mientras se buscan objetivos.",
				12, 0xffaac0d0);
		initializing = false;
		update();
	}

	/**
	 * Starts a search when none runs, resumes a paused one, or pauses a running one. Pro access is
	 * required before starting; a returned message is shown as a toast, and a successful start or
	 * resume closes the menu through `RouteMenuPolicy` like the route pages.
	 */
	private void primaryAction() {
		boolean wasStopped = !ShinySearch.active() || ShinySearch.paused();
		Runnable closeMenu = OverlayService.routeReturn(this);
		String error = null;
		if (!ShinySearch.active()) {
			if (!ProAccess.require(c)) {
				return;
			}
			error = ShinySearch.start(c, limit, interval, waitConfirmation, maximumWait);
		} else if (ShinySearch.paused()) {
			error = ShinySearch.resume();
		} else {
			ShinySearch.pause("Pausado por ti");
		}
		if (error != null) {
			Toast.makeText(c, UiStrings.t(error), Toast.LENGTH_LONG).show();
		}
		update();
		if (RouteMenuPolicy.accepted(wasStopped, error, ShinySearch.active(), ShinySearch.paused())) {
			closeMenu.run();
		}
	}

	private String filterSummary() {
		Set<Integer> species = SpeciesPicker.parse(FeedStore.prefs(c).getString("species", ""));
		int iv = FeedStore.prefs(c).getInt("iv", 0);
		int cp = FeedStore.prefs(c).getInt("cp", 0);
		return (species.isEmpty() ? UiStrings.t("Todas las especies")
				: format("%d especies", species.size()))
				+ " · " + format("IV mínimo %d%%", iv) + " · " + format("PC mínimo %d", cp);
	}

	private void preferences() {
		if (initializing) {
			return;
		}
		FeedStore.prefs(c).edit()
				.putInt("shiny_limit", limit)
				.putInt("shiny_interval", interval)
				.putBoolean("shiny_wait_confirmation", waitConfirmation)
				.putInt("shiny_maximum_wait", maximumWait)
				.apply();
	}

	/**
	 * `statistics()` holds checked, shinies, batches and limit; the bar shows checked against the
	 * limit and is hidden for a search without limit.
	 */
	private void update() {
		boolean active = ShinySearch.active();
		boolean paused = ShinySearch.paused();
		setText(state, UiStrings.t(!active ? "Detenida" : ShinySearch.stopping() ? "Deteniendo"
				: paused ? "En pausa" : "En marcha"));
		setText(status, ShinySearch.status());
		setText(counts, ShinySearch.progress());
		int[] statistics = ShinySearch.statistics();
		setText(detail, statistics[3] > 0
				? format("%d de %d encuentros", statistics[0], statistics[3])
				: UiStrings.t("Sin límite de encuentros"));
		progress.setVisibility(statistics[3] > 0 && (active || statistics[0] > 0) ? VISIBLE : GONE);
		progress.setMax(Math.max(1, statistics[3]));
		progress.setProgress(statistics[0]);
		setText(start, UiStrings.t(!active ? "Iniciar búsqueda" : paused ? "Reanudar" : "Pausar"));
		enabled(start, !ShinySearch.stopping() && !(active && ShinySearch.uncertain()));
		stop.setVisibility(active ? VISIBLE : GONE);
		for (View control : controls) {
			enabled(control, !active);
		}
		setText(editHint, UiStrings.t(active
				? "Detén la búsqueda para cambiar sus ajustes."
				: "Los ajustes se guardan al cambiarlos."));
	}

	protected void onAttachedToWindow() {
		super.onAttachedToWindow();
		post(refresh);
	}

	protected void onDetachedFromWindow() {
		removeCallbacks(refresh);
		super.onDetachedFromWindow();
	}

	private LinearLayout card(int fill) {
		LinearLayout layout = new LinearLayout(c);
		layout.setOrientation(LinearLayout.VERTICAL);
		layout.setPadding(dp(14), dp(10), dp(14), dp(14));
		layout.setBackground(MiniWindowPanel.surface(c, fill, 18));
		LinearLayout.LayoutParams params = new LinearLayout.LayoutParams(-1, -2);
		params.setMargins(0, dp(7), 0, dp(6));
		addView(layout, params);
		return layout;
	}

	private LinearLayout row(LinearLayout parent) {
		LinearLayout layout = new LinearLayout(c);
		layout.setGravity(Gravity.CENTER_VERTICAL);
		parent.addView(layout, new LinearLayout.LayoutParams(-1, -2));
		return layout;
	}

	private LinearLayout column(LinearLayout parent) {
		LinearLayout layout = new LinearLayout(c);
		layout.setOrientation(LinearLayout.VERTICAL);
		LinearLayout.LayoutParams params = new LinearLayout.LayoutParams(0, -2, 1);
		params.setMargins(dp(4), 0, dp(4), 0);
		parent.addView(layout, params);
		return layout;
	}

	private TextView label(LinearLayout parent, String value, int size, int color) {
		TextView text = new TextView(c);
		text.setText(UiStrings.t(value));
		text.setTextColor(color);
		text.setTextSize(size);
		text.setPadding(0, dp(5), 0, dp(5));
		parent.addView(text, new LinearLayout.LayoutParams(-1, -2));
		return text;
	}

	private void sectionTitle(LinearLayout parent, String title, String description) {
		label(parent, title, 17, 0xffedf5fc).setTypeface(null, Typeface.BOLD);
		label(parent, description, 12, 0xffaac0d0);
	}

	private Button button(LinearLayout parent, String label, int color, Runnable action) {
		Button button = new Button(c);
		button.setAllCaps(false);
		button.setText(UiStrings.t(label));
		button.setTextSize(13);
		button.setTextColor(color);
		button.setMinWidth(0);
		button.setMinimumWidth(0);
		button.setMinimumHeight(dp(48));
		button.setPadding(dp(8), dp(10), dp(8), dp(10));
		button.setBackgroundTintList(null);
		button.setBackground(MiniWindowPanel.surface(c, 0xff203348, 13));
		LinearLayout.LayoutParams params = new LinearLayout.LayoutParams(0, -2, 1);
		params.setMargins(dp(3), dp(5), dp(3), dp(3));
		parent.addView(button, params);
		button.setOnClickListener(view -> action.run());
		return button;
	}

	private Switch toggle(LinearLayout parent, String label, boolean checked,
			Consumer<Boolean> out) {
		Switch toggle = new Switch(c);
		toggle.setText(UiStrings.t(label));
		toggle.setTextColor(0xffedf5fc);
		toggle.setTextSize(14);
		toggle.setPadding(0, dp(12), 0, dp(12));
		toggle.setChecked(checked);
		toggle.setOnCheckedChangeListener((view, value) -> out.accept(value));
		parent.addView(toggle, new LinearLayout.LayoutParams(-1, -2));
		return toggle;
	}

	/**
	 * Offers the fixed options plus the current value, sorted; with `zeroUnlimited` the value 0 is
	 * labelled "Sin límite".
	 */
	private Spinner spinner(LinearLayout parent, String description, int[] options, int current,
			boolean zeroUnlimited, IntConsumer out) {
		TreeSet<Integer> set = new TreeSet<>();
		for (int option : options) {
			set.add(option);
		}
		set.add(current);
		List<Integer> values = new ArrayList<>(set);
		List<String> labels = new ArrayList<>();
		for (int value : values) {
			labels.add(zeroUnlimited && value == 0 ? UiStrings.t("Sin límite") : Integer.toString(value));
		}
		Spinner spinner = new Spinner(c);
		spinner.setContentDescription(UiStrings.t(description));
		spinner.setPopupBackgroundDrawable(MiniWindowPanel.surface(c, 0xff213549, 12));
		spinner.setAdapter(new ArrayAdapter<String>(c,
				android.R.layout.simple_spinner_dropdown_item, labels) {
			private View style(View view) {
				TextView text = (TextView) view;
				text.setTextColor(0xffedf5fc);
				text.setTextSize(16);
				text.setPadding(dp(12), dp(10), dp(12), dp(10));
				text.setBackgroundColor(0xff213549);
				return text;
			}

			public View getView(int position, View recycled, ViewGroup parent) {
				return style(super.getView(position, recycled, parent));
			}

			public View getDropDownView(int position, View recycled, ViewGroup parent) {
				return style(super.getDropDownView(position, recycled, parent));
			}
		});
		spinner.setSelection(values.indexOf(Integer.valueOf(current)));
		spinner.setMinimumHeight(dp(52));
		parent.addView(spinner, new LinearLayout.LayoutParams(-1, -2));
		spinner.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {
			public void onItemSelected(AdapterView<?> view, View selectedView, int position, long id) {
				if (!initializing) {
					out.accept(values.get(position));
				}
			}

			public void onNothingSelected(AdapterView<?> view) {
			}
		});
		return spinner;
	}

	private void enabled(View view, boolean enabled) {
		if (view.isEnabled() != enabled) {
			view.setEnabled(enabled);
			view.setAlpha(enabled ? 1f : .45f);
		}
	}

	private void setText(TextView view, String value) {
		if (!value.contentEquals(view.getText())) {
			view.setText(value);
		}
	}

	private String format(String value, Object... arguments) {
		return String.format(Locale.getDefault(), UiStrings.t(value), arguments);
	}
}
