/*
 * Shows the address list: a titled screen whose back button closes it, with a contact list
 * fragment placed in its content container during init.
 */
package com.garlalin.doctor.activity;

import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.FragmentTransaction;
import android.view.View;
import android.widget.Button;
import android.widget.TextView;

import com.garlalin.doctor.BaseActivity;
import com.garlalin.doctor.R;
import com.garlalin.doctor.easeui.ContactListFragment;

public class ContactListActivity extends BaseActivity{
	private Button left_btn;
	private TextView title_text;
	private View title_layout;
	private Fragment fragment_contact_list;
	@Override
	protected void setCurrentContentView() {
		this.setContentView(R.layout.activity_contact_list);

	}

	@Override
	protected void init(Bundle savedInstanceState) {
		
		View.OnClickListener leftListener = new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				ContactListActivity.this.finish();
				
			}
		};
		// The left title button only finishes this activity.
		setTitleLeftBtn(R.string.back, leftListener);
		setTitleText(R.string.address_list);
		setDefaultFragment();
				
	}

    //设置默认的Fragment
    private void setDefaultFragment()
    {
    	// Puts a new ContactListFragment into id_fragment_content unless one was restored there.
    	// commit() is asynchronous, so the fragment is attached after init returns.
        FragmentManager fm = getSupportFragmentManager();
        // When the activity is recreated, the fragment manager can already hold a restored
        // fragment in the container; reusing it keeps a second list from being added on top of the
        // first.
        Fragment existing = fm.findFragmentById(R.id.id_fragment_content);
        if (existing != null) {
        	fragment_contact_list = existing;
        	return;
        }
    	fragment_contact_list = new ContactListFragment();
        FragmentTransaction transaction = fm.beginTransaction();
        transaction.add(R.id.id_fragment_content, fragment_contact_list);
        transaction.commit();
    }
}
