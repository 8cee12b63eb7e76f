package com.box.satrizon.iotshomeplus.widget;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Build;

import java.io.Serializable;

/**
 * Shows the push messages that arrive while a screen is in front (Receive_FCMMessage hands each
 * one on with ACTION) as an alert on that screen; the system notification is posted as well.
 * Made with the activity, registered in onResume and unregistered in onPause. A screen made for
 * one or more devices (DeviceRecord or DeviceRecord[]) leaves pushes to the notification while
 * it holds its own connection, unless setActive(true) asks for them on the screen too.
 */
public class Receive_Foreground extends BroadcastReceiver {
	public static final String ACTION = "com.box.satrizon.iotshomeplus.FOREGROUND_MESSAGE";

	private Context context;
	private Serializable devices;
	private boolean active;
	private boolean registered = false;
	private DialogHelper dialog;

	public Receive_Foreground(Context ctx) {
		this(ctx, null, false);
	}

	public Receive_Foreground(Context ctx, Serializable devices) {
		this(ctx, devices, false);
	}

	public Receive_Foreground(Context ctx, Serializable devices, boolean active) {
		this.context = ctx;
		this.devices = devices;
		this.active = active;
		dialog = new DialogHelper(ctx);
		dialog.setPositiveListener(new DialogInterface.OnClickListener() {
			@Override
			public void onClick(DialogInterface d, int which) {
				dialog.dismissAlert();
			}
		});
	}

	public void setActive(boolean active) {
		this.active = active;
	}

	public boolean isRegistered() {
		return registered;
	}

	public void register() {
		if (registered) {
			return;
		}
		IntentFilter filter = new IntentFilter(ACTION);
		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU) {
			context.registerReceiver(this, filter, Context.RECEIVER_NOT_EXPORTED);
		} else {
			context.registerReceiver(this, filter);
		}
		registered = true;
	}

	public void unregister() {
		if (!registered) {
			return;
		}
		registered = false;
		try {
			context.unregisterReceiver(this);
		} catch (IllegalArgumentException e) {
			e.printStackTrace();
		}
		dialog.dismissAlert();
	}

	// The same two jobs under the other names the screens call them by.
	public void start() { register(); }
	public void attach() { register(); }
	public void resume() { register(); }
	public void a() { register(); }
	public void stop() { unregister(); }
	public void detach() { unregister(); }
	public void pause() { unregister(); }
	public void b() { unregister(); }
	public void setEnabled(boolean active) { setActive(active); }
	public void setGuardEnabled(boolean active) { setActive(active); }

	@Override
	public void onReceive(Context ctx, Intent intent) {
		if (!registered || (devices != null && !active)) {
			return;
		}
		String title = intent.getStringExtra("TITLE");
		String body = intent.getStringExtra("BODY");
		dialog.showAlert(false, title, body == null ? "" : body);
	}
}
