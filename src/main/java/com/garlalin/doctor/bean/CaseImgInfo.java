/*
 * Holds a case image's remote thumbnail and full addresses, identifier, id, load flag, owning
 * patient id and three local file paths. generatePath derives the local thumbnail, compressed and
 * middle paths from the identifier and a patient id through LoadCaseImageTask, so setIndentifier
 * has to come first. Only id, patient_id, identifier and the three local paths go through the
 * Parcel; thumb_url, full_url and is_finish come back as null, null and false on the receiving
 * side.
 */
package com.garlalin.doctor.bean;

import android.os.Parcel;
import android.os.Parcelable;

import com.garlalin.doctor.task.LoadCaseImageTask;

/**病例图片bean
 */
public class CaseImgInfo implements Parcelable {

    //缩略图地址
    private String thumb_url;
    //原图地址
    private String full_url;
    //图片名
    private String indentifier;
    //图片id
    private int id;
    //图片是否已加载
    private boolean is_finish;
    //所属病例id
    private int patient_id;
    //本地文件保存地址
    /**
     * 原图文件路径
     */
    private String local_file;
    /**
     * 缩略图保存地址
     */
    private String local_thumb;
    /**
     *  middle图路径
     */
    private String local_middle;


    public CaseImgInfo() {
        super();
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


    public String getThumb_url() {
        return thumb_url;
    }

    public void setThumb_url(String thumb_url) {
        this.thumb_url = thumb_url;
    }

    public String getFull_url() {
        return full_url;
    }

    public void setFull_url(String full_url) {
        this.full_url = full_url;
    }

    public String getIndentifier() {
        return indentifier;
    }

    public void setIndentifier(String indentifier) {
        this.indentifier = indentifier;
    }

    public boolean isIs_finish() {
        return is_finish;
    }

    public void setIs_finish(boolean is_finish) {
        this.is_finish = is_finish;
    }

    public String getLocal_middle() {
        return local_middle;
    }

    public void setLocal_middle(String local_middle) {
        this.local_middle = local_middle;
    }

    public int getId() {
        return id;
    }

    public void setId(int id) {
        this.id = id;
    }

    public int getPatient_id() {
        return patient_id;
    }

    public void setPatient_id(int patient_id) {
        this.patient_id = patient_id;
    }


    /**
     * Stores p_id as patient_id before anything else, so the id changes even when the identifier
     * is null and no path is built. For p_id 3 and identifier scan.png the results are
     * thumb_scan.img under getThumbPath(3), and compress_scan.img and middle_scan.img under
     * getCompressPath(3).
     */
    public void generatePath(int p_id) {
        this.patient_id = p_id;
        if (indentifier != null) {
            String thumb_name = "thumb_" + indentifier;
            // Because thumb_ has six characters, a dot in the identifier always gives an index
            // above zero; the else branch runs only when there is no dot, so scan becomes
            // thumb_scan.img.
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
            // local_file points at the compressed copy, not at full_url, and lives in the same
            // directory as the middle copy.
            local_file = LoadCaseImageTask.getCompressPath(p_id)
                    + "/" + compress_name;

            String middle_name = "middle_" + indentifier;
            // Only the last dot is replaced, so a.b.png gives middle_a.b.img.
            int k = middle_name.lastIndexOf(".");//去掉文件名后缀，转换为.img
            if (k > 0) {
                String main_name = middle_name.substring(0, k);
                middle_name = main_name + ".img";
            } else {
                middle_name = middle_name + ".img";
            }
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
        // The order must match the private constructor below; a field added to one side only
        // shifts every following read.
        dest.writeInt(this.id);
        dest.writeInt(this.patient_id);
        dest.writeString(this.indentifier);
        dest.writeString(this.local_file);
        dest.writeString(this.local_thumb);
        dest.writeString(this.local_middle);
    }

    public static final Parcelable.Creator<CaseImgInfo> CREATOR
            = new Parcelable.Creator<CaseImgInfo>() {
        @Override
        public CaseImgInfo createFromParcel(Parcel in) {
            return new CaseImgInfo(in);
        }

        @Override
        public CaseImgInfo[] newArray(int size) {
            return new CaseImgInfo[size];
        }
    };

    private CaseImgInfo(Parcel in) {
        this.id = in.readInt();
        this.patient_id = in.readInt();
        this.indentifier = in.readString();
        this.local_file = in.readString();
        this.local_thumb = in.readString();
        this.local_middle = in.readString();
    }
}
