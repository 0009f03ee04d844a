/*
 * Keeps the current user's blacklist in memory as SimpleUserInfo entries, loaded from the
 * blacklist endpoint and guarded by the instance's monitor. refresh and fetchContacts both go
 * through requestContacts. Its callback parses the "list" array, replaces the stored list as a
 * whole and then passes the raw response on to the caller's listener. Readers get a copy
 * (getContacts), a snapshot of the reference (containsId) or the stored list itself
 * (peekContacts).
 */
package sh.lilith.lilithchat.common.blacklist;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONObject;

import sh.lilith.lilithchat.common.api.ApiEndpoints;
import sh.lilith.lilithchat.lib.cache.ResponseCallback;
import sh.lilith.lilithchat.pojo.SimpleUserInfo;
import sh.lilith.lilithchat.session.UserSession;

public class UserBlacklistManager {

    private ArrayList<SimpleUserInfo> contacts;

    /**
     * Holder idiom: the singleton is created when getInstance first touches this class.
     */
    private static class InstanceHolder {
        private final static UserBlacklistManager instance = new UserBlacklistManager();
    }

    public static final UserBlacklistManager getInstance() {
        return UserBlacklistManager.InstanceHolder.instance;
    }

    public void refresh(boolean flush) {
        requestContacts(flush, null);
    }

    public void fetchContacts(boolean flush, ResponseCallback<JSONObject> listener) {
        requestContacts(flush, listener);
    }

    public void setContacts(ArrayList<SimpleUserInfo> ct) {
        synchronized (this) {
            // Copies the list so later changes to the caller's list don't reach the stored one;
            // the elements themselves are shared.
            contacts = new ArrayList<>(ct);
        }
    }

    public List<SimpleUserInfo> getContacts() {
        synchronized (this) {
            // Returns null, not an empty list, until a list has been set or loaded.
            List<SimpleUserInfo> temp = (null != contacts) ? new ArrayList<>(contacts) : null;
            return temp;
        }
    }

    public boolean containsId(long uid) {
        boolean ret = false;
        ArrayList<SimpleUserInfo> backup;
        synchronized (this) {
            // Only the reference is read under the lock. Within this class the list is always
            // replaced, never changed in place, so iterating the snapshot outside the lock sees
            // one consistent list.
            backup = contacts;
        }
        if (null == backup) {
            return ret;
        }
        for (SimpleUserInfo ui : backup) {
            if (ui.uid == uid) {
                return true;
            }
        }
        return ret;
    }

    /**
     * Unlike getContacts, hands out the stored list itself without locking or copying; it may be
     * null.
     */
    public ArrayList<SimpleUserInfo> peekContacts() {
        return contacts;
    }

    private void requestContacts(boolean flush, final ResponseCallback<JSONObject> listener) {
        // The blacklist is requested for the uid of the current session user, so a user must be
        // present in UserSession.
        ApiEndpoints.fetchBlacklist(UserSession.getInstance().getUser().uid, flush, new ResponseCallback<JSONObject>() {
            @Override
            public void onResponse(JSONObject data, boolean cached, int statusCode, int errorCode, String msg) {
                // do/while(false) lets each check break straight to the listener call. On an error
                // code or a missing list, the previously stored contacts are kept.
                do {
                    if (errorCode != 0) {
                        break;
                    }
                    if (!data.has("list")) {
                        break;
                    }
                    JSONArray array = data.optJSONArray("list");
                    if (array == null) {
                        break;
                    }
                    ArrayList<SimpleUserInfo> temp = new ArrayList<>();
                    for (int i = 0; i < array.length(); ++i) {
                        // Entries that fromJson turns into null are dropped, e.g. a list of 3 with
                        // one unparseable entry stores 2.
                        SimpleUserInfo info = SimpleUserInfo.fromJson(array.optJSONObject(i));
                        if (null != info) {
                            temp.add(info);
                        }
                    }
                    synchronized (UserBlacklistManager.this) {
                        contacts = temp;
                    }
                } while (false);
                // The listener is called for every response, error ones included, with the
                // arguments unchanged.
                if (null != listener) {
                    listener.onResponse(data, cached, statusCode, errorCode, msg);
                }
            }
        });
    }
}
