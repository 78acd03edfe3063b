package com.garlalin.doctor;

import android.app.Application;

import com.hyphenate.chat.EMClient;
import com.hyphenate.chat.EMOptions;

/**
 * The application: starts the IM client and its listeners, and holds the screen in front.
 */
public class GarlalinDoctorApplication extends Application {

	private static GarlalinDoctorApplication instance;

	/**
	 * The screen in front; each screen sets itself when it is created and resumed.
	 */
	private ActivityHandlerInterface ahi;

	public static GarlalinDoctorApplication getInstance() {
		return instance;
	}

	@Override
	public void onCreate() {
		super.onCreate();
		instance = this;
		// SplashActivity asks the IM client whether a user is still logged in, so it is set up
		// before any screen starts.
		EMClient.getInstance().init(this, new EMOptions());
		ApplicationHelper.getInstance().init(this);
	}

	public void setAhi(ActivityHandlerInterface ahi) {
		this.ahi = ahi;
	}

	public ActivityHandlerInterface getAhi() {
		return ahi;
	}
}
