/*
 * Collects a patient's case record as free text plus images. Each image is uploaded on its own as
 * soon as it is chosen, and the final submit sends only the text and the collected image
 * identifiers. An image arrives either through the starting intent's file_path extra or from a
 * picker result under TO_SELECT_PHOTO. Either way it is recompressed into the temp directory,
 * given a thumbnail by CompressThumbImage and handed to upload_pictures. Finished uploads are
 * appended to info's image list, which deleteImg shrinks and submit serializes, while the grid
 * adapter shows every upload, failed ones included. Leaving the screen or a successful submit
 * deletes the temp directory.
 */
package com.garlalin.doctor.activity;

import android.app.AlertDialog;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;
import android.net.Uri;
import android.os.Bundle;
import android.os.Environment;
import android.view.KeyEvent;
import android.view.View;
import android.view.Window;
import android.view.WindowManager;
import android.widget.Button;
import android.widget.EditText;
import android.widget.GridView;
import android.widget.TextView;
import android.widget.Toast;

import com.hyphenate.util.ImageUtils;
import com.garlalin.doctor.BaseActivity;
import com.garlalin.doctor.R;
import com.garlalin.doctor.activity.tool.ShowBigImage;
import com.garlalin.doctor.adapter.ImageAdapter;
import com.garlalin.doctor.bean.CaseImgInfo;
import com.garlalin.doctor.bean.CaseInfo;
import com.garlalin.doctor.bean.ImageUploadInfo;
import com.garlalin.doctor.config.ConstHttpProp;
import com.garlalin.doctor.http.HttpError;
import com.garlalin.doctor.http.HttpResult;
import com.garlalin.doctor.http.HttpSetting;
import com.garlalin.doctor.http.HttpTask;
import com.garlalin.doctor.task.CaseImgUploadTask;
import com.garlalin.doctor.tool.FileService;
import com.garlalin.doctor.tool.FileUtils;
import com.garlalin.doctor.tool.ImageUtil;
import com.garlalin.doctor.tool.JSONObjectProxy;

import java.io.File;
import java.io.FileNotFoundException;
import java.util.ArrayList;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class CaseUploadActivity extends BaseActivity
{
	/**
	 * Request code that onActivityResult requires, together with RESULT_OK, before it reads the
	 * photo_path extra.
	 */
	public static final int TO_SELECT_PHOTO = 3;

	/**
	 * Read from the intent with a default of 0; it forms part of both the image upload path and
	 * the case submit path.
	 */
	private int patient_id;
	/**
	 * Case being built: init gives it an empty image list, finished uploads append to it,
	 * deleteImg removes from it, and check sets its content just before submit.
	 */
	private CaseInfo info;
	private EditText case_content;// 病历文字描述
	private GridView case_photo;// 患者病历图

	/**
	 * Grid contents; unlike info's list it also keeps failed uploads, so a failed image stays
	 * visible and can be retransmitted.
	 */
	private ImageAdapter adapter;

	@Override
	protected void setCurrentContentView()
	{
		setContentView(R.layout.case_upload_layout);
	}

	@Override
	protected void init(Bundle savedInstanceState)
	{
		patient_id = getIntent().getIntExtra("patient_id", 0);
		// The image list must exist before any upload ends, because onEnd adds to it without a
		// null check.
		info = new CaseInfo();
		List<CaseImgInfo> imgs = new ArrayList<CaseImgInfo>();
		info.setAnamnesis_images(imgs);
		setTitleText(R.string.case_upload);
		setTitleLeftBtn(R.string.back, new View.OnClickListener()
		{

			@Override
			public void onClick(View v)
			{
				showConfirmDialog();
			}
		});

		// submit only runs after check passes, because check is what copies the typed text into
		// info.
		setTitleBtnRight(R.string.submit, new View.OnClickListener()
		{

			@Override
			public void onClick(View v)
			{
				if (check())
				{
					submit();
				}
			}
		});
		initView();
	}

	private void initView()
	{
		case_content = (EditText) findViewById(R.id.case_content);
		case_photo = (GridView) findViewById(R.id.case_photo);
		adapter = new ImageAdapter(getCurrentActivity())
		{
			@Override
			public void retransmission(ImageUploadInfo info)
			{
				// Rebuilds the thumbnail from the already compressed path and uploads again with
				// retry set, so onEnd updates the existing grid item instead of adding a second
				// one.
				CaseImgInfo img = CompressThumbImage(info.getFile_path());
				if (img != null)
				{
					upload_pictures(img, info.getFile_path(), true);
				}
			}

			@Override
			public void deleteImg(String indentifier)
			{
				if (info != null && info.getAnamnesis_images() != null
						&& info.getAnamnesis_images().size() > 0)
				{
					if (indentifier != null)
					{
						List<CaseImgInfo> anamnesis_images = info
								.getAnamnesis_images();
						// Removes the first entry with a matching identifier; the break ends the
						// loop right after the removal, before the for-each iterator is advanced
						// over the changed list. A failed upload never entered the list, so
						// deleting it changes nothing here.
						for (CaseImgInfo item : anamnesis_images)
						{
							if (indentifier.equals(item.getIndentifier()))
							{
								anamnesis_images.remove(item);
								break;
							}
						}
					}
				}
			}

			@Override
			public void clickZoom(ImageUploadInfo info)
			{
				Intent intent = new Intent(CaseUploadActivity.this,
						ShowBigImage.class);
				Uri uri = Uri.parse(info.getFile_path());
				intent.putExtra("uri", uri);
				startActivity(intent);
			}
		};
		case_photo.setAdapter(adapter);

		String file_path = getIntent().getStringExtra("file_path");
		if (file_path != null)
		{
			// The substring keeps the leading slash, e.g. /sdcard/DCIM/a.jpg gives /a.jpg, so it
			// can be appended straight to the temp path.
			String filename = file_path.substring(file_path.lastIndexOf("/"));
			String newFilePath = FileService.getTempPath() + filename;

			try
			{
				// On a FileNotFoundException the path is cleared, so the thumbnail and upload
				// below are skipped.
				ImageUtil.compressImage(file_path, newFilePath, 100);
			} catch (FileNotFoundException e)
			{
				newFilePath = null;
				Toast.makeText(getCurrentActivity(), "图片读取失败！",
						Toast.LENGTH_SHORT).show();
			}

			// A null path gives a null CaseImgInfo, so nothing is uploaded.
			CaseImgInfo img = CompressThumbImage(newFilePath);
			if (img != null)
			{
				upload_pictures(img, newFilePath, false);
			}
		}
	}

	/**
	 * Passes when there is non-empty text or at least one uploaded image. Failed uploads never
	 * enter the list, so they do not count. Content is set from the text, or cleared when there is
	 * none.
	 */
	private boolean check()
	{
		boolean result = false;
		if (((case_content.getText().toString() == null || "".equals(case_content
				.getText().toString())))
				&& ((info.getAnamnesis_images() == null || info
						.getAnamnesis_images().size() <= 0)))
		{
			Toast.makeText(getCurrentActivity(), "请至少上传一张病历或填写病历描述",
					Toast.LENGTH_SHORT).show();
		} else
		{
			if (case_content.getText().toString() != null
					&& !"".equals(case_content.getText().toString()))
			{
				info.setContent(case_content.getText().toString());
			} else
			{
				// Cleared so that text typed before an earlier failed submit and deleted since is
				// not sent.
				info.setContent(null);
			}
			result = true;
		}
		return result;
	}

	@Override
	public void onActivityResult(int requestCode, int resultCode, Intent data)
	{
		if (resultCode == RESULT_OK && requestCode == TO_SELECT_PHOTO)
		{
			String picPath = data.getStringExtra("photo_path");
			if (picPath != null)
			{
				// Same compress, thumbnail and upload sequence as an image passed in through the
				// starting intent.
				String filename = picPath.substring(picPath.lastIndexOf("/"));
				String newFilePath = FileService.getTempPath() + filename;

				try
				{
					ImageUtil.compressImage(picPath, newFilePath, 100);
				} catch (FileNotFoundException e)
				{
					newFilePath = null;
					Toast.makeText(getCurrentActivity(), "图片读取失败！",
							Toast.LENGTH_SHORT).show();
				}

				CaseImgInfo img = CompressThumbImage(newFilePath);
				if (img != null)
				{
					upload_pictures(img, newFilePath, false);
				}
			}
		}
		super.onActivityResult(requestCode, resultCode, data);
	}

	/**
	 * Uploads one compressed image; retry marks a retransmission of an item already in the grid,
	 * as opposed to a newly chosen image.
	 */
	private void upload_pictures(final CaseImgInfo img,
			final String file_path, final boolean retry)
	{
		CaseImgUploadTask caseImgTask = new CaseImgUploadTask(
				getCurrentActivity(), file_path, img, "image")
		{

		
			@Override
			public void onStart()
			{

			}

			@Override
			public void onEnd(CaseImgInfo result)
			{
				
				// A null result ends here with no toast and no grid change.
				if (result != null)
				{
					Bitmap bm = FileService.getImage(result.getLocal_thumb());
					Drawable drawable = new BitmapDrawable(getResources(), bm);
					// Only finished uploads join info's list, so submit never sends the identifier
					// of a failed upload.
					if (result.isIs_finish() == false)
					{
						Toast.makeText(getCurrentActivity(), "图片上传失败，请重新上传！",
								Toast.LENGTH_SHORT).show();
					}
					else
					{
						info.getAnamnesis_images().add(result);
					}
					if (retry)
					{

						// A failed retry leaves the grid item as it was; a success copies the new
						// identifier onto every grid item with this path, so a later deleteImg on
						// that item finds the new list entry.
						if (result.isIs_finish())
						{
							for (int i = 0; i < adapter.getCount(); i++)
							{
								if (file_path.equals(adapter.getItem(i).getFile_path()))
								{
									adapter.getItem(i).setIndentifier(result.getIndentifier());
								}
							}
							adapter.resetFail(file_path);
						}
					} else
					{

						// 显示图片
						ImageUploadInfo uoloadInfo = new ImageUploadInfo();
						uoloadInfo.setFile_path(file_path);
						uoloadInfo.setIs_finish(result.isIs_finish());
						uoloadInfo.setDrawable(drawable);
						uoloadInfo.setIndentifier(result.getIndentifier());
						adapter.addData(uoloadInfo);
					}
				}

			}

			@Override
			public void onError()
			{

			}

			// Always false, so this screen never asks the upload task to stop.
			@Override
			public boolean isStop()
			{
				return false;
			}

			@Override
			public void onProgress(int current, int total)
			{

			}

			@Override
			public void stop()
			{

			}
		};

		// The patient id is used both in the request path and as the second argument to executes.
		caseImgTask.executes("https://work.clinic-service.example/dapi/v3/" + "patients/" + patient_id
				+ "/anamneses/images", String.valueOf(patient_id));
	}

	/**
	 * Sends the content and the identifiers of finished uploads in upload order. For example, text
	 * "x" with identifiers a and b gives {"content":"x","anamnesis_images":["a","b"]}. With no
	 * text, put with a null value leaves content out of the JSON.
	 */
	private void submit()
	{
		if (info != null)
		{
			JSONObject mainjsonobject = new JSONObject();
			JSONArray ja = new JSONArray();
			try
			{
				mainjsonobject.put("content", info.getContent());
				for (CaseImgInfo img : info.getAnamnesis_images())
				{
					ja.put(img.getIndentifier());
				}
				mainjsonobject.put("anamnesis_images", ja);
				HttpTask httpTask = new HttpTask(getCurrentActivity())
				{
					@Override
					public void onStart()
					{

					}

					@Override
					public void onEnd(HttpResult httpResult)
					{
						if (httpResult != null
								&& httpResult.getJsonObject() != null)
						{
							JSONObjectProxy jSONObjectProxy = httpResult
									.getJsonObject();
							int success = jSONObjectProxy
									.getIntOrNull("success");
							String message = jSONObjectProxy
									.getStringOrNull("message");
							// success 0 means the case was accepted; any other value shows the
							// server's message and keeps the screen open so the user can try
							// again.
							if (success == 0)
							{
								info.setTimestamp(System.currentTimeMillis() / 1000);
								Intent intent = new Intent();
								// The caller gets RESULT_OK with an empty intent; the case itself
								// is not passed back.
								setResult(RESULT_OK, intent);
								FileUtils.deleteDir(FileService.getTempPath());// 删除临时存储的照片
								finish();
							} else
							{
								Toast.makeText(getCurrentActivity(), message,
										Toast.LENGTH_SHORT).show();
							}
						}
					}

					@Override
					public void onError(HttpError httpError)
					{
						// 101: network connection error
						if (httpError != null
								&& httpError.getErrorCode() == 101)
						{
							Toast.makeText(getCurrentActivity(), "网络连接错误，请稍后再试！",
									Toast.LENGTH_SHORT).show();
						}
					}

					@Override
					public void onProgress(int current, int total)
					{

					}
				};

				HttpSetting httpSetting = new HttpSetting();
				httpSetting.setJsonParams(mainjsonobject.toString());
				httpSetting.setFunctionId("patients/" + patient_id
						+ "/anamneses");
				httpSetting.setUrl("https://work.clinic-service.example/dapi/v3/");
				httpSetting.setType(ConstHttpProp.TYPE_JSON);
				httpSetting.setHttp_type(2);

				httpTask.executes(httpSetting);
			} catch (JSONException e)
			{

			}
		}

	}

	/**
	 * Confirming deletes the temp directory holding every compressed copy, the same cleanup a
	 * successful submit does. show() is called first so that the custom layout replaces the
	 * content the dialog installs when it is shown.
	 */
	private void showConfirmDialog()
	{
		final AlertDialog dlg = new AlertDialog.Builder(getCurrentActivity())
				.create();
		dlg.show();
		Window window = dlg.getWindow();
		window.setContentView(R.layout.dialog_layout);
		TextView title = (TextView) window.findViewById(R.id.title);
		TextView content = (TextView) window.findViewById(R.id.content);
		title.setText("退出确认");
		content.setText("是否退出此次病历上传？");
		Button ok = (Button) window.findViewById(R.id.ok);
		Button cancle = (Button) window.findViewById(R.id.cancle);
		ok.setOnClickListener(new View.OnClickListener()
		{
			@Override
			public void onClick(View v)
			{
				FileUtils.deleteDir(FileService.getTempPath());// 删除临时存储的照片
				finish();
				dlg.dismiss();
			}
		});
		cancle.setOnClickListener(new View.OnClickListener()
		{
			@Override
			public void onClick(View v)
			{
				dlg.dismiss();
			}
		});
		// Clearing these flags lets the soft keyboard appear for this dialog window.
		window.clearFlags(WindowManager.LayoutParams.FLAG_NOT_FOCUSABLE
				| WindowManager.LayoutParams.FLAG_ALT_FOCUSABLE_IM);
		window.setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_STATE_VISIBLE);
	}

	@Override
	public boolean onKeyDown(int keyCode, KeyEvent event)
	{
		// The back key opens the same confirmation as the title's back button; returning true
		// consumes the key.
		if (keyCode == KeyEvent.KEYCODE_BACK)
		{
			showConfirmDialog();
			return true;
		} else
		{
			return super.onKeyDown(keyCode, event);

		}
	}

	/**
	 * Returns a CaseImgInfo with only a thumbnail path set, or null for a null path. The thumbnail
	 * is named thumb_ plus the file name with its extension changed to .img, e.g. /tmp/a.jpg gives
	 * thumb_a.img in getThumbPath.
	 */
	public CaseImgInfo CompressThumbImage(String local_file)
	{
		CaseImgInfo info = null;
		if (local_file != null)
		{
			info = new CaseImgInfo();

			String thumb_name = "thumb_"
					+ local_file
							.substring(local_file.lastIndexOf("/") + 1);
			int dotIndex = thumb_name.lastIndexOf(".");
			// The thumb_ prefix has no dot, so this only skips names without any dot; .hidden
			// becomes thumb_.img.
			if (dotIndex > 0)
			{
				String main_name = thumb_name.substring(0, dotIndex);
				thumb_name = main_name + ".img";
			}
			String local_thumb_name = getThumbPath() + "/" + thumb_name;
			info.setLocal_thumb(local_thumb_name);
			// An existing thumbnail file is reused without decoding the image again.
			if (!(new File(local_thumb_name)).exists())
			{
				Bitmap bm = ImageUtils.decodeScaleImage(local_file, 100, 100);
				// local_thumb is already set, so saveThumbImage saves to that path, and its return
				// value replaces the stored path.
				String local_thumb = saveThumbImage(info, bm);
				info.setLocal_thumb(local_thumb);
			}
		}
		return info;
	}

	/**
	 * Creates the thumbnail folder under the external storage root when it is missing, then
	 * returns its absolute path.
	 */
	public String getThumbPath()
	{
		File rootFile = Environment.getExternalStorageDirectory();
		String relativePath = "/image/case/thumb/";
		String newdir = "garlalin" + relativePath;

		File newFile = new File(rootFile, newdir);
		if (!newFile.exists())
		// 目录不存在则重新创建目录
		{
			newFile.mkdirs();
		}
		return newFile.getAbsolutePath();
	}

	/**
	 * Same as getThumbPath, but for the compress subfolder.
	 */
	public String getCompressPath()
	{
		File rootFile = Environment.getExternalStorageDirectory();
		String relativePath = "/image/case/compress/";
		String newdir = "garlalin" + relativePath;

		File newFile = new File(rootFile, newdir);
		if (!newFile.exists())
		// 目录不存在则重新创建目录
		{
			newFile.mkdirs();
		}
		return newFile.getAbsolutePath();
	}

	/**
	 * Saves to img's existing thumbnail path if it has one. Otherwise it derives thumb_ plus the
	 * file name from local_file, keeping the original extension, and stores that path on img.
	 * Returns null when img is null or neither path is usable.
	 */
	public String saveThumbImage(CaseImgInfo img, Bitmap bm)
	{
		String thumb_img = null;
		if (img != null)
		{
			if (img.getLocal_thumb() != null)
			{
				thumb_img = FileService.saveBitmap(bm, img.getLocal_thumb());
			}
			else if (img.getLocal_file() != null
					&& !img.getLocal_file().trim().equals(""))
			{
				String local_filename = img.getLocal_file();
				thumb_img = "thumb_"
						+ local_filename.substring(local_filename
								.lastIndexOf("/") + 1);
				thumb_img = getThumbPath() + "/" + thumb_img;
				img.setLocal_thumb(thumb_img);
				thumb_img = FileService
						.saveBitmap(bm, img.getLocal_thumb());
			}
		}
		return thumb_img;
	}
}
