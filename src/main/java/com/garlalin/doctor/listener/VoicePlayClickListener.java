package com.garlalin.doctor.listener;

/**
 * Voice playback of chat messages.
 */
public class VoicePlayClickListener {

	/**
	 * True while any voice clip of the app is playing.
	 */
	public static boolean isPlaying = false;
}
