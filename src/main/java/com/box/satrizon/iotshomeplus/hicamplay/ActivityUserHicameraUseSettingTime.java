/*
 * Lets the user view and change a camera's time zone, and set the camera's clock to the phone's
 * time. On resume it asks the shared HiCamera for its time zone and its current time. It uses the
 * extended, string-keyed form when the camera reports command 16740, and the numeric form
 * otherwise. sessionCallback stores each reply in a field and posts a code to messageHandler,
 * which updates the views. The picker screen (request 42) returns a row index into
 * selectedZoneIndex, and sendTimeZone turns that row into a set command. selectedZoneIndex indexes
 * both the label arrays here and the matching HiDefaultData table, so the two must stay
 * row-aligned.
 */
package com.box.satrizon.iotshomeplus.hicamplay;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.res.Configuration;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.view.View;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.ToggleButton;

import com.box.satrizon.iotshomeplus.R;
import com.box.satrizon.iotshomeplus.utility.HiCamManager;
import com.box.satrizon.iotshomeplus.widget.DialogHelper;
import com.velrevia.callback.ICameraIOSessionCallback;
import com.velrevia.content.VelreViaDefines;
import com.velrevia.control.HiCamera;
import com.velrevia.system.HiDefaultData;

import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.Date;
import java.util.Locale;
import java.util.TimeZone;

public class ActivityUserHicameraUseSettingTime extends Activity {
    TextView timeZoneText;
    TextView timeText;
    LinearLayout daylightLayout;
    ToggleButton daylightToggle;

    private HiCamera camera;
    private VelreViaDefines.HI_P2P_S_TIME_ZONE       timeZone;
    private VelreViaDefines.HI_P2P_S_TIME_ZONE_EXT   timeZoneExt;
    private VelreViaDefines.HI_P2P_S_TIME_PARAM      timeParam;
    private DialogHelper dialogHelper;

    private boolean     useExtTimeZone; // true: TimeZone_ext
    /**
     * Set on the first onResume and cleared by onActivityResult; if onResume finds it still set,
     * the activity finishes with result -77.
     */
    private boolean     resumed;

    /**
     * Row chosen in the active table, either from a device reply or from the picker; -1 means
     * none, and sendTimeZone then sends nothing.
     */
    private int         selectedZoneIndex = -1;

    /**
     * Set once a picker result arrives and never cleared here, so later resumes skip re-reading
     * the device and the user's pick is not overwritten by a device reply.
     */
    private boolean     returnedFromPicker = false;
    private int lastOrientation = -1;

    /**
     * Labels for the numeric time zone path, read at the same index as HiDefaultData.TimeZoneField
     * rows and also handed to the picker as its list.
     */
    private static final String[] gmtZoneLabels = {           //Time zone full information
            "GMT-11 中途島;薩摩亞群島;",
            "GMT-10 夏威夷;",
            "GMT-9 阿拉斯加;",
            "GMT-8 太平洋時間(美國和加拿大);",
            "GMT-7 山地時間(美國和加拿大);",
            "GMT-6 中部時間(美國和加拿大);",
            "GMT-5 東部時間(美國和加拿大);波哥大;利馬;",
            "GMT-4 大西洋時間(加拿大);聖地亞哥;拉巴斯;",
            "GMT-3 巴西利亞;布宜諾斯艾利斯;",
            "GMT-2 中大西洋;",
            "GMT-1 亞速爾群島;佛得角群島;",
            "GMT 0 格林威治標准時間：倫敦;里斯本;卡薩布蘭卡;",
            "GMT+1 巴黎;柏林;羅馬;馬德里;",
            "GMT+2 雅典;耶路撒冷;開羅;赫爾辛基;",
            "GMT+3 莫斯科;內羅比;利雅得",
            "GMT+4 巴庫;第比利斯;阿布紮比;馬斯喀特;",
            "GMT+5 新德里;伊斯蘭堡;卡拉奇;",
            "GMT+6 達喀爾;阿拉木圖;新西伯利亞;阿斯塔納;",
            "GMT+7 曼穀;河內;雅加達;",
            "GMT+8 北京;新加坡;香港;台北;",
            "GMT+9 首爾;雅庫茨克;東京;",
            "GMT+10 關島;墨爾本;悉尼;",
            "GMT+11 所羅門群島;新喀里多尼亞;馬加丹",
            "GMT+12 惠靈頓;斐濟;奧克蘭"};

    /**
     * Labels for the extended path, read at the same index as HiDefaultData.TimeZoneField1 rows
     * and shown after that row's column-1 text.
     */
    private static final String[] zoneCityNames = {           //City labels for the extended time zone list
            "國際日期變更線西12區",
            "中途島，薩摩亞群島",
            "夏威夷",
            "阿拉斯加",
            "太平洋時間（美國和加拿大）",
            "奇瓦瓦，拉巴斯，馬薩特蘭",
            "山地時間（美國和加拿大）",
            "亞利桑那",
            "薩斯喀徹溫",
            "瓜達拉哈拉，墨西哥城，蒙特雷",
            "中部時間 (美國和加拿大)",
            "哥斯達黎加",
            "印第安納州",
            "東部時間 (美國和加拿大)",
            "波哥大，利馬，基多",
            "加拉加斯",
            "聖地亞哥",
            "大西洋時間 (加拿大)",
            "紐芬蘭",
            "蒙得維的亞",
            "布宜諾斯艾利斯",
            "聖保羅",
            "中大西洋",
            "佛得角群島",
            "亞速爾群島",
            "格林威治標准時間：都柏林，倫敦，里斯本",
            "卡薩布蘭卡",
            "阿姆斯特丹，巴黎，柏林，羅馬，馬德里，斯多哥爾摩",
            "貝爾格萊德，布拉迪斯拉發，布達佩斯，盧布爾雅那",
            "布魯塞爾，哥本哈根，馬德里，巴黎",
            "薩拉熱窩，斯科普里，華沙，薩格勒布",
            "中非西部",
            "安曼",
            "雅典，布加勒斯特，伊斯坦布爾",
            "開羅",
            "哈拉雷，比勒陀利亞",
            "赫爾辛基，基輔，里加，索菲亞，塔林，維爾紐斯",
            "耶路撒冷",
            "巴格達",
            "科威特，利雅得",
            "莫斯科",
            "內羅畢",
            "德黑蘭",
            "阿布紮比，馬斯喀特",
            "巴庫",
            "喀布爾",
            "葉卡捷琳堡",
            "伊斯蘭堡，卡拉奇",
            "加爾各答，孟買，馬德拉斯，新德里",
            "加德滿都",
            "新西伯利亞",
            "達卡",
            "阿斯塔納",
            "仰光",
            "曼穀，河內，雅加達",
            "克拉斯諾亞爾斯克",
            "北京，重慶，香港特別行政區，烏魯木齊",
            "伊爾庫茲克",
            "吉隆坡，新加坡",
            "珀斯",
            "台北",
            "大阪，劄幌，東京",
            "首爾",
            "雅庫茲克",
            "阿德萊德",
            "布里斯班",
            "堪培拉，墨爾本，悉尼",
            "關島，莫爾茲比港",
            "霍巴特",
            "符拉迪沃斯托克",
            "馬加達",
            "奧克蘭，惠靈頓",
            "斐濟",
            "努庫阿洛法"};

    /**
     * Each branch only stores the parsed struct or issues a follow-up command, then posts a code
     * to messageHandler, which does all the view work.
     */
    ICameraIOSessionCallback sessionCallback = new ICameraIOSessionCallback() {
        @Override
        public void receiveSessionState(HiCamera hiCamera, int state) {

        }

        @Override
        public void receiveIOCtrlData(HiCamera hiCamera, int type, byte[] bytes, int size) {
            switch (type){
                case 16740: //Time Zone ext
                    // Extended replies shorter than 36 bytes are dropped, so no message is posted
                    // and the label keeps its previous text.
                    if(bytes == null || bytes.length < 36) break;
                    timeZoneExt = new VelreViaDefines.HI_P2P_S_TIME_ZONE_EXT(bytes);
                    messageHandler.sendEmptyMessage(3);
                    break;
                case 16741: //Time Zone ext set
                    // After a zone set is acknowledged, command 37121 is sent with an empty
                    // payload and code 4 shows the restart notice; the 28950 branch below does the
                    // same for the numeric form.
                    camera.sendIOCtrl(37121, new byte[0]);
                    messageHandler.sendEmptyMessage(4);
                    break;
                case 28936:  //Time params set
                    messageHandler.sendEmptyMessage(5);
                    break;
                case 28935:  //Time params
                    // Reply to the time query sent from onResume and again after syncDeviceTime.
                    timeParam = new VelreViaDefines.HI_P2P_S_TIME_PARAM(bytes);
                    messageHandler.sendEmptyMessage(1);
                    break;
                case 28951:    //Time Zone
                    timeZone = new VelreViaDefines.HI_P2P_S_TIME_ZONE(bytes);
                    messageHandler.sendEmptyMessage(2);
                    break;
                case 28950:    //Time Zone set
                    camera.sendIOCtrl(37121, new byte[0]);
                    messageHandler.sendEmptyMessage(4);
                    break;
            }
        }
    };

    /**
     * Decodes dest with the platform charset, keeps only its first source.length() characters and
     * compares them to source ignoring case, so a device string matches any table key it starts
     * with.
     */
    private boolean isEqual(byte[] dest, String source) {
        String buff = new String(dest);
        buff = buff.substring(0, source.length());
        if (buff.equalsIgnoreCase(source))  return true;
        else	return false;
    }

    /**
     * Bound to the thread that builds the activity, so view updates caused by device replies run
     * there instead of inside the callback.
     */
    @SuppressLint("HandlerLeak")
    Handler messageHandler = new Handler() {
        @Override
        public void handleMessage(Message message) {
            switch (message.what) {
                case 1: //Time params
                    if (timeParam != null) {
                        // Fields are joined without zero padding; the lenient parse below accepts
                        // that, so a month of 3 and a minute of 7 show as 03 and 07 after
                        // re-formatting.
                        StringBuffer dateTime = new StringBuffer().append("" + timeParam.u32Year + "-" +
                                "" + timeParam.u32Month + "-" + "" + timeParam.u32Day + " " +
                                "" + timeParam.u32Hour + ":" + "" + timeParam.u32Minute +
                                ":" + "" + timeParam.u32Second);
                        SimpleDateFormat formatter1 = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss", Locale.US);
                        // Starts as the phone's current time, which is what gets shown if parsing
                        // fails.
                        Date dstdate = new Date();
                        try {//将String转成Date类
                            dstdate = formatter1.parse(dateTime.toString());
                        } catch (ParseException e) {
                        }
                        timeText.setText(formatter1.format(dstdate));
                    }
                    break;
                case 2: //Time Zone
                    if (timeZone == null)   break;
                    selectedZoneIndex = -1;
                    // Linear search for the row whose column 0 equals the device's numeric zone;
                    // column 1 of that row decides whether the daylight row is shown.
                    for(int i=0; i< HiDefaultData.TimeZoneField.length; i++){
                        if(HiDefaultData.TimeZoneField[i][0] == timeZone.s32TimeZone){
                            selectedZoneIndex = i;
                            break;
                        }
                    }
                    // With no match only the label changes; the daylight row visibility and the
                    // toggle keep their previous state.
                    if (selectedZoneIndex == -1) { //not found
                        timeZoneText.setText("NONE");
                    } else {
                        timeZoneText.setText(gmtZoneLabels[selectedZoneIndex]);
                        daylightLayout.setVisibility(HiDefaultData.TimeZoneField[selectedZoneIndex][1] == 1 ? View.VISIBLE : View.GONE);
                        daylightToggle.setChecked(timeZone.u32DstMode == 1 ? true : false);
                    }
                    break;
                case 3: //Time Zone ext
                    if(timeZoneExt == null) break;
                    selectedZoneIndex = -1;
                    // Same search by string key through TimeZoneField1, using the prefix match of
                    // isEqual; a column 2 equal to "1" shows the daylight row.
                    for(int i=0; i< HiDefaultData.TimeZoneField1.length; i++){
                        if (isEqual(timeZoneExt.sTimeZone, HiDefaultData.TimeZoneField1[i][0])){
                            selectedZoneIndex = i;
                            break;
                        }
                    }
                    if (selectedZoneIndex == -1) { //not found
                        timeZoneText.setText("NONE");
                    } else {
                        timeZoneText.setText(HiDefaultData.TimeZoneField1[selectedZoneIndex][1] + " " + zoneCityNames[selectedZoneIndex]);
                        daylightLayout.setVisibility("1".equals(HiDefaultData.TimeZoneField1[selectedZoneIndex][2]) ? View.VISIBLE : View.GONE );
                        daylightToggle.setChecked(timeZoneExt.u32DstMode == 1 ? true : false);
                    }
                    break;
                case 4: //set done
                    dialogHelper.dismissProgress();
                    // Dismissing this notice through exitClickListener closes the screen with
                    // result -77.
                    dialogHelper.setNegativeListener(exitClickListener);
                    dialogHelper.showAlert(false, "訊息", "設定此項目後 裝置必須重新啟動 請等到裝置重啟後再行連線");
                    break;
                case 5: //Time set done
                    // Closes the spinner shown by the set-time button; the read-back time arrives
                    // separately as code 1.
                    dialogHelper.dismissProgress();
                    break;
            }
        }
    };

    /**
     * Builds a set command from selectedZoneIndex and the toggle (1 when checked, 0 otherwise) for
     * whichever protocol onResume chose.
     */
    private void sendTimeZone() {
        int daylight = daylightToggle.isChecked() ? 1 : 0;
        if(useExtTimeZone){
            if(selectedZoneIndex >= 0){
                byte b[] = HiDefaultData.TimeZoneField1[selectedZoneIndex][0].getBytes();
                // Keys over 32 bytes are not sent; the timed spinner started by the caller then
                // simply runs out.
                if(b.length <= 32)
                    camera.sendIOCtrl(16741, VelreViaDefines.HI_P2P_S_TIME_ZONE_EXT.parseContent(b, daylight));
            }
        }else if(selectedZoneIndex >= 0){
            // Column 0 of the numeric table is sent as the zone value, after a leading 0 argument.
            int seconds = HiDefaultData.TimeZoneField[selectedZoneIndex][0];
            camera.sendIOCtrl(28950,
                    VelreViaDefines.HI_P2P_S_TIME_ZONE.parseContent(0, seconds, daylight));
        }
    }

    //Synchronize time to device: time params parse content
    private void syncDeviceTime() {
        // Reads the phone's local time; Calendar.MONTH is zero-based, so March (2) is sent as 3.
        Calendar calendar = Calendar.getInstance(TimeZone.getDefault());
        calendar.setTimeInMillis(System.currentTimeMillis());
        camera.sendIOCtrl(28936,
                VelreViaDefines.HI_P2P_S_TIME_PARAM.parseContent(calendar.get(Calendar.YEAR), 
                calendar.get(Calendar.MONTH) + 1, calendar.get(Calendar.DAY_OF_MONTH),
                calendar.get(Calendar.HOUR_OF_DAY), calendar.get(Calendar.MINUTE),
                calendar.get(Calendar.SECOND)));
        // Requests the time back, so that code 1 refreshes the label with what the device now
        // holds.
        camera.sendIOCtrl(28935, new byte[0]);
    }

    //Result of selecting time zone
    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);

        // Clearing resumed lets the onResume that follows this callback proceed instead of
        // finishing.
        resumed = false;

        returnedFromPicker = true;

        // Result codes at or below -77 from a child screen are passed up and close this screen
        // too, so the whole chain unwinds.
        if(resultCode <= -77){
            setResult(resultCode);
            finish();
            return;
        }

        switch(requestCode) {
            case 42:
                if(resultCode == RESULT_OK){
                    if(data == null) break;
                    // A missing POS falls back to row 0; the label and daylight row are redrawn
                    // from the same table the picker listed, and the toggle is reset to off.
                    selectedZoneIndex = data.getIntExtra("POS", 0);
                    if(useExtTimeZone){
                        timeZoneText.setText(HiDefaultData.TimeZoneField1[selectedZoneIndex][1] + " " + zoneCityNames[selectedZoneIndex]);
                        daylightLayout.setVisibility("1".equals(HiDefaultData.TimeZoneField1[selectedZoneIndex][2]) ? View.VISIBLE : View.GONE );
                    }else {
                        timeZoneText.setText(gmtZoneLabels[selectedZoneIndex]);
                        daylightLayout.setVisibility(HiDefaultData.TimeZoneField[selectedZoneIndex][1] == 1 ? View.VISIBLE : View.GONE);
                    }
                    daylightToggle.setChecked(false);
                }
                break;
        }
    }

    View.OnClickListener viewClickListener = new View.OnClickListener() {
        @Override
        public void onClick(View view) {
            switch (view.getId()){
                case R.id.imgBack_user_hicamera_use_setting_time:
                    onBackPressed();
                    break;
                case R.id.llayoutTimeZone_user_hicamera_use_setting_time:
                    // The picker gets the protocol flag under "boolean" and the matching label
                    // array under "stringarray", and its chosen row is read back as POS.
                    Intent intent = new Intent(ActivityUserHicameraUseSettingTime.this, ActivityUserHicameraUseSettingTime_timezone.class);
                    intent.putExtra("boolean", useExtTimeZone);
                    if (useExtTimeZone)
                        intent.putExtra("stringarray", zoneCityNames);
                    else    intent.putExtra("stringarray", gmtZoneLabels);
                    startActivityForResult(intent, 42);
                    break;
                case R.id.llayoutSetTimeZone_user_hicamera_use_setting_time:
                    sendTimeZone();
                    // The spinner is dismissed by reply code 4 or 5, or after 5000 ms if neither
                    // arrives.
                    dialogHelper.showSpinnerTimed(5000L);
                    break;
                case R.id.llayoutSetTime_user_hicamera_use_setting_time:
                    syncDeviceTime();
                    dialogHelper.showSpinnerTimed(5000L);
                    break;
            }
        }
    };

    DialogInterface.OnClickListener exitClickListener = new DialogInterface.OnClickListener() {
        @Override
        public void onClick(DialogInterface dialog, int which) {
            // -77 is the same value that this screen's own onActivityResult treats as a signal to
            // close.
            setResult(-77);
            finish();
        }
    };

    @Override
    public void onConfigurationChanged(Configuration newConfig) {
        super.onConfigurationChanged(newConfig);
        int orientation = newConfig.orientation;
        if (lastOrientation != orientation) {
            lastOrientation = orientation;
        }
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_user_hicamera_use_setting_time);

        // Uses the camera held by HiCamManager; it must already be set, since it is dereferenced
        // at once.
        camera = HiCamManager.getInstance().camera;
        // Registered here and again in onResume; onPause unregisters it, so replies that arrive
        // while paused are not handled.
        camera.registerIOSessionListener(sessionCallback);

        dialogHelper = new DialogHelper(this);

        timeZoneText = (TextView) findViewById(R.id.txtTimeZone_user_hicamera_use_setting_time);
        timeText = (TextView) findViewById(R.id.txtTime_user_hicamera_use_setting_time);
        daylightLayout = (LinearLayout) findViewById(R.id.llayoutDaylight_user_hicamera_use_setting_time);
        daylightToggle = (ToggleButton) findViewById(R.id.tbtnDaylight_user_hicamera_use_setting_time);

        LinearLayout llayoutTimeZone = (LinearLayout) findViewById(R.id.llayoutTimeZone_user_hicamera_use_setting_time);
        LinearLayout llayoutSetTimeZone = (LinearLayout) findViewById(R.id.llayoutSetTimeZone_user_hicamera_use_setting_time);
        LinearLayout llayoutSetTime = (LinearLayout) findViewById(R.id.llayoutSetTime_user_hicamera_use_setting_time);
        ImageView imgBack = (ImageView) findViewById(R.id.imgBack_user_hicamera_use_setting_time);

        resumed = false;

        llayoutTimeZone.setClickable(true);
        llayoutTimeZone.setOnClickListener(viewClickListener);
        llayoutSetTimeZone.setClickable(true);
        llayoutSetTimeZone.setOnClickListener(viewClickListener);
        llayoutSetTime.setClickable(true);
        llayoutSetTime.setOnClickListener(viewClickListener);
        imgBack.setClickable(true);
        imgBack.setOnClickListener(viewClickListener);
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        dialogHelper.dismissAlert();
    }

    @Override
    public void onPause() {
        super.onPause();
        dialogHelper.dismissProgress();
        if(camera != null)
            camera.unregisterIOSessionListener(sessionCallback);
    }

    @Override
    protected void onResume() {
        super.onResume();
        // A second resume without a picker result in between, such as returning from the
        // background, ends the screen with -77.
        if(resumed){
            setResult(-77);
            finish();
            return;
        }
        resumed = true;
        camera.registerIOSessionListener(sessionCallback);
        if(!returnedFromPicker) {
            // The capability check picks the extended or the numeric time zone protocol; that
            // choice stays fixed for later picker results and sends.
            useExtTimeZone = camera.getCommandFunction(16740);
            if (useExtTimeZone)
                camera.sendIOCtrl(16740, new byte[0]);
            else
                camera.sendIOCtrl(28951, new byte[0]);
            // The time is requested on both paths; the replies fill the labels through codes 1 to
            // 3.
            camera.sendIOCtrl(28935, new byte[0]);
        }
    }
}
