/*
 * Shows the photo folders in a grid filled by a FolderAdapter built with this activity, under a
 * header set to the photo string. The cancel button and the back key both just close the screen.
 */
package com.garlalin.doctor.activity;

import android.app.Activity;
import android.os.Bundle;
import android.view.KeyEvent;
import android.view.View;
import android.widget.Button;
import android.widget.GridView;
import android.widget.TextView;

import com.garlalin.doctor.R;
import com.garlalin.doctor.adapter.FolderAdapter;

public class ImageFile extends Activity {
    private Button bt_cancel;
    private FolderAdapter folderAdapter;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_image_file);
        bt_cancel = (Button) findViewById(R.id.cancel);
        bt_cancel.setOnClickListener(new CancelListener());
        GridView gridView = (GridView) findViewById(R.id.fileGridView);
        TextView textView = (TextView) findViewById(R.id.headerTitle);
        textView.setText(R.string.photo);
        folderAdapter = new FolderAdapter(this);
        gridView.setAdapter(folderAdapter);
    }

    private class CancelListener implements View.OnClickListener {
        @Override
        public void onClick(View v) {
            // 关闭Activity
            ImageFile.this.finish();
        }
    }

    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event) {
        // Returns true for every key, so all key events, not only back, are consumed here and
        // never reach the default handling.
        if (keyCode == KeyEvent.KEYCODE_BACK) {
            finish();
        }
        return true;
    }


}
