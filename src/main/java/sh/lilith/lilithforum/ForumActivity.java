package sh.lilith.lilithforum;

import android.app.Activity;
import android.content.ActivityNotFoundException;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.net.Uri;
import android.os.Bundle;
import android.provider.Settings;
import android.text.TextUtils;
import android.view.View;
import android.webkit.WebView;

import java.lang.ref.WeakReference;
import java.util.Iterator;

import sh.lilith.lilithforum.a.TitleBarManager;
import sh.lilith.lilithforum.b.UiUtils;
import sh.lilith.lilithforum.common.ActivityTracker;
import sh.lilith.lilithforum.common.PermissionRequester;
import sh.lilith.lilithforum.common.msgqueue.MsgQueue;
import sh.lilith.lilithforum.common.msgqueue.PermissionEvent;
import sh.lilith.lilithforum.web.ForumWebViewClient;

/**
 * The forum screen: the title bar with the exit and more buttons above a WebView showing the
 * forum page for the action it was opened with.
 */
public class ForumActivity extends Activity implements PermissionRequester, View.OnClickListener {

    public static final String EXTRA_ACTION = "action";

    /**
     * The forum's address; when null the lilithforum_url config resource is used.
     */
    public static String baseUrl;

    public final PermissionHelper permissionHelper = new PermissionHelper(this);

    private WebView webView;

    private final WeakReference<Activity> self = new WeakReference<Activity>(this);

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.lilithforum_activity_forum);
        ActivityTracker.getInstance().activities.add(self);

        TitleBarManager.getInstance().titleBar.bindButtons(this, this);

        MsgQueue.getInstance().addListener(PermissionEvent.EventType.REQUEST_PERMISSIONS, permissionHelper);
        MsgQueue.getInstance().addListener(PermissionEvent.EventType.ACTIVITY_RESULT, permissionHelper);

        webView = (WebView) findViewById(R.id.lilithforum_webview);
        webView.getSettings().setJavaScriptEnabled(true);
        webView.getSettings().setDomStorageEnabled(true);
        ForumWebViewClient client = new ForumWebViewClient();
        client.listener = new ForumWebViewClient.WebViewListener() {
            @Override
            public boolean shouldOverrideUrlLoading(WebView view, String url) {
                // Web pages stay in the forum; other schemes (mail, market, ...) go to the app
                // that handles them.
                if (UiUtils.urlPattern.matcher(url).find()) {
                    return false;
                }
                try {
                    startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse(url)));
                } catch (ActivityNotFoundException e) {
                    e.printStackTrace();
                }
                return true;
            }

            @Override
            public void onPageFinished(WebView view, String url) {
            }
        };
        webView.setWebViewClient(client);
        webView.loadUrl(pageUrl(getIntent().getStringExtra(EXTRA_ACTION)));
    }

    /**
     * A full URL is loaded as it is, any other action is a path under the forum's address, null
     * the home page.
     */
    private String pageUrl(String action) {
        String base = baseUrl != null ? baseUrl : getString(R.string.lilithforum_url);
        if (TextUtils.isEmpty(action)) {
            return base;
        }
        if (UiUtils.urlPattern.matcher(action).find()) {
            return action;
        }
        return base + (base.endsWith("/") && action.startsWith("/") ? action.substring(1) : action);
    }

    @Override
    public void onClick(View v) {
        if (v.getId() == TitleBarManager.getInstance().titleBar.getExitButtonId()) {
            finish();
        }
    }

    @Override
    protected void onDestroy() {
        MsgQueue.getInstance().removeListenerFromAll(permissionHelper);
        Iterator<WeakReference<Activity>> it = ActivityTracker.getInstance().activities.iterator();
        while (it.hasNext()) {
            Activity activity = it.next().get();
            if (activity == null || activity == this) {
                it.remove();
            }
        }
        webView.destroy();
        super.onDestroy();
    }

    // The system's answers go through MsgQueue to the PermissionHelper.

    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        super.onRequestPermissionsResult(requestCode, permissions, grantResults);
        MsgQueue.getInstance().post(PermissionEvent.EventType.REQUEST_PERMISSIONS, this,
                new Object[]{requestCode, permissions, grantResults});
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        MsgQueue.getInstance().post(PermissionEvent.EventType.ACTIVITY_RESULT, this,
                new Object[]{requestCode, resultCode, data});
    }

    // PermissionRequester

    @Override
    public Activity getOwnerActivity() {
        return this;
    }

    @Override
    public String onShowRationalDialog(int requestCode, String[] permissions) {
        return getString(R.string.lilithforum_permission_rationale);
    }

    /**
     * When a permission stays denied and the system will not ask again, the app's settings page
     * is opened; the helper checks the permissions again when the user comes back.
     */
    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults,
                                           boolean needRationale, boolean isCurrentPermissionStatus) {
        for (int result : grantResults) {
            if (result != PackageManager.PERMISSION_GRANTED) {
                if (needRationale && isCurrentPermissionStatus) {
                    permissionHelper.lastRequestCode = requestCode;
                    startActivityForResult(new Intent(Settings.ACTION_APPLICATION_DETAILS_SETTINGS,
                            Uri.fromParts("package", getPackageName(), null)), requestCode);
                }
                return;
            }
        }
    }
}
