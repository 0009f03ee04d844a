/*
 * Downloads the FAQ archive named in the server's manifest into a cache file, unpacks it and
 * imports the article catalog. On success it records the manifest version, clears the
 * faq_need_update flag and clears the HTML cache.
 */
package altenor.obfuscated.ticket;

import com.teldevo.support.Support;

import altenor.obfuscated.api.WebApiClient;
import altenor.obfuscated.prefs.AppCache;
import altenor.obfuscated.prefs.HtmlCache;
import altenor.obfuscated.storage.ArticleDao;

import java.io.IOException;
import java.io.OutputStream;
import java.net.URL;

import org.json.JSONException;
import org.json.JSONObject;

public class FaqDownloadTask extends CallbackTask {
    public FaqDownloadTask() {
    }

    public FaqDownloadTask(Callback2 callback) {
        super(callback);
    }

    @Override
    public Object execute() throws IOException, JSONException {
        return downloadFaq();
    }

    public Boolean downloadFaq() throws IOException, JSONException {
        WebApiClient client = WebApiClient.getInstance();
        // With no manifest it returns false without touching the cache.
        JSONObject manifest = client.get("/api/manifests/faq", null);
        if (manifest == null) {
            return false;
        }

        boolean success = false;
        AppCache cache = AppCache.getInstance();
        URL url = new URL(manifest.getString("url"));
        String fileName = url.getPath();
        // A path with a ".." segment is refused before any file is opened; for example
        // "/faq/../x.zip" splits into "", "faq", "..", "x.zip" and is rejected.
        if (hasParentSegment(fileName)) {
            return false;
        }
        OutputStream stream = cache.openOutputStream(fileName);
        if (stream == null) {
            return false;
        }
        // The finally block closes the stream on every way out of the try, early returns included.
        try {
            if (!client.download(url.toString(), stream)) {
                return false;
            }
            success = HtmlCache.unzip(fileName);
            if (success) {
                ArticleDao articleDao = new ArticleDao(Support.getContext());
                success = articleDao.importCatalog(manifest);
            }
        } finally {
            stream.close();
        }
        // Once the try block finishes without returning, the archive file is deleted whether or
        // not the unzip and import succeeded.
        cache.deleteFile(fileName);

        if (success) {
            cache.putInt("stored_faq_version", manifest.getInt("version"));
            cache.putBoolean("faq_need_update", false);

            HtmlCache.clearHtml();
        }
        return success;
    }

    private static boolean hasParentSegment(String path) {
        for (String segment : path.split("/")) {
            if ("..".equals(segment)) {
                return true;
            }
        }
        return false;
    }
}
