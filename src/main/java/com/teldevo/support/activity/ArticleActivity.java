/*
 * Displays a stored help article in a web view and sends one up or down vote for it. onCreate
 * reads the article from the intent and looks up its body in the local store by id and locale. It
 * closes with a toast when either is missing. The vote buttons are wired only after that check, so
 * onClick can rely on the article field being set.
 */
package com.teldevo.support.activity;

import android.os.Bundle;
import android.text.TextUtils;
import android.view.View;
import android.webkit.WebView;
import android.widget.Toast;

import com.teldevo.support.R;

import altenor.obfuscated.async.Job;
import altenor.obfuscated.data.Article;
import altenor.obfuscated.prefs.AppCache;
import altenor.obfuscated.storage.ArticleDao;
import altenor.obfuscated.ticket.VoteArticleTask;

/**
 * Shows one stored FAQ article (intent extra "article") and lets the user vote on it once.
 */
public class ArticleActivity extends SupportActivity implements View.OnClickListener {
    private Article article;

    @Override
    protected boolean shouldShowChatAction() {
        return true;
    }

    @Override
    protected boolean shouldShowSubmitAction() {
        return false;
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.dk__activity_article);
        setupToolbar();
        article = (Article) getIntent().getSerializableExtra("article");
        // A missing extra and a missing stored body both give null here, so both end in the toast
        // and finish.
        String content = article == null ? null : new ArticleDao(this).getArticleContent(article.getId(), article.getLocale());
        if (content == null) {
            Toast.makeText(this, R.string.dk__article_not_found, Toast.LENGTH_SHORT).show();
            finish();
            return;
        }
        setTitle(article.getTitle());

        // The FAQ style sheet comes from the device sync.
        String cssUrl = AppCache.getInstance().getString("faq_css_url");
        // A null or empty URL leaves the head empty, so the body renders without the shared style
        // sheet.
        String head = TextUtils.isEmpty(cssUrl) ? "" : "<link rel=\"stylesheet\" href=\"" + cssUrl + "\">";
        WebView contentView = findViewById(R.id.dk__article_content);
        contentView.loadDataWithBaseURL(null, "<html><head>" + head + "</head><body>" + content + "</body></html>",
                "text/html", "UTF-8", null);

        findViewById(R.id.dk__article_vote_up).setOnClickListener(this);
        findViewById(R.id.dk__article_vote_down).setOnClickListener(this);
    }

    @Override
    public void onClick(View v) {
        // Any other clicked view counts as a down vote.
        boolean voteUp = v.getId() == R.id.dk__article_vote_up;
        Job.of(new VoteArticleTask(article.getId(), voteUp)).start();
        // Hiding the whole vote area after the first tap keeps it to one vote per visit.
        findViewById(R.id.dk__article_vote).setVisibility(View.GONE);
    }
}
