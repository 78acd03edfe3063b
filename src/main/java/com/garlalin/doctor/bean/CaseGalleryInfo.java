/*
 * Bundles a list of case images with an int index. Both can be set, and index is stored as given,
 * with no check against the list.
 */
package com.garlalin.doctor.bean;

import java.util.ArrayList;

public class CaseGalleryInfo {

	private ArrayList<CaseImgInfo> imgs;
	private int index;

	public ArrayList<CaseImgInfo> getImgs() {
		return imgs;
	}

	public void setImgs(ArrayList<CaseImgInfo> imgs) {
		this.imgs = imgs;
	}

	public int getIndex() {
		return index;
	}

	public void setIndex(int index) {
		this.index = index;
	}
}
