/*
 * Single-choice picker that lists the PickInfo items from the "data" extra under the title from
 * "name". On save it returns the adapter's checked item as "info". If nothing is checked, it stays
 * open and shows a short toast asking for at least one choice.
 */
package com.garlalin.doctor.activity.tool;

import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.view.View.OnClickListener;
import android.widget.ListView;
import android.widget.Toast;

import com.garlalin.doctor.BaseActivity;
import com.garlalin.doctor.R;
import com.garlalin.doctor.adapter.PickListAdapter;
import com.garlalin.doctor.bean.PickInfo;

import java.util.ArrayList;

public class PicklistsActivity extends BaseActivity {

	private ListView pick_list;
	private PickListAdapter adapter;
	private ArrayList<PickInfo> data;

	@Override
	protected void setCurrentContentView() {
		setContentView(R.layout.picklists_layout);
	}

	@Override
	protected void init(Bundle savedInstanceState) {
		String name = getIntent().getStringExtra("name");
		// Read before initView runs, because initView hands this list straight to the adapter.
		data = getIntent().getParcelableArrayListExtra("data");
		setTitleText(name);
		setTitleLeftBtn(R.string.back, new OnClickListener() {
			@Override
			public void onClick(View v) {
				finish();
			}
		});
		setTitleBtnRight(R.string.save, new OnClickListener() {
			@Override
			public void onClick(View v) {

				PickInfo checked = adapter.getChecked();
				if (checked != null) {
					// This local Intent named data hides the data list field inside the listener;
					// the list is not touched here.
					Intent data = new Intent();
					data.putExtra("info", adapter.getChecked());
					setResult(RESULT_OK, data);
					finish();
				} else {
					Toast.makeText(PicklistsActivity.this, "请至少选择一个",
							Toast.LENGTH_SHORT).show();
				}
			}
		});
		initView();
	}

	private void initView() {
		pick_list = (ListView) findViewById(R.id.pick_list);
		adapter = new PickListAdapter(this);
		adapter.setData(data);
		pick_list.setAdapter(adapter);
	}

}
