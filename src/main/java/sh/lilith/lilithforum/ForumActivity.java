package sh.lilith.lilithforum;

import android.Manifest;
import android.app.Activity;
import android.content.ActivityNotFoundException;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.net.Uri;
import android.os.Bundle;
import android.provider.MediaStore;
import android.provider.Settings;
import android.text.TextUtils;
import android.view.View;
import android.webkit.JavascriptInterface;
import android.webkit.WebView;

import org.json.JSONObject;

import java.lang.ref.WeakReference;
import java.util.Iterator;

import sh.lilith.lilithforum.a.TitleBarManager;
import sh.lilith.lilithforum.b.UiUtils;
import sh.lilith.lilithforum.common.ActivityTracker;
import sh.lilith.lilithforum.common.PermissionRequester;
import sh.lilith.lilithforum.common.UploadManager;
import sh.lilith.lilithforum.common.UserSession;
import sh.lilith.lilithforum.common.http.HttpRequest;
import sh.lilith.lilithforum.common.msgqueue.MsgQueue;
import sh.lilith.lilithforum.common.msgqueue.PermissionEvent;
import sh.lilith.lilithforum.web.ForumWebViewClient;

/**
 * The forum screen: the title bar with the exit and more buttons above a WebView showing the
 * forum page for the action it was opened with, for the logged-in user; the page calls back
 * through JsBridge.
 */
public class ForumActivity extends Activity implements PermissionRequester, View.OnClickListener {

    public static final String EXTRA_ACTION = "action";

    /**
     * The forum's address; when null the lilithforum_url config resource is used.
     */
    public static String baseUrl;

    public final PermissionHelper permissionHelper = new PermissionHelper(this);

    /** Permission request code of an image upload; the picker uses the next code. */
    public static final int REQUEST_IMAGE = 10;

    /** The page's pending image upload: its callback id, then the five upload arguments. */
    private String[] upload;

    private WebView webView;

    /** The host of the page the screen was opened with. */
    private String openedHost;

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
                // The forum's pages and those of the site the screen was opened on stay here,
                // with the page bridge; any other address (other sites, mail, market, ...) goes to
                // the app that handles it.
                if (url.startsWith(pageUrl(null)) || UiUtils.urlPattern.matcher(url).find()
                        && TextUtils.equals(Uri.parse(url).getHost(), openedHost)) {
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
        webView.addJavascriptInterface(new JsBridge(), "lilithforum");
        String url = pageUrl(getIntent().getStringExtra(EXTRA_ACTION));
        openedHost = Uri.parse(url).getHost();
        webView.loadUrl(url.startsWith(pageUrl(null)) ? withUser(url) : url);
    }

    /** The logged-in user's fields as the page URL's query parameters; only the forum's own pages get them. */
    private static String withUser(String url) {
        UserSession user = UserSession.getInstance();
        String[] fields = {"user_id", user.userId, "token", user.token, "nickname", user.nickname,
                "channel", user.channel, "timestamp", String.valueOf(user.timestamp), "language", user.language};
        Uri.Builder builder = Uri.parse(url).buildUpon();
        for (int i = 0; i < fields.length; i += 2) {
            if (fields[i + 1] != null) {
                builder.appendQueryParameter(fields[i], fields[i + 1]);
            }
        }
        return builder.build().toString();
    }

    /** Answers the page: lilithforumCallback(id, result), result a string or an object (null on failure). */
    private void answer(String id, Object result) {
        final String script = "lilithforumCallback(" + JSONObject.quote(id) + ","
                + (result instanceof String ? JSONObject.quote((String) result) : String.valueOf(result)) + ")";
        runOnUiThread(() -> webView.evaluateJavascript(script, null));
    }

    /** What the forum page calls, as window.lilithforum. */
    public class JsBridge {
        @JavascriptInterface
        public void request(final String id, String method, String url, String params) {
            HttpRequest request = HttpRequest.create(url, params, result -> answer(id, result));
            if ("POST".equalsIgnoreCase(method)) {
                request.execute2(HttpRequest.HttpMethod.POST);
            } else {
                request.get();
            }
        }

        /** Asks for the read permission, lets the user pick an image and uploads it. */
        @JavascriptInterface
        public void uploadImage(String id, String uploadUrl, String accessKeyId, String keyPrefix,
                                String policy, String signature) {
            upload = new String[]{id, uploadUrl, accessKeyId, keyPrefix, policy, signature};
            runOnUiThread(() -> permissionHelper.requestPermissions(REQUEST_IMAGE,
                    new String[]{Manifest.permission.READ_EXTERNAL_STORAGE}, true));
        }

        @JavascriptInterface
        public void exit() {
            runOnUiThread(ForumActivity.this::finish);
        }
    }

    private void answerUpload(JSONObject result) {
        if (upload != null) {
            answer(upload[0], result);
            upload = null;
        }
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
        if (requestCode == REQUEST_IMAGE + 1 && upload != null) {
            if (resultCode == RESULT_OK && data != null && data.getData() != null) {
                UploadManager.upload(upload[1], upload[2], upload[3], upload[4], upload[5], data.getData(),
                        this::answerUpload);
            } else {
                answerUpload(null);
            }
        }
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
                } else if (requestCode == REQUEST_IMAGE) {
                    answerUpload(null);
                }
                return;
            }
        }
        if (requestCode == REQUEST_IMAGE && upload != null) {
            startActivityForResult(new Intent(Intent.ACTION_PICK, MediaStore.Images.Media.EXTERNAL_CONTENT_URI),
                    REQUEST_IMAGE + 1);
        }
    }
}
