package app.ixtarex;

import java.util.Arrays;
import java.util.Collections;
import java.util.HashMap;
import java.util.Map;

final class ReleaseOffer {
	final int code;
	final String name, url, sha256, notes;
	final Map<String, String> notesI18n;
	final long size;

	ReleaseOffer(int installed, int code, String name, String url, String sha256,
			long size, String notes) {
		this(installed, code, name, url, sha256, size, notes, Collections.emptyMap());
	}

	ReleaseOffer(int installed, int code, String name, String url, String sha256,
			long size, String notes, Map<String, String> notesI18n) {
		if (code <= installed || name == null || !name.matches("[0-9]+\\.[0-9]+\\.[0-9]+")
				|| !("https://releases.example/downloads/App-" + name + ".apk").equals(url)
				|| sha256 == null || !sha256.matches("[0-9a-f]{64}")
				|| size <= 0 || size > 512L * 1048576L)
			throw new IllegalArgumentException("Invalid release metadata");
		this.code = code;
		this.name = name;
		this.url = url;
		this.sha256 = sha256;
		this.size = size;
		this.notes = notes == null ? "" : notes.substring(0, Math.min(notes.length(), 2000));
		Map<String, String> safe = new HashMap<>();
		for (String key : Arrays.asList("es", "en", "pt", "fr")) {
			String value = notesI18n.get(key);
			if (value != null)
				safe.put(key, value.substring(0, Math.min(value.length(), 2000)));
		}
		this.notesI18n = Collections.unmodifiableMap(safe);
	}
}
