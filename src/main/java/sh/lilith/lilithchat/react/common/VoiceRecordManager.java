/*
 * A singleton that drives push-to-talk voice recording and voice-message playback for a React
 * Native screen. startRecording sends events, mutes the music stream and asks for storage and
 * microphone permission under request code 4001. A full grant starts the recorder on a background
 * ActionQueue, and onPrepared then starts a 60-second timer on the main thread. stopRecording uses
 * the time elapsed since that start to choose a stop path, and the recorder's encode and volume
 * callbacks come back through the main thread as events. init must run first, because it creates
 * the recorder and the permission checker that the other methods use.
 */
package sh.lilith.lilithchat.react.common;

import android.Manifest;
import android.app.Activity;
import android.content.Context;
import android.content.pm.PackageManager;
import android.media.AudioManager;
import android.os.Build;
import android.os.CountDownTimer;
import android.util.Pair;
import android.view.View;

import com.facebook.react.bridge.ReadableMap;
import com.facebook.react.bridge.WritableMap;
import com.facebook.react.modules.core.DeviceEventManagerModule;
import com.google.android.material.snackbar.Snackbar;

import java.io.File;
import java.lang.ref.SoftReference;

import sh.lilith.lilithchat.R;
import sh.lilith.lilithchat.activities.IPermissionCheck;
import sh.lilith.lilithchat.common.util.ToastHelper;
import sh.lilith.lilithchat.lib.executor.ActionQueue;
import sh.lilith.lilithchat.lib.executor.ThreadHelper;
import sh.lilith.lilithchat.lib.log.Logger;
import sh.lilith.lilithchat.lib.util.DensityUtils;
import sh.lilith.lilithchat.lib.util.FileUtils;
import sh.lilith.lilithchat.lib.voice.VoiceRecorder2;
import sh.lilith.lilithchat.pages.chat.voice.VoiceDownloader;
import sh.lilith.lilithchat.pages.chat.voice.VoicePlayHelper;
import sh.lilith.lilithchat.pojo.ChatMessage;
import sh.lilith.lilithchat.react.util.ReactMapFactory;
import sh.lilith.lilithchat.sdk.LocalizedStrings;

public class VoiceRecordManager extends ReactContextHolder implements IPermissionCheck, VoiceRecorder2.RecordListener {

    /**
     * Event type codes sent to JS in the "type" field of "LLCRNAudioRecordManagerListener" events.
     */
    public static final int EVENT_TYPE_REQUEST_PERMISSIONS = 1;
    public static final int EVENT_TYPE_INIT_SUCCESS = 2;
    public static final int EVENT_TYPE_PREPARE_FAILED = 3;
    public static final int EVENT_TYPE_RECORD_FINISHED = 4;
    public static final int EVENT_TYPE_RECORD_START = 5;
    public static final int EVENT_TYPE_ABORT = 6;
    public static final int EVENT_TYPE_VOLUME_CHANGE = 7;

    private static final int MAX_RECORD_DURATION = 60 * 1000;
    private static final VoiceRecordManager INSTANCE = new VoiceRecordManager();

    public static VoiceRecordManager getInstance() {
        return INSTANCE;
    }

    /**
     * Held softly, so get() may return null later; most users check for that before reading it.
     */
    private SoftReference<Context> contextRef;
    private IPermissionCheck.PermissionChecker permissionChecker;
    private ActionQueue actionQueue;
    private VoiceRecorder2 voiceRecorder;
    private String currentFilePath;
    private AudioManager audioManager;
    private RecordTimer recordTimer;
    /**
     * Zero means no timer is running. startTimer sets it after a successful prepare and stopTimer
     * clears it, so stopRecording reads zero as "recording never started".
     */
    private long recordStartTime = 0;
    private long recordDuration = 0;
    /**
     * Set by abortAndMarkSending; cleared by the queued stop runnables and by onEncodeFinished.
     * While it is true, startRecording refuses a new recording.
     */
    private boolean isSending = false;
    /**
     * Counts skipped volume callbacks so that only some of them reach JS.
     */
    private int volumeCounter = 0;

    /**
     * Each call builds a new recorder and checker; the previous checker is paused first so that
     * only the newest one listens for permission results.
     */
    public void init(Context context) {
        contextRef = new SoftReference<Context>(context);
        voiceRecorder = new VoiceRecorder2(this);
        if (contextRef != null && contextRef.get() != null) {
            audioManager = (AudioManager) contextRef.get().getSystemService(Context.AUDIO_SERVICE);
        }
        if (permissionChecker != null) {
            permissionChecker.pauseListen();
        }
        permissionChecker = new IPermissionCheck.PermissionChecker(this);
        permissionChecker.resumeListen();
    }

    public void startRecording() {
        // Recording stops here with a toast when no SD card is mounted, or while the previous
        // recording is still being sent.
        if (!FileUtils.isSdCardMounted()) {
            ToastHelper.showToast("插入SD卡后方可录音");
            return;
        }
        if (isSending) {
            ToastHelper.showToast("正在发送语音，请稍等...");
            return;
        }
        // 权限检查通过后自动初始化recorder
        sendEvent(EVENT_TYPE_REQUEST_PERMISSIONS, null);
        Logger.log("starting voice record ... ");

        // Playback is stopped and the music stream is muted before the permission request, so
        // nothing plays over the recording.
        VoicePlayHelper.getInstance()
                .stop();
        sendEvent(EVENT_TYPE_RECORD_START, null);

        muteStream();

        // Code 4001 is what the rationale and result callbacks below match on.
        permissionChecker.checkPermission(4001, new String[]{
                Manifest.permission.WRITE_EXTERNAL_STORAGE,
                Manifest.permission.RECORD_AUDIO});
    }

    /**
     * isMe marks a user-initiated stop. Any other caller discards the recording (the recorder's
     * stop(true)).
     */
    public void stopRecording(boolean isMe) {
        if (isMe) {
            // Zero here means the permission result or prepareRecorder has not started the timer
            // yet, so the recording is interrupted instead.
            if (recordStartTime == 0) {
                Logger.log("interrupt voice record ... ");
                interruptRecording();
                return;
            } else {
                Logger.log("end voice record ... ");
                // Example: start at 10,000 ms and stop at 10,700 ms gives 700, which is under
                // 1000; stopping at 11,500 ms gives 1,500.
                recordDuration = System.currentTimeMillis() - recordStartTime;
                // A press shorter than one second is discarded (the recorder's stop(true)), and
                // the JS side is told ABORT.
                if (recordDuration < 1000) {
                    finishRecording();
                    sendEvent(EVENT_TYPE_ABORT, null);
                } else {
                    // Held for a second or more: stop(false) keeps and encodes the recording, and
                    // isSending holds off a new one until onEncodeFinished.
                    abortAndMarkSending();
                }
            }
        } else {
            finishRecording();
        }
        // Clears recordStartTime, so a repeated stop call takes the interrupt branch.
        stopTimer();
    }

    /**
     * Plays the cached file for the message URL if it exists; otherwise it downloads to that path
     * and plays when the download completes. Progress and errors are ignored.
     */
    public void playVoice(ReadableMap msgMap) {
        final ChatMessage chatMessage = new ChatMessage();
        chatMessage.parse(msgMap);
        final String url = chatMessage.url;
        final String path = VoiceDownloader.getCachePath(contextRef.get(), url);
        final File file = new File(path);

        if (file.exists()) {
            VoicePlayHelper.getInstance()
                    .play(chatMessage, path);
        } else {
            VoiceDownloader.download(url, path, new VoiceDownloader.ProgressListener() {
                @Override
                public void onProgressUpdate(int percent) {

                }

                @Override
                public void onError() {
                }

                @Override
                public void onComplete() {
                    VoicePlayHelper.getInstance()
                            .play(chatMessage, path);
                }
            });
        }
    }

    public void stopPlaying() {
        VoicePlayHelper.getInstance()
                .stop();
    }

    public boolean isPlaying() {
        return VoicePlayHelper.getInstance()
                .isPlaying();
    }

    /**
     * The next getActionQueue call creates and starts a new queue.
     */
    public void releaseActionQueue() {
        if (actionQueue != null) {
            actionQueue.release();
            actionQueue = null;
        }
    }

    /**
     * The bridge map has no long or float setter, so Long and Float values are widened to double.
     * A value of any other type is left out of the payload.
     */
    public void sendEvent(int type, Object data) {
        if (!isContextActive()) return;
        WritableMap writableMap = ReactMapFactory.createMap();
        if (writableMap != null) {
            writableMap.putInt("type", type);
            if (data != null) {
                if (data instanceof WritableMap) {
                    writableMap.putMap("data", (WritableMap) data);
                } else if (data instanceof String) {
                    writableMap.putString("data", (String) data);
                } else if (data instanceof Integer) {
                    writableMap.putInt("data", (Integer) data);
                } else if (data instanceof Double) {
                    writableMap.putDouble("data", (Double) data);
                } else if (data instanceof Long) {
                    writableMap.putDouble("data", (Long) data);
                } else if (data instanceof Float) {
                    writableMap.putDouble("data", (Float) data);
                }
            }
        }
        this.reactContext.getJSModule(DeviceEventManagerModule.RCTDeviceEventEmitter.class)
                .emit("LLCRNAudioRecordManagerListener", writableMap);
    }

    /**
     * Preparation runs on the queue thread, after any stop runnables already queued; onPrepared
     * then moves the result to the main thread.
     */
    private void initRecorderAsync() {
        getActionQueue().enqueue(new Runnable() {
            @Override
            public void run() {
                final Pair<Boolean, String> result = prepareRecorder();
                onPrepared(result);
            }
        });
    }

    private void finishRecording() {
        // The stream is unmuted at once on the caller thread, while the recorder stop waits its
        // turn on the queue thread.
        unmuteStream();
        getActionQueue().enqueue(new Runnable() {
            @Override
            public void run() {
                isSending = false;
                // This path calls stop(true); discardRecording below calls stop(false).
                voiceRecorder.stop(true);
            }
        });
    }

    private void discardRecording() {
        unmuteStream();
        getActionQueue().enqueue(new Runnable() {
            @Override
            public void run() {
                isSending = false;
                voiceRecorder.stop(false);
            }
        });
    }

    /**
     * Runs on the queue thread. Microphone permission is checked again here, but the check is
     * skipped if the context has gone.
     */
    private Pair<Boolean, String> prepareRecorder() {
        if (contextRef != null && contextRef.get() != null && contextRef.get().checkCallingOrSelfPermission
                (Manifest.permission.RECORD_AUDIO) != PackageManager.PERMISSION_GRANTED) {
            return new Pair<Boolean, String>(false, LocalizedStrings.getString("record_tips_fail"));
        }
        currentFilePath = createFilePath();
        if (currentFilePath == null) {
            // On this path JS receives PREPARE_FAILED here without data, and again from onPrepared
            // with the message.
            sendEvent(EVENT_TYPE_PREPARE_FAILED, null);
            return new Pair<Boolean, String>(false, LocalizedStrings.getString("record_tips_fail"));
        }
        // INIT_SUCCESS is sent before start, so JS can still receive PREPARE_FAILED afterwards if
        // start returns false.
        sendEvent(EVENT_TYPE_INIT_SUCCESS, null);
        boolean status = voiceRecorder.start(true, currentFilePath);
        if (!status) {
            return new Pair<Boolean, String>(false, LocalizedStrings.getString("record_tips_fail"));
        }
        Logger.log("init voice recorder ok ... ");
        return new Pair<Boolean, String>(true, null);
    }

    /**
     * Success starts the 60-second timer, which also sets recordStartTime; failure sends the
     * message to JS and shows it as a toast.
     */
    private void onPrepared(final Pair<Boolean, String> result) {
        ThreadHelper.postOnMain(new Runnable() {
            @Override
            public void run() {
                if (result.first) {
                    startTimer();
                } else {
                    sendEvent(EVENT_TYPE_PREPARE_FAILED, result.second);
                    ToastHelper.showToast(result.second);
                }
            }
        });
    }

    /**
     * The recorder stop runs on the queue thread; only then does the main thread stop the timer
     * and send ABORT.
     */
    private void interruptRecording() {
        unmuteStream();
        getActionQueue().enqueue(new Runnable() {
            @Override
            public void run() {
                voiceRecorder.stop(true);
                ThreadHelper.postOnMain(new Runnable() {
                    @Override
                    public void run() {
                        stopTimer();
                        sendEvent(EVENT_TYPE_ABORT, null);
                    }
                });
            }
        });
    }

    /**
     * The flag is set on the caller thread after the stop has been queued.
     */
    private void abortAndMarkSending() {
        discardRecording();
        isSending = true;
    }

    /**
     * The music stream stays muted from startRecording until one of the stop paths unmutes it.
     */
    private void muteStream() {
        if (audioManager != null) {
            audioManager.setStreamMute(AudioManager.STREAM_MUSIC, true);
        }
    }

    private void unmuteStream() {
        if (audioManager != null) {
            audioManager.setStreamMute(AudioManager.STREAM_MUSIC, false);
        }
    }

    /**
     * Called by the recorder. A buffer of 100 or fewer counts as a failure (-1); otherwise the
     * length is read from the file, and onEncodeFinished treats it as milliseconds.
     */
    @Override
    public void onEncodeComplete(long bufferLength) {
        Logger.log("voice encode complete ... >>> " + bufferLength);
        final int encodedLength = bufferLength > 100 ? encodeFile() : -1;
        ThreadHelper.postOnMain(new Runnable() {
            @Override
            public void run() {
                onEncodeFinished(encodedLength);
            }
        });
    }

    @Override
    public void onRecordVolumeChange(final int volume) {
        // Only one callback in eleven is forwarded: calls 1 to 10 raise the counter to 10, and
        // call 11 resets it to 0 and sends the volume.
        if (volumeCounter < 10) {
            volumeCounter++;
            return;
        } else {
            volumeCounter = 0;
        }
        ThreadHelper.postOnMain(new Runnable() {
            @Override
            public void run() {
                sendEvent(EVENT_TYPE_VOLUME_CHANGE, volume);
            }
        });
    }

    private int encodeFile() {
        return VoicePlayHelper.getInstance()
                .getDuration(currentFilePath);
    }

    /**
     * Example: 1,499 ms rounds to 1 second; 62,400 ms rounds to 62, which is over the cap, so it
     * becomes 60; 400 ms rounds to 0 and is sent as ABORT.
     */
    private void onEncodeFinished(int length) {
        if (length == -1) {
            if (contextRef != null && contextRef.get() != null) {
                ToastHelper.showToast(LocalizedStrings.getString("record_tips_fail"));
            }
        } else {
            double round = length / 1000.0;
            int duration_in_second = (int) Math.round(round);
            if (duration_in_second * 1000 > MAX_RECORD_DURATION) {
                duration_in_second = 60;
            }
            if (duration_in_second == 0) {
                sendEvent(EVENT_TYPE_ABORT, null);
            } else {
                WritableMap writableMap = ReactMapFactory.createMap();
                if (writableMap != null) {
                    writableMap.putString("path", currentFilePath);
                    writableMap.putInt("duration", duration_in_second);
                    sendEvent(EVENT_TYPE_RECORD_FINISHED, writableMap);
                }
            }
        }
        // The state is reset on every outcome, so the next recording starts clean.
        currentFilePath = null;
        isSending = false;
        recordDuration = 0;
    }

    /**
     * Runs for MAX_RECORD_DURATION with one-second ticks that do nothing. When it finishes it only
     * records the duration; it does not stop the recorder.
     */
    private final class RecordTimer extends CountDownTimer {

        public RecordTimer(long millisInFuture, long countDownInterval) {
            super(millisInFuture, countDownInterval);
        }

        @Override
        public void onTick(long millisUntilFinished) {

        }

        @Override
        public void onFinish() {
            recordDuration = System.currentTimeMillis() - recordStartTime;
        }
    }

    //region ActionQueue

    private VoiceRecordManager() {
    }

    /**
     * Created lazily with a second null check inside the lock, so concurrent first callers start
     * only one queue. The lock is taken on the VoicePlayHelper class.
     */
    private ActionQueue getActionQueue() {
        if (actionQueue == null) {
            synchronized (VoicePlayHelper.class) {
                if (actionQueue == null) {
                    actionQueue = new ActionQueue("VoiceRecordActionQueue");
                    actionQueue.start();
                }
            }
        }
        return actionQueue;
    }

    //endregion

    //region utils

    protected String createFilePath() {
        // Names the file with the current time in milliseconds under cache/audlocal, and returns
        // null once the context is gone.
        if (contextRef != null && contextRef.get() != null) {
            return FileUtils.getDir(contextRef.get(), "cache/audlocal")
                    .getAbsolutePath() + File.separator + System.currentTimeMillis();
        }
        return null;
    }

    //endregion

    //region timer

    private void startTimer() {
        // Any earlier timer is cancelled first; recordStartTime is taken right after the new timer
        // starts.
        stopTimer();
        recordTimer = new RecordTimer(MAX_RECORD_DURATION, 1000L);
        recordTimer.start();
        recordStartTime = System.currentTimeMillis();
    }

    private void stopTimer() {
        if (recordTimer != null) {
            recordTimer.cancel();
            recordTimer = null;
        }
        recordStartTime = 0;
    }

    //endregion

    //region permission stuff

    @Override
    public Activity getOwnerActivity() {
        // Returns null when the context has gone or is not an Activity; the rationale methods
        // below call methods on the result directly.
        if (contextRef.get() instanceof Activity) {
            return (Activity) contextRef.get();
        }
        return null;
    }

    @Override
    public String onShowRationalDialog(int requestCode, String[] permissions) {
        String rationalText = null;
        // Picks an explanation by which permission is missing. Example: storage granted and
        // microphone denied gives the microphone text. It returns null for other codes, a null
        // permissions array or Android before M, and falls back to the general text when the
        // lookup is empty.
        if (requestCode == 4001) {
            if (permissions == null) {
                return rationalText;
            }
            if (Build.VERSION.SDK_INT < Build.VERSION_CODES.M) {
                return rationalText;
            }
            int storagePermission = getOwnerActivity().checkSelfPermission(Manifest
                    .permission.WRITE_EXTERNAL_STORAGE);
            int recordPermission = getOwnerActivity().checkSelfPermission(Manifest.permission.RECORD_AUDIO);
            if (storagePermission == PackageManager.PERMISSION_GRANTED && recordPermission == PackageManager.PERMISSION_DENIED) {
                rationalText = LocalizedStrings.getString("extension_menu_voice_msg_microphone_permission_explain");
            } else if (storagePermission == PackageManager.PERMISSION_DENIED && recordPermission == PackageManager.PERMISSION_GRANTED) {
                rationalText = LocalizedStrings.getString("extension_menu_voice_msg_storage_permission_explain");
            } else {
                rationalText = LocalizedStrings.getString("extension_menu_voice_msg_permission_explain");
            }
            if (rationalText == null || rationalText.length() == 0) {
                rationalText = LocalizedStrings.getString("extension_menu_voice_msg_permission_explain");
            }
        }
        return rationalText;
    }

    @Override
    public String onShowRationalTips(int requestCode, String[] permissions) {
        String rationalText = null;
        // The same choice for the request tips; here an empty lookup falls back to the storage
        // text.
        if (requestCode == 4001) {
            if (permissions == null) {
                return rationalText;
            }
            if (Build.VERSION.SDK_INT < Build.VERSION_CODES.M) {
                return rationalText;
            }
            int storagePermission = getOwnerActivity().checkSelfPermission(Manifest
                    .permission.WRITE_EXTERNAL_STORAGE);
            int recordPermission = getOwnerActivity().checkSelfPermission(Manifest.permission.RECORD_AUDIO);
            if (storagePermission == PackageManager.PERMISSION_DENIED && recordPermission == PackageManager.PERMISSION_GRANTED) {
                rationalText = LocalizedStrings.getString("extension_menu_storage_permission_request");
            } else if (recordPermission == PackageManager.PERMISSION_DENIED && storagePermission == PackageManager.PERMISSION_GRANTED) {
                rationalText = LocalizedStrings.getString("extension_menu_micphone_permission_request");
            } else {
                rationalText = LocalizedStrings.getString("extension_menu_microphone_and_storage_permission_request");
            }
            if (rationalText == null || rationalText.length() == 0) {
                rationalText = LocalizedStrings.getString("extension_menu_storage_permission_request");
            }
        }
        return rationalText;
    }

    @Override
    public String onShowRationalGuide(int requestCode, String[] permissions) {
        String rationalText = null;
        // Returns an empty string once both permissions are granted, and the guide text for
        // whichever permissions are still missing.
        if (requestCode == 4001) {
            if (permissions == null) {
                return rationalText;
            }
            if (Build.VERSION.SDK_INT < Build.VERSION_CODES.M) {
                return rationalText;
            }
            boolean hasStoragePermission = getOwnerActivity().checkSelfPermission(Manifest
                    .permission.WRITE_EXTERNAL_STORAGE) == PackageManager.PERMISSION_GRANTED;
            boolean hasAudioPermission = getOwnerActivity().checkSelfPermission(Manifest
                    .permission.RECORD_AUDIO) == PackageManager.PERMISSION_GRANTED;
            if (!hasStoragePermission && !hasAudioPermission) {
                rationalText = LocalizedStrings.getString("extension_menu_microphone_and_storage_permission_guide");
            } else if (!hasStoragePermission) {
                rationalText = LocalizedStrings.getString("extension_menu_storage_permission_guide");
            } else if (!hasAudioPermission) {
                rationalText = LocalizedStrings.getString("extension_menu_micphone_permission_guide");
            } else {
                rationalText = "";
            }
        }
        return rationalText;
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults, boolean
            canShowRequestPermissionRationale, boolean permissionSnackShowed) {
        if (requestCode == 4001) {
            boolean denied = false;
            // Only the permissions not yet allowed were asked (storage first, then audio): all of
            // them granted starts the recorder.
            boolean granted = grantResults.length > 0;
            // Example: [GRANTED, DENIED] leaves granted false. An empty array also counts as not
            // granted and is not marked as denied, so nothing happens.
            for (int result : grantResults) {
                granted = granted && result == PackageManager.PERMISSION_GRANTED;
            }
            if (granted) {
                initRecorderAsync();
            } else if ((grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_DENIED)
                    || (grantResults.length > 1 && grantResults[1] == PackageManager.PERMISSION_DENIED)) {
                denied = true;
            }
            if (denied) {
                // When no rationale can be shown, the tips snackbar appears only if the checker
                // has not shown one already. Otherwise the guide snackbar offers a settings
                // action, which opens settings under code 4002.
                if (!canShowRequestPermissionRationale) {
                    if (!permissionSnackShowed) {
                        final Snackbar snackbar = DensityUtils.makeSnackbar(getOwnerActivity(),
                                onShowRationalTips(requestCode, permissions));
                        snackbar.getView()
                                .setBackgroundColor(getOwnerActivity().getResources()
                                        .getColor(R.color.lilithchat_sdk_color_65));
                        snackbar.show();
                    }
                } else {
                    Snackbar snackbar = DensityUtils.makeSnackbar(getOwnerActivity(),
                            onShowRationalGuide(requestCode, permissions))
                            .setAction(LocalizedStrings.getString("settings"), new View.OnClickListener() {
                                @Override
                                public void onClick(View view) {
                                    if (permissionChecker != null) {
                                        permissionChecker.gotoSettings(4002);
                                    }
                                }
                            })
                            .setActionTextColor(getOwnerActivity().getResources()
                                    .getColor(R.color.lilithchat_sdk_snackbar_action_color_orange));
                    snackbar.getView()
                            .setBackgroundColor(getOwnerActivity().getResources()
                                    .getColor(R.color.lilithchat_sdk_color_65));
                    snackbar.show();
                }
            }
        }
    }

    //endregion
}
