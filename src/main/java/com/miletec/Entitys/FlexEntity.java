/*
 * Carries one flex item as an id, a name, a picture path and a target URL, set and read through
 * plain accessors and serializable under a fixed serialVersionUID.
 */
package com.miletec.Entitys;

import java.io.Serializable;

public class FlexEntity implements Serializable {
	/**
	 * Has no initializer, so it is null until assigned, and as a static field it is never part of
	 * the serialized form.
	 */
	public static String PS_FLEXS;
	private static final long serialVersionUID = -7861072025450381004L;
	private int flexId;
	private String flexName;
	private String flexPicturePath;
	private String flexGoToUrl;
	public int getFlexId() {
		return flexId;
	}
	public void setFlexId(int flexId) {
		this.flexId = flexId;
	}
	public String getFlexName() {
		return flexName;
	}
	public void setFlexName(String flexName) {
		this.flexName = flexName;
	}
	public String getFlexPicturePath() {
		return flexPicturePath;
	}
	public void setFlexPicturePath(String flexPicturePath) {
		this.flexPicturePath = flexPicturePath;
	}
	public String getFlexGoToUrl() {
		return flexGoToUrl;
	}
	public void setFlexGoToUrl(String flexGoToUrl) {
		this.flexGoToUrl = flexGoToUrl;
	}
	
	
	
	
}
