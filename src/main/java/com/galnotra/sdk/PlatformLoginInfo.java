/*
 * Holds a third-party platform user id and token together with the User they belong to.
 * RegisterHandler fills one in after registration and passes it to the account store.
 */
package com.galnotra.sdk;

import com.galnotra.sdk.base.model.User;

import java.io.Serializable;

/**
 * 第三方登录用户信息
 */
public class PlatformLoginInfo implements Serializable{
	/**
	 * Stays 0 until setPlatformId is called.
	 */
	public long platformId; // 平台登录的用户id

	public String platformToken; // 平台登录保存用户凭证
	
	/**
	 * Written out when an instance is serialized, so serialization succeeds only if the User
	 * object is itself serializable.
	 */
	public User user;
	
	public PlatformLoginInfo(User user){
		this.user = user;
	}

	/**
	 * 获取平台登录的id
	 * 
	 * @return 第三方用户登录账号id
	 */
	public long getPlatformId() {
		return platformId;
	}

	/**
	 * 设置平台登录id
	 */
	public void setPlatformId(long platformId) {
		this.platformId = platformId;
	}
	
	/**
	 * 设置平台登录保存user信息
	 */
	public void setUser(User user) {
		this.user = user;
	}

	/**
	 * 设置平台登录凭证
	 */
	public void setPlatformToken(String token) {
		this.platformToken = token;
	}

	/**
	 * 获取平台验证token
	 * 
	 * @return 第三方用户登录凭证
	 */
	public String getPlatformToken() {
		return platformToken;
	}
	
	/**
	 * Lilith User
	 * 
	 * @return 第三方用户登录账号user信息
	 */
	public User getUser() {
		return user;
	}

	@Override
	public String toString() {
		return "{user=" + user + ", platformID=" + platformId
				+ ", platformToken='" + platformToken + "\'}";
	}
	
}
