/*
 * Two linked NumberPickers for province and city, both filled from RegionDBHelper. Provinces come
 * from getRegionList(1, ...), and cities from getRegionList with the selected province's
 * region_id. Choosing a province reloads the city picker and resets the city to its first entry.
 * OK returns the selected RegionInfo objects as "province" and "city".
 */
package com.garlalin.doctor.activity.tool;

import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.view.View.OnClickListener;
import android.widget.NumberPicker;
import android.widget.NumberPicker.OnValueChangeListener;

import com.garlalin.doctor.BaseActivity;
import com.garlalin.doctor.R;
import com.garlalin.doctor.bean.RegionInfo;
import com.garlalin.doctor.database.RegionDBHelper;

import java.util.List;

public class SelectDistrictActivity extends BaseActivity {

	public static final int SelectDistrictRequestCode = 0x6c;

	private NumberPicker province_picker;
	private NumberPicker city_picker;
	/**
	 * Entry i holds the name of provinceData.get(i), so a picker value is used directly as a list
	 * index; cityValues pairs with cityData the same way.
	 */
	private String[] provinceValues;
	private String[] cityValues;
	private List<RegionInfo> provinceData;
	private List<RegionInfo> cityData;
	/**
	 * Current selection returned on OK. These stay null if the database returns no provinces, and
	 * city also stays null if the first province has no cities.
	 */
	private RegionInfo province;
	private RegionInfo city;

	@Override
	protected void setCurrentContentView() {
		setContentView(R.layout.select_district_layout);
	}

	@Override
	protected void init(Bundle savedInstanceState) {
		setTitleLeftBtn(R.string.cancel, new OnClickListener() {
			@Override
			public void onClick(View v) {
				finish();
			}
		});
		setTitleBtnRight(R.string.ok, new OnClickListener() {
			@Override
			public void onClick(View v) {
				Intent intent = new Intent();
				intent.putExtra("province", province);
				intent.putExtra("city", city);
				setResult(RESULT_OK, intent);
				finish();
			}
		});

		initView();
	}

	private void initView() {
		province_picker = (NumberPicker) findViewById(R.id.province_picker);
		province_picker.setOnValueChangedListener(new OnValueChangeListener() {
			@Override
			public void onValueChange(NumberPicker picker, int oldVal,
					int newVal) {
				// Values run from 0 to size minus 1, so newVal indexes provinceData directly.
				province = provinceData.get(newVal);
				loadCityList();
			}
		});

		city_picker = (NumberPicker) findViewById(R.id.city_picker);
		city_picker.setOnValueChangedListener(new OnValueChangeListener() {
			@Override
			public void onValueChange(NumberPicker picker, int oldVal,
					int newVal) {
				city = cityData.get(newVal);
			}
		});
		loadProvinceList();
	}

	private void loadProvinceList() {
		provinceData = RegionDBHelper.getRegionList(1, this);
		if (provinceData != null && provinceData.size() > 0) {
			int size = provinceData.size();
			provinceValues = new String[size];
			for (int i = 0; i < size; i++) {
				provinceValues[i] = provinceData.get(i).getRegion_name();
			}
			// The range is set before the labels because NumberPicker requires the label array to
			// cover every value from min to max.
			province_picker.setMaxValue(size - 1);
			province_picker.setMinValue(0);
			province_picker.setDisplayedValues(provinceValues);
			province_picker.invalidate();
			// Selects the first province by hand because loading the picker does not call the
			// change listener; loadCityList then fills the cities for it.
			province = provinceData.get(0);
			loadCityList();
		}
	}

	private void loadCityList() {
		if (province != null) {
			cityData = RegionDBHelper.getRegionList(province.getRegion_id(),
					this);
			// An empty city list leaves the picker, cityData and city exactly as they were for the
			// previous province.
			if (cityData != null && cityData.size() > 0) {
				int size = cityData.size();
				cityValues = new String[size];
				for (int i = 0; i < size; i++) {
					cityValues[i] = cityData.get(i).getRegion_name();
				}
				// The old labels are cleared before the range changes, so a list of a different
				// length is never paired with the new range.
				city_picker.setDisplayedValues(null);
				city_picker.setMaxValue(size - 1);
				city_picker.setMinValue(0);
				city_picker.setDisplayedValues(cityValues);
				// setValue does not call the change listener, so city is set to the first entry by
				// hand to match the reset picker.
				city_picker.setValue(0);
				city_picker.invalidate();
				city = cityData.get(0);
			}
		}
	}

	@Override
	public void finish() {
		super.finish();
		overridePendingTransition(R.anim.abc_slide_out_bottom, 0);
	}
}
