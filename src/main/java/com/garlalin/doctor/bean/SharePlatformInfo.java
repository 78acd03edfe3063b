/*
 * Immutable share target built once through the constructor, holding a platform name, an int icon,
 * and activity, package and app names; activityName has no getter.
 */
package com.garlalin.doctor.bean;

public class SharePlatformInfo {

	private String platform_name;
	private int icon;
	private String activityName;
	private String packageName;
	private String appName;

	public SharePlatformInfo(String platform_name, int icon, String activityName, String packageName, String appName) {
		this.platform_name = platform_name;
		this.icon = icon;
		this.activityName = activityName;
		this.packageName = packageName;
		this.appName = appName;
	}

	public String getPlatform_name() {
		return platform_name;
	}

	public int getIcon() {
		return icon;
	}

	public String getPackageName() {
		return packageName;
	}

	public String getAppName() {
		return appName;
	}
}
