/*
 * Opens a message screen whose back button finishes the activity. initView looks up the
 * message_list ListView in the clinic_message_layoyut layout and keeps it in a field.
 */
package com.garlalin.doctor.activity;

import android.os.Bundle;
import android.view.View;
import android.widget.ListView;

import com.garlalin.doctor.BaseActivity;
import com.garlalin.doctor.R;
import com.garlalin.doctor.adapter.ClinicMessageAdapter;

public class ClinicMessageActivity extends BaseActivity {
	private ListView message_list;
	private ClinicMessageAdapter adapter;
	@Override
	protected void setCurrentContentView() {
		setContentView(R.layout.clinic_message_layoyut);
	}

	@Override
	protected void init(Bundle savedInstanceState) {
		setTitleLeftBtn(R.string.back, new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				finish();
			}
		});
		initView();
	}
	
	
	private void initView(){
		message_list = (ListView)findViewById(R.id.message_list);
		
	}

}
