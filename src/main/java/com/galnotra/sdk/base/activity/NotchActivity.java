/*
 * Runs two hooks in onPostCreate, after the subclass has set its content: the version line gets
 * the content view and a theme type taken from the current orientation, and then the brand logo
 * check runs.
 */
package com.galnotra.sdk.base.activity;

import android.content.Context;
import android.content.res.Configuration;
import android.os.Bundle;
import android.view.ViewGroup;

/**
 * Notch-aware activity with two hooks that run once the content is in place: the version line
 * and the brand logo. activityThemeTypeInt is 1 for portrait and 2 for landscape.
 */
public class NotchActivity extends NotchBaseActivity {

    @Override
    public void onPostCreate(Bundle savedInstanceState) {
        super.onPostCreate(savedInstanceState);
        // The content view is read here because onPostCreate runs after the subclass's
        // setContentView.
        ViewGroup contentView = (ViewGroup) findViewById(android.R.id.content);
        // Landscape gives 2; portrait and any other orientation give 1.
        int themeType = getResources().getConfiguration().orientation == Configuration.ORIENTATION_LANDSCAPE ? 2 : 1;
        setupVersionText(contentView, themeType);
        hideBrandLogo(this);
    }

    /**
     * Subclasses write their version line into the content here; the default shows none.
     */
    public void setupVersionText(ViewGroup contentView, int activityThemeTypeInt) {
    }

    /**
     * Hides the logo and brand name when the hide-logo switch or a custom brand asks for it.
     */
    public void hideBrandLogo(Context context) {
        // The decision is made by hideLogoIfNeeded; this hook lets subclasses replace it.
        hideLogoIfNeeded(context);
    }
}
