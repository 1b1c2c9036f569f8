/*
 * Serializable speech recognition settings. model is read from Build.MODEL on whichever device
 * creates the object. The defaults are band mode "wb", quality 8 and sample rate 16000.
 */
package com.torsazo.wear.voicesearch;

import android.os.Build;

import java.io.Serializable;

public class SpeechParam implements Serializable {

	public String startMode;       //表示语音识别触发方式
	public String triggerType;     //表示语音识别目的
	public String watchBuild;      //表示手表 build
	public String watchDeviceId;   //表示手表 DeviceId
	public int versionCode;       //表示app versionCode


	public String model = Build.MODEL;
	public String bandMode = "wb";
	public int quality = 8;
	public int sampleRate = 16000;



}
