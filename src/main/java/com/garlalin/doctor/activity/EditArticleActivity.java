/*
 * Lets a user edit an existing article passed in the launching intent under "article_info": its
 * title, body text, publish scope and cover picture. init wires the title-bar back and save
 * buttons, then runs initData before initView, so info is already set when issuingAuthority and
 * setViewData read it. A new cover goes through SelectPicActivity, a 250x250 crop and an immediate
 * multipart upload that sets change_img. The text and scope are sent separately by save, and only
 * once check passes. Leaving by the back button or the back key compares the fields with the
 * loaded article and then finishes, returns a refresh result, or asks for confirmation.
 */
package com.garlalin.doctor.activity;

import android.app.AlertDialog;
import android.content.Intent;
import android.graphics.Bitmap;
import android.net.Uri;
import android.os.Bundle;
import android.text.Editable;
import android.text.TextWatcher;
import android.view.KeyEvent;
import android.view.View;
import android.view.Window;
import android.view.WindowManager;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.garlalin.doctor.BaseActivity;
import com.garlalin.doctor.R;
import com.garlalin.doctor.adapter.ArticleAuthorityAdapter;
import com.garlalin.doctor.bean.ArticleAuthorityInfo;
import com.garlalin.doctor.bean.ArticleInfo;
import com.garlalin.doctor.config.ConstHttpProp;
import com.garlalin.doctor.http.HttpError;
import com.garlalin.doctor.http.HttpMultiUploadFileTask;
import com.garlalin.doctor.http.HttpResult;
import com.garlalin.doctor.http.HttpSetting;
import com.garlalin.doctor.http.HttpTask;
import com.garlalin.doctor.tool.FileService;
import com.garlalin.doctor.tool.ImageLoader;
import com.garlalin.doctor.tool.JSONObjectProxy;
import com.garlalin.doctor.tool.StringUtils;
import com.garlalin.doctor.view.MyListView;
import com.garlalin.doctor.view.MyScrollView;

import java.io.File;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;

import org.json.JSONException;

public class EditArticleActivity extends BaseActivity {
	/**
	 * Container for the body editor; it is made visible only when the loaded article has content,
	 * and check() demands body text only while it is visible.
	 */
	private LinearLayout content_according;// 正文下面的内容

	private EditText article_title, edit_instructions;
	private ArticleInfo info;
	private ImageView img_facebook;
	private TextView tex_change, tex_judge, tex_top_judge;
	private ArticleAuthorityAdapter adapter;
	private MyListView permission_list;
	private MyScrollView edit_article_acroll;
	/**
	 * Request codes that onActivityResult switches on; they are final ints initialised with
	 * constants, so they can serve as case labels.
	 */
	private final int pic_requestCode = 1;
	private final int photo_request_cut = 3;
	
	/**
	 * Extension of the picked file, dot included (for example ".png" from "/sd/a.png"), kept
	 * between the pick result and the crop result so the saved crop reuses it.
	 */
	private String end_name;
	/**
	 * Set once a cover upload succeeds; the cover is already stored on the server by then, so
	 * exiting goes through setBackResultIntent to refresh the list even when the text is
	 * unchanged.
	 */
	private boolean change_img = false;
	@Override
	protected void setCurrentContentView() {
		setContentView(R.layout.edit_article_layout);
	}

	@Override
	protected void init(Bundle savedInstanceState) {
		/*
		 * 编辑文章
		 */
		setTitleText(R.string.article_details);
		setTitleLeftBtn(R.string.back, new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				// Only an article with both content and title is compared against the editor;
				// otherwise the screen just closes. A new cover with unchanged text returns a
				// refresh result, unchanged text without a new cover simply finishes, and any text
				// change asks for confirmation first.
				if(info!=null&&!StringUtils.isEmpty(info.getContent())&&!StringUtils.isEmpty(info.getTitle())){
					if(change_img&&edit_instructions.getText().toString().equals(info.getContent())&&article_title.getText().toString().equals(info.getTitle())){
						setBackResultIntent();
					}else{
						if(edit_instructions.getText().toString().equals(info.getContent())&&article_title.getText().toString().equals(info.getTitle())){
							finish();
						}else{
							dialog("文章", "退出后当前编辑内容将失效");
						}
						
					}
				}else{
					finish();
				}
			}
		});
		setTitleBtnRight(R.string.save, new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				if (check()) {
					save();
				}
			}
		});
		initData();
		initView();
	}


	/**
	 * Builds the confirm-exit dialog by showing it first and then replacing its window content
	 * with R.layout.dialog_layout. Confirming exits the way the back path does, with a refresh
	 * result if the cover changed and a plain finish otherwise; cancelling only dismisses the
	 * dialog.
	 */
	private void dialog(String title, String contain) {
		final AlertDialog dlg = new AlertDialog.Builder(getCurrentActivity())
				.create();
		dlg.show();
		Window window = dlg.getWindow();
		window.setContentView(R.layout.dialog_layout);
		TextView tex_title = (TextView) window.findViewById(R.id.title);
		tex_title.setText(title);
		TextView content = (TextView) window.findViewById(R.id.content);
		content.setText(contain);
		Button ok = (Button) window.findViewById(R.id.ok);
		Button cancle = (Button) window.findViewById(R.id.cancle);
		cancle.setText("继续编辑");
		ok.setText("确定退出");
		ok.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				if(change_img){
					setBackResultIntent();
				}else{
					finish();
				}
				
				dlg.dismiss();
			}
		});
		cancle.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				dlg.dismiss();
			}
		});
		// Clearing these flags lets the dialog window take focus and keyboard input, and the soft
		// keyboard is then requested visible.
		window.clearFlags(WindowManager.LayoutParams.FLAG_NOT_FOCUSABLE
				| WindowManager.LayoutParams.FLAG_ALT_FOCUSABLE_IM);
		window.setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_STATE_VISIBLE);
	}

	/**
	 * Validates in order and stops at the first failure with its toast: empty title, no scope
	 * chosen (-1 is the none marker set in issuingAuthority), empty body while the body section is
	 * shown, then an over-long body. Returns true only when every check passes.
	 */
	private boolean check() {
		boolean res = false;
		if (StringUtils.isEmpty(article_title.getText())) {
			Toast.makeText(getCurrentActivity(), "请填写标题", Toast.LENGTH_LONG)
					.show();
		} else if (StringUtils.isEmpty(adapter.getCheck_id())
				|| adapter.getCheck_id() == -1) {
			Toast.makeText(getCurrentActivity(), "请选择发布平台",
					Toast.LENGTH_LONG).show();
		} else if (content_according.getVisibility() == View.VISIBLE
				&& StringUtils.isEmpty(edit_instructions.getText().toString())) {
			Toast.makeText(getCurrentActivity(), "请填写内容", Toast.LENGTH_LONG)
					.show();
		} else {
			// Uses the same 10000 limit as the live counter in initView; the counter only warns,
			// while this check blocks the save. For example, 10000 characters pass and 10001 fail.
			if (edit_instructions.getText().toString().length() > 10000) {
				Toast.makeText(getCurrentActivity(), "内容字数受限",
						Toast.LENGTH_LONG).show();
			} else {
				res = true;
			}
		}
		return res;
	}

	private void initData() {
		// May be null if the extra is absent; both back handlers check for that before comparing
		// fields.
		info = getIntent().getParcelableExtra("article_info");
	}

	private void initView() {
		tex_judge = (TextView) findViewById(R.id.tex_judge);
		tex_top_judge = (TextView) findViewById(R.id.tex_top_judge);
		article_title = (EditText) findViewById(R.id.article_title);
		img_facebook = (ImageView) findViewById(R.id.img_facebook);
		tex_change = (TextView) findViewById(R.id.tex_change);
		tex_change.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				Intent intent = new Intent(getCurrentActivity(),
						SelectPicActivity.class);
				startActivityForResult(intent, pic_requestCode);
			}
		});
		edit_instructions = (EditText) findViewById(R.id.edit_instructions);
		// Rewrites both counters after every edit. For example, 10001 characters show 10001/10000
		// in red with the cannot-submit warning. tex_top_judge mirrors tex_judge so the count
		// stays readable while scrolled.
		edit_instructions.addTextChangedListener(new TextWatcher() {

			@Override
			public void onTextChanged(CharSequence s, int start, int before,
					int count) {
			}

			@Override
			public void beforeTextChanged(CharSequence s, int start, int count,
					int after) {
			}

			@Override
			public void afterTextChanged(Editable s) {
				String text = edit_instructions.getText().toString();
				if (text.length() > 10000) {
					tex_judge.setTextColor(getResources().getColor(R.color.red));
					tex_judge.setText("正文(" + text.length()
							+ "/10000) 字数受限将不能提交");
					tex_top_judge.setTextColor(getResources().getColor(
							R.color.red));
					tex_top_judge.setText("正文(" + text.length()
							+ "/10000) 字数受限将不能提交");
				} else {
					tex_judge.setTextColor(getResources().getColor(
							R.color.item_text_color));
					tex_judge.setText("正文(" + text.length() + "/10000)");
					tex_top_judge.setTextColor(getResources().getColor(
							R.color.item_text_color));
					tex_top_judge.setText("正文(" + text.length() + "/10000)");
				}
			}

		});
		permission_list = (MyListView) findViewById(R.id.permission_list);
		adapter = new ArticleAuthorityAdapter(getCurrentActivity());
		permission_list.setAdapter(adapter);
		edit_article_acroll = (MyScrollView) findViewById(R.id.edit_article_acroll);
		// tex_top_judge appears once the scroll offset y reaches tex_judge's top, that is once the
		// in-page counter has scrolled up to the top edge, and it hides again below that point.
		edit_article_acroll
				.setScrollViewListener(new MyScrollView.ScrollViewListener() {
					@Override
					public void onScrollChanged(MyScrollView scrollView, int x,
							int y, int oldx, int oldy) {
						if (y >= tex_judge.getTop()) {
							tex_top_judge.setVisibility(View.VISIBLE);
						} else {
							tex_top_judge.setVisibility(View.GONE);
						}
					}
				});
		content_according = (LinearLayout) findViewById(R.id.content_according);
		// The body editor and its counter are revealed only for articles that already have
		// content; otherwise they keep the layout's visibility, and check() then skips the body
		// requirement.
		if (info != null && !StringUtils.isEmpty(info.getContent())) {
			content_according.setVisibility(View.VISIBLE);
			tex_judge.setVisibility(View.VISIBLE);
		}
		// Must run after the adapter is created above, because issuingAuthority sets the adapter's
		// checked id and fills its data.
		issuingAuthority();
		setViewData();
	}

	private void setViewData() {
		if (info != null) {
			if (!StringUtils.isEmpty(info.getContent())) {
				edit_instructions.setText(info.getContent());
			}
			if (!StringUtils.isEmpty(info.getTitle())) {
				article_title.setText(info.getTitle());
			}
			if (!StringUtils.isEmpty(info.getCover_thumb())) {
				ImageLoader imageLoader = new ImageLoader(getCurrentActivity());
				imageLoader.displayImage(img_facebook, info.getCover_thumb(),
						null, R.drawable.no_img);
			} else if (!StringUtils.isEmpty(info.getDefault_cover())) {
				ImageLoader imageLoader = new ImageLoader(getCurrentActivity());
				imageLoader.displayImage(img_facebook, info.getDefault_cover(),
						null, R.drawable.no_img);
			}
		}

	}

	/**
	 * Fills the scope list with three fixed options, widest first (ids 3, 2, 1), all initially
	 * disabled. It preselects the article's stored visibility parsed as an integer, or -1 when
	 * that is empty, which makes check() refuse to save until one is picked. Integer.valueOf
	 * throws NumberFormatException on non-numeric visibility.
	 */
	private void issuingAuthority() {
		List<ArticleAuthorityInfo> list = new ArrayList<ArticleAuthorityInfo>();
		
		ArticleAuthorityInfo arti_authority_over = new ArticleAuthorityInfo();
		arti_authority_over.setAuthorityId(3);
		arti_authority_over.setEnabled(false);
		arti_authority_over.setName("全平台患者");
		arti_authority_over.setVal("entire_scope");
		list.add(arti_authority_over);

		ArticleAuthorityInfo arti_authority_clinic = new ArticleAuthorityInfo();
		arti_authority_clinic.setAuthorityId(2);
		arti_authority_clinic.setEnabled(false);
		arti_authority_clinic.setName("同云诊所患者");
		arti_authority_clinic.setVal("clinic_scope");
		list.add(arti_authority_clinic);

		ArticleAuthorityInfo arti_authority_docotor = new ArticleAuthorityInfo();
		arti_authority_docotor.setAuthorityId(1);
		arti_authority_docotor.setEnabled(false);
		arti_authority_docotor.setName("我的患者");
		arti_authority_docotor.setVal("doctor_scope");
		list.add(arti_authority_docotor);
		
		if(!StringUtils.isEmpty(info.getVisibility())){
			adapter.setCheck_id(Integer.valueOf(info.getVisibility()));
		}else{
			adapter.setCheck_id(-1);
		}

		adapter.addData(list);
	}

	/**
	 * 剪切图片
	 * 
	 * @param uri
	 */
	private void crop(Uri uri) {
		// 裁剪图片意图
		Intent intent = new Intent("com.android.camera.action.CROP");
		// Asks a system crop activity for a square 1:1 crop scaled to 250x250 JPEG, returned
		// inline as a Bitmap because "return-data" is true; the result comes back under
		// photo_request_cut.
		intent.setDataAndType(uri, "image/*");
		intent.putExtra("crop", "true");
		// 裁剪框的比例，1：1
		intent.putExtra("aspectX", 1);
		intent.putExtra("aspectY", 1);
		// 裁剪后输出图片的尺寸大小
		intent.putExtra("outputX", 250);
		intent.putExtra("outputY", 250);

		intent.putExtra("outputFormat", "JPEG");// 图片格式
		intent.putExtra("noFaceDetection", true);// 取消人脸识别
		intent.putExtra("return-data", true);
		// 开启一个带有返回值的Activity，请求码为photo_request_cut
		startActivityForResult(intent, photo_request_cut);
	}

	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {

		// Cancelled or failed results are ignored.
		if (resultCode != RESULT_OK) {
		} else {
			// Two-step flow: the picked file path under "photo_path" starts the crop, and the
			// crop's bitmap is saved into the temp directory with the remembered extension and
			// uploaded at once through sendFile.
			switch (requestCode) {
			case pic_requestCode:
				// 剪切图片
				String picPath = data.getStringExtra("photo_path");
				if (picPath != null) {
					int i = picPath.lastIndexOf(".");
					if ((i > 0) && i < picPath.length()) {
						end_name = picPath.substring(i);
					}
					crop(Uri.fromFile(new File(picPath)));
				}
				break;
			// The path that gets uploaded is whatever FileService.saveBitmap returns, not
			// necessarily the one built here.
			case photo_request_cut:
				// 取出裁剪后的图片
				Bitmap bmp = data.getParcelableExtra("data");
				// 文件路径
				String file_path = FileService.getTempPath() + "/temp"
						+ end_name;
				// 保存图片
				file_path = FileService.saveBitmap(bmp, file_path);
				// 发送图片
				sendFile(file_path);
				break;

			default:
				break;
			}
		}
		// super is called for every result, whether it was handled here or not.
		super.onActivityResult(requestCode, resultCode, data);
	}

	/**
	 * 发送图片
	 * 
	 * @param file_path
	 */
	private void sendFile(String file_path) {
		// Uploads the single cropped image under the multipart field "cover" to the cover endpoint
		// of the article with id info.getId().
		HashMap<String, List<File>> filemap = new HashMap<String, List<File>>();
		List<File> file_list = new ArrayList<File>();
		file_list.add(new File(file_path));
		filemap.put("cover", file_list);

		HttpMultiUploadFileTask task = new HttpMultiUploadFileTask(this, null,
				filemap, true) {

			@Override
			public boolean isStop() {
				return false;
			}

			@Override
			public void stop() {
			}

			@Override
			public void onError() {
			}

			@Override
			public void onStart() {
			}

			@Override
			public void onEnd(JSONObjectProxy data) {
				// A success value of 0 together with a data object means the cover was stored. The
				// returned thumb_url then replaces cover_thumb and is displayed, and change_img
				// makes any exit refresh the list. Otherwise the server message is toasted, and a
				// null response does nothing.
				if (data != null) {
					int success = data.getIntOrNull("success");
					String message = data.getStringOrNull("message");
					if (success == 0) {
						data = data.getJSONObjectOrNull("data");
						if (data != null) {
							String thumb_url = data.getStringOrNull("thumb_url");
							info.setCover_thumb(thumb_url);
							ImageLoader imageLoader = new ImageLoader(
									getCurrentActivity());
							imageLoader.displayImage(img_facebook, info.getCover_thumb(), null, R.drawable.no_img);
							change_img = true;
						} else {
							Toast.makeText(EditArticleActivity.this, message,
									Toast.LENGTH_SHORT).show();
						}
					} else {
						Toast.makeText(EditArticleActivity.this, message,
								Toast.LENGTH_SHORT).show();
					}
				}

			}

			@Override
			public void onProgress(int precent, int progress) {
			}
		};
		task.executes("https://api.clinicapp.example/dapi/v3/communities/"
				+ info.getId() + "/cover");
	}

	@Override
	public boolean onKeyDown(int keyCode, KeyEvent event) {
		// Applies the same exit decision as the title-bar back button. A repeat count of 0 reacts
		// only to the first event of a press, and returning true consumes the key so the default
		// finish does not also run.
		if ((keyCode == KeyEvent.KEYCODE_BACK)
				&& (event.getRepeatCount() == 0)) {
			if(info!=null&&!StringUtils.isEmpty(info.getContent())&&!StringUtils.isEmpty(info.getTitle())){
				if(change_img&&edit_instructions.getText().toString().equals(info.getContent())&&article_title.getText().toString().equals(info.getTitle())){
					setBackResultIntent();
				}else{
					if(edit_instructions.getText().toString().equals(info.getContent())&&article_title.getText().toString().equals(info.getTitle())){
						finish();
					}else{
						dialog("文章", "退出后当前编辑内容将失效");
					}
					
				}
			}else{
				finish();
			}
			return true;
		}
		return super.onKeyDown(keyCode, event);
	}
	
	/**
	 * Sends the title, the chosen visibility and, if it is non-empty, the body as a JSON request
	 * to communities/<id> with http type 3. The cover is not part of this request because sendFile
	 * has already stored it.
	 */
	private void save() {
		JSONObjectProxy object = new JSONObjectProxy();
		try {
			object.put("title", article_title.getText());
			object.put("visibility", adapter.getCheck_id());
			if (!StringUtils.isEmpty(edit_instructions.getText().toString())) {
				object.put("content", edit_instructions.getText().toString());
			}
		} catch (JSONException e) {
		}
		HttpTask task = new HttpTask(this) {
			@Override
			public void onStart() {
			}

			@Override
			public void onEnd(HttpResult result) {
				if (result != null && result.getJsonObject() != null) {
					JSONObjectProxy json = result.getJsonObject();
					int success = json.getIntOrNull("success");
					String message = json.getStringOrNull("message");
					JSONObjectProxy data = json.getJSONObjectOrNull("data");
					// The save counts as done only when success is 0 and a data object is present;
					// the list screen is then reopened with a refresh flag.
					if (success == 0 && data != null) {
						setBackResultIntent();
					} else {
						Toast.makeText(EditArticleActivity.this, message,
								Toast.LENGTH_LONG).show();
					}
				}
			}

			@Override
			public void onError(HttpError error) {
				// Only error code 101 gets a toast; any other error gives no feedback.
				if (error != null && error.getErrorCode() == 101) {
					Toast.makeText(getCurrentActivity(), "网络连接错误，请稍后再试！",
							Toast.LENGTH_SHORT).show();
				}
			}

			@Override
			public void onProgress(int progress, int total) {
			}
		};

		HttpSetting setting = new HttpSetting();
		setting.setJsonParams(object.toString());
		setting.setFunctionId("communities/" + info.getId());
		setting.setUrl("https://api.clinicapp.example/dapi/v3/");
		setting.setType(ConstHttpProp.TYPE_JSON);
		setting.setHttp_type(3);
		task.executes(setting);
	}

	/**
	 * Brings ArticleListActivity forward with FLAG_ACTIVITY_CLEAR_TOP, which finishes activities
	 * above an existing instance, and passes return_refresh_flag. It also sets an OK result with
	 * refresh_flag for a caller waiting on this screen, then finishes.
	 */
	private void setBackResultIntent() {
		Intent intent=new Intent();
		intent =new Intent(this,ArticleListActivity.class);
		intent.putExtra("return_refresh_flag", true);
		intent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
		startActivity(intent);
		setResult(RESULT_OK, new Intent().putExtra("refresh_flag", true));
		finish();			
	}
	
}
