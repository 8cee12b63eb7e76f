/*
 * Lists the recordings a camera holds for a chosen time window, opens one for playback, or
 * downloads it into phone storage as a video file. onCreate sets the window to the last hour and
 * calls updateSearchField, which shows the window and sends a list request; sessionCallback parses
 * the reply packets into items and publishes them to PlaybackAdapter on the end flag. A long press
 * on a row calls downloadRecording_online, whose thread starts the camera download and restarts it
 * until downloadCallback reports a start; download events go to handler as what=1. A raw stream is
 * converted to MP4 by PlayLocal, whose events come back as what=2, and the result is moved into a
 * video folder or copied into MediaStore. The camera listeners are added in onCreate and
 * onActivityResult and removed in onPause, and the result code -77 is passed along to finish the
 * chain of screens.
 */
package com.box.satrizon.iotshomeplus.hicamplay;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.ContentResolver;
import android.content.ContentValues;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.res.Configuration;
import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.os.Environment;
import android.os.Handler;
import android.os.Message;
import android.provider.MediaStore;
import android.view.ContextMenu;
import android.view.LayoutInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.TextView;
import android.widget.Toast;

import com.box.satrizon.iotshomeplus.R;
import com.box.satrizon.iotshomeplus.utility.HiCamManager;
import com.box.satrizon.iotshomeplus.widget.Receive_Foreground;
import com.box.satrizon.iotshomeplus.widget.DialogManager;
import com.velrevia.callback.ICameraDownloadCallback;
import com.velrevia.callback.ICameraIOSessionCallback;
import com.velrevia.callback.PlayLocalFileCallback;
import com.velrevia.content.VelreViaDefines;
import com.velrevia.content.VelreViaDefines.HI_P2P_FILE_INFO;
import com.velrevia.content.VelreViaDefines.HI_P2P_S_PB_LIST_REQ;
import com.velrevia.control.HiCamera;
import com.velrevia.sdk.PlayLocal;

import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Locale;
import java.util.TimeZone;

public class ActivityUserHicameraUsePlaybackList extends Activity
{
	/**
	 * Taken from HiCamManager in onCreate. When it is null, every camera call is skipped and the
	 * list shows one placeholder row.
	 */
	HiCamera camera = null;

	/* UI */
	private DialogManager dialogHelper = null;
	/**
	 * Registered on the first onResume and unregistered in every onPause.
	 */
	private Receive_Foreground foregroundReceiver = null;
	/**
	 * Created on the first download request and reused after that. The download thread checks
	 * whether it is still showing to decide whether to keep retrying.
	 */
	private ProgressDialog progressDialog = null;

	TextView dateTimeText = null;
	ListView listView = null;
	LinearLayout dateTimeLayout = null;

	/* Adapter */
	class PlaybackItem
	{
		/**
		 * The parsed record for one recording. rawData holds the exact bytes it was parsed from
		 * and is passed unchanged to the playback screen.
		 */
		public HI_P2P_FILE_INFO fileInfo = null;
		public byte[] rawData = null;

		public PlaybackItem(HI_P2P_FILE_INFO fileInfo, byte[] rawData)
		{
			this.fileInfo = fileInfo;
			this.rawData = rawData;
		}
	}

	/**
	 * sessionCallback can swap items for a fresh copy, so this list is not the same object as the
	 * activity's items field.
	 */
	public class PlaybackAdapter extends BaseAdapter
	{
		public ArrayList<PlaybackItem> items;
		private LayoutInflater inflater;

		public PlaybackAdapter(Context context, ArrayList<PlaybackItem> tempList)
		{
			inflater = LayoutInflater.from(context);
			// A null list is replaced by an empty one, so getCount never has to check for null.
			if (tempList == null)
			{
				items = new ArrayList<PlaybackItem>();
			}
			else
			{
				items = tempList;
			}
		}

		@Override
		public int getCount()
		{
			return items.size();
		}

		@Override
		public Object getItem(int position)
		{
			return items.get(position);
		}

		@Override
		public long getItemId(int position)
		{
			// The position doubles as the id, so ids are not stable when the list is replaced.
			return position;
		}

		class ItemViewHolder
		{
			TextView dateText;
			TextView timeText;
			TextView typeText;
			TextView lengthText;
			TextView sizeText;
		}

		@SuppressLint({"InflateParams", "ViewHolder"})
		@Override
		public View getView(int position, View convertView, ViewGroup parent)
		{
			ItemViewHolder holder;
			// Rows are recycled. The holder stored in the tag saves the five findViewById lookups
			// on every later bind.
			if (convertView == null)
			{
				convertView = inflater.inflate(R.layout.item_hicamera_playback, null);
				holder = new ItemViewHolder();
				holder.dateText = (TextView) convertView.findViewById(R.id.txtDate_item_hicamera_playback);
				holder.timeText = (TextView) convertView.findViewById(R.id.txtTime_item_hicamera_playback);
				holder.typeText = (TextView) convertView.findViewById(R.id.txtType_item_hicamera_playback);
				holder.lengthText = (TextView) convertView.findViewById(R.id.txtLength_item_hicamera_playback);
				holder.sizeText = (TextView) convertView.findViewById(R.id.txtSize_item_hicamera_playback);
				convertView.setTag(holder);
			}
			else
			{
				holder = (ItemViewHolder) convertView.getTag();
			}

			HI_P2P_FILE_INFO fileInfo = items.get(position).fileInfo;

			// The month is printed as stored in sStartTime, with no offset, unlike the
			// Calendar-based text in updateSearchField.
			String strDateText = String.format(Locale.US, "%04d", fileInfo.sStartTime.year)
					+ "-"
					+ String.format(Locale.US, "%02d", fileInfo.sStartTime.month)
					+ "-"
					+ String.format(Locale.US, "%02d", fileInfo.sStartTime.day);

			// Start and end clock times of the file, formatted like "08:05:00 - 08:10:30".
			String strTimeText = String.format(Locale.US, "%02d", fileInfo.sStartTime.hour)
					+ ":"
					+ String.format(Locale.US, "%02d", fileInfo.sStartTime.minute)
					+ ":"
					+ String.format(Locale.US, "%02d", fileInfo.sStartTime.second)
					+ " - "
					+ String.format(Locale.US, "%02d", fileInfo.sEndTime.hour)
					+ ":"
					+ String.format(Locale.US, "%02d", fileInfo.sEndTime.minute)
					+ ":"
					+ String.format(Locale.US, "%02d", fileInfo.sEndTime.second);

			holder.dateText.setText(strDateText);
			holder.timeText.setText(strTimeText);

			// For any other EventType the text is not set, so a recycled row keeps the type text
			// of the row it last showed.
			switch (fileInfo.EventType)
			{
				case 0:
					holder.typeText.setText("All Recording");
					break;

				case 1:
					holder.typeText.setText("Manual Recording");
					break;

				case 2:
					holder.typeText.setText("Alarm Recording");
					break;

				case 3:
					holder.typeText.setText("Plan Recording");
					break;
			}

			long startTimeMillis = fileInfo.sStartTime.getTimeInMillis2();
			long endTimeMillis = fileInfo.sEndTime.getTimeInMillis2();
			// The length comes from the difference of the two timestamps. For 08:05:00 to 08:10:30
			// that is 330000 ms, so 330 s, which shows as "5:30".
			int duration = (int) ((endTimeMillis - startTimeMillis) / 1000);
			int durationMin = duration / 60;
			int durationSec = duration % 60;

			holder.lengthText.setText(Integer.toString(durationMin) + ":" + String.format(Locale.US, "%02d", durationSec));
			// u32size is shown as it arrives, with "MB" appended.
			holder.sizeText.setText(Integer.toString(fileInfo.u32size) + "MB");

			return convertView;
		}
	}

	/* Control */
	View.OnClickListener clickListener = new View.OnClickListener()
	{
		@Override
		public void onClick(View v)
		{
			// One listener serves the back button, the search-window bar and the time-play button,
			// told apart by view id.
			switch (v.getId())
			{
				case R.id.imgBack_user_hicamera_use_playback_list:
					onBackPressed();
					break;

				case R.id.llayoutDateTime_user_hicamera_use_playback_list:
					// Opens the menu built by dateTimeMenuListener. Its choices arrive in
					// onContextItemSelected.
					dateTimeLayout.showContextMenu();
					break;

				case R.id.imgTimePlay_user_hicamera_use_playback_list:
				{
					Intent intent = new Intent(ActivityUserHicameraUsePlaybackList.this, ActivityUserHicameraUsePlaybackTimePlay.class);
					// Request code 0 takes the general path in onActivityResult: it re-registers
					// the listeners, or finishes on -77.
					startActivityForResult(intent, 0);
					break;
				}
			}
		}
	};

	View.OnCreateContextMenuListener dateTimeMenuListener = new View.OnCreateContextMenuListener()
	{
		@Override
		public void onCreateContextMenu(ContextMenu menu, View v,
									    ContextMenu.ContextMenuInfo menuInfo)
		{
			// Item ids 0 to 3 move the start back by one hour, twelve hours, one day and seven
			// days; id 4 opens the custom range picker. All of this is handled in
			// onContextItemSelected.
			menu.setHeaderTitle("搜尋區間");
			menu.add(0, 0, 0, "最近一小時");
			menu.add(0, 1, 1, "最近半天");
			menu.add(0, 2, 2, "最近一天");
			menu.add(0, 3, 3, "最近一週");
			menu.add(0, 4, 4, "自訂範圍");
		}
	};

	View.OnCreateContextMenuListener downloadMenuListener = new View.OnCreateContextMenuListener()
	{
		@Override
		public void onCreateContextMenu(ContextMenu menu, View v,
									    ContextMenu.ContextMenuInfo menuInfo)
		{
			menu.setHeaderTitle("功能選單");
			// Id 10 has to stay distinct from the window menu's ids 0 to 4, because both menus are
			// handled in onContextItemSelected.
			menu.add(0, 10, 0, "下載檔案");
		}
	};

	/**
	 * Collects records across the reply packets of one list request. updateSearchField clears it
	 * before each request.
	 */
	private ArrayList<PlaybackItem> items = null;
	private PlaybackAdapter adapter = null;

	AdapterView.OnItemClickListener itemClickListener = new AdapterView.OnItemClickListener()
	{
		@Override
		public void onItemClick(AdapterView<?> parent, View view, int position, long id)
		{
			// Reads from adapter.items, the list the view actually shows, so the position matches
			// the tapped row.
			PlaybackItem item = adapter.items.get(position);
			Intent intent = new Intent(ActivityUserHicameraUsePlaybackList.this, ActivityUserHicameraUsePlaybackPlay.class);
			intent.putExtra("HI_P2P_INFO", item.rawData);
			// 0x3D is not checked anywhere in onActivityResult, so it takes the same path as
			// request code 0.
			startActivityForResult(intent, 0x3D);
		}
	};

	/**
	 * A button listener that does nothing, set on the alerts this screen shows.
	 */
	DialogInterface.OnClickListener emptyDialogListener = new DialogInterface.OnClickListener()
	{
		@Override
		public void onClick(DialogInterface arg0, int arg1)
		{

		}
	};

	/**
	 * The search window. Both bounds start at the current time, and the start is then moved back.
	 */
	private Calendar startCalendar = null;
	private Calendar endCalendar = null;

	/* Activity Lifecycle Callbacks */
	@Override
	protected void onCreate(Bundle savedInstanceState)
	{
		super.onCreate(savedInstanceState);

		setContentView(R.layout.activity_user_hicamera_use_playback_list);

		camera = HiCamManager.getInstance().camera;
		if (camera != null)
		{
			// onPause removes these listeners and onActivityResult adds them again, so they are
			// only active while this screen is in front.
			camera.registerIOSessionListener(sessionCallback);
			camera.registerDownloadListener(downloadCallback);
		}

		// creating the dialog
		dialogHelper = new DialogManager(this);

		// foreground receiver
		foregroundReceiver = new Receive_Foreground(this);

		// get ui component reference
		dateTimeText = (TextView) findViewById(R.id.txtDateTime_user_hicamera_use_playback_list);
		listView = (ListView) findViewById(R.id.listviewMain_user_hicamera_use_playback_list);
		dateTimeLayout = (LinearLayout) findViewById(R.id.llayoutDateTime_user_hicamera_use_playback_list);

		// get ui control reference
		ImageView imgBack = (ImageView) findViewById(R.id.imgBack_user_hicamera_use_playback_list);
		ImageView imgTimePlay = (ImageView) findViewById(R.id.imgTimePlay_user_hicamera_use_playback_list);

		if (camera != null)
		{
			// The time-play button appears only when the camera supports both command codes.
			// Otherwise it keeps its layout visibility and has no listener.
			if (camera.getCommandFunction(0x4189) && camera.getCommandFunction(0x418B))
			{
				imgTimePlay.setVisibility(View.VISIBLE);
				imgTimePlay.setOnClickListener(clickListener);
			}
		}

		// Cleared here so the first onResume arms the flag instead of finishing the screen.
		pendingFinish = false;

		// ini items
		items = new ArrayList<>();

		startCalendar = Calendar.getInstance(TimeZone.getDefault());
		startCalendar.setTimeInMillis(System.currentTimeMillis());

		endCalendar = Calendar.getInstance(TimeZone.getDefault());
		endCalendar.setTimeInMillis(System.currentTimeMillis());

		// Calendar.HOUR with -1 moves the start exactly one hour back. At 14:30 the window becomes
		// 13:30 to 14:30.
		startCalendar.add(Calendar.HOUR, -1);

		ArrayList<PlaybackItem> tmpList = new ArrayList<>();
		// Without a camera, one row is built from a 30-byte array so the list is not empty.
		if (camera == null)
		{
			byte[] fake_data = new byte[]{0, 1, 2, 3, 4, 5, 6, 7, 8, 9,
										  0, 1, 2, 3, 4, 5, 6, 7, 8, 9,
										  0, 1, 2, 3, 4, 5, 6, 7, 8, 9};

			HI_P2P_FILE_INFO info = new HI_P2P_FILE_INFO(fake_data);
			tmpList.add(new PlaybackItem(info, fake_data));
		}

		adapter = new PlaybackAdapter(getApplicationContext(), tmpList);
		listView.setAdapter(adapter);
		listView.setOnItemClickListener(itemClickListener);
		// A long press on a row opens the download menu, and the pressed position reaches
		// onContextItemSelected through the menu info.
		listView.setOnCreateContextMenuListener(downloadMenuListener);
		listView.setDivider(new ColorDrawable(Color.BLACK));
		listView.setDividerHeight(10);

		imgBack.setClickable(true);
		imgBack.setOnClickListener(clickListener);

		dateTimeLayout.setClickable(true);
		dateTimeLayout.setOnClickListener(clickListener);
		dateTimeLayout.setOnCreateContextMenuListener(dateTimeMenuListener);

		// Shows the initial one-hour window and sends the first list request.
		updateSearchField();
	}

	@Override
	protected void onDestroy()
	{
		super.onDestroy();

		// release the dialog
		dialogHelper.dismissAlert();
		// The progress dialog is dismissed so it does not outlive the activity window.
		if (progressDialog != null)
		{
			progressDialog.dismiss();
		}
	}

	@Override
	protected void onPause()
	{
		super.onPause();

		// The SDK is told to stop only when a download has been reported as started. The flag is
		// cleared in either case.
		dialogHelper.dismissProgress();
		if (camera != null)
		{
			if (downloading)
			{
				camera.stopDownloadRecording();
			}
			downloading = false;
			camera.unregisterIOSessionListener(sessionCallback);
			camera.unregisterDownloadListener(downloadCallback);
		}

		if (localPlayer != null)
		{
			localPlayer.unregisterPlayLocalStateListener(playLocalCallback);
			// Abandon any MP4 conversion in progress and remove its partial output.
			localPlayer.Stop2Mp4();
			localPlayer = null;
			if (outputFile != null && outputFile.exists())
			{
				outputFile.delete();
			}
		}

		// Paired with the register call in onResume.
		foregroundReceiver.unregister();
	}

	@Override
	protected void onStart()
	{
		super.onStart();
	}

	/**
	 * Set by the first onResume. Any later onResume that is not preceded by onActivityResult,
	 * which clears the flag, ends this screen with -77. Leaving the app and coming back is one
	 * example.
	 */
	private boolean pendingFinish = false;

	@Override
	protected void onResume()
	{
		super.onResume();

		if (pendingFinish)
		{
			// -77 asks every screen in the chain to finish; onActivityResult passes it on when a
			// child returns it.
			setResult(-77);
			finish();
		}
		else
		{
			pendingFinish = true;

			foregroundReceiver.register();
		}
	}

	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data)
	{
		super.onActivityResult(requestCode, resultCode, data);

		// A child that ended with -77 makes this screen end the same way.
		if (resultCode == -77)
		{
			this.setResult(-77);
			finish();
		}
		else
		{
			// onActivityResult runs before onResume when a child returns, so clearing the flag
			// here keeps the next onResume from finishing the screen.
			pendingFinish = false;
			if (camera != null)
			{
				// onPause removed both listeners, so they are added back for the next search and
				// download.
				camera.registerIOSessionListener(sessionCallback);
				camera.registerDownloadListener(downloadCallback);
			}

			// 0x3C is the custom range picker started from menu item 4. It is acted on only when
			// the picker returns RESULT_OK with data.
			if (requestCode == 0x3C && resultCode == RESULT_OK && data != null)
			{
				adapter.items.clear();
				adapter.notifyDataSetChanged();

				// A missing extra falls back to 00:00 on the first day of 1900 for that bound.
				int startYear = data.getIntExtra("START_YEAR", 1900);
				int startMonth = data.getIntExtra("START_MONTH", 1);
				int startDay = data.getIntExtra("START_DAY", 1);
				int startHour = data.getIntExtra("START_HOUR", 0);
				int startMinute = data.getIntExtra("START_MIN", 0);

				int endYear = data.getIntExtra("END_YEAR", 1900);
				int endMonth = data.getIntExtra("END_MONTH", 1);
				int endDay = data.getIntExtra("END_DAY", 1);
				int endHour = data.getIntExtra("END_HOUR", 0);
				int endMinute = data.getIntExtra("END_MIN", 0);

				startCalendar.set(Calendar.YEAR, startYear);
				// The extras carry months from 1 to 12 while Calendar counts from 0, so
				// START_MONTH 3 becomes Calendar.MONTH 2, which is March.
				startCalendar.set(Calendar.MONTH, startMonth - 1);
				startCalendar.set(Calendar.DAY_OF_MONTH, startDay);
				startCalendar.set(Calendar.HOUR_OF_DAY, startHour);
				startCalendar.set(Calendar.MINUTE, startMinute);
				// Seconds are zeroed, but milliseconds keep whatever value the calendar already
				// held.
				startCalendar.set(Calendar.SECOND, 0);

				endCalendar.set(Calendar.YEAR, endYear);
				endCalendar.set(Calendar.MONTH, endMonth - 1);
				endCalendar.set(Calendar.DAY_OF_MONTH, endDay);
				endCalendar.set(Calendar.HOUR_OF_DAY, endHour);
				endCalendar.set(Calendar.MINUTE, endMinute);
				endCalendar.set(Calendar.SECOND, 0);

				// The spinner closes by itself after 8000 ms. sessionCallback dismisses it sooner
				// when a non-empty result arrives.
				dialogHelper.showSpinnerTimed(8000L);

				updateSearchField();
			}
		}
	}

	/**
	 * Records the last orientation seen. Nothing else in this class reads it.
	 */
	private int orientation = -1;

	@Override
	public void onConfigurationChanged(Configuration newConfig)
	{
		super.onConfigurationChanged(newConfig);
		if (orientation != newConfig.orientation)
		{
			orientation = newConfig.orientation;
		}
	}

	@Override
	public boolean onContextItemSelected(MenuItem item)
	{
		switch (item.getItemId())
		{
			case 0:
			{
				// Each preset empties the shown list, resets both bounds to now, moves the start
				// back, and then searches again.
				adapter.items.clear();
				adapter.notifyDataSetChanged();

				startCalendar.setTimeInMillis(System.currentTimeMillis());
				endCalendar.setTimeInMillis(System.currentTimeMillis());

				startCalendar.add(Calendar.HOUR, -1);

				dialogHelper.showSpinnerTimed(8000L);

				updateSearchField();
				break;
			}

			case 1:
			{
				adapter.items.clear();
				adapter.notifyDataSetChanged();

				startCalendar.setTimeInMillis(System.currentTimeMillis());
				endCalendar.setTimeInMillis(System.currentTimeMillis());

				startCalendar.add(Calendar.HOUR, -12);

				dialogHelper.showSpinnerTimed(8000L);

				updateSearchField();
				break;
			}

			case 2:
			{
				adapter.items.clear();
				adapter.notifyDataSetChanged();

				startCalendar.setTimeInMillis(System.currentTimeMillis());
				endCalendar.setTimeInMillis(System.currentTimeMillis());

				// Subtracting days rolls across month and year boundaries, so the first day of a
				// month becomes the last day of the month before.
				startCalendar.add(Calendar.DAY_OF_MONTH, -1);

				dialogHelper.showSpinnerTimed(8000L);

				updateSearchField();
				break;
			}

			case 3:
			{
				adapter.items.clear();
				adapter.notifyDataSetChanged();

				startCalendar.setTimeInMillis(System.currentTimeMillis());
				endCalendar.setTimeInMillis(System.currentTimeMillis());

				startCalendar.add(Calendar.DAY_OF_MONTH, -7);

				dialogHelper.showSpinnerTimed(8000L);

				updateSearchField();
				break;
			}

			case 4:
			{
				Intent intent = new Intent(ActivityUserHicameraUsePlaybackList.this, ActivityUserHicameraUsePlaybackDateTime.class);

				// The picker opens with the current window. The month is sent 1-based and
				// converted back in onActivityResult.
				intent.putExtra("START_YEAR", startCalendar.get(Calendar.YEAR));
				intent.putExtra("START_MONTH", startCalendar.get(Calendar.MONTH) + 1);
				intent.putExtra("START_DAY", startCalendar.get(Calendar.DAY_OF_MONTH));
				intent.putExtra("START_HOUR", startCalendar.get(Calendar.HOUR_OF_DAY));
				intent.putExtra("START_MIN", startCalendar.get(Calendar.MINUTE));

				intent.putExtra("END_YEAR", endCalendar.get(Calendar.YEAR));
				intent.putExtra("END_MONTH", endCalendar.get(Calendar.MONTH) + 1);
				intent.putExtra("END_DAY", endCalendar.get(Calendar.DAY_OF_MONTH));
				intent.putExtra("END_HOUR", endCalendar.get(Calendar.HOUR_OF_DAY));
				intent.putExtra("END_MIN", endCalendar.get(Calendar.MINUTE));

				startActivityForResult(intent, 0x3C);
				break;
			}

			case 10:
			{
				// Without a camera there is nothing to download from, so the menu choice does
				// nothing.
				if (camera == null)
				{
					break;
				}
				// The position of the row that was long-pressed.
				AdapterView.AdapterContextMenuInfo info = (AdapterView.AdapterContextMenuInfo) item.getMenuInfo();
				int position = info.position;
				PlaybackItem data = adapter.items.get(position);

				// Cleared so that, if the start callback gives no path, completion falls back to
				// the cache .h264 path.
				downloadPath = "";
				selectedFile = data.fileInfo;
				// Returns at once; the work runs on downloadThread.
				downloadRecording_online(selectedFile);

				// The dialog is shown before the SDK reports anything. Keeping it visible is what
				// lets the retry loop go on.
				if (progressDialog == null)
				{
					progressDialog = new ProgressDialog(ActivityUserHicameraUsePlaybackList.this, AlertDialog.THEME_HOLO_DARK);
				}
				progressDialog.setProgressStyle(ProgressDialog.STYLE_HORIZONTAL);
				progressDialog.setTitle("影片處理程序");
				progressDialog.setMessage("檔案下載中......");
				progressDialog.setMax(100);
				progressDialog.setProgress(0);
				progressDialog.setIndeterminate(false);
				if (!progressDialog.isShowing())
				{
					progressDialog.show();
				}
				break;
			}
		}

		// Returns the superclass result for every id, including the ones handled above.
		return super.onContextItemSelected(item);
	}

	/**
	 * Shows the window as "yyyy-MM-dd HH:mm - yyyy-MM-dd HH:mm" and, when there is a camera, sends
	 * a new list request for it.
	 */
	private void updateSearchField()
	{
		String strDateText = String.format(Locale.US, "%04d", startCalendar.get(Calendar.YEAR))
				+ "-"
				+ String.format(Locale.US, "%02d", 1 + startCalendar.get(Calendar.MONTH))
				+ "-"
				+ String.format(Locale.US, "%02d", startCalendar.get(Calendar.DAY_OF_MONTH));

		String strTimeText = String.format(Locale.US, "%02d", startCalendar.get(Calendar.HOUR_OF_DAY))
				+ ":"
				+ String.format(Locale.US, "%02d", startCalendar.get(Calendar.MINUTE));

		String strEndDateText = String.format(Locale.US, "%04d", endCalendar.get(Calendar.YEAR))
				+ "-"
				+ String.format(Locale.US, "%02d", 1 + endCalendar.get(Calendar.MONTH))
				+ "-"
				+ String.format(Locale.US, "%02d", endCalendar.get(Calendar.DAY_OF_MONTH));

		String strEndTimeText = String.format(Locale.US, "%02d", endCalendar.get(Calendar.HOUR_OF_DAY))
				+ ":"
				+ String.format(Locale.US, "%02d", endCalendar.get(Calendar.MINUTE));

		dateTimeText.setText(strDateText + " " + strTimeText + " - " + strEndDateText + " " + strEndTimeText);

		if (camera != null)
		{
			// Cleared so the replies to this request do not mix with records from an earlier one.
			items.clear();

			// The first supported code is used, in the order 0x4159, 0x413D, 0x412D, with 0x2001
			// as the fallback. Only 0x4159 passes 0 as the last argument; the others pass 1.
			if (camera.getCommandFunction(0x4159))
			{
				camera.sendIOCtrl(0x4159, HI_P2P_S_PB_LIST_REQ.parseContent(0, startCalendar.getTimeInMillis(), endCalendar.getTimeInMillis(), (byte) 0, 0));  //0x4159 16729
			}
			else if (camera.getCommandFunction(0x413D))
			{
				camera.sendIOCtrl(0x413D, HI_P2P_S_PB_LIST_REQ.parseContent(0, startCalendar.getTimeInMillis(), endCalendar.getTimeInMillis(), (byte) 0, 1));  //0x413D 16701
			}
			else if (camera.getCommandFunction(0x412D))
			{
				camera.sendIOCtrl(0x412D, HI_P2P_S_PB_LIST_REQ.parseContent(0, startCalendar.getTimeInMillis(), endCalendar.getTimeInMillis(), (byte) 0, 1));  //0x412D 16685
			}
			else
			{
				camera.sendIOCtrl(0x2001, HI_P2P_S_PB_LIST_REQ.parseContent(0, startCalendar.getTimeInMillis(), endCalendar.getTimeInMillis(), (byte) 0, 1));  //0x2001 8193
			}
		}
	}

	/**
	 * Set when a download is chosen. Completion uses its times to name the output file.
	 */
	private HI_P2P_FILE_INFO selectedFile = null;

	ICameraIOSessionCallback sessionCallback = new ICameraIOSessionCallback()
	{
		@Override
		public void receiveIOCtrlData(HiCamera hiCamera, int avChannel, byte[] dataIn, int dataSize)
		{
			// Layout as read here: byte 8 is the end flag, byte 9 the record count, and records of
			// HI_P2P_FILE_INFO.sizeof() bytes start at offset 12. Only replies on the four list
			// codes are parsed.
			if ((avChannel == 0x2001 || avChannel == 0x412D || avChannel == 0x413D || avChannel == 0x4159) && dataIn.length >= 12)
			{
				byte isEnd = dataIn[8];
				byte len = dataIn[9];

				// len is a signed byte, so a count above 127 reads as negative and the packet is
				// skipped.
				if (len > 0)
				{
					int segmentSize = HI_P2P_FILE_INFO.sizeof();
					final ArrayList<PlaybackItem> received = new ArrayList<>();
					for (int i = 0; i < len; i++)
					{
						// Stops at the last complete record when the packet is shorter than len
						// records.
						if (12 + (i + 1) * segmentSize > dataIn.length)
						{
							break;
						}
						byte[] dataSeg = new byte[segmentSize];
						System.arraycopy(dataIn, 12 + i * segmentSize, dataSeg, 0, segmentSize);
						HI_P2P_FILE_INFO inf = new HI_P2P_FILE_INFO(dataSeg);

						received.add(new PlaybackItem(inf, dataSeg));
					}
					// Records are gathered on the UI thread. The list view sees records only after
					// the final packet, as one copy of everything gathered. An empty result leaves
					// the list empty.
					final boolean isLast = (isEnd == 1);
					// The post happens only for packets that carry at least one record, so the end
					// flag is acted on only in such a packet.
					handler.post(new Runnable()
					{
						@Override
						public void run()
						{
							items.addAll(received);
							if (isLast)
							{
								if (!items.isEmpty())
								{
									// Publishes a copy, so clearing items for the next search does
									// not empty the list being shown.
									adapter.items = new ArrayList<>(items);
									dialogHelper.dismissProgress();
									adapter.notifyDataSetChanged();
								}
							}
						}
					});
				}
			}
		}

		@Override
		public void receiveSessionState(HiCamera hiCamera, int state)
		{
		}
	};

	/**
	 * Set to "cam_video" in downloadRecording_online. It is the base name of every cache file.
	 */
	private String cacheName = null;

	/* Downloading it to the phone memory */
	ICameraDownloadCallback downloadCallback = new ICameraDownloadCallback()
	{
		@Override
		public void callbackDownloadState(HiCamera hiCamera, int AllSize, int curSize, int result, String filename)
		{
			// Ignores events from any camera object other than the one this screen uses.
			if (hiCamera != camera)
			{
				return;
			}
			// Hands the event to the UI thread as what=1, with the result code in arg1 and the
			// sizes and path in the bundle.
			Message msg = handler.obtainMessage();
			msg.what = 1;  // 处理msg分支
			msg.arg1 = result;
			Bundle bd = new Bundle();
			bd.putLong("total", AllSize);
			bd.putLong("curSize", curSize);
			bd.putString("path", filename);
			msg.setData(bd);
			handler.sendMessage(msg);
		}

		@Override
		public void callbackDownloadSnapData(HiCamera hiCamera, int result, byte[] data,
				int width, int height)
		{
		}
	};

	private String downloadPath = null;
	/**
	 * 0 means a raw stream that needs conversion, 1 means avi and 2 means mp4. It is set from the
	 * path when the download starts.
	 */
	private int fileType = 0;

	/* Convert it to video file */
	PlayLocalFileCallback playLocalCallback = new PlayLocalFileCallback()
	{
		@Override
		public void callbackplaylocal(int image_Height, int size, int file_time, long toltaltime, int now_timestamp,
				int type)
		{
			Message msg;
			// Only event types 10, 12, 13 and -11 are forwarded to the handler as what=2; any
			// other type is dropped.
			switch (type)
			{
				case 10:
				{
					Bundle bd = new Bundle();
					bd.putInt("filetime", file_time);
					msg = handler.obtainMessage();
					msg.what = 2;  // 处理msg分支
					msg.arg1 = type;
					msg.setData(bd);
					handler.sendMessage(msg);
					break;
				}
				case -11:
				{
					msg = handler.obtainMessage();
					msg.what = 2;  // 处理msg分支
					msg.arg1 = type;
					handler.sendMessage(msg);
					break;
				}
				case 13:
				{
					msg = handler.obtainMessage();
					msg.what = 2;  // 处理msg分支
					msg.arg1 = type;
					handler.sendMessage(msg);
					break;
				}
				case 12:
				{
					// The first timestamp of a conversion becomes baseTime, so sub is the time
					// elapsed since then. baseTime is reset to 0 before each conversion.
					if (baseTime == 0)
					{
						baseTime = toltaltime;
					}
					int sub = (int) (toltaltime - baseTime);
					Bundle bd = new Bundle();
					bd.putInt("filetime", file_time);
					bd.putInt("sub", sub);
					msg = handler.obtainMessage();
					msg.what = 2;  // 处理msg分支
					msg.arg1 = type;
					msg.setData(bd);
					handler.sendMessage(msg);
					break;
				}
			}
		}
	};

	private long baseTime = 0;
	private PlayLocal localPlayer = null;
	private String outputPath = null;
	private String outputName = null;
	private File outputFile = null;

	@SuppressLint("HandlerLeak")
	Handler handler = new Handler()
	{
		@Override
		public void handleMessage(Message msg)
		{
			if (msg.what == 0)
			{
				dialogHelper.dismissProgress();

				adapter.notifyDataSetChanged();
			}
			else if (msg.what == 1)
			{
				Bundle dateBundle = msg.getData();
				int result = msg.arg1;
				// Result 0 marks the download start, 1 a progress step, 2 completion, and 3 or 4 a
				// failure.
				if (result == 0)
				{
					// download started
					downloadFinished = true;
					// Without a dialog the method returns before downloading is set, so later
					// progress messages are ignored.
					if (progressDialog == null)
					{
						return;
					}
					progressDialog.setMessage("檔案下載中......");
					progressDialog.setProgress(0);
					if (!progressDialog.isShowing())
					{
						progressDialog.show();
					}
					downloading = true;
					downloadPath = dateBundle.getString("path");
					if (downloadPath == null)
					{
						downloadPath = "";
					}

					// pick the file type from the last three characters of the path
					String extension = "";
					// A path ending in "cam_video.avi" gives "avi", so fileType becomes 1. A path
					// shorter than three characters counts as raw.
					int length = downloadPath.length();
					if (length >= 3)
					{
						extension = downloadPath.substring(length - 3, length);
					}
					if (extension.contains("avi"))
					{
						fileType = 1;
					}
					else if (extension.contains("mp4"))
					{
						fileType = 2;
					}
					else
					{
						fileType = 0;
					}
				}
				else if (result == 1)
				{
					if (!downloading)
					{
						return;
					}

					// For a raw stream the bar stops at 80 and conversion fills the range from 80
					// to 100.
					float maxPercent = 80f;
					if (fileType > 0)
					{
						maxPercent = 100f;
					}

					long totalTemp = dateBundle.getLong("total");
					long curSizeTemp = dateBundle.getLong("curSize");
					// The text shows whole kilobytes, and the current size is capped at the total.
					long totalShow = totalTemp / 1024;
					long curShow = curSizeTemp / 1024;
					if (curShow > totalShow)
					{
						curShow = totalShow;
					}
					String str = "檔案下載中......\n" + Long.toString(curShow) + "/" + Long.toString(totalShow) + " KB";
					progressDialog.setMessage(str);

					float value;
					if (totalTemp == 0)
					{
						// When no total is reported, 1 MiB is used as the scale, so 524288 bytes
						// with a maximum of 80 gives 40.
						value = curSizeTemp * maxPercent / 1048576f;
					}
					else
					{
						// 3000000 of 6000000 bytes with a maximum of 80 gives 40.
						value = curSizeTemp * maxPercent / totalTemp;
					}
					// Held one below the maximum, so the full value appears only on completion.
					if (value >= maxPercent)
					{
						value = maxPercent - 1f;
					}
					progressDialog.setProgress((int) value);
				}
				else if (result == 2)
				{
					// download completed
					if (fileType > 0)
					{
						progressDialog.setProgress(100);
					}
					else
					{
						progressDialog.setProgress(80);
					}
					downloading = false;
					// No path was reported, so the raw cache file is assumed.
					if (downloadPath.equals(""))
					{
						downloadPath = cacheDir + File.separator + cacheName + ".h264";
					}

					String videoDir;
					// From Android Q on, the app-specific external directory is used; before that,
					// the shared storage root. Both get Satrizon/Video/<camera uid>.
					if (android.os.Build.VERSION.SDK_INT >= android.os.Build.VERSION_CODES.Q)
					{
						videoDir = getExternalFilesDir(null).getPath() + File.separator + "Satrizon" + File.separator + "Video" + File.separator + camera.getUid();
					}
					else
					{
						videoDir = Environment.getExternalStorageDirectory().getPath() + File.separator + "Satrizon" + File.separator + "Video" + File.separator + camera.getUid();
					}

					// The file name is the start date and time followed by the end time, in the
					// form yyyy-MM-dd-HH-mm-ss-HH-mm-ss.
					String videoName = String.format(Locale.US, "%04d", selectedFile.sStartTime.year)
							+ "-"
							+ String.format(Locale.US, "%02d", selectedFile.sStartTime.month)
							+ "-"
							+ String.format(Locale.US, "%02d", selectedFile.sStartTime.day)
							+ "-"
							+ String.format(Locale.US, "%02d", selectedFile.sStartTime.hour)
							+ "-"
							+ String.format(Locale.US, "%02d", selectedFile.sStartTime.minute)
							+ "-"
							+ String.format(Locale.US, "%02d", selectedFile.sStartTime.second)
							+ "-"
							+ String.format(Locale.US, "%02d", selectedFile.sEndTime.hour)
							+ "-"
							+ String.format(Locale.US, "%02d", selectedFile.sEndTime.minute)
							+ "-"
							+ String.format(Locale.US, "%02d", selectedFile.sEndTime.second);

					new File(videoDir).mkdirs();

					if (fileType == 0)
					{
						// raw stream, convert it to mp4
						baseTime = 0;
						// One converter is reused across downloads until a conversion ends or
						// fails.
						if (localPlayer == null)
						{
							localPlayer = new PlayLocal();
							localPlayer.registerPlayLocalStateListener(playLocalCallback);
						}
						outputPath = videoDir + File.separator + videoName + ".mp4";
						outputName = videoName + ".mp4";
						outputFile = new File(outputPath);
						// When a file of that name already exists, no conversion runs and the
						// existing file is reported as the result. Otherwise an empty file is
						// created and conversion starts, and a nonzero return brings up an alert.
						if (!outputFile.exists())
						{
							try
							{
								outputFile.createNewFile();
							}
							catch (IOException e)
							{
								e.printStackTrace();
							}
							if (localPlayer.Start2Mp4(downloadPath, outputFile.getAbsolutePath()) != 0)
							{
								dialogHelper.setNegativeListener(emptyDialogListener);
								dialogHelper.showAlert(false, getString(R.string.dialog_title_message), "轉換失敗");
							}
						}
						else
						{
							localPlayer.unregisterPlayLocalStateListener(playLocalCallback);
							localPlayer = null;
							progressDialog.setProgress(100);
							progressDialog.dismiss();
							Toast.makeText(getApplicationContext(), "成功產生影片檔於" + outputPath, Toast.LENGTH_SHORT).show();
						}
					}
					else if (fileType == 1 || fileType == 2)
					{
						// already a video file, move it to the video folder
						String extension = (fileType == 1) ? ".avi" : ".mp4";
						outputPath = videoDir + File.separator + videoName + extension;
						outputName = videoName + extension;
						// The source is built from cacheName and the extension, not from
						// downloadPath.
						File cacheFile = new File(cacheDir, cacheName + extension);
						File videoFile = new File(videoDir, videoName + extension);
						// The dialog is closed before the move, whether or not the move succeeds.
						progressDialog.dismiss();
						if (cacheFile.exists() && cacheFile.renameTo(videoFile))
						{
							// Asks the media scanner to index the moved file.
							Uri path = Uri.fromFile(videoFile);
							Intent intent = new Intent(Intent.ACTION_MEDIA_SCANNER_SCAN_FILE, path);
							sendBroadcast(intent);
							Toast.makeText(getApplicationContext(), "成功產生影片檔於" + outputPath, Toast.LENGTH_SHORT).show();
						}
						else
						{
							dialogHelper.setNegativeListener(emptyDialogListener);
							dialogHelper.showAlert(false, getString(R.string.dialog_title_message), "處理檔案失敗");
						}
					}
				}
				else if (result == 3 || result == 4)
				{
					// download failed
					if (progressDialog != null)
					{
						progressDialog.dismiss();
					}
					// Result 4, while a download is running, also stops it and reconnects the
					// camera. Result 3 only clears the flag.
					if (result == 4)
					{
						if (camera != null && downloading)
						{
							camera.stopDownloadRecording();
							downloading = false;
							camera.disconnect(1);
							camera.connect();
						}
					}
					else
					{
						downloading = false;
					}
					dialogHelper.setNegativeListener(emptyDialogListener);
					dialogHelper.showAlert(false, getString(R.string.dialog_title_message), "取得檔案失敗");
				}
			}
			else if (msg.what == 2)
			{
				/* Converting local files */
				final Bundle dateBundle = msg.getData();
				final int msgTemp = msg.arg1;
				if (msgTemp == 12)
				{
					int filetime = dateBundle.getInt("filetime");
					int subtimeTemp = dateBundle.getInt("sub");
					// Conversion progress maps onto 80 to 100. With sub 5000 and filetime 10:
					// 5000/1000/10*100 = 50, then 50*20/100 = 10, plus 80 gives 90.
					int current = (int) ((int) Math.round(subtimeTemp / 1000.0 / filetime * 100.0) * 20 / 100 + 80.0f);
					if (current >= 100)
					{
						// Held at 99 until event 13 sets 100.
						current = 99;
					}
					progressDialog.setProgress(current);
				}
				else if (msgTemp == 13)
				{
					// Event 13 ends the conversion. The converter is released and the raw download
					// deleted.
					localPlayer.unregisterPlayLocalStateListener(playLocalCallback);
					localPlayer.Stop2Mp4();
					localPlayer = null;
					progressDialog.setProgress(100);

					File fileTemp = new File(downloadPath);
					if (fileTemp.exists())
					{
						fileTemp.delete();
					}

					progressDialog.dismiss();

					// Below Q the file is indexed in place. From Q on it is copied into MediaStore
					// under Movies/Satrizon/Camera/<uid>, and the app-specific copy stays.
					if (android.os.Build.VERSION.SDK_INT < android.os.Build.VERSION_CODES.Q)
					{
						Uri path = Uri.fromFile(outputFile);
						Intent intent = new Intent(Intent.ACTION_MEDIA_SCANNER_SCAN_FILE, path);
						sendBroadcast(intent);
						Toast.makeText(getApplicationContext(), "成功產生影片檔於" + outputPath, Toast.LENGTH_SHORT).show();
					}
					else
					{
						if (outputFile != null)
						{
							String fileName = outputName;
							ContentValues videoDetails = new ContentValues();
							videoDetails.put(MediaStore.Video.Media.DESCRIPTION, "camera video");
							videoDetails.put(MediaStore.Video.Media.DISPLAY_NAME, fileName);
							videoDetails.put(MediaStore.MediaColumns.MIME_TYPE, "video/mp4");
							videoDetails.put(MediaStore.Video.Media.TITLE, fileName);

							String targetFolder = "Movies/" + "Satrizon" + "/" + "Camera" + "/" + camera.getUid();
							videoDetails.put(MediaStore.Video.Media.RELATIVE_PATH, targetFolder);

							Uri videoContentUri_Video = MediaStore.Video.Media.EXTERNAL_CONTENT_URI;
							ContentResolver resolver = getContentResolver();
							// When the insert returns null, no output stream is opened, nothing is
							// copied and no message appears.
							Uri fileUriTemp = resolver.insert(videoContentUri_Video, videoDetails);

							FileInputStream inputStream = null;
							OutputStream outputStream = null;
							try
							{
								inputStream = new FileInputStream(outputFile);

								if (fileUriTemp != null)
								{
									outputStream = resolver.openOutputStream(fileUriTemp);
								}

								if (outputStream != null)
								{
									// Copied in 2048-byte chunks; an IO error removes the entry,
									// and the streams are still closed.
									byte[] buf = new byte[2048];
									int len = 0;
									while ((len = inputStream.read(buf)) != -1)
									{
										outputStream.write(buf, 0, len);
									}
									Toast.makeText(getApplicationContext(), "成功產生影片檔案", Toast.LENGTH_SHORT).show();
								}
							}
							catch (IOException e)
							{
								if (fileUriTemp != null)
								{
									resolver.delete(fileUriTemp, null, null);
								}
								dialogHelper.setNegativeListener(emptyDialogListener);
								dialogHelper.showAlert(false, getString(R.string.dialog_title_message), "處理檔案失敗");
							}
							finally
							{
								try
								{
									if (inputStream != null)
									{
										inputStream.close();
									}
									if (outputStream != null)
									{
										outputStream.flush();
										outputStream.close();
									}
								}
								catch (IOException e)
								{
								}
							}
						}
						else
						{
							dialogHelper.setNegativeListener(emptyDialogListener);
							dialogHelper.showAlert(false, getString(R.string.dialog_title_message), "處理檔案失敗");
						}
					}
				}
				else if (msgTemp == 10)
				{
					// Event 10 marks the start of conversion. The dialog text changes and the
					// dialog is shown again if it was closed.
					if (progressDialog != null)
					{
						progressDialog.setMessage("檔案編碼中......");
					}
					if (progressDialog != null && !progressDialog.isShowing())
					{
						progressDialog.show();
					}
				}
				else if (msgTemp == -11)
				{
					// Event -11 is a conversion failure. The partial output is removed and the
					// converter released.
					if (outputFile != null && outputFile.exists())
					{
						outputFile.delete();
					}

					localPlayer.unregisterPlayLocalStateListener(playLocalCallback);
					localPlayer.Stop2Mp4();
					localPlayer = null;

					if (progressDialog != null)
					{
						progressDialog.dismiss();
					}

					dialogHelper.setNegativeListener(emptyDialogListener);
					dialogHelper.showAlert(false, getString(R.string.dialog_title_message), "處理檔案失敗");
				}
			}

		}
	};

	/**
	 * Start time of the chosen file. The download thread reads it on every start and restart.
	 */
	private VelreViaDefines.STimeDay startTime = null;
	/**
	 * Cache folder built in downloadRecording_online. The completion path and the download calls
	 * both use it.
	 */
	private String cacheDir = null;

	// downloading: a download is in progress; downloadFinished: set once the SDK reports the download has started, which ends the retry loop
	private volatile boolean downloading = false;
	private volatile boolean downloadFinished = false;

	/**
	 * At most one download thread runs. downloadRecording_online starts a new one only when none
	 * is alive.
	 */
	private Thread downloadThread = null;

	/**
	 * Starts the download, then runs up to ten rounds. Each round checks after each of four
	 * 3-second waits, then stops the download on the UI thread, waits 2 seconds and starts again.
	 * The loop ends as soon as downloadFinished is set or the dialog is missing or hidden.
	 */
	Runnable downloadRunnable = new Runnable()
	{
		public void run()
		{
			camera.startDownloadRecording2(startTime, cacheDir + File.separator, cacheName, 2);

			for (int i = 0; i < 10; i++)
			{
				try
				{
					Thread.sleep(3000);
				}
				catch (InterruptedException e)
				{
					e.printStackTrace();
				}

				// downloadFinished is volatile, so the UI thread's write is seen here.
				if (downloadFinished || progressDialog == null || !progressDialog.isShowing())
				{
					break;
				}

				try
				{
					Thread.sleep(3000);
				}
				catch (InterruptedException e)
				{
					e.printStackTrace();
				}

				if (downloadFinished || progressDialog == null || !progressDialog.isShowing())
				{
					break;
				}

				try
				{
					Thread.sleep(3000);
				}
				catch (InterruptedException e)
				{
					e.printStackTrace();
				}

				if (downloadFinished || progressDialog == null || !progressDialog.isShowing())
				{
					break;
				}

				try
				{
					Thread.sleep(3000);
				}
				catch (InterruptedException e)
				{
					e.printStackTrace();
				}

				if (downloadFinished || progressDialog == null || !progressDialog.isShowing())
				{
					break;
				}

				// The stop runs on the UI thread while the restart below runs on this thread after
				// a 2-second pause.
				runOnUiThread(new Runnable()
				{
					@Override
					public void run()
					{
						camera.stopDownloadRecording();
					}
				});

				try
				{
					Thread.sleep(2000);
				}
				catch (InterruptedException e)
				{
					e.printStackTrace();
				}

				// After the tenth round this last restart is left running with no further check.
				camera.startDownloadRecording2(startTime, cacheDir + File.separator, cacheName, 2);
			}
		}
	};

	private void downloadRecording_online(VelreViaDefines.HI_P2P_FILE_INFO fileInfo)
	{
		cacheDir = "";
		if (android.os.Build.VERSION.SDK_INT >= android.os.Build.VERSION_CODES.Q)
		{
			cacheDir = this.getExternalCacheDir().getPath();
		}
		else
		{
			cacheDir = Environment.getExternalStorageDirectory().getPath();  //存储卡根目录
		}

		// The folder becomes <root>/Satrizon/cache, and each cache file is named cam_video plus an
		// extension.
		cacheDir += File.separator + "Satrizon" + File.separator + "cache";

		String strPath = cacheDir + File.separator;
		cacheName = "cam_video";

		strPath += cacheName;  //拼接目录与文件名

		File file = new File(cacheDir);
		if (!file.exists())
		{
			file.mkdirs();  //创建目录
		}

		// Leftovers with any of the four extensions are deleted, so completion cannot pick up a
		// file from an earlier download.
		File aviFile = new File(strPath + ".avi");
		File mp4File = new File(strPath + ".mp4");
		File h264File = new File(strPath + ".h264");
		File h265File = new File(strPath + ".h265");
		if (aviFile.exists())
		{
			aviFile.delete();
		}
		if (mp4File.exists())
		{
			mp4File.delete();
		}
		if (h264File.exists())
		{
			h264File.delete();
		}
		if (h265File.exists())
		{
			h265File.delete();
		}

		startTime = fileInfo.sStartTime;
		// While a thread is still alive none is started, and downloadFinished keeps its value. The
		// running thread picks up the new startTime at its next restart.
		if (downloadThread == null || !downloadThread.isAlive())
		{
			downloadFinished = false;
			downloadThread = new Thread(downloadRunnable);
			downloadThread.start();
		}
	}

}
