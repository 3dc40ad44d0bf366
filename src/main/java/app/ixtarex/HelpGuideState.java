/*
 * Holds the help panel's language, query, category, open article and list scroll. A new language
 * clears everything, filtering resets scroll, opening stores a non-negative scroll, and back
 * reports whether an article was open.
 */
package app.ixtarex;

final class HelpGuideState {
    String language = "";
    String query = "";
    String category = "";
    String article = "";
    int listScroll;

    void language(String value) {
        if (language.equals(value)) return;
        language = value;
        query = "";
        category = "";
        article = "";
        listScroll = 0;
    }

    void filter(String text, String id) {
        query = text;
        category = id;
        listScroll = 0;
    }

    void open(String id, int scroll) {
        article = id;
        listScroll = Math.max(0, scroll);
    }

    boolean back() {
        if (article.isEmpty()) return false;
        article = "";
        return true;
    }
}
