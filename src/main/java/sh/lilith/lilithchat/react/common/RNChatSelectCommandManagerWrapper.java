/*
 * Lets React Native JS look up chat select commands held in the CommandCache singleton, through
 * module LLCChatSelectCommandManager. It can fetch one command by its string or all of them, and
 * each is converted to a map by Command.toWritableMap.
 */
package sh.lilith.lilithchat.react.common;

import com.facebook.react.bridge.Promise;
import com.facebook.react.bridge.ReactApplicationContext;
import com.facebook.react.bridge.ReactContextBaseJavaModule;
import com.facebook.react.bridge.ReactMethod;
import com.facebook.react.bridge.WritableArray;

import java.util.List;

import sh.lilith.lilithchat.command.CommandCache;
import sh.lilith.lilithchat.react.util.ReactMapFactory;

public class RNChatSelectCommandManagerWrapper extends ReactContextBaseJavaModule {
    public RNChatSelectCommandManagerWrapper(ReactApplicationContext reactContext) {
        super(reactContext);
    }

    @ReactMethod
    public void getModel(String commandStr, Promise promise) {
        // An unknown command string resolves with null.
        CommandCache.Command cmd = CommandCache.getInstance().getCommand(commandStr);
        promise.resolve(cmd == null ? null : cmd.toWritableMap());
    }

    @ReactMethod
    public void commands(Promise promise) {
        // Each command becomes one map, in the order getAllCommands returns them. If the factory
        // yields no array, the loop is skipped and the promise resolves null.
        List<CommandCache.Command> list = CommandCache.getInstance().getAllCommands();
        WritableArray array = ReactMapFactory.createArray();
        if (array != null) {
            for (CommandCache.Command cmd : list) {
                array.pushMap(cmd.toWritableMap());
            }
        }
        promise.resolve(array);
    }

    @Override
    public String getName() {
        return "LLCChatSelectCommandManager";
    }
}
