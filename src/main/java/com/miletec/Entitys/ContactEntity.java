/*
 * Serializable record linking a contact's phone number to a video id; the number starts empty and
 * the id at 0 until set.
 */
package com.miletec.Entitys;

import java.io.Serializable;

/**
 * 联系人专属来电视频
 */
public class ContactEntity implements Serializable {
	private static final long serialVersionUID = 7391846205538127406L;
	public static String PS_CONTACTS = "PS_CONTACTS";
	private String contactPhone = "";
	/**
	 * An int field, so it reads 0 until setContactVideoId is called.
	 */
	private int contactVideoId;

	public String getContactPhone() {
		return contactPhone;
	}
	public void setContactPhone(String contactPhone) {
		this.contactPhone = contactPhone;
	}
	public int getContactVideoId() {
		return contactVideoId;
	}
	public void setContactVideoId(int contactVideoId) {
		this.contactVideoId = contactVideoId;
	}
}
