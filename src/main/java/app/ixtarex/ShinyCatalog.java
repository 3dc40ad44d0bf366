/*
 * Answers whether a species number is listed in the "species" array of a bundled raw JSON resource, which
 * is loaded once under the class lock and reused.
 */
package app.ixtarex;

import android.content.Context;

import java.io.ByteArrayOutputStream;
import java.io.InputStream;
import java.util.Collections;
import java.util.HashSet;
import java.util.Set;

import org.json.JSONArray;
import org.json.JSONObject;

final class ShinyCatalog {
	private static Set<Integer> species;

	static synchronized boolean available(Context context, int speciesId) {
		if (species == null) {
			Set<Integer> loaded = new HashSet<>();
			try (InputStream input = context.getResources().openRawResource(R.raw.shiny_species)) {
				ByteArrayOutputStream raw = new ByteArrayOutputStream();
				byte[] data = new byte[4096];
				for (int read; (read = input.read(data)) != -1;) raw.write(data, 0, read);
				JSONArray array = new JSONObject(raw.toString("UTF-8")).getJSONArray("species");
				for (int i = 0; i < array.length(); i++) loaded.add(array.getInt(i));
			} catch (Exception ignored) {}
			species = Collections.unmodifiableSet(loaded);
		}
		return species.contains(speciesId);
	}
}
