/*
 * Keeps one optional IV threshold for each of 15 categories as a schema-2 JSON string in shared
 * preferences, and turns it into display text, a hex wire string and a packed long. read loads the
 * stored text through parse. On first use it builds the rules from the older v1 settings through
 * migrate and saves them when that works. Each edit method reads the rules, changes one slot and
 * stores them again under the class lock. The edit methods refuse to write when the stored rules
 * failed to parse, so unreadable text is never replaced by defaults.
 */
package app.ixtarex;

import android.content.Context;
import android.content.SharedPreferences;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Schema-2 IV rules: one optional threshold per category. A category with no
 * rule is never a transfer candidate.
 */
final class TransferRules {
	static final String KEY = "autotransfer_rules_v2";
	static final String LEGACY_KEY = "autotransfer_rules_v1";
	static final int COUNT = 15;
	static final String[] NAMES = {"Normales","Shiny","Oscuros","Legendarios","Míticos","Ultraentes",
		"Dinamax","Gigamax","XXL","XXS","Con disfraz","Purificados","Con fondo especial","Con suerte",
		"De incursiones"};

	/**
	 * Index i is category i in NAMES, and null means no rule for that category. Every path in this
	 * class stores only whole numbers 0..100 here.
	 */
	final Integer[] iv;
	/**
	 * False when the stored text could not be parsed or migrated. summary then reports it, and the
	 * edit methods leave storage untouched.
	 */
	final boolean valid;

	TransferRules(boolean valid, Integer[] iv) { this.valid = valid; this.iv = iv; }

	static TransferRules defaults() {
		Integer[] values = new Integer[COUNT];
		// Indices 0, 1 and 10 are Normales, Shiny and Con disfraz.
		values[0] = 95; values[1] = 85; values[10] = 95;
		return new TransferRules(true, values);
	}

	boolean has(int slot) { return slot >= 0 && slot < COUNT && iv[slot] != null; }
	int count() { int n = 0; for (Integer value : iv) if (value != null) n++; return n; }
	static int clamp(int value) { return Math.max(0, Math.min(100, value)); }

	/**
	 * Any format error, including a rules array whose length is not 15, yields valid=false
	 * carrying the default thresholds. Callers still get usable values, but the edits are blocked.
	 */
	static TransferRules parse(String text) {
		try {
			JSONObject object = new JSONObject(text);
			// The schema must be exactly the number 2. integer rejects strings, fractions and any
			// other value.
			if (integer(object.get("schema"), 2, 2) != 2) throw new JSONException("schema");
			JSONArray rules = object.getJSONArray("rules");
			if (rules.length() != COUNT) throw new JSONException("len");
			Integer[] values = new Integer[COUNT];
			for (int i = 0; i < COUNT; i++) {
				Object value = rules.isNull(i) ? null : rules.get(i);
				// A JSON null means no rule. Anything else must be a whole number 0..100: 95.0
				// becomes 95, while 95.5 or the string "95" fails the whole parse.
				values[i] = value == null ? null : integer(value, 0, 100);
			}
			return new TransferRules(true, values);
		} catch (JSONException | IllegalArgumentException e) { return new TransferRules(false, defaults().iv); }
	}

	private static int integer(Object value, int min, int max) throws JSONException {
		if (!(value instanceof Number)) throw new JSONException("int");
		double number = ((Number) value).doubleValue();
		// The checks run on the double before the cast, so a huge value such as 1e12 cannot wrap
		// into range. Comparing with Math.floor rejects fractions.
		if (!Double.isFinite(number) || number < min || number > max || number != Math.floor(number)) {
			throw new JSONException("range");
		}
		return (int) number;
	}

	String json() {
		try {
			JSONArray rules = new JSONArray();
			for (int i = 0; i < COUNT; i++) if (iv[i] == null) rules.put(JSONObject.NULL);
			else rules.put(iv[i].intValue());
			return new JSONObject().put("schema", 2).put("rules", rules).toString();
		} catch (JSONException impossible) { throw new IllegalStateException(impossible); }
	}

	static synchronized TransferRules read(Context context) {
		SharedPreferences preferences = FeedStore.prefs(context);
		if (!preferences.contains(KEY)) {
			TransferRules migrated = migrate(context);
			// An invalid migration is not saved, so the next read tries to migrate again.
			if (migrated.valid) preferences.edit().putString(KEY, migrated.json()).apply();
			return migrated;
		}
		// A non-string value under KEY makes getString throw ClassCastException. That case goes
		// through parse's failure path and yields invalid default rules.
		try { return parse(preferences.getString(KEY, "")); }
		catch (ClassCastException e) { return parse(""); }
	}

	/**
	 * Builds the v2 rules from the v1 JSON and the old category bitmask. Without v1 JSON it uses
	 * normal 95, shiny 85 and costume 95. A v1 entry with below=false gets no rule. Every other
	 * category whose bit is set in autotransfer_categories inherits the normal threshold, but only
	 * while normal is on: mask 1<<3 with normal 90 gives Legendarios 90. Any malformed part makes
	 * the whole result invalid and empty.
	 */
	private static TransferRules migrate(Context context) {
		SharedPreferences preferences = FeedStore.prefs(context);
		Integer[] values = new Integer[COUNT];
		try {
			boolean normal, costume, shiny; int normalIv, costumeIv, shinyIv;
			if (preferences.contains(LEGACY_KEY)) {
				JSONObject legacy = new JSONObject(preferences.getString(LEGACY_KEY, ""));
				integer(legacy.get("schema"), 1, 1);
				JSONObject normalRule = legacy.getJSONObject("normal"),
					costumeRule = legacy.getJSONObject("costume"), shinyRule = legacy.getJSONObject("shiny");
				normal = legacyBelow(normalRule); normalIv = integer(normalRule.get("iv"), 0, 100);
				costume = legacyBelow(costumeRule); costumeIv = integer(costumeRule.get("iv"), 0, 100);
				shiny = legacyBelow(shinyRule); shinyIv = integer(shinyRule.get("iv"), 0, 100);
			} else {
				normal = true; normalIv = 95; shiny = true; shinyIv = 85; costume = true; costumeIv = 95;
			}
			int categories = preferences.getInt("autotransfer_categories", 0);
			// A negative mask, or any bit beyond the 15 categories, rejects the migration.
			if (categories < 0 || (categories & ~TransferSettings.ALL) != 0) throw new IllegalArgumentException("mask");
			if (normal) values[0] = normalIv;
			if (shiny) values[1] = shinyIv;
			if (costume) values[10] = costumeIv;
			for (int i = 0; i < COUNT; i++) if (i != 0 && i != 1 && i != 10 && normal
				&& (categories & (1 << i)) != 0) values[i] = normalIv;
			return new TransferRules(true, values);
		} catch (JSONException | IllegalArgumentException | ClassCastException e) {
			return new TransferRules(false, new Integer[COUNT]);
		}
	}

	private static boolean legacyBelow(JSONObject object) throws JSONException {
		Object value = object.get("below");
		if (!(value instanceof Boolean)) throw new JSONException("bool");
		return (Boolean) value;
	}

	/**
	 * Creates or overwrites the rule, clamping a threshold such as 120 to 100. Bits outside 0..14
	 * are ignored.
	 */
	static synchronized void addRule(Context context, int bit, int threshold) {
		if (bit < 0 || bit >= COUNT) return;
		TransferRules rules = read(context);
		if (!rules.valid) return;
		rules.iv[bit] = clamp(threshold);
		store(context, rules);
	}
	static synchronized void removeRule(Context context, int bit) {
		if (bit < 0 || bit >= COUNT) return;
		TransferRules rules = read(context);
		if (!rules.valid) return;
		rules.iv[bit] = null;
		store(context, rules);
	}
	/**
	 * Unlike addRule, this only changes a category that already has a rule.
	 */
	static synchronized void setIv(Context context, int bit, int threshold) {
		if (bit < 0 || bit >= COUNT) return;
		TransferRules rules = read(context);
		if (!rules.valid || rules.iv[bit] == null) return;
		rules.iv[bit] = clamp(threshold); store(context, rules);
	}
	private static void store(Context context, TransferRules rules) {
		FeedStore.prefs(context).edit().putString(KEY, rules.json()).apply();
	}

	/** Two lowercase hex digits per category: 0x80 | IV when set, 00 when unused. */
	String wire() {
		// Example: IV 95 is 0x80|95 = 0xdf, written "df". The high bit lets a rule of 0 ("80")
		// differ from no rule ("00"), and 15 categories give 30 characters.
		StringBuilder out = new StringBuilder(30);
		for (int i = 0; i < COUNT; i++) {
			int value = iv[i] == null ? 0 : (0x80 | iv[i]);
			out.append(Character.forDigit((value >> 4) & 0xf, 16)).append(Character.forDigit(value & 0xf, 16));
		}
		return out.toString();
	}

	/** Three compact IV thresholds, one byte each from the low end: Normal, costume, Shiny; bit 24 is always set. */
	long packed() {
		int[] slots = {0, 10, 1};
		// With the defaults (normal 95, costume 95, shiny 85) the result is 0x01D5DFDF.
		long output = 0x1000000L;
		for (int offset = 0; offset < 3; offset++) {
			int byteValue = iv[slots[offset]] == null ? 0 : (0x80 | iv[slots[offset]]);
			output |= (long) byteValue << (offset * 8);
		}
		return output;
	}

	/**
	 * Returns the threshold of the lowest-index category that has a rule, or 0 when none does.
	 */
	int firstIv() { for (Integer value : iv) if (value != null) return value; return 0; }
	String summary() {
		if (!valid) return UiStrings.t("Reglas no válidas · se conserva todo");
		if (count() == 0) return UiStrings.t("Sin reglas · se conserva todo");
		StringBuilder out = new StringBuilder(); boolean first = true;
		for (int i = 0; i < COUNT; i++) if (iv[i] != null) {
			if (!first) out.append(" · "); first = false;
			out.append(UiStrings.t(NAMES[i])).append(" IV<").append(iv[i]).append('%');
		}
		return out.toString();
	}
	/**
	 * Maps the preview row's decision code to a Spanish sentence. Decision 4 uses row.reason,
	 * clamped to 0..6, to pick the protection cause. Any other code reads as unverified data.
	 */
	String reason(TransferPreview.Row row) {
		if (row.decision == 7) return UiStrings.t("Transferiría · cumple una regla de IV");
		if (row.decision == 2) return UiStrings.t("Conservaría · su IV alcanza el mínimo de alguna regla");
		if (row.decision == 3) return UiStrings.t("Conservaría · uno de sus tipos no tiene regla");
		if (row.decision == 11) return UiStrings.t("Conservaría · especie fuera de tu selección");
		if (row.decision == 4) {
			return UiStrings.t(new String[]{"Conservaría · protegido por el juego",
				"Conservaría · favorito", "Conservaría · compañero actual",
				"Conservaría · defensor de gimnasio", "Conservaría · reservado para una ruta",
				"Conservaría · protegido por el juego",
				"Conservaría · transferencia anterior sin confirmar"}[Math.max(0, Math.min(6, row.reason))]);
		}
		return UiStrings.t("Conservaría · datos sin verificar");
	}
}
