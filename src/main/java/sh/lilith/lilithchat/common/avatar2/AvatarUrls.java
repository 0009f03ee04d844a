/*
 * Walks the member ids in order, looks each one up in UserInfoCache and joins the usable avatar
 * urls with commas, stopping once four have been added.
 */
package sh.lilith.lilithchat.common.avatar2;

import java.util.List;

import sh.lilith.lilithchat.common.db.UserInfoCache;
import sh.lilith.lilithchat.pojo.UserBasicInfo;

/**
 * A group's avatar: the avatar urls of its first four members, comma separated, in member order.
 * Members whose info is not cached yet are skipped.
 */
public final class AvatarUrls {

    private static final int MAX_MEMBERS = 4;

    private AvatarUrls() {
    }

    public static String buildAvatarUrls(List<Long> uids) {
        StringBuilder sb = new StringBuilder();
        int n = 0;
        for (Long uid : uids) {
            // The cap counts added urls, not ids seen: with ids a to f where a has no cached url,
            // the result is b,c,d,e. An empty list gives an empty string.
            if (n >= MAX_MEMBERS)
                break;
            UserBasicInfo info = uid == null ? null : UserInfoCache.getInstance().getUserInfo(uid);
            if (info == null || info.avatarUrl == null || info.avatarUrl.isEmpty())
                continue;
            if (sb.length() > 0)
                sb.append(',');
            sb.append(info.avatarUrl);
            n++;
        }
        return sb.toString();
    }
}
