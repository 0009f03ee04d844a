/*
 * Persists one log entry as a row of the chat_logger table and lets it cross process boundaries as
 * a Parcelable. ReportBuilder gathers stored LogItems and builds one JSON report whose content
 * array holds each item's text parsed as JSON. It also exposes the row ids of the same items, so
 * the caller can delete them after a successful upload.
 */
package sh.lilith.lilithchat.sdk.logger;

import android.content.Context;
import android.os.Parcel;
import android.os.Parcelable;
import android.text.TextUtils;

import com.activeandroid.Model;
import com.activeandroid.annotation.Column;
import com.activeandroid.annotation.Table;

import java.lang.ref.WeakReference;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import sh.lilith.lilithchat.jni.HostConfig;
import sh.lilith.lilithchat.jni.LilithChatInternal;
import sh.lilith.lilithchat.lib.util.DeviceUtil;
import sh.lilith.lilithchat.common.util.SdkPrefs;
import sh.lilith.lilithchat.sdk.SdkSettings;

@Table(name = "chat_logger")
public class LogItem extends Model implements Parcelable {
    @Column(name ="timestamp")
    private long timeStamp;
    @Column(name = "text")
    private String text;
    @Column(name = "type")
    private int type;

    public LogItem() {
    }

    /**
     * Reads fields in the order writeToParcel writes them: type, timestamp, text; changing one
     * order without the other corrupts parceled items. The Model row id is not parceled.
     */
    private LogItem(Parcel in) {
        this.type = in.readInt();
        this.timeStamp = in.readLong();
        this.text = in.readString();
    }

    public void setTimeStamp(long timeStamp) {
        this.timeStamp = timeStamp;
    }

    public String getText() {
        return text;
    }

    public void setText(String text) {
        this.text = text;
    }

    public void setType(int type) {
        this.type = type;
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        dest.writeInt(this.type);
        dest.writeLong(this.timeStamp);
        dest.writeString(text);
    }

    public static final Creator<LogItem> CREATOR = new Creator<LogItem>() {
        @Override
        public LogItem createFromParcel(Parcel in) {
            return new LogItem(in);
        }

        @Override
        public LogItem[] newArray(int size) {
            return new LogItem[size];
        }
    };

    @Override
    public int describeContents() {
        return 0;
    }

    public static class ReportBuilder {
        /**
         * Wrapped in a synchronized list, so single calls such as addAll and isEmpty hold its
         * lock.
         */
        private final List<LogItem> items = Collections.synchronizedList(new ArrayList<LogItem>());
        /**
         * Held weakly so the builder does not keep the Context alive; once it is cleared, the
         * context-dependent report fields are simply left out.
         */
        private WeakReference<Context> contextRef = null;

        public ReportBuilder(Context context) {
            contextRef = new WeakReference<>(context);
        }

        /**
         * Null or empty input is ignored; returns this so calls can be chained.
         */
        public ReportBuilder addItems(List<LogItem> arrays) {
            if (arrays != null && !arrays.isEmpty()) {
                this.items.addAll(arrays);
            }
            return this;
        }

        /**
         * Returns null when no items were added. Keys from commonParams go in first, so a fixed
         * key written afterwards, such as version or os_type, replaces a common parameter of the
         * same name.
         */
        public JSONObject buildReport(Map<String, String> commonParams) {
            if (this.items.isEmpty()) {
                return null;
            }
            JSONObject post = new JSONObject();
            try {
                if (commonParams != null && !commonParams.isEmpty()) {
                    for (String name : commonParams.keySet()) {
                        post.put(name, commonParams.get(name));
                    }
                }
                post.put("version", 1);
                post.put("game_id", SdkSettings.getInstance().getUserId());
                post.put("idfa", "");
                post.put("os_type", "android");
                post.put("os_version", LogDeviceInfo.getOsVersion());
                post.put("device_model", LogDeviceInfo.getDeviceModel());
                post.put("client_type", "game");
                post.put("env_id", HostConfig.getInstance().getHost());
                post.put("access_type", HostConfig.getInstance().getPort());
                Context context = null;
                if (contextRef != null) {
                    context = contextRef.get();
                }
                if (context != null) {
                    post.put("package_name", context.getPackageName());
                    post.put("app_version", LogDeviceInfo.getAppVersion(context));
                    post.put("android_id", DeviceUtil.getAndroidId(context));
                    post.put("google_aid", LilithChatInternal.getGoogleAid());
                    post.put("lang", LogDeviceInfo.getLanguage(context));
                    post.put("app_id", SdkPrefs.getAppId(context));
                }

                JSONArray array = new JSONArray();
                // Texts already added to the array, used to skip duplicates.
                Set<String> recordSet = new HashSet<>();
                // An item is kept only if its text is non-empty, not seen before and parses as a
                // JSON object; identical texts are sent once, and text that fails to parse is
                // dropped after its stack trace is printed.
                for (LogItem item : items) {
                    if (item == null) {
                        continue;
                    }
                    String text = item.getText();
                    if (!TextUtils.isEmpty(text) && !recordSet.contains(text)) {
                        try {
                            JSONObject text2Json = new JSONObject(text);
                            array.put(text2Json);
                            recordSet.add(text);
                        } catch (JSONException e) {
                            e.printStackTrace();
                        }
                    }
                }
                post.put("content", array);
            } catch (Exception e) {
                e.printStackTrace();
            }
            return post;
        }

        /**
         * Returns null when empty. Ids come from every non-null item, including ones skipped from
         * content as empty, duplicate or unparseable, so deleting these ids removes those entries
         * too.
         */
        public Set<Long> getIds() {
            if (items.isEmpty()) {
                return null;
            }
            Set<Long> ids = new HashSet<>();
            for (LogItem item : items) {
                if (item != null) {
                    ids.add(item.getId());
                }
            }
            return ids;
        }
    }
}
