/*
 * Shows the chat UI as a React view inside a fullscreen activity and relays the activity's events
 * to the chat SDK. onCreate registers the activity with LilithChatInternal, inflates the layout,
 * hides the system bars, checks the network, and hands the activity to ReactViewManager. It then
 * forwards onCreate, subscribes as the native event listener and builds the React view from the
 * intent extras. onDestroy reverses the listener and the registration, and the SDK's default-back
 * signal finishes the activity. A static helper reports whether a named process is running in the
 * foreground.
 */
package sh.lilith.lilithchat.activities;

import android.app.Activity;
import android.app.ActivityManager;
import android.content.Context;
import android.content.Intent;
import android.content.res.Configuration;
import android.os.Build;
import android.os.Bundle;
import android.view.KeyEvent;
import android.view.View;
import android.view.Window;

import java.util.List;

import sh.lilith.lilithchat.R;
import sh.lilith.lilithchat.jni.LilithChatInternal;
import sh.lilith.lilithchat.open.LilithChat;
import sh.lilith.lilithchat.open.ReactViewManager;

public class ReactViewActivity extends Activity implements LilithChat.LilithChatNativeEventListener {

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        LilithChatInternal.getInstance().addActivity(this);
        setContentView(R.layout.activity_react_view);

        hideSystemUI();

        LilithChat.checkNetwork();

        // This runs before createAndshowReactView, so the manager already holds this activity when
        // it builds the view.
        ReactViewManager.getInstance().setActivity(this);

        LilithChat.onCreate(savedInstanceState);
        LilithChat.setLilithChatNativeEventListener(this);

        // getExtras returns null for an intent with no extras, and that value is passed on
        // unchanged.
        Bundle bundle = getIntent().getExtras();
        ReactViewManager.getInstance().createAndshowReactView(bundle);
    }

    @Override
    protected void onRestart() {
        super.onRestart();
        // onRestart fires only when the activity returns from being stopped, so resume is not
        // called on the first start.
        LilithChatInternal.resume();
    }

    @Override
    protected void onStart() {
        super.onStart();
        ReactViewManager.getInstance().onStart();
    }

    @Override
    protected void onStop() {
        super.onStop();
        ReactViewManager.getInstance().onStop();
    }

    public static boolean getRunningAppProcesses(Context context, String processName) {
        // Get the activity manager object that will allow us to inspect processes
        ActivityManager activityManager = (ActivityManager) context.getSystemService(ACTIVITY_SERVICE);

        // Check whether the named process is currently running in the foreground
        List<ActivityManager.RunningAppProcessInfo> appProcesses = activityManager.getRunningAppProcesses();

        // getRunningAppProcesses can return null, and that case counts as not running.
        if (appProcesses == null) {
            return false;
        }

        for (ActivityManager.RunningAppProcessInfo appProcess : appProcesses) {
            // Both tests must hold: a process with the matching name that is not at foreground
            // importance yields false. The loop returns on the first match.
            if (appProcess.importance == ActivityManager.RunningAppProcessInfo.IMPORTANCE_FOREGROUND
                    && appProcess.processName.equals(processName)) {
                return true;
            }
        }
        return false;
    }

    @Override
    public void onWindowFocusChanged(boolean hasFocus) {
        super.onWindowFocusChanged(hasFocus);
        LilithChat.onWindowFocusChanged(hasFocus);

        if (hasFocus) {
            // The flags are reapplied each time focus returns, so the bars are hidden again after
            // anything that revealed them.
            hideSystemUI();
        }
    }

    private void hideSystemUI() {
        // The immersive flags date from API 19. On older versions the method changes nothing.
        if (Build.VERSION.SDK_INT >= 19) {
            Window window = getWindow();
            if (window != null) {
                View decorView = window.getDecorView();
                if (decorView != null) {
                    // Immersive sticky fullscreen with hidden navigation
                    int uiFlags = View.SYSTEM_UI_FLAG_LAYOUT_STABLE
                            | View.SYSTEM_UI_FLAG_IMMERSIVE_STICKY
                            | View.SYSTEM_UI_FLAG_LAYOUT_HIDE_NAVIGATION
                            | View.SYSTEM_UI_FLAG_LAYOUT_FULLSCREEN
                            | View.SYSTEM_UI_FLAG_FULLSCREEN
                            | View.SYSTEM_UI_FLAG_HIDE_NAVIGATION;
                    decorView.setSystemUiVisibility(uiFlags);
                }
            }
        }
    }

    @Override
    public void onNewIntent(Intent intent) {
        super.onNewIntent(intent);

        LilithChat.onNewIntent(intent);
    }

    @Override
    public void onResume() {
        super.onResume();

        LilithChat.onResume();
    }

    @Override
    public void onPause() {
        super.onPause();

        LilithChat.onPause();
    }

    @Override
    public void onDestroy() {
        super.onDestroy();

        LilithChat.onDestroy();
        // The listener is cleared after forwarding onDestroy so the SDK stops calling back into
        // this destroyed activity. Unregistering the activity comes last.
        LilithChat.setLilithChatNativeEventListener(null);
        LilithChatInternal.getInstance().removeActivity(this);
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        super.onRequestPermissionsResult(requestCode, permissions, grantResults);

        LilithChat.onRequestPermissionsResult(requestCode, permissions, grantResults);
    }

    @Override
    public void attachBaseContext(Context newBase) {
        super.attachBaseContext(LilithChat.attachBaseContext(newBase));
    }

    @Override
    public void onConfigurationChanged(Configuration newConfig) {
        super.onConfigurationChanged(newConfig);

        LilithChat.onConfigurationChanged(newConfig);
    }

    @Override
    public void onBackPressed() {
        // Without super.onBackPressed the activity does not close on back. It finishes only when
        // the SDK calls onDefaultBackEventShouldBeHandled.
        LilithChat.onBackPressed();
    }

    @Override
    public boolean onKeyUp(int keyCode, KeyEvent event) {
        // When LilithChat returns true, super.onKeyUp is skipped and the key-up is consumed.
        return LilithChat.onKeyUp(keyCode, event) || super.onKeyUp(keyCode, event);
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);

        LilithChat.onActivityResult(requestCode, resultCode, data);
    }

    @Override
    public void onDefaultBackEventShouldBeHandled() {
        // Reached through the native event listener registered in onCreate.
        finish();
    }
}
