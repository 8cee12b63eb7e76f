/*
 * Shows a month as a grid of 42 day cells in a dialog, lets the user step back or forward by a
 * month, and reports each tap to one listener. The constructor binds the views, wires the click
 * listeners and fixes the starting month and selected day. updateComponent turns displayedDate,
 * selectedDate and the per-day bytes from setData into a state for each cell, and updateUI then
 * draws those states. The pair runs in that order on show, on setData and after each arrow tap,
 * because updateUI only reads what updateComponent last wrote into cells. onStart caps the dialog
 * width to the screen.
 */
package com.box.satrizon.iotshomeplus.widget;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.app.Dialog;
import android.content.Context;
import android.util.DisplayMetrics;
import android.view.KeyboardShortcutGroup;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.View;
import android.view.Window;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.box.satrizon.iotshomeplus.R;

import app.util.DisplayUtils;

import com.box.satrizon.netservice.NetMessage.DateTime;

import java.util.Calendar;
import java.util.List;

public class CalendarDialog extends Dialog {
	
	private Context context;
	
	private TextView titleView;
	
	/**
	 * Parallel arrays indexed by grid slot 0 to 41, the same index used for cells; seven slots per
	 * row, and column 0 is Sunday because updateComponent offsets the first day by DAY_OF_WEEK
	 * minus one.
	 */
	private RelativeLayout[] dayLayouts;
	private ImageView[] dayImages;
	private TextView[] dayTexts;
	
	/**
	 * cellData is rewritten only for slots that hold a day of the shown month, so a state 0 slot
	 * keeps the date from an earlier month; a listener should check state before using the date.
	 */
	public class Cell {
		public byte state = 	0;			// 0: No Display, 1: Selectable, 2: Selectable plus with Effect, 3: Selected
		public DateTime cellData = new DateTime();
	}

	/**
	 * position is -1 after a previous-month tap and -2 after a next-month tap, both with state 0
	 * and the new shown month (the day field taken from displayedDate); otherwise it is the grid
	 * slot 0 to 41 with that cell's state and date.
	 */
	public interface CalendarDialogListener {
		public void OnItemSelected(int position, byte state, DateTime calendar);
	}

	/**
	 * While null, taps still change the shown month and redraw, but nothing is reported.
	 */
	private CalendarDialogListener selectedListener = null;
	
	/**
	 * displayedDate is the Calendar object passed to the constructor, not a copy, so arrow taps
	 * and setCalendarDate change the caller's instance; selectedDate is a private clone, so moving
	 * between months never moves the selection.
	 */
	private Calendar displayedDate;
	private Calendar selectedDate;
	
	/**
	 * One byte per day of the month given to setData, index 0 for day 1; a nonzero byte makes that
	 * day state 2, but only while the shown month equals year and month.
	 */
	private byte[] markedDays;
	private short year;
	/**
	 * month is 1 to 12, since updateComponent subtracts one to compare with Calendar's 0-based
	 * months; both stay 0 until setData runs, so no shown month matches before then.
	 */
	private byte month;

	private Cell[] cells;

	/**
	 * The click is dispatched by view id, so position matters only in the default branch; the
	 * arrows get -1 and -2 but are caught by their own cases first.
	 */
	private class DayClickListener implements View.OnClickListener {
		private int position = 0;

		public DayClickListener(int position) {
			this.position =position;
		}

		@Override
		public void onClick(View v) {
			switch (v.getId()) {
			// Calendar.add carries into the year, so January minus one month gives December of the
			// year before; the grid is rebuilt and redrawn before the listener hears of the new
			// month.
			case R.id.imgLeft_dialog_calendar:
				displayedDate.add(Calendar.MONTH, -1);
				updateComponent();
				updateUI();
				if (selectedListener != null) {
					DateTime tmpCal = new DateTime();
					tmpCal.setFromCalendar(displayedDate);
					selectedListener.OnItemSelected(-1, (byte)0, tmpCal);
				}
				break;
			case R.id.imgRight_dialog_calendar:
				displayedDate.add(Calendar.MONTH, 1);
				updateComponent();
				updateUI();
				if (selectedListener != null) {
					DateTime tmpCal = new DateTime();
					tmpCal.setFromCalendar(displayedDate);
					selectedListener.OnItemSelected(-2, (byte)0, tmpCal);
				}
				break;
			default:
				// Blank slots (state 0) are reported too, with whatever date the slot last held.
				if (position >= 0) {
					if (selectedListener != null) {
						selectedListener.OnItemSelected(position, cells[position].state, cells[position].cellData);
					}
				}
				break;
			}
		}
	}

	/**
	 * @param selectedDate Current specific date, use Calendar.getInstance.
	 */
	@SuppressLint({ "RtlHardcoded", "InflateParams" })
	public CalendarDialog(Context context, Calendar selectedDate) {
		super(context, R.style.dialogSimple);
		this.context = context;
		
		LayoutInflater inflater = LayoutInflater.from(this.context);
		this.setContentView(inflater.inflate(
			R.layout.dialog_calendar, null, false));
		
		// 42 slots are six weeks of seven days, enough for a 31-day month that starts on Saturday
		// (6 blanks plus 31 days is 37).
		dayLayouts 	= new RelativeLayout[42];
		dayImages 	= new ImageView[42];
		dayTexts 	= new TextView[42];

		titleView = (TextView)this.findViewById(R.id.txtTitle_dialog_calendar);

		// Index n must be the slot with id number n, because updateComponent places day d at index
		// startWeek plus d minus one.
		dayLayouts[ 0] = (RelativeLayout)this.findViewById(R.id.rlayoutPos00_dialog_calendar);
		dayLayouts[ 1] = (RelativeLayout)this.findViewById(R.id.rlayoutPos01_dialog_calendar);
		dayLayouts[ 2] = (RelativeLayout)this.findViewById(R.id.rlayoutPos02_dialog_calendar);
		dayLayouts[ 3] = (RelativeLayout)this.findViewById(R.id.rlayoutPos03_dialog_calendar);
		dayLayouts[ 4] = (RelativeLayout)this.findViewById(R.id.rlayoutPos04_dialog_calendar);
		dayLayouts[ 5] = (RelativeLayout)this.findViewById(R.id.rlayoutPos05_dialog_calendar);
		dayLayouts[ 6] = (RelativeLayout)this.findViewById(R.id.rlayoutPos06_dialog_calendar);
		dayLayouts[ 7] = (RelativeLayout)this.findViewById(R.id.rlayoutPos07_dialog_calendar);
		dayLayouts[ 8] = (RelativeLayout)this.findViewById(R.id.rlayoutPos08_dialog_calendar);
		dayLayouts[ 9] = (RelativeLayout)this.findViewById(R.id.rlayoutPos09_dialog_calendar);
		dayLayouts[10] = (RelativeLayout)this.findViewById(R.id.rlayoutPos10_dialog_calendar);
		dayLayouts[11] = (RelativeLayout)this.findViewById(R.id.rlayoutPos11_dialog_calendar);
		dayLayouts[12] = (RelativeLayout)this.findViewById(R.id.rlayoutPos12_dialog_calendar);
		dayLayouts[13] = (RelativeLayout)this.findViewById(R.id.rlayoutPos13_dialog_calendar);
		dayLayouts[14] = (RelativeLayout)this.findViewById(R.id.rlayoutPos14_dialog_calendar);
		dayLayouts[15] = (RelativeLayout)this.findViewById(R.id.rlayoutPos15_dialog_calendar);
		dayLayouts[16] = (RelativeLayout)this.findViewById(R.id.rlayoutPos16_dialog_calendar);
		dayLayouts[17] = (RelativeLayout)this.findViewById(R.id.rlayoutPos17_dialog_calendar);
		dayLayouts[18] = (RelativeLayout)this.findViewById(R.id.rlayoutPos18_dialog_calendar);
		dayLayouts[19] = (RelativeLayout)this.findViewById(R.id.rlayoutPos19_dialog_calendar);
		dayLayouts[20] = (RelativeLayout)this.findViewById(R.id.rlayoutPos20_dialog_calendar);
		dayLayouts[21] = (RelativeLayout)this.findViewById(R.id.rlayoutPos21_dialog_calendar);
		dayLayouts[22] = (RelativeLayout)this.findViewById(R.id.rlayoutPos22_dialog_calendar);
		dayLayouts[23] = (RelativeLayout)this.findViewById(R.id.rlayoutPos23_dialog_calendar);
		dayLayouts[24] = (RelativeLayout)this.findViewById(R.id.rlayoutPos24_dialog_calendar);
		dayLayouts[25] = (RelativeLayout)this.findViewById(R.id.rlayoutPos25_dialog_calendar);
		dayLayouts[26] = (RelativeLayout)this.findViewById(R.id.rlayoutPos26_dialog_calendar);
		dayLayouts[27] = (RelativeLayout)this.findViewById(R.id.rlayoutPos27_dialog_calendar);
		dayLayouts[28] = (RelativeLayout)this.findViewById(R.id.rlayoutPos28_dialog_calendar);
		dayLayouts[29] = (RelativeLayout)this.findViewById(R.id.rlayoutPos29_dialog_calendar);
		dayLayouts[30] = (RelativeLayout)this.findViewById(R.id.rlayoutPos30_dialog_calendar);
		dayLayouts[31] = (RelativeLayout)this.findViewById(R.id.rlayoutPos31_dialog_calendar);
		dayLayouts[32] = (RelativeLayout)this.findViewById(R.id.rlayoutPos32_dialog_calendar);
		dayLayouts[33] = (RelativeLayout)this.findViewById(R.id.rlayoutPos33_dialog_calendar);
		dayLayouts[34] = (RelativeLayout)this.findViewById(R.id.rlayoutPos34_dialog_calendar);
		dayLayouts[35] = (RelativeLayout)this.findViewById(R.id.rlayoutPos35_dialog_calendar);
		dayLayouts[36] = (RelativeLayout)this.findViewById(R.id.rlayoutPos36_dialog_calendar);
		dayLayouts[37] = (RelativeLayout)this.findViewById(R.id.rlayoutPos37_dialog_calendar);
		dayLayouts[38] = (RelativeLayout)this.findViewById(R.id.rlayoutPos38_dialog_calendar);
		dayLayouts[39] = (RelativeLayout)this.findViewById(R.id.rlayoutPos39_dialog_calendar);
		dayLayouts[40] = (RelativeLayout)this.findViewById(R.id.rlayoutPos40_dialog_calendar);
		dayLayouts[41] = (RelativeLayout)this.findViewById(R.id.rlayoutPos41_dialog_calendar);

		dayImages[0] = (ImageView)this.findViewById(R.id.imgPos00_dialog_calendar);
		dayImages[1] = (ImageView)this.findViewById(R.id.imgPos01_dialog_calendar);
		dayImages[2] = (ImageView)this.findViewById(R.id.imgPos02_dialog_calendar);
		dayImages[3] = (ImageView)this.findViewById(R.id.imgPos03_dialog_calendar);
		dayImages[4] = (ImageView)this.findViewById(R.id.imgPos04_dialog_calendar);
		dayImages[5] = (ImageView)this.findViewById(R.id.imgPos05_dialog_calendar);
		dayImages[6] = (ImageView)this.findViewById(R.id.imgPos06_dialog_calendar);
		dayImages[7] = (ImageView)this.findViewById(R.id.imgPos07_dialog_calendar);
		dayImages[8] = (ImageView)this.findViewById(R.id.imgPos08_dialog_calendar);
		dayImages[9] = (ImageView)this.findViewById(R.id.imgPos09_dialog_calendar);
		dayImages[10] = (ImageView)this.findViewById(R.id.imgPos10_dialog_calendar);
		dayImages[11] = (ImageView)this.findViewById(R.id.imgPos11_dialog_calendar);
		dayImages[12] = (ImageView)this.findViewById(R.id.imgPos12_dialog_calendar);
		dayImages[13] = (ImageView)this.findViewById(R.id.imgPos13_dialog_calendar);
		dayImages[14] = (ImageView)this.findViewById(R.id.imgPos14_dialog_calendar);
		dayImages[15] = (ImageView)this.findViewById(R.id.imgPos15_dialog_calendar);
		dayImages[16] = (ImageView)this.findViewById(R.id.imgPos16_dialog_calendar);
		dayImages[17] = (ImageView)this.findViewById(R.id.imgPos17_dialog_calendar);
		dayImages[18] = (ImageView)this.findViewById(R.id.imgPos18_dialog_calendar);
		dayImages[19] = (ImageView)this.findViewById(R.id.imgPos19_dialog_calendar);
		dayImages[20] = (ImageView)this.findViewById(R.id.imgPos20_dialog_calendar);
		dayImages[21] = (ImageView)this.findViewById(R.id.imgPos21_dialog_calendar);
		dayImages[22] = (ImageView)this.findViewById(R.id.imgPos22_dialog_calendar);
		dayImages[23] = (ImageView)this.findViewById(R.id.imgPos23_dialog_calendar);
		dayImages[24] = (ImageView)this.findViewById(R.id.imgPos24_dialog_calendar);
		dayImages[25] = (ImageView)this.findViewById(R.id.imgPos25_dialog_calendar);
		dayImages[26] = (ImageView)this.findViewById(R.id.imgPos26_dialog_calendar);
		dayImages[27] = (ImageView)this.findViewById(R.id.imgPos27_dialog_calendar);
		dayImages[28] = (ImageView)this.findViewById(R.id.imgPos28_dialog_calendar);
		dayImages[29] = (ImageView)this.findViewById(R.id.imgPos29_dialog_calendar);
		dayImages[30] = (ImageView)this.findViewById(R.id.imgPos30_dialog_calendar);
		dayImages[31] = (ImageView)this.findViewById(R.id.imgPos31_dialog_calendar);
		dayImages[32] = (ImageView)this.findViewById(R.id.imgPos32_dialog_calendar);
		dayImages[33] = (ImageView)this.findViewById(R.id.imgPos33_dialog_calendar);
		dayImages[34] = (ImageView)this.findViewById(R.id.imgPos34_dialog_calendar);
		dayImages[35] = (ImageView)this.findViewById(R.id.imgPos35_dialog_calendar);
		dayImages[36] = (ImageView)this.findViewById(R.id.imgPos36_dialog_calendar);
		dayImages[37] = (ImageView)this.findViewById(R.id.imgPos37_dialog_calendar);
		dayImages[38] = (ImageView)this.findViewById(R.id.imgPos38_dialog_calendar);
		dayImages[39] = (ImageView)this.findViewById(R.id.imgPos39_dialog_calendar);
		dayImages[40] = (ImageView)this.findViewById(R.id.imgPos40_dialog_calendar);
		dayImages[41] = (ImageView)this.findViewById(R.id.imgPos41_dialog_calendar);

		dayTexts[0] = (TextView)this.findViewById(R.id.txtPos00_dialog_calendar);
		dayTexts[1] = (TextView)this.findViewById(R.id.txtPos01_dialog_calendar);
		dayTexts[2] = (TextView)this.findViewById(R.id.txtPos02_dialog_calendar);
		dayTexts[3] = (TextView)this.findViewById(R.id.txtPos03_dialog_calendar);
		dayTexts[4] = (TextView)this.findViewById(R.id.txtPos04_dialog_calendar);
		dayTexts[5] = (TextView)this.findViewById(R.id.txtPos05_dialog_calendar);
		dayTexts[6] = (TextView)this.findViewById(R.id.txtPos06_dialog_calendar);
		dayTexts[7] = (TextView)this.findViewById(R.id.txtPos07_dialog_calendar);
		dayTexts[8] = (TextView)this.findViewById(R.id.txtPos08_dialog_calendar);
		dayTexts[9] = (TextView)this.findViewById(R.id.txtPos09_dialog_calendar);
		dayTexts[10] = (TextView)this.findViewById(R.id.txtPos10_dialog_calendar);
		dayTexts[11] = (TextView)this.findViewById(R.id.txtPos11_dialog_calendar);
		dayTexts[12] = (TextView)this.findViewById(R.id.txtPos12_dialog_calendar);
		dayTexts[13] = (TextView)this.findViewById(R.id.txtPos13_dialog_calendar);
		dayTexts[14] = (TextView)this.findViewById(R.id.txtPos14_dialog_calendar);
		dayTexts[15] = (TextView)this.findViewById(R.id.txtPos15_dialog_calendar);
		dayTexts[16] = (TextView)this.findViewById(R.id.txtPos16_dialog_calendar);
		dayTexts[17] = (TextView)this.findViewById(R.id.txtPos17_dialog_calendar);
		dayTexts[18] = (TextView)this.findViewById(R.id.txtPos18_dialog_calendar);
		dayTexts[19] = (TextView)this.findViewById(R.id.txtPos19_dialog_calendar);
		dayTexts[20] = (TextView)this.findViewById(R.id.txtPos20_dialog_calendar);
		dayTexts[21] = (TextView)this.findViewById(R.id.txtPos21_dialog_calendar);
		dayTexts[22] = (TextView)this.findViewById(R.id.txtPos22_dialog_calendar);
		dayTexts[23] = (TextView)this.findViewById(R.id.txtPos23_dialog_calendar);
		dayTexts[24] = (TextView)this.findViewById(R.id.txtPos24_dialog_calendar);
		dayTexts[25] = (TextView)this.findViewById(R.id.txtPos25_dialog_calendar);
		dayTexts[26] = (TextView)this.findViewById(R.id.txtPos26_dialog_calendar);
		dayTexts[27] = (TextView)this.findViewById(R.id.txtPos27_dialog_calendar);
		dayTexts[28] = (TextView)this.findViewById(R.id.txtPos28_dialog_calendar);
		dayTexts[29] = (TextView)this.findViewById(R.id.txtPos29_dialog_calendar);
		dayTexts[30] = (TextView)this.findViewById(R.id.txtPos30_dialog_calendar);
		dayTexts[31] = (TextView)this.findViewById(R.id.txtPos31_dialog_calendar);
		dayTexts[32] = (TextView)this.findViewById(R.id.txtPos32_dialog_calendar);
		dayTexts[33] = (TextView)this.findViewById(R.id.txtPos33_dialog_calendar);
		dayTexts[34] = (TextView)this.findViewById(R.id.txtPos34_dialog_calendar);
		dayTexts[35] = (TextView)this.findViewById(R.id.txtPos35_dialog_calendar);
		dayTexts[36] = (TextView)this.findViewById(R.id.txtPos36_dialog_calendar);
		dayTexts[37] = (TextView)this.findViewById(R.id.txtPos37_dialog_calendar);
		dayTexts[38] = (TextView)this.findViewById(R.id.txtPos38_dialog_calendar);
		dayTexts[39] = (TextView)this.findViewById(R.id.txtPos39_dialog_calendar);
		dayTexts[40] = (TextView)this.findViewById(R.id.txtPos40_dialog_calendar);
		dayTexts[41] = (TextView)this.findViewById(R.id.txtPos41_dialog_calendar);
		
		ImageView imgLeft 	= (ImageView)this.findViewById(R.id.imgLeft_dialog_calendar);
		ImageView imgRight 	= (ImageView)this.findViewById(R.id.imgRight_dialog_calendar);
		
		// Arrows get their own listeners; they share the class with the day cells but take the
		// id-based branches.
		imgLeft.setClickable(true);
		imgLeft.setOnClickListener(new DayClickListener(-1));

		imgRight.setClickable(true);
		imgRight.setOnClickListener(new DayClickListener(-2));

		// Each cell listener keeps its own index so a tap can look up cells at that position.
		for (int i = 0; i < dayLayouts.length; i++) {
			dayLayouts[i].setClickable(true);
			dayLayouts[i].setOnClickListener(new DayClickListener(i));
		}
		
		// With no date given, the dialog opens on the current month with today selected.
		if (selectedDate == null) {
			selectedDate = Calendar.getInstance();
		}
		// The clone must come before displayedDate is assigned the original, so the selection
		// keeps its own year, month and day when the shown month changes.
		this.selectedDate = (Calendar)selectedDate.clone();
		this.displayedDate = selectedDate;
		
		// Starts all zero, so no day shows the marked style until setData supplies bytes.
		markedDays = new byte[31];

		// Every slot gets a Cell up front because updateComponent and the click handler index all
		// 42 without null checks.
		cells = new Cell[42];
		for (int i = 0; i < cells.length; i++) {
			cells[i] = new Cell();
		}
	}

	/**
	 * Use this function to set the year, month and day.
	 * @param year (yyyy)
	 * @param month (1 - 12)
	 * @param day (1 - 31)
	 */
	public void setCalendarDate(int year, int month, int day) {
		// Converts the 1-based month to Calendar's 0-based value. displayedDate is set to day 1 so
		// a stored day such as 31 cannot spill into the following month when the month is
		// February. Nothing is redrawn here; show or setData does that. A day beyond the month's
		// length is stored as given in selectedDate.
		int intMonth = month - 1;
		displayedDate.set(Calendar.DATE, 1);
		displayedDate.set(Calendar.YEAR, year);
		displayedDate.set(Calendar.MONTH, intMonth);
		selectedDate.set(Calendar.YEAR, year);
		selectedDate.set(Calendar.MONTH, intMonth);
		selectedDate.set(Calendar.DATE, day);
	}

	/**
	 * A null array returns without changing the stored month or redrawing. Only the first 31 bytes
	 * are copied; a shorter array leaves later entries at their old values, for example a 10-byte
	 * array keeps entries 10 to 30 from the previous call.
	 */
	public void setData(short year, byte month, byte[] data) {
		if (data == null) {
			return;
		}

		this.year = year;
		this.month = month;

		int length = 31;
		if (data.length < 31) {
			length = data.length;
		}
		for (int i = 0; i < length; i++) {
			markedDays[i] = data[i];
		}

		updateComponent();
		updateUI();
	}
	
	public void setOnItemSelectedListener(CalendarDialogListener listener) {
		this.selectedListener = listener;
	}
	

	/**
	 * Fills cells for displayedDate: slots before the first weekday and after the last day get
	 * state 0, the selected day gets 3, and other days get 2 or 1 from markedDays when the shown
	 * month is the marked month, else 1.
	 */
	private void updateComponent() {
		// Initialize value
		int 		viewMonth 		= displayedDate.get(Calendar.MONTH);
		int 		viewYear 		= displayedDate.get(Calendar.YEAR);
		int			markedYear 		= year;
		int 		markedMonth 	= month - 1;
		byte 	    selectedDay 	= 0;
		boolean		yearMonthEqual	= false;
		boolean 	isCurrentMonth 	= false;
		
		// selectedDay is taken only when the shown year and month both match the selection; in any
		// other month no cell can reach state 3.
		if (viewYear == selectedDate.get(Calendar.YEAR)) {
			if (viewMonth == selectedDate.get(Calendar.MONTH)) {
				isCurrentMonth = true;
				selectedDay = (byte)selectedDate.get(Calendar.DATE);
			}
		}
		if (isCurrentMonth == false) {
			selectedDay = 1;
		}
		
		if (viewYear == markedYear) {
			if (viewMonth == markedMonth) {
				yearMonthEqual = true;
			}
		}
		
		// Both values come from a copy set to day 1 so displayedDate keeps its own day. For a
		// 31-day month starting on Wednesday, DAY_OF_WEEK is 4, so startWeek is 3: slots 0 to 2
		// are blank, days 1 to 31 fill slots 3 to 33, and 34 to 41 are blank.
		Calendar calendar = (Calendar)displayedDate.clone();
		calendar.set(Calendar.DATE, 1);
		int maxDate		= calendar.getActualMaximum(Calendar.DATE);
		calendar = (Calendar)displayedDate.clone();
		calendar.set(Calendar.DATE, 1);
		int startWeek 	= calendar.get(Calendar.DAY_OF_WEEK) - 1;
		
		int selectDate = 1;
		for (int i = 0; i < 42; i++) {
			if (i < startWeek) {
				cells[i].state = 0;
			} else if (selectDate > maxDate){
				cells[i].state = 0;
			} else {
				// if is selected day
				if (isCurrentMonth && selectedDay == selectDate) {
					cells[i].state = 3;
				} else {
					if (yearMonthEqual) {
						// Find out specific day in month
						int index = selectDate - 1;
						
						if (index < markedDays.length) {
							if (markedDays[index] == 0) {
								cells[i].state = 1;
							} else {
								cells[i].state = 2;
							}
						} else {
							cells[i].state = 1;
						}
					} else {
						cells[i].state = 1;
					}
				}
				// Moves the copy to the day just placed and then advances the counter, so cellData
				// holds that exact date with a 1-based month.
				calendar.set(Calendar.DATE, selectDate++);
				
				cells[i].cellData.year		= (short)calendar.get(Calendar.YEAR);
				cells[i].cellData.month 	= (byte)(calendar.get(Calendar.MONTH) + 1);
				cells[i].cellData.day 		= (byte)calendar.get(Calendar.DATE);
			}
		}
	}

	/**
	 * Title is the shown year, 年, the 1-based month and 月. Per cell: state 0 hides the ring and
	 * clears the text, 1 shows only the day number, 2 adds the hollow oval and 3 the filled oval.
	 */
	private void updateUI() {
		final String COMBINE_STRING_CHAR = "年";

		String showDate = displayedDate.get(Calendar.YEAR) + COMBINE_STRING_CHAR + 
				(displayedDate.get(Calendar.MONTH) + 1) + "月";
		
		titleView.setText(showDate);
		
		for (int i = 0; i < 42; i++) {
			if (cells[i].state == 0) {
				dayImages[i].setVisibility(View.GONE);
				dayTexts[i].setText("");

			} else if (cells[i].state == 1) {
				dayImages[i].setVisibility(View.GONE);
				dayTexts[i].setText(Byte.toString(cells[i].cellData.day));

			} else if (cells[i].state == 2) {
				dayImages[i].setVisibility(View.VISIBLE);
				dayImages[i].setImageResource(R.drawable.shape_oval_blue_empty);
				dayTexts[i].setText(Byte.toString(cells[i].cellData.day));

			} else if (cells[i].state == 3) {
				dayImages[i].setVisibility(View.VISIBLE);
				dayImages[i].setImageResource(R.drawable.shape_oval_blue);
				dayTexts[i].setText(Byte.toString(cells[i].cellData.day));

			} else {
				dayTexts[i].setText(Byte.toString(cells[i].cellData.day));
			}
		}
	}

	/**
	 * The window asks for 500 by 400 dp; if 500 dp is wider than the screen, both sides shrink by
	 * the same ratio. At 2x density with a 720 px screen: width 1000 px, so height becomes 800 *
	 * 720 / 1000 = 576 and width 720. context must be an Activity, because it is cast to one here.
	 */
	@Override
	protected void onStart() {
		super.onStart();

		DisplayMetrics dm = new DisplayMetrics();
		((Activity)context).getWindowManager().getDefaultDisplay().getMetrics(dm);
		int width 	= dm.widthPixels;
	    Window window = this.getWindow();
	    int dialogWidth = (int)DisplayUtils.dpToPx(500f, context);
	    int height;
	    height = (int)DisplayUtils.dpToPx(400f, context);

	    if (dialogWidth > width) {
			height = height * width / dialogWidth;
			dialogWidth = width;
	    }
	    window.setLayout(dialogWidth, height);
	}

	@Override
	public void onProvideKeyboardShortcuts(
			List<KeyboardShortcutGroup> data, Menu menu, int deviceId) {
	}

	@Override
	public void onPointerCaptureChanged(boolean hasCapture) {
	}

	/**
	 * Rebuilds and redraws before showing, so changes made with setCalendarDate appear even though
	 * that method does not redraw.
	 */
	@Override
	public void show() {
		updateComponent();
		updateUI();
		super.show();
	}
}
