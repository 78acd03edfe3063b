/*
 * Represents one picked image by id, thumbnail path, full path, rotation angle, selection flag and
 * resource id. It is Serializable, but its ImageView and Bitmap are transient and are dropped on
 * serialization. getBitmap builds the bitmap lazily from imagePath and caches it. equals and
 * hashCode compare the same six non-transient fields.
 */
package com.garlalin.doctor.bean;

import android.graphics.Bitmap;
import android.widget.ImageView;

import com.garlalin.doctor.tool.Bimp;
import com.garlalin.doctor.tool.ImageUtil;

import java.io.IOException;
import java.io.Serializable;

/**
 * 图片实体
 * 
 */
@SuppressWarnings("serial")
public class ImageItem implements Serializable {
	public String imageId; // 图片ID
	public String thumbnailPath; // 缩略图地址
	public String imagePath; // 图片的绝对路径
	public int orientation; // 图片的方向（角度）
	public boolean isSelected = false; // 图片是否选中
	private int resId; // 图片的资源ID
	/**
	 * Marked transient, so it is not serialized and comes back null after deserialization.
	 */
	private transient ImageView imageView; // 图片的ImageView

	/**
	 * Also transient; after deserialization it is null, so getBitmap loads it again from
	 * imagePath.
	 */
	private transient Bitmap bitmap; // 图片的Bitmap

	public String getImageId() {
		return imageId;
	}

	public void setImageId(String imageId) {
		this.imageId = imageId;
	}

	public String getThumbnailPath() {
		return thumbnailPath;
	}

	public void setThumbnailPath(String thumbnailPath) {
		this.thumbnailPath = thumbnailPath;
	}

	public String getImagePath() {
		return imagePath;
	}

	public void setImagePath(String imagePath) {
		this.imagePath = imagePath;
	}

	public boolean isSelected() {
		return isSelected;
	}

	public void setSelected(boolean isSelected) {
		this.isSelected = isSelected;
	}

	public int getResId() {
		return resId;
	}

	public void setResId(int resId) {
		this.resId = resId;
	}

	public int getOrientation() {
		return orientation;
	}

	public void setOrientation(int orientation) {
		this.orientation = orientation;
	}

	public ImageView getImageView() {
		return imageView;
	}

	public void setImageView(ImageView imageView) {
		this.imageView = imageView;
	}

	public Bitmap getBitmap() {
		// The bitmap is loaded only on the first call and cached afterwards; a value given to
		// setBitmap is returned as is.
		if (null == bitmap) {
			try {
				bitmap = Bimp.revitionImageSize(imagePath);
				// Only a positive angle triggers rotation, so 0 or a negative orientation leaves
				// the loaded bitmap unrotated.
				if (orientation > 0) {
					bitmap = ImageUtil.rotateBitmap(bitmap, orientation);
				}
			} catch (IOException e) {
				e.printStackTrace();
			}
		}
		return bitmap;
	}

	public void setBitmap(Bitmap bitmap) {
		this.bitmap = bitmap;
	}

	@Override
	public boolean equals(Object o) {
		// The view and bitmap are ignored here; the selection flag and resId count, so two items
		// with the same paths but different selection are not equal.
		if (this == o) {
			return true;
		}
		if (o == null || getClass() != o.getClass()) {
			return false;
		}

		ImageItem imageItem = (ImageItem) o;

		if (orientation != imageItem.orientation) {
			return false;
		}
		if (isSelected != imageItem.isSelected) {
			return false;
		}
		if (resId != imageItem.resId) {
			return false;
		}
		// Null strings match only other nulls; otherwise String.equals decides.
		if (imageId == null) {
			if (((ImageItem) o).imageId != null) {
				return false;
			}
		} else if (!imageId.equals(imageItem.imageId)) {
			return false;
		}
		if (thumbnailPath == null) {
			if (((ImageItem) o).thumbnailPath != null) {
				return false;
			}
		} else if (!thumbnailPath.equals(imageItem.thumbnailPath)) {
			return false;
		}
		if (imagePath == null) {
			if (((ImageItem) o).imagePath != null) {
				return false;
			}
		} else if (!imagePath.equals(imageItem.imagePath)) {
			return false;
		}
		return true;
	}

	@Override
	public int hashCode() {
		// Hashes the same fields equals compares; a null string contributes 1 instead of its hash.
		// Because isSelected is included, changing the selection changes the hash.
		int result = imageId == null ? 1 : imageId.hashCode();
		result = 31 * result + (thumbnailPath == null ? 1 : thumbnailPath.hashCode());
		result = 31 * result + (imagePath == null ? 1 : imagePath.hashCode());
		result = 31 * result + orientation;
		result = 31 * result + (isSelected ? 1 : 0);
		result = 31 * result + resId;
		return result;
	}

}
