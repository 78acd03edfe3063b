/*
 * Describes one recorded voice file (its local path, upload flag, recording time, size, owner and
 * linked sub_ppt_id) and carries it across Android components as a Parcelable. writeToParcel and
 * the private Parcel constructor must agree on the field order, and that order differs from the
 * declaration order: user_id comes after file_size. Other code creates instances through the
 * public no-argument constructor and the setters.
 */
package com.garlalin.doctor.bean;

import android.os.Parcel;
import android.os.Parcelable;

public class VoiceInfo implements Parcelable {

	private int id;// 主键自增

	private int user_id;
	private String voice_Path;//	语音文件存放的本地路径
	private int is_upload;//1 :已经上传 ,0: 未上传
	private String recording_time;//录入的时间  取当前的时间:
	private String file_size;//	音频文件的大小
	private String sub_ppt_id;
	private String recording_time_length;//录音的时间 ,格式 60'100''

	public int getId() {
		return id;
	}

	public void setId(int id) {
		this.id = id;
	}

	public int getIs_upload() {
		return is_upload;
	}

	public void setIs_upload(int is_upload) {
		this.is_upload = is_upload;
	}

	public String getVoice_Path() {
		return voice_Path;
	}

	public void setVoice_Path(String voice_Path) {
		this.voice_Path = voice_Path;
	}

	public String getRecording_time() {
		return recording_time;
	}

	public void setRecording_time(String recording_time) {
		this.recording_time = recording_time;
	}

	public String getFile_size() {
		return file_size;
	}

	public void setFile_size(String file_size) {
		this.file_size = file_size;
	}

	public int getUser_id() {
		return user_id;
	}

	public void setUser_id(int user_id) {
		this.user_id = user_id;
	}

	public String getSub_ppt_id() {
		return sub_ppt_id;
	}

	public void setSub_ppt_id(String sub_ppt_id) {
		this.sub_ppt_id = sub_ppt_id;
	}

	public String getRecording_time_length() {
		return recording_time_length;
	}

	public void setRecording_time_length(String recording_time_length) {
		this.recording_time_length = recording_time_length;
	}

	/**
	 * Returns the static CREATOR that the framework uses to rebuild instances.
	 */
	public static Creator<VoiceInfo> getCreator() {
		return CREATOR;
	}

	@Override
	public int describeContents() {
			// No file descriptors are included, so the flags are 0.
			return 0;
		}

		@Override
		public void writeToParcel(Parcel dest, int arg1) {
			// The write order is id, voice_Path, is_upload, recording_time, file_size, user_id,
			// sub_ppt_id, recording_time_length; the constructor below reads the same sequence.
			dest.writeInt(id);
			dest.writeString(voice_Path);
			dest.writeInt(is_upload);
			dest.writeString(recording_time);
			dest.writeString(file_size);
			dest.writeInt(user_id);
			dest.writeString(sub_ppt_id);
			dest.writeString(recording_time_length);
		}

		public static final Parcelable.Creator<VoiceInfo> CREATOR = new Parcelable.Creator<VoiceInfo>() {
			@Override
			public VoiceInfo createFromParcel(Parcel in) {
				return new VoiceInfo(in);
			}

			@Override
			public VoiceInfo[] newArray(int size) {
				return new VoiceInfo[size];
			}
		};

        public VoiceInfo() {
        }

        /**
         * Private, so code outside this class can turn a Parcel into a VoiceInfo only through
         * CREATOR.createFromParcel.
         */
        private VoiceInfo(Parcel in) {
			id = in.readInt();
			voice_Path = in.readString();
			is_upload = in.readInt();
			recording_time =in.readString();
			file_size = in.readString();
			user_id = in.readInt();
			sub_ppt_id = in.readString();
			recording_time_length = in.readString();
		}
}
