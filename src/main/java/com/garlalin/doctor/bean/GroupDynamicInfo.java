/*
 * Carries one group post: author details, counters, text, images, link, flags, nested case entries
 * and sharing options. It travels between Android components as a Parcelable. writeToParcel and
 * the Parcel constructor form one format by writing and reading every field in the same fixed
 * order, with booleans stored as ints. CREATOR rebuilds instances through that constructor.
 * toString renders the whole object, nested lists included, as JSON via Gson.
 */
package com.garlalin.doctor.bean;

import android.os.Parcel;
import android.os.Parcelable;

import com.google.gson.Gson;

import java.util.List;

@SuppressWarnings("serial")
public class GroupDynamicInfo implements Parcelable {

	private String author_hospital;
	private String author_level;
	private String author_department;
	private int id;
	private int cat_id;
	private int author_id;
	private String content;
	private int share_count;
	private int comments_count;
	private int cached_votes_up;
	private long timestamp;
	private String avatar_url;
	private String name;
	private String role;
	private boolean liked;
	private boolean following;
	private List<GroupDynamicImage> images;
	/**
	 * Starts false in each new instance and, like the other flags, survives parceling.
	 */
	private boolean tempdisplay = false;
	private String link_title;
	private String link_url;
	private boolean original_anamnese;
	private List<OriginalCaseDetail> sub_tweets;
	private ShareMessage share_opts;

	public int getCat_id() {
		return cat_id;
	}

	public void setCat_id(int cat_id) {
		this.cat_id = cat_id;
	}

	public String getAuthor_hospital() {
		return author_hospital;
	}

	public void setAuthor_hospital(String author_hospital) {
		this.author_hospital = author_hospital;
	}

	public ShareMessage getShare_opts() {
		return share_opts;
	}

	public void setShare_opts(ShareMessage share_opts) {
		this.share_opts = share_opts;
	}

	public String getAuthor_level() {
		return author_level;
	}

	public void setAuthor_level(String author_level) {
		this.author_level = author_level;
	}

	public String getAuthor_department() {
		return author_department;
	}

	public void setAuthor_department(String author_department) {
		this.author_department = author_department;
	}

	public int getAuthor_id() {
		return author_id;
	}

	public void setAuthor_id(int author_id) {
		this.author_id = author_id;
	}

	public boolean isFollowing() {
		return following;
	}

	public void setFollowing(boolean following) {
		this.following = following;
	}

	/**
	 * Static accessor that hands back the same CREATOR field declared below.
	 */
	public static Parcelable.Creator<GroupDynamicInfo> getCREATOR() {
		return CREATOR;
	}

	public int getId() {
		return id;
	}

	public void setId(int id) {
		this.id = id;
	}

	public long getTimestamp() {
		return timestamp;
	}

	public void setTimestamp(long timestamp) {
		this.timestamp = timestamp;
	}

	public String getContent() {
		return content;
	}

	public void setContent(String content) {
		this.content = content;
	}

	public int getShare_count() {
		return share_count;
	}

	public void setShare_count(int share_count) {
		this.share_count = share_count;
	}

	public int getComments_count() {
		return comments_count;
	}

	public void setComments_count(int comments_count) {
		this.comments_count = comments_count;
	}

	public int getCached_votes_up() {
		return cached_votes_up;
	}

	public void setCached_votes_up(int cached_votes_up) {
		this.cached_votes_up = cached_votes_up;
	}

	public String getAvatar_url() {
		return avatar_url;
	}

	public void setAvatar_url(String avatar_url) {
		this.avatar_url = avatar_url;
	}

	public String getName() {
		return name;
	}

	public void setName(String name) {
		this.name = name;
	}

	public String getRole() {
		return role;
	}

	public void setRole(String role) {
		this.role = role;
	}

	public boolean isLiked() {
		return liked;
	}

	public void setLiked(boolean liked) {
		this.liked = liked;
	}

	public List<GroupDynamicImage> getImages() {
		return images;
	}

	public void setImages(List<GroupDynamicImage> images) {
		this.images = images;
	}

	public boolean isTempdisplay() {
		return tempdisplay;
	}

	public void setTempdisplay(boolean tempdisplay) {
		this.tempdisplay = tempdisplay;
	}

	@Override
	public String toString() {
		Gson g = new Gson();
		// Passing the class pins serialization to GroupDynamicInfo's declared fields, so nested
		// images, sub_tweets and share_opts appear as nested JSON.
		return g.toJson(GroupDynamicInfo.this, GroupDynamicInfo.class);
	}

	@Override
	public int describeContents() {
		// Returning 0 declares that the parcel carries no file descriptors.
		return 0;
	}

	@Override
	public void writeToParcel(Parcel dest, int flags) {

		// The write order here is the wire format; the Parcel constructor must read the same types
		// in the same order, or every later field is misread.
		dest.writeString(author_hospital);
		dest.writeString(author_level);
		dest.writeString(author_department);
		dest.writeInt(id);
		dest.writeInt(cat_id);
		dest.writeInt(author_id);
		dest.writeString(content);
		dest.writeInt(share_count);
		dest.writeInt(comments_count);
		dest.writeInt(cached_votes_up);
		dest.writeLong(timestamp);
		dest.writeString(avatar_url);
		dest.writeString(name);
		dest.writeString(role);
		// Booleans travel as ints, 1 for true and 0 for false; the reader treats only 1 as true,
		// so true becomes 1 and reads back true.
		dest.writeInt(liked ? 1 : 0);
		// writeList writes each element with its type, so the reader needs a class loader that can
		// resolve the element class. following is written after images, not beside liked, and the
		// reader mirrors that position.
		dest.writeList(images);
		dest.writeInt(following ? 1 : 0);
		dest.writeInt(tempdisplay ? 1 : 0);
		dest.writeString(link_title);
		dest.writeString(link_url);
		dest.writeInt(original_anamnese ? 1 : 0);
		dest.writeList(sub_tweets);
		// A null share_opts is written as null and comes back as null from readParcelable.
		dest.writeParcelable(share_opts, 1);
	}

	/**
	 * Used by the Android framework to rebuild instances from a Parcel and to allocate typed
	 * arrays.
	 */
	public final static Creator<GroupDynamicInfo> CREATOR = new Creator<GroupDynamicInfo>() {

		@Override
		public GroupDynamicInfo createFromParcel(Parcel source) {
			return new GroupDynamicInfo(source);
		}

		@Override
		public GroupDynamicInfo[] newArray(int size) {
			return new GroupDynamicInfo[size];
		}
	};

	/**
	 * A no-argument constructor so instances can be created empty and filled through setters.
	 */
	public GroupDynamicInfo() {

	}

	public String getLink_title() {
		return link_title;
	}

	public void setLink_title(String link_title) {
		this.link_title = link_title;
	}

	public String getLink_url() {
		return link_url;
	}

	public void setLink_url(String link_url) {
		this.link_url = link_url;
	}

	public boolean isOriginal_anamnese() {
		return original_anamnese;
	}

	public void setOriginal_anamnese(boolean original_anamnese) {
		this.original_anamnese = original_anamnese;
	}

	public List<OriginalCaseDetail> getSub_tweets() {
		return sub_tweets;
	}

	public void setSub_tweets(List<OriginalCaseDetail> sub_tweets) {
		this.sub_tweets = sub_tweets;
	}

	/**
	 * Mirrors writeToParcel field by field; reordering a single read shifts every later value.
	 */
	public GroupDynamicInfo(Parcel in) {
		author_hospital = in.readString();
		author_level = in.readString();
		author_department = in.readString();
		id = in.readInt();
		cat_id = in.readInt();
		author_id = in.readInt();
		content = in.readString();
		share_count = in.readInt();
		comments_count = in.readInt();
		cached_votes_up = in.readInt();
		timestamp = in.readLong();
		avatar_url = in.readString();
		name = in.readString();
		role = in.readString();
		// Any stored int other than 1 reads back as false.
		liked = in.readInt() == 1 ? true : false;
		// The list comes back as the element objects written by writeList, rebuilt with the
		// supplied class loader.
		images = in.readArrayList(GroupDynamicInfo.class.getClassLoader());
		following = in.readInt() == 1 ? true : false;
		tempdisplay = in.readInt() == 1 ? true : false;
		link_title = in.readString();
		link_url = in.readString();
		original_anamnese = in.readInt() == 1 ? true : false;
		sub_tweets = in.readArrayList(OriginalCaseDetail.class
				.getClassLoader());
		// ShareMessage's class loader is used to rebuild the parceled share options, or null if
		// none were written.
		share_opts = in.readParcelable(ShareMessage.class
				.getClassLoader());
	}
}
