/*
 * Keeps a set of settings as int fields: switch states, the current lock-screen video id, a ring
 * mode and a volume, each exposed by a plain getter and setter. The values are stored exactly as
 * given, so which number means on for a switch, and the valid volume range, are fixed by the
 * callers rather than here.
 */
package com.miletec.Entitys;

import java.io.Serializable;

public class SettingEntity implements Serializable {
	private static final long serialVersionUID = 7551900500992069864L;
	/**
	 * Static and initialized to its own name; it is not serialized along with the settings values.
	 */
	public static String PS_SETTING = "PS_SETTING";

	/** 推送开关 */
	private int settingPushModel;
	/**锁屏开关*/
	private int settingDisModel;
	/**显示开关*/
	private int settingPsModel;
	/**wifi开关*/
	private int settingWifi;
	/**当前锁屏 videoId*/
	private int settingVideoId;
	/** 铃声模式 */
	private int settingRingModel;
	/**
	 * Stored without clamping, so any int passes through unchanged, negative values included.
	 */
	private int settingVolume;
	
	
	
	public int getSettingRingModel() {
		return settingRingModel;
	}
	public void setSettingRingModel(int settingRingModel) {
		this.settingRingModel = settingRingModel;
	}
	public int getSettingVolume() {
		return settingVolume;
	}
	public void setSettingVolume(int settingVolume) {
		this.settingVolume = settingVolume;
	}
	public int getSettingVideoId() {
		return settingVideoId;
	}
	public void setSettingVideoId(int settingVideoId) {
		this.settingVideoId = settingVideoId;
	}
	public int getSettingPsModel() {
		return settingPsModel;
	}
	public void setSettingPsModel(int settingPsModel) {
		this.settingPsModel = settingPsModel;
	}
	public int getSettingWifi() {
		return settingWifi;
	}
	public void setSettingWifi(int settingWifi) {
		this.settingWifi = settingWifi;
	}
	public int getSettingDisModel() {
		return settingDisModel;
	}
	public void setSettingDisModel(int settingDisModel) {
		this.settingDisModel = settingDisModel;
	}
	public int getSettingPushModel() {
		return settingPushModel;
	}
	public void setSettingPushModel(int settingPushModel) {
		this.settingPushModel = settingPushModel;
	}
	
	
	
}
