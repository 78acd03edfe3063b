/*
 * Carries an article's id, text, state, cover, author and link fields plus a checked flag, and can
 * travel in an Intent or Bundle as a Parcelable. writeToParcel and the private Parcel constructor
 * form a pair: CREATOR calls that constructor, which reads the values back in exactly the order
 * they were written.
 */
package com.garlalin.doctor.bean;

import android.os.Parcel;
import android.os.Parcelable;

public class ArticleInfo implements Parcelable {

	private int id;
	private String title;
	private String content;
	private String type;
	private String workflow_state;
	private String cover_thumb;
	private String default_cover;
	private String doctor_name;
	private String doctor_title;
	private String preview_url;
	private String red_url;
	private String visibility;
	private boolean need_verify;
	private boolean is_chcked;

	/**
	 * Public no-argument constructor, separate from the private one that CREATOR uses.
	 */
	public ArticleInfo() {
	}

	public int getId() {
		return id;
	}

	public void setId(int id) {
		this.id = id;
	}

	public String getTitle() {
		return title;
	}

	public void setTitle(String title) {
		this.title = title;
	}

	public String getContent() {
		return content;
	}

	public String getType() {
		return type;
	}

	public String getWorkflow_state() {
		return workflow_state;
	}

	public String getCover_thumb() {
		return cover_thumb;
	}

	public void setCover_thumb(String cover_thumb) {
		this.cover_thumb = cover_thumb;
	}

	public String getDefault_cover() {
		return default_cover;
	}

	public String getDoctor_name() {
		return doctor_name;
	}

	public String getDoctor_title() {
		return doctor_title;
	}

	public String getPreview_url() {
		return preview_url;
	}

	public String getRed_url() {
		return red_url;
	}

	public void setRed_url(String red_url) {
		this.red_url = red_url;
	}

	public String getVisibility() {
		return visibility;
	}

	public void setNeed_verify(boolean need_verify) {
		this.need_verify = need_verify;
	}

	/**
	 * is_chcked is parcelled along with the rest, so a checked state survives the trip.
	 */
	public boolean isIs_chcked() {
		return is_chcked;
	}

	public void setIs_chcked(boolean is_chcked) {
		this.is_chcked = is_chcked;
	}

	@Override
	public int describeContents() {
		// 0 declares no file descriptors among the written values.
		return 0;
	}

	@Override
	public void writeToParcel(Parcel dest, int flags) {
		// Same order as the Parcel constructor below.
		dest.writeInt(this.id);
		// Parcel strings may be null; readString returns null for them, so unset fields stay null
		// on the other side.
		dest.writeString(this.title);
		dest.writeString(this.content);
		dest.writeString(this.type);
		dest.writeString(this.workflow_state);
		dest.writeString(this.cover_thumb);
		dest.writeString(this.default_cover);
		dest.writeString(this.doctor_name);
		dest.writeString(this.doctor_title);
		dest.writeString(this.preview_url);
		dest.writeString(this.red_url);
		dest.writeString(this.visibility);
		// Booleans go as one byte each, 1 for true and 0 for false; the reader maps any nonzero
		// byte back to true.
		dest.writeByte((byte) (this.need_verify ? 1 : 0));
		dest.writeByte((byte) (this.is_chcked ? 1 : 0));
	}

	public static final Creator<ArticleInfo> CREATOR = new Creator<ArticleInfo>() {
		@Override
		public ArticleInfo createFromParcel(Parcel in) {
			return new ArticleInfo(in);
		}

		@Override
		public ArticleInfo[] newArray(int size) {
			return new ArticleInfo[size];
		}
	};

	/**
	 * Adding a field means adding it at the same place here and in writeToParcel; a mismatch
	 * shifts every later read.
	 */
	private ArticleInfo(Parcel in) {
		this.id = in.readInt();
		this.title = in.readString();
		this.content = in.readString();
		this.type = in.readString();
		this.workflow_state = in.readString();
		this.cover_thumb = in.readString();
		this.default_cover = in.readString();
		this.doctor_name = in.readString();
		this.doctor_title = in.readString();
		this.preview_url = in.readString();
		this.red_url = in.readString();
		this.visibility = in.readString();
		this.need_verify = in.readByte() != 0;
		this.is_chcked = in.readByte() != 0;
	}
}
