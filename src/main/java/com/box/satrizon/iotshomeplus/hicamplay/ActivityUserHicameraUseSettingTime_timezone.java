/*
 * Shows a list of time zone names passed in by the caller and returns the tapped row's index as
 * extra "POS" with RESULT_OK. When the "boolean" extra is true, each row is prefixed with column 1
 * of the matching HiDefaultData.TimeZoneField1 row. The resultPending flag follows the same -77
 * convention as the IP settings screen, so a -77 from a child screen closes this one too.
 */
package com.box.satrizon.iotshomeplus.hicamplay;

import android.app.Activity;
import android.content.Intent;
import android.content.res.Configuration;
import android.graphics.drawable.ColorDrawable;
import android.os.Bundle;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;

import com.box.satrizon.iotshomeplus.R;
import com.velrevia.system.HiDefaultData;

import java.util.ArrayList;
import java.util.Arrays;

public class ActivityUserHicameraUseSettingTime_timezone extends Activity {
    private ArrayAdapter<String> adapter;
    private ListView listView;
    private ArrayList<String> items;

    private String[] timezoneNames;
    private boolean showOffset;

    private int orientation = -1;
    /**
     * Set by the first onResume; a later resume while it is still set ends the activity with -77
     * unless onActivityResult cleared it first.
     */
    private boolean resultPending;

    View.OnClickListener backClickListener = new View.OnClickListener() {
        @Override
        public void onClick(View v) {
            switch (v.getId()){
                case R.id.imgBack_user_common_list:
                    onBackPressed();
                    break;
            }
        }
    };

    AdapterView.OnItemClickListener itemClickListener = new AdapterView.OnItemClickListener() {
        @Override
        public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
            /*
            取得點選的值
             */
            Intent intent = new Intent();
            // The position indexes timezoneNames directly, because items is built in the same
            // order with exactly one row per name.
            intent.putExtra("POS", position);
            setResult(RESULT_OK, intent);
            finish();
        }

    };

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        // Only exactly -77 is forwarded to the caller; any other code just clears resultPending so
        // the list stays open on the next resume.
        if(resultCode == -77){
            setResult(-77);
            finish();
        }
        else
            resultPending = false;
    }

    @Override
    public void onBackPressed() {
        super.onBackPressed();
    }

    @Override
    public void onConfigurationChanged(Configuration newConfig) {
        super.onConfigurationChanged(newConfig);
        if (orientation != newConfig.orientation) {
            orientation = newConfig.orientation;
        }
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_user_common_list);
        Intent intent = getIntent();
        // The caller must supply "stringarray"; "boolean" defaults to false, which lists the names
        // alone without offsets.
        timezoneNames = intent.getStringArrayExtra("stringarray");
        showOffset = intent.getBooleanExtra("boolean", false);
        TextView txtTitle = (TextView) findViewById(R.id.txtTitle_user_common_list);
        ImageView imgBack = (ImageView) findViewById(R.id.imgBack_user_common_list);
        ImageView imgTool2 = (ImageView) findViewById(R.id.imgTool2_user_common_list);
        ImageView imgTool3 = (ImageView) findViewById(R.id.imgTool3_user_common_list);
        listView = (ListView) findViewById(R.id.listviewMain_user_common_list);

        txtTitle.setText("選擇時區");
        imgTool2.setVisibility(View.INVISIBLE);
        imgTool3.setVisibility(View.INVISIBLE);
        listView.setDivider(new ColorDrawable(0xffffffff));
        listView.setDividerHeight(1);

        // 初始化陣列
        if(showOffset){

            // Row i takes its prefix from TimeZoneField1[i][1], so that table needs at least as
            // many rows as there are names; with three names, rows 0 to 2 are read and joined to
            // each name with a space.
            String timezones[] = new String[timezoneNames.length];
            for(int i = 0; i < timezoneNames.length; i++) {
                timezones[i] = HiDefaultData.TimeZoneField1[i][1]+" "+timezoneNames[i];
            }

            items = new ArrayList<>(Arrays.asList(timezones));
        }
        else {
            items = new ArrayList<>(Arrays.asList(timezoneNames));
        }

        adapter = new ArrayAdapter<>(this, android.R.layout.simple_list_item_1, items);
        listView.setAdapter(adapter);
        listView.setOnItemClickListener(itemClickListener);
        imgBack.setClickable(true);
        imgBack.setOnClickListener(backClickListener);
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
        if(resultPending) {
            setResult(-77);
            finish();
        }
        else {
            resultPending = true;
        }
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
