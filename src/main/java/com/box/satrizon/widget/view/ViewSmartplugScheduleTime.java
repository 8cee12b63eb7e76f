/*
 * Shows one day of a 168-byte schedule as 24 hour rows by 6 slot columns, where each byte holds
 * one hour's slots as bits 0 to 5, and lets taps toggle those bits in place. The day shown is the
 * week field, set through setWeek, which selects bytes week*24 to week*24+23; the array is indexed
 * day*24+hour with no rotation. Each draw paints the grid, then rebuilds Slot rectangles from the
 * set bits. Each tap maps the point to a slot, flips its bit and redraws. The width is divided
 * into 8 units and the height into 25, recomputed on every draw and tap.
 */
package com.box.satrizon.widget.view;

import android.annotation.SuppressLint;
import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.Rect;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.view.View;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Locale;

/**
 * Custom view schedule time
 */

public class ViewSmartplugScheduleTime extends View implements View.OnClickListener {
    private Paint paint = new Paint(Paint.ANTI_ALIAS_FLAG);

    /**
     * One tappable cell: week is the day shown, hour the row, slot both the bit index and the
     * column, and bounds its rectangle in view pixels.
     */
    public class Slot {
        int week;
        int hour;
        int slot;      // 0~5

        Rect bounds;
    }

    /**
     * 168 bytes indexed day*24+hour. Bit k of a byte marks slot k of that hour; bits 6 and 7 are
     * neither drawn nor toggled here.
     */
    private byte[] schedule;
    /**
     * Day index, expected to be 0 to 6; any other value makes the view draw no slots and ignore
     * taps.
     */
    private int week;
    private int script;

    // Constructor
    public ViewSmartplugScheduleTime(Context context, AttributeSet attrs) {
        super(context, attrs);

        // add on click
        this.setClickable(true);
        this.setSoundEffectsEnabled(true);

        // initialize schedule array
        this.schedule = new byte[168];
        this.week = 0;
        this.script = 0;
    }

    public ViewSmartplugScheduleTime(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);

        // add on click
        this.setClickable(true);
        this.setSoundEffectsEnabled(true);

        // initialize schedule array
        this.schedule = new byte[168];
        this.week = 0;
    }

    /**
     * Maps a touch point to a Slot. It returns null for the left margin and label column (x up to
     * 1.5 units), the header row (y up to one row), and points past the sixth column or 24th row.
     */
    private Slot findSlot(float x, float y) {
        float cellWidth = (float)getWidth() / 8f;
        float cellHeight = (float)getHeight() / 25f;

        // handle the found cells
        // find adjusted coordinate

        if (x <= cellWidth + (cellWidth / 2))
            return null;

        if (y <= cellHeight)
            return null;

        // get the item here
        Slot slot = new Slot();

        slot.slot = -1;
        // Counts column starts left of x, beginning at 1.5 units. With width 800 (cellWidth 100)
        // and x 320, the starts 150 and 250 qualify, giving slot 1, the column from 250 to 350.
        for (float i = cellWidth + (cellWidth / 2); i < x; i += cellWidth) {
            ++slot.slot;
        }

        slot.hour = -1;
        // Rows start below the header: height 500 (cellHeight 20) and y 65 passes 20, 40 and 60,
        // giving hour 2, the row from 60 to 80.
        for (float i = cellHeight; i < y; i += cellHeight) {
            ++slot.hour;
        }

        // add a week to the slot
        slot.week = week;

        // check slot
        if (slot.week < 0 || slot.week >= 7)
            return null;

        if (slot.hour < 0 || slot.hour >= 24)
            return null;

        if (slot.slot < 0 || slot.slot >= 6)
            return null;

        return slot;
    }

    /**
     * Creates a laid-out Slot for every set bit 0 to 5 in the shown day's 24 bytes of the schedule
     * field; an out-of-range week gives an empty list.
     */
    private ArrayList<Slot> buildSlots(byte[] cells) {
        ArrayList<Slot> list = new ArrayList<> ();

        if (week < 0 || week >= 7)
            return list;

        int hour = 0;

        Slot slot;

        // slotweek is the absolute byte index, while hour counts 0 to 23 alongside it to give the
        // row position.
        for (int slotweek = week * 24; slotweek < (week + 1) * 24; ++slotweek) {
            for (int slotindex = 0; slotindex < 6; ++slotindex) {
                // Shift binds tighter than &, so this tests bit slotindex. A set sign bit does not
                // matter because only bits 0 to 5 are tested.
                if ((schedule[slotweek] >> slotindex & 1) > 0) {
                    slot = new Slot();
                    slot.week = week;
                    slot.hour = hour ;
                    slot.slot = slotindex;
                    layoutSlot(slot);
                    list.add(slot);
                }
            }

            // next hour
            ++hour;
            if (hour > 23) {
                hour = 0;
            }
        }

        return list;
    }

    /**
     * Paints the empty layout that onDraw overlays. First comes a header row of 7 cells starting
     * half a unit in: the first sits above the label column, and the others read 10 to 60 above
     * slot columns 0 to 5. Then come 24 hour labels and the 6 by 24 slot grid.
     */
    private void drawGrid(Canvas canvas) {
        float x;
        float y;
        int left, top, right, bottom;

        float cellWidth = (float) getWidth() / 8f;
        float cellHeight = (float) getHeight() / 25f;

        // draw header cells (minute labels)
        x = cellWidth / 2 ;
        for (int day = 0; day < 7; ++day) {
            left = (int) Math.floor(x + cellWidth * day);
            top = (int) Math.floor(0);
            right = (int) Math.floor(x + cellWidth * day + cellWidth);
            bottom = (int) Math.floor(0 + cellHeight);

            // draw bounds
            paint.setARGB(0xff, 0x66, 0x67, 0x67);
            canvas.drawRect(
                    new Rect(left, top, right, bottom),
                    paint);

            // draw inner bounds
            paint.setARGB(0xff, 0xca, 0xc5, 0xc3);
            canvas.drawRect(
                    new Rect(left+1, top+1, right-1, bottom-1),
                    paint);

            // no text for first cell (0)
            if (day <= 0)
                continue;

            // draw cell text
            left = (left + right) / 2 - (right - left) / 5;
            paint.setTextSize(cellHeight);
            paint.setARGB(255, 240, 163, 26);
            // Text is sized to the row height and starts a fifth of the cell width left of the
            // centre, with its baseline a tenth of a row above the bottom.
            canvas.drawText(
                    String.format(Locale.US, "%02d", day * 10),
                    left,
                    (int)(bottom - cellHeight /10),
                    paint);
        }

        // draw hour labels (left column)
        y = cellHeight;
        x = cellWidth / 2 ;
        for (int time = 0; time < 24; ++time) {
            left = (int) Math.floor(x);
            top = (int) Math.floor(y + cellHeight * time);
            right = (int) Math.floor(x + cellWidth);
            bottom = (int) Math.floor(y + cellHeight * time + cellHeight);

            // draw bounds
            paint.setARGB(0xff, 0x66, 0x67, 0x67);
            canvas.drawRect(
                    new Rect(left, top, right, bottom),
                    paint);

            // draw inner bounds
            paint.setARGB(0xff, 0xca, 0xc5, 0xc3);
            canvas.drawRect(
                    new Rect(left + 1, top + 1, right - 1, bottom - 1),
                    paint);

            // draw text
            left = (left + right) / 2 - (right - left) / 5;
            paint.setTextSize(cellHeight);
            paint.setARGB(255, 240, 163, 26);
            canvas.drawText(
                    String.format(Locale.US, "%02d", time),
                    left,
                    (int)(bottom - cellHeight /10),
                    paint);
        }

        // draw slots
        x = (cellWidth / 2) + cellWidth;
        y = cellHeight;
        // Slot columns begin 1.5 units from the left, the same origin that findSlot and layoutSlot
        // use, so drawn slots and taps line up.
        for (int slot = 0; slot < 6; ++slot) {
            for(int time = 0; time < 24; ++time) {
                left = (int) Math.floor(x + cellWidth * slot);
                top = (int) Math.floor(y + cellHeight * time);
                right = (int) Math.floor(x + cellWidth * slot + cellWidth);
                bottom = (int) Math.floor(y + cellHeight * time + cellHeight);

                // draw bounds
                paint.setARGB(0xff, 0x66, 0x67, 0x67);
                canvas.drawRect(
                        new Rect(left, top, right, bottom),
                        paint);

                // draw inner bounds
                paint.setARGB(0xff, 0xca, 0xc5, 0xc3);
                canvas.drawRect(
                        new Rect(left + 1, top + 1, right - 1, bottom - 1),
                        paint);
            }
        }
    }

    /**
     * Sets a Slot's bounds with the same formula drawGrid uses for slot cells; a null or invalid
     * slot keeps null bounds.
     */
    private void layoutSlot(Slot slot) {
        if (slot == null)
            return;
        if (slot.week < 0 || slot.week >= 7)
            return;
        if (slot.hour < 0 || slot.hour >= 24)
            return;
        if (slot.slot < 0 || slot.slot >= 6)
            return;
        float x, y;
        int left, top, right, bottom;

        float cellWidth = (float) getWidth() / 8f;
        float cellHeight = (float) getHeight() / 25f;

        // bounds
        x = (cellWidth / 2) + cellWidth;
        y = cellHeight;

        left = (int) Math.floor(x + cellWidth * slot.slot);
        top = (int) Math.floor(y + cellHeight * slot.hour);
        right = (int) Math.floor(x + cellWidth * slot.slot + cellWidth);
        bottom = (int) Math.floor(y + cellHeight * slot.hour + cellHeight);

        slot.bounds = new Rect(left, top, right, bottom);
    }

    /**
     * Flips the slot's bit in the schedule byte for its day and hour. It returns 1 if the bit is
     * now on, 0 if it is now off, or -1 if the slot is invalid. Example: byte 0b000101 and slot 2
     * give mask 4, which is set, so the byte becomes 0b000001 and the result is 0; slot 1 instead
     * gives 0b000111 and 1.
     */
    private int toggleSlot(Slot slot) {
        int res = -1;

        if (slot == null)
            return res;
        if (slot.week < 0 || slot.week >= 7)
            return res;
        if (slot.hour < 0 || slot.hour >= 24)
            return res;
        if (slot.slot < 0 || slot.slot >= 6)
            return res;

        // res = 0 means off, 1 means on
        res = 1;

        int dayoffset = slot.week * 24;
        int offset = dayoffset + slot.hour;

        if (offset >= 168)
            return -1;

        // slot & operator
        byte s = (byte)(1 << slot.slot);
        // The old bit is read before the XOR flips it, so result tells which way the toggle went.
        byte result = (byte)(s & schedule[offset]);
        schedule[offset] = (byte)(s ^ schedule[offset]);

        if (result > 0)
            res = 0;

        return res;
    }

    /**
     * Lets normal dispatch reach onTouchEvent, then reports only the down and up actions as
     * handled, whatever the superclass returned.
     */
    @Override
    public boolean dispatchTouchEvent(MotionEvent event) {
        super.dispatchTouchEvent(event);

        if (event.getAction() == MotionEvent.ACTION_DOWN ||
            event.getAction() == MotionEvent.ACTION_UP ) {
            return true;
        }

        return false;
    }

    /**
     * Returns the live internal array, not a copy. A caller's changes show at the next redraw, and
     * later taps change the array the caller holds.
     */
    public byte[] getScheduleArray() {
        return this.schedule;
    }

    public int getScript() {
        return this.script;
    }

    public int getWeek() {
        return this.week;
    }

    @Override
    public void onClick(View v) {
    }

    // Class method
    @Override
    protected void onDraw(Canvas canvas) {
        super.onDraw(canvas);

        drawGrid(canvas);

        // Set after drawGrid because drawGrid leaves its own colour in the shared paint; every
        // slot is filled with this half-transparent orange.
        paint.setARGB(180, 0xff, 0x80, 0x00);
        // draw each slot
        ArrayList<Slot> slots = buildSlots(schedule);

        if (slots != null) {
            for (Slot slot : slots) {
                if (slot == null)
                    continue;
                // fill
                canvas.drawRect(slot.bounds, paint);
            }
        }
    }

    @Override
    protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        super.onMeasure(widthMeasureSpec, heightMeasureSpec);
    }

    @Override
    @SuppressLint("ClickableViewAccessibility")
    public boolean onTouchEvent(MotionEvent event) {
        // Only finger-up toggles. invalidate redraws from the updated schedule, so the on/off
        // value returned by toggleSlot is not needed here.
        if (event.getAction() == MotionEvent.ACTION_UP) {
            performClick();
            Slot slot = findSlot(event.getX(), event.getY());
            if (slot != null) {
                toggleSlot(slot);
                invalidate();
            }
        }
        // Always claims the event, so the up action that toggles a slot is delivered.
        return true;
    }

    /**
     * Keeps a private 168-byte copy, dropping any extra bytes, so later changes to the caller's
     * array do not reach the view. A null or shorter array is ignored.
     */
    public void setScheduleArray(byte[] cells) {
        if (cells == null || cells.length < 168)
            return;

        schedule = Arrays.copyOf(cells, 168);

        invalidate();
    }

    public void setScript(int blocks) {
        this.script = blocks;
    }

    /**
     * Stores the day without a range check and redraws; a value outside 0 to 6 shows an empty grid
     * and disables toggling.
     */
    public void setWeek(int week) {
        this.week = week;
        invalidate();
    }
}
