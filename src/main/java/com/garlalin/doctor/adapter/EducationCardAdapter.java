/*
 * Turns a list of education cards into tiles, each a vertical layout with an icon above a white
 * title. setData copies the list and redraws, and getView reuses tiles through a ViewHolder.
 */
package com.garlalin.doctor.adapter;

import android.content.Context;
import android.graphics.Color;
import android.util.TypedValue;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.garlalin.doctor.bean.EducationCardInfo;

import java.util.ArrayList;
import java.util.List;

/**
 * Patient-education cards: an icon above a title on the card's background colour.
 */
public class EducationCardAdapter extends BaseAdapter {

	private final Context context;
	private List<EducationCardInfo> data = new ArrayList<EducationCardInfo>();

	public EducationCardAdapter(Context context) {
		this.context = context;
	}

	public void setData(List<EducationCardInfo> list) {
		data = list == null ? new ArrayList<EducationCardInfo>() : new ArrayList<EducationCardInfo>(list);
		notifyDataSetChanged();
	}

	@Override
	public int getCount() {
		return data.size();
	}

	@Override
	public Object getItem(int position) {
		return data.get(position);
	}

	@Override
	public long getItemId(int position) {
		return position;
	}

	@Override
	public View getView(int position, View convertView, ViewGroup parent) {
		ViewHolder holder;
		// This is 15 dp in pixels, rounded, and it also sizes the icon and the title gap. At
		// density 2 it is 30, so the icon is 90 by 90 px and the title sits 15 px below it.
		int pad = (int) (15 * context.getResources().getDisplayMetrics().density + 0.5f);
		if (convertView == null) {
			holder = new ViewHolder();
			LinearLayout card = new LinearLayout(context);
			card.setOrientation(LinearLayout.VERTICAL);
			card.setGravity(Gravity.CENTER);
			card.setPadding(pad, pad, pad, pad);
			holder.image = new ImageView(context);
			card.addView(holder.image, new LinearLayout.LayoutParams(pad * 3, pad * 3));
			holder.title = new TextView(context);
			holder.title.setTextColor(Color.WHITE);
			holder.title.setTextSize(TypedValue.COMPLEX_UNIT_SP, 15);
			holder.title.setGravity(Gravity.CENTER);
			holder.title.setPadding(0, pad / 2, 0, 0);
			card.addView(holder.title);
			// Kept so binding can recolour the tile without casting convertView.
			holder.card = card;
			convertView = card;
			convertView.setTag(holder);
		} else {
			// A reused tile keeps its layout; only the colour, icon and title change below.
			holder = (ViewHolder) convertView.getTag();
		}
		EducationCardInfo item = data.get(position);
		// getBackground_color is used as a colour resource id and resolved through
		// getResources().getColor, not used as a colour value.
		holder.card.setBackgroundColor(context.getResources().getColor(item.getBackground_color()));
		// getImgId is likewise a drawable resource id.
		holder.image.setImageResource(item.getImgId());
		holder.title.setText(item.getTitle());
		return convertView;
	}

	private static class ViewHolder {
		LinearLayout card;
		ImageView image;
		TextView title;
	}
}
