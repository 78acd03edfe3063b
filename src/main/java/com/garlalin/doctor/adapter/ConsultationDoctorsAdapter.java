/*
 * Binds consultation opinions to list rows. Each row shows the doctor's avatar and name, a
 * "hospital department title" line, a formatted time, the opinion text and up to six case image
 * thumbnails. The items live in contentInfos: setData replaces them, addData appends and clearData
 * empties them. getView reads that list by position and reuses row views through ViewHolder tags.
 * Tapping a thumbnail starts ShowDiscussionBigImageActivity with that image's full URL under the
 * "discussion_img" extra; a seventh or later image has no slot and is not shown.
 */
package com.garlalin.doctor.adapter;

import android.content.Intent;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.garlalin.doctor.BaseActivity;
import com.garlalin.doctor.R;
import com.garlalin.doctor.activity.ShowDiscussionBigImageActivity;
import com.garlalin.doctor.bean.ConsultationInfo;
import com.garlalin.doctor.bean.ConsultationUrlInfo;
import com.garlalin.doctor.tool.DateUtil;
import com.garlalin.doctor.tool.ImageLoader;
import com.garlalin.doctor.view.CircularImage;

import java.util.ArrayList;
import java.util.List;

public class ConsultationDoctorsAdapter extends BaseAdapter{
	private LayoutInflater inflater = null;
	/**
	 * Used for the inflater, the image loader and for starting the full-image activity from
	 * thumbnail clicks.
	 */
	private BaseActivity context;
	/**
	 * Created in the constructor and never set to null by code here. getContentInfos returns this
	 * same live list, so a caller that changes it must call notifyDataSetChanged itself.
	 */
	private List<ConsultationInfo> contentInfos;
	/**
	 * A single loader is created per adapter and shared by every row bind.
	 */
	private ImageLoader imageLoader;
	public List<ConsultationInfo> getContentInfos() {
		return contentInfos;
	}
	public ConsultationDoctorsAdapter(BaseActivity pcontext){
		context = pcontext;
		inflater = LayoutInflater.from(context);
		contentInfos=new ArrayList<ConsultationInfo>();
		imageLoader = new ImageLoader(context);
	}
	public int getCount() {
		return contentInfos.size();
	}
	/**
	 * Uses List.get directly, so a position outside 0..size-1 throws IndexOutOfBoundsException.
	 */
	public ConsultationInfo getItem(int position) {
		return contentInfos.get(position);
	}
	/**
	 * The id is the position itself, so ids follow list order and change when setData reorders the
	 * items.
	 */
	public long getItemId(int position) {
		return position;
	}
	/**
	 * Replaces the whole list. A null or empty argument leaves the adapter empty, and the view is
	 * notified in every case.
	 */
	public void setData(List<ConsultationInfo> infos){
		if (contentInfos == null)
			contentInfos = new ArrayList<ConsultationInfo>();
		else
			contentInfos.clear();
		if (infos != null && infos.size() > 0)
			contentInfos.addAll(infos);
		notifyDataSetChanged();
	}
	/**
	 * Empties the list without calling notifyDataSetChanged, unlike setData and addData. An
	 * attached list view keeps its old rows until a later call notifies.
	 */
	public void clearData() {
		if (contentInfos == null)
			contentInfos = new ArrayList<ConsultationInfo>();
		if(contentInfos.size()>0){
			contentInfos.clear();
		}
	}
	/**
	 * Appends after the existing items. Null or empty input adds nothing but still triggers a
	 * notification.
	 */
	public void addData(List<ConsultationInfo> infos) {
		if (contentInfos == null)
			contentInfos = new ArrayList<ConsultationInfo>();
			if (infos != null && infos.size() > 0)
				contentInfos.addAll(infos);
		notifyDataSetChanged();
	}
	public View getView(int position, View convertView, ViewGroup parent) {
		 // The item is taken before binding. getDoctor() and getTimestamp() are dereferenced below
		 // without checks, so every item needs both set.
		 ConsultationInfo info = contentInfos.get(position);
		ViewHolder holder;
		 // On first use of a row, the layout is inflated and every child view is cached in a
		 // ViewHolder stored as the view's tag. Recycled rows read the holder back instead of
		 // calling findViewById again.
		 if (convertView == null) {
			 holder = new ViewHolder();
			 convertView = inflater.inflate(R.layout.consultation_doctors_item, null);
			 holder.patient_portrait = (CircularImage) convertView.findViewById(R.id.patient_portrait);
			 holder.tex_name = (TextView) convertView.findViewById(R.id.tex_name);
			 holder.tex_hospital_title = (TextView) convertView.findViewById(R.id.tex_hospital_title);
			 holder.tex_push_time = (TextView) convertView.findViewById(R.id.tex_push_time);
			 holder.tex_push_content = (TextView) convertView.findViewById(R.id.tex_push_content);
			 holder.case_img_1 = (ImageView) convertView.findViewById(R.id.case_img_1);
			 holder.case_img_2 = (ImageView) convertView.findViewById(R.id.case_img_2);
			 holder.case_img_3 = (ImageView) convertView.findViewById(R.id.case_img_3);
			 holder.case_img_4 = (ImageView) convertView.findViewById(R.id.case_img_4);
			 holder.case_img_5 = (ImageView) convertView.findViewById(R.id.case_img_5);
			 holder.case_img_6 = (ImageView) convertView.findViewById(R.id.case_img_6); 
			 holder.case_img_layout_1=(LinearLayout) convertView.findViewById(R.id.case_img_layout_1);
			 holder.case_img_layout_2=(LinearLayout) convertView.findViewById(R.id.case_img_layout_2);
			 holder.case_img_layout_3=(LinearLayout) convertView.findViewById(R.id.case_img_layout_3);
			 holder.case_img_layout_4=(LinearLayout) convertView.findViewById(R.id.case_img_layout_4);
			 holder.case_img_layout_5=(LinearLayout) convertView.findViewById(R.id.case_img_layout_5);
			 holder.case_img_layout_6=(LinearLayout) convertView.findViewById(R.id.case_img_layout_6);
			 convertView.setTag(holder);  
		 }  else {   
			 holder = (ViewHolder) convertView.getTag();
		 }  

		imageLoader.displayImage(holder.patient_portrait, info.getDoctor().getAvatar_url(),null, R.drawable.default_user_photo);
		holder.tex_name.setText(info.getDoctor().getName());
		// The three parts are joined with single spaces; string concatenation turns a null part
		// into the text "null".
		holder.tex_hospital_title.setText(info.getDoctor().getHospital()+" "+info.getDoctor().getDepartment()+" "+info.getDoctor().getTitle());
		// The timestamp is turned into a string first and then formatted by DateUtil.stamp2Time.
		holder.tex_push_time.setText(DateUtil.stamp2Time(info.getTimestamp().toString()));
		holder.tex_push_content.setText(info.getOpinion());
		// Declared final so the click listeners below can capture it. Each listener reads the full
		// image URL at its fixed index when the thumbnail is tapped, not when the row is bound.
		final List<ConsultationUrlInfo> anamnesis_images = info.getIllness_discourse_opinion_images();
		// Every path through this nested chain sets the visibility of all six slot layouts. This
		// matters because a recycled row may still show another item's images. Trace for three
		// images: slots 1 to 3 are filled, then the size>3 test fails and slots 4 to 6 are set to
		// GONE.
		if (anamnesis_images!=null&&anamnesis_images.size()>0) {
			// A slot whose thumbnail URL is null is hidden with GONE; the full image URL is only
			// read on click and is never checked here.
			if (anamnesis_images.get(0).getThumb_url()!=null) {
				holder.case_img_layout_1.setVisibility(View.VISIBLE);
				imageLoader.displayImage(holder.case_img_1, anamnesis_images.get(0).getThumb_url(), null, R.drawable.no_img);
				holder.case_img_1.setOnClickListener(new View.OnClickListener() {
					@Override
					public void onClick(View v) {
						Intent intent=new Intent(context, ShowDiscussionBigImageActivity.class);
						intent.putExtra("discussion_img", anamnesis_images.get(0).getImage_url());
						context.startActivity(intent);
					}
				});
			}else {
				holder.case_img_layout_1.setVisibility(View.GONE);
			}
			// The same show-or-hide step repeats for each later index, and each level is entered
			// only when size > index.
			if (anamnesis_images.size()>1) {
				if (anamnesis_images.get(1).getThumb_url()!=null) {
					holder.case_img_layout_2.setVisibility(View.VISIBLE);
					imageLoader.displayImage(holder.case_img_2, anamnesis_images.get(1).getThumb_url(), null, R.drawable.no_img);
					holder.case_img_2.setOnClickListener(new View.OnClickListener() {
						@Override
						public void onClick(View v) {
							Intent intent=new Intent(context, ShowDiscussionBigImageActivity.class);
							intent.putExtra("discussion_img", anamnesis_images.get(1).getImage_url());
							context.startActivity(intent);
						}
					});
				}else {
					holder.case_img_layout_2.setVisibility(View.GONE);
				}
				if (anamnesis_images.size()>2) {
					if (anamnesis_images.get(2).getThumb_url()!=null) {
						holder.case_img_layout_3.setVisibility(View.VISIBLE);
						imageLoader.displayImage(holder.case_img_3, anamnesis_images.get(2).getThumb_url(), null, R.drawable.no_img);
						holder.case_img_3.setOnClickListener(new View.OnClickListener() {
							@Override
							public void onClick(View v) {
								Intent intent=new Intent(context, ShowDiscussionBigImageActivity.class);
								intent.putExtra("discussion_img", anamnesis_images.get(2).getImage_url());
								context.startActivity(intent);
							}
						});
					}else {
						holder.case_img_layout_3.setVisibility(View.GONE);
					}
					if (anamnesis_images.size()>3) {
						if (anamnesis_images.get(3).getThumb_url()!=null) {
							holder.case_img_layout_4.setVisibility(View.VISIBLE);
							imageLoader.displayImage(holder.case_img_4, anamnesis_images.get(3).getThumb_url(), null, R.drawable.no_img);
							holder.case_img_4.setOnClickListener(new View.OnClickListener() {
								@Override
								public void onClick(View v) {
									Intent intent=new Intent(context, ShowDiscussionBigImageActivity.class);
									intent.putExtra("discussion_img", anamnesis_images.get(3).getImage_url());
									context.startActivity(intent);
								}
							});
						}else {
							holder.case_img_layout_4.setVisibility(View.GONE);
						}
						if (anamnesis_images.size()>4) {
							if (anamnesis_images.get(4).getThumb_url()!=null) {
								holder.case_img_layout_5.setVisibility(View.VISIBLE);
								imageLoader.displayImage(holder.case_img_5, anamnesis_images.get(4).getThumb_url(), null, R.drawable.no_img);
								holder.case_img_5.setOnClickListener(new View.OnClickListener() {
									@Override
									public void onClick(View v) {
										Intent intent=new Intent(context, ShowDiscussionBigImageActivity.class);
										intent.putExtra("discussion_img", anamnesis_images.get(4).getImage_url());
										context.startActivity(intent);
									}
								});
							}else {
								holder.case_img_layout_5.setVisibility(View.GONE);
							}
							if (anamnesis_images.size()>5) {
								if (anamnesis_images.get(5).getThumb_url()!=null) {
									holder.case_img_layout_6.setVisibility(View.VISIBLE);
									imageLoader.displayImage(holder.case_img_6, anamnesis_images.get(5).getThumb_url(), null, R.drawable.no_img);
									holder.case_img_6.setOnClickListener(new View.OnClickListener() {
										@Override
										public void onClick(View v) {
											Intent intent=new Intent(context, ShowDiscussionBigImageActivity.class);
											intent.putExtra("discussion_img", anamnesis_images.get(5).getImage_url());
											context.startActivity(intent);
										}
									});
								}else {
									holder.case_img_layout_6.setVisibility(View.GONE);
								}
							}else {
								// With exactly five images, slot 6 becomes INVISIBLE rather than
								// GONE, so it still takes up its layout space.
								holder.case_img_layout_6.setVisibility(View.INVISIBLE);
							}
						}else {
							// Exactly four images: slots 5 and 6 collapse with GONE.
							holder.case_img_layout_5.setVisibility(View.GONE);
							holder.case_img_layout_6.setVisibility(View.GONE);
						}
					}else {
						// Exactly three images: slots 4 to 6 collapse.
						holder.case_img_layout_4.setVisibility(View.GONE);
						holder.case_img_layout_5.setVisibility(View.GONE);
						holder.case_img_layout_6.setVisibility(View.GONE);
					}
				}else {
					// Exactly two images: slot 3 is INVISIBLE and keeps its space, the same
					// treatment slot 6 gets with five images, while slots 4 to 6 collapse.
					holder.case_img_layout_3.setVisibility(View.INVISIBLE);
					holder.case_img_layout_4.setVisibility(View.GONE);
					holder.case_img_layout_5.setVisibility(View.GONE);
					holder.case_img_layout_6.setVisibility(View.GONE);
				}
			}else {
				// Exactly one image: slots 2 to 6 collapse.
				holder.case_img_layout_2.setVisibility(View.GONE);
				holder.case_img_layout_3.setVisibility(View.GONE);
				holder.case_img_layout_4.setVisibility(View.GONE);
				holder.case_img_layout_5.setVisibility(View.GONE);
				holder.case_img_layout_6.setVisibility(View.GONE);
			}
		}else {
			// A null or empty image list hides all six slots.
			holder.case_img_layout_1.setVisibility(View.GONE);
			holder.case_img_layout_2.setVisibility(View.GONE);
			holder.case_img_layout_3.setVisibility(View.GONE);
			holder.case_img_layout_4.setVisibility(View.GONE);
			holder.case_img_layout_5.setVisibility(View.GONE);
			holder.case_img_layout_6.setVisibility(View.GONE);
		}
		 return convertView;  
	}
	/**
	 * Caches one row's child views. It is static, so it holds no reference to the adapter.
	 */
	public static class ViewHolder {
		CircularImage patient_portrait;
		TextView tex_name;
		TextView tex_hospital_title;
		TextView tex_push_time;
		TextView tex_push_content;
		/**
		 * Each slot has two parts: the thumbnail and its click listener go on case_img_N, while
		 * visibility is switched on case_img_layout_N.
		 */
		public ImageView case_img_1;
		public ImageView case_img_2;
		public ImageView case_img_3;
		public ImageView case_img_4;
		public ImageView case_img_5;
		public ImageView case_img_6;
		public LinearLayout case_img_layout_1;
		public LinearLayout case_img_layout_2;
		public LinearLayout case_img_layout_3;
		public LinearLayout case_img_layout_4;
		public LinearLayout case_img_layout_5;
		public LinearLayout case_img_layout_6;
	}
}
