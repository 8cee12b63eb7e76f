/*
 * Debug test screen that reuses the activity_main layout: onCreate labels eight buttons, hides all
 * but the first two, and routes every click to one listener that branches on the view id. Button 1
 * posts a test notification, using the platform builder with a notification channel on Android O
 * and later and NotificationCompat on older releases. Button 2 reads a bitmask of connected
 * network types from NetworkUtils and prints the preferred route, all available routes, the SSID
 * and the IP into infoTextView. Buttons 3 and 4 are hidden; they clear cached device records and
 * print a parsed hexadecimal number.
 */
package com.box.satrizon.iotshomeplus;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.app.Notification;
import android.app.NotificationManager;
import android.content.res.Configuration;
import android.graphics.BitmapFactory;
import android.os.Build;
import android.os.Bundle;
import android.view.View;
import android.widget.Button;
import android.widget.TextView;
import android.widget.Toast;

import androidx.core.app.NotificationCompat;

import com.box.satrizon.netservice.database.CacheRecord;
import com.box.satrizon.netservice.database.IotDeviceDatabase;

import app.util.NetworkUtils;

import java.math.BigInteger;

public class ActivityUserDebugTest extends Activity {
    /**
     * Last orientation seen by onConfigurationChanged; -1 until the first change is reported.
     */
    private int     orientation = -1;
    /**
     * Output area for the network report from button 2; onCreate sets it to "-".
     */
    TextView        infoTextView;
    View.OnClickListener buttonClickListener = new View.OnClickListener() {
        @Override
        @SuppressLint("NewApi")
        public void onClick(View v) {
            String strText = "";
            CacheRecord cacheRecord;


            switch (v.getId()) {
                case R.id.button1:      // 測試推播訊息
                    strText = "(" + getString(R.string.app_name) + ")測試標題";

                    // From Android O on, a notification must name a channel, and the system shows
                    // it only if a channel with that id exists.
                    if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
                        NotificationManager notificationManager = (NotificationManager) getSystemService(NOTIFICATION_SERVICE);
                        Notification.InboxStyle inboxStyle = new Notification.InboxStyle();
                        inboxStyle.setBigContentTitle(strText);
                        inboxStyle.addLine("測試訊息內容");
                        Notification.Builder builder = new Notification.Builder(getApplicationContext(), "com.box.satrizonchannel.notify.normal");
                        builder.setTicker("測試訊息");
                        builder.setContentTitle(strText);
                        builder.setContentText("測試訊息內容");
                        builder.setStyle(inboxStyle);
                        builder.setAutoCancel(true);
                        builder.setSmallIcon(R.drawable.ic_launcher_notify2);
                        builder.setLargeIcon(BitmapFactory.decodeResource(getApplicationContext().getResources(), R.drawable.ic_launcher));
                        // Because the id 12345 is fixed, pressing the button again replaces the
                        // earlier test notification instead of adding a second one.
                        notificationManager.notify(12345, builder.build());

                    } else {
                        NotificationCompat.InboxStyle inboxStyle = new NotificationCompat.InboxStyle();
                        inboxStyle.setBigContentTitle(strText);
                        inboxStyle.addLine("測試訊息內容");
                        NotificationCompat.Builder builder = new NotificationCompat.Builder(getApplicationContext());
                        builder.setTicker("測試訊息");
                        builder.setContentTitle(strText);
                        builder.setContentText("測試訊息內容");
                        builder.setStyle(inboxStyle);
                        builder.setAutoCancel(true);

                        // Before Lollipop no large icon is set, and the full launcher icon is used
                        // as the small icon.
                        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
                            builder.setSmallIcon(R.drawable.ic_launcher_notify2);
                            builder.setLargeIcon(BitmapFactory.decodeResource(getResources(), R.drawable.ic_launcher));
                        } else
                            builder.setSmallIcon(R.drawable.ic_launcher);

                        // Only this pre-O path sets vibration and light defaults; on O and later
                        // those come from the channel settings.
                        builder.setDefaults(Notification.DEFAULT_VIBRATE | Notification.DEFAULT_LIGHTS);
                        NotificationManager notificationManager = (NotificationManager) getSystemService(NOTIFICATION_SERVICE);
                        notificationManager.notify(12345, builder.build());
                    }

                    // The toast is shown after either branch has posted the notification.
                    Toast.makeText(getApplicationContext(), "發送測試訊息", Toast.LENGTH_SHORT).show();
                    break;

                case R.id.button2:      // 手機偵測網路資訊
                    // The code reads these bits as 0x01 WIFI, 0x02 mobile data and 0x04 LAN, with
                    // 0 meaning nothing is connected.
                    int nNetTypeFlag  = NetworkUtils.getConnectedNetworkTypes(getApplicationContext());

                    strText = "(手機連線資訊)\n";

                    String    strNetType = "";
                    // The preferred route is the first match in the order WIFI, LAN, mobile, so
                    // LAN outranks mobile data even though its bit is higher; a nonzero value with
                    // none of these bits, such as 0x08, leaves the route empty.
                    if (nNetTypeFlag == 0)
                        strNetType = "無偵測到連線";
                    else if ((nNetTypeFlag & 0x01) != 0)
                        strNetType = "WIFI";
                    else if ((nNetTypeFlag & 0x04) != 0)
                        strNetType = "LAN";
                    else if ((nNetTypeFlag & 0x02) != 0)
                        strNetType = "行動上網";

                    strText = strText + "優先連線路線 : " + strNetType + "\n";

                    // Every set bit is listed in bit order and joined by " / "; for example, flag
                    // 0x06 gives the preferred route "LAN" and the valid routes "行動上網 / LAN".
                    strNetType = "";
                    if ((nNetTypeFlag & 0x01) != 0)
                        strNetType = strNetType + "WIFI";

                    if ((nNetTypeFlag & 0x02) != 0) {
                        if (!strNetType.equals(""))
                            strNetType = strNetType + " / ";
                        strNetType = strNetType + "行動上網";
                    }

                    if ((nNetTypeFlag & 0x04) != 0) {
                        if (!strNetType.equals(""))
                            strNetType = strNetType + " / ";
                        strNetType = strNetType + "LAN";
                    }

                    strText = strText + "有效路線 : " + strNetType + "\n";
                    strText = strText + "SSID : " + NetworkUtils.getWifiSsid(getApplicationContext()) + "\n";
                    strText = strText + "IP : " + NetworkUtils.getLocalIpAddress(getApplicationContext()) + "\n";

                    infoTextView.setText(strText);
                    break;

                case R.id.button3:      // 清除快取資料
                    IotDeviceDatabase iotDeviceDatabase = new IotDeviceDatabase(getApplicationContext());
                    // A record with uid 0 and both MACs set to -1 is what this button passes to
                    // deleteDevice to clear cached data, and the database is closed right after.
                    cacheRecord = new CacheRecord();
                    cacheRecord.uid = 0;
                    cacheRecord.boxMac = -1;
                    cacheRecord.kitMac = -1;
                    iotDeviceDatabase.deleteDevice(cacheRecord);
                    iotDeviceDatabase.close();
                    Toast.makeText(getApplicationContext(), "清除緩存資料", Toast.LENGTH_SHORT).show();
                    break;

                case R.id.button4:      // 數值轉換測試
                    // BigInteger parses the text as base 16, ignoring leading zeros, and the
                    // decimal result goes to standard output rather than to the screen.
                    BigInteger bigInteger = new BigInteger("0000001AD3", 16);
                    System.out.println(bigInteger);
                    break;
            }
        }
    };

    @Override
    public void onConfigurationChanged(Configuration newConfig) {
        super.onConfigurationChanged(newConfig);

        if (orientation != newConfig.orientation)
            orientation = newConfig.orientation;
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // The activity_main layout is shared with other screens, so it must provide button1 to
        // button8 and textView1.
        setContentView(R.layout.activity_main);

        Button button1 = (Button) findViewById(R.id.button1);
        Button button2 = (Button) findViewById(R.id.button2);
        Button button3 = (Button) findViewById(R.id.button3);
        Button button4 = (Button) findViewById(R.id.button4);
        Button button5 = (Button) findViewById(R.id.button5);
        Button button6 = (Button) findViewById(R.id.button6);
        Button button7 = (Button) findViewById(R.id.button7);
        Button button8 = (Button) findViewById(R.id.button8);
        infoTextView = (TextView) findViewById(R.id.textView1);

        button1.setText("測試推播訊息");
        button2.setText("手機偵測網路資訊");
        button3.setText("清除緩存資料");
        // Buttons 4 to 8 only get the placeholder text "x".
        button4.setText("x");
        button5.setText("x");
        button6.setText("x");
        button7.setText("x");
        button8.setText("x");

        // Hidden buttons keep their listener but cannot be tapped while GONE, so the cache
        // clearing on button3 and the test on button4 are only reachable if they are made visible.
        button3.setVisibility(View.GONE);
        button4.setVisibility(View.GONE);
        button5.setVisibility(View.GONE);
        button6.setVisibility(View.GONE);
        button7.setVisibility(View.GONE);
        button8.setVisibility(View.GONE);

        // All eight buttons share one listener, which tells them apart by view id; ids 5 to 8 have
        // no case and do nothing when clicked.
        button1.setOnClickListener(buttonClickListener);
        button2.setOnClickListener(buttonClickListener);
        button3.setOnClickListener(buttonClickListener);
        button4.setOnClickListener(buttonClickListener);
        button5.setOnClickListener(buttonClickListener);
        button6.setOnClickListener(buttonClickListener);
        button7.setOnClickListener(buttonClickListener);
        button8.setOnClickListener(buttonClickListener);

        infoTextView.setText("-");
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
    }

    @Override
    protected void onPause() {
        super.onPause();
    }

    @Override
    protected void onResume() {
        super.onResume();
    }

    @Override
    protected void onStart() {
        super.onStart();
    }

    @Override
    protected void onStop() {
        super.onStop();
    }
}
