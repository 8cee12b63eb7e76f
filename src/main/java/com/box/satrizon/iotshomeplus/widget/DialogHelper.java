package com.box.satrizon.iotshomeplus.widget;

import android.content.Context;

/**
 * The name most screens use for {@link DialogManager}: the same progress and alert dialogs.
 */
public class DialogHelper extends DialogManager {
	public interface OnTimeoutListener extends TimeoutListener {
	}

	public DialogHelper(Context ctx) {
		super(ctx);
	}
}
