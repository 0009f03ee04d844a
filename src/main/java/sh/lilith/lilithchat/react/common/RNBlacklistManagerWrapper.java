/*
 * Exposes the user blacklist to React Native JS as module LLCBlacklistManager. blacklist reads the
 * manager's contacts and converts each to a map. setBlacklist rebuilds user objects from JS maps
 * and hands them to the manager. updateBlacklist asks the manager to refresh. All three work on
 * the one instance returned by UserBlacklistManager.getInstance and resolve their promise as soon
 * as that call returns.
 */
package sh.lilith.lilithchat.react.common;

import com.facebook.react.bridge.Promise;
import com.facebook.react.bridge.ReactApplicationContext;
import com.facebook.react.bridge.ReactContextBaseJavaModule;
import com.facebook.react.bridge.ReactMethod;
import com.facebook.react.bridge.ReadableArray;
import com.facebook.react.bridge.ReadableMap;
import com.facebook.react.bridge.WritableArray;

import java.util.ArrayList;
import java.util.List;

import sh.lilith.lilithchat.common.blacklist.UserBlacklistManager;
import sh.lilith.lilithchat.pojo.SimpleUserInfo;
import sh.lilith.lilithchat.react.util.ReactMapFactory;

public class RNBlacklistManagerWrapper extends ReactContextBaseJavaModule {
    public RNBlacklistManagerWrapper(ReactApplicationContext reactContext) {
        super(reactContext);
    }

    @ReactMethod
    public void blacklist(Promise promise) {
        List<SimpleUserInfo> list = UserBlacklistManager.getInstance().getContacts();
        WritableArray array = ReactMapFactory.createArray();
        // When the factory returns no array, the promise still resolves, but with null rather than
        // an empty list. Before any list has been loaded it resolves an empty list.
        if (array != null && list != null) {
            for (SimpleUserInfo user : list) {
                array.pushMap(user.toWritableMap());
            }
        }
        promise.resolve(array);
    }

    @ReactMethod
    public void setBlacklist(ReadableArray list, Promise promise) {
        // Each element is read as a map and turned into a new SimpleUserInfo through
        // updateFromMap. The whole list then goes to the manager in one setContacts call, so an
        // empty JS array passes an empty list rather than being skipped.
        ArrayList<SimpleUserInfo> targetList = new ArrayList<>();
        for (int i = 0; i < list.size(); ++i) {
            ReadableMap m = list.getMap(i);
            SimpleUserInfo userInfo = new SimpleUserInfo();
            userInfo.updateFromMap(m);
            targetList.add(userInfo);
        }
        UserBlacklistManager.getInstance().setContacts(targetList);
        promise.resolve(true);
    }

    @ReactMethod
    public void updateBlacklist(boolean enabled, Promise promise) {
        // The flag from JS is passed straight to refresh, and the promise resolves true without
        // waiting for any result from it.
        UserBlacklistManager.getInstance().refresh(enabled);
        promise.resolve(true);
    }

    @Override
    public String getName() {
        return "LLCBlacklistManager";
    }
}
