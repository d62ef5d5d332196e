/*
 * Serializable label with an int id, 0 until set, and a name that starts empty rather than null.
 */
package com.miletec.Entitys;

import java.io.Serializable;

/**
 * 标签
 */
public class LabelEntity implements Serializable {
	/**
	 * Explicit serial id, so serialized labels keep matching this class.
	 */
	private static final long serialVersionUID = -4215730917263340581L;
	public static String PS_LABELS = "PS_LABELS";
	private int labelId;
	private String labelName = "";

	public int getLabelId() {
		return labelId;
	}
	public void setLabelId(int labelId) {
		this.labelId = labelId;
	}
	public String getLabelName() {
		return labelName;
	}
	public void setLabelName(String labelName) {
		this.labelName = labelName;
	}
}
