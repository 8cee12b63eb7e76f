package com.box.satrizon.iotshomeplus.test;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.view.View;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.box.satrizon.Native.FFRTSP;
import com.box.satrizon.Native.widget.FFGLRender;
import com.box.satrizon.iotshomeplus.R;

/**
 * Test page: plays the RTSP stream of the ONVIF camera picked in ActivityTestOnvifCamList, from
 * its USER, PASSWORD, IP, PORT and TAIL, the way ActivityUserOnvifCamMedia builds its address.
 */
public class ActivityTestOnvifCamMedia extends Activity {
	private FFGLRender glRender;
	private FFRTSP rtspPlayer;
	private String rtspPath;

	@SuppressLint("HandlerLeak")
	Handler handler = new Handler() {
		@Override
		public void handleMessage(Message msg) {
			if (msg.what == 2) {
				Toast.makeText(getApplicationContext(), getString(R.string.act_test_onvifcam_media_connFail), Toast.LENGTH_SHORT).show();
			}
		}
	};

	Runnable connectRunnable = new Runnable() {
		@Override
		public void run() {
			if (rtspPlayer.start(rtspPath, "4000000") == false) {
				handler.sendEmptyMessage(2);
			}
		}
	};

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_test_onvifcam_media);

		String user = getIntent().getStringExtra("USER");
		String password = getIntent().getStringExtra("PASSWORD");
		String host = getIntent().getStringExtra("IP") + ":" + String.valueOf(getIntent().getExtras().get("PORT"));
		String tail = getIntent().getStringExtra("TAIL");
		if (user == null || user.equals("") || password == null || password.equals("")) {
			rtspPath = "rtsp://" + host + "/" + tail;
		} else {
			rtspPath = "rtsp://" + user + ":" + password + "@" + host + "/" + tail;
		}
		((TextView) findViewById(R.id.txtUrl_test_onvifcam_media)).setText(host + "/" + tail);

		View back = findViewById(R.id.imgBack_test_onvifcam_media);
		back.setClickable(true);
		back.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				onBackPressed();
			}
		});

		glRender = new FFGLRender();
		rtspPlayer = new FFRTSP(glRender, null, 0);
		glRender.createRender(getApplicationContext());
		((LinearLayout) findViewById(R.id.llayoutVideo_test_onvifcam_media)).addView(glRender.getView());
	}

	@Override
	protected void onResume() {
		super.onResume();
		glRender.requestFresh();
		new Thread(connectRunnable).start();
	}

	@Override
	protected void onPause() {
		super.onPause();
		if (rtspPlayer.isStart()) {
			rtspPlayer.stop();
		}
	}
}
