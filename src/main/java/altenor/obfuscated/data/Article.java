/*
 * An immutable FAQ article record carrying its id, title, keywords, category id and locale. It is
 * Serializable so it can travel inside an intent.
 */
package altenor.obfuscated.data;

import java.io.Serializable;
import java.util.List;

/**
 * A FAQ article; passed to ArticleActivity as the intent extra "article".
 */
public class Article implements Serializable {
    private final String id;
    private final String title;
    /**
     * Serialization also writes this list, so the List passed in must itself be serializable for
     * the article to serialize.
     */
    private final List<String> keywords;
    private final String categoryId;
    /**
     * Articles are keyed by id and locale together, so the same id can exist once per language.
     */
    private final String locale;

    public Article(String id, String title, List<String> keywords, String categoryId, String locale) {
        this.id = id;
        this.title = title;
        this.keywords = keywords;
        this.categoryId = categoryId;
        this.locale = locale;
    }

    public String getId() {
        return id;
    }

    public String getTitle() {
        return title;
    }

    public String getLocale() {
        return locale;
    }
}
