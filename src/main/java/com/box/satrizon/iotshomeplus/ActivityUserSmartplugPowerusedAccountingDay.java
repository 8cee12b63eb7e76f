/*
 * Picks an accounting day from six fixed values. dayIndex indexes both accountingDays and
 * dayImages, and showDay clamps it and updates the picture. The incoming ACCOUNTING_DAY selects
 * the starting option. OK and Cancel set confirmed and then go through onBackPressed, which builds
 * the result; a plain back press with confirmed still false uses the default behaviour.
 */
package com.box.satrizon.iotshomeplus;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.content.Intent;
import android.content.res.Configuration;
import android.os.Bundle;
import android.view.MotionEvent;
import android.view.View;
import android.widget.ImageView;

// Accounting day picker screen for the smart-plug power-used view. Shows one of the
// accounting-day option images (1st/5th/10th/15th/20th/25th); swiping the image up/down
// steps through the options. OK returns the chosen day; Cancel returns without a day.
public class ActivityUserSmartplugPowerusedAccountingDay extends Activity {
    /**
     * Position of the last ACTION_DOWN, compared at ACTION_UP to find the swipe; only the Y value
     * decides.
     */
    float touchDownX;
    float touchDownY;
    // Index of the displayed accounting day. -1 means cancelled
    int dayIndex = -1;
    /**
     * Parallel to dayImages: the same index gives the day value and its picture, so both arrays
     * must keep the same length and order.
     */
    int[] accountingDays = {
            1,
            5,
            10,
            15,
            20,
            25,
        };
    int[] dayImages = {
            R.drawable.img_day_01,
            R.drawable.img_day_05,
            R.drawable.img_day_10,
            R.drawable.img_day_15,
            R.drawable.img_day_20,
            R.drawable.img_day_25,
        };
    // Set by OK/Cancel; without it back press uses the default behaviour
    boolean confirmed = false;
    private int orientation = -1;
    View.OnClickListener buttonListener = new View.OnClickListener() {
        @Override
        public void onClick(View view) {
            int id = view.getId();
            if (id == R.id.imgCancel_user_smartplug_powerused_accountingday) {
                confirmed = true;
                // Clearing dayIndex makes onBackPressed return RESULT_CANCELED.
                dayIndex = -1;
                onBackPressed();
            }
            else if (id == R.id.imgOK_user_smartplug_powerused_accountingday) {
                confirmed = true;
                onBackPressed();
            }
        }
    };
    @SuppressLint("ClickableViewAccessibility")
    View.OnTouchListener touchListener = new View.OnTouchListener() {
        @Override
        public boolean onTouch(View view, MotionEvent event) {
            float distanceX;
            float distanceY;
            int nextIndex;
            switch(event.getAction()) {
                case MotionEvent.ACTION_DOWN:
                    touchDownX = event.getX();
                    touchDownY = event.getY();
                    break;
                case MotionEvent.ACTION_UP:
                    distanceX = event.getX();
                    distanceY = event.getY();
                    nextIndex = -1;
                    // Swipe through accounting-day options with vertical swipe
                    if ((distanceY - touchDownY) > 10) {
                        // Swiped down
                        nextIndex = dayIndex;
                        // Steps to the earlier day; showDay clamps at the first option, so a
                        // downward swipe on 1 stays on 1.
                        nextIndex--;
                        showDay(nextIndex);
                    }
                    else if ((distanceY - touchDownY) < -10) {
                        // Swiped up
                        nextIndex = dayIndex;
                        // Example: from index 2 (day 10) an upward swipe shows index 3 (day 15);
                        // on 25 it stays at 25.
                        nextIndex++;
                        showDay(nextIndex);
                    }
                    else {
                        // Below the distance threshold (ignore)
                        break;
                    }
                    break;
                default:
                    break;
            }
            // Returning true consumes ACTION_DOWN, which lets the same gesture's ACTION_UP reach
            // this listener.
            return true;
        }
    };
    private boolean resumed;
    ImageView dayImageView;

    /**
     * Clamps the index to 0..5 and stores it. Example: -1 becomes 0 and 6 becomes 5.
     */
    private void showDay(int index) {
        int newIndex;
        if (index < 0)
            newIndex = 0;
        else if (index >= dayImages.length)
            newIndex = dayImages.length - 1;
        else
            newIndex = index;
        dayIndex = newIndex;

        dayImageView.setImageResource(dayImages[newIndex]);
    }

    @Override
    public void onBackPressed() {
        if (!confirmed) {
            super.onBackPressed();
            return;
        }

        Intent intent;
        int resultCode = RESULT_OK;
        if (dayIndex == -1) {
            // Cancelled: no day returned
            resultCode = RESULT_CANCELED;
            intent = new Intent();
        }
        else {
            intent = new Intent();
            // dayIndex is in 0..5 here, since showDay clamps every value it stores and only Cancel
            // sets -1.
            intent.putExtra("ACCOUNTING_DAY", accountingDays[dayIndex]);
        }
        setResult(resultCode, intent);
        finish();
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
        setContentView(R.layout.activity_user_smartplug_powerused_accountingday);

        dayIndex = -1;
        Intent intent = getIntent();
        // A missing extra reads as 0, which matches no option and so falls back to the first one.
        int accountingDay = intent.getIntExtra("ACCOUNTING_DAY", 0);
        for (int i = 0; i < accountingDays.length; ++i) {
            if (accountingDays[i] == accountingDay) {
                dayIndex = i;
            }
        }
        if (dayIndex == -1) {
            // Day not among the options: show the first one
            dayIndex = 0;
        }

        // resumed starts false, so the first onResume only sets it; nothing clears it again, so
        // any later resume closes the screen.
        resumed = false;
        ImageView cancelImageView =
            (ImageView) findViewById(R.id.imgCancel_user_smartplug_powerused_accountingday);
        ImageView okImageView =
            (ImageView) findViewById(R.id.imgOK_user_smartplug_powerused_accountingday);
        dayImageView =
            (ImageView) findViewById(R.id.imgDay_user_smartplug_powerused_accountingday);

        cancelImageView.setClickable(true);
        cancelImageView.setOnClickListener(buttonListener);
        okImageView.setClickable(true);
        okImageView.setOnClickListener(buttonListener);

        dayImageView.setOnTouchListener(touchListener);

        showDay(dayIndex);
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

        if (resumed) {
            // Returning to this screen closes it
            setResult(-77);
            finish();
            return;
        }
        resumed = true;
    }

    @Override
    protected void onStart() {
        super.onStart();
    }
}
