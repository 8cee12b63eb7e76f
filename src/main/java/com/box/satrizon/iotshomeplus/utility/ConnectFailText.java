/*
 * Turns a connection error code into a display message. Codes 1 to 5 select a localized string
 * resource. Any other code, or any code when no context is given, yields a fixed failure text with
 * the code written in binary inside parentheses; for example, code 6 gives 110.
 */
package com.box.satrizon.iotshomeplus.utility;

import android.content.Context;

import com.box.satrizon.iotshomeplus.R;

public class ConnectFailText {
    public static String getConnectFailText(Context context, int error_code) {
        String text = "通訊失敗("+Integer.toBinaryString(error_code)+")";
        if (context!=null) {
            switch (error_code) {
                case 1:
                    text = context.getString(R.string.dialog_content_disconnect_nonetwork);
                    break;
                case 2:
                    text = context.getString(R.string.dialog_content_disconnect_noconnect);
                    break;
                case 3:
                    text = context.getString(R.string.dialog_content_disconnect_timeout);
                    break;
                case 4:
                    text = context.getString(R.string.dialog_content_disconnect_notarget);
                    break;
                case 5:
                    text = context.getString(R.string.dialog_content_disconnect_netchange);
                    break;
                default:
                    break;
            }
        }
        return text;
    }
}
