/*
 * Starts and stops playback of a mass message's voice file when its bubble is tapped. Every bubble
 * shares one static MediaPlayer and a static reference to the listener that started it. The shared
 * VoicePlayClickListener.isPlaying flag and the activity's playMsgId mark what is playing.
 * stopPlayVoice restores the icon, clears that shared state and refreshes the adapter so the rows
 * redraw.
 */
package com.garlalin.doctor.listener;

import android.graphics.drawable.AnimationDrawable;
import android.media.AudioManager;
import android.media.MediaPlayer;
import android.view.View;
import android.widget.ImageView;
import android.widget.Toast;

import com.garlalin.doctor.R;
import com.garlalin.doctor.activity.MassChatActivity;
import com.garlalin.doctor.adapter.GroupMessageAdapter;
import com.garlalin.doctor.bean.GroupMessageInfo;

import java.io.File;

/**
 * Plays the local audio of a mass message. Tapping the clip that is playing stops it; tapping
 * another one stops the current clip and starts the new one.
 */
public class GroupVoicePlayClickListener implements View.OnClickListener {

	/**
	 * Shared by every instance; null when nothing has been started or after a release.
	 */
	private static MediaPlayer mediaPlayer;
	/**
	 * The listener whose clip is playing, so a tap on another bubble can stop it and restore that
	 * bubble's own icon.
	 */
	private static GroupVoicePlayClickListener current;

	private final GroupMessageInfo message;
	private final ImageView iv;
	private final GroupMessageAdapter adapter;
	private final MassChatActivity activity;
	/**
	 * Set only when the playing icon turns out to be an animation.
	 */
	private AnimationDrawable voiceAnimation;

	public GroupVoicePlayClickListener(GroupMessageInfo message, ImageView iv,
			GroupMessageAdapter adapter, MassChatActivity activity) {
		this.message = message;
		this.iv = iv;
		this.adapter = adapter;
		this.activity = activity;
	}

	@Override
	public void onClick(View v) {
		if (VoicePlayClickListener.isPlaying && current != null) {
			// Compared before stopping, because stopPlayVoice resets playMsgId to 0.
			boolean same = activity.playMsgId == message.getMsgId();
			current.stopPlayVoice();
			if (same) {
				return;
			}
		}
		playVoice(message.getFilePath());
	}

	private void playVoice(String filePath) {
		if (filePath == null || !new File(filePath).exists()) {
			Toast.makeText(activity, "语音文件不存在", Toast.LENGTH_SHORT).show();
			return;
		}
		mediaPlayer = new MediaPlayer();
		mediaPlayer.setAudioStreamType(AudioManager.STREAM_MUSIC);
		try {
			mediaPlayer.setDataSource(filePath);
			mediaPlayer.prepare();
			// Completion runs stopPlayVoice on this instance, so this bubble's icon is restored.
			mediaPlayer.setOnCompletionListener(new MediaPlayer.OnCompletionListener() {
				@Override
				public void onCompletion(MediaPlayer mp) {
					stopPlayVoice();
				}
			});
			// The shared state is set only after prepare succeeds, so a missing or unreadable file
			// leaves it untouched.
			current = this;
			VoicePlayClickListener.isPlaying = true;
			activity.playMsgId = message.getMsgId();
			mediaPlayer.start();
			iv.setImageResource(R.drawable.voice_to_icon);
			if (iv.getDrawable() instanceof AnimationDrawable) {
				voiceAnimation = (AnimationDrawable) iv.getDrawable();
				voiceAnimation.start();
			}
		} catch (Exception e) {
			e.printStackTrace();
			// The player is released and the flag cleared, so the next tap does not try to stop a
			// clip that never played.
			releasePlayer();
			VoicePlayClickListener.isPlaying = false;
		}
	}

	private void stopPlayVoice() {
		if (voiceAnimation != null) {
			voiceAnimation.stop();
			voiceAnimation = null;
		}
		iv.setImageResource(R.drawable.chatto_voice_playing);
		releasePlayer();
		VoicePlayClickListener.isPlaying = false;
		activity.playMsgId = 0;
		current = null;
		// Redraws every row, so a reused view showing this message drops its playing state.
		adapter.notifyDataSetChanged();
	}

	private static void releasePlayer() {
		if (mediaPlayer != null) {
			try {
				// stop throws IllegalStateException in some player states; it is caught so that
				// release still runs.
				mediaPlayer.stop();
			} catch (IllegalStateException e) {
				e.printStackTrace();
			}
			mediaPlayer.release();
			mediaPlayer = null;
		}
	}
}
