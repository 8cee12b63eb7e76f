package com.box.satrizon.iotshomeplus;

import android.app.Activity;
import android.os.Build;
import android.os.Bundle;
import android.os.Environment;
import android.view.View;
import android.widget.TextView;

import java.io.File;

/**
 * Debug page of the app settings: shows how many crash logs CrashLogger has written and deletes
 * them.
 */
public class ActivityUserDebugClear extends Activity {
	private TextView countText;

	/** The folder CrashLogger writes its elog_*.log files to. */
	private File logFolder() {
		String path = Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q ?
			getExternalFilesDir(null).getPath() + File.separator + "ExampleApp" + File.separator + "Log" :
			Environment.getExternalStorageDirectory().getPath() + File.separator + "ExampleApp" + File.separator + "Log";
		return new File(path);
	}

	private void showCount() {
		File[] logs = logFolder().listFiles();
		countText.setText(getString(R.string.act_user_debug_clear_count, logs == null ? 0 : logs.length));
	}

	View.OnClickListener clickListener = new View.OnClickListener() {
		@Override
		public void onClick(View v) {
			switch (v.getId()) {
			case R.id.imgBack_user_debug_clear:
				onBackPressed();
				break;
			case R.id.btnClear_user_debug_clear:
				File[] logs = logFolder().listFiles();
				if (logs != null) {
					for (File log : logs) {
						log.delete();
					}
				}
				showCount();
				break;
			}
		}
	};

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_user_debug_clear);

		countText = (TextView) findViewById(R.id.txtCount_user_debug_clear);
		View back = findViewById(R.id.imgBack_user_debug_clear);
		back.setClickable(true);
		back.setOnClickListener(clickListener);
		findViewById(R.id.btnClear_user_debug_clear).setOnClickListener(clickListener);
		showCount();
	}
}
