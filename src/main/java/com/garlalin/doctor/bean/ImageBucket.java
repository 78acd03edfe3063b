/*
 * Groups the images of one folder under bucketName, with a count field that starts at 0.
 */
package com.garlalin.doctor.bean;

import java.util.List;

/**
 * 一个目录对象
 *
 *
 */
public class ImageBucket {
	public int count = 0;
	public String bucketName;
	public List<ImageItem> imageList;

}
