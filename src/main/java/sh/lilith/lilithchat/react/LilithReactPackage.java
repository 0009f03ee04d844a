/*
 * Registers the chat's native modules with React Native. When React asks for modules,
 * createNativeModules first hands the new context to six singleton helpers, then returns one fresh
 * instance of each bridge wrapper, all bound to that same context. The package supplies no view
 * managers, so it adds no native views.
 */
package sh.lilith.lilithchat.react;

import com.facebook.react.ReactPackage;
import com.facebook.react.bridge.NativeModule;
import com.facebook.react.bridge.ReactApplicationContext;
import com.facebook.react.uimanager.ViewManager;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import sh.lilith.lilithchat.common.official_inform.RNOfficialInformStorageManagerWrapper;
import sh.lilith.lilithchat.react.common.ChatMessageEmitter;
import sh.lilith.lilithchat.react.common.InputDialogManager;
import sh.lilith.lilithchat.react.common.OrientationEmitter;
import sh.lilith.lilithchat.react.common.RNAudioRecordManagerWrapper;
import sh.lilith.lilithchat.react.common.RNBlacklistManagerWrapper;
import sh.lilith.lilithchat.react.common.RNChatSelectCommandManagerWrapper;
import sh.lilith.lilithchat.react.common.RNConfigWrapper;
import sh.lilith.lilithchat.react.common.RNMsgQWrapper;
import sh.lilith.lilithchat.react.common.RNNotifierWrapper;
import sh.lilith.lilithchat.react.common.RNUIConfigManagerWrapper;
import sh.lilith.lilithchat.react.common.RNUserSessionWrapper;
import sh.lilith.lilithchat.react.common.RNUtils;
import sh.lilith.lilithchat.react.common.RNVibratorManagerWrapper;
import sh.lilith.lilithchat.react.common.ReactViewEmitter;
import sh.lilith.lilithchat.react.common.VibratorHelper;
import sh.lilith.lilithchat.react.common.VoiceRecordManager;
import sh.lilith.lilithchat.react.db.RNChatImageDAOWrapper;
import sh.lilith.lilithchat.react.db.RNChatMessageExtDAOWrapper;
import sh.lilith.lilithchat.react.db.RNChatMessageStorageManagerWrapper;
import sh.lilith.lilithchat.react.db.RNConversationListDAOWrapper;
import sh.lilith.lilithchat.react.db.RNGroupMemberAndAvatarManagerWrapper;
import sh.lilith.lilithchat.react.network.RNHttpCacheDataClientWrapper;
import sh.lilith.lilithchat.react.network.RNHttpDataClientWrapper;
import sh.lilith.lilithchat.react.network.RNHttpDataManagerWrapper;
import sh.lilith.lilithchat.react.network.RNIMBrokerWrapper;

/**
 * The chat's own JS modules. Creating them is the moment the React context exists, so the
 * native-to-JS emitters get it here too.
 */
public class LilithReactPackage implements ReactPackage {

    @Override
    public List<NativeModule> createNativeModules(ReactApplicationContext reactContext) {
        // The singletons receive the context before any module is constructed, so a module that
        // reaches one of them while being built already finds a context there.
        ReactViewEmitter.getInstance().setReactContext(reactContext);
        ChatMessageEmitter.getInstance().setReactContext(reactContext);
        OrientationEmitter.getInstance().setReactContext(reactContext);
        InputDialogManager.getInstance().setReactContext(reactContext);
        VoiceRecordManager.getInstance().setReactContext(reactContext);
        VibratorHelper.getInstance().setReactContext(reactContext);

        // Every module gets the same reactContext just given to the singletons. The list is a
        // mutable ArrayList rather than the fixed-size Arrays.asList view. React keys modules by
        // getName(), so two of these must not return the same name.
        return new ArrayList<NativeModule>(Arrays.asList(
                new RNConstants(reactContext),
                new RNVibratorManagerWrapper(reactContext),
                new RNAudioRecordManagerWrapper(reactContext),
                new RNUserSessionWrapper(reactContext),
                new RNChatSelectCommandManagerWrapper(reactContext),
                new RNBlacklistManagerWrapper(reactContext),
                new RNUIConfigManagerWrapper(reactContext),
                new RNConfigWrapper(reactContext),
                new RNMsgQWrapper(reactContext),
                new RNNotifierWrapper(reactContext),
                new RNUtils(reactContext),
                new RNHttpDataClientWrapper(reactContext),
                new RNHttpDataManagerWrapper(reactContext),
                new RNHttpCacheDataClientWrapper(reactContext),
                new RNIMBrokerWrapper(reactContext),
                new RNChatMessageExtDAOWrapper(reactContext),
                new RNChatImageDAOWrapper(reactContext),
                new RNChatMessageStorageManagerWrapper(reactContext),
                new RNConversationListDAOWrapper(reactContext),
                new RNGroupMemberAndAvatarManagerWrapper(reactContext),
                new RNOfficialInformStorageManagerWrapper(reactContext)));
    }

    @Override
    public List<ViewManager> createViewManagers(ReactApplicationContext reactContext) {
        // An empty mutable list: this package contributes no native views.
        return new ArrayList<>();
    }
}
