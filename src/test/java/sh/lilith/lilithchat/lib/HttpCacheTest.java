/*
 * Tests the response cache through a stub fetcher that logs each url and params and answers with a
 * running count, so every answer shows which fetch produced it. One test covers fresh, expired and
 * forced loads on one cache. The other writes through one CacheManager and reads through a second
 * one over the same folder.
 */
package sh.lilith.lilithchat.lib;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;

import org.json.JSONObject;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.io.File;
import java.util.ArrayList;
import java.util.List;

import sh.lilith.lilithchat.lib.cache.ApiEndpoint;
import sh.lilith.lilithchat.lib.cache.ApiResult;
import sh.lilith.lilithchat.lib.cache.CacheListener;
import sh.lilith.lilithchat.lib.cache.CacheManager;
import sh.lilith.lilithchat.lib.cache.ResponseCallback;

/** The HTTP response cache: answers are kept for the endpoint's seconds, in memory and on disk. */
@RunWith(RobolectricTestRunner.class)
public class HttpCacheTest {
    /**
     * Each endpoint has a lifetime in seconds and the name of its one parameter; EXPIRED's -5
     * makes any stored answer already out of date.
     */
    private static final ApiEndpoint USER_INFO = new ApiEndpoint("/whmp/user.basicInfo", 60, "uid");
    private static final ApiEndpoint EXPIRED = new ApiEndpoint("/whmp/group.basicInfo", -5, "group_id");

    private File dir;
    private final List<String> fetched = new ArrayList<>();
    private int nextCode;
    /**
     * Sets errCode from nextCode and the body to {"answer": n}, where n is the number of fetches
     * so far, so the first fetch answers 1.
     */
    private CacheListener server = new CacheListener() {
        @Override
        public ApiResult fetch(String url, String params) {
            fetched.add(url + " " + params);
            ApiResult result = new ApiResult();
            result.errCode = nextCode;
            result.errMsg = nextCode == 0 ? null : "busy";
            try {
                result.body = new JSONObject().put("answer", fetched.size());
            } catch (Exception e) {
                throw new IllegalStateException(e);
            }
            return result;
        }
    };

    private static class Answers implements ResponseCallback<JSONObject> {
        final List<String> seen = new ArrayList<>();

        @Override
        public void onResponse(JSONObject data, boolean fromCache, int expires, int code, String message) {
            // Logs each callback as source, code and answer number, for example "cache 0 1", using
            // -1 when no data came.
            seen.add((fromCache ? "cache " : "net ") + code + " " + (data != null ? data.optInt("answer") : -1));
        }
    }

    @Before
    public void setUp() {
        dir = new File(RuntimeEnvironment.getApplication().getFilesDir(), "cache/data");
        dir.mkdirs();
    }

    @Test
    public void freshAnswerComesFromTheCacheUntilItExpires() {
        CacheManager cache = new CacheManager(dir, server, 0, 0);
        cache.setKeyPrefix("http://127.0.0.1:1");
        Answers answers = new Answers();

        // The second identical load is served from the cache: one fetch, then "net 0 1" and "cache
        // 0 1".
        cache.load(USER_INFO, false, true, false, answers, 7L);
        cache.load(USER_INFO, false, true, false, answers, 7L);
        assertEquals(1, fetched.size());
        assertEquals("http://127.0.0.1:1/whmp/user.basicInfo {\"uid\":7}", fetched.get(0));
        assertEquals("net 0 1", answers.seen.get(0));
        assertEquals("cache 0 1", answers.seen.get(1));

        // an answer whose time is up is still shown, then fetched again and shown anew
        cache.load(EXPIRED, false, true, false, answers, 9L);
        cache.load(EXPIRED, false, true, false, answers, 9L);
        assertEquals(3, fetched.size());
        assertEquals("cache 0 2", answers.seen.get(3));
        assertEquals("net 0 3", answers.seen.get(4));

        // a forced load always asks the server
        cache.load(USER_INFO, true, true, false, answers, 7L);
        assertEquals(4, fetched.size());
    }

    @Test
    public void keptAnswersOutliveTheProcessAndFailuresAreNotKept() {
        CacheManager first = new CacheManager(dir, server, 0, 0);
        first.load(USER_INFO, false, true, false, new Answers(), 7L);
        // The load for uid 8 gets a 503 whose body carries answer 2, and that answer must not be
        // stored.
        nextCode = 503;
        Answers failed = new Answers();
        first.load(USER_INFO, false, true, false, failed, 8L);
        assertEquals("net 503 2", failed.seen.get(0));

        // a new cache over the same folder reads the kept answer from disk, not the failed one
        CacheManager second = new CacheManager(dir, server, 0, 0);
        // getCachedJson only reads, so fetched stays at 2 afterward.
        JSONObject kept = second.getCachedJson(USER_INFO, 7L);
        assertNotNull(kept);
        assertEquals(1, kept.optInt("answer"));
        assertNull(second.getCachedJson(USER_INFO, 8L));
        assertEquals(2, fetched.size());
    }
}
