/*
 * Every override except onKeyUp calls the Unity superclass first and then passes the activity and
 * the event's arguments to the SDK. The SDK therefore hears of each step after the player has
 * handled it. onKeyUp reports to the SDK before the superclass handles the key.
 */
package com.galnotra.sdk.unity;

import android.content.Intent;
import android.os.Bundle;
import android.view.KeyEvent;

import com.galnotra.sdk.LilithSDK;
import com.unity3d.player.UnityPlayerActivity;

/**
 * The game's Unity activity with the SDK's lifecycle calls: each lifecycle step is handed to
 * LilithSDK (reportOnCreate, reportStart, reportResume, reportPause, reportStop,
 * reportOnNewIntent, reportKeyUpEvent, onActivityResult, onRequestPermissionsResult).
 */
public class LilithUnityPlayerActivity extends UnityPlayerActivity {

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Reported only after the superclass has finished its own creation.
        LilithSDK.getInstance().reportOnCreate(this);
    }

    @Override
    protected void onNewIntent(Intent intent) {
        super.onNewIntent(intent);
        LilithSDK.getInstance().reportOnNewIntent(this, intent);
    }

    @Override
    protected void onStart() {
        super.onStart();
        LilithSDK.getInstance().reportStart(this);
    }

    @Override
    protected void onResume() {
        super.onResume();
        LilithSDK.getInstance().reportResume(this);
    }

    @Override
    protected void onPause() {
        super.onPause();
        LilithSDK.getInstance().reportPause(this);
    }

    @Override
    protected void onStop() {
        super.onStop();
        LilithSDK.getInstance().reportStop(this);
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        super.onRequestPermissionsResult(requestCode, permissions, grantResults);
        LilithSDK.getInstance().onRequestPermissionsResult(this, requestCode, permissions, grantResults);
    }

    @Override
    public boolean onKeyUp(int keyCode, KeyEvent event) {
        // The SDK sees the key before Unity does. The return value still comes only from
        // super.onKeyUp, so the SDK cannot consume the key here.
        LilithSDK.getInstance().reportKeyUpEvent(this, keyCode, event);
        return super.onKeyUp(keyCode, event);
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        // Results for every request code are forwarded, so the SDK must pick out its own.
        LilithSDK.getInstance().onActivityResult(this, requestCode, resultCode, data);
    }
}
