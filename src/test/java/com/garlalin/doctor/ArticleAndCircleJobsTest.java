/*
 * End-to-end tests of articles, PPT courses and the doctor-circle feed. Each test signs in through
 * AppTestBase against a fresh stub server and drives real activities under Robolectric.
 * Robolectric records started screens without launching them, so the tests take the next started
 * intent from the activity's shadow, launch it with open, and hand results back by hand with
 * receiveResult. Outcomes are checked in three places: the views, the local user record through
 * me(), and the server itself through api(). The field main is set by feed() and is read by
 * openPost and by the feed tests that follow it.
 */
package com.garlalin.doctor;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.content.pm.PackageInfo;
import android.os.Looper;
import android.view.View;
import android.webkit.WebView;
import android.widget.EditText;
import android.widget.GridView;
import android.widget.ListView;
import android.widget.RadioButton;
import android.widget.TextView;

import com.garlalin.doctor.activity.AdvertActivity;
import com.garlalin.doctor.activity.ArticleListActivity;
import com.garlalin.doctor.activity.DynamicDetailActivity;
import com.garlalin.doctor.activity.PublishCourseActivity;
import com.garlalin.doctor.activity.SimpleWebView;
import com.garlalin.doctor.bean.AdvertInfo;
import com.garlalin.doctor.bean.ArticleInfo;
import com.garlalin.doctor.bean.GroupDynamicInfo;
import com.garlalin.doctor.bean.UserProfileInfo;
import com.garlalin.doctor.bean.VoiceInfo;
import com.garlalin.doctor.database.AdvertDBHelper;
import com.garlalin.doctor.database.UserDBHelper;
import com.garlalin.doctor.database.VoiceDBHelper;
import com.garlalin.doctor.view.xlistview.XListView;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;
import com.hyphenate.chat.EMClient;
import com.hyphenate.chat.EMCmdMessageBody;
import com.hyphenate.chat.EMMessage;
import com.sina.weibo.sdk.api.WebpageObject;
import com.sina.weibo.sdk.api.share.SendMessageToWeiboRequest;
import com.sina.weibo.sdk.api.share.WeiboShareSDK;
import com.tencent.mm.sdk.modelmsg.SendMessageToWX;
import com.tencent.mm.sdk.modelmsg.WXWebpageObject;
import com.tencent.mm.sdk.openapi.WXAPIFactory;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.shadows.ShadowWebView;

import java.io.File;
import java.time.Duration;
import java.util.concurrent.Callable;
import android.view.KeyEvent;
import com.garlalin.doctor.activity.AddOriginalArticleActivity;

/** Jobs J56-J75 of the articles, courses and doctor circle (shared/spec/jobs.md section 3). */
public class ArticleAndCircleJobsTest extends AppTestBase {

	/** Signs in and opens MainActivity on the given tab; returns the tab's view. */
	private View tab(int index) {
		// signIn returns the intent of the screen login opens; init_tag picks the tab, with 3
		// being the circle and 4 the "my" tab in these tests.
		Intent main = signIn();
		main.putExtra("init_tag", index);
		return launch(MainActivity.class, main).getCurrentFragment().getView();
	}

	private Activity open(Intent intent) throws Exception {
		@SuppressWarnings("unchecked")
		Class<? extends Activity> cls = (Class<? extends Activity>) Class.forName(intent.getComponent().getClassName());
		return launch(cls, intent);
	}

	/** Calls the stub server as the signed-in doctor, to see what a job left there. */
	private String api(String method, String path) throws Exception {
		// Paths are relative to the /dapi/v3/ prefix.
		return api(method, path, null);
	}

	private String api(String method, String path, String json) throws Exception {
		java.net.HttpURLConnection c = (java.net.HttpURLConnection) new java.net.URL(server.getBaseUrl() + "/dapi/v3/" + path)
				.openConnection();
		c.setRequestMethod(method);
		// The same identity headers the app sends: the seed mobile number and the token sign-in
		// stored in prefs.
		c.setRequestProperty("X-Doctor-Mobilenum", SEED_MOBILE);
		c.setRequestProperty("X-Doctor-Token", prefs().getString("token", ""));
		if (json != null) {
			c.setDoOutput(true);
			c.setRequestProperty("Content-Type", "application/json");
			c.getOutputStream().write(json.getBytes("UTF-8"));
		}
		// HttpURLConnection throws here on an error status, so a failed call fails the test.
		java.io.InputStream in = c.getInputStream();
		String body = new String(in.readAllBytes(), "UTF-8");
		in.close();
		return body;
	}

	private void click(Activity activity, int id) {
		click(activity.getWindow().getDecorView(), id);
	}

	private void click(View root, int id) {
		root.findViewById(id).performClick();
		// Idling the main looper runs whatever the click posted before the test looks at the
		// result.
		shadowOf(Looper.getMainLooper()).idle();
	}

	/** Taps the title bar's menu button; DoubleClickUtil drops a tap within 800 ms of the one before. */
	private void tapMenu(Activity activity) throws InterruptedException {
		Thread.sleep(800);
		click(activity, R.id.right_btn);
	}

	private void type(Activity activity, int id, String text) {
		((EditText) activity.findViewById(id)).setText(text);
	}

	/** Waits until the list (an XListView with header and footer) shows at least n rows. */
	private void rows(final ListView list, final int n) {
		waitFor(new Callable<Boolean>() {
			public Boolean call() {
				// The -2 leaves out the header and footer rows; for n = 3 the adapter must hold at
				// least 5 items.
				return list.getAdapter().getCount() - 2 >= n;
			}
		});
	}

	private UserProfileInfo me() {
		// Reads the signed-in doctor's local record, whose counters the tests compare before and
		// after each server action.
		return UserDBHelper.getUser(SEED_MOBILE, app());
	}

	@Test
	public void j56_browseArticles() throws Exception {
		// The "my" tab's patient-education entry opens the article list.
		View my = tab(4);
		my.findViewById(R.id.patient_edu_layout).performClick();
		final ArticleListActivity list = (ArticleListActivity) open(nextStarted((Activity) my.getContext()));
		final ListView all = (ListView) list.findViewById(R.id.article_list_all);
		rows(all, 3);
		// header row first: the newest article is at position 1, the published course at 3
		all.performItemClick(all, 1, 1);
		Intent web = shadowOf(list).getNextStartedActivity();
		// The started intent carries the clicked article, and the web page must load exactly its
		// red_url.
		ArticleInfo article = web.getParcelableExtra("article_info");
		SimpleWebView page = (SimpleWebView) open(web);
		ShadowWebView view = shadowOf((WebView) page.findViewById(R.id.orum_content));
		assertEquals(article.getRed_url(), view.getLastLoadedUrl());
		assertTrue(article.getRed_url().endsWith("/articles/1"));
		all.performItemClick(all, 3, 3);
		page = (SimpleWebView) open(shadowOf(list).getNextStartedActivity());
		assertTrue(shadowOf((WebView) page.findViewById(R.id.orum_content)).getLastLoadedUrl().endsWith("/courses/1"));
	}

	@Test
	public void j57_writeOriginalArticle() throws Exception {
		signIn();
		// Taken before writing, to check that the local counter goes up by one.
		int count = me().getWritings_count();
		ArticleListActivity list = launch(ArticleListActivity.class, null);
		click(list, R.id.btn_upload);
		Activity types = open(shadowOf(list).getNextStartedActivity());
		final GridView cards = (GridView) types.findViewById(R.id.education_card);
		waitFor(new Callable<Boolean>() {
			public Boolean call() {
				// The type cards come from the server; the test waits until all three have loaded.
				// Card 0 is the original article.
				return cards.getAdapter().getCount() == 3;
			}
		});
		cards.performItemClick(cards, 0, 0);
		Activity write = open(shadowOf(types).getNextStartedActivity());
		type(write, R.id.article_title, "运动与血糖");
		click(write, R.id.right_btn);
		// A title without content is refused with a toast, and nothing is sent.
		assertEquals("请填写内容", ShadowToast.getTextOfLatestToast());
		type(write, R.id.edit_instructions, "饭后半小时散步二十分钟。");
		click(write, R.id.right_btn);
		Intent back = nextStarted(write);
		// After saving, the editor starts the list again with a refresh flag instead of only
		// finishing.
		assertTrue(back.getBooleanExtra("return_refresh_flag", false));
		assertEquals(count + 1, me().getWritings_count());
		ArticleListActivity again = (ArticleListActivity) open(back);
		ListView mine = (ListView) again.findViewById(R.id.article_list_self);
		rows(mine, 1);
		// Position 1 is the first data row, below the header.
		assertEquals("运动与血糖", ((ArticleInfo) mine.getItemAtPosition(1)).getTitle());
		assertTrue(api("GET", "communities?scope=my").contains("饭后半小时散步二十分钟。"));
	}

	@Test
	public void j57_backKeyAfterTypingKeepsTheDraft() throws Exception {
		signIn();
		AddOriginalArticleActivity write = launch(AddOriginalArticleActivity.class, null);
		type(write, R.id.article_title, "运动与血糖");
		// A full press, down and then up, so the activity handles it as a back press.
		write.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BACK));
		write.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_UP, KeyEvent.KEYCODE_BACK));
		shadowOf(Looper.getMainLooper()).idle();
		// With unsaved input the screen stays open and asks through a dialog.
		assertFalse(write.isFinishing());
		assertTrue(ShadowDialog.getLatestDialog().isShowing());
	}

	@Test
	public void j58_shareArticleLink() throws Exception {
		signIn();
		int count = me().getWritings_count();
		ArticleListActivity list = launch(ArticleListActivity.class, null);
		click(list, R.id.btn_upload);
		Activity types = open(shadowOf(list).getNextStartedActivity());
		final GridView cards = (GridView) types.findViewById(R.id.education_card);
		waitFor(new Callable<Boolean>() {
			public Boolean call() {
				return cards.getAdapter().getCount() == 3;
			}
		});
		// Card 1 opens the link-sharing screen.
		cards.performItemClick(cards, 1, 1);
		Activity share = open(shadowOf(types).getNextStartedActivity());
		// A link on the stub server's own address; the post still goes through, as the asserts
		// below show.
		type(share, R.id.article_link, server.getBaseUrl() + "/no/such/host/page");
		type(share, R.id.article_title, "低血糖的处理");
		// Clicked without idling: nextStarted runs the looper until the next screen is started.
		share.findViewById(R.id.right_btn).performClick();
		Intent back = nextStarted(share);
		assertTrue(back.getBooleanExtra("return_refresh_flag", false));
		assertEquals(count + 1, me().getWritings_count());
		assertTrue(api("GET", "communities?scope=my").contains("低血糖的处理"));
	}

	/** Opens the signed-in doctor's newest own article from the list's "my" tab. */
	private SimpleWebView openOwnArticle(ArticleListActivity list) throws Exception {
		click(list, R.id.btn_article_self);
		ListView mine = (ListView) list.findViewById(R.id.article_list_self);
		rows(mine, 1);
		mine.performItemClick(mine, 1, 1);
		// Own articles are opened for a result, so the intent comes from the for-result record.
		Intent intent = shadowOf(list).getNextStartedActivityForResult().intent;
		SimpleWebView page = (SimpleWebView) open(intent);
		// the page asks for its share menu through a cloudoc-share link
		WebView web = (WebView) page.findViewById(R.id.orum_content);
		// Calls the web view client directly with the share link the page would load, which is how
		// the page's share menu is requested.
		shadowOf(web).getWebViewClient().shouldOverrideUrlLoading(web,
				"cloudoc-share://cloudoc.cn/share?title=T&desc=D&link=" + server.getBaseUrl() + "/articles/1&imgUrl=x&type=0");
		shadowOf(Looper.getMainLooper()).idle();
		return page;
	}

	@Test
	public void j59_editAndDeleteArticle() throws Exception {
		signIn();
		ArticleListActivity list = launch(ArticleListActivity.class, null);
		SimpleWebView page = openOwnArticle(list);
		// The menu button on the page opens the share menu for a result.
		tapMenu(page);
		Intent menu = shadowOf(page).getNextStartedActivityForResult().intent;
		Activity share = open(menu);
		click(share, R.id.edit_article_ly);
		Intent editIntent = shadowOf(share).getNextStartedActivityForResult().intent;
		final Activity edit = open(editIntent);
		type(edit, R.id.article_title, "糖尿病饮食要点（修订）");
		click(edit, R.id.right_btn);
		waitFor(new Callable<Boolean>() {
			public Boolean call() {
				return edit.isFinishing();
			}
		});
		// The server must hold the new title before the screens unwind.
		assertTrue(api("GET", "communities?scope=my").contains("糖尿病饮食要点（修订）"));
		// the edit screen's result closes the menu, which tells the page to refresh the list on leaving
		shadowOf(share).receiveResult(editIntent, shadowOf(edit).getResultCode(), shadowOf(edit).getResultIntent());
		assertTrue(share.isFinishing());
		shadowOf(page).receiveResult(menu, shadowOf(share).getResultCode(), shadowOf(share).getResultIntent());
		// Leaving the page returns refresh_flag so the list reloads.
		click(page, R.id.left_btn);
		assertTrue(shadowOf(page).getResultIntent().getBooleanExtra("refresh_flag", false));

		// delete from the menu
		page = openOwnArticle(launch(ArticleListActivity.class, null));
		tapMenu(page);
		menu = shadowOf(page).getNextStartedActivityForResult().intent;
		share = open(menu);
		int count = me().getWritings_count();
		click(share, R.id.delete_article_ly);
		// The delete asks for confirmation in a dialog; its ok button sends the request.
		click(ShadowDialog.getLatestDialog().getWindow().getDecorView(), R.id.ok);
		final Activity s = share;
		waitFor(new Callable<Boolean>() {
			public Boolean call() {
				return s.isFinishing();
			}
		});
		assertEquals(count - 1, me().getWritings_count());
		assertFalse(api("GET", "communities?scope=my").contains("糖尿病饮食要点"));
		shadowOf(page).receiveResult(menu, shadowOf(share).getResultCode(), shadowOf(share).getResultIntent());
		// A delete result from the menu also closes the article page, again with refresh_flag.
		assertTrue(page.isFinishing());
		assertTrue(shadowOf(page).getResultIntent().getBooleanExtra("refresh_flag", false));
	}

	@Test
	public void j59_editPublishedCourseOpensItsPage() throws Exception {
		signIn();
		ArticleListActivity list = launch(ArticleListActivity.class, null);
		click(list, R.id.btn_article_self);
		ListView mine = (ListView) list.findViewById(R.id.article_list_self);
		rows(mine, 1);
		// Starts at 1 to skip the header row and walks down to the first course.
		int p = 1;
		while (!"course".equals(((ArticleInfo) mine.getItemAtPosition(p)).getType())) {
			p++;
		}
		assertEquals("published", ((ArticleInfo) mine.getItemAtPosition(p)).getWorkflow_state());
		// The row view is built straight from the adapter so its edit button can be clicked
		// without the list laying it out.
		mine.getAdapter().getView(p, null, mine).findViewById(R.id.ppt_edit).performClick();
		// For a published course, edit opens its web page rather than the course editor.
		assertEquals(SimpleWebView.class.getName(), shadowOf(list).getNextStartedActivity().getComponent().getClassName());
	}

	@Test
	public void j60_createPptCourse() throws Exception {
		signIn();
		ArticleListActivity list = launch(ArticleListActivity.class, null);
		click(list, R.id.btn_upload);
		Activity types = open(shadowOf(list).getNextStartedActivity());
		final GridView cards = (GridView) types.findViewById(R.id.education_card);
		waitFor(new Callable<Boolean>() {
			public Boolean call() {
				return cards.getAdapter().getCount() == 3;
			}
		});
		// Card 2 leads to the PPT course templates.
		cards.performItemClick(cards, 2, 2);
		Activity templates = open(shadowOf(types).getNextStartedActivity());
		final ListView rows = (ListView) templates.findViewById(R.id.template_list);
		waitFor(new Callable<Boolean>() {
			public Boolean call() {
				return rows.getChildCount() > 0;
			}
		});
		// Picks the first template in the first row.
		rows.getChildAt(0).findViewById(R.id.line_frist_ppt).performClick();
		Activity preview = open(shadowOf(templates).getNextStartedActivity());
		click(preview, R.id.right_btn);
		Activity form = open(shadowOf(preview).getNextStartedActivity());
		// The course form comes with the template's name filled in.
		assertEquals("糖尿病基础知识", ((EditText) form.findViewById(R.id.edit_ppt_name)).getText().toString());
		final ListView scopes = (ListView) form.findViewById(R.id.permission_list);
		waitFor(new Callable<Boolean>() {
			public Boolean call() {
				return scopes.getChildCount() == 3;
			}
		});
		// the server's scopes are the app's: 我的患者 (doctor_scope) comes preselected; pick 同云诊所患者
		assertTrue(((RadioButton) scopes.getChildAt(2).findViewById(R.id.btn_check)).isChecked());
		((RadioButton) scopes.getChildAt(1).findViewById(R.id.btn_check)).setChecked(true);
		type(form, R.id.edit_instructions, "新确诊患者入门");
		click(form, R.id.right_btn);
		Intent edit = nextStarted(form);
		// The form's submit starts the course's edit screen with the new course, whose id is used
		// to read it back from the server.
		int id = ((ArticleInfo) edit.getParcelableExtra("article_info")).getId();
		String course = api("GET", "courses/" + id);
		// Checks that the chosen scope and the description reached the server.
		assertTrue(course.contains("\"visibility\":\"clinic_scope\"") && course.contains("新确诊患者入门"));
		Activity editPreview = open(edit);
		final TextView total = (TextView) editPreview.findViewById(R.id.ppt_total_num);
		waitFor(new Callable<Boolean>() {
			public Boolean call() {
				// Waits for the edit preview to load the course's slides and show their total.
				return total.getText().toString().equals("总计：2个");
			}
		});
		assertEquals("同云诊所患者", ((TextView) editPreview.findViewById(R.id.ppt_visibility)).getText().toString());
	}

	@Test
	public void j61_recordAndProduceCourse() throws Exception {
		signIn();
		// The course is made on the server directly, not through the screens, so the test starts
		// at the recording step.
		String made = api("POST", "courses", "{\"template_id\":2,\"name\":\"胰岛素注射\",\"visibility\":\"entire_scope\"}");
		JsonObject course = JsonParser.parseString(made).getAsJsonObject().getAsJsonObject("data");
		// The id of the course's first slide, which the local voice record points to.
		int sheet = course.getAsJsonArray("sheets").get(0).getAsJsonObject().get("id").getAsInt();
		// the microphone's recording of the one slide: 20 minutes, as the device leaves it
		File audio = new File(app().getFilesDir(), "slide.amr");
		// A 600 KB file standing in for the recording's size; only the first byte is set.
		byte[] bytes = new byte[600 * 1024];
		bytes[0] = '#';
		java.nio.file.Files.write(audio.toPath(), bytes);
		// The local voice row ties the file to the slide and the signed-in user, so the slide
		// screen sees a recording ready to upload.
		VoiceInfo voice = new VoiceInfo();
		voice.setUser_id(prefs().getInt("user_id", 0));
		voice.setSub_ppt_id(String.valueOf(sheet));
		voice.setVoice_Path(audio.getPath());
		voice.setRecording_time_length("1200");
		VoiceDBHelper.insertOrUpdate(voice, app());

		ArticleListActivity list = launch(ArticleListActivity.class, null);
		click(list, R.id.btn_article_self);
		ListView mine = (ListView) list.findViewById(R.id.article_list_self);
		rows(mine, 1);
		mine.performItemClick(mine, 1, 1);
		final Activity preview = open(shadowOf(list).getNextStartedActivity());
		final ListView slides = (ListView) preview.findViewById(R.id.template_edit_list);
		waitFor(new Callable<Boolean>() {
			public Boolean call() {
				return slides.getAdapter().getCount() == 1;
			}
		});
		// Producing the video stays off while the slide's audio is not uploaded.
		assertFalse(preview.findViewById(R.id.tex_synthetic).isEnabled());
		slides.performItemClick(slides, 0, 0);
		Intent editIntent = shadowOf(preview).getNextStartedActivityForResult().intent;
		final Activity edit = open(editIntent);
		assertTrue(edit.findViewById(R.id.tex_upload).isShown()); // in the panel shown before uploading
		click(edit, R.id.tex_upload);
		// The dialog appears only in some network states, so the test confirms it only when it is
		// showing.
		if (ShadowDialog.getLatestDialog() != null && ShadowDialog.getLatestDialog().isShowing()) {
			click(ShadowDialog.getLatestDialog().getWindow().getDecorView(), R.id.ok); // not on wifi: upload anyway
		}
		long end = System.currentTimeMillis() + 15000;
		// Polls the local upload flag; idleFor moves the looper clock 200 ms at a time so delayed
		// callbacks and progress updates run.
		while (VoiceDBHelper.queryInfo(app(), voice).getIs_upload() != 1) {
			assertTrue("upload timed out", System.currentTimeMillis() < end);
			shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(200));
			Thread.sleep(20);
		}
		assertEquals("上传成功", ShadowToast.getTextOfLatestToast());
		// The server's course now refers to an uploaded file.
		assertTrue(api("GET", "courses/" + course.get("id").getAsInt()).contains("/files/"));
		click(edit, R.id.left_btn);
		// Passing the edit screen's result back lets the preview reload and turn production on.
		shadowOf(preview).receiveResult(editIntent, shadowOf(edit).getResultCode(), shadowOf(edit).getResultIntent());
		waitFor(new Callable<Boolean>() {
			public Boolean call() {
				return preview.findViewById(R.id.tex_synthetic).isEnabled();
			}
		});
		click(preview, R.id.tex_synthetic);
		// Confirms production; the server then puts the course in its making state.
		click(ShadowDialog.getLatestDialog().getWindow().getDecorView(), R.id.ok);
		waitFor(new Callable<Boolean>() {
			public Boolean call() throws Exception {
				return api("GET", "courses/" + course.get("id").getAsInt()).contains("making");
			}
		});
		// the submitted dialog (shown once the app has the answer) leads back to the list it came from
		waitFor(new Callable<Boolean>() {
			public Boolean call() {
				TextView content = (TextView) ShadowDialog.getLatestDialog().findViewById(R.id.content);
				return content != null && content.getText().toString().startsWith("提交成功");
			}
		});
		click(ShadowDialog.getLatestDialog().getWindow().getDecorView(), R.id.ok);
		Intent back = shadowOf(preview).getNextStartedActivity();
		assertEquals(ArticleListActivity.class.getName(), back.getComponent().getClassName());
		assertTrue(back.getBooleanExtra("return_refresh_flag", false));

		// Once the video is ready, 发布 opens the course's quality page on the server, with its state.
		final int id = course.get("id").getAsInt();
		// The stub server moves the course on to ready by itself; the test waits for that before
		// opening it again.
		waitFor(new Callable<Boolean>() {
			public Boolean call() throws Exception {
				return api("GET", "courses/" + id).contains("\"ready\"");
			}
		});
		Activity again = open(back);
		click(again, R.id.btn_article_self);
		ListView listed = (ListView) again.findViewById(R.id.article_list_self);
		rows(listed, 1);
		listed.performItemClick(listed, 1, 1);
		final Activity ready = open(shadowOf(again).getNextStartedActivity());
		waitFor(new Callable<Boolean>() {
			public Boolean call() {
				// Once the course is ready, its screen's button reads the publish text.
				return "发布".equals(((TextView) ready.findViewById(R.id.tex_publish)).getText().toString());
			}
		});
		click(ready, R.id.tex_publish);
		click(ShadowDialog.getLatestDialog().getWindow().getDecorView(), R.id.ok);
		Activity quality = open(shadowOf(ready).getNextStartedActivity());
		String url = shadowOf((WebView) quality.findViewById(R.id.orum_content)).getLastLoadedUrl();
		// Publishing opens the course's quality page on the server by its id.
		assertEquals(server.getBaseUrl() + "/communities/properties/" + id + "/quality", url);
		// Reads that page directly to check it shows the course's name and state.
		String html = new String(new java.net.URL(url).openStream().readAllBytes(), "UTF-8");
		assertTrue(html.contains("胰岛素注射") && html.contains("ready"));
		Intent publish = new Intent(app(), PublishCourseActivity.class).putExtra("video_id", id);
		// PublishCourseActivity opened with the same id as video_id loads the same page.
		assertEquals(url, shadowOf((WebView) launch(PublishCourseActivity.class, publish).findViewById(R.id.orum_content)).getLastLoadedUrl());
	}

	/**
	 * Set by feed(); openPost and the feed tests use it to find the screens started from the main
	 * activity.
	 */
	private MainActivity main;

	/** Opens the doctor-circle tab and waits for the whole feed (three seed posts, newest first). */
	private XListView feed() {
		// Tab 3 is the doctor circle; the feed holds three seed posts.
		View circle = tab(3);
		main = (MainActivity) circle.getContext();
		XListView list = (XListView) circle.findViewById(R.id.listview_group);
		rows(list, 3);
		return list;
	}

	/** Opens the feed's post at the given row (1 = newest) in its detail screen. */
	private DynamicDetailActivity openPost(int row) throws Exception {
		XListView list = feed();
		// Row numbers are list positions, so 1 is the newest post below the header.
		list.performItemClick(list, row, row);
		final DynamicDetailActivity detail = (DynamicDetailActivity) open(shadowOf(main).getNextStartedActivityForResult().intent);
		final ListView comments = (ListView) detail.findViewById(R.id.comments_list);
		waitFor(new Callable<Boolean>() {
			public Boolean call() {
				// Loaded once there is a comment row beyond header and footer, or once the empty
				// notice shows for a post without comments.
				return comments.getAdapter().getCount() > 2 || detail.findViewById(R.id.uncomment_notice).getVisibility() == View.VISIBLE;
			}
		});
		return detail;
	}

	private void send(final Activity detail, String text) {
		type(detail, R.id.comment_input, text);
		click(detail, R.id.send_comment);
		waitFor(new Callable<Boolean>() {
			public Boolean call() {
				// An emptied input is taken as the sign that the server accepted the comment.
				return ((EditText) detail.findViewById(R.id.comment_input)).getText().length() == 0;
			}
		});
	}

	@Test
	public void j62_doctorCircleFeed() throws Exception {
		XListView list = feed();
		// The newest post is first.
		assertEquals("今天门诊遇到一例妊娠糖尿病，分享管理经验。", ((GroupDynamicInfo) list.getItemAtPosition(1)).getContent());
		DynamicDetailActivity detail = openPost(2);
		assertEquals("高血压合并糖尿病的用药选择", ((TextView) detail.findViewById(R.id.content)).getText().toString());
		// a shared link opens in the web view
		detail.findViewById(R.id.title_content_share).performClick();
		Intent link = shadowOf(detail).getNextStartedActivity();
		assertTrue(link.getStringExtra("url").endsWith("/articles/1"));
	}

	@Test
	public void j63_interactWithPost() throws Exception {
		// The like count goes from the post's two likes to 3.
		final DynamicDetailActivity detail = openPost(3); // own post, liked by two, one comment by 李华
		click(detail, R.id.like_num);
		waitFor(new Callable<Boolean>() {
			public Boolean call() {
				return "3".equals(((TextView) detail.findViewById(R.id.like_num)).getText().toString());
			}
		});
		ListView comments = (ListView) detail.findViewById(R.id.comments_list);
		// reply to 李华's comment
		comments.getChildAt(1).findViewById(R.id.content).performClick();
		send(detail, "好的，下周见。");
		// The reply goes to the server with the id of the comment it answers.
		assertTrue(api("GET", "tweets/3/comments").contains("\"reply_to_id\":2"));
		send(detail, "已改到周五。");
		// One seed comment plus the two just sent.
		assertEquals("评论(3)", ((TextView) detail.findViewById(R.id.comments_num)).getText().toString());
		// delete own comment: tap it, then the menu's delete, then confirm
		shadowOf(Looper.getMainLooper()).idle();
		View own = null;
		// Finds the view of the comment just sent by its text, since its row position depends on
		// the list's order.
		for (int i = 0; i < comments.getChildCount(); i++) {
			TextView t = (TextView) comments.getChildAt(i).findViewById(R.id.content);
			if (t != null && "已改到周五。".equals(t.getText().toString()))
				own = t;
		}
		own.performClick();
		// Tapping an own comment opens a popup; its item leads to a confirmation dialog.
		shadowOf(RuntimeEnvironment.getApplication()).getLatestPopupWindow().getContentView()
				.findViewById(R.id.item_popupwindows_publish_dynamic).performClick();
		click(ShadowDialog.getLatestDialog().getWindow().getDecorView(), R.id.ok);
		waitFor(new Callable<Boolean>() {
			public Boolean call() throws Exception {
				return !api("GET", "tweets/3/comments").contains("已改到周五。");
			}
		});
		// delete the post from its share menu
		int posts = me().getTweets_count();
		tapMenu(detail);
		Intent menu = shadowOf(detail).getNextStartedActivityForResult().intent;
		final Activity share = open(menu);
		// The menu for a post hides the article-edit row.
		assertFalse(share.findViewById(R.id.edit_article_ly).isShown());
		click(share, R.id.delete_dynamic_ly);
		click(ShadowDialog.getLatestDialog().getWindow().getDecorView(), R.id.ok);
		waitFor(new Callable<Boolean>() {
			public Boolean call() {
				return share.isFinishing();
			}
		});
		// The menu reports the delete to its caller through the STATE extra.
		assertEquals("delete", shadowOf(share).getResultIntent().getStringExtra("STATE"));
		assertEquals(posts - 1, me().getTweets_count());
		// The server keeps the post but its detail now reports it as deleted.
		assertTrue(api("GET", "tweets/3/detail").contains("该动态已删除"));
	}

	@Test
	public void j67_followDoctor() throws Exception {
		DynamicDetailActivity detail = openPost(2); // by 张丽 (doctor 3), who follows the seed doctor
		// Tapping the author's picture opens that doctor's page for a result.
		click(detail, R.id.author_image);
		final Activity doctor = open(shadowOf(detail).getNextStartedActivityForResult().intent);
		final TextView button = (TextView) doctor.findViewById(R.id.follow_doctor);
		waitFor(new Callable<Boolean>() {
			public Boolean call() {
				// Waits for the page to load the follow state; the label includes its spaces.
				return " + 关注 ".equals(button.getText().toString());
			}
		});
		int following = me().getFollowing_doctors_count();
		button.performClick();
		waitFor(new Callable<Boolean>() {
			public Boolean call() throws Exception {
				return api("GET", "tweets/doctors/3").contains("\"following\":true");
			}
		});
		shadowOf(Looper.getMainLooper()).idle();
		// That doctor already follows the seed doctor, so following back shows the mutual label.
		assertEquals("相互关注", button.getText().toString());
		assertEquals(following + 1, me().getFollowing_doctors_count());
		// unfollow through the sheet and its confirmation
		button.performClick();
		shadowOf(RuntimeEnvironment.getApplication()).getLatestPopupWindow().getContentView()
				.findViewById(R.id.item_popupwindows_publish_dynamic).performClick();
		click(ShadowDialog.getLatestDialog().getWindow().getDecorView(), R.id.ok);
		waitFor(new Callable<Boolean>() {
			public Boolean call() throws Exception {
				return api("GET", "tweets/doctors/3").contains("\"following\":false");
			}
		});
		click(doctor, R.id.left_btn);
		// Leaving the page reports the new follow state to the caller as false.
		assertFalse(shadowOf(doctor).getResultIntent().getBooleanExtra("FOLLOWSTATE", true));
	}

	@Test
	public void j68_shareToOtherApps() throws Exception {
		DynamicDetailActivity detail = openPost(1);
		tapMenu(detail);
		Activity share = open(shadowOf(detail).getNextStartedActivityForResult().intent);
		// another doctor's post: no delete or edit rows
		for (int row : new int[] { R.id.delete_dynamic_ly, R.id.edit_article_ly, R.id.delete_article_ly })
			assertFalse(share.findViewById(row).isShown());
		GridView apps = (GridView) share.findViewById(R.id.gridView);
		// WeChat is not installed: the user is told so
		apps.performItemClick(apps, 0, 0);
		assertEquals("请先安装微信", ShadowToast.getTextOfLatestToast());
		PackageInfo wechat = new PackageInfo();
		wechat.packageName = "com.tencent.mm";
		// Registers the WeChat package with the shadow package manager so the app finds it
		// installed.
		shadowOf(app().getPackageManager()).installPackage(wechat);
		// The SDK records each request it sends; clearing first makes get(0) this tap's request.
		WXAPIFactory.sentRequests.clear();
		apps.performItemClick(apps, 1, 1);
		SendMessageToWX.Req wx = (SendMessageToWX.Req) WXAPIFactory.sentRequests.get(0);
		// Item 1 shares to the WeChat timeline, with the post's page on the server as the link.
		assertEquals(SendMessageToWX.Req.WXSceneTimeline, wx.scene);
		assertEquals(server.getBaseUrl() + "/tweets/1", ((WXWebpageObject) wx.message.mediaObject).webpageUrl);
		assertEquals("李华的动态", wx.message.title);
		// Weibo takes the same message and answers at once; the menu closes
		WeiboShareSDK.sentRequests.clear();
		apps.performItemClick(apps, 2, 2);
		shadowOf(Looper.getMainLooper()).idle();
		// Item 2 sends the same link through the Weibo SDK, and the menu finishes.
		WebpageObject weibo = (WebpageObject) ((SendMessageToWeiboRequest) WeiboShareSDK.sentRequests.get(0)).message.mediaObject;
		assertEquals(server.getBaseUrl() + "/tweets/1", weibo.actionUrl);
		assertTrue(share.isFinishing());
	}

	/** A command message from the IM server, as the push of the backend sends it. */
	private void imCommand(String action, int doctorId) {
		// A command message as the IM SDK receives it: sent by "admin", carrying the other
		// doctor's id and picture URL.
		EMMessage message = EMMessage.createReceiveMessage(EMMessage.Type.CMD);
		message.addBody(new EMCmdMessageBody(action));
		message.setFrom("admin");
		message.setAttribute("doctor_id", doctorId);
		message.setAttribute("avatar_url", server.getBaseUrl() + "/img/doctor2.png");
		// Hands the message to the SDK's registered listeners, then idles so the app's screen
		// updates run.
		EMClient.getInstance().chatManager().deliverMessages(java.util.Collections.singletonList(message));
		shadowOf(Looper.getMainLooper()).idle();
	}

	@Test
	public void j64_publishCase() throws Exception {
		feed();
		int posts = me().getTweets_count();
		View circle = main.getCurrentFragment().getView();
		circle.findViewById(R.id.publish_dynamic).performClick();
		// The publish popup's case item opens the screen for choosing the kind of case.
		shadowOf(RuntimeEnvironment.getApplication()).getLatestPopupWindow().getContentView()
				.findViewById(R.id.item_popupwindows_publish_case).performClick();
		Activity choose = open(shadowOf(main).getNextStartedActivity());
		// a link to a case
		click(choose, R.id.case_share_url);
		Activity url = open(shadowOf(choose).getNextStartedActivity());
		// The URL case screen reads its title from that article page on the stub server.
		type(url, R.id.case_url, server.getBaseUrl() + "/articles/2");
		click(url, R.id.to_shareurl_two);
		Activity two = open(nextStarted(url));
		assertEquals("家庭血压测量方法", ((EditText) two.findViewById(R.id.case_url_title)).getText().toString());
		type(two, R.id.describe_text, "测量前静坐五分钟。");
		click(two, R.id.right_btn);
		// Publishing returns to the main screen with a refresh flag, and the post count grows by
		// one.
		assertTrue(nextStarted(two).getBooleanExtra("refresh", false));
		assertEquals(posts + 1, me().getTweets_count());
		// an original case: title and the main complaint section
		click(choose, R.id.original_case);
		Activity original = open(shadowOf(choose).getNextStartedActivity());
		type(original, R.id.case_title, "初诊2型糖尿病一例");
		click(original, R.id.right_btn);
		// An original case without its main complaint section is refused with a toast.
		assertEquals("请输入主诉病史", ShadowToast.getTextOfLatestToast());
		click(original, R.id.main_tell_btn);
		Intent sectionIntent = shadowOf(original).getNextStartedActivityForResult().intent;
		final Activity section = open(sectionIntent);
		type(section, R.id.content_edit, "多饮多尿三月，体重下降5公斤。");
		click(section, R.id.right_btn);
		waitFor(new Callable<Boolean>() {
			public Boolean call() {
				return section.isFinishing();
			}
		});
		// Passing the section screen's result back fills that part of the case form.
		shadowOf(original).receiveResult(sectionIntent, shadowOf(section).getResultCode(), shadowOf(section).getResultIntent());
		click(original, R.id.right_btn);
		Intent back = nextStarted(original);
		// Publishing may start other screens first; the test skips them until the main screen is
		// started.
		while (!MainActivity.class.getName().equals(back.getComponent().getClassName()))
			back = nextStarted(original);
		assertTrue(back.getBooleanExtra("refresh", false));
		assertEquals(posts + 2, me().getTweets_count());
		// Both new cases appear in the server's case feed.
		String feed = api("GET", "tweets?cat_id=2");
		assertTrue(feed.contains("测量前静坐五分钟。") && feed.contains("多饮多尿三月，体重下降5公斤。"));
		// a plain post: once the server takes it, the feed reloads with it on top
		circle.findViewById(R.id.publish_dynamic).performClick();
		shadowOf(RuntimeEnvironment.getApplication()).getLatestPopupWindow().getContentView()
				.findViewById(R.id.item_popupwindows_publish_dynamic).performClick();
		Intent plainIntent = shadowOf(main).getNextStartedActivityForResult().intent;
		final Activity plain = open(plainIntent);
		type(plain, R.id.content_edit, "本周六义诊，欢迎转告。");
		click(plain, R.id.right_btn);
		waitFor(new Callable<Boolean>() {
			public Boolean call() {
				return plain.isFinishing();
			}
		});
		// The main activity gets the post screen's result and reloads the feed.
		shadowOf(main).receiveResult(plainIntent, shadowOf(plain).getResultCode(), shadowOf(plain).getResultIntent());
		final XListView list = (XListView) circle.findViewById(R.id.listview_group);
		waitFor(new Callable<Boolean>() {
			public Boolean call() {
				// The reloaded feed shows the plain post at position 1, on top.
				return "本周六义诊，欢迎转告。".equals(((GroupDynamicInfo) list.getItemAtPosition(1)).getContent());
			}
		});
	}

	@Test
	public void j65_postNotifications() throws Exception {
		feed();
		View circle = main.getCurrentFragment().getView();
		// A post notification from doctor 2 shows the new-message banner with a count of one.
		imCommand("tweet_notification", 2);
		assertEquals(View.VISIBLE, circle.findViewById(R.id.head_newnum).getVisibility());
		assertEquals("1条新消息", ((TextView) circle.findViewById(R.id.news_num)).getText().toString());
		circle.findViewById(R.id.head_newnum).performClick();
		// Tapping the banner resets the stored unread count to 0.
		assertEquals(0, prefs().getInt("tweet_notification_num_1", -1));
		Activity messages = open(shadowOf(main).getNextStartedActivity());
		XListView list = (XListView) messages.findViewById(R.id.listview_dynamic);
		rows(list, 1);
		list.performItemClick(list, 1, 1);
		Intent post = shadowOf(messages).getNextStartedActivity();
		// The message row opens the post it refers to, by TARGET_ID.
		assertEquals(3, post.getIntExtra("TARGET_ID", 0));
		final DynamicDetailActivity detail = (DynamicDetailActivity) open(post);
		waitFor(new Callable<Boolean>() {
			public Boolean call() {
				return "本周四下午停诊一次。".equals(((TextView) detail.findViewById(R.id.content)).getText().toString());
			}
		});
	}

	@Test
	public void j66_myPostsFollowingFollowers() throws Exception {
		View my = tab(4);
		Activity main = (Activity) my.getContext();
		// A follow command from doctor 3 sets a stored flag for a new follower.
		imCommand("doctor_follow", 3);
		assertTrue(prefs().getBoolean("doctor_follow_1", false));
		my.findViewById(R.id.dynamic).performClick();
		Activity posts = open(shadowOf(main).getNextStartedActivity());
		XListView mine = (XListView) posts.findViewById(R.id.listview_dynamic);
		rows(mine, 1);
		assertEquals("本周四下午停诊一次。", ((GroupDynamicInfo) mine.getItemAtPosition(1)).getContent());
		my.findViewById(R.id.my_follower).performClick();
		Activity following = open(shadowOf(main).getNextStartedActivity());
		final XListView followed = (XListView) following.findViewById(R.id.listview_my_follow);
		rows(followed, 1);
		// Exactly one followed doctor: the list count minus header and footer.
		assertEquals(1, followed.getAdapter().getCount() - 2);
		my.findViewById(R.id.my_fans).performClick();
		// Opening the followers screen clears the flag.
		assertFalse(prefs().getBoolean("doctor_follow_1", true));
		Activity fans = open(shadowOf(main).getNextStartedActivityForResult().intent);
		XListView followers = (XListView) fans.findViewById(R.id.listview_my_fans);
		rows(followers, 2);
	}

	@Test
	public void j74_viewPictureFullScreen() throws Exception {
		DynamicDetailActivity detail = openPost(1);
		GridView images = (GridView) detail.findViewById(R.id.publish_image);
		// Tapping the post's first picture opens the full-screen viewer, which shows one picture
		// of one.
		images.getChildAt(0).findViewById(R.id.img).performClick();
		Activity gallery = open(shadowOf(detail).getNextStartedActivity());
		assertEquals("1/1", ((TextView) gallery.findViewById(R.id.pic_num)).getText().toString());
		click(gallery, R.id.opt_more);
		// The popup's item saves the picture, and a toast confirms it.
		shadowOf(RuntimeEnvironment.getApplication()).getLatestPopupWindow().getContentView()
				.findViewById(R.id.item_popupwindows_publish_dynamic).performClick();
		assertEquals("保存成功", ShadowToast.getTextOfLatestToast());
	}

	@Test
	public void j75_interstitialAd() throws Exception {
		ActivityController<MainActivity> main = Robolectric.buildActivity(MainActivity.class, signIn()).setup();
		waitFor(new Callable<Boolean>() {
			public Boolean call() {
				AdvertInfo ad = new AdvertInfo();
				ad.setType("cycle_splash_ad");
				ad.setUser_id(1);
				// Waits until sign-in has stored the recurring ad for user 1 in the local
				// database.
				return AdvertDBHelper.query(app(), ad).size() == 1;
			}
		});
		// the doctor leaves the app; half an hour later comes back
		main.pause().stop();
		// Going to the background sets the flag that allows the ad on return.
		assertTrue(prefs().getBoolean("ad_popup_flag", false));
		// Moves the stored ad time back 31 minutes, so the app sees more than half an hour away.
		prefs().edit().putLong("ad_time", prefs().getLong("ad_time", 0) - 31 * 60 * 1000L).commit();
		main.restart().start().resume();
		shadowOf(Looper.getMainLooper()).idle();
		Intent ad;
		// Other screens may be started on resume; this skips them until the ad screen is found.
		do {
			ad = shadowOf(main.get()).getNextStartedActivity();
		} while (ad != null && !AdvertActivity.class.getName().equals(ad.getComponent().getClassName()));
		// Showing the ad clears the flag, so it is shown once per return.
		assertFalse(prefs().getBoolean("ad_popup_flag", true));
		Activity advert = open(ad);
		// The ad starts a three-second countdown on its skip label.
		assertEquals("跳过03", ((TextView) advert.findViewById(R.id.ad_time)).getText().toString());
		// Advancing the looper clock three seconds runs the countdown out, and the ad closes
		// itself.
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(3));
		assertTrue(advert.isFinishing());
	}

	@Test
	public void j73_myIncome() throws Exception {
		View my = tab(4);
		my.findViewById(R.id.my_income).performClick();
		SimpleWebView page = (SimpleWebView) open(nextStarted((Activity) my.getContext()));
		ShadowWebView view = shadowOf((WebView) page.findViewById(R.id.orum_content));
		// The income entry opens the service-log page on the server.
		assertTrue(view.getLastLoadedUrl().endsWith("/pages/service_logs"));
		// The page request carries the stored token as a header, so the page knows the doctor.
		assertEquals(prefs().getString("token", null), view.getLastAdditionalHttpHeaders().get("X-Doctor-Token"));
	}
}
