/*
 * Holds one case image's id, owning patient id, identifier and the local paths of its thumbnail,
 * compressed and middle copies, and moves them between Android components as a Parcel.
 * generatePath fills the three paths from the identifier and a patient id through the directory
 * helpers of LoadCaseImageTask, so the identifier has to be set before it is called. writeToParcel
 * and the private Parcel constructor handle the same six fields in the same order, and CREATOR
 * links the two.
 */
package com.garlalin.doctor.bean;

import android.os.Parcel;
import android.os.Parcelable;

import com.garlalin.doctor.task.LoadCaseImageTask;

public class AESImgInfo implements Parcelable {

    private int id;
    /**
     * 缩略图保存地址
     */
    private String local_thumb;
    /**
     * middle图路径
     */
    private String local_middle;
    private String indentifier;
    private int patient_id;
    /**
     * 原图文件路径
     */
    private String local_file;

    public int getId() {
        return id;
    }

    public void setId(int id) {
        this.id = id;
    }

    public String getIndentifier() {
        return indentifier;
    }

    public void setIndentifier(String indentifier) {
        this.indentifier = indentifier;
    }

    public int getPatient_id() {
        return patient_id;
    }

    public void setPatient_id(int patient_id) {
        this.patient_id = patient_id;
    }

    public String getLocal_file() {
        return local_file;
    }

    public void setLocal_file(String local_file) {
        this.local_file = local_file;
    }

    public String getLocal_thumb() {
        return local_thumb;
    }

    public void setLocal_thumb(String local_thumb) {
        this.local_thumb = local_thumb;
    }

    public String getLocal_middle() {
        return local_middle;
    }

    public void setLocal_middle(String local_middle) {
        this.local_middle = local_middle;
    }

    /**
     * Sets patient_id first, even when the identifier is null; in that case the three paths keep
     * whatever they already held. Each name is a prefix plus the identifier with its last
     * extension replaced by .img, so p_id 5 and identifier a.jpg give thumb_a.img under the thumb
     * directory for 5, and compress_a.img and middle_a.img under the compress directory for 5.
     */
    public void generatePath(int p_id) {
        this.patient_id = p_id;
        if (indentifier != null) {
            String thumb_name = "thumb_" + indentifier;
            // The prefix is six characters, so any dot in the identifier gives an index above
            // zero; only the last dot counts, so x.y.png becomes thumb_x.y.img, and a name with no
            // dot just gets .img appended.
            int i = thumb_name.lastIndexOf(".");//去掉文件名后缀，转换为.img
            if (i > 0) {
                String main_name = thumb_name.substring(0, i);
                thumb_name = main_name + ".img";
            } else {
                thumb_name = thumb_name + ".img";
            }
            local_thumb = LoadCaseImageTask.getThumbPath(p_id)
                    + "/" + thumb_name;
            String compress_name = "compress_" + indentifier;
            int j = compress_name.lastIndexOf(".");
            if (j > 0) {
                String main_name = compress_name.substring(0, j);
                compress_name = main_name + ".img";
            } else {
                compress_name = compress_name + ".img";
            }
            local_file = LoadCaseImageTask.getCompressPath(p_id)
                    + "/" + compress_name;

            String middle_name = "middle_" + indentifier;
            int k = middle_name.lastIndexOf(".");//去掉文件名后缀，转换为.img
            if (k > 0) {
                String main_name = middle_name.substring(0, k);
                middle_name = main_name + ".img";
            } else {
                middle_name = middle_name + ".img";
            }
            // The middle copy shares the compress directory with local_file and differs from it
            // only by its prefix.
            local_middle = LoadCaseImageTask.getCompressPath(p_id)
                    + "/" + middle_name;
        }
    }

    @Override
    public int describeContents() {
        return 0;
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        // This order must match the private constructor exactly, because a Parcel holds no field
        // names; reordering one side alone shifts every later value.
        dest.writeInt(this.id);
        dest.writeInt(this.patient_id);
        dest.writeString(this.indentifier);
        dest.writeString(this.local_file);
        dest.writeString(this.local_thumb);
        dest.writeString(this.local_middle);
    }

    public static final Parcelable.Creator<AESImgInfo> CREATOR
            = new Parcelable.Creator<AESImgInfo>() {
        @Override
        public AESImgInfo createFromParcel(Parcel in) {
            return new AESImgInfo(in);
        }

        @Override
        public AESImgInfo[] newArray(int size) {
            return new AESImgInfo[size];
        }
    };

    private AESImgInfo(Parcel in) {
        this.id = in.readInt();
        this.patient_id = in.readInt();
        this.indentifier = in.readString();
        this.local_file = in.readString();
        this.local_thumb = in.readString();
        this.local_middle = in.readString();
    }
}
