/*
 * Lazily created singleton whose methods do nothing: the setters and event methods such as onText,
 * onData, onIds and syncRange ignore their arguments, the lifecycle calls init, start, stop,
 * release and reset have empty bodies, and every query from isEnabled to isConnected returns
 * false.
 */
package sh.lilith.lilithchat.callback;

import android.content.Context;

import java.util.List;

public class ChatCallbacks {
    private ChatCallbacks() {
    }

    public static ChatCallbacks getInstance() {
        return Holder.INSTANCE;
    }

    public void setFlag(boolean flag) {

    }

    public void setLevel(int level) {

    }

    public void setCount(int count) {

    }

    public void onText(String text) {

    }

    public void onData(String type, byte[] data) {

    }

    public void onIds(int[] ids) {

    }

    public void setFlagFor(boolean flag, String type) {

    }

    public void setCountFor(boolean flag, String type) {

    }

    public void syncRange(int maxId, List<Long> timestamp, int age, List<Long> types) {

    }

    public void setEnabledFor(boolean enabled, String type) {

    }

    public void setEnabled(boolean enabled) {

    }

    public void setState(int state) {

    }

    public boolean isEnabled() {
        return false;
    }

    public boolean isReady() {
        return false;
    }

    public boolean isOpen() {
        return false;
    }

    public boolean isBusy() {
        return false;
    }

    public boolean isConnected() {
        return false;
    }

    public void reset() {

    }

    public void init(Context context) {

    }

    public void start() {

    }

    public void stop() {

    }

    public void release() {

    }

    /**
     * Holder idiom: INSTANCE is built when getInstance first loads this class, and class
     * initialization runs only once, so all callers share one object.
     */
    private static class Holder {
        public static final ChatCallbacks INSTANCE = new ChatCallbacks();
    }
}
