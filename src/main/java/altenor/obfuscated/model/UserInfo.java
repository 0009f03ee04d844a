/*
 * A mutable user record (id, name, email and free-form JSON properties) that can be sent in a
 * Parcel. getSessionKey takes a snapshot of the current fields for queued work. The Parcel form
 * writes the four values as strings in a fixed order, and CREATOR reads them back in that same
 * order.
 */
package altenor.obfuscated.model;

import android.os.Parcel;
import android.os.Parcelable;

import org.json.JSONException;
import org.json.JSONObject;

public class UserInfo implements Parcelable {
    private String userId;
    private String name;
    private String email;
    /**
     * Written to a Parcel as its JSON text and parsed back on read.
     */
    private JSONObject properties;

    public UserInfo(String userId, String name, String email, JSONObject properties) {
        this.userId = userId;
        this.name = name;
        this.email = email;
        this.properties = properties;
    }

    public String getUserId() {
        return userId;
    }

    public void setUserId(String userId) {
        this.userId = userId;
    }

    public String getName() {
        return name;
    }

    public void setName(String name) {
        this.name = name;
    }

    public String getEmail() {
        return email;
    }

    public void setEmail(String email) {
        this.email = email;
    }

    public JSONObject getProperties() {
        return properties;
    }

    public void setProperties(JSONObject properties) {
        this.properties = properties;
    }

    /**
     * What the poller syncs: a copy of the user as it is now, so later changes don't alter a
     * queued sync.
     */
    public UserInfo getSessionKey() {
        // The copy gets its own field slots, so setters on the original don't reach it. properties
        // is passed as the same JSONObject reference.
        return new UserInfo(userId, name, email, properties);
    }

    @Override
    public int describeContents() {
        return 0;
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        dest.writeString(userId);
        dest.writeString(name);
        dest.writeString(email);
        // A null properties object is written as a null string, which the reader turns back into
        // null.
        dest.writeString(properties == null ? null : properties.toString());
    }

    public static final Creator<UserInfo> CREATOR = new Creator<UserInfo>() {
        @Override
        public UserInfo createFromParcel(Parcel in) {
            // The reads must match the write order in writeToParcel exactly; changing one side
            // alone shifts every field.
            String userId = in.readString();
            String name = in.readString();
            String email = in.readString();
            String properties = in.readString();
            JSONObject json = null;
            if (properties != null) {
                try {
                    json = new JSONObject(properties);
                } catch (JSONException e) {
                    e.printStackTrace();
                }
            }
            return new UserInfo(userId, name, email, json);
        }

        @Override
        public UserInfo[] newArray(int size) {
            return new UserInfo[size];
        }
    };
}
