/*
 * Drives the patient-record screens of patient 1 under Robolectric, one test per record type. Each
 * test reaches its screen through open, which signs in, launches the patient detail, finds the
 * card whose string id matches and launches the activity that card starts. Activities never start
 * each other here: nextStarted takes the intent a screen started, launch opens it, and results go
 * back by hand through receiveResult with the intent that asked for them. Charts are checked
 * through draw, which lays a view out at 720 by 480 and paints it, so drawn and drawnX can read
 * the texts the canvas recorded.
 */
package com.garlalin.doctor;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.net.Uri;
import android.support.v4.view.ViewPager;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Adapter;
import android.widget.AdapterView;
import android.widget.EditText;
import android.widget.ExpandableListView;
import android.widget.ListView;
import android.widget.RadioGroup;
import android.widget.TextView;

import com.garlalin.doctor.activity.BloodPressureActivity;
import com.garlalin.doctor.activity.BloodPressureDetailActivity;
import com.garlalin.doctor.activity.CaseListActivity;
import com.garlalin.doctor.activity.CaseUploadActivity;
import com.garlalin.doctor.activity.ConsultationDiscussionActivity;
import com.garlalin.doctor.activity.ConsultationInputActivity;
import com.garlalin.doctor.activity.DiseaseSearchActivity;
import com.garlalin.doctor.activity.DrugListActivity;
import com.garlalin.doctor.activity.GlucoseRecordActivity;
import com.garlalin.doctor.activity.GlucoseRecordDetailsActivity;
import com.garlalin.doctor.activity.HealthContentActivity;
import com.garlalin.doctor.activity.HealthRecordsActivity;
import com.garlalin.doctor.activity.LipidRecordActivity;
import com.garlalin.doctor.activity.LipidRecordAddActivity;
import com.garlalin.doctor.activity.LipidRecordDetailsActivity;
import com.garlalin.doctor.activity.MedicationCategoryActivity;
import com.garlalin.doctor.activity.MedicationHistoryActivity;
import com.garlalin.doctor.activity.MedicationInputActivity;
import com.garlalin.doctor.activity.MedicationListActivity;
import com.garlalin.doctor.activity.MedicationSolutionActivity;
import com.garlalin.doctor.activity.MedicationSolutionEditActivity;
import com.garlalin.doctor.activity.PatientDetailActivity;
import com.garlalin.doctor.activity.PedometerActivity;
import com.garlalin.doctor.activity.SelectPicActivity;
import com.garlalin.doctor.activity.ShowCaseGalleryActivity;
import com.garlalin.doctor.activity.ShowDiscussionBigImageActivity;
import com.garlalin.doctor.activity.SleepBreathListActivity;
import com.garlalin.doctor.activity.SleepBreathRecordActivity;
import com.garlalin.doctor.activity.tool.MultiChoiceActivity;
import com.garlalin.doctor.activity.tool.SelectStringActivity;
import com.garlalin.doctor.bean.DrugInfo;
import com.garlalin.doctor.bean.PatientCardInfo;

import com.github.mikephil.charting.charts.LineChart;

import org.junit.Test;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadow.api.Shadow;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowLegacyCanvas;
import org.robolectric.shadows.ShadowToast;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.text.SimpleDateFormat;
import java.util.Date;
import android.os.Parcel;
import com.garlalin.doctor.bean.SleepBreathRecord;

/**
 * Jobs J27-J35: a patient's records, reached from the patient detail's cards. Charts are read
 * through the legacy canvas, which records the texts a view draws.
 */
@GraphicsMode(GraphicsMode.Mode.LEGACY)
public class PatientRecordJobsTest extends AppTestBase {

	@Test
	public void j27_glucoseRecords() {
		// The list must hold more than three rows before row 1 is read, so the row is filled from
		// server data rather than empty.
		GlucoseRecordActivity glucose = open(R.string.glucose_records, GlucoseRecordActivity.class);
		final ListView list = glucose.findViewById(R.id.glucose_record_list);
		waitFor(() -> list.getAdapter().getCount() > 3);
		// Row 1's texts are joined with '|' so the detail's value can be searched as a substring
		// of the whole row.
		String row = texts(list.getAdapter(), 1);
		// Position and id 1 go to the list's item listener without a real row view; the detail it
		// starts is taken by nextStarted and launched here.
		list.performItemClick(null, 1, 1);
		GlucoseRecordDetailsActivity detail = launch(GlucoseRecordDetailsActivity.class, nextStarted(glucose));
		String value = ((TextView) detail.findViewById(R.id.tex_high_logo)).getText().toString();
		// The detail's value must be non-empty and appear in the list row, so list and detail show
		// the same reading; the row text is the failure message.
		assertTrue(row, value.length() > 0 && row.contains(value));

		((RadioGroup) glucose.findViewById(R.id.radiogroup_record)).check(R.id.radio_curve);
		// The three-day button only exists once the curve view has been built after the radio
		// check, hence the wait before clicking it.
		waitFor(() -> glucose.findViewById(R.id.three_day) != null);
		glucose.findViewById(R.id.three_day).performClick();
		final LineChart chart = glucose.findViewById(R.id.line_chart);
		// drawn repaints the chart on every check, so this passes as soon as the loaded points'
		// labels include the detail's value.
		waitFor(() -> drawn(chart).contains(value));

		((RadioGroup) glucose.findViewById(R.id.radiogroup_record)).check(R.id.radio_table);
		// The table view is built only after the table radio is checked, so its list is looked up
		// after this wait.
		waitFor(() -> glucose.findViewById(R.id.record_table_list) != null);
		final ListView table = glucose.findViewById(R.id.record_table_list);
		waitFor(() -> table.getAdapter().getCount() > 0);
		// The table's first row and the list's second row must share the same reading.
		assertTrue(texts(table.getAdapter(), 0).contains(value));
		// the oldest day has no fasting reading, only 7.4 before dinner, and still shows its date
		String oldest = texts(table.getAdapter(), table.getAdapter().getCount() - 1);
		// day with 3 * 86400 seconds looks back 259,200,000 ms, three whole days, and formats that
		// moment in the table's month-day pattern.
		assertTrue(oldest, oldest.contains("7.4") && oldest.contains(day("MM-dd", 3 * 86400)));
	}

	@Test
	public void j28_bloodPressureRecords() {
		BloodPressureActivity pressure = open(R.string.blood_pressure_records, BloodPressureActivity.class);
		final TextView weekMax = pressure.findViewById(R.id.morning_week_max);
		// The week's morning maximum is only checked as text, so it must read exactly "95" with no
		// unit or decimals.
		waitFor(() -> "95".equals(weekMax.getText().toString()));

		((RadioGroup) pressure.findViewById(R.id.blood_pressure_raiod_group)).check(R.id.blood_pressure_chart);
		waitFor(() -> pressure.findViewById(R.id.morning_week_chart) != null);
		final LineChart chart = pressure.findViewById(R.id.morning_week_chart);
		// The chart labels values with one decimal, so "152" is found inside "152.0".
		waitFor(() -> drawn(chart).contains("152"));
		// one point a day: the morning readings of an hour and of two days ago sit on their own dates
		assertEquals(drawnX(chart, day("MM.dd", 3600)), drawnX(chart, "152.0"), 0.5f);
		assertEquals(drawnX(chart, day("MM.dd", 2 * 86400)), drawnX(chart, "135.0"), 0.5f);

		((RadioGroup) pressure.findViewById(R.id.blood_pressure_raiod_group)).check(R.id.blood_pressure_record);
		waitFor(() -> pressure.findViewById(R.id.blood_pressure_record_list) != null);
		final ListView list = pressure.findViewById(R.id.blood_pressure_record_list);
		waitFor(() -> list.getAdapter().getCount() > 3);
		list.performItemClick(null, 1, 1);
		BloodPressureDetailActivity detail = launch(BloodPressureDetailActivity.class, nextStarted(pressure));
		// The detail of row 1 joins the two readings with a slash, matching the 152 drawn in the
		// chart and the 95 week maximum.
		assertEquals("152/95", ((TextView) detail.findViewById(R.id.blood_pressure_value)).getText().toString());
	}

	@Test
	public void j29_bloodFatRecords() {
		LipidRecordActivity lipids = open(R.string.blood_fat_records, LipidRecordActivity.class);
		final ListView list = lipids.findViewById(R.id.lipid_record_list);
		// Exactly four rows, so the delete below can be checked by the count dropping to three.
		waitFor(() -> list.getAdapter().getCount() == 4);
		assertTrue(texts(list.getAdapter(), 1).contains("1.2"));
		list.performItemClick(null, 1, 1);
		Intent open = nextStarted(lipids);
		LipidRecordDetailsActivity detail = launch(LipidRecordDetailsActivity.class, open);
		assertEquals("1.2", ((TextView) detail.findViewById(R.id.tex_high_logo)).getText().toString());
		// Delete asks for confirmation; the latest dialog's ok button confirms, and the detail
		// finishes once the record is gone.
		detail.findViewById(R.id.delete).performClick();
		ShadowDialog.getLatestDialog().getWindow().findViewById(R.id.ok).performClick();
		waitFor(() -> detail.isFinishing());
		// The detail's result intent is handed back to the list with the intent that opened it,
		// which lets the list reload and show three rows.
		shadowOf(lipids).receiveResult(open, Activity.RESULT_OK, shadowOf(detail).getResultIntent());
		waitFor(() -> list.getAdapter().getCount() == 3);
		// After the delete, row 1 shows the next record's value.
		assertTrue(texts(list.getAdapter(), 1).contains("0.8"));

		Intent in = new Intent();
		// The same patient id the detail screen was opened with.
		in.putExtra("patient_id", 1);
		final LipidRecordAddActivity add = launch(LipidRecordAddActivity.class, in);
		add.findViewById(R.id.right_btn).performClick();
		// Saving with an empty value is refused with a toast and the screen stays open.
		assertEquals("请输入血糖值", ShadowToast.getTextOfLatestToast());
		EditText value = add.findViewById(R.id.lipid_value);
		// The value field is made the activity's current focus before text is typed, as a user's
		// tap would.
		shadowOf(add).setCurrentFocus(value);
		value.setText("1.6");
		add.findViewById(R.id.right_btn).performClick();
		waitFor(() -> add.isFinishing());
		// A fresh list for the same patient must now hold four rows, with the added 1.6 at row 1.
		final ListView again = launch(LipidRecordActivity.class, in).findViewById(R.id.lipid_record_list);
		waitFor(() -> again.getAdapter().getCount() == 4);
		assertTrue(texts(again.getAdapter(), 1).contains("1.6"));
	}

	@Test
	public void j30_ventilatorRecords() {
		SleepBreathListActivity breath = open(R.string.breathing_machine, SleepBreathListActivity.class);
		final ListView list = breath.findViewById(R.id.listview_sleep);
		waitFor(() -> list.getAdapter().getCount() > 3);
		list.performItemClick(null, 1, 1);
		Intent sent = nextStarted(breath);
		// The record the list sent is read before the parcel round trip so its values can be
		// compared afterwards.
		SleepBreathRecord picked = sent.getParcelableExtra("sleep_breath");
		// startActivity hands the record over as a parcel, which keeps its decimal readings
		Parcel parcel = Parcel.obtain();
		// Writing the whole intent and reading it back from offset 0 gives a separate copy;
		// without setDataPosition(0) the read would start at the end of the written data.
		sent.writeToParcel(parcel, 0);
		parcel.setDataPosition(0);
		Intent received = Intent.CREATOR.createFromParcel(parcel);
		parcel.recycle();
		// The copy's extras are unparcelled lazily, so they need a class loader that can find
		// SleepBreathRecord when the activity reads them.
		received.setExtrasClassLoader(SleepBreathRecord.class.getClassLoader());
		SleepBreathRecordActivity record = launch(SleepBreathRecordActivity.class, received);
		assertTrue(((TextView) record.findViewById(R.id.ahi_value)).getText().toString().contains("4.2"));
		// The odi4 field shows the picked record's value exactly as string concatenation writes
		// it.
		assertEquals(picked.getOdi4() + "", ((TextView) record.findViewById(R.id.breath_odi4)).getText().toString());

		((RadioGroup) breath.findViewById(R.id.radiogroup_record)).check(R.id.radio_table);
		waitFor(() -> breath.findViewById(R.id.line_chart) != null);
		final LineChart chart = breath.findViewById(R.id.line_chart);
		// The chart view appears after the radio check; it passes once a drawn label contains 4.2,
		// the reading shown on the record screen.
		waitFor(() -> drawn(chart).contains("4.2"));
	}

	@Test
	public void j31_stepRecords() {
		final PedometerActivity steps = open(R.string.pedometer, PedometerActivity.class);
		final ListView list = steps.findViewById(R.id.lipid_record_list);
		waitFor(() -> list.getAdapter().getCount() > 3);
		// Row 1 of the step list must show 6500 among its texts.
		assertTrue(texts(list.getAdapter(), 1).contains("6500"));
	}

	@Test
	public void j32_healthProfileAndTargets() {
		final HealthContentActivity target = open(R.string.control_objective, HealthContentActivity.class);
		final ListView items = target.findViewById(R.id.content_list);
		// getChildCount counts the list's laid-out rows, so getChildAt(0) is the first visible
		// row, the fasting target.
		waitFor(() -> items.getChildCount() == 3);
		EditText fasting = items.getChildAt(0).findViewById(R.id.edit_content);
		assertEquals("7.0", fasting.getText().toString());
		// An empty fasting target makes save show a toast instead of finishing; 6.5 then saves and
		// finishes.
		fasting.setText("");
		target.findViewById(R.id.save).performClick();
		assertEquals("空腹血糖不能为空", ShadowToast.getTextOfLatestToast());
		fasting.setText("6.5");
		target.findViewById(R.id.save).performClick();
		waitFor(() -> target.isFinishing());

		Intent in = new Intent();
		in.putExtra("patient_id", 1);
		HealthRecordsActivity records = launch(HealthRecordsActivity.class, in);
		final ListView sections = records.findViewById(R.id.health_list);
		// The health records screen lists three sections; section 0 opens the same target screen,
		// which must now show the saved 6.5.
		waitFor(() -> sections.getAdapter().getCount() == 3);
		sections.performItemClick(null, 0, 0);
		final ListView again = launch(HealthContentActivity.class, nextStarted(records)).findViewById(R.id.content_list);
		waitFor(() -> again.getChildCount() == 3);
		assertEquals("6.5", ((EditText) again.getChildAt(0).findViewById(R.id.edit_content)).getText().toString());

		sections.performItemClick(null, 1, 1);
		Intent open = nextStarted(records);
		final HealthContentActivity habits = launch(HealthContentActivity.class, open);
		final ListView habitItems = habits.findViewById(R.id.content_list);
		// Section 1 has two rows; row 1's multi-select area starts MultiChoiceActivity.
		waitFor(() -> habitItems.getChildCount() == 2);
		habitItems.getChildAt(1).findViewById(R.id.multi_select_ly).performClick();
		Intent pick = nextStarted(habits);
		MultiChoiceActivity choose = launch(MultiChoiceActivity.class, pick);
		// Checking all options and confirming sets the chooser's result, which receiveResult then
		// passes back to the habits screen before saving.
		choose.findViewById(R.id.all_check).performClick();
		choose.findViewById(R.id.right_btn).performClick();
		shadowOf(habits).receiveResult(pick, Activity.RESULT_OK, shadowOf(choose).getResultIntent());
		habits.findViewById(R.id.save).performClick();
		waitFor(() -> habits.isFinishing());
		// Reopening with the same intent reads back the saved choices, shown as the three options
		// joined by commas in that order.
		final ListView saved = launch(HealthContentActivity.class, open).findViewById(R.id.content_list);
		waitFor(() -> saved.getChildCount() == 2);
		assertTrue(texts(saved.getChildAt(1)).contains("散步,跑步,游泳"));
	}

	@Test
	public void j33_caseRecords() {
		final CaseListActivity cases = open(R.string.case_details, CaseListActivity.class);
		final ListView list = cases.findViewById(R.id.case_list);
		waitFor(() -> list.getAdapter().getCount() == 4);
		// A fresh row for position 1 is built without a convert view and its add button clicked;
		// the screen it opens is the photo picker answered by pickPhoto.
		list.getAdapter().getView(1, null, list).findViewById(R.id.add_case).performClick();
		pickPhoto(cases);
		// Once the picker's result arrives, the case list starts the upload screen.
		Intent uploadIntent = nextStarted(cases);
		final CaseUploadActivity upload = launch(CaseUploadActivity.class, uploadIntent);
		final AdapterView<?> photos = upload.findViewById(R.id.case_photo);
		// The upload grid must show three cells before the case text is typed and sent.
		waitFor(() -> photos.getAdapter().getCount() == 3);
		((EditText) upload.findViewById(R.id.case_content)).setText("复诊记录");
		upload.findViewById(R.id.right_btn).performClick();
		waitFor(() -> upload.isFinishing());
		shadowOf(cases).receiveResult(uploadIntent, Activity.RESULT_OK, shadowOf(upload).getResultIntent());
		// The upload's result lets the list reload to five rows, with the new case at position 2.
		waitFor(() -> list.getAdapter().getCount() == 5);
		assertTrue(texts(list.getAdapter(), 2).contains("复诊记录"));
		// getChildAt indexes laid-out children, so position 2 is shifted by the first visible
		// position; the row's first image must be visible.
		assertTrue(list.getChildAt(2 - list.getFirstVisiblePosition()).findViewById(R.id.case_img_1).isShown());

		list.getAdapter().getView(2, null, list).findViewById(R.id.case_img_1).performClick();
		ShowCaseGalleryActivity gallery = launch(ShowCaseGalleryActivity.class, nextStarted(cases));
		// Clicking the new case's image opens the gallery with one page, the single photo
		// uploaded.
		assertEquals(1, ((ViewPager) gallery.findViewById(R.id.case_image_gallery)).getAdapter().getCount());

		// The long-click listener is called directly with a null view for position 2; confirming
		// the dialog deletes the case and the list returns to four rows.
		list.getOnItemLongClickListener().onItemLongClick(list, null, 2, 2);
		ShadowDialog.getLatestDialog().getWindow().findViewById(R.id.ok).performClick();
		waitFor(() -> list.getAdapter().getCount() == 4);
	}

	@Test
	public void j34_medicationPlans() {
		MedicationSolutionActivity plans = open(R.string.medication_situation, MedicationSolutionActivity.class);
		final ListView list = plans.findViewById(R.id.medication_solution);
		// Three plans, with row 1 naming the drug checked here.
		waitFor(() -> list.getAdapter().getCount() == 3);
		assertTrue(texts(list.getAdapter(), 1).contains("二甲双胍片"));
		plans.findViewById(R.id.right_btn).performClick();
		// The right button opens the history screen, which reuses the same list id and also shows
		// three rows.
		final ListView past = launch(MedicationHistoryActivity.class, nextStarted(plans)).findViewById(R.id.medication_solution);
		waitFor(() -> past.getAdapter().getCount() == 3);

		plans.findViewById(R.id.add_medication_solution_btn2).performClick();
		MedicationCategoryActivity category = launch(MedicationCategoryActivity.class, nextStarted(plans));
		final ExpandableListView catalog = category.findViewById(R.id.catelog_list);
		// getCount on the expandable list counts its visible rows, which must exceed three once
		// the catalog has loaded.
		waitFor(() -> catalog.getCount() > 3);
		category.findViewById(R.id.right_btn).performClick();
		DiseaseSearchActivity search = launch(DiseaseSearchActivity.class, nextStarted(category));
		search.findViewById(R.id.search).performClick();
		// Searching with an empty query is refused with a toast.
		assertEquals("请输入要搜索的关键字", ShadowToast.getTextOfLatestToast());
		((EditText) search.findViewById(R.id.query)).setText("缬沙坦");
		search.findViewById(R.id.search).performClick();
		final ListView found = search.findViewById(R.id.drug_list);
		waitFor(() -> found.getAdapter().getCount() == 1);
		found.performItemClick(null, 0, 0);
		// The single match is sent on as a DrugInfo parcel under "data".
		assertEquals("缬沙坦胶囊", ((DrugInfo) nextStarted(search).getParcelableExtra("data")).getName());
		catalog.performItemClick(null, 1, 1);
		// Catalog row 1 starts the sub-type list from the category screen.
		MedicationListActivity types = launch(MedicationListActivity.class, nextStarted(category));
		final ListView subTypes = types.findViewById(R.id.drug_list);
		waitFor(() -> subTypes.getAdapter().getCount() == 3);
		subTypes.performItemClick(null, 1, 1);
		DrugListActivity drugs = launch(DrugListActivity.class, nextStarted(types));
		final ListView drugList = drugs.findViewById(R.id.drug_list);
		waitFor(() -> drugList.getAdapter().getCount() == 1);
		drugs.findViewById(R.id.manual_input).performClick();
		MedicationInputActivity input = launch(MedicationInputActivity.class, nextStarted(drugs));
		((EditText) input.findViewById(R.id.drugname)).setText("自备降糖药");
		input.findViewById(R.id.right_btn).performClick();
		// A hand-typed name is passed on as the "drug_name" extra, not as a DrugInfo.
		assertEquals("自备降糖药", nextStarted(input).getStringExtra("drug_name"));
		drugList.performItemClick(null, 0, 0);
		final MedicationSolutionEditActivity edit = launch(MedicationSolutionEditActivity.class, nextStarted(drugs));
		final ListView form = edit.findViewById(R.id.content_list);
		// The edit form has five rows; saving with the frequency still empty shows a toast.
		waitFor(() -> form.getChildCount() == 5);
		edit.findViewById(R.id.right_btn).performClick();
		assertEquals("服用频率不能为空", ShadowToast.getTextOfLatestToast());
		((EditText) form.getChildAt(1).findViewById(R.id.edit_content)).setText("2");
		// Row 1 gets a value and row 2's field opens the frequency selector, whose confirm button
		// sets a result without any choice being tapped.
		form.getChildAt(2).findViewById(R.id.edit_content).performClick();
		Intent pick = nextStarted(edit);
		SelectStringActivity frequency = launch(SelectStringActivity.class, pick);
		frequency.findViewById(R.id.right_btn).performClick();
		shadowOf(edit).receiveResult(pick, Activity.RESULT_OK, shadowOf(frequency).getResultIntent());
		edit.findViewById(R.id.right_btn).performClick();
		// A complete form saves and starts the plan list, which now holds four rows with the new
		// drug at row 1.
		plans = launch(MedicationSolutionActivity.class, nextStarted(edit));
		final ListView now = plans.findViewById(R.id.medication_solution);
		waitFor(() -> now.getAdapter().getCount() == 4);
		assertTrue(texts(now.getAdapter(), 1).contains("格列美脲片"));

		now.getAdapter().getView(1, null, now).findViewById(R.id.medication_option).performClick();
		final MedicationSolutionEditActivity change = launch(MedicationSolutionEditActivity.class, nextStarted(plans));
		final ListView values = change.findViewById(R.id.content_list);
		waitFor(() -> values.getChildCount() == 5);
		// Editing the new plan shows the frequency taken from the selector in row 2.
		assertEquals("每日两次", ((EditText) values.getChildAt(2).findViewById(R.id.edit_content)).getText().toString());
		change.findViewById(R.id.delete).performClick();
		ShadowDialog.getLatestDialog().getWindow().findViewById(R.id.ok).performClick();
		// Deleting after confirmation starts the plan list again, back to three rows.
		final ListView after = launch(MedicationSolutionActivity.class, nextStarted(change)).findViewById(R.id.medication_solution);
		waitFor(() -> after.getAdapter().getCount() == 3);
	}

	@Test
	public void j35_groupConsultation() {
		final ConsultationDiscussionActivity talk = open(R.string.consultation_discussion, ConsultationDiscussionActivity.class);
		final ListView list = talk.findViewById(R.id.consultation_list);
		// Three messages before one is added.
		waitFor(() -> list.getAdapter().getCount() == 3);
		talk.findViewById(R.id.btn_input).performClick();
		Intent write = nextStarted(talk);
		final ConsultationInputActivity input = launch(ConsultationInputActivity.class, write);
		input.findViewById(R.id.right_btn).performClick();
		// Sending with no text is refused with a toast.
		assertEquals("请输入会话的内容", ShadowToast.getTextOfLatestToast());
		final AdapterView<?> photos = input.findViewById(R.id.push_photo);
		// The first photo cell's image opens the photo picker, answered by pickPhoto.
		photos.getAdapter().getView(0, null, photos).findViewById(R.id.img).performClick();
		pickPhoto(input);
		// The photo grid grows to three cells once the picked photo comes back.
		waitFor(() -> photos.getAdapter().getCount() == 3);
		((EditText) input.findViewById(R.id.push_content)).setText("建议加用二甲双胍");
		input.findViewById(R.id.right_btn).performClick();
		waitFor(() -> input.isFinishing());
		// The input's result lets the discussion reload to four messages, the new one at position
		// 1.
		shadowOf(talk).receiveResult(write, Activity.RESULT_OK, shadowOf(input).getResultIntent());
		waitFor(() -> list.getAdapter().getCount() == 4);
		assertTrue(texts(list.getAdapter(), 1).contains("建议加用二甲双胍"));
		// getChildAt needs the position minus the first visible one; the new message's image must
		// be visible.
		assertTrue(list.getChildAt(1 - list.getFirstVisiblePosition()).findViewById(R.id.case_img_1).isShown());
		list.getAdapter().getView(1, null, list).findViewById(R.id.case_img_1).performClick();
		ShowDiscussionBigImageActivity big = launch(ShowDiscussionBigImageActivity.class, nextStarted(talk));
		// The big-image screen gets the image's address as the "discussion_img" extra, which must
		// point at the stub server.
		assertTrue(big.getIntent().getStringExtra("discussion_img").startsWith(server.getBaseUrl()));
	}

	/** Answers the photo picker host started with a new picture from the gallery, as a user picks one. */
	private void pickPhoto(Activity host) {
		// The host must just have started the picker, or nextStarted takes the wrong intent.
		Intent select = nextStarted(host);
		SelectPicActivity pic = launch(SelectPicActivity.class, select);
		// The gallery button makes the picker start its own request, answered below with a file.
		pic.findViewById(R.id.gallery).performClick();
		try {
			File photo = new File(app().getCacheDir(), "photo.jpg");
			FileOutputStream out = new FileOutputStream(photo);
			// A 40 by 30 bitmap compressed to JPEG at quality 90 gives a real image file for the
			// picker to read.
			Bitmap.createBitmap(40, 30, Bitmap.Config.ARGB_8888).compress(Bitmap.CompressFormat.JPEG, 90, out);
			out.close();
			// The gallery request is answered with the file's URI as the result data.
			shadowOf(pic).receiveResult(nextStarted(pic), Activity.RESULT_OK, new Intent().setData(Uri.fromFile(photo)));
		} catch (IOException e) {
			// An IOException fails the test as an AssertionError, since pickPhoto declares no
			// checked exception.
			throw new AssertionError(e);
		}
		// The picker's own result goes back to the host with the intent that started the picker.
		shadowOf(host).receiveResult(select, Activity.RESULT_OK, shadowOf(pic).getResultIntent());
	}

	/** Signs in, opens patient 1's detail, clicks the card named card and opens the screen it starts. */
	private <T extends Activity> T open(int card, Class<T> cls) {
		// The detail screen is launched only after signing in.
		signIn();
		Intent in = new Intent();
		in.putExtra("patient_id", 1);
		PatientDetailActivity detail = launch(PatientDetailActivity.class, in);
		final ViewPager pager = detail.findViewById(R.id.patient_card_gallery);
		waitFor(() -> pager.getAdapter() != null);
		// Pages are visited in order; each setCurrentItem lays out that page and its neighbours as
		// pager children.
		for (int p = 0; p < pager.getAdapter().getCount(); p++) {
			pager.setCurrentItem(p);
			// The condition is already true, so this call only does whatever waitFor does before
			// its first check, before the children are scanned.
			waitFor(() -> true);
			// Neighbouring pages are children too, so a grid may be scanned twice; the first match
			// returns.
			for (int c = 0; c < pager.getChildCount(); c++) {
				AdapterView<?> grid = pager.getChildAt(c).findViewById(R.id.patient_card_grid);
				for (int k = 0; k < grid.getAdapter().getCount(); k++) {
					// Cards are matched by their string resource id, the same R.string passed as
					// card.
					if (((PatientCardInfo) grid.getAdapter().getItem(k)).getStringId() == card) {
						grid.performItemClick(null, k, k);
						Intent next = nextStarted(detail);
						// The card must start exactly cls, so a card opening another screen fails
						// here rather than at launch.
						assertTrue(next.getComponent().getClassName().equals(cls.getName()));
						return launch(cls, next);
					}
				}
			}
		}
		// Reached only when no grid on any page holds the card.
		throw new AssertionError("no card " + card);
	}

	/** The texts a view draws (its chart points' values, or its no-data text). */
	private String drawn(View v) {
		StringBuilder b = new StringBuilder();
		ShadowLegacyCanvas c = draw(v);
		for (int i = 0; i < c.getTextHistoryCount(); i++) {
			// Each recorded text is followed by '|', so labels stay apart and contains can match a
			// whole label.
			b.append(c.getDrawnTextEvent(i).text).append('|');
		}
		return b.toString();
	}

	/** Where across a view draws the text (a chart point's value or an x label). */
	private float drawnX(View v, String text) {
		ShadowLegacyCanvas c = draw(v);
		for (int i = 0; i < c.getTextHistoryCount(); i++) {
			if (text.equals(c.getDrawnTextEvent(i).text)) {
				return c.getDrawnTextEvent(i).x;
			}
		}
		// The failure message lists every text the view drew, from a second draw.
		throw new AssertionError(text + " not in " + drawn(v));
	}

	private ShadowLegacyCanvas draw(View v) {
		// Exact 720 by 480 specs give the chart a fixed size, so x positions are the same on every
		// draw.
		v.measure(View.MeasureSpec.makeMeasureSpec(720, View.MeasureSpec.EXACTLY),
				View.MeasureSpec.makeMeasureSpec(480, View.MeasureSpec.EXACTLY));
		v.layout(0, 0, 720, 480);
		// A new canvas each call means the text history holds only this draw's texts.
		Canvas canvas = new Canvas(Bitmap.createBitmap(720, 480, Bitmap.Config.ARGB_8888));
		v.draw(canvas);
		// Under the legacy graphics mode this canvas's shadow is a ShadowLegacyCanvas, which
		// records drawn texts and their x positions.
		return (ShadowLegacyCanvas) Shadow.extract(canvas);
	}

	/** The date of the moment secondsAgo before now, in the pattern. */
	private static String day(String pattern, long secondsAgo) {
		// secondsAgo is scaled to milliseconds; formatting uses the default locale and time zone.
		return new SimpleDateFormat(pattern).format(new Date(System.currentTimeMillis() - secondsAgo * 1000));
	}

	/** The texts the adapter's row at position shows. */
	private String texts(Adapter adapter, int position) {
		// A throwaway ListView is the parent, so the row is built as a list row but stays apart
		// from the screen's list.
		return texts(adapter.getView(position, null, new ListView(app())));
	}

	private String texts(View v) {
		StringBuilder b = new StringBuilder();
		// EditText and Button extend TextView, so their texts are collected too.
		if (v instanceof TextView) {
			b.append(((TextView) v).getText()).append('|');
		}
		if (v instanceof ViewGroup) {
			// Children follow their parent depth first, so texts come in layout order.
			for (int i = 0; i < ((ViewGroup) v).getChildCount(); i++) {
				b.append(texts(((ViewGroup) v).getChildAt(i)));
			}
		}
		return b.toString();
	}
}
