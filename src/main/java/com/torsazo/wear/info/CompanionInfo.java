/*
 * Serializable bundle of device identity and account profile fields; every value, including
 * height, weight and birthday, is held as a string.
 */
package com.torsazo.wear.info;

import java.io.Serializable;

public class CompanionInfo implements Serializable {
	public String deviceId;
	public String systemVersion;
	public String model;

	// account
	public String accountId;
	public String phoneNumber;
	public String sessionId;
	public String nickName;
	public String sex;
	public String height;
	public String weight;
	public String birthday;
}
