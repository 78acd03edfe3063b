/*
 * Backs a grid of images picked for upload. The list holds the image tiles, then an "add" tile
 * (type 1) while there are fewer than six entries, then a "delete" tile (type -1) once addData has
 * run. Any other type is treated as an image. addData and remove rebuild this tail. getView turns
 * each tile's type into click behaviour: the add tile opens the picker for a result, the delete
 * tile toggles delete mode, and an image either zooms or retries its upload. Subclasses supply the
 * deleteImg, clickZoom and retransmission callbacks.
 */
package com.garlalin.doctor.adapter;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageButton;
import android.widget.ImageView;

import com.garlalin.doctor.R;
import com.garlalin.doctor.activity.SelectPicActivity;
import com.garlalin.doctor.bean.ImageUploadInfo;

import java.util.ArrayList;
import java.util.List;

/**
 *
 *图片适配器
 */
public abstract class ImageAdapter extends BaseAdapter {

	private Activity context;
	private List<ImageUploadInfo> data;
	private LayoutInflater inflater;
	/**
	 * Shared by all rows. While it is true, every image tile shows its delete button.
	 */
	private boolean delete_mode;
	/**
	 * Request code passed to startActivityForResult when the add tile opens SelectPicActivity.
	 */
	public final int TO_SELECT_PHOTO = 3;
	/**
	 * Only a value above 0 adds the "sign" and "patient_id" extras to the picker intent.
	 */
	private int patient_id;



	public ImageAdapter(Activity c){
		data = new ArrayList<ImageUploadInfo>();
		context = c;
		inflater = LayoutInflater.from(context);
		// The list starts with just the add tile, so an empty grid still offers a way to pick the
		// first image.
		ImageUploadInfo addInfo = new ImageUploadInfo();
		addInfo.setIs_finish(true);
		addInfo.setType(1);
		addInfo.setDrawable(context.getResources().getDrawable(R.drawable.add_photo));
		data.add(addInfo);
		patient_id=0;
	}
	/**
	 * Same setup as the other constructor, but it keeps the given patient id for the picker
	 * extras.
	 */
	public ImageAdapter(Activity c,int id){
		data = new ArrayList<ImageUploadInfo>();
		context = c;
		inflater = LayoutInflater.from(context);
		ImageUploadInfo addInfo = new ImageUploadInfo();
		addInfo.setIs_finish(true);
		addInfo.setType(1);
		addInfo.setDrawable(context.getResources().getDrawable(R.drawable.add_photo));
		data.add(addInfo);
		patient_id=id;
	}

	@Override
	public int getCount() {
		return data.size();
	}

	@Override
	public ImageUploadInfo getItem(int position) {
		return data.get(position);
	}

	@Override
	public long getItemId(int position) {
		return position;
	}


	public void addData(ImageUploadInfo info){
		if(data==null){
			data = new ArrayList<ImageUploadInfo>();
			data.add(info);
			//addInfo
			ImageUploadInfo addInfo = new ImageUploadInfo();
			addInfo.setIs_finish(true);
			addInfo.setType(1);
			addInfo.setDrawable(context.getResources().getDrawable(R.drawable.add_photo));
			data.add(addInfo);
		}else{
			//清除addInfo
			if(data.size()>0){
				data.remove(data.size()-1);
				//清除delete
				if(data.size()>0){
					data.remove(data.size()-1);
				}
			}
			data.add(info);
			//添加addInfo
			if(data.size()<6){
				ImageUploadInfo addInfo = new ImageUploadInfo();
				addInfo.setIs_finish(true);
				addInfo.setType(1);
				addInfo.setDrawable(context.getResources().getDrawable(R.drawable.add_photo));
				data.add(addInfo);
			}
			//add delete info
			ImageUploadInfo deleteInfo = new ImageUploadInfo();
			deleteInfo.setIs_finish(true);
			deleteInfo.setType(-1);
			deleteInfo.setDrawable(context.getResources().getDrawable(R.drawable.delete_photo));
			data.add(deleteInfo);
		}
		notifyDataSetChanged();
	}

	/**
	 * Marks every item whose file path matches as finished. On the next redraw its tile hides the
	 * retransmission icon and zooms on click.
	 */
	public void resetFail(String file_path){
		if(file_path!=null&&data!=null&&data.size()>0){
			for(ImageUploadInfo info:data){
				if(file_path.equals(info.getFile_path())){
					info.setIs_finish(true);
				}
			}
		}
		notifyDataSetChanged();
	}


	public void remove(int postion){
		// The subclass is told the item's identifier before it leaves the list.
		deleteImg(data.get(postion).getIndentifier());

		data.remove(postion);
		// Handles leaving the full state. From [A..F, del], removing one image leaves six entries
		// ending with the delete tile, so the add and delete tiles are rebuilt, giving [5 images,
		// add, del].
		if(data.size()==6&&data.get(data.size()-2).getType()<1){
			//clear delete
			data.remove(data.size()-1);
			//addinfo
			ImageUploadInfo addInfo = new ImageUploadInfo();
			addInfo.setIs_finish(true);
			addInfo.setType(1);
			addInfo.setDrawable(context.getResources().getDrawable(R.drawable.add_photo));
			data.add(addInfo);
			//add delete Info
			ImageUploadInfo deleteInfo = new ImageUploadInfo();
			deleteInfo.setIs_finish(true);
			deleteInfo.setType(-1);
			deleteInfo.setDrawable(context.getResources().getDrawable(R.drawable.delete_photo));
			data.add(deleteInfo);
		}else if(data.size()==2&&data.get(0).getType()>0){
			data.remove(1);
			delete_mode=false;
		}
		notifyDataSetChanged();
	}


	public abstract void deleteImg(String indentifier);


	public abstract void clickZoom(ImageUploadInfo info);


	public abstract void retransmission(ImageUploadInfo info);



	//-------------------------------------------------------getview----------------------------------------------------------
	@Override
	public View getView(final int position, View convertView, ViewGroup parent) {
		final ViewHolder viewHolder;
		final ImageUploadInfo info= data.get(position);
		if(convertView==null){
			convertView = inflater.inflate(R.layout.image_layout, null);
			viewHolder = new ViewHolder();
			viewHolder.img=(ImageView)convertView.findViewById(R.id.img);
			viewHolder.retransmission=(ImageView)convertView.findViewById(R.id.retransmission);
			viewHolder.delete_img=(ImageButton)convertView.findViewById(R.id.delete_img);
			// The listener is attached only when a row is inflated. It reads the position from the
			// tag, which is refreshed on every bind, so a recycled view deletes the right item.
			viewHolder.delete_img.setOnClickListener(new View.OnClickListener() {

				@Override
				public void onClick(View v) {
					int   postion=(Integer) viewHolder.delete_img.getTag();      //  获取点击事件的位置
					remove(postion);
				}
			});
			convertView.setTag(viewHolder);
		}else{
			viewHolder = (ViewHolder) convertView.getTag();
		}
		// Click listeners on img are replaced on every bind, so each tile always acts on its
		// current info.
		viewHolder.img.setImageDrawable(info.getDrawable());
		if(info.getType()>0){
			viewHolder.delete_img.setVisibility(View.GONE);
			viewHolder.retransmission.setVisibility(View.GONE);
			//add photo
			viewHolder.img.setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View v) {
					// Picking a photo leaves delete mode, and the grid redraws before the picker
					// opens.
					delete_mode=false;
					ImageAdapter.this.notifyDataSetChanged();
					Intent intent=new Intent(context,SelectPicActivity.class);
					if (patient_id>0) {
						Bundle bundle=new Bundle();
						bundle.putInt("sign",3);
						bundle.putInt("patient_id", patient_id);
						intent.putExtras(bundle);
					}
					context.startActivityForResult(intent, TO_SELECT_PHOTO);
				}
			});

		}else if(info.getType()<0){
			//delete
			viewHolder.delete_img.setVisibility(View.GONE);
			viewHolder.retransmission.setVisibility(View.GONE);
			viewHolder.img.setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View v) {
					// Toggles delete mode, then redraws so every image tile shows or hides its
					// delete button.
					if(delete_mode){
						delete_mode=false;
					}else{
						delete_mode=true;
					}
					ImageAdapter.this.notifyDataSetChanged();
				}
			});

		}else{
			if(delete_mode){
				viewHolder.delete_img.setVisibility(View.VISIBLE);
			}else{
				viewHolder.delete_img.setVisibility(View.GONE);
			}
			// A finished upload zooms on click. An unfinished one shows the retransmission icon,
			// and a click hands the item to retransmission.
			if(info.isIs_finish()){
				viewHolder.retransmission.setVisibility(View.GONE);
				viewHolder.img.setOnClickListener(new View.OnClickListener() {

					@Override
					public void onClick(View v) {
						clickZoom(info);
					}
				});
			}else{
				//重新传输
				viewHolder.retransmission.setVisibility(View.VISIBLE);
				viewHolder.img.setOnClickListener(new View.OnClickListener() {
					@Override
					public void onClick(View v) {
						retransmission(info);
					}
				});
			}
		}
		viewHolder.delete_img.setTag(Integer.valueOf(position));
		return convertView;
	}
	public boolean isDelete_mode() {
		return delete_mode;
	}
	public void setDelete_mode(boolean delete_mode) {
		this.delete_mode = delete_mode;
	}
	public class ViewHolder {
		ImageView img ;
		ImageView retransmission;
		ImageButton delete_img;
	}
}
