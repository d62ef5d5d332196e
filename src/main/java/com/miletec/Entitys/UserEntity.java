/*
 * Serializable user profile: id, phone, name and description as strings that start empty, plus a
 * sex code that starts at -1 for unknown.
 */
package com.miletec.Entitys;

import java.io.Serializable;

/**
 * 用户信息
 */
public class UserEntity implements Serializable {
	private static final long serialVersionUID = 3120473829574150124L;
	public static String PS_USERS = "PS_USERS";
	/**
	 * The id is a string, not a number, and starts empty until setUserId is called.
	 */
	private String userId = "";
	private String userPhone = "";
	private String userName = "";
	private String userDescribe = "";
	/**
	 * -1 unknown, 0 female, 1 male.
	 */
	private int userSex = -1;

	public String getUserId() {
		return userId;
	}
	public void setUserId(String userId) {
		this.userId = userId;
	}
	public String getUserPhone() {
		return userPhone;
	}
	public void setUserPhone(String userPhone) {
		this.userPhone = userPhone;
	}
	public String getUserName() {
		return userName;
	}
	public void setUserName(String userName) {
		this.userName = userName;
	}
	public String getUserDescribe() {
		return userDescribe;
	}
	public void setUserDescribe(String userDescribe) {
		this.userDescribe = userDescribe;
	}
	public int getUserSex() {
		return userSex;
	}
	public void setUserSex(int userSex) {
		// Stores any int given; nothing here limits it to -1, 0 or 1.
		this.userSex = userSex;
	}
}
