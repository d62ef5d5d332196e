/*
 * Holds one call video record with the same video fields as the advert video entity except its
 * date and time window, plus a play count, all kept as mutable state behind plain getters and
 * setters. It is Serializable under a fixed serialVersionUID, and the static PS_CALLVIDEOS string,
 * initialized to its own name, sits outside the serialized state and is shared by all instances.
 */
package com.miletec.Entitys;

import java.io.Serializable;
import java.util.List;

public class CallVideoEntity implements Serializable {
	private static final long serialVersionUID = -8522532704976980441L;
	/**
	 * Public and non-final, so any code can reassign this shared value; its initial value is
	 * simply the field's own name.
	 */
	public static String PS_CALLVIDEOS = "PS_CALLVIDEOS";
	
	
	
	private int videoId;
	/**
	 * Null until setVideoLabelList is called; the list reference is stored and returned as is,
	 * without a copy.
	 */
	private List<LabelEntity> videoLabelList;
	private String videoTitle;
	private String videoType;
	private int videoWidth;
	private int videoHeight;
	private String videoPathVideo;
	private String videoPathImage;
	private String videoGotoUrl;
	private String videoGotoImage;
	private long videoOperateTime;
	/**
	 * An int status with no named constants in this class; its meaning comes from whichever code
	 * writes it, and a new object starts at 0.
	 */
	private int videoDownload;
	private String videoLocalPathVideo;
	private String videoLocalPathImage;
	private String videoLocalPathGotoImage;
	/**
	 * Nothing in this class increments the count; it changes only through setVideoPlayCount and
	 * starts at 0 on a new object.
	 */
	private int videoPlayCount;
	/**
	 * Stored with no range check, so negative values are kept as they are.
	 */
	private int videoPriority;

	
	public int getVideoPriority() {
		return videoPriority;
	}
	public void setVideoPriority(int videoPriority) {
		this.videoPriority = videoPriority;
	}
	public int getVideoPlayCount() {
		return videoPlayCount;
	}
	public void setVideoPlayCount(int videoPlayCount) {
		this.videoPlayCount = videoPlayCount;
	}
	public List<LabelEntity> getVideoLabelList() {
		return videoLabelList;
	}
	public void setVideoLabelList(List<LabelEntity> videoLabelList) {
		this.videoLabelList = videoLabelList;
	}
	
	/****** get&set method  ******/
	
	public int getVideoId() {
		return videoId;
	}
	public void setVideoId(int videoId) {
		this.videoId = videoId;
	}
	public String getVideoTitle() {
		return videoTitle;
	}
	public String getVideoType() {
		return videoType;
	}
	public void setVideoType(String videoType) {
		this.videoType = videoType;
	}
	public void setVideoTitle(String videoTitle) {
		this.videoTitle = videoTitle;
	}
	
	public int getVideoWidth() {
		return videoWidth;
	}
	public void setVideoWidth(int videoWidth) {
		this.videoWidth = videoWidth;
	}
	public int getVideoHeight() {
		return videoHeight;
	}
	public void setVideoHeight(int videoHeight) {
		this.videoHeight = videoHeight;
	}
	public String getVideoPathVideo() {
		return videoPathVideo;
	}
	public void setVideoPathVideo(String videoPathVideo) {
		this.videoPathVideo = videoPathVideo;
	}
	public String getVideoPathImage() {
		return videoPathImage;
	}
	public void setVideoPathImage(String videoPathImage) {
		this.videoPathImage = videoPathImage;
	}
	public String getVideoGotoUrl() {
		return videoGotoUrl;
	}
	public void setVideoGotoUrl(String videoGotoUrl) {
		this.videoGotoUrl = videoGotoUrl;
	}
	public String getVideoGotoImage() {
		return videoGotoImage;
	}
	public void setVideoGotoImage(String videoGotoImage) {
		this.videoGotoImage = videoGotoImage;
	}
	public long getVideoOperateTime() {
		return videoOperateTime;
	}
	public void setVideoOperateTime(long videoOperateTime) {
		this.videoOperateTime = videoOperateTime;
	}
	public int getVideoDownload() {
		return videoDownload;
	}
	public void setVideoDownload(int videoDownload) {
		this.videoDownload = videoDownload;
	}
	public String getVideoLocalPathVideo() {
		return videoLocalPathVideo;
	}
	public void setVideoLocalPathVideo(String videoLocalPathVideo) {
		this.videoLocalPathVideo = videoLocalPathVideo;
	}
	public String getVideoLocalPathImage() {
		return videoLocalPathImage;
	}
	public void setVideoLocalPathImage(String videoLocalPathImage) {
		this.videoLocalPathImage = videoLocalPathImage;
	}
	public String getVideoLocalPathGotoImage() {
		return videoLocalPathGotoImage;
	}
	public void setVideoLocalPathGotoImage(String videoLocalPathGotoImage) {
		this.videoLocalPathGotoImage = videoLocalPathGotoImage;
	}
	

	
	
}
