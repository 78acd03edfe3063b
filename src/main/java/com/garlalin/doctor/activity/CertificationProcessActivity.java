/*
 * Shows a doctor's real-name authentication progress as three stages: submit, wait for review and
 * result. On every onResume, setView reads the user record from UserDBHelper and picks the wait,
 * result or fail styling from its state. Separately, loadAuth fetches per-stage explanation texts
 * from the server and fills the matching status labels. The message button and unread badge appear
 * only when the intent's in extra is clinic. Coming back from the message screen with RESULT_OK
 * closes this screen, and coming back from a resubmission fetches the texts again.
 */
package com.garlalin.doctor.activity;

import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.TextView;
import android.widget.Toast;

import com.google.gson.Gson;
import com.google.gson.reflect.TypeToken;
import com.garlalin.doctor.BaseActivity;
import com.garlalin.doctor.R;
import com.garlalin.doctor.bean.AuthStatusInfo;
import com.garlalin.doctor.bean.UserProfileInfo;
import com.garlalin.doctor.config.ConstHttpProp;
import com.garlalin.doctor.database.UserDBHelper;
import com.garlalin.doctor.http.HttpError;
import com.garlalin.doctor.http.HttpResult;
import com.garlalin.doctor.http.HttpSetting;
import com.garlalin.doctor.http.HttpTask;
import com.garlalin.doctor.tool.JSONArrayPoxy;
import com.garlalin.doctor.tool.JSONObjectProxy;

import java.util.List;

/**
 * 我的-->诊所管理-->实名认证
 * */
public class CertificationProcessActivity extends BaseActivity
{
	private ImageView certification_submit_img;// 提交认证信息阶段状态图标
	private ImageView certification_wait_img;// 等待系统审核阶段状态图标
	private ImageView certification_result_img;// 审核通过结果阶段状态图标
	private TextView certification_submit_status;// 提交认证信息阶段状态文字说明
	private TextView certification_wait_status;// 等待系统审核阶段状态文字说明
	private TextView certification_result_status;// 审核结果文字说明
	private TextView certification_result;// “审核结果”标题
	private View certification_submit_view;// 提交认证信息图标背后的线条
	private View certification_wait_view1;// 等待系统审核阶段图标背后的线条
	private View certification_wait_view2;// 等待系统审核阶段图标背后的线条
	private View certification_result_view;// 审核通过结果阶段图标背后的线条

	/**
	 * Read once in init; only the value clinic enables the message button and badge.
	 */
	private String in;
	/**
	 * Read again from the database on every onResume, so a state changed elsewhere shows up when
	 * the user returns.
	 */
	private UserProfileInfo doctor;
	/**
	 * Lets onActivityResult tell the message screen's result apart from the resubmission's.
	 */
	private final int cloudMsgRequestCode = 1;// 云消息返回码
	private final int realNameAuthenticationRequestCode = 2;// 实名认证返回码

	// 云消息未读消息提示
	private TextView new_message_num;
	// 审核失败时重新提交
	private Button retry_certification;

	@Override
	protected void setCurrentContentView()
	{
		setContentView(R.layout.certification_process_layout);
	}

	/**
	 * The stage texts are fetched once here, through initView; onResume only redraws the stage
	 * styling.
	 */
	@Override
	protected void init(Bundle savedInstanceState)
	{
		in = getIntent().getStringExtra("in");
		setTitleText(R.string.real_name_authentication);
		setTitleLeftBtn(R.string.back, new View.OnClickListener()
		{
			@Override
			public void onClick(View v)
			{
				finish();
			}
		});
		setImageTitleBtnRight(R.drawable.my_message, new View.OnClickListener()
		{
			@Override
			public void onClick(View v)
			{
				Intent intent = new Intent(getCurrentActivity(),
						CloudMessagingActivity.class);
				startActivityForResult(intent, cloudMsgRequestCode);
			}
		});
		initView();
	}

	@Override
	protected void onResume()
	{
		super.onResume();
		setView();
	}

	private void initView()
	{
		new_message_num = (TextView) findViewById(R.id.new_message_num);
		certification_submit_img = (ImageView) findViewById(R.id.certification_submit_img);
		certification_wait_img = (ImageView) findViewById(R.id.certification_wait_img);
		certification_result_img = (ImageView) findViewById(R.id.certification_result_img);
		certification_submit_status = (TextView) findViewById(R.id.certification_submit_status);
		certification_wait_status = (TextView) findViewById(R.id.certification_wait_status);
		certification_result_status = (TextView) findViewById(R.id.certification_result_status);
		certification_result = (TextView) findViewById(R.id.certification_result);
		certification_submit_view = findViewById(R.id.certification_submit_view);
		certification_wait_view1 = findViewById(R.id.certification_wait_view1);
		certification_wait_view2 = findViewById(R.id.certification_wait_view2);
		certification_result_view = findViewById(R.id.certification_result_view);

		retry_certification = (Button) findViewById(R.id.retry_certification);

		retry_certification.setOnClickListener(new View.OnClickListener()
		{
			@Override
			public void onClick(View v)
			{
				Intent intent = new Intent(getCurrentActivity(),
						RealNameAuthenticationActivity.class);
				startActivityForResult(intent,
						realNameAuthenticationRequestCode);
			}
		});
		//请求这三个阶段的审核状态
		loadAuth();
	}

	/**
	 * Any state other than the three checked below leaves the stage styling as the layout or an
	 * earlier call set it.
	 */
	private void setView()
	{
		doctor = UserDBHelper.getUser(getCurrentActivity().getUser_name(),
				getCurrentActivity());
		if (in != null && "clinic".equals(in))
		{
			setTitleBtnRightVisibility(View.VISIBLE);
			// The badge shows the count only when it is positive, e.g. 3 shows "3"; at zero it is
			// hidden.
			if (doctor.getClinic_new_msg_num() > 0)
			{
				new_message_num.setText(doctor.getClinic_new_msg_num() + "");
				new_message_num.setVisibility(View.VISIBLE);
			} else
			{
				new_message_num.setVisibility(View.GONE);
			}

		} else
		{
			setTitleBtnRightVisibility(View.GONE);
		}
		if ("waiting_auth"
				.equals(doctor.getState()))// 系统待审核
		{
			setWaitView();

		} else if ("authenticated"
				.equals(doctor.getState()))// 系统审核通过
		{
			setResultView();
		} else if ("auth_rejected"
				.equals(doctor.getState()))// 系统审核不通过
		{
			setFailView();
		}
	}

	// 系统待审核状态
	private void setWaitView()
	{
		// Submit and wait lines are active and the result line is greyed; the result image is
		// disabled and the result text and retry button are hidden.
		certification_result.setText("审核结果");
		certification_result_img
				.setImageResource(R.drawable.certification_succed_status);
		certification_result.setTextColor(getResources().getColor(
				R.color.item_text_color));
		certification_submit_view.setBackgroundColor(getResources().getColor(
				R.color.certification_enable_color));
		certification_wait_view1.setBackgroundColor(getResources().getColor(
				R.color.certification_enable_color));
		certification_wait_view2.setBackgroundColor(getResources().getColor(
				R.color.certification_enable_color));
		certification_result_view.setBackgroundColor(getResources().getColor(
				R.color.certification_disable_color));
		certification_result_img.setEnabled(false);
		certification_result_status.setVisibility(View.GONE);
		retry_certification.setVisibility(View.GONE);
	}

	// 审核结果状态
	private void setResultView()
	{
		certification_result.setText("审核成功");
		certification_result_img
				.setImageResource(R.drawable.certification_succed_status);
		certification_result.setTextColor(getResources().getColor(
				R.color.hilight_text_color));
		certification_submit_view.setBackgroundColor(getResources().getColor(
				R.color.certification_enable_color));
		certification_wait_view1.setBackgroundColor(getResources().getColor(
				R.color.certification_enable_color));
		certification_wait_view2.setBackgroundColor(getResources().getColor(
				R.color.certification_enable_color));
		certification_result_view.setBackgroundColor(getResources().getColor(
				R.color.certification_enable_color));
		certification_result_img.setEnabled(true);
		certification_result_status.setVisibility(View.VISIBLE);
		retry_certification.setVisibility(View.GONE);
	}

	// 提交认证失败
	private void setFailView()
	{
		// Same line styling as the approved state but with the fail image, and the retry button is
		// shown so the user can resubmit.
		retry_certification.setVisibility(View.VISIBLE);
		certification_result.setText("审核失败");
		certification_result.setTextColor(getResources().getColor(
				R.color.hilight_text_color));
		certification_result_img
				.setImageResource(R.drawable.certification_fail_status);
		certification_submit_view.setBackgroundColor(getResources().getColor(
				R.color.certification_enable_color));
		certification_wait_view1.setBackgroundColor(getResources().getColor(
				R.color.certification_enable_color));
		certification_wait_view2.setBackgroundColor(getResources().getColor(
				R.color.certification_enable_color));
		certification_result_view.setBackgroundColor(getResources().getColor(
				R.color.certification_enable_color));
		certification_result_img.setEnabled(true);
		certification_result_status.setVisibility(View.VISIBLE);
	}

	/**
	 * Runs without a progress bar. Only a success of 0 with a non-empty data array fills labels;
	 * otherwise the labels keep their current text.
	 */
	private void loadAuth()
	{
		HttpTask httpTask = new HttpTask(getCurrentActivity())
		{

			@Override
			public void onProgress(int current, int total)
			{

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
			public void onEnd(HttpResult httpResult)
			{
				if (httpResult != null && httpResult.getJsonObject() != null)
				{
					JSONObjectProxy jSONObjectProxy = httpResult.getJsonObject();
					Integer success = jSONObjectProxy.getIntOrNull("success");
					JSONArrayPoxy data = jSONObjectProxy
							.getJSONArrayOrNull("data");
					if (success != null && success == 0 && data != null && data.length() > 0)
					{
						Gson gson = new Gson();
						// Gson turns the data array into AuthStatusInfo items so that each one can
						// be routed by its status.
						List<AuthStatusInfo> list = gson.fromJson(
								data.toString(), new TypeToken<List<AuthStatusInfo>>()
								{
								}.getType());
						if (list != null && list.size() > 0)
						{
							for (AuthStatusInfo info : list)
							{
								if ("init".equals(info.getStatus()))
								{
									certification_submit_status.setText(info
											.getComment());
								} else if ("waiting_auth"
										.equals(info.getStatus()))
								{
									certification_wait_status.setText(info
											.getComment());
								} else if ("authenticated"
										.equals(info.getStatus()))
								{
									// authenticated and auth_rejected share one label, so if both
									// are present the later one in the list wins; unknown statuses
									// are ignored.
									certification_result_status.setText(info
											.getComment());
								} else if ("auth_rejected"
										.equals(info.getStatus()))
								{
									certification_result_status.setText(info
											.getComment());
								}
							}
						}

					}
				}
			}

			@Override
			public void onStart()
			{
			}
		};
		httpTask.setShow_progressbar(false);
		HttpSetting httpSetting = new HttpSetting();
		httpSetting.setFunctionId("doctors/auth");
		httpSetting.setUrl("https://work.clinic-service.example/dapi/v3/");
		httpSetting.setType(ConstHttpProp.TYPE_JSON);
		httpTask.executes(httpSetting);
	}

	/**
	 * Results other than RESULT_OK are ignored. An OK from the message screen closes this screen
	 * as well.
	 */
	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data)
	{
		if (resultCode == RESULT_OK)
		{
			if (requestCode == cloudMsgRequestCode)
			{
				finish();
			}
			else if(requestCode == realNameAuthenticationRequestCode)
			{
				// Only the texts are fetched here; the stage styling is redrawn by onResume, which
				// runs after this result is delivered.
				loadAuth();
			}
		}
		super.onActivityResult(requestCode, resultCode, data);
	}
}
