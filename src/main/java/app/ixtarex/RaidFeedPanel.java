/*
 * Builds the "Feed de incursiones" page: the raids in the map data the game engine sends
 * (`NearbyMapData` rows that are active raids or eggs), each with its boss, level, weather,
 * distance, time left and a travel cooldown chip, plus a button that flies there through
 * `NativeGpsService.teleport`, which applies the usual flight and cooldown checks. Three chips
 * order the list: popularity (boss level, hatched raids before eggs), weather (boosted first)
 * and location (nearest first); the choice is kept in preferences. Weather is known only for the
 * raid whose boss preview the engine reports (`CaptureBridge.raidPreview()`), matched by species
 * on the gym in range. While attached, the labels refresh every second and the list is rebuilt
 * when its content signature changes, at most every 5 s; choosing an order redraws at once.
 */
package app.ixtarex;

import android.content.Context;
import android.graphics.Typeface;
import android.location.Location;
import android.os.SystemClock;
import android.view.Gravity;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.Toast;

import java.util.ArrayList;
import java.util.Comparator;
import java.util.List;
import java.util.Locale;

final class RaidFeedPanel extends JournalPanel {
	private static final int ACCENT = 0xffffc46b;
	private static final int SURFACE = 0xff142537;
	/**
	 * Order indices stored under `raid_feed_order`; they also index `ORDERS`.
	 */
	private static final int POPULARITY = 0, WEATHER = 1, LOCATION = 2;
	private static final String[] ORDERS = {"Popularidad", "Clima", "Ubicación"};

	private final TravelState travel;
	private final PanelViewport viewport = new PanelViewport();
	private final LinearLayout list;
	private final TextView summary;
	private final Button[] chips = new Button[3];
	private int order;
	private String renderedSignature = "";
	private long lastList;
	private final Runnable refresh = new Runnable() {
		public void run() {
			update();
			if (isAttachedToWindow()) {
				postDelayed(this, 1_000L);
			}
		}
	};

	RaidFeedPanel(Context context, TravelState travel, Runnable back) {
		super(context);
		this.travel = travel;
		order = Math.max(0, Math.min(2, FeedStore.prefs(context).getInt("raid_feed_order", POPULARITY)));
		Button backButton = button(this, "‹ Feed", 0xff5fe0b7, back);
		backButton.setGravity(Gravity.CENTER_VERTICAL | Gravity.LEFT);
		backButton.setLayoutParams(new LinearLayout.LayoutParams(-1, dp(44)));
		addView(RouteDecor.header(context, "Feed de incursiones", ACCENT, 0xff3a2b21, 8),
				new LinearLayout.LayoutParams(-1, -2));
		LinearLayout head = card(this);
		summary = label(head, "", 13, 0xffaac0d0);
		LinearLayout orderRow = new LinearLayout(context);
		orderRow.setGravity(Gravity.CENTER_VERTICAL);
		head.addView(orderRow, new LinearLayout.LayoutParams(-1, -2));
		for (int index = 0; index < chips.length; index++) {
			final int chosen = index;
			chips[index] = button(orderRow, ORDERS[index], 0xffaac0d0, () -> select(chosen));
		}
		label(head, "Popularidad según el nivel del jefe. El clima solo se conoce para la incursión que tienes delante.",
				12, 0xffaac0d0);
		list = new LinearLayout(context);
		list.setOrientation(LinearLayout.VERTICAL);
		addView(list, new LinearLayout.LayoutParams(-1, -2));
		render();
		update();
	}

	private void select(int chosen) {
		order = chosen;
		FeedStore.prefs(c).edit().putInt("raid_feed_order", chosen).apply();
		render();
		update();
	}

	/**
	 * Active raids and eggs from the engine's map snapshot, sorted by the chosen order; ties fall
	 * back to distance. Rows at an unknown distance sort last.
	 */
	private List<NearbyMapData.Row> raids() {
		long now = System.currentTimeMillis();
		List<NearbyMapData.Row> rows = new ArrayList<>();
		for (NearbyMapData.Row row : NearbyMapData.snapshot(SystemClock.elapsedRealtime())) {
			if (row.raid(now)) {
				rows.add(row);
			}
		}
		Comparator<NearbyMapData.Row> nearest = Comparator.comparingDouble(this::metres);
		Comparator<NearbyMapData.Row> sort = order == POPULARITY
				? Comparator.<NearbyMapData.Row>comparingInt(row -> -popularity(row, now)).thenComparing(nearest)
				: order == WEATHER
				? Comparator.<NearbyMapData.Row>comparingInt(row -> -weather(row)).thenComparing(nearest)
				: nearest;
		rows.sort(sort);
		return rows;
	}

	/**
	 * The boss level from the tier ("M" for Mega counts as 6); a hatched raid counts ten levels
	 * above an egg of the same tier.
	 */
	private static int popularity(NearbyMapData.Row row, long now) {
		String badge = NearbyMapRenderer.tierBadge(row.tier);
		int level = 0;
		if (badge.equals("M")) {
			level = 6;
		} else if (!badge.isEmpty() && badge.length() < 4) {
			level = Integer.parseInt(badge);
		}
		return level + (row.start <= now && row.species > 0 ? 10 : 0);
	}

	/**
	 * 1 boosted, 0 unknown, -1 not boosted. Only the gym in range whose boss matches the engine's
	 * current boss preview has a known weather.
	 */
	private static int weather(NearbyMapData.Row row) {
		RaidPreview preview = preview(row);
		return preview == null ? 0 : preview.weather > 0 ? 1 : -1;
	}

	private static RaidPreview preview(NearbyMapData.Row row) {
		RaidPreview preview = CaptureBridge.raidPreview();
		return preview != null && row.has(1) && row.species > 0 && preview.species == row.species
				? preview : null;
	}

	private double metres(NearbyMapData.Row row) {
		Location current = travel.current();
		return current == null ? Double.MAX_VALUE : TravelMath.metres(current.getLatitude(),
				current.getLongitude(), row.lat, row.lon);
	}

	private String distance(NearbyMapData.Row row) {
		double metres = metres(row);
		return metres == Double.MAX_VALUE ? UiStrings.t("Ubicación no disponible")
				: FeedDistance.text(metres, Locale.getDefault()) + " " + UiStrings.t("de ti");
	}

	private String time(NearbyMapData.Row row, long now) {
		return row.start > now
				? UiStrings.t("🥚 Eclosiona en ") + TravelMath.duration(row.start - now)
				: UiStrings.t("Termina en ") + TravelMath.duration(row.end - now);
	}

	/**
	 * Includes the order, weather and the formatted distance and time, so movement or a minute
	 * tick changes it and the list is redrawn at the next throttled check.
	 */
	private String signature(List<NearbyMapData.Row> rows) {
		long now = System.currentTimeMillis();
		StringBuilder out = new StringBuilder().append(order);
		for (NearbyMapData.Row row : rows) {
			out.append('|').append(row.id).append('/').append(row.species).append('/')
					.append(row.tier).append('/').append(weather(row)).append('/')
					.append(distance(row)).append('/').append(time(row, now));
		}
		return out.toString();
	}

	private void render() {
		viewport.rebuild(this, () -> {
			lastList = SystemClock.elapsedRealtime();
			List<NearbyMapData.Row> rows = raids();
			renderedSignature = signature(rows);
			list.removeAllViews();
			if (rows.isEmpty()) {
				LinearLayout empty = card(list);
				label(empty, "No hay incursiones cargadas", 16, 0xffedf5fc).setTypeface(null, Typeface.BOLD);
				label(empty, "Abre el mapa de Pokémon GO: las incursiones de los gimnasios cercanos aparecen aquí en unos segundos.",
						13, 0xffaac0d0);
				return;
			}
			long now = System.currentTimeMillis();
			for (NearbyMapData.Row row : rows) {
				raid(row, now);
			}
		});
	}

	private void raid(NearbyMapData.Row row, long now) {
		LinearLayout card = card(list);
		LinearLayout top = new LinearLayout(c);
		top.setGravity(Gravity.CENTER_VERTICAL);
		card.addView(top, new LinearLayout.LayoutParams(-1, -2));
		ImageView icon = new ImageView(c);
		icon.setScaleType(ImageView.ScaleType.FIT_CENTER);
		LinearLayout.LayoutParams image = new LinearLayout.LayoutParams(dp(54), dp(62));
		image.rightMargin = dp(12);
		top.addView(icon, image);
		if (row.species > 0) {
			PokemonIcons.load(icon, row.species);
		} else {
			icon.setImageDrawable(new PanelIcon(8, dp(36), ACCENT));
		}
		LinearLayout details = new LinearLayout(c);
		details.setOrientation(LinearLayout.VERTICAL);
		top.addView(details, new LinearLayout.LayoutParams(0, -2, 1));
		label(details, row.name.isEmpty() ? UiStrings.t("Gimnasio") : row.name, 16, 0xffedf5fc)
				.setTypeface(null, Typeface.BOLD);
		String tier = NearbyMapRenderer.tier(row.tier);
		String boss = row.start > now ? UiStrings.t("Huevo")
				: row.species > 0 ? SpeciesNames.get(c, row.species) : UiStrings.t("Jefe sin identificar");
		label(details, tier.isEmpty() ? boss : boss + " · " + tier, 13, ACCENT);
		RaidPreview preview = preview(row);
		label(details, preview == null ? UiStrings.t("Clima: sin datos")
				: preview.weather > 0 ? preview.weatherSymbol() + " " + UiStrings.t(preview.weather())
						: UiStrings.t("No potenciado"), 12, 0xffaac0d0);
		LinearLayout meta = new LinearLayout(c);
		meta.setGravity(Gravity.CENTER_VERTICAL);
		card.addView(meta, new LinearLayout.LayoutParams(-1, -2));
		meta.addView(label(null, distance(row) + " · " + time(row, now), 12,
				row.end - now < 5 * 60_000L ? 0xffffb4a0 : 0xffaac0d0),
				new LinearLayout.LayoutParams(0, -2, 1));
		meta.addView(new CooldownChip(c, travel, row.lat, row.lon));
		Button fly = button(card, "Volar aquí", 0xff0d1b2a, () -> fly(row));
		fly.setLayoutParams(new LinearLayout.LayoutParams(-1, dp(48)));
		fly.setBackground(RouteDecor.pill(c, ACCENT));
		fly.setContentDescription(UiStrings.t("Volar a ") + (row.name.isEmpty()
				? UiStrings.t("Gimnasio") : row.name));
	}

	/**
	 * A raid that ended since the list was drawn is refused and the list redrawn.
	 */
	private void fly(NearbyMapData.Row row) {
		if (row.end <= System.currentTimeMillis()) {
			Toast.makeText(c, UiStrings.t("La incursión ya terminó."), Toast.LENGTH_SHORT).show();
			render();
			return;
		}
		NativeGpsService.teleport(c, row.lat, row.lon);
	}

	private void update() {
		List<NearbyMapData.Row> rows = raids();
		int boosted = 0;
		for (NearbyMapData.Row row : rows) {
			if (weather(row) > 0) {
				boosted++;
			}
		}
		setText(summary, NearbyMapData.fresh(SystemClock.elapsedRealtime())
				? String.format(Locale.getDefault(), UiStrings.t("%d incursiones en el mapa · %d potenciadas"),
						rows.size(), boosted)
				: UiStrings.t("Esperando datos del mapa del juego"));
		for (int index = 0; index < chips.length; index++) {
			selectTab(chips[index], index == order);
		}
		// Choosing an order redraws at once in `select`; otherwise at most one rebuild per 5 s.
		if (SystemClock.elapsedRealtime() - lastList >= 5_000L) {
			if (!signature(rows).equals(renderedSignature)) {
				render();
			} else {
				lastList = SystemClock.elapsedRealtime();
			}
		}
	}

	/**
	 * The tag marks a chip as styled once, so later ticks skip chips already in that state.
	 */
	private void selectTab(Button button, boolean selected) {
		if (button.isSelected() == selected && button.getTag() != null) {
			return;
		}
		button.setTag(Boolean.TRUE);
		button.setSelected(selected);
		button.setTextColor(selected ? ACCENT : 0xffaac0d0);
		button.setTypeface(null, selected ? Typeface.BOLD : Typeface.NORMAL);
		button.setBackground(MiniWindowPanel.surface(c, selected ? 0xff49392d : 0xff162738, 13));
	}

	protected void onAttachedToWindow() {
		super.onAttachedToWindow();
		post(refresh);
	}

	protected void onDetachedFromWindow() {
		viewport.cancel();
		removeCallbacks(refresh);
		super.onDetachedFromWindow();
	}

	private LinearLayout card(LinearLayout parent) {
		LinearLayout layout = new LinearLayout(c);
		layout.setOrientation(LinearLayout.VERTICAL);
		layout.setPadding(dp(14), dp(10), dp(14), dp(14));
		layout.setBackground(MiniWindowPanel.surface(c, SURFACE, 18));
		LinearLayout.LayoutParams params = new LinearLayout.LayoutParams(-1, -2);
		params.setMargins(0, dp(7), 0, dp(6));
		parent.addView(layout, params);
		return layout;
	}

	/**
	 * With a null parent the label is returned unattached, for callers that add it with their own
	 * layout parameters.
	 */
	private TextView label(LinearLayout parent, String value, int size, int color) {
		TextView text = new TextView(c);
		text.setText(UiStrings.t(value));
		text.setTextColor(color);
		text.setTextSize(size);
		text.setPadding(0, dp(5), 0, dp(5));
		if (parent != null) {
			parent.addView(text, new LinearLayout.LayoutParams(-1, -2));
		}
		return text;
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

	private void setText(TextView view, String value) {
		if (!value.contentEquals(view.getText())) {
			view.setText(value);
		}
	}
}
