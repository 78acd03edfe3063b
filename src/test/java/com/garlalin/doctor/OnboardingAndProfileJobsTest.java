/*
 * Drives onboarding, authentication, bank-card binding, profile editing, visit timetable,
 * service-price and per-patient-price flows against the stub server and the local databases. Each
 * test signs in as a seed account and launches screens from the intents the previous screen
 * started. It answers child screens by handing their result back through returnResult and stubs
 * the photo picker with pickPhoto. Since much work completes asynchronously, started, waitFinished
 * and clickDialog poll through waitFor before reading shadow state. started consumes the next
 * for-result record, so calls must follow the order in which a screen starts activities.
 */
package com.garlalin.doctor;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;
import static org.junit.Assert.assertFalse;

import android.app.Activity;
import android.content.Intent;
import android.graphics.Bitmap;
import android.app.Dialog;
import android.os.Looper;
import android.support.v4.app.Fragment;
import android.view.View;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.NumberPicker;
import android.widget.TextView;

import com.garlalin.doctor.activity.AddCallInformationActivity;
import com.garlalin.doctor.activity.BankListActivity;
import com.garlalin.doctor.activity.BasicInformationActivity;
import com.garlalin.doctor.activity.CallInformationActivity;
import com.garlalin.doctor.activity.CertificationProcessActivity;
import com.garlalin.doctor.activity.EditVisitTipsActivity;
import com.garlalin.doctor.activity.HospitalInputActivity;
import com.garlalin.doctor.activity.LoginActivity;
import com.garlalin.doctor.activity.MyBankActivity;
import com.garlalin.doctor.activity.MyBankUneditableActivity;
import com.garlalin.doctor.activity.NameInputActivity;
import com.garlalin.doctor.activity.PatientDetailActivity;
import com.garlalin.doctor.activity.PatientServicePriceActivity;
import com.garlalin.doctor.activity.PersonalDetailsActivity;
import com.garlalin.doctor.activity.PersonalProfileActivity;
import com.garlalin.doctor.activity.RealNameAuthenticationActivity;
import com.garlalin.doctor.activity.ReplenishAuthenticationActivity;
import com.garlalin.doctor.activity.SelectPicActivity;
import com.garlalin.doctor.activity.ServiceProjectActivity;
import com.garlalin.doctor.activity.ServiceProjectDetailsActivity;
import com.garlalin.doctor.activity.SpecialActivity;
import com.garlalin.doctor.activity.UpdateCallInformationActivity;
import com.garlalin.doctor.activity.tool.PicklistsActivity;
import com.garlalin.doctor.activity.tool.SelectStringActivity;
import com.garlalin.doctor.bean.ServicesProjectInfo;
import com.garlalin.doctor.bean.UserProfileInfo;
import com.garlalin.doctor.database.CiMemoDBHelper;
import com.garlalin.doctor.database.UserDBHelper;
import com.garlalin.doctor.fragment.GoAuthenticationFragment;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowDialog;

import java.io.File;
import java.io.FileOutputStream;
import java.util.concurrent.Callable;
import org.robolectric.shadows.ShadowToast;

/** Jobs J05-J13: onboarding, authentication, bank card and the doctor's own profile and services. */
public class OnboardingAndProfileJobsTest extends AppTestBase {

	/**
	 * Seed account that, once signed in, is sent to the basic-information screen, as j05 asserts.
	 */
	private static final String INIT_MOBILE = "13800000003";
	/**
	 * Seed account whose certification the server reports as failed, shown by j07's result texts.
	 */
	private static final String REJECTED_MOBILE = "13800000004";
	/**
	 * ID number typed into the real-name form and expected back as the id_card_num extra the bank
	 * screen is started with.
	 */
	private static final String ID_NUMBER = "110101199003070011";

	@Test
	public void j05_fillBasicInformation() throws Exception {
		Intent next = signInAs(INIT_MOBILE);
		assertEquals(BasicInformationActivity.class.getName(), next.getComponent().getClassName());
		final BasicInformationActivity basic = launch(BasicInformationActivity.class, next);

		// avatar: picker, crop, upload
		basic.findViewById(R.id.doctor_avatar).performClick();
		pickPhoto(basic);
		// The upload is done once the stored avatar URL no longer ends with the seed account's
		// original file name.
		waitFor(new Callable<Boolean>() {
			public Boolean call() {
				return !UserDBHelper.getUser(INIT_MOBILE, app()).getAvatar_url().endsWith("doctor4.png");
			}
		});

		basic.findViewById(R.id.name_layout).performClick();
		Intent nameReq = started(basic, NameInputActivity.class);
		// The name screen is started with the currently stored name as its "name" extra.
		assertEquals("赵强", nameReq.getStringExtra("name"));
		NameInputActivity nameInput = launch(NameInputActivity.class, nameReq);
		((EditText) nameInput.findViewById(R.id.name_input)).setText("赵新强");
		nameInput.findViewById(R.id.right_btn).performClick();
		// The name screen has finished after saving; its result code and intent are delivered to
		// the basic screen's pending request.
		returnResult(basic, nameReq, nameInput);

		basic.findViewById(R.id.hospital_layout).performClick();
		Intent hospitalReq = started(basic, HospitalInputActivity.class);
		HospitalInputActivity hospitalInput = launch(HospitalInputActivity.class, hospitalReq);
		EditText hospitalText = (EditText) hospitalInput.findViewById(R.id.name_input);
		assertEquals("社区卫生服务中心", hospitalText.getText().toString());
		hospitalText.setText("中心医院");
		hospitalInput.findViewById(R.id.right_btn).performClick();
		returnResult(basic, hospitalReq, hospitalInput);

		basic.findViewById(R.id.department_layout).performClick();
		// Row 1 of the department list and row 1 of the position list are picked in turn, each on
		// its own Picklists screen.
		pick(basic, 1);
		basic.findViewById(R.id.position_layout).performClick();
		pick(basic, 1);
		assertEquals("心内科", text(basic, R.id.department));

		// This button saves the form and opens real-name authentication with skip set, and the
		// database then holds the edited values with state "base_info_updated".
		basic.findViewById(R.id.immediate_experience).performClick();
		Intent real = started(basic, RealNameAuthenticationActivity.class);
		assertTrue(real.getBooleanExtra("skip", false));
		UserProfileInfo stored = UserDBHelper.getUser(INIT_MOBILE, app());
		assertEquals("赵新强", stored.getName());
		assertEquals("中心医院", stored.getHospital());
		assertEquals("副主任医师", stored.getTitle());
		assertEquals("base_info_updated", stored.getState());

		// a stored nurse's title is sent as the nurse level and comes back as the same title
		stored.setTitle("护士");
		// Writes the edited profile back, so the next screen launched with no intent reads the
		// nurse title from the database.
		UserDBHelper.insertUser(stored, app());
		BasicInformationActivity again = launch(BasicInformationActivity.class, null);
		again.findViewById(R.id.department_layout).performClick();
		pick(again, 1);
		again.findViewById(R.id.immediate_experience).performClick();
		started(again, RealNameAuthenticationActivity.class);
		// After another save, the stored title is unchanged, so the value sent and the value
		// returned map to the same title.
		assertEquals("护士", UserDBHelper.getUser(INIT_MOBILE, app()).getTitle());
	}

	@Test
	public void j06_realNameAuthentication() throws Exception {
		signInAs(INIT_MOBILE);
		// Kept as a controller so the main screen can be paused and resumed after the
		// authentication is submitted.
		ActivityController<MainActivity> main = Robolectric.buildActivity(MainActivity.class).setup();
		main.get().findViewById(R.id.patient_btn).performClick();
		// skip=true launches the form the way the basic-information screen does.
		RealNameAuthenticationActivity real = launch(RealNameAuthenticationActivity.class, new Intent().putExtra("skip", true));
		real.findViewById(R.id.certificate).performClick();
		pickPhoto(real);
		((EditText) real.findViewById(R.id.input_id_card_num)).setText(ID_NUMBER);
		final View save = real.findViewById(R.id.save);
		// Save turns enabled only asynchronously after the photo and ID number are in, so the test
		// polls before clicking.
		waitFor(new Callable<Boolean>() {
			public Boolean call() {
				return save.isEnabled();
			}
		});
		save.performClick();
		clickDialog(R.id.ok);
		// The confirmed submit opens the bank screen with the skip option and the entered ID
		// number, and the account state becomes "waiting_auth".
		Intent bank = started(real, MyBankActivity.class);
		assertTrue(bank.getBooleanExtra("showSkip", false));
		assertEquals(ID_NUMBER, bank.getStringExtra("id_card_num"));
		assertEquals("waiting_auth", UserDBHelper.getUser(INIT_MOBILE, app()).getState());
		// back on the patients tab, the progress replaces the call to authenticate instead of lying over it
		main.pause().resume();
		// Idles so the fragment work triggered by resume is done before the patient tab's child
		// fragments are checked.
		shadowOf(Looper.getMainLooper()).idle();
		for (Fragment shown : main.get().getSupportFragmentManager().findFragmentByTag("patient_frag").getChildFragmentManager().getFragments()) {
			assertFalse(shown instanceof GoAuthenticationFragment);
		}
	}

	@Test
	public void j07_certificationProgressAndResubmit() {
		signInAs(REJECTED_MOBILE);
		PersonalDetailsActivity details = launch(PersonalDetailsActivity.class, null);
		details.findViewById(R.id.real_name_authentication_layout).performClick();
		final CertificationProcessActivity process = launch(CertificationProcessActivity.class,
				started(details, CertificationProcessActivity.class));
		// The status texts stay empty until the server's answer arrives.
		waitFor(new Callable<Boolean>() {
			public Boolean call() {
				return text(process, R.id.certification_wait_status).length() > 0;
			}
		});
		assertEquals("1-3个工作日内完成审核", text(process, R.id.certification_wait_status));
		assertEquals("审核失败", text(process, R.id.certification_result));
		assertEquals("审核未通过，请重新提交", text(process, R.id.certification_result_status));
		View retry = process.findViewById(R.id.retry_certification);
		assertEquals(View.VISIBLE, retry.getVisibility());
		retry.performClick();
		// Tapping retry leads back to the real-name form.
		started(process, RealNameAuthenticationActivity.class);
	}

	@Test
	public void j08_supplementAuthentication() throws Exception {
		signIn();
		PersonalDetailsActivity details = launch(PersonalDetailsActivity.class, null);
		details.findViewById(R.id.real_name_authentication_layout).performClick();
		ReplenishAuthenticationActivity replenish = launch(ReplenishAuthenticationActivity.class,
				started(details, ReplenishAuthenticationActivity.class));
		replenish.findViewById(R.id.user_avatar).performClick();
		pickPhoto(replenish);
		replenish.findViewById(R.id.certificate_work_card).performClick();
		pickPhoto(replenish);
		// Saving asks for confirmation; after OK the form finishes without another wait.
		replenish.findViewById(R.id.save).performClick();
		clickDialog(R.id.ok);
		assertTrue(replenish.isFinishing());
		UserProfileInfo me = UserDBHelper.getUser(SEED_MOBILE, app());
		// Once submitted, the stored auth info no longer allows an update, and the avatar URL
		// points at the server's uploaded files.
		assertTrue(!me.getAuth_info().isCan_update());
		assertTrue(me.getAvatar_url().contains("/files/"));
	}

	@Test
	public void j09_bindAndViewBankCard() {
		signInAs(INIT_MOBILE);
		// Opened as during onboarding: with the skip option and the ID number passed from the
		// real-name form.
		MyBankActivity bank = launch(MyBankActivity.class, new Intent().putExtra("showSkip", true).putExtra("id_card_num", ID_NUMBER));
		bank.findViewById(R.id.issuing_bank_layout).performClick();
		Intent listReq = started(bank, BankListActivity.class);
		BankListActivity banks = launch(BankListActivity.class, listReq);
		final ListView rows = (ListView) banks.findViewById(R.id.bank_list);
		waitFor(new Callable<Boolean>() {
			public Boolean call() {
				// The list fills asynchronously; the wait ends when all five banks are there.
				return rows.getAdapter().getCount() == 5;
			}
		});
		// Taps the fifth row (position 4); the list screen finishes with that bank as its result.
		rows.performItemClick(null, 4, 4);
		returnResult(bank, listReq, banks);
		assertEquals("招商银行", text(bank, R.id.issuing_bank_name));
		((EditText) bank.findViewById(R.id.bank_card_num)).setText("6225880000005678");
		((EditText) bank.findViewById(R.id.sub_branch)).setText("高新区支行");
		bank.findViewById(R.id.save).performClick();
		// Saving the card leads on to the main screen.
		started(bank, MainActivity.class);

		PersonalDetailsActivity details = launch(PersonalDetailsActivity.class, null);
		details.findViewById(R.id.bank_card_layout).performClick();
		// With a card bound, the bank row now opens the read-only card screen.
		final MyBankUneditableActivity card = launch(MyBankUneditableActivity.class, started(details, MyBankUneditableActivity.class));
		assertEquals("招商银行", text(card, R.id.issuing_bank_name));
		assertEquals("赵强", text(card, R.id.card_holder_name));
		// The number may be shown grouped with spaces, so only its last four digits are compared
		// after removing them.
		assertTrue(text(card, R.id.bank_card_num).replace(" ", "").endsWith("5678"));
	}

	@Test
	public void j10_seeAndEditOwnProfile() throws Exception {
		signIn();
		MainActivity main = launch(MainActivity.class, new Intent().putExtra("init_tag", 4));
		main.findViewById(R.id.userinfo_layout).performClick();
		// Kept as a controller so pause and resume can reload the details after the child screens
		// have saved.
		ActivityController<PersonalDetailsActivity> c = Robolectric.buildActivity(PersonalDetailsActivity.class,
				started(main, PersonalDetailsActivity.class)).setup();
		PersonalDetailsActivity details = c.get();
		assertEquals("糖尿病、甲状腺疾病", text(details, R.id.specialty));
		assertEquals("已认证", text(details, R.id.authentication_result));

		details.findViewById(R.id.personal_img_layout).performClick();
		pickPhoto(details);
		// The new avatar counts as uploaded once the stored URL points under "/files/".
		waitFor(new Callable<Boolean>() {
			public Boolean call() {
				return UserDBHelper.getUser(SEED_MOBILE, app()).getAvatar_url().contains("/files/");
			}
		});

		details.findViewById(R.id.personal_profile_layout).performClick();
		Intent profileReq = started(details, PersonalProfileActivity.class);
		assertEquals("从事内分泌临床工作二十年。", profileReq.getStringExtra("personal_profile"));
		PersonalProfileActivity profile = launch(PersonalProfileActivity.class, profileReq);
		((EditText) profile.findViewById(R.id.personal_profile)).setText("擅长胰岛素泵治疗。");
		profile.findViewById(R.id.right_btn).performClick();
		// No result is handed back here; the details screen shows the new values only after the
		// pause and resume below.
		waitFinished(profile);

		details.findViewById(R.id.specialty_layout).performClick();
		SpecialActivity special = launch(SpecialActivity.class, started(details, SpecialActivity.class));
		((EditText) special.findViewById(R.id.edit_specialty)).setText("糖尿病足");
		special.findViewById(R.id.right_btn).performClick();
		waitFinished(special);

		c.pause().resume();
		assertEquals("擅长胰岛素泵治疗。", text(details, R.id.personal_profile));
		assertEquals("糖尿病足", text(details, R.id.specialty));
	}

	@Test
	public void j11_visitTimetableAndTips() {
		signIn();
		PersonalDetailsActivity details = launch(PersonalDetailsActivity.class, null);
		details.findViewById(R.id.call_information_layout).performClick();
		final CallInformationActivity visits = launch(CallInformationActivity.class, started(details, CallInformationActivity.class));
		// The tips text is filled once the server's data arrives, which also marks the screen as
		// loaded.
		waitFor(new Callable<Boolean>() {
			public Boolean call() {
				return text(visits, R.id.visit_tips).length() > 0;
			}
		});
		final ListView rows = (ListView) visits.findViewById(R.id.call_information_list);

		// add a Tuesday afternoon visit
		visits.findViewById(R.id.add_call_information).performClick();
		Intent addReq = started(visits, AddCallInformationActivity.class);
		AddCallInformationActivity add = launch(AddCallInformationActivity.class, addReq);
		add.findViewById(R.id.time_slot_layout).performClick();
		Intent slotReq = started(add, SelectStringActivity.class);
		SelectStringActivity slot = launch(SelectStringActivity.class, slotReq);
		((NumberPicker) slot.findViewById(R.id.number_picker)).setValue(1);
		shadowOf((NumberPicker) slot.findViewById(R.id.number_picker)).getOnValueChangeListener()
				.onValueChange((NumberPicker) slot.findViewById(R.id.number_picker), 0, 1);
		slot.findViewById(R.id.right_btn).performClick();
		returnResult(add, slotReq, slot);
		// Value 1 of the picker shows up as the slot text on the add screen.
		assertEquals("下午", text(add, R.id.time_slot));
		((EditText) add.findViewById(R.id.site)).setText("门诊楼3层");
		add.findViewById(R.id.right_btn).performClick();
		waitFinished(add);
		// Handing back the add screen's result makes the list hold the new visit.
		returnResult(visits, addReq, add);
		assertEquals(1, rows.getAdapter().getCount());

		// edit the visit tips
		visits.findViewById(R.id.call_hint_layout).performClick();
		Intent tipsReq = started(visits, EditVisitTipsActivity.class);
		EditVisitTipsActivity tips = launch(EditVisitTipsActivity.class, tipsReq);
		((EditText) tips.findViewById(R.id.edit_visit_tips)).setText("周三下午加诊。");
		tips.findViewById(R.id.right_btn).performClick();
		waitFinished(tips);
		returnResult(visits, tipsReq, tips);
		assertEquals("周三下午加诊。", text(visits, R.id.visit_tips));
		// The saved tips are also stored locally under memo id 1.
		assertEquals("周三下午加诊。", CiMemoDBHelper.getCiMemo(1, app()).getCi_memo());

		// open the row and delete it
		rows.performItemClick(null, 0, 0);
		Intent updateReq = started(visits, UpdateCallInformationActivity.class);
		UpdateCallInformationActivity update = launch(UpdateCallInformationActivity.class, updateReq);
		assertEquals("门诊楼3层", ((EditText) update.findViewById(R.id.site)).getText().toString());
		update.findViewById(R.id.btn_delete).performClick();
		// Deleting asks for confirmation; after OK the screen finishes and the list comes back
		// empty.
		clickDialog(R.id.ok);
		waitFinished(update);
		returnResult(visits, updateReq, update);
		assertEquals(0, rows.getAdapter().getCount());
	}

	@Test
	public void j11_visitPriceThatIsNoNumberIsRefused() {
		signIn();
		AddCallInformationActivity add = launch(AddCallInformationActivity.class, null);
		((EditText) add.findViewById(R.id.price)).setText(".");
		// A lone "." is not a number, so saving shows the price-format toast and the screen stays
		// open; the toast is read at once, with no wait.
		add.findViewById(R.id.right_btn).performClick();
		assertEquals("价格格式不正确", ShadowToast.getTextOfLatestToast());
		assertFalse(add.isFinishing());
	}

	@Test
	public void j12_serviceItemsAndPrices() {
		signIn();
		MainActivity main = launch(MainActivity.class, new Intent().putExtra("init_tag", 4));
		main.findViewById(R.id.service_price).performClick();
		final ServiceProjectActivity services = launch(ServiceProjectActivity.class, started(main, ServiceProjectActivity.class));
		final ListView rows = (ListView) services.findViewById(R.id.services_status_list);
		// The three service items arrive asynchronously.
		waitFor(new Callable<Boolean>() {
			public Boolean call() {
				return rows.getAdapter().getCount() == 3;
			}
		});
		rows.performItemClick(null, 1, 1);
		Intent detailReq = started(services, ServiceProjectDetailsActivity.class);
		ServiceProjectDetailsActivity detail = launch(ServiceProjectDetailsActivity.class, detailReq);
		EditText price = (EditText) detail.findViewById(R.id.price);
		// For the second item the price field is visible and starts at 60.
		assertTrue(price.isShown());
		assertEquals("60", price.getText().toString());
		price.setText("80");
		detail.findViewById(R.id.right_btn).performClick();
		waitFinished(detail);
		returnResult(services, detailReq, detail);
		// After the result, the list reloads, and the wait ends when item 1 carries the saved
		// price 80.
		waitFor(new Callable<Boolean>() {
			public Boolean call() {
				return ((ServicesProjectInfo) rows.getAdapter().getItem(1)).getPrice() == 80;
			}
		});
	}

	@Test
	public void j13_perPatientServicePrice() {
		signIn();
		PatientDetailActivity patient = launch(PatientDetailActivity.class, new Intent().putExtra("patient_id", 1));
		final View priceButton = patient.findViewById(R.id.right_btn);
		// The price button is only shown once the patient's data has loaded.
		waitFor(new Callable<Boolean>() {
			public Boolean call() {
				return priceButton.getVisibility() == View.VISIBLE;
			}
		});
		priceButton.performClick();
		final PatientServicePriceActivity prices = launch(PatientServicePriceActivity.class, started(patient, PatientServicePriceActivity.class));
		final EditText im = (EditText) prices.findViewById(R.id.price_graphic);
		// The hint shows the default price 30 once prices have loaded; the typed 25 is saved as
		// this patient's custom price.
		waitFor(new Callable<Boolean>() {
			public Boolean call() {
				return "30".equals(String.valueOf(im.getHint()));
			}
		});
		im.setText("25");
		prices.findViewById(R.id.right_btn).performClick();
		waitFinished(prices);

		// open again: the custom price shows and can be restored to the default
		PatientServicePriceActivity again = prices("25");
		// Restoring the default and saving leaves no custom price, so the field then shows empty
		// text.
		again.findViewById(R.id.btn_recovery_graphic).performClick();
		again.findViewById(R.id.right_btn).performClick();
		waitFinished(again);
		prices("");
	}

	@Test
	public void j13_restoreThenTypeSavesTheTypedPrice() {
		signIn();
		PatientServicePriceActivity first = prices("");
		((EditText) first.findViewById(R.id.price_graphic)).setText("25");
		first.findViewById(R.id.right_btn).performClick();
		waitFinished(first);
		// restore the default, change the mind and type another price
		PatientServicePriceActivity again = prices("25");
		// A price typed after restoring wins over the restore, so 28 is what is stored.
		again.findViewById(R.id.btn_recovery_graphic).performClick();
		((EditText) again.findViewById(R.id.price_graphic)).setText("28");
		again.findViewById(R.id.right_btn).performClick();
		waitFinished(again);
		prices("28");
	}

	/** Opens patient 1's prices and waits until the default 30 and the given custom price show. */
	private PatientServicePriceActivity prices(final String shown) {
		// The wait needs both the default price as the hint and exactly the expected text, where
		// "" means no custom price.
		PatientServicePriceActivity prices = launch(PatientServicePriceActivity.class, new Intent().putExtra("patient_id", 1));
		final EditText im = (EditText) prices.findViewById(R.id.price_graphic);
		waitFor(new Callable<Boolean>() {
			public Boolean call() {
				return "30".equals(String.valueOf(im.getHint())) && shown.equals(im.getText().toString());
			}
		});
		return prices;
	}

	// ---- helpers ----

	private static String text(Activity screen, int id) {
		return ((TextView) screen.findViewById(id)).getText().toString();
	}

	/**
	 * Polls until the screen has called finish, which saving screens do only after their work
	 * completes.
	 */
	private void waitFinished(final Activity screen) {
		waitFor(new Callable<Boolean>() {
			public Boolean call() {
				return screen.isFinishing();
			}
		});
	}

	/** Waits for the custom dialog a screen shows and clicks one of its buttons. */
	private void clickDialog(final int button) {
		waitFor(new Callable<Boolean>() {
			public Boolean call() {
				Dialog d = ShadowDialog.getLatestDialog();
				// The latest dialog can be null before any is shown, or stale from an earlier
				// step, so the wait also needs it showing and holding the button.
				return d != null && d.isShowing() && d.getWindow().findViewById(button) != null;
			}
		});
		ShadowDialog.getLatestDialog().getWindow().findViewById(button).performClick();
		// Idles the main looper so work posted by the click runs before the caller goes on.
		shadowOf(Looper.getMainLooper()).idle();
	}

	/** Signs in on LoginActivity with a seed account other than the base's; returns the next screen. */
	private Intent signInAs(String mobile) {
		// Every seed account here shares SEED_PASSWORD.
		LoginActivity login = launch(LoginActivity.class, null);
		((EditText) login.findViewById(R.id.name_input)).setText(mobile);
		((EditText) login.findViewById(R.id.password_input)).setText(SEED_PASSWORD);
		login.findViewById(R.id.login_button).performClick();
		return nextStarted(login);
	}

	/** Answers the SelectPicActivity the screen started with a small image file (and its crop request). */
	private void pickPhoto(Activity screen) throws Exception {
		// Consumes the picker request first; the screen must already have started
		// SelectPicActivity.
		Intent req = started(screen, SelectPicActivity.class);
		// The nanoTime suffix gives each pick in one test its own file.
		File file = new File(app().getFilesDir(), "photo" + System.nanoTime() + ".png");
		FileOutputStream out = new FileOutputStream(file);
		// A blank 40x40 PNG is enough to stand in as the chosen photo.
		Bitmap.createBitmap(40, 40, Bitmap.Config.ARGB_8888).compress(Bitmap.CompressFormat.PNG, 100, out);
		out.close();
		shadowOf(screen).receiveResult(req, Activity.RESULT_OK, new Intent().putExtra("photo_path", file.getAbsolutePath()));
		// screens that crop the picture first get the cropped bitmap back inline
		ShadowActivity.IntentForResult crop = shadowOf(screen).peekNextStartedActivityForResult();
		// Only peeked, so a next request that is not a crop stays queued for later started()
		// calls; a crop request is consumed before it is answered.
		if (crop != null && "com.android.camera.action.CROP".equals(crop.intent.getAction())) {
			shadowOf(screen).getNextStartedActivityForResult();
			shadowOf(screen).receiveResult(crop.intent, Activity.RESULT_OK,
					new Intent().putExtra("data", Bitmap.createBitmap(20, 20, Bitmap.Config.ARGB_8888)));
		}
	}

	/** Hands the result a finished child screen set back to the screen that started it. */
	private void returnResult(Activity parent, Intent request, Activity child) {
		// The child must have finished; its recorded result code and intent go to the parent's
		// handler for that request.
		assertTrue(child.isFinishing());
		shadowOf(parent).receiveResult(request, shadowOf(child).getResultCode(), shadowOf(child).getResultIntent());
	}

	/** Waits until the screen has started cls (for a result or not) and returns that request. */
	private Intent started(final Activity screen, final Class<?> cls) {
		waitFor(new Callable<Boolean>() {
			public Boolean call() {
				ShadowActivity.IntentForResult r = shadowOf(screen).peekNextStartedActivityForResult();
				// Requests without a component, such as the crop action, never match a class name.
				return r != null && r.intent.getComponent() != null && cls.getName().equals(r.intent.getComponent().getClassName());
			}
		});
		// Takes this record off the queue, so the next call sees the screen's following request.
		return shadowOf(screen).getNextStartedActivityForResult().intent;
	}

	/** Picks a row on the Picklists screen the parent opens after its list request, and saves. */
	private void pick(Activity parent, int row) {
		Intent req = started(parent, PicklistsActivity.class);
		PicklistsActivity list = launch(PicklistsActivity.class, req);
		ListView rows = (ListView) list.findViewById(R.id.pick_list);
		// Builds the row's view through the adapter instead of finding it on screen, then clicks
		// its check view.
		rows.getAdapter().getView(row, null, rows).findViewById(R.id.pick_check).performClick();
		list.findViewById(R.id.right_btn).performClick();
		returnResult(parent, req, list);
	}
}
