/*
 * An immutable FAQ category: its name, id and locale, and the articles listed under it.
 */
package altenor.obfuscated.data;

import java.util.List;

public class Category {
    private final String name;
    private final String id;
    private final String locale;
    private final List<Article> articles;

    public Category(String name, String id, String locale, List<Article> articles) {
        this.name = name;
        this.id = id;
        this.locale = locale;
        this.articles = articles;
    }

    public String getName() {
        return name;
    }

    public List<Article> getArticles() {
        return articles;
    }
}
