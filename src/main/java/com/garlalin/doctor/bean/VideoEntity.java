package com.garlalin.doctor.bean;

/**
 * 视频实体
 */
public class VideoEntity {
    /**
     * Plain holder with public fields and no accessors. Numeric fields default to 0.
     */
    public int ID;// 视频的ID
    public String title;// 视频标题
    public int duration;// 时长
    public int size;// 大小
    public String filePath;// 视频文件路径
}
