package sh.lilith.lilithpsp;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.webkit.WebView;

import org.robolectric.RuntimeEnvironment;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.util.ArrayList;
import java.util.List;

import sh.lilith.lilithpsp.webview.LilithPSPWebViewClient;

@RunWith(RobolectricTestRunner.class)
public class LilithPSPWebViewClientTest {

    @Test
    public void pageLoadsAndOverridesReachTheCallback() {
        WebView webView = new WebView(RuntimeEnvironment.getApplication());
        LilithPSPWebViewClient client = new LilithPSPWebViewClient();
        webView.setWebViewClient(client);
        assertFalse(client.shouldOverrideUrlLoading(webView, "https://pay.example/a"));

        List<String> seen = new ArrayList<>();
        client.setCallback(new LilithPSPWebViewClient.PageLoadCallback() {
            @Override public void onPageFinished(WebView view, String url) { seen.add("finished " + url); }
            @Override public boolean shouldOverrideUrlLoading(WebView view, String url) {
                seen.add("override " + url);
                return url.startsWith("lilith:");
            }
        });
        assertTrue(client.shouldOverrideUrlLoading(webView, "lilith://result"));
        assertFalse(client.shouldOverrideUrlLoading(webView, "https://pay.example/b"));
        client.onPageFinished(webView, "https://pay.example/b");
        assertEquals(List.of("override lilith://result", "override https://pay.example/b",
                "finished https://pay.example/b"), seen);
    }
}
