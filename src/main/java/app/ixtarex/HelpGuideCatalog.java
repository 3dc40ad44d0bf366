/*
 * Loads help-guide JSON for one language into immutable lists of categories and articles,
 * rejecting the whole document on any schema breach rather than skipping bad entries. read caps
 * the stream and hands UTF-8 text to parse, which checks schema, language, counts, text limits,
 * identifiers and cross-references through the string, id and icon helpers. Each Article
 * precomputes a normalized searchText, and search matches normalized query terms against it. The
 * private-access flag gates lookup, search and which categories are listed.
 */
package app.ixtarex;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.nio.charset.StandardCharsets;
import java.text.Normalizer;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashSet;
import java.util.List;
import java.util.Locale;
import java.util.Set;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/** Validated, immutable guide content; selected language only. */
final class HelpGuideCatalog {
    /**
     * Limit of 1,048,576; read applies it to bytes, and parse applies it again to chars.
     */
    static final int MAX_BYTES = 1024 * 1024;
    /**
     * Always equal to the language the caller asked for, since parse rejects any other.
     */
    final String language;
    final List<Category> categories;
    final List<Article> articles;

    private HelpGuideCatalog(String language, List<Category> categories, List<Article> articles) {
        this.language = language;
        this.categories = Collections.unmodifiableList(categories);
        this.articles = Collections.unmodifiableList(articles);
    }

    /**
     * Reads the whole stream before parsing and leaves closing it to the caller.
     */
    static HelpGuideCatalog read(InputStream input, String language) throws IOException, JSONException {
        ByteArrayOutputStream output = new ByteArrayOutputStream();
        byte[] buffer = new byte[8192];
        for (int count; (count = input.read(buffer)) != -1; ) {
            if (output.size() + count > MAX_BYTES) throw new IOException("Help catalogue too large");
            output.write(buffer, 0, count);
        }
        return parse(new String(output.toByteArray(), StandardCharsets.UTF_8), language);
    }

    static HelpGuideCatalog parse(String json, String selectedLanguage) throws JSONException {
        if (json == null || json.length() > MAX_BYTES) throw new JSONException("Invalid help size");
        JSONObject root = new JSONObject(json);
        Object number = root.get("schema");
        // schema must be a JSON number equal to 1, so 1 and 1.0 pass but the string "1" fails.
        // language must match selectedLanguage exactly and be at most 8 chars.
        if (!(number instanceof Number) || ((Number) number).doubleValue() != 1d
                || !selectedLanguage.equals(string(root, "language", 8, false)))
            throw new JSONException("Unsupported help catalogue");
        JSONArray rawCategories = root.getJSONArray("categories");
        JSONArray rawArticles = root.getJSONArray("articles");
        // Allowed counts are 1 to 32 categories and 1 to 64 articles.
        if (rawCategories.length() < 1 || rawCategories.length() > 32 || rawArticles.length() < 1 || rawArticles.length() > 64)
            throw new JSONException("Invalid help count");
        List<Category> categories = new ArrayList<>();
        Set<String> categoryIds = new HashSet<>();
        for (int i = 0; i < rawCategories.length(); i++) {
            JSONObject raw = rawCategories.getJSONObject(i);
            String id = id(raw, "id");
            // A repeated id fails the whole parse.
            if (!categoryIds.add(id)) throw new JSONException("Duplicate help category");
            categories.add(new Category(id, string(raw, "title", 160, false), icon(raw.get("icon"))));
        }
        List<Article> articles = new ArrayList<>();
        Set<String> articleIds = new HashSet<>();
        for (int i = 0; i < rawArticles.length(); i++) {
            JSONObject raw = rawArticles.getJSONObject(i);
            String articleId = id(raw, "id"), categoryId = id(raw, "category");
            // Categories are parsed first so that each article's category can be checked against
            // known ids.
            if (!articleIds.add(articleId) || !categoryIds.contains(categoryId)) throw new JSONException("Invalid help article identity");
            JSONArray rawSections = raw.getJSONArray("sections");
            if (rawSections.length() < 1 || rawSections.length() > 24) throw new JSONException("Invalid help sections");
            List<Section> sections = new ArrayList<>();
            for (int s = 0; s < rawSections.length(); s++) {
                JSONObject section = rawSections.getJSONObject(s);
                sections.add(new Section(string(section, "title", 180, false), string(section, "body", 16_000, false)));
            }
            // access is optional and defaults to public; any value other than public or private
            // fails.
            String access = raw.has("access") ? string(raw, "access", 16, false) : "public";
            if (!"public".equals(access) && !"private".equals(access)) throw new JSONException("Invalid help access");
            articles.add(new Article(articleId, categoryId, string(raw, "title", 160, false),
                    string(raw, "summary", 1_000, false), string(raw, "keywords", 2_000, true), sections, "private".equals(access)));
        }
        return new HelpGuideCatalog(selectedLanguage, categories, articles);
    }

    /**
     * Fetched with get, not getString, so non-string values are refused instead of converted; a
     * missing key also throws. The value must fit the limit, be non-blank unless allowed, and
     * contain no NUL char.
     */
    private static String string(JSONObject object, String key, int limit, boolean blankAllowed) throws JSONException {
        Object raw = object.get(key);
        if (!(raw instanceof String)) throw new JSONException("Expected help text");
        String value = (String) raw;
        if (value.length() > limit || !blankAllowed && value.trim().isEmpty() || value.indexOf(0) >= 0)
            throw new JSONException("Invalid help text");
        return value;
    }

    private static String id(JSONObject object, String key) throws JSONException {
        String value = string(object, key, 64, false);
        // An id starts with a lowercase letter, followed by up to 63 lowercase letters, digits,
        // underscores or hyphens; "map-basics" passes, while "Map" and "1st" fail.
        if (!value.matches("[a-z][a-z0-9_-]{0,63}")) throw new JSONException("Invalid help ID");
        return value;
    }

    /**
     * A whole number from 0 to 50 is accepted: 3.0 passes, but 3.5 fails because its double and
     * int values differ. Otherwise only the listed names are accepted, each mapped to a fixed
     * number.
     */
    private static int icon(Object raw) throws JSONException {
        if (raw instanceof Number) {
            double value = ((Number) raw).doubleValue();
            int number = ((Number) raw).intValue();
            if (number >= 0 && number <= 50 && value == number) return number;
        }
        if (raw instanceof String) switch ((String) raw) {
            case "map": return 0;
            case "routes": return 21;
            case "battle": return 8;
            case "capture": return 9;
            case "book": return 50;
            case "settings": return 4;
        }
        throw new JSONException("Invalid help icon");
    }

    /**
     * NFD splits accented letters so the mark-stripping regex can drop their marks, then runs of
     * non-letters and non-digits collapse to single spaces; "¿Cómo  Capturar?" becomes "como
     * capturar". A null value gives "".
     */
    static String normalize(String value) {
        if (value == null) return "";
        String stripped = Normalizer.normalize(value, Normalizer.Form.NFD).replaceAll("\\p{M}+", "");
        return stripped.toLowerCase(Locale.ROOT).replace("œ", "oe").replace("æ", "ae")
                .replaceAll("[^\\p{L}\\p{N}]+", " ").trim().replaceAll("\\s+", " ");
    }

    Category category(String id) {
        for (Category item : categories) if (item.id.equals(id)) return item;
        return null;
    }

    Article article(String id, boolean includePrivate) {
        // Returns null both for an unknown id and for a private article when includePrivate is
        // false.
        for (Article item : articles) if (item.id.equals(id) && (!item.privateAccess || includePrivate)) return item;
        return null;
    }

    /**
     * A category is listed only if it has at least one visible article; break keeps each category
     * in once, in catalogue order.
     */
    List<Category> visibleCategories(boolean includePrivate) {
        List<Category> visible = new ArrayList<>();
        for (Category category : categories)
            for (Article article : articles)
                if (category.id.equals(article.category) && (!article.privateAccess || includePrivate)) { visible.add(category); break; }
        return visible;
    }

    List<Article> search(String query, String categoryId, boolean includePrivate) {
        String needle = normalize(query);
        // An empty or punctuation-only query yields no terms, so every visible article in the
        // category matches.
        String[] terms = needle.isEmpty() ? new String[0] : needle.split(" ");
        List<Article> results = new ArrayList<>();
        article:
        for (Article article : articles) {
            // A null or empty categoryId means all categories.
            if (article.privateAccess && !includePrivate || categoryId != null && !categoryId.isEmpty()
                    && !categoryId.equals(article.category)) continue;
            // category() cannot return null here because parse guaranteed the reference. Terms are
            // ANDed as substrings, so "cap" matches "capturar".
            String haystack = article.searchText + " " + normalize(category(article.category).title);
            for (String term : terms) if (!haystack.contains(term)) continue article;
            results.add(article);
        }
        return results;
    }

    static final class Category {
        final String id, title; final int icon;
        Category(String id, String title, int icon) { this.id = id; this.title = title; this.icon = icon; }
    }

    static final class Section {
        final String title, body;
        Section(String title, String body) { this.title = title; this.body = body; }
    }

    static final class Article {
        final String id, category, title, summary, keywords, searchText;
        final List<Section> sections;
        final boolean privateAccess;
        Article(String id, String category, String title, String summary, String keywords, List<Section> sections, boolean privateAccess) {
            this.id = id; this.category = category; this.title = title; this.summary = summary; this.keywords = keywords;
            // Sections are copied, so later changes to the caller's list do not reach the article.
            this.sections = Collections.unmodifiableList(new ArrayList<>(sections)); this.privateAccess = privateAccess;
            // Built once at construction from title, summary, keywords and every section's title
            // and body.
            StringBuilder text = new StringBuilder(title).append(' ').append(summary).append(' ').append(keywords);
            for (Section section : sections) text.append(' ').append(section.title).append(' ').append(section.body);
            searchText = normalize(text.toString());
        }
    }
}
