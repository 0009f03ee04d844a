/*
 * Moves per-message extension JSON between JavaScript and ExtJsonDao as the native module
 * "LLCChatMessageExtDAO". Each call runs on a ThreadHelper task and resolves its promise from
 * there. Loading turns stored JSONObjects into WritableMaps keyed by message index. Saving
 * converts a ReadableMap back to a JSON string inside a ChatMessageExt record. Conversion errors
 * are swallowed in both directions, and none of the promises is rejected.
 */
package sh.lilith.lilithchat.react.db;

import com.facebook.react.bridge.Promise;
import com.facebook.react.bridge.ReactApplicationContext;
import com.facebook.react.bridge.ReactContextBaseJavaModule;
import com.facebook.react.bridge.ReactMethod;
import com.facebook.react.bridge.ReadableMap;
import com.facebook.react.bridge.WritableMap;

import java.util.Map;

import org.json.JSONException;
import org.json.JSONObject;

import sh.lilith.lilithchat.common.db.ExtJsonDao;
import sh.lilith.lilithchat.lib.executor.ThreadHelper;
import sh.lilith.lilithchat.pojo.ChatMessageExt;
import sh.lilith.lilithchat.react.util.ReactJsonConverter;
import sh.lilith.lilithchat.react.util.ReactMapFactory;

public class RNChatMessageExtDAOWrapper extends ReactContextBaseJavaModule {

    public RNChatMessageExtDAOWrapper(ReactApplicationContext reactContext) {
        super(reactContext);
    }

    @ReactMethod
    public void loadExtJson(final int msgType,
                            final double targetId,
                            final int firstIndex,
                            final int lastIndex,
                            final Promise promise) {
        ThreadHelper.execute(new Runnable() {
            @Override
            public void run() {
                // Loads one conversation's records for the firstIndex..lastIndex window, keyed by
                // message index.
                Map<Integer, JSONObject> extMap = ExtJsonDao.load(msgType, (long) targetId, firstIndex, lastIndex);
                WritableMap writableMap = ReactMapFactory.createWritableMap();
                if (writableMap != null) {
                    // WritableMap keys must be strings, so index 42 becomes the key "42" in the
                    // resolved map.
                    for (Integer message_index : extMap.keySet()) {
                        JSONObject target = extMap.get(message_index);
                        try {
                            WritableMap map = ReactJsonConverter.toWritableMap(target);
                            writableMap.putMap(String.valueOf(message_index), map);
                        } catch (JSONException ex) { }
                    }
                }

                // Resolves null if the factory produced no map; otherwise resolves the map, which
                // may be empty.
                promise.resolve(writableMap);
            }
        });
    }

    @ReactMethod
    public void deleteExtJson(final int msgType,
                              final double targetId,
                              final Promise promise) {
        ThreadHelper.execute(new Runnable() {
            @Override
            public void run() {
                ExtJsonDao.delete(msgType, (long)targetId);
                promise.resolve(true);
            }
        });
    }

    @ReactMethod
    public void updateExtJson(final ReadableMap extJson,
                              final int msgType,
                              final double targetId,
                              final int msgIndex,
                              final double timeStamp,
                              final Promise promise) {
        ThreadHelper.execute(new Runnable() {
            @Override
            public void run() {
                ChatMessageExt chatMessageExt = new ChatMessageExt();
                chatMessageExt.msgType = msgType;
                // targetId and timeStamp arrive from JavaScript as doubles and are truncated to
                // long; msgIndex is already an int.
                chatMessageExt.targetId = (long) targetId;
                chatMessageExt.msgIndex = msgIndex;
                chatMessageExt.timestamp = (long) timeStamp;
                try {
                    chatMessageExt.extJson = ReactJsonConverter.toJson(extJson).toString();
                } catch (JSONException ex) { }

                ExtJsonDao.save(chatMessageExt);

                // Resolves true once save has returned on the worker thread.
                promise.resolve(true);
            }
        });
    }

    @Override
    public String getName() {
        return "LLCChatMessageExtDAO";
    }
}
