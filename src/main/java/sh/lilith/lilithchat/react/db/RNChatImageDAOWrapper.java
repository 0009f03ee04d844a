/*
 * Exposes chat-image storage to JavaScript as the native module "LLCChatImageDAO". Each method
 * posts its ChatImageDao call through ThreadHelper.execute and settles the promise from that task,
 * so the bridge call returns before the database work runs. Numeric ids arrive from JavaScript as
 * doubles and are cast to long, which drops any fraction (3.9 becomes 3). Images are converted
 * with toWritableMap before being resolved.
 */
package sh.lilith.lilithchat.react.db;

import com.facebook.react.bridge.Promise;
import com.facebook.react.bridge.ReactApplicationContext;
import com.facebook.react.bridge.ReactContextBaseJavaModule;
import com.facebook.react.bridge.ReactMethod;
import com.facebook.react.bridge.ReadableMap;
import com.facebook.react.bridge.WritableArray;

import java.util.List;

import sh.lilith.lilithchat.common.db.ChatImageDao;
import sh.lilith.lilithchat.lib.executor.ThreadHelper;
import sh.lilith.lilithchat.pojo.ChatImage;
import sh.lilith.lilithchat.pojo.ChatMessage;
import sh.lilith.lilithchat.react.util.ReactMapFactory;

public class RNChatImageDAOWrapper extends ReactContextBaseJavaModule {
    public RNChatImageDAOWrapper(ReactApplicationContext reactContext) {
        super(reactContext);
    }

    @ReactMethod
    public void getChatImageList(final int type, final double targetId, final Promise promise) {
        ThreadHelper.execute(new Runnable() {
            @Override
            public void run() {
                // Selects the images of one conversation by chat type and target id.
                List<ChatImage> images = ChatImageDao.getChatImages(type, (long) targetId);
                WritableArray array = ReactMapFactory.createWritableArray();
                // If the factory gives no array, the promise resolves with null instead of a list.
                if (array != null) {
                    for (ChatImage image : images) {
                        array.pushMap(image.toWritableMap());
                    }
                }

                promise.resolve(array);
            }
        });
    }

    @ReactMethod
    public void getChatImage(final int type, final double targetId, final double index, final Promise promise) {
        ThreadHelper.execute(new Runnable() {
            @Override
            public void run() {
                ChatImage image = ChatImageDao.getChatImage(type, (long)targetId, (long) index);

                // A missing image resolves null rather than rejecting, so callers must check the
                // value.
                if (image != null) {
                    promise.resolve(image.toWritableMap());
                } else {
                    promise.resolve(null);
                }
            }
        });
    }

    @ReactMethod
    public void deleteChatImageList(final int type, final double targetId, final Promise promise) {
        ThreadHelper.execute(new Runnable() {
            @Override
            public void run() {
                ChatImageDao.deleteChatImages(type, (long) targetId);
                promise.resolve(true);
            }
        });
    }

    @ReactMethod
    public void saveChatImage(final ReadableMap map, final Promise promise) {
        ThreadHelper.execute(new Runnable() {
            @Override
            public void run() {
                // The incoming map is decoded into a ChatMessage, and the DAO builds the image
                // record from that message.
                ChatMessage msg = new ChatMessage();
                msg.fromMap(map);

                ChatImageDao.saveChatImage(msg);
                promise.resolve(true);
            }
        });
    }

    @ReactMethod
    public void updateChatImageDisplayStatus(
            final int type,
            final double targetId,
            final double index,
            final boolean displayStatus,
            final Promise promise) {
        ThreadHelper.execute(new Runnable() {
            @Override
            public void run() {
                // The target id and the image index are both truncated to long; the display flag
                // is stored as given.
                ChatImageDao.updateDisplayStatus(type, (long) targetId, (long) index, displayStatus);
                promise.resolve(true);
            }
        });
    }

    @Override
    public String getName() {
        // JavaScript reaches this module by this name, so changing it breaks every caller on that
        // side.
        return "LLCChatImageDAO";
    }
}
