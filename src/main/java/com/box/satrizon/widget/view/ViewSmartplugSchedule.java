/*
 * Draws a week grid of 7 day columns by 24 hour rows beside an hour-label column and shades each
 * cell whose schedule byte is positive. Taps are reported as a day and hour to a listener and do
 * not change the schedule. The 168-byte schedule is indexed day*24+hour, but setScheduleArray and
 * getScheduleArray rotate it by one day against the caller's array, so the caller's first 24 bytes
 * show in the last column. onTouchEvent applies the same shift, so the day passed to the listener
 * matches the caller's numbering. Layout is recomputed from the current width and height on every
 * draw and every tap.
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
import java.util.Locale;

/**
 * Custom view showing a weekly schedule grid (7 days by 24 hours)
 */

public class ViewSmartplugSchedule extends View implements View.OnClickListener {
    /**
     * Per-draw record for one grid cell: day is the column and hour the row. bounds is the outer
     * rectangle in view pixels and innerBounds the same rectangle inset by one pixel, so drawing
     * bounds in the border colour and then innerBounds in the fill colour leaves a one-pixel
     * border.
     */
    public class Cell
    {
        int day;        // 0~6
        int hour;       // 0~23
        Rect bounds;

        int fillRed;
        int fillGreen;
        int fillBlue;

        Rect innerBounds;

        int borderRed;
        int borderGreen;
        int borderBlue;
    }

    public interface OnSelectedListener {
        void onSelected(int day, int hour);
    }
    private Paint paint = new Paint(Paint.ANTI_ALIAS_FLAG);

    /**
     * Internal schedule of 168 bytes indexed day*24+hour in column order. A cell is shaded only
     * when its byte is 1 to 127, because bytes are signed and negative values fail the > 0 test.
     */
    private byte[] schedule = null;
    private int script = 0;
    /**
     * Package-visible and null until setOnSelectedListener is called; taps report nothing while it
     * is null.
     */
    OnSelectedListener listener;

    // Constructor
    public ViewSmartplugSchedule(Context context, AttributeSet attrs) {
        super(context, attrs);
        // add on click
        this.setClickable(true);
        this.setSoundEffectsEnabled(true);

        // initialize schedule array
        this.schedule = new byte[168];
        this.script = 0;
    }

    public ViewSmartplugSchedule(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
        // add on click
        this.setClickable(true);
        this.setSoundEffectsEnabled(true);

        // initialize schedule array
        this.schedule = new byte[168];
        this.script = 0;
    }

    /**
     * Maps a touch point to a Cell by counting column and row steps. It returns null for the label
     * column, the top edge, and anything past the seventh column or 24th row. The width is split
     * into 8.3 units: one for the label area, seven day columns, and 0.3 left over on the right.
     */
    private Cell findCell(float x, float y) {
        float cellWidth = (float) getWidth() / 8.3f;
        float cellHeight = (float) getHeight() / 24f;

        // handle the found cell
        if (x <= cellWidth)
            return null;

        if (y <= 0)
            return null;

        // get the item here
        Cell cell = new Cell();

        cell.day = -1;
        // Counts how many column starts lie left of x, minus one. With width 830 (cellWidth 100)
        // and x 250, the starts 100 and 200 qualify, giving day 1, the column from 200 to 300.
        for (float i = cellWidth; i < x; i += cellWidth) {
            ++cell.day;
        }

        cell.hour = -1;
        // Rows are counted the same way: height 480 (cellHeight 20) and y 45 gives hour 2, the row
        // from 40 to 60.
        for (float i = 0; i < y; i += cellHeight) {
            ++cell.hour;
        }

        if (cell.day < 0 || cell.day >= 7)
            return null;

        if (cell.hour < 0 || cell.hour >= 24)
            return null;

        return cell;
    }

    /**
     * Builds a laid-out Cell for every shaded entry of the schedule field, in column-then-row
     * order. It runs on each onDraw, so the rectangles follow the current size.
     */
    private ArrayList<Cell> buildCells(byte[] strucSchedule) {
        ArrayList<Cell> list = new ArrayList<> ();

        Cell cell;

        for (int dayofweek = 0; dayofweek < 7; ++dayofweek) {
            for (int hourofday = 0; hourofday < 24; ++hourofday) {
                if (this.schedule[dayofweek * 24 + hourofday] > 0) {
                    cell = new Cell();
                    cell.day = dayofweek;
                    cell.hour = hourofday ;
                    layoutCell(cell);
                    list.add(cell);
                }
            }
        }

        return list;
    }

    /**
     * Paints the empty grid that onDraw then overlays with shaded cells: a label column of 24
     * rows, then 7 by 24 day cells. Each cell is a dark rectangle with a light rectangle inset by
     * one pixel.
     */
    private void drawGrid(Canvas canvas)
    {
        float x, y;
        int left, top, right, bottom;

        float cellWidth = (float) getWidth() / 8.3f;
        float cellHeight = (float) getHeight() / 24f;

        //
        // Draw hour labels (left column)
        //
        x = cellWidth / 3f;
        // Label cells start a third of a column in from the left edge, are one column wide, and
        // use text sized to the row height.
        for(int hour = 0; hour < 24; ++hour) {
            y = 0 + cellHeight * hour;
            left = (int) Math.floor(x);
            top = (int) Math.floor(y);
            right = (int) Math.floor(x + cellWidth);
            bottom = (int) Math.floor(y + cellHeight);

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

            // draw text
            left = (left + right) / 2 - (right - left) / 3;
            paint.setTextSize(cellHeight);
            paint.setARGB(255, 240, 163,26);
            // Text starts a third of the cell width left of the cell centre, with its baseline a
            // tenth of a row above the cell bottom.
            canvas.drawText(
                    String.format(Locale.US, "%02d", hour),
                    left,
                    (int)(bottom - cellHeight /10),
                    paint);
        }

        //
        // Draw Days
        //
        for (int day = 0; day < 7; ++day) {
            for (int hour = 0; hour < 24; ++hour) {
                // Day columns start one cellWidth from the left, the same origin that layoutCell
                // and findCell use, so shaded cells and taps line up with this grid.
                x = cellWidth + (cellWidth * day);
                y = 0 + (cellHeight * hour);

                left = (int) Math.floor(x);
                top = (int) Math.floor(y);
                right = (int) Math.floor(x + cellWidth);
                bottom = (int) Math.floor(y + cellHeight);

                // draw bounds
                paint.setARGB(0xff,0x66, 0x67, 0x67);
                canvas.drawRect(
                        new Rect(left, top, right, bottom),
                        paint);

                // draw inner bounds
                paint.setARGB(0xff,0xca, 0xc5, 0xc3);
                canvas.drawRect(
                        new Rect(left + 1, top + 1, right - 1, bottom - 1),
                        paint);
            }
        }
    }

    /**
     * Fills in a Cell's rectangles and colours for its day and hour, using the same formulas as
     * drawGrid. A null or out-of-range cell is left untouched, so its rectangles stay null.
     */
    private void layoutCell(Cell cell) {
        if (cell == null)
            return;
        if (cell.day < 0 || cell.day >= 7)
            return;
        if (cell.hour < 0 || cell.hour >= 24)
            return;
        float x, y;
        int left, top, right, bottom;

        float cellWidth = (float) getWidth() / 8.3f;
        float cellHeight = (float) getHeight() / 24f;

        // bounds
        x = cellWidth + (cellWidth * cell.day);
        y = 0 + (cellHeight * cell.hour);

        left = (int) Math.floor(x);
        top = (int) Math.floor(y);
        right = (int) Math.floor(x + cellWidth);
        bottom = (int) Math.floor(y + cellHeight);

        cell.bounds = new Rect(left, top, right, bottom);


        // fill color per day column
        switch (cell.day) {
            // The fill colour depends only on the column, so every shaded cell of one day has the
            // same colour.
            case 0:
                cell.fillRed = 0xeb;
                cell.fillGreen = 0xc7;
                cell.fillBlue = 0x79;
                break;
            case 1:
                cell.fillRed = 0x8e;
                cell.fillGreen = 0xc3;
                cell.fillBlue = 0x1f;
                break;
            case 2:
                cell.fillRed = 0x55;
                cell.fillGreen = 0xbf;
                cell.fillBlue = 0xc4;
                break;
            case 3:
                cell.fillRed = 0x7c;
                cell.fillGreen = 0xa1;
                cell.fillBlue = 0xd4;
                break;
            case 4:
                cell.fillRed = 0xb2;
                cell.fillGreen = 0xa4;
                cell.fillBlue = 0xcf;
                break;
            case 5:
                cell.fillRed = 0x4e;
                cell.fillGreen = 0x4b;
                cell.fillBlue = 0x9d;
                break;
            case 6:
                cell.fillRed = 0xeb;
                cell.fillGreen = 0xd2;
                cell.fillBlue = 0xe5;
                break;
            default:
                break;
        }

        // inner bounds;
        cell.innerBounds = new Rect(left + 1, top + 1, right - 1, bottom - 1);

        // border color
        cell.borderRed = 0xd6;
        cell.borderGreen = 0xd6;
        cell.borderBlue = 0xd4;
    }

    /**
     * Lets normal dispatch reach onTouchEvent, then ignores what the superclass returned. It
     * reports the event as handled only for the down and up actions; other actions, such as moves,
     * are reported as unhandled.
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
     * Returns a new 168-byte array in the caller's layout, undoing the rotation in
     * setScheduleArray. Internal days 0 to 5 become external days 1 to 6, and internal day 6
     * becomes external day 0. Callers may keep or change the result without affecting the view.
     */
    public byte[] getScheduleArray() {

        byte[] strucSchedule = new byte[168];

        for (int hour = 0; hour < 144; ++hour)
            strucSchedule[hour + 24] = schedule[hour];
        for (int day = 0; day < 24; ++day)
            strucSchedule[day] = schedule[day + 144];

        return strucSchedule;
    }

    public int getScript() {
        return this.script;
    }

    @Override
    public void onClick(View v) {
    }

    // Class method
    @Override
    protected void onDraw(Canvas canvas) {
        super.onDraw(canvas);

        // draw header / grid
        drawGrid(canvas);

        // draw each
        ArrayList<Cell> cells = buildCells(this.schedule);

        if (cells != null) {
            for (Cell cell : cells) {
                if (cell == null)
                    continue;
                // border
                paint.setARGB(0xff, cell.borderRed, cell.borderGreen, cell.borderBlue);
                canvas.drawRect(cell.bounds, paint);

                // fill
                paint.setARGB(0xff, cell.fillRed, cell.fillGreen, cell.fillBlue);
                canvas.drawRect(cell.innerBounds, paint);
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
        // Only the finger-up action selects a cell. performClick runs first, so the click sound
        // and accessibility click happen even when the tap lands outside the grid.
        if (event.getAction() == MotionEvent.ACTION_UP) {
            performClick();
            Cell cell = findCell(event.getX(), event.getY());
            if (cell != null) {
                if (listener != null) {
                    // Converts the internal column back to the caller's day numbering: columns 0
                    // to 5 become days 1 to 6 and column 6 becomes day 0, matching the rotation in
                    // setScheduleArray.
                    int day = cell.day >= 6 ? 0 : cell.day + 1;
                    listener.onSelected(day, cell.hour);
                }

            }
        }
        // Always claims the event, so the view keeps receiving the rest of the gesture, including
        // the up action.
        return true;
    }

    public void setOnSelectedListener(OnSelectedListener mlsn) {
        this.listener = mlsn;
    }

    /**
     * Copies the first 168 bytes in rotated order and redraws; a null or shorter array is ignored
     * and the old schedule stays. Example: caller byte 0 (day 0, hour 0) lands at internal index
     * 144, the first row of the last column, and caller byte 24 lands at internal index 0.
     */
    public void setScheduleArray(byte[] strucSchedule) {

        if (strucSchedule == null || strucSchedule.length < 168)
            return;

        for (int hour = 0; hour < 144; ++hour)
            schedule[hour] = strucSchedule[hour + 24];
        for (int day = 0; day < 24; ++day)
            schedule[day + 144] = strucSchedule[day];

        invalidate();
    }

    public void setScript(int blocks) {
        this.script = blocks;
    }
}
