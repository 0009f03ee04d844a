/*
 * Forwards the lifecycle, permission, configuration, key and activity-result callbacks of a
 * Unity-hosting activity to the static LilithChat API, so the chat SDK follows the host activity.
 * On creation it turns the requested screen orientation into the SDK's integer code, then calls
 * preInit, init and onCreate in that order. Most callbacks run the superclass first and LilithChat
 * second. Back presses go only to LilithChat, and for key-up LilithChat gets the first chance.
 */
package sh.lilith.lilithchat.activities;

import android.content.Context;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.content.res.Configuration;
import android.os.Bundle;
import android.view.KeyEvent;

import com.galnotra.sdk.unity.LilithUnityPlayerActivity;

import sh.lilith.lilithchat.open.LilithChat;

/**
 * unity 版本：将生命周期事件转发给 LilithChat
 */
public class LilithChatUnityPlayerActivity extends LilithUnityPlayerActivity {

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // Map the Android requested orientation to the chat SDK's orientation value
        int orientation = this.getRequestedOrientation();
        // Any orientation not listed below, such as unspecified or full sensor, falls through to
        // 6. For example, SCREEN_ORIENTATION_SENSOR_PORTRAIT yields 2.
        int chatOrientation;
        switch(orientation) {
            case ActivityInfo.SCREEN_ORIENTATION_LANDSCAPE:
                chatOrientation = 3;
                break;
            case ActivityInfo.SCREEN_ORIENTATION_PORTRAIT:
                chatOrientation = 1;
                break;
            case ActivityInfo.SCREEN_ORIENTATION_SENSOR_LANDSCAPE:
                chatOrientation = 5;
                break;
            case ActivityInfo.SCREEN_ORIENTATION_SENSOR_PORTRAIT:
                chatOrientation = 2;
                break;
            case ActivityInfo.SCREEN_ORIENTATION_REVERSE_LANDSCAPE:
                chatOrientation = 4;
                break;
            default:
                chatOrientation = 6;
        }

        // The orientation is read after super.onCreate, so it reflects whatever the superclass
        // requested. preInit must receive it before init and onCreate run.
        LilithChat.preInit(this, chatOrientation);
        LilithChat.init(this);
        LilithChat.onCreate(savedInstanceState);
    }

    @Override
    protected void onNewIntent(Intent intent) {
        super.onNewIntent(intent);

        LilithChat.onNewIntent(intent);
    }

    @Override
    protected void onStart() {
        super.onStart();

        LilithChat.onStart();
    }

    @Override
    protected void onResume() {
        super.onResume();

        LilithChat.onResume();
    }

    @Override
    protected void onPause() {
        super.onPause();

        LilithChat.onPause();
    }

    @Override
    protected void onStop() {
        super.onStop();

        LilithChat.onStop();
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();

        LilithChat.onDestroy();
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        super.onRequestPermissionsResult(requestCode, permissions, grantResults);

        LilithChat.onRequestPermissionsResult(requestCode, permissions, grantResults);
    }

    @Override
    protected void attachBaseContext(Context newBase) {
        // The context that LilithChat.attachBaseContext returns, not newBase itself, becomes the
        // activity's base context, so resources and services resolve through it.
        super.attachBaseContext(LilithChat.attachBaseContext(newBase));
    }

    @Override
    public void onConfigurationChanged(Configuration newConfig) {
        super.onConfigurationChanged(newConfig);

        LilithChat.onConfigurationChanged(newConfig);
    }

    @Override
    public void onBackPressed() {
        // super.onBackPressed is not called, so a back press does not finish the activity by
        // itself; only LilithChat reacts to it.
        LilithChat.onBackPressed();
    }

    @Override
    public boolean onKeyUp(int keyCode, KeyEvent event) {
        // When LilithChat returns true, super.onKeyUp is short-circuited and the event counts as
        // consumed.
        return LilithChat.onKeyUp(keyCode, event) || super.onKeyUp(keyCode, event);
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);

        LilithChat.onActivityResult(requestCode, resultCode, data);
    }
}
