/*
 * Holds one video record with the shared video fields plus download progress counters, like and
 * unlike values, a pair of number strings and usage and flag ints, all as mutable state behind
 * plain getters and setters. It is Serializable with a fixed serialVersionUID, and the static
 * PS_VIDEOS string, initialized to its own name, is shared by all instances and left out of the
 * serialized form. No method derives one field from another, so keeping related fields consistent,
 * such as written bytes against total size, is up to the code that sets them.
 */
package com.miletec.Entitys;

import java.io.Serializable;
import java.util.List;

public class VideoEntity implements Serializable {
	private static final long serialVersionUID = 441138863994260540L;
	public static String PS_VIDEOS = "PS_VIDEOS";
	
	
	
	private int videoId;
	/**
	 * Null until set; the stored reference is returned directly, so the caller and this object
	 * share the same list.
	 */
	private List<LabelEntity> videoLabelList;
	private String videoTitle;
	private String videoType;
	/**
	 * An int with no named values in this class; new objects start at 0.
	 */
	private int flag;

	private int videoWidth;

	private int videoHeight;

	private String videoPathVideo;

	private String videoPathImage;
	/**
	 * 跳转路径
	 */
	private String videoGotoUrl;
	/**
	 * 跳转图片
	 */
	private String videoGotoImage;
	/**
	 * 保存时间
	 */
	private long videoOperateTime;
	/**
	 * 下载情况
	 */
	private int videoDownload;
	/**
	 * 本地路径
	 */
	private String videoLocalPathVideo;
	/**
	 * 本地封面路径
	 */
	private String videoLocalPathImage;
	private String videoLocalPathGotoImage;
	/**
	 * Stored as an int rather than a boolean, so any value can be set; it is 0 on a new object.
	 */
	private int videoIsUsed;
	
	
	/**
	 * The two longs are set independently with no cross-check, and both start at 0 on a new
	 * object, so a caller dividing written bytes by total size, for example 524288 / 1048576
	 * giving one half, must first handle a total of 0.
	 */
	private long videoBytesWritten;
	private long videoTotalSize;
	
	/***喜欢*/
	private int like;
	/****不喜欢*/
	private int unlike;
	/**
	 * Both number strings are kept as plain text with no format check, and either may be null
	 * until set.
	 */
	private String numberFrom;
	private String numberTo;
	
	
	public int getFlag() {
		return flag;
	}
	public void setFlag(int flag) {
		this.flag = flag;
	}
	public String getNumberTo() {
		return numberTo;
	}
	public void setNumberTo(String numberTo) {
		this.numberTo = numberTo;
	}
	public String getNumberFrom() {
		return numberFrom;
	}
	public void setNumberFrom(String numberFrom) {
		this.numberFrom = numberFrom;
	}
	public int getLike() {
		return like;
	}
	public void setLike(int like) {
		this.like = like;
	}
	public int getUnlike() {
		return unlike;
	}
	public void setUnlike(int unlike) {
		this.unlike = unlike;
	}
	public List<LabelEntity> getVideoLabelList() {
		return videoLabelList;
	}
	public void setVideoLabelList(List<LabelEntity> videoLabelList) {
		this.videoLabelList = videoLabelList;
	}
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
	public int getVideoIsUsed() {
		return videoIsUsed;
	}
	public void setVideoIsUsed(int videoIsUsed) {
		this.videoIsUsed = videoIsUsed;
	}
	public String getVideoLocalPathGotoImage() {
		return videoLocalPathGotoImage;
	}
	public void setVideoLocalPathGotoImage(String videoLocalPathGotoImage) {
		this.videoLocalPathGotoImage = videoLocalPathGotoImage;
	}
	public long getVideoBytesWritten() {
		return videoBytesWritten;
	}
	public void setVideoBytesWritten(long videoBytesWritten) {
		this.videoBytesWritten = videoBytesWritten;
	}
	public long getVideoTotalSize() {
		return videoTotalSize;
	}
	public void setVideoTotalSize(long videoTotalSize) {
		this.videoTotalSize = videoTotalSize;
	}
	
	
	
}
