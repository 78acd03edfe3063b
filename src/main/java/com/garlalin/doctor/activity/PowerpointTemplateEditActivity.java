/*
 * Lets the user page through the slides passed in the launching intent, record a voice track for
 * each slide, and upload it. Selecting a gallery item sets currentSubTempId and restores that
 * slide's controls from its VoiceInfo row in VoiceDBHelper. The start/pause button records AMR
 * segments through MediaRecorder and collects their paths in bufferRecordlist. The end button
 * merges the segments into one file and saves a row with is_upload 0. Upload splits that file into
 * 512 KB pieces, calls init_audio, posts the pieces from a thread pool, polls endUploadSize every
 * second and calls complete_audio once every piece is counted; on failure, refreshViewHandler
 * messages 1 and 2 cancel the upload and restore the panels.
 */
package com.garlalin.doctor.activity;

import android.annotation.SuppressLint;
import android.app.AlertDialog;
import android.content.Intent;
import android.media.MediaPlayer;
import android.media.MediaRecorder;
import android.os.Bundle;
import android.os.Environment;
import android.os.Handler;
import android.os.Message;
import android.view.KeyEvent;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.Window;
import android.view.WindowManager;
import android.view.animation.AlphaAnimation;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.widget.AdapterView;
import android.widget.Button;
import android.widget.FrameLayout;
import android.widget.ImageSwitcher;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.Toast;
import android.widget.ViewSwitcher;

import com.garlalin.doctor.BaseActivity;
import com.garlalin.doctor.R;
import com.garlalin.doctor.adapter.TemplateEditGalleryAdapter;
import com.garlalin.doctor.bean.PowerpointTemplateInfo;
import com.garlalin.doctor.bean.VideoTutorialInfo;
import com.garlalin.doctor.bean.VoiceInfo;
import com.garlalin.doctor.config.ConstHttpProp;
import com.garlalin.doctor.database.VoiceDBHelper;
import com.garlalin.doctor.http.HttpError;
import com.garlalin.doctor.http.HttpResult;
import com.garlalin.doctor.http.HttpSetting;
import com.garlalin.doctor.http.HttpState;
import com.garlalin.doctor.http.HttpTask;
import com.garlalin.doctor.log.Log;
import com.garlalin.doctor.tool.CommonUtils;
import com.garlalin.doctor.tool.DateUtil;
import com.garlalin.doctor.tool.FileService;
import com.garlalin.doctor.tool.ImageControlHelp;
import com.garlalin.doctor.tool.JSONObjectProxy;
import com.garlalin.doctor.tool.StringUtils;
import com.garlalin.doctor.tool.SystemUtil;
import com.garlalin.doctor.view.MyGallery;

import java.io.BufferedReader;
import java.io.DataOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStreamReader;
import java.net.HttpURLConnection;
import java.net.URL;
import java.net.URLEncoder;
import java.text.DecimalFormat;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;
import java.util.Timer;
import java.util.TimerTask;
import java.util.UUID;
import java.util.concurrent.ArrayBlockingQueue;
import java.util.concurrent.ThreadPoolExecutor;
import java.util.concurrent.TimeUnit;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * PPT编辑页面
 */
public class PowerpointTemplateEditActivity extends BaseActivity implements
		AdapterView.OnItemSelectedListener, ViewSwitcher.ViewFactory {
	/**
	 * Shows the 1-based slide position over the slide count, for example "3/10" for position 2 of
	 * 10 slides.
	 */
	private TextView ppt_index;
	/**
	 * Panel of record, play, delete and upload controls; it is shown whenever no upload is
	 * running.
	 */
	private LinearLayout line_before_uploading;
	/**
	 * Visible only while an upload is in progress; both back handlers test this visibility to
	 * refuse leaving.
	 */
	private LinearLayout line_uploading;
	/**
	 * Status text that each recording, playback and upload step replaces.
	 */
	private TextView tex_record_state;
	/**
	 * Elapsed recording time, written by refreshViewHandler as mm:ss, or hh:mm:ss once an hour is
	 * reached.
	 */
	private TextView tex_time;
	/**
	 * Shows the recording_time string stored in the slide's VoiceInfo row, which is the getTime
	 * value at the moment the recording ended.
	 */
	private TextView tex_record_end_time;
	/** 开始录音/暂停 */
	private ImageView image_begin_stop;
	/**
	 * Deletes the local recording after confirmation; its INVISIBLE state is part of the
	 * "recording in progress" test on back.
	 */
	private ImageView image_delete;
	/** 录音结束播放暂停 */
	private ImageView image_play_pause;
	/** 录音结束 */
	private ImageView image_record_end;
	/** 重新录制 */
	private TextView tex_re_recording;
	/**
	 * Starts the upload of the merged recording; it is hidden while recording and after a
	 * successful upload.
	 */
	private TextView tex_upload;
	/**
	 * Large slide image; its child views come from makeView.
	 */
	private ImageSwitcher mSwitcher;
	/**
	 * Thumbnail strip of slides; scrolling is turned off through the static
	 * MyGallery.setScrollEnabled while a recording is in progress.
	 */
	private MyGallery mGallery;

	/**
	 * Created lazily by play and released by stopPlay, so it is null whenever nothing is loaded.
	 */
	private MediaPlayer mPlayer;
	/**
	 * Non-null only between a successful start() and recodeStop().
	 */
	private MediaRecorder mMediaRecorder;
	private TemplateEditGalleryAdapter tempGaller;
	/**
	 * Index into pptInfos of the shown slide; it starts from the intent extra "position" and
	 * follows gallery selection.
	 */
	private int currentGalleryPosition;
	/**
	 * Dialog type codes passed to commonDialog; they choose what its ok button does.
	 */
	private final int NO_WIFI = 0x000001;
	private final int RE_RECORDING = 0x000002;
	private final int DELETE_RECRODING = 0x000003;
	/**
	 * Created lazily with pattern "00" so that, for example, 5 is shown as "05".
	 */
	private DecimalFormat df;
	/**
	 * A new Timer is built on each beginRecording call, because a cancelled Timer cannot schedule
	 * again.
	 */
	private Timer timer;
	private TimerTask timerTask;
	/**
	 * Whole seconds recorded across all pauses; it is stored as recording_time_length and sent as
	 * audio_time_lasts. second, minute and hour split the same count for display only.
	 */
	private int totalSecond = 0;
	private int second = 0;
	private int minute = 0;
	private int hour = 0;
	/**
	 * Id of the current slide, or -1 until first resolved; it names the slide's folder and is part
	 * of each request path.
	 */
	private int currentSubTempId = -1;
	/** 暂停与停止均为true. */
	private boolean inThePause = true;
	/**
	 * Root folder for recordings, cached by getPathStr.
	 */
	private String pathStr;
	/**
	 * Extension of both segment files and merged files.
	 */
	private final String BUFFIX = ".amr";
	/**
	 * Reused by againUploadDialog so that at most one retry dialog exists.
	 */
	private AlertDialog againUploadDlg;
	/**
	 * Set when the retry dialog is shown and cleared on each upload tap, so that several failing
	 * pieces of one attempt open the dialog only once.
	 */
	private boolean againUploadDlgShow;

	/** 保存录制的短暂音频 */
	private File currentBufferRecAudioFile;
	/**
	 * Paths of the segments recorded since the last merge, in recording order; the end button may
	 * put the previous merged file at index 0.
	 */
	private ArrayList<String> bufferRecordlist;

	/** 当前目录下，合成音频 */
	private File syntheticAudio;

	/** 录音存放的文件夹 */
	private File myRecAudioDir;

	/** 音频录音是否结束 */
	private boolean isRecordEnd = true;
	/**
	 * Makes the end button blink once when recording is paused.
	 */
	private AlphaAnimation endAlphaAnimation;
	/**
	 * Number of pieces the server has accepted; pool threads increment it and the main-thread poll
	 * compares it to the piece count.
	 */
	private volatile int endUploadSize = 0;
	/**
	 * Main-thread handler that runs the upload poll; onDestroy clears its queue.
	 */
	private Handler uploadPollHandler = new Handler();
	/**
	 * Once true the poll stops reposting itself; it is set by the poll when all pieces are counted
	 * or by the retry dialog's ok button.
	 */
	private boolean isAllUpload = false;
	/**
	 * Slides taken from the intent's VideoTutorialInfo; several methods reload it through
	 * initVideoInfoExtra when it is null.
	 */
	private List<PowerpointTemplateInfo> pptInfos;
	/**
	 * Returned as "upload_change" so the caller learns whether any upload or delete changed the
	 * server state.
	 */
	private boolean isUploadChange = false;

	@Override
	protected void setCurrentContentView() {
		setContentView(R.layout.powerpoint_template_edit_layout);
	}

	@Override
	protected void init(Bundle savedInstanceState) {
		setTitleText("编辑");
		setTitleLeftBtn(R.string.back, new OnClickListener() {

			@Override
			public void onClick(View v) {
				// Recording counts as in progress when isRecordEnd is false while the delete
				// button is invisible and re-record is gone; a notice is then shown instead of
				// leaving.
				if (!isRecordEnd
						&& image_delete.getVisibility() == View.INVISIBLE
						&& tex_re_recording.getVisibility() == View.GONE) {
					goneCancleCommonDialog("录音", "正在录音，请停止录音后退出");
				} else if (line_uploading.getVisibility() == View.VISIBLE) {
					goneCancleCommonDialog("录音", "正在上传，请稍后...");
				} else {
					setBackResultIntent();
				}
			}
		});
		// Order matters: initView reads pptInfos and currentGalleryPosition, so both extras must
		// be loaded first.
		initVideoInfoExtra();
		initExtraCurrentGalleryPosition();
		initView();
	}

	/***
	 * PPT的位置
	 */
	private void initExtraCurrentGalleryPosition() {
		// Without the extra the first slide, index 0, is shown.
		currentGalleryPosition = getIntent().getIntExtra("position", 0);
	}

	/***
	 * 需要点击查看PPT的信息
	 */
	private void initVideoInfoExtra() {
		// The "sheets" extra carries the slide list; when it is absent pptInfos stays null.
		VideoTutorialInfo videoInfo = (VideoTutorialInfo) getIntent()
				.getParcelableExtra("sheets");
		if (videoInfo != null) {
			pptInfos = videoInfo.getSheets();
		}
	}

	/** 删除文件 */
	private void deleteRecord() {
		// Clears the pending segments, empties the slide's folder under getPathStr through
		// FileService.deleteSubFile, and removes the slide's VoiceInfo row by its id; it does
		// nothing on the server.
		currentBufferRecAudioFile = null;
		bufferRecordlist.clear();
		if (getCurrentSubTempinfo() != null) {
			FileService.deleteSubFile(getPathStr()
					+ getCurrentSubTempinfo().getSub_ppt_id() + "/");
			VoiceInfo info = new VoiceInfo();
			info.setId(getCurrentSubTempinfo().getId());
			VoiceDBHelper.delete(info, getCurrentActivity());
		}
	}

	/** 开始录音 */
	private void beginRecording() {
		// The UI switches to the recording state before start(); a null recorder afterwards means
		// start() failed, and the state is rolled back.
		tex_record_state.setText("正在录音");
		image_begin_stop.setSelected(true);
		inThePause = false;
		start();
		if (mMediaRecorder == null) {
			image_begin_stop.setSelected(false);
			inThePause = true;
			tex_record_state.setText("录音失败");
			return;
		}
		// Runs on the Timer thread every 1000 ms after a first 1000 ms delay and carries seconds
		// into minutes and hours; for example 0:59:59 plus one tick gives 1:00:00. Message 3 moves
		// the text update to the main thread.
		timerTask = new TimerTask() {
			@Override
			public void run() {
				totalSecond++;
				second++;
				if (second >= 60) {
					second = 0;
					minute++;
					if (minute >= 60) {
						minute = 0;
						hour++;
					}
				}
				refreshViewHandler.sendEmptyMessage(3);
			}
		};
		timer = new Timer();
		timer.schedule(timerTask, 1000, 1000);
	}

	private void initView() {
		// Creates the root voice folder once, so later per-slide folders can be made inside it.
		bufferRecordlist = new ArrayList<String>();
		File voicePath = new File(getPathStr());
		if (!voicePath.exists()) {
			voicePath.mkdirs();
		}
		tex_re_recording = (TextView) findViewById(R.id.tex_re_recording);
		tex_re_recording.setOnClickListener(new OnClickListener() {

			@Override
			public void onClick(View v) {
				// Confirming leads to deleteVoice, which removes the recording on the server
				// before it is removed locally.
				commonDialog("重新录制将删除当前录音，是否重新录制？",
						RE_RECORDING, "重新录制", null);
			}
		});
		ppt_index = (TextView) findViewById(R.id.ppt_index);
		line_before_uploading = (LinearLayout) findViewById(R.id.line_before_uploading);
		line_before_uploading.setVisibility(View.VISIBLE);
		line_uploading = (LinearLayout) findViewById(R.id.line_uploading);
		tex_record_state = (TextView) findViewById(R.id.tex_record_state);
		tex_time = (TextView) findViewById(R.id.tex_time);
		tex_record_end_time = (TextView) findViewById(R.id.tex_record_end_time);
		image_begin_stop = (ImageView) findViewById(R.id.image_begin_stop);
		image_begin_stop.setOnClickListener(new OnClickListener() {

			@Override
			public void onClick(View v) {

				// A selected button means a recording is running. Pausing stores the current
				// segment path, stops the recorder and the timer. Resuming locks the gallery,
				// starts a new segment file and hides play, upload and delete.
				if (View.INVISIBLE == image_record_end.getVisibility()) {
					image_record_end.setVisibility(View.VISIBLE);
				}
				image_record_end.setEnabled(true);
				if (image_begin_stop.isSelected()) {
					image_begin_stop.setSelected(false);
					tex_record_state.setText("录音暂停");
					inThePause = true;
					// The segment path is kept before recodeStop so that the end button can merge
					// it later.
					bufferRecordlist.add(currentBufferRecAudioFile.getPath());
					if (endAlphaAnimation != null) {
						image_record_end.startAnimation(endAlphaAnimation);
					}
					recodeStop();
					cancelTimer();
				} else {
					MyGallery.setScrollEnabled(false);
					beginRecording();
					disPlayUploadDelete();
				}

			}
		});
		image_play_pause = (ImageView) findViewById(R.id.image_play_pause);
		// Play is shown only when the slide already has a saved row with a recording length.
		visibleOrDisPlayView();
		image_play_pause.setOnClickListener(new OnClickListener() {

			@Override
			public void onClick(View v) {
				// Selected means playing: pressing again restores the other controls, and play()
				// then pauses. Otherwise the controls are disabled during playback, and play()
				// starts or resumes the merged file stored in the slide's row.
				if (image_play_pause.isSelected()) {
					image_begin_stop.setEnabled(true);
					tex_upload.setEnabled(true);
					image_delete.setEnabled(true);
					tex_re_recording.setEnabled(true);
					tex_record_state.setText("停止播放");
					image_play_pause.setSelected(false);
				} else {
					image_play_pause.setSelected(true);
					image_begin_stop.setEnabled(false);
					tex_upload.setEnabled(false);
					image_delete.setEnabled(false);
					tex_re_recording.setEnabled(false);
					tex_record_state.setText("正在播放");
				}
				play(getCurrentSubTempinfo().getVoice_Path());
			}
		});
		image_record_end = (ImageView) findViewById(R.id.image_record_end);
		// Fades from 0.1 to 1.0 alpha in 300 ms and repeats once in reverse, giving one 600 ms
		// blink.
		endAlphaAnimation = new AlphaAnimation(0.1f, 1.0f);
		endAlphaAnimation.setDuration(300);
		endAlphaAnimation.setRepeatCount(1);
		endAlphaAnimation.setRepeatMode(Animation.REVERSE);
		image_record_end.setOnClickListener(new OnClickListener() {

			@Override
			public void onClick(View v) {
				// A previously merged file goes first so that new segments are appended after it;
				// for example a saved file A and new segments s1 and s2 give [A, s1, s2].
				if (!StringUtils.isEmpty(getCurrentSubTempinfo())
						&& !StringUtils.isEmpty(getCurrentSubTempinfo()
								.getVoice_Path())) {
					bufferRecordlist.add(0, getCurrentSubTempinfo()
							.getVoice_Path());
				}
				// When paused, the last segment is already in the list. Otherwise recording is
				// still running: the current segment is added, the recorder is stopped, and the
				// merge is told to delete that segment too.
				if (inThePause) {
					getInputCollection(bufferRecordlist, false);
				} else {
					image_begin_stop.setSelected(false);
					if (currentBufferRecAudioFile == null) {
						return;
					}
					bufferRecordlist.add(currentBufferRecAudioFile.getPath());
					recodeStop();
					getInputCollection(bufferRecordlist, true);
				}
				MyGallery.setScrollEnabled(true);
				inThePause = true;
				isRecordEnd = true;
				// Saves the merged file as the slide's row, keyed by user and sub_ppt_id, with
				// is_upload 0 and totalSecond as text, so that a later upload starts from this
				// file.
				VoiceInfo info = new VoiceInfo();
				info.setIs_upload(0);
				info.setUser_id(getUser_id());
				info.setSub_ppt_id(String.valueOf(currentSubTempId));
				info.setVoice_Path(syntheticAudio.getAbsolutePath());
				info.setRecording_time(getTime());
				info.setRecording_time_length(String.valueOf(totalSecond));
				VoiceDBHelper.insertOrUpdate(info, getCurrentActivity());
				// recordEndSetView reads the row back, so it must run after insertOrUpdate.
				recordEndSetView();
				cancelTimer();
				stopPlay();
				image_record_end.setEnabled(false);
				endToView();
			}
		});
		tex_upload = (TextView) findViewById(R.id.tex_upload);
		tex_upload.setOnClickListener(new OnClickListener() {

			@Override
			public void onClick(View v) {
				// Clearing the flag lets a retry dialog appear for this new attempt; the modal
				// opened here is hidden by whichever branch ends the attempt.
				againUploadDlgShow = false;
				showModal();
				// Anything other than NET_WIFI from getNetType asks before uploading.
				if (!CommonUtils.isNetWorkConnected(getCurrentActivity())) {
					showLongToast("网络连接错误，请稍后再试！");
					hideModal();
				} else if (SystemUtil.NET_WIFI != SystemUtil
						.getNetType(getCurrentActivity())) {
					commonDialog("当前为非WIFI网络环境，是否稍后上传", NO_WIFI, "继续上传",
							"稍后上传");
				} else {
					beginUpload();
				}
			}

		});

		image_delete = (ImageView) findViewById(R.id.image_delete);
		image_delete.setOnClickListener(new OnClickListener() {
			@Override
			public void onClick(View v) {
				commonDialog("是否删除本地录音", DELETE_RECRODING, null, null);
			}

		});
		// Fade animations run whenever showImageOrDefault swaps the slide image.
		mSwitcher = (ImageSwitcher) findViewById(R.id.switcher);
		mSwitcher.setFactory(this);
		mSwitcher.setInAnimation(AnimationUtils.loadAnimation(this,
				android.R.anim.fade_in));
		mSwitcher.setOutAnimation(AnimationUtils.loadAnimation(this,
				android.R.anim.fade_out));

		mGallery = (MyGallery) findViewById(R.id.gallery);
		// With fling callbacks off, onItemSelected is reported only when a fling settles, not for
		// every slide passed.
		mGallery.setCallbackDuringFling(false);
		tempGaller = new TemplateEditGalleryAdapter(getCurrentActivity());
		mGallery.setAdapter(tempGaller);
		mGallery.setOnItemSelectedListener(this);
		tempGaller.setData(pptInfos);
		// The selection change reaches onItemSelected, which sets currentSubTempId and restores
		// the slide's controls.
		mGallery.setSelection(currentGalleryPosition, true);
		mGallery.setMyGalleryListener(new MyGallery.MyTouchEvent() {

			@Override
			public void scroll() {
				// Called by MyGallery through its touch listener; it only shows the notice that
				// recording must stop before the slide can change.
				goneCancleCommonDialog("录音", "停止录音后才能切换PPT页面");
			}
		});
		ImageControlHelp imageControlHelp = new ImageControlHelp(
				getCurrentActivity());
		// Shows the starting slide's image directly; R.drawable.no_img is used when the image
		// cannot be shown.
		imageControlHelp.showImageOrDefault(mSwitcher,
				pptInfos.get(currentGalleryPosition).getImage(),
				R.drawable.no_img);
	}

	/**
	 * 开始上传
	 */
	private void beginUpload() {
		// The stored length must be at least 5 seconds and the file must exist as a regular file
		// of at least 5120 bytes; for example a 4-second recording only gets a toast.
		if (Integer.parseInt(getCurrentSubTempinfo()
				.getRecording_time_length()) >= 5) {
			File recordFile = new File(getCurrentSubTempinfo().getVoice_Path());
			if (!recordFile.exists() || !recordFile.isFile()
					|| recordFile.length() < 1024 * 5) {
				hideModal();
				showLongToast("录音失败或者录音文件损坏");
				return;
			}
			line_before_uploading.setVisibility(View.GONE);
			line_uploading.setVisibility(View.VISIBLE);
			// Splits the file into pieces of at most 524288 bytes in the slide's folder; success
			// passes the piece names to initUpload, and error sends message 2 to restore the
			// panels.
			FileService.splitBySize(getCurrentSubTempinfo().getVoice_Path(),
					1024 * 512,
					getPathStr() + getCurrentSubTempinfo().getSub_ppt_id()
							+ "/", new FileService.FileCut() {

						@Override
						public void success(List<String> list) {
							initUpload(list.size(), list);
						}

						@Override
						public void error() {
							refreshViewHandler.sendEmptyMessage(2);
							showLongToast("录音失败或者录音文件损坏");
						}
					});
		} else {
			hideModal();
			showLongToast("录音时长不能少于5秒");
		}
	}

	/**
	 * A playing player is paused. Otherwise a missing player is created and prepared
	 * synchronously; if that fails, it is released and the controls are restored. start() then
	 * begins, resumes, or after completion replays the file.
	 */
	private void play(String path) {
		try {
			if (mPlayer != null && mPlayer.isPlaying()) {
				mPlayer.pause();
			} else {
				if (mPlayer == null) {
					mPlayer = new MediaPlayer();
					try {
						mPlayer.reset();
						mPlayer.setDataSource(path);
						mPlayer.prepare();
					} catch (Exception e1) {
						Log.e("player", "player  prepare() err");
						mPlayer.release();
						mPlayer = null;
						image_play_pause.setSelected(false);
						image_begin_stop.setEnabled(true);
						tex_upload.setEnabled(true);
						image_delete.setEnabled(true);
						tex_re_recording.setEnabled(true);
						tex_record_state.setText("停止播放");
						return;
					}
				}
				mPlayer.start();
				// The completion listener is attached on each start and re-enables the controls
				// that were disabled during playback.
				mPlayer.setOnCompletionListener(new MediaPlayer.OnCompletionListener() {

					@Override
					public void onCompletion(MediaPlayer mp) {
						image_play_pause.setSelected(false);
						image_begin_stop.setEnabled(true);
						tex_upload.setEnabled(true);
						image_delete.setEnabled(true);
						tex_re_recording.setEnabled(true);
						tex_record_state.setText("播放完成");
					}
				});
			}
		} catch (Exception e1) {
			e1.printStackTrace();
		}
	}

	@Override
	protected void onDestroy() {
		// Stops recorder, player and timer, and drops pending poll runnables so that none of them
		// runs against a destroyed activity.
		recodeStop();
		stopPlay();
		cancelTimer();
		uploadPollHandler.removeCallbacksAndMessages(null);
		super.onDestroy();
	}

	/** 停止播放 */
	private void stopPlay() {
		// Releases the player so the next play() prepares a fresh one, which picks up a newly
		// merged file.
		if (mPlayer != null) {
			mPlayer.pause();
			mPlayer.release();
			mPlayer = null;
		}
	}

	public void getInputCollection(List<String> list, boolean isAddLastRecord) {
		// Merges the listed AMR segments into a new file named from the current time in
		// myRecAudioDir, the folder set by the last start().
		String syntheticAudioName = getTime() + BUFFIX;
		syntheticAudio = new File(myRecAudioDir, syntheticAudioName);
		FileOutputStream fileOutputStream = null;
		if (!syntheticAudio.exists()) {
			try {
				syntheticAudio.createNewFile();
			} catch (IOException e) {
				e.printStackTrace();
			}
		}
		try {
			fileOutputStream = new FileOutputStream(syntheticAudio);
		} catch (IOException e) {
			e.printStackTrace();
		}
		// Stays true only if the output opened and every segment was copied; only then are the
		// segments deleted.
		boolean merged = fileOutputStream != null;

		for (int i = 0; i < list.size(); i++) {
			File file = new File(list.get(i));
			try {
				FileInputStream fileInputStream = new FileInputStream(file);

				// Each segment is read into a buffer sized by available().
				byte[] myByte = new byte[fileInputStream.available()];
				int length = myByte.length;
				// The first file is copied whole. Later files skip their first 6 bytes, the size
				// of the AMR file header, so that the result keeps one header; for example
				// segments of 6006 and 4006 bytes give 10006 bytes.
				if (i == 0) {
					while (fileInputStream.read(myByte) != -1) {
						fileOutputStream.write(myByte, 0, length);
					}
				} else {
					while (fileInputStream.read(myByte) != -1) {
						fileOutputStream.write(myByte, 6, length - 6);
					}
				}
				fileOutputStream.flush();
				fileInputStream.close();
			} catch (Exception e) {
				e.printStackTrace();
				merged = false;
			}
		}
		if (fileOutputStream != null) {
			try {
				fileOutputStream.close();
			} catch (IOException e) {
			}
		}
		// Once merged, every path in bufferRecordlist is deleted, including the earlier merged
		// file put at index 0. Only syntheticAudio remains for this page. If a segment could not
		// be read or written, the segments are kept.
		if (merged) {
			deleteListRecord(isAddLastRecord);
		}
	}

	/** 删除短暂录音文件 */
	private void deleteListRecord(boolean isAddLastRecord) {
		// Deletes each segment file still present; when isAddLastRecord is set, the segment that
		// was recording when the end button was pressed is deleted as well.
		for (int i = 0; i < bufferRecordlist.size(); i++) {
			File file = new File(bufferRecordlist.get(i));
			if (file.exists()) {
				file.delete();
			}
		}
		if (isAddLastRecord) {
			currentBufferRecAudioFile.delete();
		}
	}

	/** 录音停止 */
	private void recodeStop() {
		// Acts only while a recording is open, that is isRecordEnd is false; the error listener is
		// detached before stop, and the recorder is released and cleared.
		if (mMediaRecorder != null && !isRecordEnd) {
			mMediaRecorder.setOnErrorListener(null);
			mMediaRecorder.stop();
			mMediaRecorder.release();
			mMediaRecorder = null;
		}
	}

	@SuppressLint("SimpleDateFormat")
	private String getTime() {
		// Second-resolution local time string; it serves both as segment and merged file names and
		// as the recording_time saved in the row.
		SimpleDateFormat formatter = new SimpleDateFormat("yyyy年MM月dd日HH:mm:ss");
		Date curDate = new Date(System.currentTimeMillis());// 获取当前时间
		return formatter.format(curDate);
	}

	/** 开始录音 */
	private void start() {
		try {
			// Each slide has its own folder named by currentSubTempId under getPathStr, so each
			// slide's segments and merged files stay apart.
			myRecAudioDir = new File(getPathStr() + currentSubTempId);
			if (!myRecAudioDir.exists()) {
				myRecAudioDir.mkdirs();
				Log.v("录音", "创建录音文件！" + myRecAudioDir.exists());
			}
			String recordTime = (getTime() + BUFFIX);
			currentBufferRecAudioFile = new File(myRecAudioDir, recordTime);
			// Records from the microphone into AMR-NB format with the AMR-NB encoder, the same
			// format that getInputCollection merges.
			mMediaRecorder = new MediaRecorder();
			mMediaRecorder.setAudioSource(MediaRecorder.AudioSource.MIC);
			mMediaRecorder
					.setOutputFormat(MediaRecorder.OutputFormat.AMR_NB);
			mMediaRecorder.setAudioEncoder(MediaRecorder.AudioEncoder.AMR_NB);
			mMediaRecorder.setOutputFile(currentBufferRecAudioFile
					.getAbsolutePath());
			mMediaRecorder.prepare();
			mMediaRecorder.start();
			// On IOException the recorder is released and cleared, and isRecordEnd keeps its old
			// value.
			isRecordEnd = false;
		} catch (IOException e) {
			mMediaRecorder.release();
			mMediaRecorder = null;
		}

	}

	private void changeSelectShowTime(VoiceInfo info) {
		// Restores the counters from the saved length so that further recording continues the
		// count; for example "01:02:03" from secToTime gives hour 1, minute 2, second 3, while a
		// two-field string sets only minute and second.
		totalSecond = Integer.parseInt(info.getRecording_time_length());
		String timeStr = DateUtil.secToTime(totalSecond);
		String[] timeStrs = timeStr.split(":");
		if (timeStrs.length > 2) {
			hour = Integer.parseInt(timeStrs[0]);
			minute = Integer.parseInt(timeStrs[1]);
			second = Integer.parseInt(timeStrs[2]);
		} else {
			minute = Integer.parseInt(timeStrs[0]);
			second = Integer.parseInt(timeStrs[1]);
		}
		tex_time.setText(timeStr);
	}

	@Override
	public void onItemSelected(AdapterView<?> adapter, View v, int position,
			long id) {
		// pptInfos is reloaded if it was lost, and the slide's folder is made if missing.
		ImageControlHelp imageControlHelp = new ImageControlHelp(
				getCurrentActivity());
		if (pptInfos == null) {
			initVideoInfoExtra();
		}
		imageControlHelp.showImageOrDefault(mSwitcher, pptInfos.get(position)
				.getImage(), R.drawable.no_img);
		ppt_index.setText((position + 1) + "/" + pptInfos.size());
		currentGalleryPosition = position;
		// From here on, every row lookup, folder and request uses this slide's id.
		currentSubTempId = pptInfos.get(currentGalleryPosition).getId();
		File subTempAudioDir = new File(getPathStr() + currentSubTempId);
		if (!subTempAudioDir.exists()) {
			subTempAudioDir.mkdirs();
		}
		visibleOrDisPlayView();
		VoiceInfo info = getCurrentSubTempinfo();
		// There are three states. With no row, the screen is reset for a first recording. An
		// uploaded row shows only re-record and returns early. A local row not yet uploaded shows
		// play, upload and delete with its saved time.
		if (StringUtils.isEmpty(info)) {
			initRecordSetView();
			line_before_uploading.setVisibility(View.VISIBLE);
			line_uploading.setVisibility(View.GONE);
			tex_re_recording.setVisibility(View.GONE);
			tex_re_recording.setEnabled(false);
			image_begin_stop.setVisibility(View.VISIBLE);
			image_record_end.setEnabled(false);
		} else {
			if (1 == info.getIs_upload()) {
				line_before_uploading.setVisibility(View.VISIBLE);
				line_uploading.setVisibility(View.GONE);
				tex_re_recording.setVisibility(View.VISIBLE);
				tex_re_recording.setEnabled(true);
				image_record_end.setVisibility(View.GONE);
				image_begin_stop.setVisibility(View.GONE);
				tex_upload.setVisibility(View.INVISIBLE);
				tex_upload.setEnabled(false);
				image_delete.setVisibility(View.INVISIBLE);
				image_delete.setEnabled(false);
				tex_record_state.setText("上传完成");
				tex_record_end_time.setText(info.getRecording_time());
				changeSelectShowTime(info);
				return;
			} else {
				line_before_uploading.setVisibility(View.VISIBLE);
				line_uploading.setVisibility(View.GONE);
				tex_re_recording.setVisibility(View.GONE);
				tex_re_recording.setEnabled(false);
				image_record_end.setVisibility(View.VISIBLE);
				image_begin_stop.setVisibility(View.VISIBLE);
				tex_upload.setVisibility(View.VISIBLE);
				tex_upload.setEnabled(true);
				image_delete.setVisibility(View.VISIBLE);
				image_delete.setEnabled(true);
				changeSelectShowTime(info);
				image_record_end.setVisibility(View.INVISIBLE);
				image_record_end.setEnabled(false);
				recordEndSetView();
			}
		}
		// Shared reset for slides that are not uploaded: enables the gallery, drops any pending
		// segments, and stops playback and the timer.
		MyGallery.setScrollEnabled(true);
		bufferRecordlist.clear();
		isRecordEnd = true;
		stopPlay();
		cancelTimer();
		image_play_pause.setSelected(false);
		image_begin_stop.setSelected(false);
		currentBufferRecAudioFile = null;
		image_begin_stop.setEnabled(true);
	}

	/** 初始化录制界面 */
	private void initRecordSetView() {
		// Resets the controls and all time counters to zero, as for a slide with no recording.
		image_record_end.setVisibility(View.VISIBLE);
		image_record_end.setEnabled(false);
		image_delete.setVisibility(View.INVISIBLE);
		image_delete.setEnabled(false);
		tex_record_end_time.setVisibility(View.INVISIBLE);
		tex_record_end_time.setEnabled(false);
		tex_upload.setVisibility(View.INVISIBLE);
		tex_upload.setEnabled(false);
		image_play_pause.setVisibility(View.INVISIBLE);
		image_play_pause.setEnabled(false);
		tex_record_state.setText("尚未录音");
		tex_time.setText("00:00");
		second = 0;
		minute = 0;
		hour = 0;
		totalSecond = 0;
	}

	/** 录音结束使按钮可用 */
	private void recordEndSetView() {
		// Reads the slide's row, so it is called only where a row exists.
		tex_upload.setVisibility(View.VISIBLE);
		tex_upload.setEnabled(true);
		image_delete.setVisibility(View.VISIBLE);
		image_delete.setEnabled(true);
		VoiceInfo info = getCurrentSubTempinfo();
		tex_record_end_time.setVisibility(View.VISIBLE);
		tex_record_end_time.setEnabled(true);
		tex_record_end_time.setText(info.getRecording_time());
		tex_record_state.setText("录音停止");
	}

	private void cancelTimer() {
		// Cancelling both stops further ticks; beginRecording creates new ones each time.
		if (timerTask != null) {
			timerTask.cancel();
		}
		if (timer != null) {
			timer.cancel();
		}
	}

	@Override
	public void onNothingSelected(AdapterView<?> arg0) {

	}

	@Override
	public View makeView() {
		// Each switcher child is a black, fill-parent ImageView that fits the slide image
		// centered.
		ImageView i = new ImageView(this);
		i.setBackgroundColor(0xFF000000);
		i.setScaleType(ImageView.ScaleType.FIT_CENTER);
		i.setLayoutParams(new FrameLayout.LayoutParams(
				FrameLayout.LayoutParams.FILL_PARENT, FrameLayout.LayoutParams.FILL_PARENT));
		return i;
	}

	/**
	 * 初始化上传
	 */
	private void initUpload(final int blockCount, final List<String> list) {
		// Announces the piece count and content type to init_audio; the pieces are sent only after
		// the server answers success 0.
		JSONObjectProxy json = new JSONObjectProxy();
		try {
			json.put("audio_block_count", blockCount);
			json.put("audio_content_type", "audio/amr");
		} catch (JSONException e) {
			e.printStackTrace();
		}
		HttpTask httpTask = new HttpTask(getCurrentActivity()) {

			@Override
			public void onStart() {
			}

			@Override
			public void onEnd(HttpResult httpResult) {
				if (httpResult != null && httpResult.getJsonObject() != null) {
					JSONObjectProxy jSONObjectProxy = httpResult
							.getJsonObject();
					int success = jSONObjectProxy.getIntOrNull("success");
					String message = jSONObjectProxy.getStringOrNull("message");
					if (success == 0) {
						// The pool has one core thread per piece, at most four times that many
						// threads, and a queue of twice the piece count; for example 3 pieces give
						// 3 core threads, 12 at most and a queue of 6.
						threadPool = new ThreadPoolExecutor(list.size(),
								list.size() * 4, 1, TimeUnit.MILLISECONDS,
								new ArrayBlockingQueue<Runnable>(
										list.size() * 2));
						String prefixPath = getPathStr()
								+ getCurrentSubTempinfo().getSub_ppt_id() + "/";
						for (int i = 0; i < list.size(); i++) {
							// The block id is the part of the piece name before the first dot; for
							// example a piece named 3.a.b gives block id 3.
							String correspondingSerialNumber = list.get(i)
									.substring(0, list.get(i).indexOf("."));
							if (!threadPool.isShutdown()) {
								threadPool.execute(new uploadRunnable(
										prefixPath + list.get(i), Integer
												.parseInt(correspondingSerialNumber),
										blockCount));
							}
						}
						// shutdown lets the queued pieces finish but accepts no new tasks.
						threadPool.shutdown();
						endUploadSize = 0;
						isAllUpload = false;
						// Polls every 1000 ms on the main thread. When the accepted count equals
						// the piece count, it marks the upload done and calls uploadEnd; otherwise
						// it reposts until isAllUpload is set.
						Runnable runnable = new Runnable() {

							@Override
							public void run() {
								if (endUploadSize == list.size()) {
									isAllUpload = true;
									uploadEnd();
								}
								if (!isAllUpload) {
									uploadPollHandler.postDelayed(this, 1000);
								}
							}
						};
						uploadPollHandler.postDelayed(runnable, 1000);
					} else {
						// A non-zero success restores the panels through message 2 and shows the
						// server's message.
						refreshViewHandler
								.sendEmptyMessage(2);
						Toast.makeText(getCurrentActivity(), message,
								Toast.LENGTH_SHORT).show();
					}
				}
			}

			@Override
			public void onError(HttpError httpError) {
				// Any error restores the panels; only error code 101 also shows the network toast.
				refreshViewHandler.sendEmptyMessage(2);
				if (httpError != null
						&& httpError.getErrorCode() == 101) {
					Toast.makeText(getCurrentActivity(), "网络连接错误，请稍后再试！",
							Toast.LENGTH_SHORT).show();
				}
			}

			@Override
			public void onProgress(int progress, int max) {
			}
		};
		httpTask.setShow_progressbar(false);
		HttpSetting httpSetting = new HttpSetting();
		httpSetting.setJsonParams(json.toString());
		httpSetting.setFunctionId("courses/" + currentSubTempId + "/init_audio");
		httpSetting.setUrl("https://api.voice-upload.example/dapi/v3/");
		httpSetting.setType(ConstHttpProp.TYPE_JSON);
		httpSetting.setHttp_type(2);
		httpTask.executes(httpSetting);
	}

	/**
	 * Carries one piece's path, block id and the total piece count to a pool thread.
	 */
	private class uploadRunnable implements Runnable {
		String uploadPath;
		int correspondingSerialNumber;
		int cutFileCount;

		public uploadRunnable(String uploadPath, int correspondingSerialNumber,
				int cutFileCount) {
			this.uploadPath = uploadPath;
			this.correspondingSerialNumber = correspondingSerialNumber;
			this.cutFileCount = cutFileCount;
		}

		@Override
		public void run() {
			upload(uploadPath, correspondingSerialNumber, cutFileCount);
		}
	}

	private void upload(String file_path,
			int correspondingSerialNumber, int cutFileCount) {
		// Posts one piece as multipart form data on a pool thread; failures reach the UI only
		// through refreshViewHandler.
		String BOUNDARY = UUID.randomUUID().toString(); // 边界标识 随机生成
		String PREFIX = "--", LINE_END = "\r\n";
		String CONTENT_TYPE = "multipart/form-data"; // 内容类型
		int maxBufferSize = 10240;
		File uploadFile = new File(file_path);
		HttpURLConnection conn = null;
		FileInputStream in = null;
		try {
			URL url = new URL(HttpSetting.toServerUrl("https://api.voice-upload.example/dapi/v3/courses/"
					+ currentSubTempId + "/upload_audio"));
			conn = (HttpURLConnection) url.openConnection();
			// Timeouts grow with the piece count: 10 or more gives 60 s, 5 to 9 gives 35 s, fewer
			// gives 30 s; for example 7 pieces give 35000 ms.
			if (cutFileCount >= 10) {
				conn.setReadTimeout(1000 * 60);
				conn.setConnectTimeout(1000 * 60);
			} else if (cutFileCount >= 5 && cutFileCount < 10) {
				conn.setReadTimeout(1000 * 35);
				conn.setConnectTimeout(1000 * 35);
			} else {
				conn.setReadTimeout(1000 * 30);
				conn.setConnectTimeout(1000 * 30);
			}
			conn.setDoInput(true);// 允许输入流
			conn.setDoOutput(true);// 允许输出流
			conn.setUseCaches(false); // 不允许使用缓存
			conn.setRequestMethod("POST"); // 请求方式
			conn.setRequestProperty("Charset", "UTF-8");// 设置编码
			conn.setRequestProperty("connection", "keep-alive");
			conn.setRequestProperty("Content-Type", CONTENT_TYPE + ";boundary="
					+ BOUNDARY);
			conn.setRequestProperty("Accept", "application/json;charset=utf-8");
			// The user name and token headers identify the user to the upload endpoint.
			conn.setRequestProperty("X-Doctor-Mobilenum", getUser_name());
			conn.setRequestProperty("X-Doctor-Token", getUser_token());
			if (uploadFile != null) {
				/**
				 * 当文件不为空，把文件包装并且上传
				 */
				DataOutputStream dos = new DataOutputStream(
						conn.getOutputStream());
				// Builds the multipart head: a block_id field with the piece number, then the
				// block_file part with the URL-encoded file name and type audio/amr.
				StringBuffer sb = new StringBuffer();
				sb.append(PREFIX);
				sb.append(BOUNDARY);
				sb.append(LINE_END);
				sb.append("Content-Disposition: form-data; name=\"block_id\""
						+ LINE_END);// name是发送给服务端的
				sb.append(LINE_END);
				sb.append(correspondingSerialNumber + LINE_END);
				sb.append(PREFIX);
				sb.append(BOUNDARY);
				sb.append(LINE_END);
				// name是发送给服务端的name, filename是文件名
				sb.append("Content-Disposition: form-data; name=\"block_file\"; filename=\""
						+ URLEncoder.encode(uploadFile.getName(), "UTF-8")
						+ "\""
						+ LINE_END);
				sb.append("Content-Type: audio/amr" + LINE_END);// 如果服务器端有文件类型的校验，必须明确指定ContentType
				sb.append(LINE_END);
				dos.write(sb.toString().getBytes());
				in = new FileInputStream(file_path);
				// Copies the piece in chunks of up to 10240 bytes sized by available(), then
				// copies anything still unread in 1024-byte chunks.
				int bytesAvailable = in.available();
				int bufferSize = Math.min(bytesAvailable, maxBufferSize);
				byte[] buffer = new byte[bufferSize];
				int bytesRead = in.read(buffer, 0, bufferSize);
				while (bytesRead > 0) {
					dos.write(buffer, 0, bufferSize);
					bytesAvailable = in.available();
					bufferSize = Math.min(bytesAvailable, maxBufferSize);
					bytesRead = in.read(buffer, 0, bufferSize);
				}
				byte[] bytes = new byte[1024];
				int len = 0;
				while ((len = in.read(bytes)) != -1) {
					dos.write(bytes, 0, len);
				}
				in.close();
				dos.write(LINE_END.getBytes());
				// Closes the body with the final boundary, that is "--", the boundary and "--"
				// followed by CRLF.
				byte[] end_data = (PREFIX + BOUNDARY + PREFIX + LINE_END)
						.getBytes();
				dos.write(end_data);
				dos.flush();
				dos.close();
				/**
				 * 获取响应码 201=成功 当响应成功，获取响应的流
				 */
				int res = conn.getResponseCode();
				// A piece counts only on status 201 with success 0, and then its local file is
				// removed. success other than 0, any other status code, or any exception, sends
				// message 1.
				if (res == HttpURLConnection.HTTP_CREATED) {
					BufferedReader result_buffer = new BufferedReader(
							new InputStreamReader(conn.getInputStream(), "UTF-8"));
					StringBuffer responseText = new StringBuffer();
					String line = null;
					while ((line = result_buffer.readLine()) != null) {
						responseText.append(line);
					}
					result_buffer.close();
					String result = responseText.toString().trim();
					JSONObject jsonObj = new JSONObject(result);
					if (jsonObj.optInt("success") == 0) {
						int uploadedCount;
						synchronized (this) {
							uploadedCount = ++endUploadSize;
						}
						showLongToast("已经上传" + uploadedCount);
						File currentVoicePath = new File(file_path);
						if (currentVoicePath.exists()) {
							currentVoicePath.delete();
						}
					} else {
						refreshViewHandler.sendEmptyMessage(1);
					}
					System.out.println(result);
				} else {
					Log.e("FileUploadTask", "request error");
					refreshViewHandler.sendEmptyMessage(1);
				}
			}

		} catch (Exception e) {
			refreshViewHandler.sendEmptyMessage(1);
		} finally {
			if (in != null) {
				try {
					in.close();
				} catch (IOException e) {
				}
			}
			if (conn != null) {
				conn.disconnect();
			}
		}
	}

	/**
	 * 再次上传dialog
	 * 
	 * @throws Exception
	 */
	private void againUploadDialog() throws Exception {
		// Shown only if it is not already showing and the flag is not set; it cannot be cancelled,
		// so the user has to press ok.
		if (againUploadDlg == null) {
			againUploadDlg = new AlertDialog.Builder(getCurrentActivity())
					.create();
		}
		if (!againUploadDlg.isShowing() && !againUploadDlgShow) {
			againUploadDlg.show();
			againUploadDlgShow = true;
		}
		againUploadDlg.setCancelable(false);
		Window window = againUploadDlg.getWindow();
		window.setContentView(R.layout.dialog_layout);
		TextView title = (TextView) window.findViewById(R.id.title);
		title.setText("录音");
		TextView content = (TextView) window.findViewById(R.id.content);
		content.setText("网络环境不良上传失败，重新上传");
		Button ok = (Button) window.findViewById(R.id.ok);
		Button cancle = (Button) window.findViewById(R.id.cancle);
		cancle.setVisibility(View.GONE);
		ok.setOnClickListener(new OnClickListener() {

			@Override
			public void onClick(View v) {
				// Setting isAllUpload stops the poll before the upload is terminated and the
				// panels are restored.
				isAllUpload = true;
				terminationUploading();
				line_before_uploading.setVisibility(View.VISIBLE);
				line_uploading.setVisibility(View.GONE);
				hideModal();
				againUploadDlg.dismiss();
			}
		});
		// 清除flag，使dialog可获取焦点并可弹出输入法
		window.clearFlags(WindowManager.LayoutParams.FLAG_NOT_FOCUSABLE
				| WindowManager.LayoutParams.FLAG_ALT_FOCUSABLE_IM);
		// 设置软键盘为显示状态
		window.setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_STATE_VISIBLE);
	}

	/** 上传结束 */
	private void uploadEnd() {
		// Sends the total recorded seconds to complete_audio. Success marks the row as uploaded
		// and switches to the same uploaded layout that onItemSelected uses; failure restores the
		// panels through message 2.
		JSONObjectProxy json = new JSONObjectProxy();
		try {
			json.put("audio_time_lasts", totalSecond);
		} catch (JSONException e) {
			e.printStackTrace();
		}
		HttpTask httpTask = new HttpTask(getCurrentActivity()) {

			@Override
			public void onStart() {
			}

			@Override
			public void onEnd(HttpResult httpResult) {
				if (httpResult != null && httpResult.getJsonObject() != null) {
					JSONObjectProxy jSONObjectProxy = httpResult
							.getJsonObject();
					int success = jSONObjectProxy.getIntOrNull("success");
					String message = jSONObjectProxy.getStringOrNull("message");
					if (success == 0) {
						VoiceInfo info = new VoiceInfo();
						info.setId(getCurrentSubTempinfo().getId());
						isUploadChange = true;
						info.setIs_upload(1);
						VoiceDBHelper.update(info, getCurrentActivity());
						line_before_uploading.setVisibility(View.VISIBLE);
						line_uploading.setVisibility(View.GONE);
						tex_re_recording.setVisibility(View.VISIBLE);
						tex_re_recording.setEnabled(true);
						image_record_end.setVisibility(View.GONE);
						image_begin_stop.setVisibility(View.GONE);
						tex_upload.setVisibility(View.INVISIBLE);
						tex_upload.setEnabled(false);
						image_delete.setVisibility(View.INVISIBLE);
						image_delete.setEnabled(false);
						hideModal();
						showLongToast("上传成功");
					} else {
						refreshViewHandler
								.sendEmptyMessage(2);
						Toast.makeText(getCurrentActivity(), message,
								Toast.LENGTH_SHORT).show();
					}
				}
			}

			@Override
			public void onError(HttpError httpError) {
				refreshViewHandler.sendEmptyMessage(2);
				if (httpError != null
						&& httpError.getErrorCode() == 101) {
					Toast.makeText(getCurrentActivity(), "网络连接错误，请稍后再试！",
							Toast.LENGTH_SHORT).show();
				}
			}

			@Override
			public void onProgress(int progress, int max) {
			}
		};
		httpTask.setShow_progressbar(false);
		HttpSetting httpSetting = new HttpSetting();
		httpSetting.setFunctionId("courses/" + currentSubTempId
				+ "/complete_audio");
		httpSetting.setUrl("https://api.voice-upload.example/dapi/v3/");
		httpSetting.setJsonParams(json.toString());
		httpSetting.setType(ConstHttpProp.TYPE_JSON);
		httpSetting.setHttp_type(2);
		httpTask.executes(httpSetting);
	}

	/** 上传停止 */
	@Deprecated
	private void cancelUploadingVoice() {
		// Sends abort_audio with no body; on success it deletes the slide's row and sets
		// isUploadChange.
		HttpTask httpTask = new HttpTask(getCurrentActivity()) {

			@Override
			public void onStart() {
			}

			@Override
			public void onEnd(HttpResult httpResult) {
				if (httpResult != null && httpResult.getJsonObject() != null) {
					JSONObjectProxy jSONObjectProxy = httpResult
							.getJsonObject();
					int success = jSONObjectProxy.getIntOrNull("success");
					String message = jSONObjectProxy.getStringOrNull("message");
					if (success == 0) {
						Toast.makeText(getCurrentActivity(), "删除音频成功",
								Toast.LENGTH_SHORT).show();
						VoiceInfo info = new VoiceInfo();
						info.setId(getCurrentSubTempinfo().getId());
						isUploadChange = true;
						info.setIs_upload(1);
						VoiceDBHelper.delete(info, getCurrentActivity());
					} else {
						refreshViewHandler
								.sendEmptyMessage(2);
						Toast.makeText(getCurrentActivity(), message,
								Toast.LENGTH_SHORT).show();
					}
				}
			}

			@Override
			public void onError(HttpError httpError) {
				refreshViewHandler.sendEmptyMessage(2);
				if (httpError != null
						&& httpError.getErrorCode() == 101) {
					Toast.makeText(getCurrentActivity(), "网络连接错误，请稍后再试！",
							Toast.LENGTH_SHORT).show();
				}
			}

			@Override
			public void onProgress(int progress, int max) {
			}
		};
		httpTask.setShow_progressbar(false);
		HttpSetting httpSetting = new HttpSetting();
		httpSetting.setFunctionId("courses/" + currentSubTempId
				+ "/abort_audio");
		httpSetting.setUrl("https://api.voice-upload.example/dapi/v3/");
		httpSetting.setType(ConstHttpProp.TYPE_JSON);
		httpSetting.setHttp_type(2);
		httpTask.executes(httpSetting);
	}

	/** 删除服务器上的录音内容 */
	private void deleteVoice() {
		// Asks delete_audio to remove the slide's audio with a progress bar shown. Only on success
		// are the local files and row removed and the screen reset for a new recording.
		JSONObjectProxy json = new JSONObjectProxy();
		try {
			json.put("audio_content_type", "audio/amr");
		} catch (JSONException e) {
			e.printStackTrace();
		}
		HttpTask httpTask = new HttpTask(getCurrentActivity()) {

			@Override
			public void onStart() {
			}

			@Override
			public void onEnd(HttpResult httpResult) {
				if (httpResult != null && httpResult.getJsonObject() != null) {
					JSONObjectProxy jSONObjectProxy = httpResult
							.getJsonObject();
					int success = jSONObjectProxy.getIntOrNull("success");
					String message = jSONObjectProxy.getStringOrNull("message");
					if (success == 0) {
						deleteRecord();
						initRecordSetView();
						tex_re_recording.setVisibility(View.GONE);
						image_record_end.setVisibility(View.VISIBLE);
						image_record_end.setEnabled(false);
						image_begin_stop.setVisibility(View.VISIBLE);
						image_begin_stop.setEnabled(true);
						tex_record_end_time.setText("");
						isUploadChange = true;
					} else {
						refreshViewHandler
								.sendEmptyMessage(2);
						Toast.makeText(getCurrentActivity(), message,
								Toast.LENGTH_SHORT).show();
					}
				}
			}

			@Override
			public void onError(HttpError httpError) {
				refreshViewHandler.sendEmptyMessage(2);
				if (httpError != null
						&& httpError.getErrorCode() == 101) {
					Toast.makeText(getCurrentActivity(), "网络连接错误，请稍后再试！",
							Toast.LENGTH_SHORT).show();
				}
			}

			@Override
			public void onProgress(int progress, int max) {
			}
		};
		httpTask.setShow_progressbar(true);
		HttpSetting httpSetting = new HttpSetting();
		httpSetting.setFunctionId("courses/" + currentSubTempId
				+ "/delete_audio");
		httpSetting.setJsonParams(json.toString());
		httpSetting.setUrl("https://api.voice-upload.example/dapi/v3/");
		httpSetting.setType(ConstHttpProp.TYPE_JSON);
		httpSetting.setHttp_type(2);
		httpTask.executes(httpSetting);
	}

	private VoiceInfo getCurrentSubTempinfo() {
		// Looks up the row by user id and slide id, and resolves currentSubTempId from pptInfos on
		// first use. Callers test the result for null or empty before using it, and each call
		// queries VoiceDBHelper again.
		VoiceInfo info = new VoiceInfo();
		info.setUser_id(getUser_id());
		if (currentSubTempId == -1) {
			if (pptInfos == null) {
				initVideoInfoExtra();
			}
			currentSubTempId = pptInfos.get(currentGalleryPosition).getId();
		}
		info.setSub_ppt_id(String.valueOf(currentSubTempId));
		return VoiceDBHelper.queryInfo(getCurrentActivity(), info);
	}

	@Override
	public boolean onKeyDown(int keyCode, KeyEvent event) {
		// It follows the same rules as the title back button.
		if (keyCode == KeyEvent.KEYCODE_BACK) {
			if (!isRecordEnd && image_delete.getVisibility() == View.INVISIBLE
					&& tex_re_recording.getVisibility() == View.GONE) {
				goneCancleCommonDialog("录音", "正在录音，请停止录音后退出");
			} else if (line_uploading.getVisibility() == View.VISIBLE) {
				goneCancleCommonDialog("录音", "正在上传，请稍后...");
			} else {
				setBackResultIntent();
			}
		}
		return false;
	}

	/**
	 * Created for each upload by initUpload; terminationUploading calls shutdownNow on it to stop
	 * the pieces.
	 */
	private ThreadPoolExecutor threadPool;

	/** 终止上传 */
	private synchronized void terminationUploading() {
		// Stops the pool, then deletes the piece files from the slide's folder, meaning names with
		// more than one dot, while the merged file, whose name has one dot, is kept. Finally it
		// resets the row to is_upload 0.
		if (threadPool != null) {
			threadPool.shutdownNow();
		}
		if (getCurrentSubTempinfo() != null
				&& !StringUtils.isEmpty(getCurrentSubTempinfo()
						.getSub_ppt_id())) {
			File file = new File(getPathStr()
					+ getCurrentSubTempinfo().getSub_ppt_id() + "/");
			String[] filesName = file.list();
			for (int i = 0; i < filesName.length; i++) {
				if (StringUtils.countStr(filesName[i], '.') > 1) {
					File voicePath = new File(file.getAbsolutePath() + "/"
							+ filesName[i]);
					if (voicePath.exists()) {
						voicePath.delete();
					}
				}
			}
		}
		VoiceInfo info = new VoiceInfo();
		info.setId(getCurrentSubTempinfo().getId());
		info.setIs_upload(0);
		VoiceDBHelper.update(info, getCurrentActivity());
	}

	/** PPT编辑界面返回时，返回结果 */
	private void setBackResultIntent() {
		// Returns RESULT_OK with "upload_change" and closes the screen.
		Intent intent = new Intent();
		intent.putExtra("upload_change", isUploadChange);
		setResult(RESULT_OK, intent);
		finish();
	}

	/**
	 * 停止录制， 显示其他的按钮～～～～
	 */
	private void endToView() {
		// Hides the end button after a merge and shows play again if the new row has a length.
		image_record_end.setVisibility(View.INVISIBLE);
		image_record_end.setEnabled(false);
		visibleOrDisPlayView();
	}

	private void visibleOrDisPlayView() {
		// Play is available only when a saved row with a recording length exists.
		if (!StringUtils.isEmpty(getCurrentSubTempinfo())
				&& !StringUtils.isEmpty(getCurrentSubTempinfo()
						.getRecording_time_length())) {
			image_play_pause.setVisibility(View.VISIBLE);
			image_play_pause.setEnabled(true);
		} else {
			image_play_pause.setVisibility(View.INVISIBLE);
			image_play_pause.setEnabled(false);
		}
	}

	/**
	 * 开始录制时隐藏删除和上传按钮~~~~~
	 */
	private void disPlayUploadDelete() {
		// Used when recording starts so that the recording cannot be played, uploaded or deleted
		// while it is being recorded.
		image_play_pause.setVisibility(View.INVISIBLE);
		image_play_pause.setEnabled(false);
		tex_upload.setEnabled(false);
		image_delete.setEnabled(false);
		tex_upload.setVisibility(View.INVISIBLE);
		image_delete.setVisibility(View.INVISIBLE);
	}

	/**
	 * show modal
	 */
	private void showModal() {
		// Reuses the base activity's HttpState or creates and registers one; errors are only
		// logged.
		try {
			HttpState http_state = this.getHttpState();
			if (http_state == null) {
				http_state = new HttpState(this);
				this.AddHttpState(http_state);
			}
			http_state.show();
		} catch (Exception e) {
			if (Log.E) {
				Log.e("HttpTask showModal", e.toString());
			}
		}
	}

	/**
	 * hide modal
	 */
	private void hideModal() {
		try {
			// The state is unregistered only when remove() reports true.
			HttpState http_state = getHttpState();
			if (http_state != null) {
				if (http_state.remove()) {
					this.RemoveHttpState();
				}
			}
		} catch (Exception e) {
			if (Log.E) {
				Log.e("HttpTask hideModal", e.toString());
			}
		}
	}

	private String getPathStr() {
		// Lazily built as the external storage root plus "/garlalin/voice/"; each slide's files
		// live in a subfolder named by its id.
		if (StringUtils.isEmpty(pathStr)) {
			pathStr = Environment.getExternalStorageDirectory().getPath()
					+ "/garlalin/voice/";
		}
		return pathStr;
	}

	/** 一个确定的dialog */
	private void goneCancleCommonDialog(String inputTitle, String inputContent) {
		// Information dialog with only an ok button, which dismisses it.
		AlertDialog dlg = new AlertDialog.Builder(getCurrentActivity())
				.create();
		dlg.show();
		Window window = dlg.getWindow();
		window.setContentView(R.layout.dialog_layout);
		TextView title = (TextView) window.findViewById(R.id.title);
		title.setText(inputTitle);
		TextView content = (TextView) window.findViewById(R.id.content);
		content.setText(inputContent);
		Button ok = (Button) window.findViewById(R.id.ok);
		Button cancle = (Button) window.findViewById(R.id.cancle);
		cancle.setVisibility(View.GONE);
		ok.setOnClickListener(new OnClickListener() {

			@Override
			public void onClick(View v) {
				dlg.dismiss();
			}
		});
		window.clearFlags(WindowManager.LayoutParams.FLAG_NOT_FOCUSABLE
				| WindowManager.LayoutParams.FLAG_ALT_FOCUSABLE_IM);
		window.setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_STATE_VISIBLE);
	}

	private void commonDialog(String dlgContent, final int dlgType,
			String okString, String cancelString) {
		// The NO_WIFI dialog cannot be cancelled, so the user has to choose between its two
		// buttons; a null or empty label keeps the layout's default text.
		AlertDialog dlg = new AlertDialog.Builder(getCurrentActivity())
				.create();
		dlg.show();
		if (dlgType == NO_WIFI) {
			dlg.setCancelable(false);
		}
		Window window = dlg.getWindow();
		window.setContentView(R.layout.dialog_layout);
		TextView title = (TextView) window.findViewById(R.id.title);
		title.setText("录音");
		TextView content = (TextView) window.findViewById(R.id.content);
		content.setText(dlgContent);
		Button ok = (Button) window.findViewById(R.id.ok);
		Button cancle = (Button) window.findViewById(R.id.cancle);
		if (!StringUtils.isEmpty(okString)) {
			ok.setText(okString);
		}
		if (!StringUtils.isEmpty(cancelString)) {
			cancle.setText(cancelString);
		}
		ok.setOnClickListener(new OnClickListener() {

			@Override
			public void onClick(View v) {
				// NO_WIFI continues the upload, RE_RECORDING deletes on the server first, and
				// DELETE_RECRODING removes only the local recording and resets the screen.
				switch (dlgType) {
				case NO_WIFI:
					beginUpload();
					dlg.dismiss();
					break;
				case RE_RECORDING:
					deleteVoice();
					dlg.dismiss();
					break;
				case DELETE_RECRODING:
					deleteRecord();
					initRecordSetView();
					tex_record_end_time.setText("");
					dlg.dismiss();
					break;
				default:
					break;
				}
			}
		});
		cancle.setOnClickListener(new OnClickListener() {

			@Override
			public void onClick(View v) {
				// Hides the modal that the upload tap opened, since cancelling the NO_WIFI choice
				// ends that attempt.
				hideModal();
				dlg.dismiss();
			}
		});
		// 清除flag，使dialog可获取焦点并可弹出输入法
		window.clearFlags(WindowManager.LayoutParams.FLAG_NOT_FOCUSABLE
				| WindowManager.LayoutParams.FLAG_ALT_FOCUSABLE_IM);
		// 设置软键盘为显示状态
		window.setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_STATE_VISIBLE);
	}

	/** 1: 上传失败；2: 请求失败；3: 刷新录音时间 */
	@SuppressLint("HandlerLeak")
	private Handler refreshViewHandler = new Handler() {
		// Created as a field on the main thread, so messages sent from Timer and pool threads are
		// handled on the UI thread.
		@Override
		public void handleMessage(Message msg) {
			super.handleMessage(msg);
			switch (msg.what) {
			case 1:
				try {
					// Message 1 shows the retry dialog first, then cancels the upload and restores
					// the panels.
					againUploadDialog();
				} catch (Exception e) {
					e.printStackTrace();
				}
				terminationUploading();
				line_before_uploading.setVisibility(View.VISIBLE);
				line_uploading.setVisibility(View.GONE);
				hideModal();
				break;
			case 2:
				// Message 2 cancels the upload and restores the panels without the retry dialog.
				terminationUploading();
				hideModal();
				line_before_uploading.setVisibility(View.VISIBLE);
				line_uploading.setVisibility(View.GONE);
				break;
			case 3:
				String pattern = "00";
				if (df == null) {
					df = new DecimalFormat(pattern);
				}
				// The hour field appears only once an hour is reached; for example 1, 2, 3 shows
				// "01:02:03", and 0, 2, 3 shows "02:03".
				if (hour > 0) {
					tex_time.setText(df.format(hour) + ":" + df.format(minute)
							+ ":" + df.format(second));
				} else {
					tex_time.setText(df.format(minute) + ":"
							+ df.format(second));
				}
				break;
			default:
				break;
			}
		}
	};
}
