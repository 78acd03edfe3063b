/*
 * Feeds a ListView of case records whose first row, after setData, is a synthetic header entry
 * typed "case_heard" and stamped with the current time in seconds. Each row's view type follows
 * from its image list: header, several images spread over up to six slots, one larger image, or
 * text only. getView inflates the layout for a type once, caches its widgets in a ViewHolder tag,
 * then rebinds time, author, title and images on every call. Tapping an image flattens the images
 * of all rows through getImages and opens the gallery activity at the tapped image's index, while
 * the header's add button starts photo selection for a result delivered to the hosting activity.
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

import com.hyphenate.util.DateUtils;
import com.garlalin.doctor.BaseActivity;
import com.garlalin.doctor.R;
import com.garlalin.doctor.activity.CaseListActivity;
import com.garlalin.doctor.activity.SelectPicActivity;
import com.garlalin.doctor.activity.ShowCaseGalleryActivity;
import com.garlalin.doctor.bean.CaseGalleryInfo;
import com.garlalin.doctor.bean.CaseImgInfo;
import com.garlalin.doctor.bean.CaseInfo;
import com.garlalin.doctor.tool.CaseImageLoader;

import java.util.ArrayList;
import java.util.Date;
import java.util.List;

public class CaseAdapter extends BaseAdapter {

	private LayoutInflater inflater;
	/**
	 * Rows in display order; setData puts the header at index 0, while addData appends after it
	 * without adding another header.
	 */
	private List<CaseInfo> data;
	/**
	 * These four values must stay 0 to 3. getViewTypeCount returns 4.
	 */
	private static final int case_heard_type = 0;
	private static final int case_content_type = 1;
	private static final int case_content_one_type = 2;
	private static final int case_content_text_type = 3;
	/**
	 * Hosting activity, used for inflation, to start SelectPicActivity for a result and the
	 * gallery activity, and handed to every CaseImageLoader.
	 */
	private BaseActivity context;
	/**
	 * Fixed at construction; when false the header's add button is hidden.
	 */
	private boolean is_edit;

	public CaseAdapter(BaseActivity context, boolean is_edit) {
		this.context = context;
		this.inflater = LayoutInflater.from(context);
		this.data = new ArrayList<CaseInfo>();
		this.is_edit = is_edit;

	}

	@Override
	public int getCount() {
		return data.size();
	}

	@Override
	public CaseInfo getItem(int position) {
		return data.get(position);
	}

	@Override
	public long getItemId(int position) {
		// The position doubles as the id, so ids do not stay attached to a record when setData or
		// addData shifts rows.
		return position;
	}

	/**
	 * 添加数据
	 * @param new_data
	 */
	public void addData(final List<CaseInfo> new_data) {
		// The constructor already creates the list, so this only guards a null field; a null
		// new_data still makes addAll throw NullPointerException.
		if (this.data == null) {
			this.data = new ArrayList<CaseInfo>();
		}
		this.data.addAll(new_data);
		// Makes the attached list call getCount and getView again for the new rows.
		notifyDataSetChanged();
	}
	/**
	 * 设置数据，添加头部
	 * 
	 * @param new_data
	 */
	public void setData(final List<CaseInfo> new_data) {
		if (this.data == null) {
			this.data = new ArrayList<CaseInfo>();
		}else{
			this.data.clear();
		}
		// The header is a plain CaseInfo recognised only by this type string in getItemViewType;
		// its timestamp is in seconds like real rows, since getView multiplies every timestamp by
		// 1000.
		CaseInfo heardInfo = new CaseInfo();
		heardInfo.setType("case_heard");
		heardInfo.setTimestamp(System.currentTimeMillis() / 1000);
		this.data.add(heardInfo);
		// Null or empty input still leaves the header, so getCount is at least 1 after setData.
		if (new_data != null && new_data.size() > 0) {
			this.data.addAll(new_data);
		}
		notifyDataSetChanged();
	}

	/**
	 * Builds the gallery for a tapped image: the images of all rows in row order, plus the
	 * zero-based index of the tapped one. postion is the row and offset the 1-based slot within
	 * it; images of earlier rows are counted, offset is added and one subtracted. Example: rows 0
	 * to 2 hold null, 3 and 2 images; tapping slot 2 of row 2 gives 3 + 2 = 5, then 4, which is
	 * row 2's second image in the flattened list. Returns null when there are no rows.
	 */
	public CaseGalleryInfo getImages(int postion, int offset){
		CaseGalleryInfo data_temp = null;
		if (data != null && data.size() != 0) {
			data_temp = new CaseGalleryInfo();
			ArrayList<CaseImgInfo> temp = new ArrayList<>();
			int indexNum = 0;
			for (int i = 0; i < data.size(); i++) {
				CaseInfo c_temp = data.get(i);
				if (c_temp.getAnamnesis_images() != null) {
					temp.addAll(c_temp.getAnamnesis_images());
					if (i < postion) {
						indexNum += c_temp.getAnamnesis_images().size();
					}
				}
			}
			indexNum += offset;
			// Only a total of zero is left alone, so the index never goes below 0.
			if (indexNum > 0) {
				indexNum--;
			}
			data_temp.setImgs(temp);
			data_temp.setIndex(indexNum);
		}
		return data_temp;
	}

	/**
	 * The header string wins first; otherwise more than one image selects the slot grid, exactly
	 * one the single-image layout, and a null or empty list the text layout.
	 */
	@Override
	public int getItemViewType(int position) {
		int type_temp = case_content_type;
		if ("case_heard".equals(getItem(position).getType())) {
			type_temp = case_heard_type;

		} else if (getItem(position).getAnamnesis_images() != null && getItem(position).getAnamnesis_images().size() > 0) {
			if (getItem(position).getAnamnesis_images().size() > 1) {
				type_temp = case_content_type;
			} else {
				type_temp = case_content_one_type;
			}
		} else {
			type_temp = case_content_text_type;
		}
		return type_temp;
	}

	@Override
	public int getViewTypeCount() {
		return 4;
	}

	/**
	 * Inflates without a parent, so the root's own layout attributes from the XML are not applied;
	 * the branch follows the same type that getView binds.
	 */
	private View createViewByMessage(int index) {
		View view;
		if (getItemViewType(index) == case_heard_type) {
			view = inflater.inflate(R.layout.case_heard_item_layout, null);
		} else if (getItemViewType(index) == case_content_type) {
			view = inflater.inflate(R.layout.case_item_layout, null);
		} else if (getItemViewType(index) == case_content_one_type) {
			view = inflater.inflate(R.layout.case_one_item_layout, null);
		} else {
			view = inflater.inflate(R.layout.case_text_item_layout, null);
		}
		return view;
	}


	/**
	 * Because getViewTypeCount and getItemViewType are overridden, ListView only passes back a
	 * convertView that was built for the same type, which is why the holder in its tag has exactly
	 * the widgets this type's binding uses.
	 */
	@Override
	public View getView(final int position, View convertView, ViewGroup parent) {
		final int type = getItemViewType(position);
		final CaseInfo item = getItem(position);
		// Only kept when a new view is inflated; a recycled view replaces it with the holder
		// stored in its tag.
		ViewHolder holder = new ViewHolder();
		if (convertView == null) {
			convertView = createViewByMessage(position);
			// Each branch looks up only the widgets its layout has; the other holder fields stay
			// null, so each binding branch below must touch only its own type's fields.
			if (type == case_heard_type) {
				holder.add_case = (ImageView) convertView
						.findViewById(R.id.add_case);
				holder.head_des = (TextView) convertView
						.findViewById(R.id.head_des);
				holder.case_time = (TextView) convertView
						.findViewById(R.id.case_time);
			} else if (type == case_content_type) {
				holder.case_time = (TextView) convertView
						.findViewById(R.id.case_time);
				holder.case_author = (TextView) convertView
						.findViewById(R.id.case_author);
				holder.case_title = (TextView) convertView
						.findViewById(R.id.case_title);
				holder.case_img_1 = (ImageView) convertView
						.findViewById(R.id.case_img_1);
				holder.case_img_2 = (ImageView) convertView
						.findViewById(R.id.case_img_2);
				holder.case_img_3 = (ImageView) convertView
						.findViewById(R.id.case_img_3);
				holder.case_img_4 = (ImageView) convertView
						.findViewById(R.id.case_img_4);
				holder.case_img_5 = (ImageView) convertView
						.findViewById(R.id.case_img_5);
				holder.case_img_6 = (ImageView) convertView
						.findViewById(R.id.case_img_6);
				holder.case_img_layout_1 = (LinearLayout) convertView
						.findViewById(R.id.case_img_layout_1);
				holder.case_img_layout_2 = (LinearLayout) convertView
						.findViewById(R.id.case_img_layout_2);
				holder.case_img_layout_3 = (LinearLayout) convertView
						.findViewById(R.id.case_img_layout_3);
				holder.case_img_layout_4 = (LinearLayout) convertView
						.findViewById(R.id.case_img_layout_4);
				holder.case_img_layout_5 = (LinearLayout) convertView
						.findViewById(R.id.case_img_layout_5);
				holder.case_img_layout_6 = (LinearLayout) convertView
						.findViewById(R.id.case_img_layout_6);
			}else if (type == case_content_one_type) {
				holder.case_time = (TextView) convertView
						.findViewById(R.id.case_time);
				holder.case_author = (TextView) convertView
						.findViewById(R.id.case_author);
				holder.case_title = (TextView) convertView
						.findViewById(R.id.case_title);
				holder.case_img_1 = (ImageView) convertView
						.findViewById(R.id.case_img_1);
			} else {
				holder.case_time = (TextView) convertView
						.findViewById(R.id.case_time);
				holder.case_author = (TextView) convertView
						.findViewById(R.id.case_author);
				holder.case_title = (TextView) convertView
						.findViewById(R.id.case_title);
			}
			convertView.setTag(holder);

		} else {
			holder = (ViewHolder) convertView.getTag();
		}

		if (type == case_heard_type) {
			// is_edit never changes and header views are only recycled into header rows, so hiding
			// the button once holds for that view.
			if (!is_edit) {
				holder.add_case.setVisibility(View.GONE);
			}
			// Rebound on every call; the picker's result comes back to the hosting activity's
			// onActivityResult with request code CaseListActivity.TO_SELECT_PHOTO.
			holder.add_case.setOnClickListener(new View.OnClickListener() {

				@Override
				public void onClick(View v) {
					Intent intent = new Intent(context,
							SelectPicActivity.class);

					context.startActivityForResult(intent, CaseListActivity.TO_SELECT_PHOTO);
				}
			});
			// Timestamps are in seconds; multiplying by 1000 gives the milliseconds Date expects,
			// and zero or a negative value hides the time view.
			if (item.getTimestamp() > 0) {
				holder.case_time.setText(DateUtils.getTimestampString(new Date(
								item.getTimestamp() * 1000)));
				holder.case_time.setVisibility(View.VISIBLE);
			} else {
				holder.case_time.setVisibility(View.GONE);
			}
			// The description shows only when the header is the sole row, that is, when no cases
			// have been added.
			if (getCount() > 1) {
				holder.head_des.setVisibility(View.GONE);
			}else{
				holder.head_des.setVisibility(View.VISIBLE);
			}

		} else if (type == case_content_type) {
			if (item.getTimestamp() > 0) {
				holder.case_time.setText(DateUtils.getTimestampString(new Date(
						item.getTimestamp() * 1000)));
				holder.case_time.setVisibility(View.VISIBLE);
			} else {
				holder.case_time.setVisibility(View.GONE);
			}
			holder.case_author.setText("由 “" + item.getAuthor() + "” 上传");
			holder.case_title.setText(item.getContent());
			// Slots 1 to 6 are handled by nested checks: slot k is considered only when the list
			// has at least k images, and a slot whose image has no local file is hidden. Every
			// path sets each slot's visibility because the view may be recycled from a row with a
			// different image count. A shown slot starts a "thumb" load and, on tap, opens the
			// gallery with getImages(position, k).
			List<CaseImgInfo> imgs = item.getAnamnesis_images();
			if (imgs != null && imgs.size() > 0) {
				if (imgs.get(0).getLocal_file() != null) {
					holder.case_img_layout_1.setVisibility(View.VISIBLE);
					holder.case_img_1.setTag(imgs.get(0));
					CaseImageLoader loader = new CaseImageLoader(context,
							holder.case_img_1, imgs.get(0));
					loader.showCaseImage("thumb");
					holder.case_img_1.setOnClickListener(new View.OnClickListener() {

						@Override
						public void onClick(View v) {
							Intent intent = new Intent(context,
									ShowCaseGalleryActivity.class);
							// The index is computed when tapped, from the rows present at that
							// moment, not when the row was bound.
							CaseGalleryInfo data_temp = getImages(position, 1);
							if (data_temp != null) {
								intent.putExtra("data", data_temp.getImgs());
								intent.putExtra("postion", data_temp.getIndex());
								context.startActivity(intent);
							}
						}
					});

				} else {
					holder.case_img_layout_1.setVisibility(View.GONE);
				}
				if (imgs.size() > 1) {
					if (imgs.get(1).getLocal_file() != null) {
						holder.case_img_layout_2.setVisibility(View.VISIBLE);
						holder.case_img_2.setTag(imgs.get(1));
						CaseImageLoader loader = new CaseImageLoader(context,
								holder.case_img_2, imgs.get(1));
						loader.showCaseImage("thumb");
						holder.case_img_2.setOnClickListener(new View.OnClickListener() {

							@Override
							public void onClick(View v) {
								Intent intent = new Intent(context,
										ShowCaseGalleryActivity.class);
								CaseGalleryInfo data_temp = getImages(position, 2);
								if (data_temp != null) {
									intent.putExtra("data", data_temp.getImgs());
									intent.putExtra("postion", data_temp.getIndex());
									context.startActivity(intent);
								}
							}
						});

					} else {
						holder.case_img_layout_2.setVisibility(View.GONE);
					}
					if (imgs.size() > 2) {
						if (imgs.get(2).getLocal_file() != null) {
							holder.case_img_layout_3.setVisibility(View.VISIBLE);
							holder.case_img_3.setTag(imgs.get(2));
							CaseImageLoader loader = new CaseImageLoader(
									context, holder.case_img_3, imgs.get(2));
							loader.showCaseImage("thumb");
							holder.case_img_3.setOnClickListener(new View.OnClickListener() {

								@Override
								public void onClick(View v) {
									Intent intent = new Intent(context,
											ShowCaseGalleryActivity.class);
									CaseGalleryInfo data_temp = getImages(
											position, 3);
									if (data_temp != null) {
										intent.putExtra("data",
												data_temp.getImgs());
										intent.putExtra("postion",
												data_temp.getIndex());
										context.startActivity(intent);
									}
								}
							});

						} else {
							holder.case_img_layout_3.setVisibility(View.GONE);
						}
						if (imgs.size() > 3) {
							if (imgs.get(3).getLocal_file() != null) {
								holder.case_img_layout_4
										.setVisibility(View.VISIBLE);
								holder.case_img_4.setTag(imgs.get(3));
								CaseImageLoader loader = new CaseImageLoader(
										context, holder.case_img_4,
										imgs.get(3));
								loader.showCaseImage("thumb");
								holder.case_img_4.setOnClickListener(new View.OnClickListener() {

									@Override
									public void onClick(View v) {
										Intent intent = new Intent(context,
												ShowCaseGalleryActivity.class);
										CaseGalleryInfo data_temp = getImages(
												position, 4);
										if (data_temp != null) {
											intent.putExtra("data",
													data_temp.getImgs());
											intent.putExtra("postion",
													data_temp.getIndex());
											context.startActivity(intent);
										}
									}
								});

							} else {
								holder.case_img_layout_4
										.setVisibility(View.GONE);
							}
							if (imgs.size() > 4) {
								if (imgs.get(4).getLocal_file() != null) {
									holder.case_img_layout_5
											.setVisibility(View.VISIBLE);
									holder.case_img_5.setTag(imgs.get(4));
									CaseImageLoader loader = new CaseImageLoader(
											context, holder.case_img_5,
											imgs.get(4));
									loader.showCaseImage("thumb");
									holder.case_img_5.setOnClickListener(new View.OnClickListener() {

										@Override
										public void onClick(View v) {
											Intent intent = new Intent(
													context,
													ShowCaseGalleryActivity.class);
											CaseGalleryInfo data_temp = getImages(
													position, 5);
											if (data_temp != null) {
												intent.putExtra("data",
														data_temp.getImgs());
												intent.putExtra("postion",
														data_temp.getIndex());
												context.startActivity(intent);
											}
										}
									});

								} else {
									holder.case_img_layout_5
											.setVisibility(View.GONE);
								}
								if (imgs.size() > 5) {
									if (imgs.get(5).getLocal_file() != null) {
										holder.case_img_layout_6
												.setVisibility(View.VISIBLE);
										holder.case_img_6.setTag(imgs.get(5));
										CaseImageLoader loader = new CaseImageLoader(
												context, holder.case_img_6,
												imgs.get(5));
										loader.showCaseImage("thumb");
										holder.case_img_6.setOnClickListener(new View.OnClickListener() {

											@Override
											public void onClick(View v) {
												Intent intent = new Intent(
														context,
														ShowCaseGalleryActivity.class);
												CaseGalleryInfo data_temp = getImages(
														position, 6);
												if (data_temp != null) {
													intent.putExtra("data",
															data_temp.getImgs());
													intent.putExtra("postion",
															data_temp.getIndex());
													context.startActivity(intent);
												}
											}
										});

									} else {
										holder.case_img_layout_6
												.setVisibility(View.GONE);
									}
								} else {
									// With exactly five images, slot 6 becomes INVISIBLE rather
									// than GONE, so it keeps its space in the layout.
									holder.case_img_layout_6
											.setVisibility(View.INVISIBLE);
								}
							} else {
								holder.case_img_layout_5
										.setVisibility(View.GONE);
								holder.case_img_layout_6.setVisibility(View.GONE);
							}
						} else {
							holder.case_img_layout_4.setVisibility(View.GONE);
							holder.case_img_layout_5.setVisibility(View.GONE);
							holder.case_img_layout_6.setVisibility(View.GONE);
						}
					} else {
						// Exactly two images: slot 3 keeps its space as INVISIBLE, while slots 4
						// to 6 are removed with GONE.
						holder.case_img_layout_3.setVisibility(View.INVISIBLE);
						holder.case_img_layout_4.setVisibility(View.GONE);
						holder.case_img_layout_5.setVisibility(View.GONE);
						holder.case_img_layout_6.setVisibility(View.GONE);
					}
				} else {
					holder.case_img_layout_2.setVisibility(View.GONE);
					holder.case_img_layout_3.setVisibility(View.GONE);
					holder.case_img_layout_4.setVisibility(View.GONE);
					holder.case_img_layout_5.setVisibility(View.GONE);
					holder.case_img_layout_6.setVisibility(View.GONE);
				}
			} else {
				// Reached when the image list is null or empty, and every slot is removed.
				holder.case_img_layout_1.setVisibility(View.GONE);
				holder.case_img_layout_2.setVisibility(View.GONE);
				holder.case_img_layout_3.setVisibility(View.GONE);
				holder.case_img_layout_4.setVisibility(View.GONE);
				holder.case_img_layout_5.setVisibility(View.GONE);
				holder.case_img_layout_6.setVisibility(View.GONE);
			}
		}else if (type == case_content_one_type) {
			if (item.getTimestamp() > 0) {
				holder.case_time.setText(DateUtils.getTimestampString(new Date(
						item.getTimestamp() * 1000)));
				holder.case_time.setVisibility(View.VISIBLE);
			} else {
				holder.case_time.setVisibility(View.GONE);
			}
			holder.case_author.setText("由 “" + item.getAuthor() + "” 上传");
			holder.case_title.setText(item.getContent());
			List<CaseImgInfo> imgs = item.getAnamnesis_images();
			if (imgs != null && imgs.size() > 0) {
				holder.case_img_1.setTag(imgs.get(0));
				CaseImageLoader loader = new CaseImageLoader(context,
						holder.case_img_1, imgs.get(0));
				// The single-image layout asks the loader for the "middle" size instead of
				// "thumb".
				loader.showCaseImage("middle");
				holder.case_img_1.setOnClickListener(new View.OnClickListener() {

					@Override
					public void onClick(View v) {
						Intent intent = new Intent(context,
								ShowCaseGalleryActivity.class);
						CaseGalleryInfo data_temp = getImages(position, 1);
						if (data_temp != null) {
							intent.putExtra("data", data_temp.getImgs());
							intent.putExtra("postion", data_temp.getIndex());
							context.startActivity(intent);
						}
					}
				});
			} else {
				holder.case_img_1.setVisibility(View.GONE);
			}
		}else {
			// Text rows bind only time, author and title, the only widgets looked up for this
			// type.
			if (item.getTimestamp() > 0) {
				holder.case_time.setText(DateUtils.getTimestampString(new Date(
						item.getTimestamp() * 1000)));
				holder.case_time.setVisibility(View.VISIBLE);
			} else {
				holder.case_time.setVisibility(View.GONE);
			}
			holder.case_author.setText("由 “" + item.getAuthor() + "” 上传");
			holder.case_title.setText(item.getContent());
		}

		return convertView;

	}

	/**
	 * Caches widget lookups in each row view's tag; which fields are filled depends on the row
	 * type, as set in getView.
	 */
	public class ViewHolder {
		public ImageView add_case;
		public TextView head_des;
		public TextView case_time;
		public LinearLayout case_img_layout_1;
		public LinearLayout case_img_layout_2;
		public LinearLayout case_img_layout_3;
		public LinearLayout case_img_layout_4;
		public LinearLayout case_img_layout_5;
		public LinearLayout case_img_layout_6;
		public TextView case_author;
		public TextView case_title;
		public ImageView case_img_1;
		public ImageView case_img_2;
		public ImageView case_img_3;
		public ImageView case_img_4;
		public ImageView case_img_5;
		public ImageView case_img_6;

	}

}
