/*
 * Shows a smart plug's power usage as a line chart for a chosen day, week, month or year, fetched
 * over the network. onResume connects through NetClient, and once connectListener reports success
 * it calls setViewMode. setViewMode updates the tabs and arrows and calls restartPolling, whose
 * background thread sends one query for the current period and records its date and mode in
 * lastYear, lastMonth, lastDay and lastMode. dataListener accepts only a reply that matches those
 * values, turns it into rawValues, stops polling and calls refreshAll to redraw the chart and
 * labels. workerDone is shared by the UI thread, the network callbacks and the poll thread, and it
 * blocks date moves and mode changes while a query is outstanding.
 */
package com.box.satrizon.iotshomeplus;

import android.app.Activity;
import android.app.NotificationManager;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.res.Configuration;
import android.os.Bundle;
import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;
import android.widget.Toast;

import com.box.satrizon.iotshomeplus.utility.ConnectFailText;
import com.box.satrizon.iotshomeplus.utility.ConnectWaiter;
import com.box.satrizon.iotshomeplus.widget.DeviceIconLoader;
import com.box.satrizon.iotshomeplus.widget.Receive_Foreground;
import com.box.satrizon.iotshomeplus.widget.DialogManager;
import com.box.satrizon.netservice.GuardedConnection;
import com.box.satrizon.netservice.NetMessage;
import com.box.satrizon.widget.view.PowerLineChart;
import com.box.satrizon.widget.view.CalendarHelper;
import com.github.mikephil.charting.charts.LineChart;

import app.device.DeviceRecord;
import app.device.NetClient;

import java.text.NumberFormat;
import java.util.ArrayList;
import java.util.Calendar;

// 此類別封裝「智慧型插座用電量」畫面
// 檢視模式: 0 = 日, 1 = 週, 2 = 月, 3 = 年, 4 = 自訂, 28~31 視同月
public class ActivityUserSmartplugPowerusedConfig extends Activity{
	
	// 單位物件
	DeviceRecord device;
	// 用來比較裝置狀態是否有變更
	DeviceRecord deviceSnapshot;
	// 更新裝置資料時一併帶入的附加資料
	NetMessage.BigRecord pendingDetails;

	/**
	 * Session for the current connection. It is read from the NODE extra in onCreate and replaced
	 * in onConnectComplete, and its timestamp is compared with the ids in incoming type 126
	 * messages and in onConnectFail.
	 */
	GuardedConnection.SessionData node;

	/**
	 * Connection kind, first from the KIND extra and then from onConnectComplete. A value of 0
	 * means onResume does not connect and onPause does not disconnect, and dataListener drops any
	 * message whose connectKind differs from it.
	 */
	private int kind;

	// 建立連線工作類別
	private ConnectWaiter connectTask;
	// 對話盒
	private DialogManager progressDialog;
	// 前景訊息注入處理與通知初始化
	private Receive_Foreground foregroundReceiver;
	// 通知、圖示載入類別
	private DeviceIconLoader notifyHelper;

	/**
	 * Set by the first onResume. If it is still true on a later onResume, the screen finishes with
	 * -77. onActivityResult clears it, so coming back from a child screen does not count as a
	 * second entry.
	 */
	private boolean resumedOnce;
	// 標籤背景圖
	int bgInactiveRes = R.drawable.img_smartplug_powerused_select_inactive;
	/**
	 * Drawable for the selected tab. highlightTab applies it after resetting all five tabs to
	 * bgInactiveRes.
	 */
	int bgActiveRes = R.drawable.img_smartplug_powerused_select_active;
	// 畫面工作背景
	private Thread worker;
	/**
	 * Volatile because the poll thread reads it while the UI thread and callbacks write it. True
	 * means no query is in flight, and shiftDate and setViewMode only act then. It defaults to
	 * false until onResume sets it to true.
	 */
	private volatile boolean workerDone;
	/**
	 * Counts the poll thread's 65 ms ticks since the last query was sent. A value of 0 means the
	 * next tick sends a query.
	 */
	private int pollCount;
	// 畫面元件
	TextView tabDay = null;
	TextView tabWeek = null;
	TextView tabMonth = null;
	TextView tabYear = null;
	TextView tabCustom = null;
	TextView yearRangeTitle = null;
	TextView monthRangeTitle = null;
	TextView dayRangeTitle = null;
	TextView rangeDescription = null;
	TextView powerUsedValue = null;
	PowerLineChart chartView;
	ImageView yearLeftArrow = null;
	ImageView yearRightArrow = null;
	ImageView monthLeftArrow = null;
	ImageView monthRightArrow = null;
	ImageView dayLeftArrow = null;
	ImageView dayRightArrow = null;

	// 最后一次索引需求的年月日及索引模式状态，避免重复索引
	private short lastYear;
	private byte lastMonth;
	private byte lastDay;
	/**
	 * Holds the flagF of the last query (3 day, 2 month, 1 year). It stays 0 until the first
	 * query, so any earlier reply fails either the mode check or the default branch of the date
	 * check.
	 */
	private byte lastMode;

	// 本次畫面方向，用來判斷方向變更
	private int lastOrientation = -1;
	
	// 視圖狀態，用來判斷目前是 day/week/month/year/custom 檢視
	private int viewMode = 0;
	// 週期管理物件，用來管理當前年月日，以及顯示各種 數列計算時的有效索引值
	private CalendarHelper periodHelper = new CalendarHelper();
	// 從裝置取得的原始用電數值
	ArrayList<Double> rawValues = new ArrayList<>();
	// 圖表顯示用的數值，週檢視時會補上空值
	ArrayList<Float> chartValues = new ArrayList<Float>(); 
	
	// 网络接收消息自网络处理线程
	NetClient.RecvListener dataListener = new NetClient.RecvListener() {
		
		// Applies its filters in order: the connection kind, a session for kinds 1 and 3, a zero
		// second byte, and then the message type in msg[2]. Each handler decides for itself
		// whether to act.
		@Override
		public void onRecv(byte[] msg, GuardedConnection.SessionData user, int connectKind, int error)
		{
			// 類型不相容
			if (connectKind != kind) return;
			// 網上 session 資料為空
			if (connectKind == 1 && user == null) return;
			if (connectKind == 3 && user == null) return;
			
			// A message whose second byte is not 0 is dropped before its type is looked at.
			if (msg[1] != 0) return;
			
			// Types not listed here reach default and return without doing anything.
			switch (msg[2])
			{
			// 用電量統計資料回應
			case 87:
				{
					// 獲得本次通訊資料
		            NetMessage m = new NetMessage(msg);
		            // The body is read as a settings block. Usage data is the block with type 4,
		            // the same 4 the poll thread passes to fillPacket.
		            NetMessage.SettingsBlock dataP = new NetMessage.SettingsBlock();
		            dataP.fromBytes(m.buffer);
		            
		            // 非用電資料時忽略
		            if (dataP.type != 4) return;
		            
		            // 將資料轉為實際的索引值表格結構
		            NetMessage.ChannelTable dataPT = new NetMessage.ChannelTable();
		            // The payload is read from offset 0. code holds the year, flagA the month,
		            // flagB the day, flagF the mode and flagG the number of slots used below.
		            dataPT.readFrom(dataP.payload, 0);

		            // 這個回應中的查詢模式與上次送出的不同時忽略
		            if(lastMode != dataPT.flagF) return;
		            
		            // 最後需求索引時間不符合時忽略
		            switch (dataPT.flagF)
		            {
		            // 日查詢: 年、月、日有任一個不符合，忽略
		            case 3:
		        		// A reply whose date differs from the last query is dropped, so a late
		        		// reply for an earlier request cannot replace the chart for the current
		        		// one.
		        		if(lastYear != dataPT.code || lastMonth != dataPT.flagA
		        				|| lastDay != dataPT.flagB)
		        	        return;
		            	break;
		            // 月查詢: 年、月不符合忽略
		            case 2:
		        		if (lastYear != dataPT.code || lastMonth != dataPT.flagA)
		        	        return;
		            	break;
		            // 年查詢: 年不符合忽略
		            case 1:
		        		if (lastYear != dataPT.code)
		            		return;
		            	break;
		            // This screen never sends any other mode, so such a reply is dropped.
		            default:
		            	return;
		            }
		            
		            // 每筆數值由整數部分與千分之一部分組成
		            rawValues = new ArrayList<Double>(); 
		            // Reads flagG slots. Each value is the integer offset plus size in
		            // thousandths, so an offset of 12 and a size of 345 give 12.345.
		            for (int i = 0; i < dataPT.flagG; i++)
		            {
		            	double p = dataPT.slots[i].offset + dataPT.slots[i].size / 1000.0;
		            	
		            	rawValues.add(p);
		            }
		            
		            // 停止爭取資料中工作執行緒
		            stopPolling();

		            // Runs after stopPolling, so the spinner is gone and workerDone is true before
		            // the chart and labels are redrawn.
		            refreshAll();
		        }
				break;
			case 30:
				break;
			// 裝置狀態變更通知
			case 28:
			// Types 28 and 66 are handled the same way: a status update for a device, applied only
			// when it is this device and something has changed.
			case 66:
				{
		            NetMessage m = new NetMessage(msg);
		            NetMessage.ExtendedStatus dataF = new NetMessage.ExtendedStatus();
		            dataF.fromBytes(m.buffer);
	            
	            	// 不是本裝置時不更新
	            	if (dataF.header.sessionId != deviceSnapshot.sequence
	            			|| dataF.header.timestamp != deviceSnapshot.macAddress
	            			|| dataF.header.flags != deviceSnapshot.kind)
	            	{
	            		// The header's sessionId, timestamp and flags must equal the snapshot's
	            		// sequence, macAddress and kind. Any other device's status is skipped.
	            		break;
	            	}
	            	
	            	// 只處理可提供電表資料的裝置類型
	            	if (dataF.header.port != 5
	            			&& dataF.header.port != 8
	            			&& dataF.header.port != 9
	            			&& dataF.header.port != 0x0130)
	            	{
	            		// Only port values 5, 8, 9 and 0x0130 get past this check.
	            		return;
	            	}
	            	
	            	// 直接建構包頭資料
	            	DeviceRecord pendingRef = new DeviceRecord((short) 0);
	            	// The incoming status is built into a separate record so it can be compared
	            	// with the snapshot before device is touched.
	            	pendingRef.loadFromExtendedStatus(dataF);
	            	
	            	// 比較狀態是否改變，以決定是否要更新
	            	boolean changed = false;
	            	// Types 5, 9 and 0x0130 also compare switch state, temperature and power. Type
	            	// 8 compares only the record match and switch state. Any other type code
	            	// leaves changed false.
	            	switch (pendingRef.deviceTypeCode)
	            	{
	            	case 5:
	            	case 9:
	            	case 0x0130:
	            		if (!pendingRef.matches(deviceSnapshot)
	            				|| (pendingRef.extras.switchOn != deviceSnapshot.extras.switchOn)
	            				|| (pendingRef.extras.temperature != deviceSnapshot.extras.temperature)
	            				|| (pendingRef.extras.powerWatts != deviceSnapshot.extras.powerWatts)
	            				)
	            		{
	            			changed = true;
	            		}
	            		break;
	            	case 8:
	            		if (!pendingRef.matches(deviceSnapshot)
								|| (pendingRef.extras.switchOn != deviceSnapshot.extras.switchOn))
	            		{
	            			changed = true;
	            		}
	            		break;
	            	}
	            	
	            	if (!changed)
	            	{
	            		// 狀態沒改變，不需更新
	            		break;
	            	}
	            	
	            	// 注意這裡需要做深層拷貝
	            	device.assign(pendingRef);
	            	
	            	// 另外將附加資料帶入
	            	if (pendingDetails != null)
	            	{
	            		device.loadMessage(pendingDetails);
	            	}

	            	// 重新複製一次差異比較資料
	            	deviceSnapshot = device.copy();
				}
				break;
			case 126:
				{
					// Handled only on kind 2 connections. The id must equal the current session's
					// timestamp.
					if (kind != 2) return;
					
		            NetMessage m = new NetMessage(msg);
		            NetMessage.LargeRecord data = new NetMessage.LargeRecord();
		            data.fromBytes(m.buffer);
		            
		            // 次要識別碼不正確
		            if (data.minor != 1) return;
		            
		            // 唯一流水號不正確
		            if (data.id != node.timestamp) return;
		            
					// 停止爭取資料中工作執行緒
					progressDialog.dismissProgress();
					// Marks the work done and interrupts the poll thread, so no more queries are
					// sent before the alert opens.
					workerDone = true;
					
					if (worker != null && worker.isAlive())
					{
						worker.interrupt();
					}
					
					// The alert's negative button runs exitListener, which finishes with -77. The
					// positive listener is cleared.
					progressDialog.setNegativeListener(exitListener);
					progressDialog.setPositiveListener(null);
					
					// 顯示連線錯誤對話盒
    				progressDialog.showAlert(true, getString(R.string.dialog_title_message), ConnectFailText.getConnectFailText(getApplicationContext(), 4));
		        }
				break;
			case 118:
				{
		            NetMessage m = new NetMessage(msg);
		            NetMessage.FlagBlock dataU = new NetMessage.FlagBlock();
		            dataU.fromBytes(m.buffer);
		            
		            // Acted on only when flag is 0 and the header's sessionId and timestamp match
		            // this device's sequence and macAddress. It then ends the same way as type
		            // 126.
		            if (dataU.flag != 0) return;
		            
	    			if (device.sequence != dataU.header.sessionId
	    					|| device.macAddress != dataU.header.timestamp)
	    			{
	    				// 通訊序號與識別碼檢查錯誤
	    				return;
	    			}
	    			
	    			progressDialog.dismissProgress();
	    			workerDone = true;

					if (worker != null && worker.isAlive())
					{
						worker.interrupt();
					}
					
					progressDialog.setNegativeListener(exitListener);
					progressDialog.setPositiveListener(null);
					
					// 顯示連線錯誤對話盒
    				progressDialog.showAlert(true, getString(R.string.dialog_title_message), ConnectFailText.getConnectFailText(getApplicationContext(), 4));
				}
				break;
			default:
				return;
			}
		}
		
		@Override
		public void onLargeDataRecv(String data, int dataId, byte[] pk) {
		}
	};
	
	// 连接后的动作
	NetClient.ConnectListener connectListener = new NetClient.ConnectListener() {
		
		// Stores the new session and kind, then checks the service state. In states 2 and 3 it may
		// send the session command and starts a query for the current viewMode. setViewMode does
		// that only because onResume set workerDone to true before connecting.
		@Override
		public void onConnectComplete(GuardedConnection.SessionData user, int connectKind) {
			
			// A completion without a session is ignored and leaves the spinner and connectTask as
			// they are.
			if (user == null) return;
			
			connectTask = null;

			// 停止遮罩
			progressDialog.dismissProgress();
			
			// 取得當前連線資料存入供網路命令收發用
			node = user;
			
			// 紀錄當前連線類型
			kind = connectKind;
			
			int errorState = NetClient.getInstance().getServiceState();
			// Any other service state stops polling and shows the error-mode alert instead of
			// querying.
			if (errorState != 2 && errorState != 3)
			{
				workerDone = true;
				
				if (worker != null && worker.isAlive())
				{
					worker.interrupt();
				}
				
				progressDialog.setNegativeListener(exitListener);
				progressDialog.setPositiveListener(null);

				// 顯示連線資訊對話盒
				progressDialog.showAlert(true, getString(R.string.dialog_title_message), getString(R.string.dialog_content_errormode));
				return;
			}
			
			// On kind 2, the session command is sent before the first usage query when the session
			// is not yet marked dirty.
			if (kind == 2 && !node.dirty) {
				sendNodeCommand(node);
			}
			
			// 向設備查詢當前的分時資料
			setViewMode(viewMode);
		}
		
		@Override
		public void onConnectFail(int error, GuardedConnection.SessionData user, int connectKind) {
			// 本次連線與目前連線不同
			if (user == null) return;
			// Failures for another session or connection kind are ignored. node must already be
			// set, which onCreate does from the NODE extra.
			if (user.timestamp != node.timestamp) return;
			if (kind != connectKind) return;
			
			workerDone = true;
			
			if (worker != null && worker.isAlive())
			{
				worker.interrupt();
			}
	
			if (connectTask != null)
			{
				// When a retry task already exists, 10000 is added. For example, error 3 during a
				// retry becomes 10003, passes the check below, and shows the text for code 3.
				error += 10000;
			}
			
			// 需要顯示連線錯誤對話盒
			if (error >= 10000)
			{
				// Ends the retries: the spinner is replaced by an alert that exits the screen.
				progressDialog.dismissProgress();
				progressDialog.setNegativeListener(exitListener);
				progressDialog.setPositiveListener(null);
				progressDialog.showAlert(true, getString(R.string.dialog_title_message), ConnectFailText.getConnectFailText(getApplicationContext(), error - 10000));
				return;
			}
			
			// 連線中時不做 connect 動作
			if (connectTask != null && connectTask.isRunning()) return;

			// 未顯示遮罩就顯示
			if (!progressDialog.isProgressShowing())
			{
				// The spinner is shown for the first retry and stays up while later retries run.
				progressDialog.showSpinner();
			}
			
			// 啟動用戶端連線工作
			long[] timestamps = new long[1];
			// Passes the same single-element array of the device macAddress that onResume uses.
			timestamps[0] = device.macAddress;
			// Otherwise a new ConnectWaiter retries with the same node, kind and device macAddress,
			// and reuses both listeners.
			connectTask = new ConnectWaiter(ActivityUserSmartplugPowerusedConfig.this, error, node, kind, timestamps, dataListener, connectListener);
			connectTask.start();
		}

		@Override
		public void onLargeDataFail(String data, int dataId) {
		}
	};
	
	// View 上畫面動作聆聽器
	View.OnClickListener clickListener = new View.OnClickListener()
	{
		// Tab clicks reset the calendar to now before switching mode, except the custom tab, which
		// keeps the date. Arrow clicks shift the date and query again in the same mode. Both do
		// nothing while a query is in flight.
		@Override
		public void onClick(View arg0)
		{
			switch (arg0.getId())
			{
			// 回到首頁
			case R.id.imgHome_user_smartplug_powerused_config:
				// -77 is the result this screen uses to unwind to home. onActivityResult passes it
				// on when a child screen returns it.
				setResult(-77);
				finish();
				break;
			// 返回鍵
			case R.id.imgBack_user_smartplug_powerused_config:
				onBackPressed();
				break;
			// 選擇日
			case R.id.textDay_user_smartplug_powerused_config:
				// 重設當前日期
				periodHelper.getCalendar().setTimeInMillis(Calendar.getInstance().getTimeInMillis());
				setViewMode(0);
				break;
			// 選擇週
			case R.id.textWeek_user_smartplug_powerused_config:
				// 重設當前日期
				periodHelper.getCalendar().setTimeInMillis(Calendar.getInstance().getTimeInMillis());
				setViewMode(1);
				break;
			// 選擇月
			case R.id.textMonth_user_smartplug_powerused_config:
				// 重設當前日期
				periodHelper.getCalendar().setTimeInMillis(Calendar.getInstance().getTimeInMillis());
				setViewMode(2);
				break;
			// 選擇年
			case R.id.textYear_user_smartplug_powerused_config:
				// 重設當前日期
				periodHelper.getCalendar().setTimeInMillis(Calendar.getInstance().getTimeInMillis());
				setViewMode(3);
				break;
			// 選擇自訂
			case R.id.textCustom_user_smartplug_powerused_config:
				setViewMode(4);
				break;
			// 進入用電警報監控
			case R.id.imgSetup_user_smartplug_powerused_config:
				{
					// Opens the limit screen with the device, session and kind. Its result comes
					// back in onActivityResult with request code 42.
					Intent intent = new Intent(ActivityUserSmartplugPowerusedConfig.this, ActivityUserSmartplugPowerusedLimit.class);
					// 設備連線資訊
					intent.putExtra("DEVICE", device);
					// 連線網路節點
					intent.putExtra("NODE", node);
					// 連線類型
					intent.putExtra("KIND", kind);
					startActivityForResult(intent, 42);
				}
				break;
			// 日向左
			case R.id.imgSelectDayLeft_user_smartplug_powerused_config:
				// In week view the day arrows move a whole week (shiftDate mode 1). In every other
				// view they move one day.
				if (viewMode == 1)
				{
					shiftDate(-1, 1);
				}
				else
				{
					shiftDate(-1, 0);
				}
				setViewMode(viewMode);
				break;
			// 日向右
			case R.id.imgSelectDayRight_user_smartplug_powerused_config:
				if (viewMode == 1)
				{
					shiftDate(1, 1);
				}
				else
				{
					shiftDate(1, 0);
				}
				setViewMode(viewMode);
				break;
			// 月向左
			case R.id.imgSelectMonthLeft_user_smartplug_powerused_config:
				// Moves one month. The query is then sent again in the current mode.
				shiftDate(-1, 2);
				setViewMode(viewMode);
				break;
			// 月向右
			case R.id.imgSelectMonthRight_user_smartplug_powerused_config:
				shiftDate(1, 2);
				setViewMode(viewMode);
				break;
			// 年向左
			case R.id.imgSelectYearLeft_user_smartplug_powerused_config:
				// Moves one year. shiftDate refuses to go before 1970.
				shiftDate(-1, 3);
				setViewMode(viewMode);
				break;
			// 年向右
			case R.id.imgSelectYearRight_user_smartplug_powerused_config:
				shiftDate(1, 3);
				setViewMode(viewMode);
				break;
			}
		}
	};
	
	// Dialog interface 接聽器，放置在通知觸發時的離開執行動作
	DialogInterface.OnClickListener exitListener = new DialogInterface.OnClickListener()
	{
		@Override
		public void onClick(DialogInterface dialog, int which) {
    		// Used as the negative button of every failure alert on this screen, so dismissing an
    		// error always leaves with -77.
    		setResult(-77);
    		finish();
		}
	};
	
	// 超時提示跳出對話盒
	private DialogManager.TimeoutListener timeoutListener = new DialogManager.TimeoutListener() {
		
		// Registered by restartPolling together with a 15000 ms spinner. When it fires, it stops
		// the poll thread and shows the timeout alert.
		@Override
		public void onTimeout()
		{
			workerDone = true;
			// 結束查詢執行緒
			if (worker != null && worker.isAlive())
			{
				worker.interrupt();
			}
			progressDialog.dismissProgress();
			
			progressDialog.setNegativeListener(exitListener);
			// The neutral listener is cleared as well, unlike the other alerts on this screen.
			progressDialog.setNeutralListener(null);
			progressDialog.setPositiveListener(null);
            progressDialog.showAlert(true, getString(R.string.dialog_title_message), getString(R.string.dialog_content_timeout));
		}
	};
	
	// 查詢用電資料的工作執行緒，未收到回應時每隔一段時間重送查詢
	Runnable pollRunnable = new Runnable() {
		
		// The inner loop ticks every 65 ms and sends a query on the tick where pollCount is 0.
		// Counting from 2 up to 26, it breaks after 25 more ticks, and the outer loop resets
		// pollCount, so a query is resent about every 26 × 65 = 1690 ms until it is stopped.
		@Override
		public void run() {
			while (true)
			{
				pollCount = 0;				
				while (true)
				{
					// Thread.interrupted clears the flag. The catch below also swallows an
					// interrupt that arrives during sleep, so workerDone is what ends the loop in
					// that case.
					if (Thread.interrupted() || workerDone) return;
					
					try
					{
					    Thread.sleep(65);
					}
					catch (InterruptedException e)
					{
						// 中斷時由 workerDone 判斷是否結束
					}

					// Checked again after sleeping, so a stop that arrives during the sleep does
					// not send one more query.
					if (workerDone) return;

					// 第一次送出查詢
					if (pollCount == 0)
                    {
						pollCount++;
	
	            		// 建構索引報表需要的封包
	            		NetMessage m = new NetMessage();
	            		// dataListener's usage handler expects replies of type 87, checked in
	            		// msg[2].
	            		m.flags2 = 86;
	            		
	            		NetMessage.SettingsBlock dataP = new NetMessage.SettingsBlock();
	            		device.fillPacket(dataP, 4);
	            		
	            		NetMessage.ChannelTable dataPT = new NetMessage.ChannelTable();
	            		Calendar c = Calendar.getInstance();
	            		// Works on a copy of the helper's time. Calendar.MONTH is 0-based, so the
	            		// 1 added makes March (2) go out as 3.
	            		c.setTimeInMillis(periodHelper.getCalendar().getTimeInMillis());
	            		dataPT.code = (short) c.get(Calendar.YEAR);
	            		dataPT.flagA = (byte) (c.get(Calendar.MONTH) + 1);
	            		dataPT.flagB = (byte) c.get(Calendar.DAY_OF_MONTH);            		
	            		dataPT.flagC = 0;
	            		dataPT.flagD = 0;
	            		dataPT.flagE = 0;
	            		// 查詢模式: 3 = 日, 2 = 月, 1 = 年
	            		switch(viewMode)
	            		{
	            		// 日檢視
	            		case 0:
	                		dataPT.flagF = 3;
	            			break;
	            		// 周檢視同月檢視
	            		case 1:
	            		case 2:
	            		case 28:
	            		case 29:
	            		case 30:
	            		case 31:
	            			dataPT.flagF = 2;
	            			break;
	            		case 3:
	            			dataPT.flagF = 1;
	            			break;
	            		default:
	                		dataPT.flagF = 3;
		            		break;
	            		}
	
	            		// 結構轉為封包資料
	            		dataPT.writeTo(dataP.payload, 0);
	            		dataP.length = (byte) 0x85;
	            		
	            		// 寫入緩衝區
	            		m.buffer = dataP.toBytes();
	            		
	            		m.subtype = -5;
	            		
	                    // Sent through the shared NetClient instance on whichever connection it
	                    // holds.
	                    NetClient.getInstance().sendData(m.toBytes());
	                    
	                    // 記錄本次查詢的年月日與模式
	                    lastYear = dataPT.code;
	                    lastMonth = dataPT.flagA;
	                    lastDay = dataPT.flagB;
	                    lastMode = dataPT.flagF;
	                    // Skips the pollCount increment below, so the sending tick is not counted
	                    // toward the resend limit.
	                    continue;
                    }

					pollCount++;

					// 超過次數時重新送出查詢
					if (pollCount > 25)
					{
						// Leaves for the outer loop, which resets pollCount so the next tick sends
						// the query again.
						break;
					}
				}
			}
		}
	};

	// 重設標籤狀態
	private void resetTabBackgrounds() {
		tabDay.setBackgroundResource(bgInactiveRes);
		tabWeek.setBackgroundResource(bgInactiveRes);
		tabMonth.setBackgroundResource(bgInactiveRes);
		tabYear.setBackgroundResource(bgInactiveRes);
		tabCustom.setBackgroundResource(bgInactiveRes);
	}
	
	// 設定標籤狀態
	private void highlightTab(int mode) {
		// 重設當前背景圖案
		resetTabBackgrounds();
		
		// 設定當前背景圖案
		TextView selected = null;
		// Values 28–31 light the month tab. A value with no case leaves all five tabs inactive.
		switch (mode) {
		case 0:
			selected = tabDay;
			break;
		case 1:
			selected = tabWeek;
			break;
		case 2:
		case 28:
		case 29:
		case 30:
		case 31:
			selected = tabMonth;
			break;
		case 3:
			selected = tabYear;
			break;
		case 4:
			selected = tabCustom;
			break;
		}
		// 設定當前顯示模式的背景
		if (selected != null) {
			selected.setBackgroundResource(bgActiveRes);
		}
	}
	
	// 計算日期方向跳轉
	private void shiftDate(int direction, int mode) {
		// 非可以動作狀態時提示
		if (!workerDone)
		{
			// While a query is in flight the date is left unchanged and the user is told to wait.
			Toast.makeText(getApplicationContext(), "請等候前一個動作完成", Toast.LENGTH_LONG).show();
			return;
		}

		// Changes a copy and writes it back at the end. A mode with no case here writes the same
		// time back.
		Calendar c2 = Calendar.getInstance();
        c2.setTimeInMillis(periodHelper.getCalendar().getTimeInMillis());
        switch (mode) {
        case 0:
	            int day = c2.get(Calendar.DAY_OF_MONTH) + direction;
            	int maxDayCount = c2.getActualMaximum(Calendar.DAY_OF_MONTH);
            	// Calendar carries the change across months and years, so moving forward from the
            	// last day of a month gives day 1 of the next month.
            	c2.add(Calendar.DAY_OF_MONTH, direction);
            break;
        case 1:
        	day = c2.get(Calendar.DAY_OF_MONTH);
            int daysInMonth = c2.getActualMaximum(Calendar.DAY_OF_MONTH);
            // 前後一周
            if (direction > 0) day += 7;
            else if (direction < 0) day -= 7;
            // In a 30-day month, day 26 plus 7 is 33, so the date goes to 30 and then to the 1st
            // of the next month. Day 4 minus 7 is -3, so it goes to the 1st and then to the last
            // day of the previous month. Any other result moves exactly 7 days.
            if (day < 1) {
                // 跳到上個月最後一天
                c2.set(Calendar.DAY_OF_MONTH, 1);
                c2.add(Calendar.DAY_OF_MONTH, -1);
            } else if (day > daysInMonth) {
                // 跳到下個月第一天
                c2.set(Calendar.DAY_OF_MONTH, daysInMonth);
                c2.add(Calendar.DAY_OF_MONTH, 1);
            } else {
                c2.set(Calendar.DAY_OF_MONTH, day);
            }
            break;
        case 2:
        case 28:
        case 29:
        case 30:
        case 31:
        	int month = c2.get(Calendar.MONTH) + 1 + direction;
            // Calendar.add clamps the day, so moving from the 31st into a 30-day month lands on
            // the 30th.
            c2.add(Calendar.MONTH, direction);
            break;
        case 3:
        	int year = c2.get(Calendar.YEAR) + direction;
            // 不早於 1970 年
        	if (year >= 1970)
        		c2.add(Calendar.YEAR, direction);
            break;
        }
        // The helper's calendar is the only shared date. The poll thread, labels and chart all
        // read it.
        periodHelper.getCalendar().setTimeInMillis(c2.getTimeInMillis());
	}
	
	// 切換檢視模式並重新向裝置查詢資料
	private void setViewMode(int viewMode) {
		
		// 非可以動作狀態時不處理
		if (!workerDone)
		{
			return;
		}
		
		// Stored before polling starts, because the poll thread reads viewMode to choose the query
		// mode.
		this.viewMode = viewMode;
		updateVisibility(viewMode);
		// 更新 tab 選單外觀
		highlightTab(viewMode);
		// 開始查詢資料
        restartPolling();
	}

	// 重新取得資料，一般都是由時間等等資訊的改變可需要重取資料時執行
	private void restartPolling()
	{
		// 停止仍在執行的查詢執行緒，並等待其結束
		if (worker != null && worker.isAlive())
        {
        	// Sets workerDone, interrupts, and then waits for the old thread to end, so two poll
        	// threads never send queries at once.
        	worker.interrupt();
        	workerDone = true;
        	while (worker.isAlive());
        }
        pollCount = 0;
		// Must be false before start, or the new thread returns at its first check.
		workerDone = false;
		worker = null;
		worker = new Thread(pollRunnable);
		worker.start();

		// 顯示 spinner
		progressDialog.setTimeoutListener(timeoutListener);
		// If no reply stops polling within 15000 ms, timeoutListener ends the screen's work with
		// an alert.
		progressDialog.showSpinnerTimed(15000);
	}

	// 停止忙碌中動作查詢
	private void stopPolling()
	{
		// Used when a valid reply arrives. It stops resending and removes the spinner without
		// showing an alert.
		workerDone = true;
		if (worker != null && worker.isAlive())
		{
			worker.interrupt();
		}
		progressDialog.dismissProgress();
	}
	
	// 根據當前檢視模式更新所有的左右按鈕與對應標籤顯示狀態
	private void updateVisibility(int viewMode) {
		// Custom (4) hides the titles and right arrows but keeps the left arrows. Day and week
		// show everything, month shows year and month, and year shows the year only. Any other
		// value leaves visibility as it was.
		switch (viewMode) {
		case 4:
			yearRangeTitle.setVisibility(View.INVISIBLE);
			yearLeftArrow.setVisibility(View.VISIBLE);
			yearRightArrow.setVisibility(View.INVISIBLE);
			monthRangeTitle.setVisibility(View.INVISIBLE);
			monthLeftArrow.setVisibility(View.VISIBLE);
			monthRightArrow.setVisibility(View.INVISIBLE);
			dayRangeTitle.setVisibility(View.INVISIBLE);
			dayLeftArrow.setVisibility(View.VISIBLE);
			dayRightArrow.setVisibility(View.INVISIBLE);
			break;
		case 0:
		case 1:
			yearRangeTitle.setVisibility(View.VISIBLE);
			yearLeftArrow.setVisibility(View.VISIBLE);
			yearRightArrow.setVisibility(View.VISIBLE);
			monthRangeTitle.setVisibility(View.VISIBLE);
			monthLeftArrow.setVisibility(View.VISIBLE);
			monthRightArrow.setVisibility(View.VISIBLE);
			dayRangeTitle.setVisibility(View.VISIBLE);
			dayLeftArrow.setVisibility(View.VISIBLE);
			dayRightArrow.setVisibility(View.VISIBLE);
			break;
		case 2:
		case 28:
		case 29:
		case 30:
		case 31:
			yearRangeTitle.setVisibility(View.VISIBLE);
			yearLeftArrow.setVisibility(View.VISIBLE);
			yearRightArrow.setVisibility(View.VISIBLE);
			monthRangeTitle.setVisibility(View.VISIBLE);
			monthLeftArrow.setVisibility(View.VISIBLE);
			monthRightArrow.setVisibility(View.VISIBLE);
			dayRangeTitle.setVisibility(View.INVISIBLE);
			dayLeftArrow.setVisibility(View.INVISIBLE);
			dayRightArrow.setVisibility(View.INVISIBLE);
			break;
		case 3:
			yearRangeTitle.setVisibility(View.VISIBLE);
			yearLeftArrow.setVisibility(View.VISIBLE);
			yearRightArrow.setVisibility(View.VISIBLE);
			monthRangeTitle.setVisibility(View.INVISIBLE);
			monthLeftArrow.setVisibility(View.INVISIBLE);
			monthRightArrow.setVisibility(View.INVISIBLE);
			dayRangeTitle.setVisibility(View.INVISIBLE);
			dayLeftArrow.setVisibility(View.INVISIBLE);
			dayRightArrow.setVisibility(View.INVISIBLE);
			break;
		}
	}
	
	// 更新總用電量文字
	private void updateTotalUsage() {
		// Adds up only the non-null entries, so the week view's padding is skipped. For example,
		// 1.2 + 0.345 is shown as 1.545.
		float totalWh = 0;
		for (int i = 0; i < chartValues.size(); i++) {
			if (chartValues.get(i) != null) {
				totalWh += chartValues.get(i);
			}
		}
		
		// Uses the default locale's number format, so its decimal mark and grouping apply. At most
		// three decimals are shown.
		NumberFormat nf = NumberFormat.getInstance();
		nf.setMaximumFractionDigits(3);  // 小數點後三位
		String sV = nf.format(totalWh);

	
		powerUsedValue.setText("約已使用 " + sV + " kwh");
	}
	
	// 依據檢視類型載入圖表資料
	private void loadChartData() {
		// The do–while(false) lets the empty-data case break out and skip the rest.
		do {
			// 沒有任何資料時顯示錯誤
			if (rawValues.size() == 0)
			{
				// An empty reply opens an alert that exits the screen. chartValues and the chart
				// keep their previous contents.
				progressDialog.setNegativeListener(exitListener);
				progressDialog.setPositiveListener(null);
				progressDialog.showAlert(true, getString(R.string.dialog_title_message), getString(R.string.dialog_content_invalid_value) + "(record count = " + 0 + ")");
				break;
			}
			chartValues = new ArrayList<Float>();
	
	        switch (viewMode)
	        {
	        // 週檢視只取本週的天數
	        case 1:
	            // 月份第一週時，前面補上空值
	            if (periodHelper.isFirstWeekOfMonth())
	            {
	                // Turns the helper's weekday value into padding: 4 gives 2 nulls, 1 gives 6,
	                // and 2 gives none. This lines day 1 up in a week that starts on Monday.
	                int monthFirstWeekday = periodHelper.getFirstWeekday() - 1;
	                if (monthFirstWeekday == 0)
	                	monthFirstWeekday = 7;
	                for (int i = 1; i < monthFirstWeekday; i++)
	                	chartValues.add(null);
	            }
	            
	            // 用第一天與最后一天的范围资料
	            int tmpStart = periodHelper.getFirstDayOfCurrentWeek();
	            int tmpEnd = periodHelper.getLastDayOfCurrentWeek();

	            for (int i = tmpStart - 1; i < tmpEnd && i < rawValues.size(); i++)
	            {
	                chartValues.add((float)(double)rawValues.get(i));
	            }
	
				// 結尾補齊
	            if (periodHelper.isLastWeekOfMonth())
	            {
	                // Pads the last week of the month with nulls so the chart always gets 7
	                // entries.
	                int cur = chartValues.size(); // 目前已加入多少天
	                for (int i = cur; i < 7; i++) // 補到滿 7 天
	                	chartValues.add(null);
	            }
	            
	            // 圖表更新
	            chartView.updateChart(viewMode, chartValues);
	            break;
	            
	        case 0:
	        case 2:
	        case 3:
	        case 28:
	        case 29:
	        case 30:
	        case 31:
	            // Day, month and year views chart every value in the reply as it is.
	            for (int i = 0; i < rawValues.size(); i++)
	            	chartValues.add((float)(double)rawValues.get(i));
	            
	            // 圖表更新
	            chartView.updateChart(viewMode, chartValues);
	            break;
	        }
		}
		while(false);		
	}
	
	// 收到資料後更新圖表與所有文字
	private void refreshAll() {
		// The chart is updated first, then the date labels, the range text and the total, which is
		// summed from the new chartValues.
		loadChartData();
		updateDateLabels();
		updateRangeDescription();
		updateTotalUsage();
	}
	
	// 更新範圍說明文字
	private void updateRangeDescription() {
		Calendar c2 = Calendar.getInstance();
        c2.setTimeInMillis(periodHelper.getCalendar().getTimeInMillis());
        switch (viewMode) {
        case 0:
        	// The month is shown 1-based, from the 0-based Calendar.MONTH.
        	rangeDescription.setText((c2.get(Calendar.MONTH) + 1) + " 月 " + c2.get(Calendar.DAY_OF_MONTH) + " 日");
            break;
        case 1:
            // Both ends of the range are printed with the calendar's current month.
            int s = periodHelper.getFirstDayOfCurrentWeek();
            int e = periodHelper.getLastDayOfCurrentWeek();
            int m = c2.get(Calendar.MONTH) + 1;
            rangeDescription.setText(m + "月" + s + "日 - " + m + "月" + e + "日");
            break;
        case 3:
        	rangeDescription.setText(c2.get(Calendar.YEAR) + " 年 1 月 - 12 月");
            break;
        case 2:
        case 28:
        case 29:
        case 30:
        case 31:
            // The last day comes from getActualMaximum, so February shows 28 or 29 depending on
            // the year.
            rangeDescription.setText((c2.get(Calendar.MONTH) + 1) + " 月 1 日 - " + (c2.get(Calendar.MONTH) + 1) + " 月"+ c2.getActualMaximum(Calendar.DAY_OF_MONTH) + " 日");
            break;
        }
	}
	
	// 更新各個紀錄日期
	private void updateDateLabels() {
		Calendar c2 = Calendar.getInstance();
        c2.setTimeInMillis(periodHelper.getCalendar().getTimeInMillis());
        // Sets only the labels that updateVisibility shows for the mode. Week view puts the
        // week-of-month number in the day label.
        switch (viewMode) {
        case 0:
        	yearRangeTitle.setText(c2.get(Calendar.YEAR) + " 年");
        	monthRangeTitle.setText(c2.get(Calendar.MONTH) + 1 + " 月");
        	dayRangeTitle.setText("" + c2.get(Calendar.DAY_OF_MONTH) + " 日");
            break;
        case 2:
        case 28:
        case 29:
        case 30:
        case 31:
        	yearRangeTitle.setText(c2.get(Calendar.YEAR) + " 年");
        	monthRangeTitle.setText(c2.get(Calendar.MONTH) + 1 + " 月");
            break;
        case 3:
        	yearRangeTitle.setText(c2.get(Calendar.YEAR) + " 年");
            break;
        case 1:
        	yearRangeTitle.setText(c2.get(Calendar.YEAR) + " 年");
            monthRangeTitle.setText(c2.get(Calendar.MONTH) + 1 + " 月");
            dayRangeTitle.setText("第" + periodHelper.getWeekOfMonth() + " 週");
            break;
        }
	}
	
	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		// A -77 result from any child screen is passed up at once. Otherwise resumedOnce is
		// cleared so the following onResume reconnects instead of exiting.
		super.onActivityResult(requestCode, resultCode, data);
		
		// 結束整個程式
		if (resultCode == -77)
		{
			setResult(-77);
			finish();
			return;
		}
		
		// 從其他畫面返回，onResume 不視為重新進入
		resumedOnce = false;
		
		// 從用電量監控中返回，有新資料時代入
		if (requestCode == 42 && resultCode == Activity.RESULT_OK && data != null)
		{
			// Replaces both the record and the snapshot, so later status messages are compared
			// with what the limit screen returned.
			DeviceRecord device = (DeviceRecord) data.getSerializableExtra("DEVICE");
			// 確保返回有資料才代入，否則不變
			if (device != null)
			{
				this.device = device;
				deviceSnapshot = device.copy();
			}
		}
	}
	
	@Override
	public void onBackPressed() {
		// Returns the device under DEVICE with RESULT_OK, so the caller gets any status changes
		// applied here.
		Intent ret = new Intent();
		ret.putExtra("DEVICE", device);
		
		setResult(Activity.RESULT_OK, ret);
		finish();
	}
	
	@Override
	public void onConfigurationChanged(Configuration newConfig) {
		// Only the latest orientation is kept.
		super.onConfigurationChanged(newConfig);
		
		// 記錄目前畫面方向
		if (lastOrientation != newConfig.orientation)
		{
			lastOrientation = newConfig.orientation;
		}
	}
	
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		// Reads the session, kind and device from the NODE, KIND and DATA extras. device is copied
		// at once, so DATA must be present.
		super.onCreate(savedInstanceState);
		
		// 選擇畫面
		setContentView(R.layout.activity_user_smartplug_powerused_config);
		node = (GuardedConnection.SessionData) getIntent().getSerializableExtra("NODE");
		kind = getIntent().getIntExtra("KIND", 0);

		// 取得當前裝置資料結構
		device = (DeviceRecord) getIntent().getSerializableExtra("DATA");
		deviceSnapshot = device.copy();
		pollCount = 0;
		
		// The dialog manager must exist before any callback, because every failure path and the
		// spinner go through it.
		progressDialog = new DialogManager(this);
		// 前景訊息注入處理與通知初始化
		foregroundReceiver = new Receive_Foreground(this, device);
		// 通知、圖示載入類別
		notifyHelper = new DeviceIconLoader();
		
		resumedOnce = false;
		
		ImageView imgBack = (ImageView)findViewById(R.id.imgBack_user_smartplug_powerused_config);
		ImageView imgHome = (ImageView)findViewById(R.id.imgHome_user_smartplug_powerused_config);
		ImageView imgSetup = (ImageView)findViewById(R.id.imgSetup_user_smartplug_powerused_config);
		tabDay = (TextView) findViewById(R.id.textDay_user_smartplug_powerused_config);
		tabWeek = (TextView) findViewById(R.id.textWeek_user_smartplug_powerused_config);
		tabMonth = (TextView) findViewById(R.id.textMonth_user_smartplug_powerused_config);
		tabYear = (TextView) findViewById(R.id.textYear_user_smartplug_powerused_config);
		tabCustom = (TextView) findViewById(R.id.textCustom_user_smartplug_powerused_config);
		yearLeftArrow = (ImageView) findViewById(R.id.imgSelectYearLeft_user_smartplug_powerused_config);
		yearRightArrow = (ImageView) findViewById(R.id.imgSelectYearRight_user_smartplug_powerused_config);
		monthLeftArrow = (ImageView) findViewById(R.id.imgSelectMonthLeft_user_smartplug_powerused_config);
		monthRightArrow = (ImageView) findViewById(R.id.imgSelectMonthRight_user_smartplug_powerused_config);
		dayLeftArrow = (ImageView) findViewById(R.id.imgSelectDayLeft_user_smartplug_powerused_config);
		dayRightArrow = (ImageView) findViewById(R.id.imgSelectDayRight_user_smartplug_powerused_config);
		yearRangeTitle = (TextView) findViewById(R.id.textTimeYearRangeTitle);
		monthRangeTitle = (TextView) findViewById(R.id.textTimeMonthRangeTitle);
		dayRangeTitle = (TextView) findViewById(R.id.textTimeDayRangeTitle);
		rangeDescription = (TextView) findViewById(R.id.textTimeRangeDescription);
		powerUsedValue = (TextView) findViewById(R.id.textPowerUsedValue);
		LineChart rawView = (LineChart) findViewById(R.id.chart_smartplug_powerused);
		
		// 建構圖表
		chartView = new PowerLineChart(this);
		// 設置圖表畫布
		chartView.setLineChartView(rawView);
		// 依連線類型取得使用者權限
		byte accessLevel;
        // Each kind stores the access level in a different session field. Kinds other than 1–3 get
        // 0.
        switch(kind)
        {
        case 1:
            accessLevel = node.kind;
            break;
        case 2:
            accessLevel = node.flags;
            break;
        case 3:
            accessLevel = node.level;
            break;
        default:
            accessLevel = 0;
        }
        
        // 管理模式下一律顯示設定
        if (ApplicationIOTNoGroup.getInstance().mainActive){
        	// When mainActive is set, the level is forced to 1, so the setup button is shown.
        	accessLevel = 1;
        }
        
        // The setup button stays visible only at level 1.
        if (accessLevel != 1)
        {
            // 隱藏設定
        	imgSetup.setVisibility(View.INVISIBLE);
        }
			
		// Every button and tab shares clickListener, which tells them apart by view id.
		imgBack.setClickable(true);
		imgBack.setOnClickListener(clickListener);
		imgHome.setClickable(true);
		imgHome.setOnClickListener(clickListener);
		imgSetup.setClickable(true);
		imgSetup.setOnClickListener(clickListener);
		tabDay.setClickable(true);
		tabDay.setOnClickListener(clickListener);
		tabWeek.setClickable(true);
		tabWeek.setOnClickListener(clickListener);
		tabMonth.setClickable(true);
		tabMonth.setOnClickListener(clickListener);
		tabYear.setClickable(true);
		tabYear.setOnClickListener(clickListener);
		tabCustom.setClickable(true);
		tabCustom.setOnClickListener(clickListener);
		yearLeftArrow.setClickable(true);
		yearLeftArrow.setOnClickListener(clickListener);
		yearRightArrow.setClickable(true);
		yearRightArrow.setOnClickListener(clickListener);
		monthLeftArrow.setClickable(true);
		monthLeftArrow.setOnClickListener(clickListener);
		monthRightArrow.setClickable(true);
		monthRightArrow.setOnClickListener(clickListener);
		dayLeftArrow.setClickable(true);
		dayLeftArrow.setOnClickListener(clickListener);
		dayRightArrow.setClickable(true);
		dayRightArrow.setOnClickListener(clickListener);
		
		// 預設檢視方式
		viewMode = 0;
		// 預設周起始日
		periodHelper.setFirstDayOfWeek(Calendar.MONDAY);
	}

	@Override
	protected void onDestroy() {
		// Releases the icon loader's cache and bitmap.
		super.onDestroy();
		
		notifyHelper.clearCache();
		notifyHelper.releaseBitmap();
	}
	
	@Override
	protected void onPause() {
		// Stops the poll thread, removes the spinner and alert, disconnects when kind is not 0,
		// unregisters the receiver and stops any retry task. This undoes what onResume starts.
		super.onPause();
		
		// 停止查詢執行緒
		workerDone = true;
		if (worker != null && worker.isAlive())
        {
        	worker.interrupt();
        }
		
		// 停止所有可能動作
		progressDialog.dismissProgress();
		
		// 如果曾經連線就中斷連線
		if (kind != 0)
			NetClient.getInstance().disconnect();
		
		foregroundReceiver.unregister();
		notifyHelper.clearCache();
		
		if (connectTask != null)
		{
			connectTask.stop();
			connectTask = null;
		}
		progressDialog.dismissAlert();
	}
	
	@Override
	protected void onResume() {
		super.onResume();

        // Set before connecting, so the setViewMode call in onConnectComplete is allowed to start
        // polling.
        workerDone = true;
		
        // 再次回到此畫面時直接離開
		if (resumedOnce)
		{
			setResult(-77);
			finish();
			return;
		}
		
		// Marks this as the first entry. The next onResume exits unless onActivityResult clears
		// the flag again.
		resumedOnce = true;
		
		foregroundReceiver.register();
		
		// 有連線類型時重新連線
		if (kind != 0)
		{
			long[] timestamps = new long[1];
			timestamps[0] = device.macAddress;
			// The result arrives in connectListener, and incoming messages arrive in dataListener.
			NetClient.getInstance().connect(
					getApplicationContext(), node, kind,
					timestamps, dataListener, connectListener);
		}
	}
	
	@Override
	protected void onStart() {
		super.onStart();
		// 清除本裝置的通知訊息
		NotificationManager notificationManager = (NotificationManager) getSystemService(Context.NOTIFICATION_SERVICE);
		// The notification id for this device is its macAddress cast to int. When there is no
		// device, id 1 is cancelled.
		if (device != null)
		{
			// The notification id is macAddress cut to its low 32 bits.
			notificationManager.cancel((int) device.macAddress);
		}
		else {
			notificationManager.cancel(1);
		}
	}
	
	/**
	 * 送出含連線唯一流水號的命令
	 */
	private void sendNodeCommand(GuardedConnection.SessionData callef)
	{
		// Called only from onConnectComplete on kind 2 connections, and does nothing without a
		// session.
		if (callef == null) return;
		
        NetMessage m = new NetMessage();
        
        // Sent as message code 122 with subtype 8.
        m.flags2 = 122;
        m.subtype = 8;
        
        long iden = callef.timestamp;
        
        // 加入唯一流水號資訊 (little-endian)
        byte[] b = m.buffer;
            		
		// Writes the 64-bit session timestamp into the first eight bytes, low byte first. For
		// example, 0x0102 gives b[0] = 0x02, b[1] = 0x01 and zeros after that.
		b[0] = (byte) (iden & 0xff);
		b[1] = (byte) ((iden >> 8) & 0xff);
		b[2] = (byte) ((iden >> 16) & 0xff);
		b[3] = (byte) ((iden >> 24) & 0xff);
		b[4] = (byte) ((iden >> 32) & 0xff);
		b[5] = (byte) ((iden >> 40) & 0xff);
		b[6] = (byte) ((iden >> 48) & 0xff);
		b[7] = (byte) ((iden >> 56) & 0xff); 
        
        // Sent on kind 2 with the session's own mode.
        NetClient.getInstance().sendData(m.toBytes(), callef, 2, callef.mode);
	}
}
