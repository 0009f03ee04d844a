/*
 * Turns a server JSON sync reply into a MessageSync that holds a channel id, a hash, a refresh
 * interval and a list of Inform messages. Each Inform carries a parsed MessageContent and its own
 * entry as raw JSON. The JSONObject constructor does all the parsing in one pass and fills the
 * fields through the public setters. Inform derives display text and a numeric type code from its
 * content type string, and orders messages by create time. Equality in both nested types compares
 * a field only when this side holds a value.
 */
package sh.lilith.lilithchat.pojo;

import android.text.TextUtils;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONObject;

import sh.lilith.lilithchat.sdk.LocalizedStrings;

public class MessageSync {

    private int channelId;
    private String hash;
    private int refreshInterval;
    private List<Inform> messages;

    public MessageSync() {
    }

    /**
     * Any exception inside the try stops parsing, such as a list entry that is not an object or a
     * content string that is not a JSON object. In that case channelId, hash and refreshInterval
     * keep the values already set, and messages stays null because setMessages runs only after the
     * loop. A null or empty object leaves every field at its default.
     */
    public MessageSync(JSONObject jo) {
        if (jo != null && jo.length() != 0) {
            try {
                // A missing channel_id or refresh_interval becomes optInt's 0, so a reply lacking
                // both makes isEmpty return true.
                setChannelId(jo.optInt("channel_id"));
                setHash(jo.optString("hash"));
                setRefreshInterval(jo.optInt("refresh_interval"));
                List<Inform> messageList = new ArrayList<Inform>();
                JSONArray list = jo.optJSONArray("list");
                if (list != null) {
                    // The server sends the newest first; read from last to first, the list is oldest
                    // first, as its readers expect (the latest is the last).
                    for (int i = list.length() - 1; i >= 0; i--) {
                        JSONObject msg = list.optJSONObject(i);
                        Inform message = new Inform();
                        message.setId(msg.optInt("id"));
                        message.setContentType(msg.optString("content_type"));
                        // content arrives as a JSON string nested inside the entry, so it is
                        // parsed a second time here.
                        JSONObject content = new JSONObject(msg.optString("content"));
                        MessageContent messageContent = new MessageContent();
                        messageContent.setTitle(content.optString("title"));
                        messageContent.setBody(content.optString("body"));
                        messageContent.setLink(content.optString("link"));
                        messageContent.setThumb(content.optString("thumb"));
                        message.setContent(messageContent);
                        message.setCreateTime(msg.optLong("create_time"));
                        // Holds the whole entry as text, including keys not copied into fields.
                        message.setRawJson(msg.toString());
                        messageList.add(message);
                    }
                }
                setMessages(messageList);
            } catch (Exception e) {
                e.printStackTrace();
            }
        }
    }

    public int getChannelId() {
        return channelId;
    }

    public void setChannelId(int channelId) {
        this.channelId = channelId;
    }

    public String getHash() {
        return hash;
    }

    public void setHash(String hash) {
        this.hash = hash;
    }

    public int getRefreshInterval() {
        return refreshInterval;
    }

    public void setRefreshInterval(int refreshInterval) {
        this.refreshInterval = refreshInterval;
    }

    public List<Inform> getMessages() {
        return messages;
    }

    public void setMessages(List<Inform> messages) {
        this.messages = messages;
    }

    /**
     * True only when both channelId and refreshInterval are 0, as after the no-arg constructor or
     * a null or empty reply; hash and messages are not checked.
     */
    public boolean isEmpty() {
        return this.channelId == 0 && this.refreshInterval == 0;
    }

    /**
     * Raw Comparable: compareTo casts its argument, so comparing with anything but an Inform
     * throws ClassCastException.
     */
    public static class Inform implements Comparable {
        private long id;
        private String contentType;
        private MessageContent content;
        private long createTime;
        private String rawJson;

        @Override
        public int compareTo(Object another) {
            // Sorting with this puts the oldest first; equal create times compare as 0 whatever
            // the ids.
            return compareByCreateTime((MessageSync.Inform) another);
        }

        public long getId() {
            return id;
        }

        public void setId(long id) {
            this.id = id;
        }

        public void setContentType(String contentType) {
            this.contentType = contentType;
        }

        public void setContent(MessageContent content) {
            this.content = content;
        }

        public long getCreateTime() {
            return createTime;
        }

        public void setCreateTime(long createTime) {
            this.createTime = createTime;
        }

        /**
         * A card titled News gives "[News]"; the char joins by string concatenation because the
         * other operand is a String. Text or card with null content falls through to the unknown
         * notice, while any other type with content returns its body.
         */
        public String getDisplayText() {
            if ("text".equals(contentType)) {
                if (content != null) return content.body;
            } else if ("card".equals(contentType)) {
                if (content != null) return '[' + content.title + ']';
            } else if ("picture".equals(contentType)) {
                return LocalizedStrings.getString("photo");
            } else if ("voice".equals(contentType)) {
                return LocalizedStrings.getString("voice");
            } else if ("custom_emotion".equals(contentType)) {
                return LocalizedStrings.getString("conversation_sub_title_sticker");
            } else if (content != null) {
                return content.body;
            }

            return LocalizedStrings.getString("unknown_message_type_notice");
        }

        public long getCreateTimeMillis() {
            // Treats createTime as seconds, so 1500 becomes 1500000 ms.
            return createTime * 1000L;
        }

        /**
         * These codes equal the ChatMessageContentType values in RNConstants: text 1, voice 2,
         * picture 3, card 10 (ShareGameCard), custom_emotion 11. Unknown types fall back to 1,
         * like text.
         */
        public int getMsgType() {
            if ("text".equals(contentType)) {
                return 1;
            } else if ("card".equals(contentType)) {
                return 10;
            } else if ("picture".equals(contentType)) {
                return 3;
            } else if ("voice".equals(contentType)) {
                return 2;
            } else if ("custom_emotion".equals(contentType)) {
                return 11;
            } else {
                return 1;
            }
        }

        public String getRawJson() {
            return rawJson;
        }

        public void setRawJson(String rawJson) {
            this.rawJson = rawJson;
        }

        @Override
        public boolean equals(Object o) {
            if (this == o) return true;
            // The getClass check rejects subclasses, unlike instanceof.
            if (o == null || getClass() != o.getClass()) return false;

            Inform that = (Inform) o;
            boolean isEqual = this.id == that.id;
            // contentType and content are compared only when this side has them, so an empty
            // contentType or null content here matches any value in the other object; id and
            // createTime are always compared.
            if (isEqual && !TextUtils.isEmpty(contentType)) {
                isEqual = contentType.equals(that.contentType);
            }
            if (isEqual && content != null) {
                isEqual = content.equals(that.content);
            }
            if (isEqual) {
                isEqual = this.createTime == that.createTime;
            }
            return isEqual;
        }

        @Override
        public int hashCode() {
            int result = 17;
            result = 31 * result + Long.valueOf(id).hashCode();
            // Null and empty contentType both add 0.
            result = 31 * result + (TextUtils.isEmpty(contentType) ? 0 : contentType.hashCode());
            result = 31 * result + (content != null ? content.hashCode() : 0);
            result = 31 * result + Long.valueOf(createTime).hashCode();
            return result;
        }

        // Compare msg
        public int compareByCreateTime(Inform message) {
            // Long.compare returns the sign directly, with no subtraction that could overflow.
            return Long.compare(this.getCreateTime(), message.getCreateTime());
        }
    }


    public static class MessageContent {
        private String title;
        private String body;
        private String thumb;
        private int sortOrder;
        private String link;

        public void setTitle(String title) {
            this.title = title;
        }

        public void setBody(String body) {
            this.body = body;
        }

        public void setThumb(String thumb) {
            this.thumb = thumb;
        }

        public void setLink(String link) {
            this.link = link;
        }

        @Override
        public boolean equals(Object o) {
            if (this == o) return true;
            if (o == null || getClass() != o.getClass()) return false;

            MessageContent that = (MessageContent) o;
            boolean isEqual = true;
            // Each string field is compared only when this side's value is non-empty, so an empty
            // title here matches any title in that.
            if (!TextUtils.isEmpty(title)) {
                isEqual = title.equals(that.title);
            }
            if (isEqual && !TextUtils.isEmpty(body)) {
                isEqual = body.equals(that.body);
            }
            if (isEqual && !TextUtils.isEmpty(thumb)) {
                isEqual = thumb.equals(that.thumb);
            }
            if (isEqual) {
                isEqual = this.sortOrder == that.sortOrder;
            }
            if (isEqual && !TextUtils.isEmpty(link)) {
                isEqual = link.equals(that.link);
            }
            return isEqual;
        }

        @Override
        public int hashCode() {
            int result = 17;
            result = 31 * result + (TextUtils.isEmpty(title) ? 0 : title.hashCode());
            result = 31 * result + (TextUtils.isEmpty(body) ? 0 : body.hashCode());
            result = 31 * result + (TextUtils.isEmpty(thumb) ? 0 : thumb.hashCode());
            result = 31 * result + sortOrder;
            result = 31 * result + (TextUtils.isEmpty(link) ? 0 : link.hashCode());
            return result;
        }
    }

}
