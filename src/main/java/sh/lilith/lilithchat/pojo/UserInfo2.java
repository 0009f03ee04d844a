/*
 * Public profile of one user, handed to the React Native side by toWritableMap, which copies the
 * fields into a bridge map and adds nested bubble and guild maps only when present. Identity rests
 * on uid plus nickname. settingFlags starts with a fixed set of bits that includes the
 * temp-session bit.
 */
package sh.lilith.lilithchat.pojo;

import com.facebook.react.bridge.WritableMap;

import java.io.Serializable;

import sh.lilith.lilithchat.react.ReactConvertible;
import sh.lilith.lilithchat.react.util.ReactMapFactory;

/**
 * 用户公共信息
 */
public class UserInfo2 implements Serializable, Cloneable, ReactConvertible {

	public long uid;//用户id

	public String nickname;//用户nickname
	public String avatarUrl;//用户头像url
	public String avatarFrameUrl;//用户头像框url
	public String badgeUrl;
	public BubbleConfig bubbleConfigs;

	public int vipLevel;
	public String subTitleList;
	public GuildInfo guild;//用户俱乐部信息
	public long lastTimeStamp = 0;
	public int textSize = 1;
	public boolean showGiftRedPoint;
	public String emblem;
	public String gameExtra;

	//业务相关的设置
	public int settingFlags = 0;

	@Override
	public boolean equals(Object o) {
		if (this == o) return true;
		if (!(o instanceof UserInfo2)) return false;

		UserInfo2 other = (UserInfo2) o;
		if (this.uid != other.uid) {
			return false;
		}

		if (this.nickname != null) {
			return this.nickname.equals(other.nickname);
		}

		return this.nickname == null && other.nickname == null;
	}

	@Override
	public int hashCode() {
		// Computed in long and then cast, which keeps the low 32 bits; uid 2 with a null nickname
		// gives 62.
		long code = uid;

		code *= 31;

		if (null != nickname) {
			code += nickname.hashCode();
		}

		return (int) code;
	}

	//是否是临时会话的标记
	public boolean isTempSession() {
		// New instances pass this check, since the constructor sets 0x400.
		return (this.settingFlags & 0x400) > 0;
	}

	public UserInfo2() {
		//默认的设置标记
		settingFlags |= 0x1;
		settingFlags |= 0x2;
		settingFlags |= 0x4;
		settingFlags |= 0x10;
		settingFlags |= 0x400;
	}

	@Override
	public Object clone() {
		return copy();
	}

	/**
	 * Object.clone copies fields shallowly, so the copy shares its guild and bubbleConfigs objects
	 * with the original.
	 */
	public UserInfo2 copy() {
		try {
			return (UserInfo2) super.clone();
		} catch (CloneNotSupportedException e) {
			// This should not be possible since we implement Cloneable.
			e.printStackTrace();
			return null;
		}
	}

	@Override
	public WritableMap toWritableMap() {
		WritableMap wm = null;
		// An exception leaves the map partly filled, or null if createMap itself throws.
		try {
			wm = ReactMapFactory.createMap();
			// Bridge maps have no long type; a double holds a uid exactly up to 2^53.
			wm.putDouble("uid", this.uid);
			wm.putString("nickname", this.nickname);
			wm.putString("avatarUrl", this.avatarUrl);
			wm.putString("avatarFrameUrl", this.avatarFrameUrl);
			wm.putString("badgeUrl", this.badgeUrl);
			wm.putInt("settingFlags", this.settingFlags);
			if (this.bubbleConfigs != null) {
				wm.putMap("bubbleConfigs", this.bubbleConfigs.toWritableMap());
			}

			if (this.guild != null) {
				wm.putMap("guild", this.guild.toWritableMap());
			}

			wm.putInt("vipLevel", this.vipLevel);
			wm.putString("subTitleList", this.subTitleList);
			wm.putDouble("lastTimeStamp", this.lastTimeStamp);
			wm.putBoolean("isShowGiftRedPoint", showGiftRedPoint);
			wm.putInt("textSize", this.textSize);
			wm.putBoolean("tempSessionState", this.isTempSession());
			wm.putString("gameExtra", this.gameExtra);
			wm.putString("emblem", this.emblem);
		} catch (Exception e) {
			e.printStackTrace();
		}
		return wm;
	}
}
