/*
 * Forwards each JS call to the VoiceRecordManager singleton without keeping state of its own, so
 * recording and playback state lives there and is shared by every caller. Only isPlaying returns a
 * value to JS, by resolving its promise with the manager's current answer.
 */
package sh.lilith.lilithchat.react.common;

import com.facebook.react.bridge.Promise;
import com.facebook.react.bridge.ReactApplicationContext;
import com.facebook.react.bridge.ReactContextBaseJavaModule;
import com.facebook.react.bridge.ReactMethod;
import com.facebook.react.bridge.ReadableMap;

/**
 * Exposes voice recording and playback (VoiceRecordManager) to JavaScript as "LLCRNAudioRecordManager"; its events
 * come back as "LLCRNAudioRecordManagerListener".
 */
public class RNAudioRecordManagerWrapper extends ReactContextBaseJavaModule {
    public RNAudioRecordManagerWrapper(ReactApplicationContext reactContext) {
        super(reactContext);
    }

    @ReactMethod
    public void startRecording() {
        VoiceRecordManager.getInstance().startRecording();
    }

    @ReactMethod
    public void stopRecording(boolean isMe) {
        VoiceRecordManager.getInstance().stopRecording(isMe);
    }

    @ReactMethod
    public void playVoice(ReadableMap message) {
        VoiceRecordManager.getInstance().playVoice(message);
    }

    @ReactMethod
    public void stopPlaying() {
        VoiceRecordManager.getInstance().stopPlaying();
    }

    @ReactMethod
    public void isPlaying(Promise promise) {
        // The promise always resolves and never rejects, since the value is read synchronously
        // from the singleton.
        promise.resolve(VoiceRecordManager.getInstance().isPlaying());
    }

    @Override
    public String getName() {
        // JavaScript looks this module up by this name, so changing it breaks every JS caller.
        return "LLCRNAudioRecordManager";
    }
}
