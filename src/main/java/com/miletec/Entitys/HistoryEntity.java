/*
 * Pairs a history text entry with a long videoOperateTime value in a serializable record, read and
 * written through plain accessors.
 */
package com.miletec.Entitys;

import java.io.Serializable;

/**
 * 历史记录辅助类
 */
public class HistoryEntity implements Serializable {
	private static final long serialVersionUID = 6586106171353710388L;
	public static String PS_HISTORY = "PS_HISTORY";
	private String text;
	private long videoOperateTime;
	
	public long getVideoOperateTime() {
		return videoOperateTime;
	}
	public void setVideoOperateTime(long videoOperateTime) {
		this.videoOperateTime = videoOperateTime;
	}
	public String getText() {
		return text;
	}
	public void setText(String text) {
		this.text = text;
	}
	
	
	
	
}
