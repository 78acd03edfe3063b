package com.garlalin.doctor.bean;

import com.garlalin.doctor.tool.Md5Encrypt;

/**
 * A remote image and its place in the disk cache. The file name is the md5 of the url plus
 * ".img"; the type picks the cache folder, -1 being the default folder.
 */
public class ImageInfo {

	private String url;
	private String name;
	private int type = -1;

	public ImageInfo(String url) {
		this.url = url;
	}

	public String getUrl() {
		return url;
	}

	public String getName() {
		if (name == null && url != null) {
			name = Md5Encrypt.md5(url) + ".img";
		}
		return name;
	}

	public void setType(int type) {
		this.type = type;
	}

	public int getType() {
		return type;
	}
}
