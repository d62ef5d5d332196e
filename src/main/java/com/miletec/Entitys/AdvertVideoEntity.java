/*
 * Holds one advert video record as plain mutable state: ids, size, remote and local paths, a jump
 * target, a date and time window and a priority, each read and written through a matching getter
 * and setter with no checks. The class is Serializable with a fixed serialVersionUID, so its
 * instance fields form its serialized state, while the static PS_ADVERTVIDEOS string is not part
 * of it. Nothing is computed or validated, so any range or ordering rules for these values are
 * left to the callers.
 */
package com.miletec.Entitys;

import java.io.Serializable;
import java.util.List;

public class AdvertVideoEntity implements Serializable {
	/**
	 * Pinning the serialVersionUID keeps earlier serialized instances readable after changes that
	 * Java serialization treats as compatible; changing this number makes them fail to
	 * deserialize.
	 */
	private static final long serialVersionUID = -5213775292437537255L;
	/**
	 * This PS_ constant has no initializer, unlike those of the sibling entity classes, so it
	 * reads as null until some code assigns it; being static and non-final, one value is shared by
	 * every instance and can be overwritten from anywhere.
	 */
	public static String PS_ADVERTVIDEOS;
	/**
	 * 主键Id
	 */
	private int videoId;
	/**
	 * Stored as given with no range check, and 0 on a new object, like every other int field here.
	 */
	private int videoPriority;
	
	/**
	 * Starts as null, not as an empty list; the setter stores the caller's reference and the
	 * getter returns it directly, so later changes to that list show up here.
	 */
	private List<LabelEntity> videoLabelList;
	/**
	 * 视频标题
	 */
	private String videoTitle;
	private String videoType;
	/**
	 * 视频宽度
	 */
	private int videoWidth;
	/**
	 * 视频高度
	 */
	private int videoHeight;
	/**
	 * 视频路径
	 */
	private String videoPathVideo;
	/**
	 * 封面路径
	 */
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
	 * The start and end of the date and time window are kept as unparsed strings, so no format is
	 * enforced here and nothing checks that a start comes before its end.
	 */
	private String videoDateStart;
	private String videoDateEnd;
	private String videoTimeStart;
	private String videoTimeEnd;
	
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
	public String getVideoDateStart() {
		return videoDateStart;
	}
	public void setVideoDateStart(String videoDateStart) {
		this.videoDateStart = videoDateStart;
	}
	public String getVideoDateEnd() {
		return videoDateEnd;
	}
	public void setVideoDateEnd(String videoDateEnd) {
		this.videoDateEnd = videoDateEnd;
	}
	public String getVideoTimeStart() {
		return videoTimeStart;
	}
	public void setVideoTimeStart(String videoTimeStart) {
		this.videoTimeStart = videoTimeStart;
	}
	public String getVideoTimeEnd() {
		return videoTimeEnd;
	}
	public void setVideoTimeEnd(String videoTimeEnd) {
		this.videoTimeEnd = videoTimeEnd;
	}
	public int getVideoPriority() {
		return videoPriority;
	}
	public void setVideoPriority(int videoPriority) {
		this.videoPriority = videoPriority;
	}
	
	
	
}
