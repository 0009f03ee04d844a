// Stand-in for the Unity engine's player activity (see the class comment and the README's stand-in table).
package com.unity3d.player;

import android.app.Activity;
import android.content.Intent;
import android.graphics.Color;
import android.os.Bundle;
import android.widget.FrameLayout;

/**
 * Stand-in for Unity's UnityPlayerActivity (the game engine's host activity): a plain activity
 * whose content is one black frame where the engine would draw the game, and whose intent is the
 * last one delivered.
 */
public class UnityPlayerActivity extends Activity {
    /**
     * A plain FrameLayout here, unlike Unity, where this field holds the UnityPlayer engine view.
     */
    protected FrameLayout mUnityPlayer;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        mUnityPlayer = new FrameLayout(this);
        mUnityPlayer.setBackgroundColor(Color.BLACK);
        setContentView(mUnityPlayer);
    }

    /** The engine reads the last intent, so a new one replaces the launch intent. */
    @Override
    protected void onNewIntent(Intent intent) {
        super.onNewIntent(intent);
        setIntent(intent);
    }
}
