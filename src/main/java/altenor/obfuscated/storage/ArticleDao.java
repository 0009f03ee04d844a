/*
 * Caches a catalog of categories and articles in two SQLite tables and reads it back for the app's
 * current locale. importCatalog empties and refills both tables in one transaction. For each
 * article it loads HTML from a cached file and stores a tag-stripped copy that searchArticles
 * matches against. Every read first resolves the settings locale against the locales stored in
 * categories through currentLocale, then filters rows on that string. getCategories builds each
 * Category from getArticles, so a category with no articles in the resolved locale is not
 * returned.
 */
package altenor.obfuscated.storage;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.text.Html;
import android.text.TextUtils;

import java.io.BufferedReader;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStreamReader;
import java.util.ArrayList;
import java.util.List;
import java.util.Locale;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import altenor.obfuscated.data.Article;
import altenor.obfuscated.data.Category;
import altenor.obfuscated.core.Sdk;
import altenor.obfuscated.prefs.HtmlCache;

public class ArticleDao {
    private DatabaseHelper helper;
    public ArticleDao(Context context) {
        this.helper = DatabaseHelper.getInstance(context);
    }
    /**
     * Returns the new row id, or -1 on failure, as SQLiteDatabase.insert does. The second argument
     * is the nullColumnHack, which only matters for empty values, and values here always has three
     * entries.
     */
    private long insertCategory(SQLiteDatabase db, String id, String name, String locale) {
        ContentValues values = new ContentValues();
        values.put("_id", id);
        values.put("name", name);
        values.put("locale", locale);
        return db.insert("categories", "category", values);
    }
    /**
     * Keywords arrive as a JSON array string that parseKeywords reads back. striped_content holds
     * the plain-text copy used by searchArticles.
     */
    private long insertArticle(SQLiteDatabase db, String id, String title, String json, String updatedAt, String categoryId, String locale, String content, String stripedContent) {
        ContentValues values = new ContentValues();
        values.put("_id", id);
        values.put("title", title);
        values.put("keywords", json);
        values.put("updated_at", updatedAt);
        values.put("category_id", categoryId);
        values.put("locale", locale);
        values.put("content", content);
        values.put("striped_content", stripedContent);
        return db.insert("articles", "article", values);
    }

    /**
     * Maps the settings locale to a stored locale string. Chinese becomes zh_CN for country SG or
     * CN and zh_TW otherwise; any other language drops its country, so de_AT becomes "de". An
     * exact match among the distinct stored locales wins. Otherwise the first stored locale,
     * scanning from the last row back, whose text starts with the language is used. With no match
     * at all the result is "en".
     */
    private String currentLocale(SQLiteDatabase db) {
        Locale target = Sdk.getSettings().locale;
        Locale locale;
        if (Locale.CHINESE.getLanguage().equals(target.getLanguage())) {
            if ("SG".equals(target.getCountry()) || "CN".equals(target.getCountry())) {
                locale = Locale.SIMPLIFIED_CHINESE;
            } else {
                locale = Locale.TRADITIONAL_CHINESE;
            }
        } else {
            locale = new Locale(target.getLanguage(), "");
        }
        // exact search
        Cursor cur = db.query(true, "categories", new String[]{"locale"}, null, null, null, null, null, null);
        try {
            while (cur.moveToNext()) {
                if (cur.getString(0).equals(locale.toString())) {
                    return locale.toString();
                }
            }
            // language level search
            while (cur.moveToPrevious()) {
                if (cur.getString(0).startsWith(locale.getLanguage())) {
                    // The stored locale is returned, e.g. "de_DE" for resolved "de", so later
                    // queries filtering on it find the rows.
                    return cur.getString(0);
                }
            }
        } finally {
            cur.close();
        }
        // "en" is returned without checking that any row carries it.
        return "en";
    }

    private void deleteCategories(SQLiteDatabase db) {
        db.delete("categories", null, null);
    }

    private void deleteArticles(SQLiteDatabase db) {
        db.delete("articles", null, null);
    }

    /**
     * Malformed JSON is logged rather than thrown. For example, stored text ["a","b"] gives [a,
     * b], while text that is not an array gives an empty list.
     */
    private List<String> parseKeywords(String keywords) {
        List<String> list = new ArrayList<>();
        try {
            JSONArray array = new JSONArray(keywords);
            for (int i = 0; i < array.length(); ++i) {
                list.add(array.getString(i));
            }
        } catch (JSONException e) {
            e.printStackTrace();
        }
        return list;
    }

    /**
     * Resolves path through HtmlCache. A blank resolved path or any read error gives "". Every
     * line read is rejoined with "\n", so line endings are normalized and a non-empty file always
     * ends with a newline.
     */
    private String readFileContent(String path) {
        String fullPath = HtmlCache.getHtmlPath(path);
        if (TextUtils.isEmpty(fullPath)) {
            return "";
        }
        FileInputStream is = null;
        try {
            is = new FileInputStream(fullPath);
            // Decodes the file as UTF-8 explicitly, not with the platform default.
            BufferedReader reader = new BufferedReader(new InputStreamReader(is, "UTF-8"));
            StringBuilder sb = new StringBuilder();
            String line;
            while ((line = reader.readLine()) != null) {
                sb.append(line).append("\n");
            }
            return sb.toString();
        } catch (IOException e) {
            e.printStackTrace();
            return "";
        } finally {
            // The readers only wrap is, so closing the stream releases the file.
            if (is != null) {
                try {
                    is.close();
                } catch (IOException e) {
                    e.printStackTrace();
                }
            }
        }
    }

    /*
     *  return null if no article with this id and locale is found.
     */
    public String getArticleContent(String id, String locale) {
        // Reads the raw HTML stored at import, not the stripped copy. Unlike the other reads, the
        // caller supplies the locale instead of currentLocale resolving it.
        SQLiteDatabase db = helper.getReadableDatabase();
        Cursor cursor = db.query("articles",
                new String[] {"content"},
                "_id = ? AND locale = ?",
                new String[] {id, locale},
                null, null, null);

        try {
            if (cursor.moveToFirst()) {
                return cursor.getString(0);
            } else {
                return null;
            }
        } finally {
            cursor.close();
        }
    }

    /**
     * Each category row triggers getArticles, which resolves the locale again and runs its own
     * query. A category whose article list is empty is left out.
     */
    public List<Category> getCategories() {
        List<Category> categories = new ArrayList<>();
        SQLiteDatabase db = helper.getReadableDatabase();
        String locale = currentLocale(db);
        Cursor cursor = db.query("categories",
                null,
                "locale = ?",
                new String[] {locale},
                null, null, null);
        while (cursor.moveToNext()) {
            String categoryId = cursor.getString(cursor.getColumnIndex("_id"));
            String name = cursor.getString(cursor.getColumnIndex("name"));
            List<Article> articles = getArticles(categoryId);
            if (articles != null && articles.size() > 0) {
                Category category = new Category(name, categoryId, locale, articles);
                categories.add(category);
            }
        }
        cursor.close();
        return categories;
    }

    /**
     * Loads only id, title and keywords, never the content columns. An unknown category gives an
     * empty list.
     */
    public List<Article> getArticles(String categoryId) {
        SQLiteDatabase db = helper.getReadableDatabase();
        String locale = currentLocale(db);
        Cursor cursor = db.query("articles",
                new String[] {"_id", "title", "keywords"},
                "category_id = ? AND locale = ?",
                new String[] {categoryId, locale},
                null, null, null);
        List<Article> articles = new ArrayList<>();
        while (cursor.moveToNext()) {
            String articleId = cursor.getString(cursor.getColumnIndex("_id"));
            String title = cursor.getString(cursor.getColumnIndex("title"));
            String keywords = cursor.getString(cursor.getColumnIndex("keywords"));
            Article article = new Article(articleId, title, parseKeywords(keywords), categoryId, locale);
            articles.add(article);
        }
        cursor.close();
        return articles;
    }

    /**
     * Replaces the catalog wholesale: both tables are emptied and refilled inside one transaction.
     * A JSONException anywhere, for example an article without "path", rolls back to the previous
     * catalog and returns false. A failed file read does not abort the import; that article is
     * stored with empty content.
     */
    public boolean importCatalog(JSONObject object) {
        SQLiteDatabase db = helper.getWritableDatabase();
        boolean success = true;
        try {
            db.beginTransaction();
            deleteCategories(db);
            deleteArticles(db);
            JSONArray categories = object.getJSONArray("categories");
            for (int i = 0; i < categories.length(); ++i) {
                JSONObject category = categories.getJSONObject(i);
                String categoryId = category.getString("id");
                String locale = category.getString("locale");
                insertCategory(db, categoryId, category.getString("name"), locale);
                JSONArray articles = category.getJSONArray("articles");
                for (int j = 0; j < articles.length(); ++j) {
                    JSONObject article = articles.getJSONObject(j);
                    String articleId = article.getString("id");
                    String title = article.getString("title");
                    JSONArray keywords = article.getJSONArray("keywords");
                    String focusedKeywords = keywords.toString();
                    String path = article.getString("path");
                    String content = readFileContent(path);
                    // The stripped text lets searching ignore markup. Empty content skips
                    // Html.fromHtml.
                    String stripedContent = TextUtils.isEmpty(content) ? "" : Html.fromHtml(content).toString();
                    // updated_at is always stored as an empty string.
                    insertArticle(db, articleId, title, focusedKeywords, "", categoryId, locale, content, stripedContent);
                }
            }
            db.setTransactionSuccessful();
        } catch (JSONException e) {
            success = false;
            e.printStackTrace();
        } finally {
            // Ending without setTransactionSuccessful rolls back, and the catch path depends on
            // that.
            db.endTransaction();
        }
        return success;
    }

    /**
     * Returns null when the id has no row in the resolved locale, even if it exists in another
     * locale.
     */
    public Article getArticle(String articleId) {
        SQLiteDatabase db = helper.getReadableDatabase();
        String[] fields = {"title", "category_id", "locale", "keywords"};
        Cursor cursor = db.query("articles", fields, "_id = ? AND locale = ?", new String[]{articleId, currentLocale(db)}, null, null, null);
        Article article = null;
        if (cursor.moveToFirst()) {
            String title = cursor.getString(0);
            String categoryId = cursor.getString(1);
            String locale = cursor.getString(2);
            String keywords = cursor.getString(3);
            article = new Article(articleId, title, parseKeywords(keywords), categoryId, locale);
        }
        cursor.close();
        return article;
    }

    /**
     * The keyword is wrapped in % for a substring match on the stripped text. A % or _ inside it
     * also acts as a LIKE wildcard, and SQLite's LIKE ignores ASCII case by default. An empty
     * keyword matches every article in the locale.
     */
    public List<Article> searchArticles(String keyword) {
        SQLiteDatabase db = helper.getReadableDatabase();
        String locale = currentLocale(db);
        Cursor cursor = db.query("articles",
                new String[] {"_id", "title", "keywords", "category_id"},
                "locale = ? AND striped_content LIKE ?",
                new String[] {locale, "%" + keyword + "%"},
                null, null, null);
        List<Article> articles = new ArrayList<>();
        while (cursor.moveToNext()) {
            String articleId = cursor.getString(cursor.getColumnIndex("_id"));
            String title = cursor.getString(cursor.getColumnIndex("title"));
            String keywords = cursor.getString(cursor.getColumnIndex("keywords"));
            // Same parsing as parseKeywords: malformed keywords give an empty list.
            List<String> keywordsList = new ArrayList<>();
            try {
                JSONArray array = new JSONArray(keywords);
                for (int i = 0; i < array.length(); i++) {
                    keywordsList.add(array.getString(i));
                }
            } catch (JSONException e) {
                e.printStackTrace();
            }
            String categoryId = cursor.getString(cursor.getColumnIndex("category_id"));
            Article article = new Article(articleId, title, keywordsList, categoryId, locale);
            articles.add(article);
        }
        cursor.close();
        return articles;
    }
}
