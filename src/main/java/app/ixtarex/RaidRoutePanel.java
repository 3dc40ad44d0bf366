/*
 * Builds the overlay panel that plans and runs a route of raid gyms. It has a live status card,
 * three pages (queue, nearby and settings) and an optional full-screen map dialog. Route state is
 * read and changed through static `RaidRoute` calls. The panel itself keeps only the user's
 * limits, which are mirrored to preferences, plus view bookkeeping. While attached, a
 * self-rescheduling runnable calls `update()` every 750 ms; it refreshes labels only when their
 * text changes, and it rebuilds the list through `render()` only when a content signature differs
 * and at least 5 s have passed. The constructor keeps `initializing` true until the settings views
 * exist, so widget callbacks fired during setup neither save preferences nor refresh.
 */
package app.ixtarex;

import android.app.AlertDialog;
import android.app.Dialog;
import android.content.ClipData;
import android.content.Context;
import android.graphics.Typeface;
import android.graphics.drawable.ColorDrawable;
import android.location.Location;
import android.os.SystemClock;
import android.view.DragEvent;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.view.WindowManager;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.ScrollView;
import android.widget.Spinner;
import android.widget.Switch;
import android.widget.TextView;
import android.widget.Toast;

import java.text.DateFormat;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.Date;
import java.util.List;
import java.util.Locale;
import java.util.TreeSet;
import java.util.function.IntConsumer;

final class RaidRoutePanel extends JournalPanel {
	private static final int ACCENT = 0xffffbf80;
	private static final int SURFACE = 0xff142537;

	/**
	 * Page indices, which also index `scrollPositions`, so they must stay 0, 1 and 2.
	 */
	private static final int QUEUE = 0, NEARBY = 1, SETTINGS = 2;
	private final TravelState travel;
	private final PanelViewport viewport = new PanelViewport();
	/**
	 * Vertical scroll offset last seen for each page, saved when leaving a page and restored after
	 * the next layout.
	 */
	private final int[] scrollPositions = new int[3];
	private final LinearLayout list, options;
	private Dialog mapDialog;
	private RaidRouteMap map;
	private LinearLayout choice;
	private TextView state, summary, status, metrics, groupSummary, editHint, resourceSummary;
	private Button start, stop, queueTab, nearTab, settingsTab, recoveryButton;
	private ProgressBar progress;
	private Spinner amount, heals, passSelector, playerSelector;
	private Switch premiumSwitch;
	private int page;
	/**
	 * User limits, loaded and clamped in the constructor and persisted by `preferences()`; while a
	 * route is active, `update()` shows the live route counts instead.
	 */
	private int quantity, budget, passes, players;
	private boolean premium;
	/**
	 * `initializing` suppresses saving and refreshing during construction; `dragging` blocks
	 * automatic list rebuilds, which would remove the card being dragged; `sortExpiry` picks
	 * expiry order over distance for the candidates.
	 */
	private boolean initializing = true, dragging, sortExpiry;
	/**
	 * `renderedSignature` is the signature of the list as last built, and clearing it forces the
	 * next check to rebuild; `selected` holds the gym id tapped on the map, empty meaning none.
	 */
	private String renderedSignature = "", selected = "";
	/**
	 * Elapsed-realtime stamp of the last list build or unchanged-signature check; `update()` waits
	 * 5 s past it before comparing signatures again.
	 */
	private long lastList;
	/**
	 * Polls `update()` and reposts itself only while attached; `onAttachedToWindow` posts it and
	 * `onDetachedFromWindow` removes it, so at most one chain runs per attach.
	 */
	private final Runnable refresh = new Runnable() {
		public void run() {
			update();
			if (isAttachedToWindow()) {
				postDelayed(this, 750L);
			}
		}
	};

	RaidRoutePanel(Context context, TravelState travel) {
		super(context);
		this.travel = travel;
		RaidRoute.init(context);
		// Starts on the queue page when a plan already exists, otherwise on the nearby page so the
		// user can pick gyms.
		page = RaidRoute.plan(context).isEmpty() ? NEARBY : QUEUE;
		// Stored values are clamped to what the spinners accept, e.g. a stored quantity of 50
		// becomes 30 and a stored 0 players becomes 1; an in-range value missing from a spinner's
		// options is still offered because `spinner` adds it.
		quantity = Math.max(1, Math.min(30, FeedStore.prefs(context).getInt("raid_route_quantity", 5)));
		budget = Math.max(0, Math.min(100, FeedStore.prefs(context).getInt("raid_route_heal", 30)));
		passes = Math.max(0, Math.min(30, FeedStore.prefs(context).getInt("raid_route_passes", 2)));
		players = Math.max(1, Math.min(20, FeedStore.prefs(context).getInt("raid_route_players", 2)));
		premium = FeedStore.prefs(context).getBoolean("raid_route_premium", false);

		addView(RouteDecor.header(context, "Incursiones", ACCENT, 0xff3a2b21, 8),
				new LinearLayout.LayoutParams(-1, -2));
		LinearLayout now = card(this, 0xff2c2934);
		state = label(now, "Preparación", 11, ACCENT);
		state.setTypeface(null, Typeface.BOLD);
		summary = label(now, "", 21, 0xffedf5fc);
	summary.setTypeface(null, Typeface.BOLD);
		status = label(now, "", 13, 0xffc5c3db);
		// A polite live region lets accessibility services announce route status changes without
		// interrupting.
		status.setAccessibilityLiveRegion(View.ACCESSIBILITY_LIVE_REGION_POLITE);
		metrics = label(now, "", 12, 0xffc5c3db);
		progress = new ProgressBar(context, null, android.R.attr.progressBarStyleHorizontal);
		progress.setProgressDrawable(RouteDecor.progress(context, ACCENT));
		now.addView(progress, new LinearLayout.LayoutParams(-1, dp(5)));
	LinearLayout actions = row(now);
	// The label and action of this button depend on route state; `update()` keeps the label in
	// step with what `primaryAction` will do.
	start = button(actions, "Iniciar recorrido", 0xff0d1b2a, this::primaryAction);
	start.setTypeface(null, Typeface.BOLD);
	start.setBackground(RouteDecor.pill(context, ACCENT));
	// Stops the route, then refreshes at once instead of waiting for the next 750 ms tick.
	stop = button(actions, "Detener", 0xffffadba, () -> {
		RaidRoute.stop();
		update();
	});
		Button openMap = button(row(now), "Ver mapa completo", ACCENT, this::openMap);
		openMap.setCompoundDrawablesWithIntrinsicBounds(
				new PanelIcon(0, dp(18), ACCENT), null, null, null);
		openMap.setCompoundDrawablePadding(dp(8));

		LinearLayout tabs = row(this);
		queueTab = button(tabs, "Recorrido", 0xffedf5fc, () -> selectPage(QUEUE));
		nearTab = button(tabs, "Cercanos", 0xffedf5fc, () -> selectPage(NEARBY));
		settingsTab = button(tabs, "Ajustes", 0xffedf5fc, () -> selectPage(SETTINGS));

		list = new LinearLayout(context);
		list.setOrientation(LinearLayout.VERTICAL);
		addView(list, new LinearLayout.LayoutParams(-1, -2));
		options = new LinearLayout(context);
		options.setOrientation(LinearLayout.VERTICAL);
		addView(options, new LinearLayout.LayoutParams(-1, -2));
		// Settings are built while `initializing` is still true, so the initial `setSelection` and
		// `setChecked` calls cannot trigger saves.
		buildSettings();
		initializing = false;
		// `render()` builds the first list; `update()` then fills labels, visibility and tab
		// styling, which it skips while `initializing` is true.
		render();
		update();
	}

	/**
	 * A single button covers four cases. If no route is active and one needs review, it opens the
	 * review dialog. Otherwise it starts a route when none is active, resumes a paused one, or
	 * pauses a running one. `start` and `resume` return an error string or null.
	 */
	private void primaryAction() {
		if (!RaidRoute.active() && RaidRoute.needsReview()) {
			reviewUnknown();
			return;
		}
		// True when this press starts or resumes rather than pauses; the value is captured before
		// the state changes and is passed to `RouteMenuPolicy`.
		boolean wasStopped = !RaidRoute.active() || RaidRoute.paused();
		// The close action is obtained before the route changes state and runs only when
		// `RouteMenuPolicy.accepted` approves the outcome.
		Runnable closeMenu = OverlayService.routeReturn(this);
		String error = null;
		if (!RaidRoute.active()) {
			error = RaidRoute.start(c, quantity, budget, passes, players, premium);
		} else if (RaidRoute.paused()) {
			error = RaidRoute.resume(quantity, budget, passes, players, premium);
		} else {
			RaidRoute.pause("Ruta en pausa");
		}
		// A failure while a route is active, or with no blocker reported (0), is shown as a toast;
		// a nonzero blocker opens a dialog that may offer to stop the other journey.
		if (error != null) {
			int blocker = RouteStartBlocker.current();
			if (RaidRoute.active() || blocker == 0) {
				notice(error);
			} else {
				blocked(blocker);
			}
		}
		// On success the queue page is shown, so the user sees the stop being worked on.
		if (error == null) {
			selectPage(QUEUE);
		}
		update();
		if (RouteMenuPolicy.accepted(wasStopped, error, RaidRoute.active(), RaidRoute.paused())) {
			closeMenu.run();
		}
	}

	/**
	 * Fills the `options` container with four cards: limits, passes and players, recovery and a
	 * collapsible help text. Each control writes its field and calls `preferences()`, and
	 * `update()` disables the controls when `RaidRoute.optionsEditable()` is false.
	 */
	private void buildSettings() {
		editHint = label(options, "", 12, 0xffaac0d0);

		LinearLayout limits = card(options, SURFACE);
		sectionTitle(limits, "Límites del recorrido",
				"Decide cuántos combates hacer y cuánto puedes usar.");
		LinearLayout row = row(limits);
		LinearLayout raids = column(row);
		LinearLayout health = column(row);
		label(raids, "Incursiones a completar", 12, 0xffaac0d0);
		amount = spinner(raids, "Incursiones a completar", new int[]{1, 2, 3, 5, 10, 20, 30}, quantity, value -> {
			quantity = value;
			preferences();
		});
		label(health, "Objetos de curación", 12, 0xffaac0d0);
		heals = spinner(health, "Objetos de curación", new int[]{0, 10, 30, 50, 100}, budget, value -> {
			budget = value;
			preferences();
		});
		resourceSummary = label(limits, "", 12, ACCENT);
		label(limits, "El límite de curación se aplica a todo el recorrido.", 12, 0xffaac0d0);

		LinearLayout group = card(options, SURFACE);
		sectionTitle(group, "Pases y jugadores", "El mínimo incluye a tu jugador y se comprueba en la sala.");
		LinearLayout groupRow = row(group);
		LinearLayout passColumn = column(groupRow);
		LinearLayout playerColumn = column(groupRow);
		label(passColumn, "Límite de pases", 12, 0xffaac0d0);
		passSelector = spinner(passColumn, "Límite de pases", new int[]{0, 1, 2, 3, 5, 10, 20, 30}, passes,
				value -> {
					passes = value;
					preferences();
				});
		label(playerColumn, "Mínimo de jugadores", 12, 0xffaac0d0);
		playerSelector = spinner(playerColumn, "Mínimo de jugadores", new int[]{1, 2, 3, 4, 5, 8, 10, 15, 20},
				players, value -> {
					players = value;
					preferences();
				});
		premiumSwitch = new Switch(c);
		premiumSwitch.setText(UiStrings.t("Permitir pases premium"));
		premiumSwitch.setTextColor(0xffedf5fc);
		premiumSwitch.setTextSize(14);
		premiumSwitch.setPadding(0, dp(12), 0, dp(12));
		premiumSwitch.setChecked(premium);
		// When options are locked the switch is set back to `premium`; that `setChecked` fires
		// this listener again, but `checked == premium` then returns early, so no loop occurs.
		premiumSwitch.setOnCheckedChangeListener((view, checked) -> {
			if (checked == premium) {
				return;
			}
			if (!RaidRoute.optionsEditable()) {
				view.setChecked(premium);
				return;
			}
			premium = checked;
			preferences();
		});
		group.addView(premiumSwitch, new LinearLayout.LayoutParams(-1, -2));
		groupSummary = label(group, "", 12, 0xffaac0d0);
		label(group, "Cuenta cada entrada reservada dentro del límite. Usa primero el pase gratuito; nunca compra pases ni usa pases remotos.",
				12, 0xffaac0d0);

		LinearLayout recovery = card(options, SURFACE);
		sectionTitle(recovery, "Durante el recorrido", "Elige qué hacer cuando no se pueda entrar al destino.");
		recoveryButton = button(row(recovery), "Si un destino no está disponible", ACCENT,
				() -> RouteRecoveryPanel.open(c, "raid", RaidRoute::active));

		LinearLayout help = card(options, 0xff172534);
		LinearLayout helpDetail = new LinearLayout(c);
		helpDetail.setOrientation(LinearLayout.VERTICAL);
		helpDetail.setVisibility(GONE);
		// The button is created with an empty action and given its real listener afterwards,
		// because that listener must refer to `helpToggle` itself to change its arrow text.
		Button helpToggle = button(row(help), "Cómo funciona  ▾", 0xffaac0d0, () -> {
		});
		helpToggle.setOnClickListener(view -> {
			boolean open = helpDetail.getVisibility() != VISIBLE;
			helpDetail.setVisibility(open ? VISIBLE : GONE);
			setText(helpToggle, UiStrings.t(open ? "Cómo funciona  ▴" : "Cómo funciona  ▾"));
		});
		help.addView(helpDetail, new LinearLayout.LayoutParams(-1, -2));
		label(helpDetail, "Usa el equipo recomendado del juego, combate y captura. Conserva tus bayas, filtros y cooldown.",
				13, 0xffaac0d0);
		label(helpDetail, "Al pausar y confirmar la salida puedes ajustar los límites y reanudar sin vaciar tu cola.",
				13, 0xffaac0d0);
	}

	/**
	 * Switching pages saves the old page's scroll, cancels any pending viewport rebuild, and
	 * clears the signature so `render()` draws the new page. The saved offset is restored only
	 * after layout, when the new content has a height to scroll. Selecting the current page just
	 * redraws it in place.
	 */
	private void selectPage(int next) {
		if (page != next) {
			ScrollView scroll = PanelViewport.host(this);
			if (scroll != null) {
				scrollPositions[page] = scroll.getScrollY();
			}
			viewport.cancel();
			page = next;
			renderedSignature = "";
			render();
			update();
			PanelViewport.afterLayout(this, () -> {
				ScrollView destination = PanelViewport.host(this);
				if (destination != null) {
					destination.scrollTo(0, scrollPositions[page]);
				}
			});
		} else {
			render();
			update();
		}
	}

	/**
	 * Appends candidates in the current sort order until the queue holds `quantity` entries. The
	 * plan size is re-read before each add, so with quantity 5 and 2 queued it stops once the size
	 * reaches 5. It does nothing while a route is active and opens the queue scrolled to the top.
	 */
	private void prepareNearby() {
		if (RaidRoute.active()) {
			return;
		}
		for (NearbyMapData.Row row : candidates()) {
			if (RaidRoute.plan(c).size() >= quantity) {
				break;
			}
			RaidRoute.add(c, row);
		}
		scrollPositions[QUEUE] = 0;
		selectPage(QUEUE);
	}

/**
 * Explains that another journey blocks this start. A stop button appears only when
 * `RouteStartBlocker.canStop` allows it. The account snapshot is taken when the dialog opens, and
 * stopping runs only if `GameAccount.accepts` that snapshot when the button is pressed.
 */
private void blocked(int areas) {
	AccountSession.Snapshot snapshot = GameAccount.snapshot();
	AlertDialog.Builder dialog = new AlertDialog.Builder(c)
			.setTitle(RouteStartBlocker.tr("Otro recorrido pendiente",
					"Another journey is pending",
					"Outro percurso pendente",
					"Un autre parcours est en attente"))
			.setMessage(RouteStartBlocker.message(areas))
			.setNegativeButton(UiStrings.t("Cerrar"), null);
	if (RouteStartBlocker.canStop(areas)) {
		dialog.setPositiveButton(RouteStartBlocker.tr("Detener ese recorrido",
				"Stop that journey",
				"Parar esse percurso",
				"Arrêter ce parcours"), (answer, choice) -> {
			if (GameAccount.accepts(snapshot)) {
				RouteStartBlocker.stop(c, areas);
				notice(RouteStartBlocker.tr(
						"Pulsa Iniciar recorrido cuando termine el cierre. Las respuestas pendientes se conservarán.",
						"Press Start route once closing finishes. Pending responses are preserved.",
						"Toque em Iniciar percurso após o encerramento. As respostas pendentes serão preservadas.",
						"Appuyez sur Démarrer après la fermeture. Les réponses en attente sont conservées."));
				update();
			}
		});
	}
	AlertDialog alert = dialog.create();
	// The overlay window type lets the dialog appear over other apps, since this panel runs as an
	// overlay.
	alert.getWindow().setType(WindowManager.LayoutParams.TYPE_APPLICATION_OVERLAY);
	alert.show();
}

/**
 * Confirms that a gym entry left unconfirmed by an earlier session was checked.
 * `RaidRoute.reviewedRetry` decides whether the retry is allowed, using the snapshot taken when
 * the dialog opened; on false the user is asked to wait.
 */
private void reviewUnknown() {
	AccountSession.Snapshot snapshot = GameAccount.snapshot();
	AlertDialog dialog = new AlertDialog.Builder(c)
			.setTitle(UiStrings.t("Nodo pendiente de revisión"))
			.setMessage(UiStrings.t("La sesión anterior dejó una entrada sin confirmar. Revisa ese gimnasio en el juego. Si decides reintentarlo, puede consumir pases; la cola se conservará."))
			.setNegativeButton(UiStrings.t("Cancelar"), null)
			.setPositiveButton(UiStrings.t("Ya lo revisé · permitir reintento"), (answer, choice) -> {
				if (RaidRoute.reviewedRetry(snapshot)) {
					notice(UiStrings.t("Cola conservada · pulsa Iniciar recorrido"));
					render();
					update();
				} else {
					notice(UiStrings.t("Espera a que se confirme la cuenta y el motor"));
				}
			}).create();
	dialog.getWindow().setType(WindowManager.LayoutParams.TYPE_APPLICATION_OVERLAY);
	dialog.show();
}

	/**
	 * Writes all five limits together with `apply()`, which saves in the background, then
	 * refreshes the summaries. Calls made during construction are dropped, so the loaded values
	 * are not rewritten.
	 */
	private void preferences() {
		if (initializing) {
			return;
		}
		FeedStore.prefs(c).edit()
				.putInt("raid_route_quantity", quantity)
				.putInt("raid_route_heal", budget)
				.putInt("raid_route_passes", passes)
				.putInt("raid_route_players", players)
				.putBoolean("raid_route_premium", premium)
				.apply();
		update();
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
		// Zero width with weight 1 gives sibling columns equal shares of the row.
		LinearLayout.LayoutParams params = new LinearLayout.LayoutParams(0, -2, 1);
		params.setMargins(dp(4), 0, dp(4), 0);
		parent.addView(layout, params);
		return layout;
	}

	private LinearLayout card(LinearLayout parent, int fill) {
		LinearLayout layout = new LinearLayout(c);
		layout.setOrientation(LinearLayout.VERTICAL);
		layout.setPadding(dp(14), dp(10), dp(14), dp(14));
		layout.setBackground(MiniWindowPanel.surface(c, fill, 18));
		LinearLayout.LayoutParams params = new LinearLayout.LayoutParams(-1, -2);
		params.setMargins(0, dp(7), 0, dp(6));
		parent.addView(layout, params);
		return layout;
	}

	/**
	 * Every label passes its text through `UiStrings.t`, including text that callers have already
	 * formatted or translated.
	 */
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
		TextView text = label(parent, title, 17, 0xffedf5fc);
		text.setTypeface(null, Typeface.BOLD);
		if (!description.isEmpty()) {
			label(parent, description, 12, 0xffaac0d0);
		}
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
		// Clearing the tint keeps the custom rounded background from being recoloured by the
		// theme.
		button.setBackgroundTintList(null);
		button.setBackground(MiniWindowPanel.surface(c, 0xff203348, 13));
		LinearLayout.LayoutParams params = new LinearLayout.LayoutParams(0, -2, 1);
		params.setMargins(dp(3), dp(5), dp(3), dp(3));
		parent.addView(button, params);
		button.setOnClickListener(view -> action.run());
		return button;
	}

	/**
	 * Merges the fixed options with the current value in a sorted set, which removes duplicates
	 * and orders the entries. For example, options {1, 2, 3, 5, 10, 20, 30} with current 7 give 1,
	 * 2, 3, 5, 7, 10, 20, 30, and 7 is selected at index 4.
	 */
	private Spinner spinner(LinearLayout parent, String description, int[] options, int current,
			IntConsumer out) {
		TreeSet<Integer> set = new TreeSet<>();
		for (int option : options) {
			set.add(option);
		}
		set.add(current);
		List<Integer> values = new ArrayList<>(set);
		List<String> labels = new ArrayList<>();
		for (int value : values) {
			labels.add(Integer.toString(value));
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
		// A one-element array holds the last accepted value, because the anonymous listener cannot
		// reassign a captured local.
		final int[] previous = {current};
		spinner.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {
			public void onItemSelected(AdapterView<?> view, View selectedView, int position, long id) {
				int value = values.get(position);
				// `onItemSelected` also fires for programmatic selections, so only a real change
				// outside construction is handled. When options are locked the spinner is moved
				// back to `previous[0]`; the callback this triggers carries the same value and is
				// ignored.
				if (value != previous[0] && !initializing) {
					if (!RaidRoute.optionsEditable()) {
						spinner.setSelection(values.indexOf(Integer.valueOf(previous[0])));
						return;
					}
					previous[0] = value;
					out.accept(value);
				}
			}

			public void onNothingSelected(AdapterView<?> view) {
			}
		});
		return spinner;
	}

	private void notice(String message) {
		Toast.makeText(c, UiStrings.t(message), Toast.LENGTH_LONG).show();
	}

	/**
	 * Changes the view only when the state differs, dimming disabled views to 45% opacity; on
	 * repeated 750 ms ticks this does no work.
	 */
	private void enabled(View view, boolean enabled) {
		if (view.isEnabled() != enabled) {
			view.setEnabled(enabled);
			view.setAlpha(enabled ? 1f : .45f);
		}
	}

	/**
	 * Skipping identical text avoids a relayout of every label on each refresh tick.
	 */
	private void setText(TextView view, String value) {
		if (value.contentEquals(view.getText())) {
			return;
		}
		view.setText(value);
	}

	private String format(String value, Object... arguments) {
		return String.format(Locale.getDefault(), UiStrings.t(value), arguments);
	}

	/**
	 * Runs on every refresh tick and after each user action. It updates the labels, progress,
	 * button states and page visibility from `RaidRoute`, and rebuilds the list only when needed.
	 * It returns early until construction has finished.
	 */
	private void update() {
		if (list == null || initializing) {
			return;
		}
		boolean active = RaidRoute.active();
		boolean editable = RaidRoute.optionsEditable();
		List<RaidRoute.Target> plan = RaidRoute.plan(c);
		setText(state, UiStrings.t(active
				? (RaidRoute.paused() ? "En pausa" : RaidRoute.waiting() ? "Esperando" : "En curso")
				: "Preparación"));
		setText(summary, active
				? format("Incursión %d de %d", RaidRoute.progress(), RaidRoute.count())
				: format("%d gimnasios en tu cola", plan.size()));
		String current = RaidRoute.status();
		setText(status, current.isEmpty()
				? UiStrings.t(plan.isEmpty() ? "Añade gimnasios desde Cercanos o desde el mapa"
						: "Todo listo para iniciar el recorrido.")
				: current);
		// The live player count is appended only when `RaidRoute.players()` is non-negative.
		setText(metrics, active
				? format("Pases reservados: %d", RaidRoute.passesReserved())
						+ (RaidRoute.players() >= 0
								? " · " + format("Jugadores: %d", RaidRoute.players()) : "")
				: format("%d incursiones · mínimo %d jugadores · %d pases", quantity, players, passes));
		progress.setVisibility(active || RaidRoute.completed() > 0 ? VISIBLE : GONE);
		// The maximum is at least 1, so an empty plan still gives the bar a valid range.
		progress.setMax(Math.max(1, active ? RaidRoute.count() : plan.size()));
		progress.setProgress(RaidRoute.completed());
		setText(start, UiStrings.t(active
				? (RaidRoute.paused() ? "Reanudar" : "Pausar") : "Iniciar recorrido"));
		// Start is enabled while a route is active, so it can pause or resume, or when there is
		// something queued to start.
		enabled(start, active || !plan.isEmpty());
		stop.setVisibility(active ? VISIBLE : GONE);
		for (View control : new View[]{amount, heals, passSelector, playerSelector, premiumSwitch}) {
			enabled(control, editable);
		}
		enabled(recoveryButton, !active);
		setText(editHint, UiStrings.t(editable
				? "Los ajustes se guardan al cambiarlos."
				: "Pausa y espera la salida del combate para cambiar los límites."));
		setText(resourceSummary, format("Hasta %d incursiones · %d objetos de curación",
				quantity, budget));
		setText(groupSummary, format("%d incursiones · mínimo %d jugadores · %d pases",
				quantity, players, passes));
		list.setVisibility(page == SETTINGS ? GONE : VISIBLE);
		options.setVisibility(page == SETTINGS ? VISIBLE : GONE);
		selectTab(queueTab, page == QUEUE);
		selectTab(nearTab, page == NEARBY);
		selectTab(settingsTab, page == SETTINGS);
		// The list is not rebuilt during a drag or on the settings page, and at most once per 5 s.
		// With 750 ms ticks, the first check after a rebuild falls on the seventh tick (5,250 ms).
		// An unchanged signature resets the timer instead of rebuilding.
		if (!dragging && page != SETTINGS
				&& SystemClock.elapsedRealtime() - lastList >= 5_000L) {
			List<NearbyMapData.Row> nearby = page == NEARBY ? candidates() : Collections.emptyList();
			if (!signature(plan, nearby).equals(renderedSignature)) {
				render();
			} else {
				lastList = SystemClock.elapsedRealtime();
			}
		}
		// While the map dialog is open it receives fresh candidates and plan on each tick; the
		// limit is the live route count when active, otherwise `quantity`.
		if (map != null) {
			map.update(candidates(), plan, active ? RaidRoute.count() : quantity);
		}
	}

	/**
	 * The tag marks a button as styled once, so the first call always applies colours; later calls
	 * skip buttons already in the requested state.
	 */
	private void selectTab(Button button, boolean selected) {
		if (button.isSelected() == selected && button.getTag() != null) {
			return;
		}
		button.setTag(Boolean.TRUE);
		button.setSelected(selected);
		button.setTextColor(selected ? ACCENT : 0xffaac0d0);
		button.setTypeface(null, selected ? Typeface.BOLD : Typeface.NORMAL);
		button.setBackground(MiniWindowPanel.surface(c,
				selected ? 0xff49392d : 0xff162738, 13));
	}

	/**
	 * Keeps eligible rows within 3,000 m of the `NativeGpsService` coordinates. Displayed
	 * distances come from `travel.current()` instead. The snapshot is filtered and sorted into a
	 * new list on every call.
	 */
	private List<NearbyMapData.Row> candidates() {
		List<NearbyMapData.Row> near = new ArrayList<>();
		for (NearbyMapData.Row row : NearbyMapData.snapshot(SystemClock.elapsedRealtime())) {
			if (RaidRoute.eligible(row) && TravelMath.metres(NativeGpsService.latitude,
					NativeGpsService.longitude, row.lat, row.lon) <= 3_000) {
				near.add(row);
			}
		}
		// An unknown end time (0) is mapped to `Long.MAX_VALUE`, so rows without expiry sort last.
		near.sort(sortExpiry
				? Comparator.comparingLong(row -> row.end == 0 ? Long.MAX_VALUE : row.end)
				: Comparator.comparingDouble(row -> TravelMath.metres(NativeGpsService.latitude,
						NativeGpsService.longitude, row.lat, row.lon)));
		return near;
	}

	private String boss(NearbyMapData.Row row) {
		return SpeciesNames.get(c, row.species) + " · "
				+ UiStrings.t("incursiones");
	}

	/**
	 * A row counts as queued only when both the gym id and the incident match a plan target.
	 */
	private boolean queued(NearbyMapData.Row row) {
		for (RaidRoute.Target target : RaidRoute.plan(c)) {
			if (target.id.equals(row.id) && target.incident.equals(row.incident)) {
				return true;
			}
		}
		return false;
	}

	/**
	 * Returns an empty string without a current location; `join` then leaves out the separator.
	 */
	private String distance(double latitude, double longitude) {
		Location current = travel.current();
		if (current == null) {
			return "";
		}
		return String.format(Locale.getDefault(), "%.0f m", TravelMath.metres(
				current.getLatitude(), current.getLongitude(), latitude, longitude));
	}

	/**
	 * Minutes are rounded up: 61 s left gives (61,000 + 59,999) / 60,000 = 2 min. Past end times
	 * clamp to 0. From 90 minutes the text uses hours, e.g. 150 gives "2 h 30 min"; from 1,440
	 * minutes it shows a short date and time in the UI language.
	 */
	private String time(long end) {
		if (end <= 0) {
			return UiStrings.t("Vigencia no informada");
		}
		long minutes = Math.max(0, (end - System.currentTimeMillis() + 59_999) / 60_000);
		if (minutes < 90) {
			return format("Caduca en %d min", minutes);
		}
		if (minutes < 1_440) {
			return format("Caduca en %d h %d min", minutes / 60, minutes % 60);
		}
		return format("Caduca: %s", DateFormat.getDateTimeInstance(DateFormat.SHORT, DateFormat.SHORT,
				new Locale(UiStrings.language())).format(new Date(end)));
	}

	/**
	 * Describes everything the list shows: page, sort, route activity, progress, quantity and each
	 * row's fields. Because the formatted time and distance are included, a minute tick or a metre
	 * of movement changes the signature and causes a rebuild at the next throttled check.
	 */
	private String signature(List<RaidRoute.Target> queue, List<NearbyMapData.Row> near) {
		StringBuilder out = new StringBuilder()
				.append(page).append(':').append(sortExpiry).append(':')
				.append(RaidRoute.active()).append(':')
				.append(RaidRoute.progress()).append(':')
				.append(quantity);
		for (RaidRoute.Target target : queue) {
			out.append('|').append(target.id).append('/').append(target.incident).append('/')
					.append(target.name).append('/').append(target.result).append('/')
					.append(target.omission).append('/').append(time(target.expires)).append('/')
					.append(distance(target.lat, target.lon));
		}
		for (NearbyMapData.Row row : near) {
			out.append('|').append(row.id).append('/').append(row.incident).append('/')
					.append(row.name).append('/').append(row.species).append('/')
					.append(time(row.end)).append('/').append(distance(row.lat, row.lon));
		}
		return out.toString();
	}

	private void render() {
		if (list == null) {
			return;
		}
		// The timestamp and signature are set inside the rebuild callback, so they describe the
		// content actually drawn, even if the viewport defers the work.
		viewport.rebuild(this, () -> {
			lastList = SystemClock.elapsedRealtime();
			List<RaidRoute.Target> queue = RaidRoute.plan(c);
			List<NearbyMapData.Row> near = page == NEARBY ? candidates() : Collections.emptyList();
			renderedSignature = signature(queue, near);
			list.removeAllViews();
			// The settings page leaves the list empty; its controls live in `options`, which
			// `update()` shows instead.
			if (page == SETTINGS) {
				return;
			}
			if (page == NEARBY) {
				renderNearby(near);
			} else {
				renderQueue(queue);
			}
		});
	}

	/**
	 * Draws the nearby page: a header with sort buttons and a fill-queue button, then one card per
	 * candidate. Sorting only flips `sortExpiry` and redraws, and `selectTab` styles whichever
	 * sort button is current.
	 */
	private void renderNearby(List<NearbyMapData.Row> near) {
		LinearLayout head = card(list, SURFACE);
		sectionTitle(head, "Elige tus próximos combates", "");
		label(head, format("%d incursiones cercanas · hasta 3 km", near.size()), 13, 0xffaac0d0);
		LinearLayout order = row(head);
		Button distanceOrder = button(order, "Distancia", 0xffaac0d0,
				() -> {
					sortExpiry = false;
					render();
				});
		Button expiryOrder = button(order, "Caducidad", 0xffaac0d0,
				() -> {
					sortExpiry = true;
					render();
				});
		selectTab(distanceOrder, !sortExpiry);
		selectTab(expiryOrder, sortExpiry);
		if (near.isEmpty()) {
			label(head, "No hay incursiones disponibles cerca", 16, 0xffedf5fc);
			label(head, "Se muestran gimnasios cargados con combate disponible, hasta 3 km. Vuelve al mapa para actualizar.",
					13, 0xffaac0d0);
			return;
		}
		// The fill button is disabled while a route is active, matching the early return in
		// `prepareNearby`.
		enabled(button(row(head), format("Completar cola hasta %d gimnasios", quantity),
				ACCENT, this::prepareNearby), !RaidRoute.active());
		label(head, "Conserva tu cola y añade destinos hasta el límite. No inicia la caminata.", 12,
				0xffaac0d0);
		for (NearbyMapData.Row row : near) {
			LinearLayout card = card(list, SURFACE);
			LinearLayout summary = row(card);
			ImageView icon = new ImageView(c);
			icon.setScaleType(ImageView.ScaleType.FIT_CENTER);
			LinearLayout.LayoutParams image = new LinearLayout.LayoutParams(dp(54), dp(62));
			image.rightMargin = dp(12);
			summary.addView(icon, image);
			PokemonIcons.load(icon, row.species);
			LinearLayout details = column(summary);
			TextView name = label(details, row.name.isEmpty()
					? UiStrings.t("Gimnasio") : row.name, 16, 0xffedf5fc);
			name.setTypeface(null, Typeface.BOLD);
			label(details, boss(row), 12, 0xffaac0d0);
			label(card, join(distance(row.lat, row.lon), time(row.end)), 12, ACCENT);
			label(card, "Pase y jugadores comprobados al abrir", 12, 0xffaac0d0);
			// Adding is disabled for rows already queued and while a route runs; after an add the
			// page redraws, so the button shows the queued state.
			boolean already = queued(row);
			enabled(button(row(card), already ? "En tu cola" : "Añadir a la lista",
					already ? 0xffaac0d0 : ACCENT, () -> {
						RaidRoute.add(c, row);
						render();
						update();
					}), !RaidRoute.active() && !already);
		}
	}

	private String join(String first, String second) {
		if (first.isEmpty()) {
			return second;
		}
		return second.isEmpty() ? first : first + " · " + second;
	}

	/**
	 * Draws the queue in plan order. While no route is active each card gets a drag handle and a
	 * remove button; while one is active, cards are read-only and the current stop is highlighted.
	 */
	private void renderQueue(List<RaidRoute.Target> queue) {
		if (queue.isEmpty()) {
			LinearLayout empty = card(list, SURFACE);
			sectionTitle(empty, "Tu recorrido empieza aquí", "Selecciona los gimnasios en Cercanos o en el mapa completo.");
			button(row(empty), "Explorar incursiones cercanas", ACCENT, () -> selectPage(NEARBY));
			return;
		}
		LinearLayout head = card(list, SURFACE);
		sectionTitle(head, "Orden del recorrido", "");
		label(head, format("%d incursiones · mínimo %d jugadores · %d pases",
				quantity, players, passes), 12, 0xffaac0d0);
		if (!RaidRoute.active()) {
			label(head, "Mantén pulsada el asa y arrastra para ordenar.", 12, 0xffaac0d0);
		}
		LinearLayout headAction = row(head);
		button(headAction, "Añadir gimnasios", ACCENT, () -> selectPage(NEARBY));
		enabled(button(headAction, "Vaciar cola", 0xffffadba, this::clear), !RaidRoute.active());
		for (int index = 0; index < queue.size(); index++) {
			RaidRoute.Target row = queue.get(index);
			// `progress()` counts from 1 while `index` counts from 0, so progress 3 highlights the
			// third card (index 2).
			boolean currentStop = RaidRoute.active() && RaidRoute.progress() == index + 1;
			LinearLayout card = card(list, currentStop ? 0xff302b43 : SURFACE);
			LinearLayout line = row(card);
			TextView number = new TextView(c);
			number.setText(String.valueOf(index + 1));
			number.setTextColor(ACCENT);
			number.setTextSize(18);
			number.setTypeface(null, Typeface.BOLD);
			number.setGravity(Gravity.CENTER);
			number.setBackground(MiniWindowPanel.surface(c, 0xff3a2b44, 14));
			line.addView(number, new LinearLayout.LayoutParams(dp(40), dp(40)));
			LinearLayout details = column(line);
			TextView name = label(details, row.name, 16, 0xffedf5fc);
			name.setTypeface(null, Typeface.BOLD);
			label(details, join(distance(row.lat, row.lon), time(row.expires)), 12, 0xffaac0d0);
			if (currentStop) {
				label(card, "Gimnasio actual", 12, ACCENT);
			}
			// Result 1 is shown as resolved, in green; 2 as unavailable; any other nonzero value
			// as unconfirmed. Codes other than 1 use the amber colour.
			if (row.result != 0) {
				label(card, UiStrings.t(row.result == 1
								? "Encuentro resuelto"
								: row.result == 2 ? "Incursión no disponible"
										: "Resultado sin confirmar · revisa el encuentro"),
						12, row.result == 1 ? 0xff5fe0b7 : 0xffffc786);
			}
			if (!row.omission.isEmpty()) {
				label(card, UiStrings.t("Destino omitido") + " · "
						+ UiStrings.t(row.omission), 12, 0xffaac0d0);
			}
			if (!RaidRoute.active()) {
				LinearLayout row2 = row(card);
				Button handle = button(row2, "⠿", 0xffaac0d0, () -> {
				});
				handle.setTextSize(24);
				handle.setContentDescription(UiStrings.t("Arrastrar para ordenar"));
				LinearLayout.LayoutParams handleParams = new LinearLayout.LayoutParams(dp(52), dp(48));
				handleParams.rightMargin = dp(8);
				handle.setLayoutParams(handleParams);
				label(row2, "Arrastrar para ordenar", 12, 0xffaac0d0)
						.setLayoutParams(new LinearLayout.LayoutParams(0, -2, 1));
				// Each card captures its own index, which the remove, drag and drop callbacks use.
				final int targetIndex = index;
				Button remove = button(row2, "Quitar", 0xffffadba, () -> {
					RaidRoute.remove(targetIndex);
					render();
					update();
				});
				remove.setLayoutParams(new LinearLayout.LayoutParams(-2, -2));
				// The dragged index travels as local state. `dragging` is set before the drag
				// starts so that `update()` will not rebuild the list under it, and it is cleared
				// again if the drag could not begin.
				handle.setOnLongClickListener(view -> {
					if (RaidRoute.active()) {
						return false;
					}
					dragging = true;
					boolean started = view.startDragAndDrop(ClipData.newPlainText("raid-route",
							Integer.toString(targetIndex)), new View.DragShadowBuilder(card), targetIndex, 0);
					if (!started) {
						dragging = false;
					}
					return started;
				});
				// Every queue card listens for drags. Drags whose local state is not an Integer
				// (not started here) are refused. The drag-ended event clears `dragging` and posts
				// a redraw, which runs after the drag dispatch finishes. A drop moves the dragged
				// index to this card's index. Returning true keeps the card receiving the drag's
				// later events.
				card.setOnDragListener((target, event) -> {
					if (!(event.getLocalState() instanceof Integer)) {
						return false;
					}
					if (event.getAction() == DragEvent.ACTION_DRAG_ENDED) {
						dragging = false;
						post(() -> {
							render();
							update();
						});
						return true;
					}
					if (RaidRoute.active()) {
						return false;
					}
					if (event.getAction() == DragEvent.ACTION_DROP) {
						RaidRoute.move((Integer) event.getLocalState(), targetIndex);
					}
					return true;
				});
			}
		}
		label(list, "La cola se vacía al reiniciar el juego.", 12, 0xffaac0d0);
	}

	/**
	 * Asks for confirmation before emptying the queue. The clear runs only if no route is active
	 * when the dialog opens and `GameAccount.accepts` the snapshot taken then.
	 */
	private void clear() {
		if (RaidRoute.active()) {
			return;
		}
		AccountSession.Snapshot snapshot = GameAccount.snapshot();
		AlertDialog dialog = new AlertDialog.Builder(c)
				.setTitle(UiStrings.t("Vaciar cola"))
				.setMessage(UiStrings.t("Se quitarán los gimnasios de este recorrido."))
				.setNegativeButton(UiStrings.t("Cancelar"), null)
				.setPositiveButton(UiStrings.t("Vaciar cola"), (answer, choice) -> {
					if (GameAccount.accepts(snapshot)) {
						RaidRoute.clear();
						render();
						update();
					}
				}).create();
		dialog.getWindow().setType(WindowManager.LayoutParams.TYPE_APPLICATION_OVERLAY);
		dialog.show();
	}

	/**
	 * Only one map dialog exists at a time. The dismiss listener clears `mapDialog`, `map` and
	 * `choice`, so `update()` and `mapChoice()` stop touching views that are gone. The window is
	 * made full-size after `show()`, and an immediate `update()` loads the map with data.
	 */
	private void openMap() {
		if (mapDialog != null) {
			return;
		}
		mapDialog = new Dialog(c);
		mapDialog.requestWindowFeature(Window.FEATURE_NO_TITLE);
		Window window = mapDialog.getWindow();
		window.setType(WindowManager.LayoutParams.TYPE_APPLICATION_OVERLAY);
		window.setBackgroundDrawable(new ColorDrawable(0xff0a1421));
		LinearLayout panel = new LinearLayout(c);
		panel.setOrientation(LinearLayout.VERTICAL);
		panel.setPadding(dp(10), dp(8), dp(10), dp(10));
		LinearLayout top = row(panel);
		button(top, "‹ Volver a la lista", 0xff5fe0b7, () -> mapDialog.dismiss());
		button(top, "Ver todo el recorrido", 0xff5fe0b7, () -> map.fit());
		label(panel, "Ruta de incursiones", 20, 0xffedf5fc);
		label(panel, "Punteada: orden previsto. Azul: caminata actual. La línea punteada es orientativa.",
				12, 0xffaac0d0);
		// Tapping a gym on the map records its id and refreshes the choice card beneath the map.
		map = new RaidRouteMap(c, travel, id -> {
			selected = id;
			mapChoice();
		});
		panel.addView(map, new LinearLayout.LayoutParams(-1, 0, 1));
		choice = card(panel, SURFACE);
		mapDialog.setContentView(panel);
		mapDialog.setOnDismissListener(dialog -> {
			mapDialog = null;
			map = null;
			choice = null;
		});
		mapDialog.show();
		window.setLayout(-1, -1);
		update();
		mapChoice();
	}

	/**
	 * Looks up the selected id among the current candidates. A gym that has left the candidate
	 * list, through distance, eligibility or expiry, is shown as unavailable. Adding refreshes the
	 * map and then this card, so the button changes to the queued state.
	 */
	private void mapChoice() {
		if (choice == null) {
			return;
		}
		choice.removeAllViews();
		if (selected.isEmpty()) {
			label(choice, "Toca un gimnasio para añadirlo al recorrido.", 14, 0xffaac0d0);
			return;
		}
		for (NearbyMapData.Row row : candidates()) {
			if (row.id.equals(selected)) {
				label(choice, row.name.isEmpty() ? UiStrings.t("Gimnasio") : row.name,
						16, 0xffedf5fc);
				label(choice, boss(row) + " · " + distance(row.lat, row.lon), 13, 0xffaac0d0);
				enabled(button(row(choice), queued(row) ? "En tu cola" : "Añadir a la lista",
						0xff5fe0b7, () -> {
						RaidRoute.add(c, row);
						update();
						mapChoice();
					}), !queued(row) && !RaidRoute.active());
				return;
			}
		}
		label(choice, "Incursión no disponible", 14, 0xffaac0d0);
	}

	/**
	 * Registers interest in route changes with `RaidRoute.watch` and starts the refresh chain.
	 */
	protected void onAttachedToWindow() {
		super.onAttachedToWindow();
		RaidRoute.watch(c, true);
		post(refresh);
	}

	/**
	 * Cancels pending viewport work and the refresh chain before unwatching; dismissing the map
	 * triggers its listener, which clears the map references.
	 */
	protected void onDetachedFromWindow() {
		viewport.cancel();
		removeCallbacks(refresh);
		RaidRoute.watch(c, false);
		if (mapDialog != null) {
			mapDialog.dismiss();
		}
		super.onDetachedFromWindow();
	}
}
