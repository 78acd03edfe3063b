/*
 * Pager adapter over pre-built page views, where each page holds a grid. When a page is
 * instantiated, its grid gets a new PatientCardAdapter filled from the matching
 * PatientCardMultiContentInfo. The page count comes from the view list, so the data list needs an
 * entry for every page position. Each page is keyed by its view, which isViewFromObject compares
 * by identity.
 */
package com.garlalin.doctor.adapter;

import android.support.v4.view.PagerAdapter;
import android.view.View;
import android.view.ViewGroup;

import com.garlalin.doctor.BaseActivity;
import com.garlalin.doctor.R;
import com.garlalin.doctor.bean.PatientCardInfo;
import com.garlalin.doctor.bean.PatientCardMultiContentInfo;
import com.garlalin.doctor.view.ExpandGridView;

import java.util.ArrayList;
import java.util.List;

public class PatientCardViewPageAdapter extends PagerAdapter {
	private List<View> mList;
	private BaseActivity context;
	private List<PatientCardMultiContentInfo> datas;

	public PatientCardViewPageAdapter(BaseActivity c, List<View> list,
			List<PatientCardMultiContentInfo> data) {
		mList = list;
		context = c;
		datas = data;
	}

	@Override
	public int getCount() {
		return mList.size();
	}

	@Override
	public boolean isViewFromObject(View arg0, Object arg1) {
		return arg0 == arg1;
	}

	@Override
	public Object instantiateItem(ViewGroup container, int position) {
		ExpandGridView gridView = (ExpandGridView) mList.get(position)
				.findViewById(R.id.patient_card_grid);

		PatientCardAdapter adapter = new PatientCardAdapter(context);
		gridView.setAdapter(adapter);
		List<PatientCardInfo> patientInfo = new ArrayList<PatientCardInfo>();
		// Cards 1 to 6 are added in order and null cards are skipped; a null entry leaves the
		// grid's new adapter with no data set.
		PatientCardMultiContentInfo infos = datas.get(position);
		if (infos != null) {
			if (infos.getCard1() != null)
				patientInfo.add(infos.getCard1());
			if (infos.getCard2() != null)
				patientInfo.add(infos.getCard2());
			if (infos.getCard3() != null)
				patientInfo.add(infos.getCard3());
			if (infos.getCard4() != null)
				patientInfo.add(infos.getCard4());
			if (infos.getCard5() != null)
				patientInfo.add(infos.getCard5());
			if (infos.getCard6() != null)
				patientInfo.add(infos.getCard6());
			adapter.setData(patientInfo);
		}

		// Removing first means the view is never added while it is still a child of the container.
		container.removeView(mList.get(position));
		container.addView(mList.get(position));
		return mList.get(position);
	}

	@Override
	public void destroyItem(ViewGroup container, int position, Object object) {
		container.removeView(mList.get(position));

	}

}
