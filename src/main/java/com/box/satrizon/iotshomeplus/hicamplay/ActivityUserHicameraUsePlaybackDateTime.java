/*
 * Lets the user pick a playback start and end date and time, seeded from the launching Intent's
 * extras and handed back to the caller under the same extra keys. Each of the four buttons opens a
 * date or time picker whose callback writes the chosen values into the activity's fields and
 * refreshes that button's label. The confirm image packs all ten fields into a RESULT_OK Intent
 * and finishes, while the back image goes through onBackPressed. A result code of -77 is passed up
 * the stack, and a second onResume without an intervening onActivityResult also finishes with -77.
 */
package com.box.satrizon.iotshomeplus.hicamplay;

import android.app.Activity;
import android.app.DatePickerDialog;
import android.app.TimePickerDialog;
import android.content.Intent;
import android.content.res.Configuration;
import android.os.Bundle;
import android.view.View;
import android.widget.Button;
import android.widget.DatePicker;
import android.widget.ImageView;
import android.widget.TimePicker;

import com.box.satrizon.iotshomeplus.R;

import java.util.Locale;

public class ActivityUserHicameraUsePlaybackDateTime extends Activity
{
    /**
     * Each button shows one of the four values as a label, and tapping it opens the matching
     * picker.
     */
    Button startDateButton, startTimeButton, endDateButton, endTimeButton;

    private int lastOrientation = -1;
    /**
     * Becomes true after the first onResume, so any later resume can be told apart from the first
     * one.
     */
    private boolean wasResumed;
    /**
     * Months are stored 1-based here and in the extras, unlike the 0-based months that the pickers
     * use.
     */
    private int startYear, startMonth, startDay, startHour, startMinute;
    private int endYear, endMonth, endDay, endHour, endMinute;

    @Override
    protected void onCreate( Bundle savedInstanceState ) {
        super.onCreate( savedInstanceState );
        setContentView( R.layout.activity_user_hicamera_use_playback_datetime );

        Intent recvIntent = getIntent();
        // Missing extras fall back to 1900/01/01 00:00 for both the start and end values.
        startYear = recvIntent.getIntExtra( "START_YEAR", 1900 );
        startMonth = recvIntent.getIntExtra( "START_MONTH", 1 );
        startDay = recvIntent.getIntExtra( "START_DAY", 1 );
        startHour = recvIntent.getIntExtra( "START_HOUR", 0 );
        startMinute = recvIntent.getIntExtra( "START_MIN", 0 );
        endYear = recvIntent.getIntExtra( "END_YEAR", 1900 );
        endMonth = recvIntent.getIntExtra( "END_MONTH", 1 );
        endDay = recvIntent.getIntExtra( "END_DAY", 1 );
        endHour = recvIntent.getIntExtra( "END_HOUR", 0 );
        endMinute = recvIntent.getIntExtra( "END_MIN", 0 );

        wasResumed = false;
        startDateButton = (Button) findViewById( R.id.btnStartDate_user_hicamera_use_playback_datetime );
        startTimeButton = (Button) findViewById( R.id.btnStartTime_user_hicamera_use_playback_datetime );
        endDateButton = (Button) findViewById( R.id.btnEndDate_user_hicamera_use_playback_datetime );
        endTimeButton = (Button) findViewById( R.id.btnEndTime_user_hicamera_use_playback_datetime );

        ImageView img_back = (ImageView) findViewById( R.id.imgBack_user_hicamera_use_playback_datetime );
        ImageView img_sure = (ImageView) findViewById( R.id.imgSure_user_hicamera_use_playback_datetime );

        // The labels are filled in once from the Intent values, and after that only the picker
        // callbacks change them.
        updateComponent_startdate();
        updateComponent_starttime();
        updateComponent_enddate();
        updateComponent_endtime();

        img_back.setClickable( true );
        img_back.setOnClickListener( clickListener );
        img_sure.setClickable( true );
        img_sure.setOnClickListener( clickListener );

        startDateButton.setOnClickListener( clickListener );
        startTimeButton.setOnClickListener( clickListener );
        endDateButton.setOnClickListener( clickListener );
        endTimeButton.setOnClickListener( clickListener );
    }

    private void updateComponent_startdate() {
        // Locale.US keeps the digits ASCII, and zero padding gives a fixed width, for example year
        // 2024, month 3 and day 5 become 2024/03/05.
        String btnDate = "開始日期 : " + String.format( Locale.US, "%04d", startYear ) + "/" + String.format( Locale.US, "%02d", startMonth ) + "/" + String.format( Locale.US, "%02d", startDay );
        startDateButton.setText( btnDate );
    }

    private void updateComponent_starttime() {
        String btnTime = "開始時間 : " + String.format( Locale.US, "%02d", startHour ) + ":" + String.format( Locale.US, "%02d", startMinute );
        startTimeButton.setText( btnTime );
    }

    private void updateComponent_enddate() {
        String btnDate = "結束日期 : " + String.format( Locale.US, "%04d", endYear ) + "/" + String.format( Locale.US, "%02d", endMonth ) + "/" + String.format( Locale.US, "%02d", endDay );
        endDateButton.setText( btnDate );
    }

    private void updateComponent_endtime() {
        String btnTime = "結束時間 : " + String.format( Locale.US, "%02d", endHour ) + ":" + String.format( Locale.US, "%02d", endMinute );
        endTimeButton.setText( btnTime );
    }

    /**
     * One listener serves all six views and tells them apart by view id, so any new clickable view
     * needs its own case here.
     */
    View.OnClickListener clickListener = new View.OnClickListener() {
        public void onClick( View view ) {
            DatePickerDialog dateDlg;
            TimePickerDialog timeDlg;

            switch ( view.getId() ) {
                case R.id.btnStartDate_user_hicamera_use_playback_datetime:
                    // The callback only runs when the user confirms the dialog, so cancelling
                    // leaves the fields and the label unchanged.
                    dateDlg = new DatePickerDialog( ActivityUserHicameraUsePlaybackDateTime.this, new DatePickerDialog.OnDateSetListener() {
                        @ Override
                        public void onDateSet( DatePicker view, int year, int monthOfYear, int dayOfMonth ) {
                            startYear = year;
                            // The picker reports months from 0 to 11, so a March pick arrives as 2
                            // and is stored as 3.
                            startMonth = monthOfYear + 1;
                            startDay = dayOfMonth;
                            updateComponent_startdate();
                        }
                    }, startYear, startMonth - 1, startDay );
                    dateDlg.show();
                    break;

                case R.id.btnStartTime_user_hicamera_use_playback_datetime:
                    timeDlg = new TimePickerDialog( ActivityUserHicameraUsePlaybackDateTime.this, new TimePickerDialog.OnTimeSetListener() {
                        @Override
                        public void onTimeSet( TimePicker view, int hourOfDay, int minute ) {
                            startHour = hourOfDay;
                            startMinute = minute;
                            updateComponent_starttime();
                        }
                    }, startHour, startMinute, true );
                    timeDlg.show();
                    break;

                case R.id.btnEndDate_user_hicamera_use_playback_datetime:
                    dateDlg = new DatePickerDialog( ActivityUserHicameraUsePlaybackDateTime.this, new DatePickerDialog.OnDateSetListener() {
                        @ Override
                        public void onDateSet( DatePicker view, int year, int monthOfYear, int dayOfMonth ) {
                            endYear = year;
                            endMonth = monthOfYear + 1;
                            endDay = dayOfMonth;
                            updateComponent_enddate();
                        }
                    }, endYear, endMonth - 1, endDay );
                    dateDlg.show();
                    break;

                case R.id.btnEndTime_user_hicamera_use_playback_datetime:
                    // Works like the start time picker but writes only the end fields, so the
                    // start and end values change independently.
                    timeDlg = new TimePickerDialog( ActivityUserHicameraUsePlaybackDateTime.this, new TimePickerDialog.OnTimeSetListener() {
                        @Override
                        public void onTimeSet( TimePicker view, int hourOfDay, int minute ) {
                            endHour = hourOfDay;
                            endMinute = minute;
                            updateComponent_endtime();
                        }
                    }, endHour, endMinute, true );
                    timeDlg.show();
                    break;

                case R.id.imgBack_user_hicamera_use_playback_datetime:
                    // No result is set on this path, so the caller receives the Activity default
                    // of RESULT_CANCELED.
                    onBackPressed();
                    break;

                case R.id.imgSure_user_hicamera_use_playback_datetime:
                    // The keys match the ones read in onCreate, so the caller can read the result
                    // back the same way it built the request.
                    Intent mIntent = new Intent();

                    mIntent.putExtra( "START_YEAR", startYear );
                    mIntent.putExtra( "START_MONTH", startMonth );
                    mIntent.putExtra( "START_DAY", startDay );
                    mIntent.putExtra( "START_HOUR", startHour );
                    mIntent.putExtra( "START_MIN", startMinute );
                    mIntent.putExtra( "END_YEAR", endYear );
                    mIntent.putExtra( "END_MONTH", endMonth );
                    mIntent.putExtra( "END_DAY", endDay );
                    mIntent.putExtra( "END_HOUR", endHour );
                    mIntent.putExtra( "END_MIN", endMinute );

                    setResult( RESULT_OK, mIntent );
                    finish();
                    break;

                default:
                    break;
            }
        }
    };

    @Override
    public void onConfigurationChanged( Configuration newConfig ) {
        super.onConfigurationChanged( newConfig );
        // Only records the new orientation when it differs, and the field starts at -1 so the
        // first change always gets stored.
        if ( lastOrientation != newConfig.orientation ) {
            lastOrientation = newConfig.orientation;
        }
    }

    @Override
    protected void onActivityResult( int requestCode, int resultCode, Intent data ) {
        super.onActivityResult( requestCode, resultCode, data );
        // A -77 result from a child activity is set as this activity's own result before
        // finishing, which passes it one level further up.
        if ( resultCode == -77 )
        {
            setResult( -77 );
            finish();
        } else {
            // Clearing the flag here lets the onResume that follows a normal return from a child
            // activity go through without finishing.
            wasResumed = false;
        }
    }

    @Override
    protected void onResume() {
        super.onResume();
        // Showing a picker dialog does not pause the activity, so this branch only runs after the
        // activity was really paused and then resumed. The exception is a return that first went
        // through onActivityResult.
        if ( wasResumed ) {
            setResult( -77 );
            finish();
        }
        // Set after the check so that the first resume after onCreate never finishes the activity.
        wasResumed = true;
    }

    /**
     * Only calls through to the superclass, and no state owned by this activity is released here.
     */
    @Override
    protected void onDestroy() {
        super.onDestroy();
    }
}
