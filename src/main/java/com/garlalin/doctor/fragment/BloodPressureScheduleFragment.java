/*
 * Shows a patient's blood pressure statistics on two tabs, morning readings and all-day readings,
 * each with day, week, month and year cards. setDefault opens a tab on each init and change_view
 * switches tabs on click. Both either call loadData for a tab with no cached result or fill its
 * cards from the cache with setCardView. morning_info and day_info keep the parsed result per tab,
 * while morning_init and day_init track whether the current views are filled and are reset in
 * init.
 */
package com.garlalin.doctor.fragment;

import android.graphics.Paint;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.LinearLayout;
import android.widget.RadioButton;
import android.widget.RadioGroup;
import android.widget.TextView;
import android.widget.Toast;

import com.google.gson.Gson;
import com.google.gson.reflect.TypeToken;
import com.garlalin.doctor.R;
import com.garlalin.doctor.activity.BloodPressureActivity;
import com.garlalin.doctor.bean.BloodPressureInfoSchedule;
import com.garlalin.doctor.config.ConstHttpProp;
import com.garlalin.doctor.http.HttpError;
import com.garlalin.doctor.http.HttpResult;
import com.garlalin.doctor.http.HttpSetting;
import com.garlalin.doctor.http.HttpTask;
import com.garlalin.doctor.tool.JSONObjectProxy;

/**
 * 血压【进度】页面
 */
public class BloodPressureScheduleFragment extends BloodPressureBaseFragment {

	// 早起
	private TextView morning_day_high_max;
	/**
	 * Morning tab, day card: morning_day_count shows getAll_count and morning_day_morning_count
	 * shows getCount; this card has no separate max or min views.
	 */
	private TextView morning_day_count;
	private TextView morning_day_morning_count;
	private TextView morning_day_unsatisfy_count;

	/**
	 * Morning tab, week card: morning_week_high_max and morning_week_max both show getMax, and
	 * morning_week_min shows getMin.
	 */
	private TextView morning_week_high_max;
	private TextView morning_week_count;
	private TextView morning_week_morning_count;
	private TextView morning_week_unsatisfy_count;
	private TextView morning_week_max;
	private TextView morning_week_min;

	/**
	 * Morning tab, month card, filled from info.getMonth() in the same way as the week card.
	 */
	private TextView morning_month_high_max;
	private TextView morning_month_count;
	private TextView morning_month_morning_count;
	private TextView morning_month_unsatisfy_count;
	private TextView morning_month_max;
	private TextView morning_month_min;

	/**
	 * Morning tab, year card, filled from info.getYear() in the same way as the week card.
	 */
	private TextView morning_year_high_max;
	private TextView morning_year_count;
	private TextView morning_year_morning_count;
	private TextView morning_year_unsatisfy_count;
	private TextView morning_year_max;
	private TextView morning_year_min;

	// 按天
	private TextView day_day_high_max;
	/**
	 * Day tab, day card, with three values: the highest from getAll_max, the count from
	 * getAll_count and the unsatisfied count.
	 */
	private TextView day_day_count;
	private TextView day_day_unsatisfy_count;

	/**
	 * Day tab, week card: this tab reads getAll_max and getAll_min where the morning tab reads
	 * getMax and getMin.
	 */
	private TextView day_week_high_max;
	private TextView day_week_count;
	private TextView day_week_unsatisfy_count;
	private TextView day_week_max;
	private TextView day_week_min;

	/**
	 * Day tab, month card, filled from info.getMonth() like the day tab's week card.
	 */
	private TextView day_month_high_max;
	private TextView day_month_count;
	private TextView day_month_unsatisfy_count;
	private TextView day_month_max;
	private TextView day_month_min;

	/**
	 * Day tab, year card, filled from info.getYear() like the day tab's week card.
	 */
	private TextView day_year_high_max;
	private TextView day_year_count;
	private TextView day_year_unsatisfy_count;
	private TextView day_year_max;
	private TextView day_year_min;

	private RadioGroup diary_group_tab;// 大的tab按钮组
	/**
	 * The underline on these buttons marks the selected tab, and their clicks call change_view.
	 */
	private RadioButton morning_diary;
	private RadioButton day_diary;

	/**
	 * Containers for each tab's cards; setDefault and change_view make one VISIBLE and the other
	 * GONE.
	 */
	private LinearLayout morning_diary_ly;
	private LinearLayout day_diary_ly;

	/**
	 * Last parsed statistics per tab, null until that tab's first successful load. They are kept
	 * across view rebuilds, so a tab can be shown again without a new request.
	 */
	private BloodPressureInfoSchedule morning_info;
	private BloodPressureInfoSchedule day_info;

	/**
	 * True once setCardView has filled that tab's current views; while true, cached data is not
	 * written again.
	 */
	private boolean morning_init;
	private boolean day_init;

	/**
	 * These strings serve both as tab keys and as the acktype value sent to the server.
	 */
	private final String morning_type = "morning";
	private final String day_type = "day";

	/**
	 * Tab now shown, null before the first setDefault; init does not reset it, so a rebuilt view
	 * reopens the last tab chosen.
	 */
	private String current_type;

	private int patient_id;

	@Override
	protected View setCurrentContentView(LayoutInflater inflater,
			ViewGroup container) {
		View view = inflater.inflate(R.layout.blood_pressure_schedule_layout,
				container, false);
		setCurrentActivity((BloodPressureActivity) getActivity());
		return view;
	}

	@Override
	protected void init(View view, Bundle savedInstanceState) {
		// Cleared on each init because the views are freshly inflated and empty, so cached data
		// must be written into them again.
		morning_init = false;
		day_init = false;
		/**
		 * 获取病人信息
		 */
		patient_id = getCurrentActivity().getPatient_id();
		initView(view);
	}

	private void initView(View view) {
		// 早起
		morning_day_high_max = (TextView) view
				.findViewById(R.id.morning_day_high_max);
		morning_day_count = (TextView) view.findViewById(R.id.morning_day_count);
		morning_day_morning_count = (TextView) view
				.findViewById(R.id.morning_day_morning_count);
		morning_day_unsatisfy_count = (TextView) view
				.findViewById(R.id.morning_day_unsatisfy_count);

		morning_week_high_max = (TextView) view
				.findViewById(R.id.morning_week_high_max);
		morning_week_count = (TextView) view
				.findViewById(R.id.morning_week_count);
		morning_week_morning_count = (TextView) view
				.findViewById(R.id.morning_week_morning_count);
		morning_week_unsatisfy_count = (TextView) view
				.findViewById(R.id.morning_week_unsatisfy_count);
		morning_week_max = (TextView) view
				.findViewById(R.id.morning_week_max);
		morning_week_min = (TextView) view
				.findViewById(R.id.morning_week_min);

		morning_month_high_max = (TextView) view
				.findViewById(R.id.morning_month_high_max);
		morning_month_count = (TextView) view
				.findViewById(R.id.morning_month_count);
		morning_month_morning_count = (TextView) view
				.findViewById(R.id.morning_month_morning_count);
		morning_month_unsatisfy_count = (TextView) view
				.findViewById(R.id.morning_month_unsatisfy_count);
		morning_month_max = (TextView) view
				.findViewById(R.id.morning_month_max);
		morning_month_min = (TextView) view
				.findViewById(R.id.morning_month_min);

		morning_year_high_max = (TextView) view
				.findViewById(R.id.morning_year_high_max);
		morning_year_count = (TextView) view
				.findViewById(R.id.morning_year_count);
		morning_year_morning_count = (TextView) view
				.findViewById(R.id.morning_year_morning_count);
		morning_year_unsatisfy_count = (TextView) view
				.findViewById(R.id.morning_year_unsatisfy_count);
		morning_year_max = (TextView) view
				.findViewById(R.id.morning_year_max);
		morning_year_min = (TextView) view
				.findViewById(R.id.morning_year_min);

		// day
		day_day_high_max = (TextView) view
				.findViewById(R.id.day_day_high_max);
		day_day_count = (TextView) view.findViewById(R.id.day_day_count);
		day_day_unsatisfy_count = (TextView) view
				.findViewById(R.id.day_day_unsatisfy_count);

		day_week_high_max = (TextView) view
				.findViewById(R.id.day_week_high_max);
		day_week_count = (TextView) view.findViewById(R.id.day_week_count);
		day_week_unsatisfy_count = (TextView) view
				.findViewById(R.id.day_week_unsatisfy_count);
		day_week_max = (TextView) view.findViewById(R.id.day_week_max);
		day_week_min = (TextView) view.findViewById(R.id.day_week_min);

		day_month_high_max = (TextView) view
				.findViewById(R.id.day_month_high_max);
		day_month_count = (TextView) view.findViewById(R.id.day_month_count);
		day_month_unsatisfy_count = (TextView) view
				.findViewById(R.id.day_month_unsatisfy_count);
		day_month_max = (TextView) view.findViewById(R.id.day_month_max);
		day_month_min = (TextView) view.findViewById(R.id.day_month_min);

		day_year_high_max = (TextView) view
				.findViewById(R.id.day_year_high_max);
		day_year_count = (TextView) view.findViewById(R.id.day_year_count);
		day_year_unsatisfy_count = (TextView) view
				.findViewById(R.id.day_year_unsatisfy_count);
		day_year_max = (TextView) view.findViewById(R.id.day_year_max);
		day_year_min = (TextView) view.findViewById(R.id.day_year_min);

		// Tab buttons and tab containers, used by setDefault and change_view to switch what is
		// visible.
		diary_group_tab = (RadioGroup) view.findViewById(R.id.diary_group_tab);
		morning_diary = (RadioButton) view.findViewById(R.id.morning_diary);
		day_diary = (RadioButton) view.findViewById(R.id.day_diary);

		morning_diary_ly = (LinearLayout) view
				.findViewById(R.id.morning_diary_ly);
		day_diary_ly = (LinearLayout) view.findViewById(R.id.day_diary_ly);

		/**
		 * morning点击
		 */
		morning_diary.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				// A click on the tab already shown does nothing, because change_view compares the
				// type with current_type first.
				change_view(morning_type);
			}

		});
		/**
		 * day点击
		 */
		day_diary.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				change_view(day_type);
			}
		});

		// Runs after all lookups, since it may write cached data straight into the TextViews found
		// above.
		setDefault();
	}

	/**
	 * 配置默认状态
	 */
	private void setDefault() {
		// null means the first init, which opens the morning tab; otherwise the tab chosen before
		// the rebuild is reopened.
		if (current_type == null || current_type.equals(morning_type)) {
			morning_diary_ly.setVisibility(View.VISIBLE);
			day_diary_ly.setVisibility(View.GONE);
			diary_group_tab.check(R.id.morning_diary);
			// setFlags replaces the paint's whole flag set, so anti-aliasing is switched back on
			// right after it.
			morning_diary.getPaint().setFlags(Paint.UNDERLINE_TEXT_FLAG); // 下划线
			morning_diary.getPaint().setAntiAlias(true);// 抗锯齿

			// Setting only ANTI_ALIAS_FLAG drops the underline this button may carry from having
			// been selected.
			day_diary.getPaint().setFlags(Paint.ANTI_ALIAS_FLAG); // 取消设置的的划线
			day_diary.getPaint().setAntiAlias(true);// 抗锯齿

			// Both buttons are redrawn so the changed paint flags show at once.
			morning_diary.invalidate();
			day_diary.invalidate();
			current_type = morning_type;
			// With a cached result the cards are filled only if these views are still empty.
			// Without one, a request is sent and its callback fills the cards.
			if (morning_info != null) {
				if (!morning_init) {
					setCardView(morning_type, morning_info);
				}
			} else {
				morning_init = false;
				loadData(morning_type);
			}
		} else {
			day_diary_ly.setVisibility(View.VISIBLE);
			morning_diary_ly.setVisibility(View.GONE);
			diary_group_tab.check(R.id.day_diary);
			day_diary.getPaint().setFlags(Paint.UNDERLINE_TEXT_FLAG);
			day_diary.getPaint().setAntiAlias(true);

			morning_diary.getPaint().setFlags(Paint.ANTI_ALIAS_FLAG); // 取消设置的的划线
			morning_diary.getPaint().setAntiAlias(true);// 抗锯齿

			morning_diary.invalidate();
			day_diary.invalidate();
			current_type = day_type;
			if (day_info != null) {
				if (!day_init) {
					setCardView(day_type, day_info);
				}
			} else {
				day_init = false;
				loadData(day_type);
			}
		}
	}

	private void change_view(String type) {
		if (morning_type.equals(type)) {
			// current_type is only ever assigned one of the two constants, so this reference
			// comparison tells the tabs apart; a repeated click skips all work.
			if (current_type != type) {
				morning_diary.getPaint().setFlags(Paint.UNDERLINE_TEXT_FLAG); // 下划线
				morning_diary.getPaint().setAntiAlias(true);// 抗锯齿

				day_diary.getPaint().setFlags(Paint.ANTI_ALIAS_FLAG); // 取消设置的的划线
				day_diary.getPaint().setAntiAlias(true);// 抗锯齿

				morning_diary.invalidate();
				day_diary.invalidate();
				current_type = type;

				morning_diary_ly.setVisibility(View.VISIBLE);
				day_diary_ly.setVisibility(View.GONE);
				if (morning_info == null) {// 没有数据重新加载，有数据先显示数据
					morning_init = false;
					loadData(morning_type);
				} else if (!morning_init) {
					setCardView(morning_type, morning_info);
				}
			}
		} else if (day_type.equals(type)) {
			if (current_type != type) {
				morning_diary.getPaint().setFlags(Paint.ANTI_ALIAS_FLAG); // 取消设置的的划线
				morning_diary.getPaint().setAntiAlias(true);// 抗锯齿

				day_diary.getPaint().setFlags(Paint.UNDERLINE_TEXT_FLAG);
				day_diary.getPaint().setAntiAlias(true);

				day_diary.invalidate();
				morning_diary.invalidate();
				current_type = type;
				morning_diary_ly.setVisibility(View.GONE);
				day_diary_ly.setVisibility(View.VISIBLE);
				// Same rule as the morning branch: request when nothing is cached, otherwise fill
				// from the cache if these views are still empty.
				if (day_info == null) {
					day_init = false;
					loadData(day_type);
				} else if (!day_init) {
					setCardView(day_type, day_info);
				}
			}
		}
	}

	private void loadData(final String type) {

		HttpTask task = new HttpTask(getCurrentActivity()) {

			@Override
			public void onStart() {

			}

			@Override
			public void onEnd(HttpResult result) {
				// With no response or no JSON body nothing changes and no message is shown, so the
				// tab keeps whatever it showed before.
				if (result == null || result.getJsonObject() == null) {
					return;
				}
				JSONObjectProxy json = result.getJsonObject();
				int error_code = json.getIntOrNull("success");
				String error_msg = json.getStringOrNull("message");
				// A "success" of 0 marks an accepted request; any other value shows the server's
				// message and leaves the cache unchanged.
				if (error_code == 0) {
					JSONObjectProxy data = json.getJSONObjectOrNull("data");
					if (data != null) {
						Gson gson = new Gson();
						// The whole data object becomes one BloodPressureInfoSchedule whose day,
						// week, month and year parts setCardView reads.
						BloodPressureInfoSchedule info = gson.fromJson(
								data.toString(),
								new TypeToken<BloodPressureInfoSchedule>() {
								}.getType());
						if (info != null) {
							// The type captured when the request was built picks the cache and the
							// cards, even if the user has switched tabs since; the hidden tab is
							// then filled and marked as done.
							if (morning_type.equals(type)) {
								morning_info = info;
							} else if (day_type.equals(type)) {
								day_info = info;
							}
							setCardView(type, info);
						}else{
							Toast.makeText(getActivity(), "解析出错",
									Toast.LENGTH_SHORT).show();
						}
					}else{
						// An accepted request without a data object shows the server's message and
						// keeps any earlier cache.
						Toast.makeText(getActivity(), error_msg,
								Toast.LENGTH_SHORT).show();
					}
				}else{
					Toast.makeText(getActivity(), error_msg,
							Toast.LENGTH_SHORT).show();
				}
			}

			@Override
			public void onProgress(int progress, int max) {

			}

			@Override
			public void onError(HttpError error) {
			}

		};
		HttpSetting setting = new HttpSetting();
		// The tab type travels as acktype, so one endpoint serves both tabs.
		setting.setFunctionId("patients/" + patient_id
				+ "/hypertensions/dairy_redaction?acktype=" + type);
		setting.setUrl("https://api.clinic.example/dapi/v3/");
		setting.setType(ConstHttpProp.TYPE_JSON);

		task.executes(setting);

	}

	private void setCardView(String type, BloodPressureInfoSchedule info) {
		if (morning_type.equals(type)) {
			// Set before the writes so that later setDefault and change_view calls skip refilling
			// these views.
			morning_init = true;
			morning_day_high_max.setText(info.getDay().getMax());
			morning_day_count.setText(info.getDay().getAll_count());
			morning_day_morning_count.setText(info.getDay().getCount());
			morning_day_unsatisfy_count
					.setText(info.getDay().getUnsatisfy_count());

			morning_week_high_max.setText(info.getWeek().getMax());
			morning_week_count.setText(info.getWeek().getAll_count());
			morning_week_morning_count.setText(info.getWeek().getCount());
			morning_week_unsatisfy_count.setText(info.getWeek()
					.getUnsatisfy_count());
			morning_week_max.setText(info.getWeek().getMax());
			morning_week_min.setText(info.getWeek().getMin());

			morning_month_high_max.setText(info.getMonth().getMax());
			morning_month_count.setText(info.getMonth().getAll_count());
			morning_month_morning_count.setText(info.getMonth().getCount());
			morning_month_unsatisfy_count.setText(info.getMonth()
					.getUnsatisfy_count());
			morning_month_max.setText(info.getMonth().getMax());
			morning_month_min.setText(info.getMonth().getMin());

			morning_year_high_max.setText(info.getYear().getMax());
			morning_year_count.setText(info.getYear().getAll_count());
			morning_year_morning_count.setText(info.getYear().getCount());
			morning_year_unsatisfy_count.setText(info.getYear()
					.getUnsatisfy_count());
			morning_year_max.setText(info.getYear().getMax());
			morning_year_min.setText(info.getYear().getMin());
		} else if (day_type.equals(type)) {
			// The day tab shows values over all readings (getAll_max, getAll_min) and has no
			// separate morning count.
			day_init = true;
			day_day_high_max.setText(info.getDay().getAll_max());
			day_day_count.setText(info.getDay().getAll_count());
			day_day_unsatisfy_count.setText(info.getDay().getUnsatisfy_count());

			day_week_high_max.setText(info.getWeek().getAll_max());
			day_week_count.setText(info.getWeek().getAll_count());
			day_week_unsatisfy_count.setText(info.getWeek()
					.getUnsatisfy_count());
			day_week_max.setText(info.getWeek().getAll_max());
			day_week_min.setText(info.getWeek().getAll_min());

			day_month_high_max.setText(info.getMonth().getAll_max());
			day_month_count.setText(info.getMonth().getAll_count());
			day_month_unsatisfy_count.setText(info.getMonth()
					.getUnsatisfy_count());
			day_month_max.setText(info.getMonth().getAll_max());
			day_month_min.setText(info.getMonth().getAll_min());

			day_year_high_max.setText(info.getYear().getAll_max());
			day_year_count.setText(info.getYear().getAll_count());
			day_year_unsatisfy_count.setText(info.getYear()
					.getUnsatisfy_count());
			day_year_max.setText(info.getYear().getAll_max());
			day_year_min.setText(info.getYear().getAll_min());
		}

	}

}
