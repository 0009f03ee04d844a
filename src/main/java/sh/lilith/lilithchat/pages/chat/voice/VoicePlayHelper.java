/*
 * Plays one voice message at a time through a lazily created singleton, coordinating audio focus
 * and notifying listeners of start, completion, stop and errors. play stops any current clip,
 * records the message and path, requests transient focus and only then builds and starts a
 * MediaPlayer; completion, stop and failure each release the player, abandon focus and clear the
 * current message and path. useCallStream switches playback to the notification stream, which also
 * mutes the music stream while a clip plays, until stop() resets it.
 */
package sh.lilith.lilithchat.pages.chat.voice;

import android.content.Context;
import android.media.AudioManager;
import android.media.MediaPlayer;
import android.os.Build;

import java.io.IOException;
import java.lang.ref.SoftReference;
import java.util.ArrayList;

import sh.lilith.lilithchat.jni.LilithChatInternal;
import sh.lilith.lilithchat.pojo.ChatMessage;
import sh.lilith.lilithchat.providers.SDKFileProvider;

public class VoicePlayHelper implements AudioManager.OnAudioFocusChangeListener, MediaPlayer.OnCompletionListener {

    public interface VoicePlayListener {
        void onStart(final int duration);

        void onComplete(ChatMessage message, String path);

        void onFocusStop(ChatMessage message, String path);

        void onError(String error);
    }


    /**
     * Listeners are held softly and can be cleared by the garbage collector; every notification
     * loop skips cleared entries.
     */
    private ArrayList<SoftReference<VoicePlayListener>> listeners;
    private AudioManager audioManager;
    private MediaPlayer player;
    private ChatMessage currentMessage = null;
    private String currentPath;

    private int streamType = AudioManager.STREAM_MUSIC; // default

    private static VoicePlayHelper instance;

    public static VoicePlayHelper getInstance() {
        if (instance == null) {
            instance = new VoicePlayHelper();
        }
        return instance;
    }

    /**
     * The audio manager is fetched only if the app context exists when the singleton is created;
     * otherwise it stays null and every play ends as a focus failure.
     */
    private VoicePlayHelper() {
        listeners = new ArrayList<SoftReference<VoicePlayListener>>();
        if (LilithChatInternal.getAppContext() != null) {
            audioManager = (AudioManager) LilithChatInternal.getAppContext().getSystemService(Context.AUDIO_SERVICE);
        }
    }


    /**
     * Music is muted only while playing on another stream; on the default music stream this does
     * nothing.
     */
    private void muteStream() {
        if (streamType != AudioManager.STREAM_MUSIC) {
            if (audioManager != null) {
                audioManager.setStreamMute(AudioManager.STREAM_MUSIC, true);
            }
        }
    }

    private void unmuteStream() {
        if (streamType != AudioManager.STREAM_MUSIC) {
            if (audioManager != null) {
                audioManager.setStreamMute(AudioManager.STREAM_MUSIC, false);
            }
        }
    }

    public boolean isPlaying() {
        return player != null && player.isPlaying();
    }

    /**
     * Returns this for chaining, e.g. getInstance().useCallStream().play(msg, path); the choice
     * survives the internal stop inside play and is reset only by stop().
     */
    public VoicePlayHelper useCallStream() {
        streamType = AudioManager.STREAM_NOTIFICATION;

        return this;
    }

    public void play(ChatMessage message, String url) {
        // 如果之前有语音在播放,先停止
        if (currentPath != null) {
            // Passing false keeps a stream chosen by useCallStream; this stop also sends
            // onFocusStop for the old message before the new one is recorded.
            stopPlayback(false);
        }

        currentMessage = message;
        currentPath = url;

        // res stays 0 without an audio manager, which differs from AUDIOFOCUS_REQUEST_GRANTED, so
        // playback is reported as a focus failure.
        int res = 0;
        if (audioManager != null) {
            res = audioManager.requestAudioFocus(this, streamType, AudioManager.AUDIOFOCUS_GAIN_TRANSIENT_MAY_DUCK);
        }
        handleFocusResult(res);
    }

    private void handleFocusResult(int result) {
        if (result == AudioManager.AUDIOFOCUS_REQUEST_GRANTED) {
            startPlayback();
        } else {
            notifyFocusFailed();
        }
    }

    private void notifyFocusFailed() {
        for (SoftReference<VoicePlayListener> listenerRef : listeners) {
            if (listenerRef != null && listenerRef.get() != null) {
                listenerRef.get().onError("fail to focus audio");
            }
        }
        if (audioManager != null) {
            audioManager.abandonAudioFocus(this);
        }
    }

    private void startPlayback() {
        // Muting comes before the player is built; a failure undoes it in onPlaybackFailed.
        muteStream();

        player = startPlayer(currentPath);
        if (player == null) {
            onPlaybackFailed();
            return;
        }
        // The prepared player's duration, in milliseconds, is passed to each onStart.
        int duration = player.getDuration();
        for (SoftReference<VoicePlayListener> listenerRef : listeners) {
            if (listenerRef != null && listenerRef.get() != null) {
                listenerRef.get().onStart(duration);
            }
        }
    }

    private void onPlaybackFailed() {
        currentMessage = null;
        currentPath = null;
        if (audioManager != null) {
            audioManager.abandonAudioFocus(VoicePlayHelper.this);
        }
        unmuteStream();

        for (SoftReference<VoicePlayListener> listenerRef : listeners) {
            if (listenerRef != null && listenerRef.get() != null) {
                listenerRef.get().onError("Media player run execption");
            }
        }
    }

    private MediaPlayer createPlayer(String path) throws IOException {
        return createPlayerWithStream(path, streamType);
    }

    private MediaPlayer createPlayerWithStream(String path, int streamType) throws IOException {
        MediaPlayer mp = new MediaPlayer();
        mp.setAudioStreamType(streamType);
        // From Android N the file is given as a content URI from the SDK's file provider instead
        // of a raw path.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.N) {
            Context context = LilithChatInternal.getAppContext();
            mp.setDataSource(context, SDKFileProvider.getUriForFile(context, path));
        } else {
            mp.setDataSource(path);
        }

        // prepare is synchronous, so the calling thread waits until the source is ready.
        mp.prepare();
        return mp;
    }

    /**
     * Builds a throwaway player on the music stream only to read the length; returns -1 if the
     * file cannot be opened or prepared, and the player is always released.
     */
    public int getDuration(String url) {
        MediaPlayer mp = null;
        int result = -1;
        try {
            mp = createPlayerWithStream(url, AudioManager.STREAM_MUSIC);
            result = mp.getDuration();
        } catch (Exception e) {
            e.printStackTrace();
        } finally {
            if (mp != null) {
                mp.release();
            }
        }
        return result;
    }

    private MediaPlayer startPlayer(String pathname) {
        MediaPlayer player = null;
        try {
            player = createPlayer(pathname);
            player.setOnCompletionListener(this);
            player.start();
        } catch (Exception e) {
            e.printStackTrace();
            // Any failure yields null, which startPlayback reports through onPlaybackFailed.
            player = null;
        }
        return player;
    }

    @Override
    public void onCompletion(MediaPlayer mp) {
        mp.reset();
        mp.release();
        // The finished player is released either way; the field is cleared only when it still
        // refers to that player.
        if (player != null && player.equals(mp)) {
            player = null;
        }
        if (audioManager != null) {
            audioManager.abandonAudioFocus(this);
        }
        unmuteStream();

        // Message and path are copied before listeners run and cleared afterwards, so each
        // onComplete sees the finished clip.
        ChatMessage message = currentMessage;
        String path = currentPath;

        for (SoftReference<VoicePlayListener> listenerRef : listeners) {
            if (listenerRef != null && listenerRef.get() != null) {
                listenerRef.get().onComplete(message, path);
            }
        }
        currentMessage = null;
        currentPath = null;
    }


    @Override
    public void onAudioFocusChange(int focusChange) {
        // do nth
    }

    public void stop() {
        stopPlayback(true);
    }

    /**
     * needReset false, used by play, keeps the stream type; true, used by stop, returns it to
     * music. Listeners get onFocusStop even when nothing was playing, with whatever message and
     * path are current, null if none.
     */
    private void stopPlayback(boolean needReset) {
        if (player != null) {
            player.stop();
            player.reset();
            player.release();
            player = null;
        }
        if (audioManager != null) {
            audioManager.abandonAudioFocus(this);
        }
        unmuteStream();
        if (needReset) {
            if (streamType != AudioManager.STREAM_MUSIC) {
                streamType = AudioManager.STREAM_MUSIC;
            }
        }
        for (SoftReference<VoicePlayListener> listenerRef : listeners) {
            if (listenerRef != null && listenerRef.get() != null) {
                listenerRef.get().onFocusStop(currentMessage, currentPath);
            }
        }
        currentMessage = null;
        currentPath = null;
    }
}
