/*
 * Adapts an HttpMultiUploadFileTask to one CaseImgInfo. The subclass supplies the abstract hooks,
 * and executes builds a one-file form and starts the request. Each callback of the inner task is
 * forwarded to the matching hook. The outcome is first written into the CaseImgInfo given at
 * construction, then onEnd runs.
 */
package com.garlalin.doctor.task;

import com.garlalin.doctor.ActivityHandlerInterface;
import com.garlalin.doctor.bean.CaseImgInfo;
import com.garlalin.doctor.http.HttpMultiUploadFileTask;
import com.garlalin.doctor.tool.JSONObjectProxy;

import java.io.File;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 * Uploads one case picture as the multipart field fieldName through HttpMultiUploadFileTask and
 * fills the CaseImgInfo from the reply. onEnd always gets the same CaseImgInfo, with
 * isIs_finish() telling whether the upload succeeded; its local paths are left as they are.
 */
public abstract class CaseImgUploadTask {
	private ActivityHandlerInterface ahi;
	private String filePath;
	private CaseImgInfo img;
	private String fieldName;

	public CaseImgUploadTask(ActivityHandlerInterface ahi, String filePath, CaseImgInfo img,
			String fieldName) {
		this.ahi = ahi;
		this.filePath = filePath;
		this.img = img;
		this.fieldName = fieldName;
	}

	public abstract void onStart();

	public abstract void onEnd(CaseImgInfo result);

	public abstract void onError();

	public abstract boolean isStop();

	public abstract void onProgress(int current, int total);

	public abstract void stop();

	/**
	 * Starts the upload to url for the patient patientId.
	 */
	public void executes(String url, final String patientId) {
		// The form holds one field, fieldName, which maps to a list of exactly one File.
		Map<String, List<File>> files = new HashMap<String, List<File>>();
		List<File> list = new ArrayList<File>();
		list.add(new File(filePath));
		files.put(fieldName, list);
		new HttpMultiUploadFileTask(ahi, null, files, false) {
			@Override
			public void onStart() {
				CaseImgUploadTask.this.onStart();
			}

			@Override
			public void onEnd(JSONObjectProxy result) {
				Integer success = result == null ? null : result.getIntOrNull("success");
				JSONObjectProxy data = result == null ? null : result.getJSONObjectOrNull("data");
				// Success needs "success" equal to 0 and a "data" object; for example
				// {"success":1}, or a reply without data, marks the picture unfinished.
				if (success != null && success == 0 && data != null) {
					fill(data, patientId);
				} else {
					img.setIs_finish(false);
				}
				CaseImgUploadTask.this.onEnd(img);
			}

			@Override
			public void onError() {
				// On error the subclass gets onError and then onEnd, in that order, with the
				// picture marked unfinished.
				img.setIs_finish(false);
				CaseImgUploadTask.this.onError();
				CaseImgUploadTask.this.onEnd(img);
			}

			@Override
			public void onProgress(int progress, int max) {
				CaseImgUploadTask.this.onProgress(progress, max);
			}

			@Override
			public boolean isStop() {
				return CaseImgUploadTask.this.isStop();
			}

			@Override
			public void stop() {
				// A stopped upload also ends with onEnd, after the stop hook.
				img.setIs_finish(false);
				CaseImgUploadTask.this.stop();
				CaseImgUploadTask.this.onEnd(img);
			}
		}.executes(url);
	}

	private void fill(JSONObjectProxy data, String patientId) {
		Integer id = data.getIntOrNull("id");
		// The existing id is kept when the reply has none.
		if (id != null) {
			img.setId(id);
		}
		String identifier = data.getStringOrNull("image_identifier");
		// Falls back to the "indentifier" key; when neither key is present, the identifier becomes
		// null.
		if (identifier == null) {
			identifier = data.getStringOrNull("indentifier");
		}
		img.setIndentifier(identifier);
		img.setThumb_url(data.getStringOrNull("thumb_url"));
		img.setFull_url(data.getStringOrNull("full_url"));
		try {
			// A null or non-numeric patientId, such as "p12", makes parseInt throw
			// NumberFormatException, which is caught.
			img.setPatient_id(Integer.parseInt(patientId));
		} catch (NumberFormatException e) {
			// The patient id stays as it was.
		}
		// Set last, after every field has been filled.
		img.setIs_finish(true);
	}
}
