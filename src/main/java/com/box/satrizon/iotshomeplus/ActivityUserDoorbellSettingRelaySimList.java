/*
 * Lets the user choose which relay a doorbell is linked to, then pushes that choice to the device
 * and waits for it to confirm. The doorbell record, a session node and a connection kind come in
 * through the launching Intent. On resume the screen connects through the NetClient singleton.
 * When the connection completes, it builds a single-choice list from the doorbell itself plus
 * cached relays whose codes are in deviceTypes. Confirming writes the link into the doorbell's
 * auxiliaryInfo and starts a worker thread that sends status requests under a 12-second spinner.
 * Replies on recvListener either return RESULT_OK with the updated record or stop the worker and
 * show an error; the stopped, worker and tick fields are shared by the UI thread, the listeners
 * and that worker.
 */
package com.box.satrizon.iotshomeplus;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.res.Configuration;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.TextView;
import android.widget.Toast;

import com.box.satrizon.iotshomeplus.utility.ConnectFailText;
import com.box.satrizon.iotshomeplus.utility.ConnectWaiter;
import com.box.satrizon.iotshomeplus.widget.Receive_Foreground;
import com.box.satrizon.iotshomeplus.widget.DialogManager;
import com.box.satrizon.netservice.GuardedConnection;
import com.box.satrizon.netservice.NetMessage;

import app.device.CacheItem;
import app.device.DeviceRecord;
import app.device.NetClient;

import java.util.ArrayList;

public class ActivityUserDoorbellSettingRelaySimList extends Activity
{
	/**
	 * Relay type codes. Only cached records with one of these codes are listed, and the confirm
	 * handler copies full link ids only for these codes.
	 */
	public static final short[] deviceTypes = {0x148,0x149,0x14B};
	private DialogManager loadingDialog;
	private Receive_Foreground foregroundReceiver;

	private DeviceAdapter adapter;

	/**
	 * Session node taken from the Intent. onConnectComplete replaces it, and kind, with the values
	 * of the finished connection.
	 */
	GuardedConnection.SessionData node;
	/**
	 * A value of 0 means onResume never connects and onPause never disconnects.
	 */
	private int kind;
	ListView listView;
	DeviceRecord device;

	private int lastOrientation = -1;

	/**
	 * Cleared once a child activity returns, so a later connection completion keeps the current
	 * list and selection instead of rebuilding it.
	 */
	private boolean refreshEnabled = true;
	/**
	 * A second onResume with no result in between finishes the screen with -77. onActivityResult
	 * resets this flag, so returning from a child reconnects instead.
	 */
	private boolean resumedOnce;

	/**
	 * Pending ConnectWaiter retry. While it is non-null, the next connect failure is treated as
	 * final (see onConnectFail). It is cleared on completion and in onPause.
	 */
	private ConnectWaiter connectTask;

	@Override
	protected void onCreate(Bundle inSavedInstanceState)
	{
		super.onCreate(inSavedInstanceState);

		setContentView(R.layout.activity_user_overheaddoor2_vsrc_local);

		loadingDialog = new DialogManager(this);
		foregroundReceiver = new Receive_Foreground(this);
		node = (GuardedConnection.SessionData)this.getIntent().getSerializableExtra("NODE");
		// KIND defaults to 0. Whenever it is non-zero, "DEVICE" must also be present, because
		// onResume reads device.macAddress.
		kind = this.getIntent().getIntExtra("KIND",0);
		device = (DeviceRecord)this.getIntent().getSerializableExtra("DEVICE");
		resumedOnce = false;

		listView = (ListView)this.findViewById(R.id.listCamera_user_overheaddoor2_vsrc_local);

		TextView txtTitle = (TextView)this.findViewById(R.id.txtTitle_user_overheaddoor2_vsrc_local);
		ImageView imgNavigateLeft = (ImageView)this.findViewById(R.id.imgBack_user_overheaddoor2_vsrc_local);
		ImageView imgNavigateRight = (ImageView)this.findViewById(R.id.imgSure_user_overheaddoor2_vsrc_local);

		txtTitle.setText("連結其他設備");

		// Starts empty. Rows are added only in onConnectComplete.
		ArrayList<DeviceRecord> items = new ArrayList<DeviceRecord>();

		adapter = new DeviceAdapter(this.getApplicationContext(),items);

		listView.setAdapter(adapter);
		listView.setOnItemClickListener(itemClickListener);

		imgNavigateLeft.setClickable(true);
		imgNavigateLeft.setOnClickListener(clickListener);
		imgNavigateRight.setClickable(true);
		imgNavigateRight.setOnClickListener(clickListener);
	}

	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data)
	{
		super.onActivityResult(requestCode, resultCode, data);

		// Runs before the onResume that follows the child's return, so that resume sees this flag
		// and the resumedOnce value set below.
		refreshEnabled = false;

		// Example: a child returning -77 or -78 is passed on to this screen's caller and ends it.
		// Any other code, including RESULT_OK (-1) and RESULT_CANCELED (0), clears resumedOnce so
		// onResume connects again.
		if(resultCode <= -77)	{
			this.setResult(resultCode);
			finish();
		}	else	{
			resumedOnce = false;
		}
	}

	@Override
	public void onConfigurationChanged(Configuration inNewConfig)
	{
		super.onConfigurationChanged(inNewConfig);

		if(lastOrientation != inNewConfig.orientation) {
			lastOrientation = inNewConfig.orientation;

		}
	}

	@Override
	protected void onDestroy()
	{
		super.onDestroy();
	}

	@Override
	protected void onPause()
	{
		super.onPause();

		// The flag is set before interrupting because catching the InterruptedException from sleep
		// clears the interrupt status, so the worker relies on this flag to exit.
		stopped = true;
		if(worker != null && worker.isAlive())	{
			worker.interrupt();
		}

		// Mirrors the connect made in onResume under the same kind test.
		if(kind != 0)	{
			NetClient.getInstance().disconnect();
		}
		foregroundReceiver.unregister();

		// Stops any pending retry so it cannot reconnect after the screen has paused.
		if(connectTask != null)	{
			connectTask.stop();
			connectTask = null;
		}

		loadingDialog.dismissAlert();
	}

	@Override
	protected void onResume()
	{
		super.onResume();

		// Example: on first launch resumedOnce is false, so the screen connects. If the screen is
		// later resumed without onActivityResult having run, it finishes with -77 instead.
		if(resumedOnce)	{
			this.setResult(-77);
			finish();
			return;
		}
		resumedOnce = true;
		foregroundReceiver.register();
		if(kind != 0)	{
			// connect takes an array of MAC addresses. Here it holds only the doorbell's.
			long[] t = new long[1];	t[0] = device.macAddress;
			NetClient.getInstance().connect(this.getApplicationContext(),node,kind,t,recvListener,connectListener);
		}
	}

	@Override
	protected void onStart()
	{
		super.onStart();
	}

	NetClient.RecvListener recvListener = new NetClient.RecvListener()
	{
		@Override
		public void onRecv(byte[] inData, GuardedConnection.SessionData node, int kind, int socketIndex)
		{
			// Packets for another connection kind are dropped, and kinds 1 and 3 also drop packets
			// with a null node.
			if(kind != ActivityUserDoorbellSettingRelaySimList.this.kind)	return;
			if(kind == 1)	{
				if(node == null)	return;
			}	else if(kind == 3)	{
				if(node == null)	return;
			}
			// inData[1] selects the group and inData[2] the command; only group 0 is handled. Java
			// bytes are signed, which is why one case is negative.
			switch(inData[1])	{
			case 0:	//CSC
				switch(inData[2])	{
				case 28:
				case 66:
					NetMessage msg = new NetMessage(inData);
					NetMessage.ExtendedRecord record = new NetMessage.ExtendedRecord();
					record.fromBytes(msg.buffer);
					NetMessage.Header header = record.header;
					// The header must match the doorbell's sequence, macAddress and
					// deviceTypeCode.
					if(header.sessionId != device.sequence)	return;
					if(header.timestamp != device.macAddress)	return;
					if(header.port != device.deviceTypeCode)	return;
					if(header.flags != device.kind)	{

					}
					break;
				case 118:
					msg = new NetMessage(inData);
					NetMessage.FlagBlock fBlk = new NetMessage.FlagBlock();
					fBlk.fromBytes(msg.buffer);
					// Only a zero flag for this doorbell's sequence and macAddress counts. Replies
					// for other devices are ignored.
					if(fBlk.flag != 0)	return;

					// A matching reply stops polling and shows the text for fail code 4. The
					// alert's button finishes with -77.
					if(device.sequence == fBlk.header.sessionId && device.macAddress == fBlk.header.timestamp)	{
						stopped = true;
						if(worker != null && worker.isAlive())	{
							worker.interrupt();
						}
					}	else	{	//not mine
						return;
					}
					loadingDialog.dismissProgress();
					loadingDialog.setNegativeListener(dialogClickListener);
					loadingDialog.setPositiveListener(null);
					loadingDialog.showAlert(true, getString(R.string.dialog_title_message),
							ConnectFailText.getConnectFailText(getApplicationContext(), 4));
					break;
				case 126:
					// Counted only on kind 2 connections, and only when minor is 1 and the id
					// equals the session node's timestamp.
					if(kind != 2)	return;
					NetMessage.LargeRecord lrec = new NetMessage.LargeRecord();
					msg = new NetMessage(inData);
					lrec.fromBytes(msg.buffer);
					if(lrec.minor != 1)	return;
					if(lrec.id != ActivityUserDoorbellSettingRelaySimList.this.node.timestamp)	return;

					stopped = true;
					if(worker != null && worker.isAlive())	{
						worker.interrupt();
					}

					loadingDialog.dismissProgress();
					loadingDialog.setNegativeListener(dialogClickListener);
					loadingDialog.setPositiveListener(null);
					loadingDialog.showAlert(true, getString(R.string.dialog_title_message),
							ConnectFailText.getConnectFailText(getApplicationContext(), 4));
					break;
				case -75:
					loadingDialog.dismissProgress();
					// Success counts only while a save poll is running. Otherwise the packet just
					// dismisses the progress dialog.
					if(worker != null && worker.isAlive())	{
						worker.interrupt();
						stopped = true;

						Intent iRet = new Intent();
						// Carries the doorbell record whose auxiliaryInfo the confirm handler has
						// just updated.
						iRet.putExtra("DEVICE", device);	//選擇的裝置
						setResult(RESULT_OK, iRet);
						finish();
					}
					break;
				}
				break;
			}
		}

		@Override
		public void onLargeDataRecv(String filename, int kind, byte[] data)
		{

		}
	};

	NetClient.ConnectListener connectListener = new NetClient.ConnectListener()
	{
		@Override
		public void onConnectComplete(GuardedConnection.SessionData node, int nodeKind)
		{
			// Completions without a node are ignored, and connectTask is left as it was.
			if(node == null)	return;

			connectTask = null;

			loadingDialog.dismissProgress();

			ActivityUserDoorbellSettingRelaySimList.this.node = node;
			kind = nodeKind;

			int mode = NetClient.getInstance().getServiceState();
			// The list is built only when the service state is 2 or 3. Any other state shows an
			// error whose button finishes with -77.
			if(mode == 3 || mode == 2)	{

			}	else	{
				loadingDialog.setNegativeListener(dialogClickListener);
				loadingDialog.setPositiveListener(null);
				loadingDialog.showAlert(true, getString(R.string.dialog_title_message),
						getString(R.string.dialog_content_errormode));
				return;
			}

			// Skipped after a child activity returned, which keeps the user's current selection.
			if(!refreshEnabled)	return;
			adapter.items.clear();
			// Row 0 is always a copy of the doorbell itself. It is pre-checked when hasLinkedDevice is
			// 0.
			DeviceRecord rec = device.copy();
			// Tracks whether any row was pre-checked. Both the doorbell row and a matching relay
			// can be checked; confirm applies the first.
			boolean bFound = false;
			if(rec.auxiliaryInfo.hasLinkedDevice == 0)	{
				rec.name = "門鈴本身";
				rec.counter = 1;
				bFound = true;
			}
			adapter.items.add(rec);
			for(CacheItem cache : NetClient.getInstance().getTasks())	{
				// The list holds the cache's own record objects, so the userRight and counter
				// writes below, and later clicks, change those cached records.
				rec = cache.key;
				boolean bPassed = false;
				for(short ids : deviceTypes)	{
					if(rec.deviceTypeCode == ids)	{
						bPassed = true;
						break;
					}
				}
				if(!bPassed)	continue;
				// While mainActive is set, every cached relay is listed whatever its userRight.
				if(ApplicationIOTNoGroup.getInstance().mainActive)	{
					rec.userRight = 1;
				}
				// Without mainActive, relays whose userRight is 0 are hidden.
				if(rec.userRight == 0)	continue;
				DeviceRecord.AuxiliaryInfo aux = device.auxiliaryInfo;
				// Pre-checks the cached record whose sequence, macAddress, code and kind match the
				// stored link.
				if(aux.linkedBoxId == rec.sequence && aux.linkedDeviceId == rec.macAddress &&
					aux.linkedDeviceCode == rec.deviceTypeCode && aux.linkedDeviceKind == rec.kind)	{
					rec.counter = 1;
					bFound = true;
				}
				adapter.items.add(rec);
			}
			// Example: hasLinkedDevice is 1 and the linked relay is not among the listed rows. A
			// checked placeholder row is added, holding the stored linkedBoxId and linkedDeviceId,
			// so the old link stays selected.
			if(!bFound)	{
				rec = new DeviceRecord((short)0);
				rec.sequence = device.auxiliaryInfo.linkedBoxId; rec.macAddress = device.auxiliaryInfo.linkedDeviceId;
				rec.name = "未連線裝置";
				rec.counter = 1;
				adapter.items.add(rec);
			}
			adapter.notifyDataSetChanged();
		}

		@Override
		public void onConnectFail(int failMode, GuardedConnection.SessionData node, int kind)
		{
			if(node != null)	{
				if(node.timestamp != ActivityUserDoorbellSettingRelaySimList.this.node.timestamp)	return;
				if(ActivityUserDoorbellSettingRelaySimList.this.kind != kind)	return;

				// Example: failMode 3 arriving while a retry exists becomes 10003, and the alert
				// shows the text for 3. With no retry, the else branch starts one instead.
				if(connectTask != null)	{
					failMode += 10000;
				}

				if(failMode >= 10000)	{
					loadingDialog.dismissProgress();
					loadingDialog.setNegativeListener(dialogClickListener);
					loadingDialog.setPositiveListener(null);
					loadingDialog.showAlert(true, getString(R.string.dialog_title_message),
							ConnectFailText.getConnectFailText(getApplicationContext(), failMode - 10000));
				}	else	{
					if(connectTask != null && connectTask.isRunning())
						return;
					// A ConnectWaiter retry starts with the original failMode and the doorbell's
					// MAC, under a spinner.
					if(!loadingDialog.isProgressShowing())
						loadingDialog.showSpinner();
					long[] t = new long[1];	t[0] = device.macAddress;
					connectTask = new ConnectWaiter(
							ActivityUserDoorbellSettingRelaySimList.this,
							failMode,
							ActivityUserDoorbellSettingRelaySimList.this.node,
							ActivityUserDoorbellSettingRelaySimList.this.kind,t,
							recvListener, connectListener);
					connectTask.start();
				}
			}
		}

		@Override
		public void onLargeDataFail(String filename, int id)
		{

		}
	};


	View.OnClickListener clickListener = new View.OnClickListener()	{
		@Override
		public void onClick(View inView)
		{
			switch (inView.getId())	{
			case R.id.imgBack_user_overheaddoor2_vsrc_local:
				onBackPressed();
				break;
			case R.id.imgSure_user_overheaddoor2_vsrc_local:
				//儲存並結束
				boolean bGet = false;
				// only the first checked item is applied
				for(DeviceRecord rec : adapter.items)	{
					if(rec.counter > 0)	{
						// If the first checked row's code matches none of these cases, bGet stays
						// false and the toast below is shown.
						switch(rec.deviceTypeCode)	{
						// Code 0 sets hasLinkedDevice to 1 and keeps whatever link ids are already
						// stored.
						case 0:
							device.auxiliaryInfo.hasLinkedDevice = 1;
							bGet = true;
							break;
						case 0x148:
						case 0x149:
						case 0x14B:
							DeviceRecord.AuxiliaryInfo aux = device.auxiliaryInfo;
							aux.hasLinkedDevice = 1;
							aux.linkedBoxId = rec.sequence; aux.linkedDeviceId = rec.macAddress; aux.linkedDeviceCode = rec.deviceTypeCode; aux.linkedDeviceKind = rec.kind;
							bGet = true;
							break;
						// These codes clear the stored link and set hasLinkedDevice back to 0.
						case 0x0A:
						case 0x1A:
						case 0x1C:
						case 0x12D:
						case 0x147:
						case 0x0007:
							aux = device.auxiliaryInfo;
							aux.hasLinkedDevice = 0;
							aux.linkedBoxId = 0; aux.linkedDeviceId = 0; aux.linkedDeviceCode = 0; aux.linkedDeviceKind = 0;
							bGet = true;
							break;
						}
						break;
					}
				}
				if(bGet)	{
					if(worker != null && worker.isAlive())	{
						worker.interrupt();
						stopped = true;
						while(worker.isAlive())	{

						}
					}
					// tick is reset to 0 so the worker's first pass sends a request at once.
					worker = null; stopped = false; tick = 0;
					worker = new Thread(pollRunnable);
					worker.start();

					loadingDialog.setTimeoutListener(timeoutListener);
					// If no reply ends the wait within 12000 ms, timeoutListener stops the worker
					// and shows a timeout alert.
					loadingDialog.showSpinnerTimed(12000);
					break;
				}	else	{
					Toast.makeText(getApplicationContext(),"不符合的裝置",Toast.LENGTH_SHORT).show();
				}
				break;
			case R.id.imgHome_user_overheaddoor2_vsrc_local:
				setResult(-77);
				finish();	//回首頁
				break;
			}
		}
	};

	AdapterView.OnItemClickListener itemClickListener = new AdapterView.OnItemClickListener()	{
		@Override
		public void onItemClick(AdapterView<?> adapterView, View inView, int inIndex, long l)
		{
			// Keeps a single choice: clicking an unchecked row clears every counter and checks
			// only that row.
			DeviceRecord rec = adapter.items.get(inIndex);
			if(rec == null)	return;
			// Clicking an already checked row does nothing, so once a row is checked, one always
			// stays checked.
			if(rec.counter <= 0)	{
				for(DeviceRecord temp : adapter.items)	{
					temp.counter = 0;
				}
				rec.counter = 1;
				adapter.notifyDataSetChanged();
			}
		}
	};

	DialogManager.TimeoutListener timeoutListener = new DialogManager.TimeoutListener()	{
		@Override
		public void onTimeout()	{
			// The timeout ends polling in the same way as the error replies, then offers only the
			// button that finishes with -77.
			stopped = true;
			if(worker != null && worker.isAlive())	{
				worker.interrupt();
			}
			loadingDialog.dismissProgress();
			loadingDialog.setNegativeListener(dialogClickListener);
			loadingDialog.setNeutralListener(null);
			loadingDialog.setPositiveListener(null);
			loadingDialog.showAlert(true,getString(R.string.dialog_title_message),
					getString(R.string.dialog_content_timeout));
		}
	};

	DialogInterface.OnClickListener dialogClickListener = new DialogInterface.OnClickListener()	{
		public void onClick(DialogInterface dialog, int which)	{
			// -77 is the code that makes a caller with the same onActivityResult rule finish as
			// well.
			ActivityUserDoorbellSettingRelaySimList.this.setResult(-77);
			finish();
		}
	};
	Runnable pollRunnable = new Runnable()	{
		@Override
		public void run()
		{
			// Example: a request is sent when tick is 0, and tick then counts up to 41 before
			// wrapping to 0. That gives one send every 41 sleeps of 60 ms, about every 2.5 s, so
			// roughly five sends fit inside the 12-second spinner.
			for(;;)	{
				if(Thread.interrupted())	break;
				if(stopped)	break;
				try	{
					Thread.sleep(60);
				}	catch (InterruptedException e)	{

				}
				if(stopped)	break;
				if(tick == 0)	{
					sendStatusRequest(device);
				}
				++tick;
				if(tick > 40) tick = 0;
			}
		}
	};
	private Thread worker;
	/**
	 * Volatile because it is written on the UI thread and read in the worker's loop.
	 */
	private volatile boolean stopped;
	private int tick;
	/**
	 * A message with what 0 redraws the list. The Handler runs on the thread that created the
	 * activity.
	 */
	Handler refreshHandler = new Handler()	{
		@Override
		public void handleMessage(Message message)
		{
			switch (message.what)	{
			case 0:
				adapter.notifyDataSetChanged();
				break;
			}
		}
	};
	/**
	 * Builds a ShortRecord2 from the device field with kind 1, wraps it as subtype 54 with flags2
	 * 0xB4, and sends it on the current NetClient connection.
	 */
	private void sendStatusRequest(DeviceRecord inRecord)	{
		NetMessage msg = new NetMessage();
		msg.flags = 0;
		msg.flags2 = (byte)0xB4;
		NetMessage.ShortRecord2 record = new NetMessage.ShortRecord2();
		device.fillPacket(record);
		record.kind = 1;
		msg.buffer = record.toBytes();
		msg.subtype = 54;

		NetClient.getInstance().sendData(msg.toBytes());
	}

	/**
	 * Renders the shared items list, which onConnectComplete rebuilds. Each row's checked state is
	 * its record's counter, where a value above 0 means checked.
	 */
	public class DeviceAdapter extends BaseAdapter {
        private LayoutInflater inflater;
        public ArrayList<DeviceRecord> items;

        public DeviceAdapter(Context inContext, ArrayList<DeviceRecord> inItems) {
            inflater = LayoutInflater.from(inContext);
            items = inItems;
        }

        @Override
        public int getCount() {
            return items.size();
        }

        @Override
        public Object getItem(int inIndex) {
            return items.get(inIndex);
        }

        @Override
        public long getItemId(int inIndex) {
            // Row position serves as the id, because records carry no stable id here.
            return inIndex;
        }

        @SuppressLint({"InflateParams", "ViewHolder"})
        @Override
        public View getView(int inIndex, View inView, ViewGroup inParent) {
            ViewHolder holder;
            DeviceRecord rec = items.get(inIndex);
            // Inflates a row only when there is no recycled view. Recycled views reuse the
            // ViewHolder stored in their tag.
            if (inView == null) {
                inView = inflater.inflate(R.layout.item_overheaddoor2_vsrc_local, inParent, false);

                holder = new ViewHolder();
                LinearLayout llayoutIcon = (LinearLayout)inView.findViewById(R.id.llayoutIcon_item_overheaddoor2_vsrc_local);
                holder.iconView = (ImageView)inView.findViewById(R.id.imgIcon_item_overheaddoor2_vsrc_local);
                holder.nameView = (TextView)inView.findViewById(R.id.txtName_item_overheaddoor2_vsrc_local);
                holder.checkView = (ImageView)inView.findViewById(R.id.imgCheck_item_overheaddoor2_vsrc_local);
                inView.setTag(holder);
            } else {
                holder = (ViewHolder)inView.getTag();
            }

			holder.nameView.setText(rec.name);
			// Picks the icon from the type code: one icon for the codes that clear the link on
			// confirm, another for relays, and a third for code 0.
			switch(rec.deviceTypeCode)	{
			case 0x0007:
			case 0x000A:
			case 0x001A:
			case 0x001C:
			case 0x012D:
			case 0x0147:
				holder.iconView.setImageResource(R.drawable.img_select_icon01);
				break;
			case 0x14B:
			case 0x148:
			case 0x149:
				holder.iconView.setImageResource(R.drawable.img_select_icon31);
				break;
			case 0:
				holder.iconView.setImageResource(R.drawable.img_select_icon00);
				break;
			}

			// Checked when counter is above 0, matching the test the confirm handler uses.
			if(rec.counter > 0)	{
				holder.checkView.setImageResource(R.drawable.img_checkbox2_c);
			}	else	{
				holder.checkView.setImageResource(R.drawable.img_checkbox1_u);
			}

            return inView;
        }
        class ViewHolder {
            ImageView iconView;
            TextView nameView;
            ImageView checkView;
        }
    }
}
