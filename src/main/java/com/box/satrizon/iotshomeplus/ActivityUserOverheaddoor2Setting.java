/*
 * Edits the stored and on-device settings of one door controller. onCreate takes DEVICE, NODE and
 * KIND from the intent, keeps a copy of the record in originalDevice as a baseline, shows or hides
 * rows by deviceTypeCode, and populateViews copies doorInfo fields into the toggles and spinners.
 * Sub-screens opened by clickListener can hand back a changed record through onActivityResult. On
 * back, onBackPressed writes the controls into device, compares it with originalDevice and asks
 * for confirmation. applyListener then saves the near flag, sends the location and starts
 * pollTask, which resends the settings until recvListener sees the device's replies and finishes
 * with RESULT_OK. A result code of -77 or below is passed up by finishing with the same code.
 */
package com.box.satrizon.iotshomeplus;

import android.app.Activity;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.res.Configuration;
import android.os.Build;
import android.os.Bundle;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.Spinner;
import android.widget.TextView;
import android.widget.Toast;
import android.widget.ToggleButton;

import app.device.DeviceRecord;
import app.device.NetClient;
import app.device.SettingsStore;
import app.util.AppLogger;
import app.util.NetworkUtils;

import com.box.satrizon.iotshomeplus.widget.DialogHelper;
import com.box.satrizon.iotshomeplus.widget.Receive_Foreground;
import com.box.satrizon.netservice.GuardedConnection;
import com.box.satrizon.netservice.NetMessage;
import com.box.satrizon.netservice.database.CacheRecord;

public class ActivityUserOverheaddoor2Setting extends Activity
{
	/**
	 * Opened in onCreate and closed in onDestroy. It supplies the preferences read by the
	 * near-toggle checks and the per-device record kept in config.
	 */
	private SettingsStore settingsStore;
	/**
	 * Bit 0 of flags is the near-mode setting mirrored by nearToggle. For kind 0 this is a fresh
	 * CacheRecord that is not looked up in settingsStore.
	 */
	private CacheRecord config;
	/**
	 * Set by onCreate for device types whose schedule row it hides or controls itself, so that
	 * spinnerListener does not change that row's visibility afterwards.
	 */
	private boolean scheduleHidden = false;
	/**
	 * Starts at -1, so the first orientation reported to onConfigurationChanged always differs and
	 * is recorded.
	 */
	private int orientation = 0xffffffff;
	
	/**
	 * False until the first onResume, and set back to false by every onActivityResult. onResume
	 * connects only while it is false; a resume that finds it true finishes the screen with -77.
	 */
	private boolean resumed;
	/**
	 * Taken from the KIND extra, 0 when absent. Kind 0 skips connect and disconnect, uses an
	 * unsaved config and lets back leave without any comparison. recvListener drops messages whose
	 * kind differs from this value.
	 */
	private int kind;
	/**
	 * Passed to every sub-screen and to NetClient.connect. recvListener compares its timestamp
	 * with the id of a 0x7e command.
	 */
	GuardedConnection.SessionData node;
	/**
	 * State shared with pollTask. pollPhase 0 sends the 0x1d message and phase 1 the 0xb4 message;
	 * pollCount counts 60 ms ticks, and a message goes out whenever it is 0. recvListener moves
	 * the phase forward and applyListener resets both before starting a thread.
	 */
	private int pollPhase, pollCount;
	/**
	 * Checked by the poll loop before and after each sleep, so setting it ends the thread within
	 * one tick. onPause, applyListener and the acknowledgement handlers set it.
	 */
	private volatile boolean stopPolling;
	/**
	 * At most one poll thread is kept; applyListener waits for the old one to end before it starts
	 * a new one.
	 */
	private Thread pollThread;
	private Receive_Foreground receiver;
	/**
	 * device holds the user's edits and is what gets sent and returned. originalDevice is copied
	 * from it in onCreate and afterwards changed only by records received from the device, so it
	 * serves as the baseline for change detection.
	 */
	private DeviceRecord device, originalDevice;
	/**
	 * One helper serves every prompt. Its listeners are reassigned before each showAlert, so the
	 * handler behind a button depends on which prompt set it last.
	 */
	private DialogHelper dialog;

	/**
	 * Computed in onBackPressed. applyListener uses them to decide what to send, and recvListener
	 * uses locationChanged and nearChanged to decide whether a 0xcb reply ends the screen.
	 */
	private boolean locationChanged, modeChanged, nearChanged, settingsChanged, delayChanged;

	/**
	 * Each spinner position stands for a stored code; the code-to-position tables are in
	 * populateViews and the reverse tables in onBackPressed, and both must match the lists built
	 * in onCreate.
	 */
	Spinner horizontalSpinner, resetSpinner, stopResetSpinner, onLinkSpinner, onLinkDelaySpinner, offLinkSpinner,
			offLinkDelaySpinner, sensor2OnLinkSpinner;
	RelativeLayout stopResetLayout;
    ToggleButton alertToggle, reverseToggle, nearToggle;
	TextView versionText, macText, near2Text;
	Button directRestoreButton;

	/**
	 * Copies device and config into the controls. It is called from onCreate after every adapter
	 * is attached, because the positions it selects index those adapters; it is not called again
	 * when a sub-screen returns a record.
	 */
	void populateViews()
	{
		int tmpActive;
		DeviceRecord tmpDevice = device;
		// Bit 7 of alertFlags drives the alert toggle; the toggle click and onBackPressed write
		// the same bit back and leave the other bits alone.
		tmpActive = tmpDevice.doorInfo.alertFlags & 0x80;
		if(tmpActive > 0)
		{
			alertToggle.setChecked(true);
		}
		else
		{
			alertToggle.setChecked(false);
		}
		
		// Values above 3 have no spinner entry. Position 0 then stays selected, and
		// spinnerListener writes 0 back into levelByte.
		if(tmpDevice.doorInfo.levelByte <= 3)
		{
			horizontalSpinner.setSelection(tmpDevice.doorInfo.levelByte);
		}
		// classByte 1, 3, 5 and 10 map to positions 1 to 4 of the stop-reset list, whose labels
		// are those second counts; any other value, 0 included, shows position 0. For example
		// classByte 5 selects position 3, labelled 5 plus the seconds unit.
		int tmpStopReset = tmpDevice.doorInfo.classByte;
		switch(tmpStopReset)
		{
		case 1:
			stopResetSpinner.setSelection(1);
			break;

		case 3:
			stopResetSpinner.setSelection(2);
			break;

		case 5:
			stopResetSpinner.setSelection(3);
			break;

		case 10:
			stopResetSpinner.setSelection(4);
			break;

		default :
			stopResetSpinner.setSelection(0);
			break;
		}
		
		// Any non-zero rankByte checks the toggle, while onBackPressed writes back only 1 or 0, so
		// a stored 2 returns as 1 and counts as a change.
		if(tmpDevice.doorInfo.rankByte != 0)
		{
			reverseToggle.setChecked(true);
		}
		else
		{
			reverseToggle.setChecked(false);
		}

		// The near toggle reflects the locally stored flag in config, not a field of the device
		// record.
		if((config.flags & 1) > 0)
		{
			nearToggle.setChecked(true);
		}
		else
		{
			nearToggle.setChecked(false);
		}
		
		updateNearText();
		
		// full sensor2
		if(tmpDevice.deviceTypeCode == 308 || tmpDevice.deviceTypeCode == 324)
		{
			// Only the full sensor types fill all five link spinners. For sensor 2, accentFlag
			// must be non-zero; then bit 2 of sizeShort selects position 1 and bit 3 position 2,
			// with bit 2 winning when both are set.
			if (tmpDevice.doorInfo.accentFlag > 0)
			{
				if ((tmpDevice.doorInfo.sizeShort & 4) > 0)
				{
					sensor2OnLinkSpinner.setSelection(1);
				}
				else if ((tmpDevice.doorInfo.sizeShort & 8) > 0)
				{
					sensor2OnLinkSpinner.setSelection(2);
				} else
				{
					sensor2OnLinkSpinner.setSelection(0);
				}
			}
			else
			{
				sensor2OnLinkSpinner.setSelection(0);
			}
			
			// On-link is on when gradeFlag is non-zero and bit 0 of powerShort is set; bit 0 of
			// speedShort then picks position 1 when set and position 2 when clear. onBackPressed
			// writes these same three fields.
			if (tmpDevice.doorInfo.gradeFlag > 0)
			{
				if ((tmpDevice.doorInfo.powerShort & 1) > 0)
				{
					if ((tmpDevice.doorInfo.speedShort & 1) > 0)
					{
						onLinkSpinner.setSelection(1);
					}
					else
					{
						onLinkSpinner.setSelection(2);
					}
				}
				else
				{
					onLinkSpinner.setSelection(0);
				}
			}
			else
			{
				onLinkSpinner.setSelection(0);
			}
			
			// Off-link reads frameFlag, bit 0 of vigorShort and bit 0 of spiritShort in the same
			// way. With frameFlag zero there is no else branch, so the spinner keeps whatever
			// position it already shows.
			if (tmpDevice.doorInfo.frameFlag > 0)
			{
				if ((tmpDevice.doorInfo.vigorShort & 1) > 0)
				{
					if ((tmpDevice.doorInfo.spiritShort & 1) > 0)
					{
						offLinkSpinner.setSelection(1);
					}
					else
					{
						offLinkSpinner.setSelection(2);
					}
				}
				else
				{
					offLinkSpinner.setSelection(0);
				}
			}

			// slotBlocks[0] holds the on-link delay code. Codes 1, 3, 5 and 0x0a to 0x18 map to
			// positions 1 to 18 of the delay list; any other code shows position 0. For example
			// 0x0b selects position 5, labelled 20 plus the seconds unit, and 0x18 selects
			// position 18, labelled 600.
			switch (tmpDevice.doorInfo.slotBlocks[0])
			{
				case 0x1:
					onLinkDelaySpinner.setSelection(1);
		        	break;
					
				case 0x3:
					onLinkDelaySpinner.setSelection(2);
		        	break;
					
				case 0x5:
					onLinkDelaySpinner.setSelection(3);
		        	break;
					
				case 0xa:
					onLinkDelaySpinner.setSelection(4);
		        	break;
					
				case 0xb:
					onLinkDelaySpinner.setSelection(5);
		        	break;
					
				case 0xc:
					onLinkDelaySpinner.setSelection(6);
		        	break;
					
				case 0xd:
					onLinkDelaySpinner.setSelection(7);
		        	break;
					
				case 0xe:
					onLinkDelaySpinner.setSelection(8);
		        	break;
					
				case 0xf:
					onLinkDelaySpinner.setSelection(9);
		        	break;
					
				case 0x10:
					onLinkDelaySpinner.setSelection(10);
		        	break;
					
				case 0x11:
					onLinkDelaySpinner.setSelection(11);
		        	break;
					
				case 0x12:
					onLinkDelaySpinner.setSelection(12);
		        	break;
					
				case 0x13:
					onLinkDelaySpinner.setSelection(13);
		        	break;
					
				case 0x14:
					onLinkDelaySpinner.setSelection(14);
		        	break;
					
				case 0x15:
					onLinkDelaySpinner.setSelection(15);
		        	break;
					
				case 0x16:
					onLinkDelaySpinner.setSelection(16);
		        	break;
					
				case 0x17:
					onLinkDelaySpinner.setSelection(17);
		        	break;
					
				case 0x18:
					onLinkDelaySpinner.setSelection(18);
		        	break;
					
				default:
					onLinkDelaySpinner.setSelection(0);
			
					break;
			}
			
			// slotMarks[0] uses the same code table for the off-link delay; both delay spinners
			// share one adapter, so the positions mean the same labels.
			switch (tmpDevice.doorInfo.slotMarks[0])
			{
				case 0x1:
					offLinkDelaySpinner.setSelection(1);
		        	break;
					
				case 0x3:
					offLinkDelaySpinner.setSelection(2);
		        	break;
					
				case 0x5:
					offLinkDelaySpinner.setSelection(3);
		        	break;
					
				case 0xa:
					offLinkDelaySpinner.setSelection(4);
		        	break;
					
				case 0xb:
					offLinkDelaySpinner.setSelection(5);
		        	break;
					
				case 0xc:
					offLinkDelaySpinner.setSelection(6);
		        	break;
					
				case 0xd:
					offLinkDelaySpinner.setSelection(7);
		        	break;
					
				case 0xe:
					offLinkDelaySpinner.setSelection(8);
		        	break;
					
				case 0xf:
					offLinkDelaySpinner.setSelection(9);
		        	break;
					
				case 0x10:
					offLinkDelaySpinner.setSelection(10);
		        	break;
					
				case 0x11:
					offLinkDelaySpinner.setSelection(11);
		        	break;
					
				case 0x12:
					offLinkDelaySpinner.setSelection(12);
		        	break;
					
				case 0x13:
					offLinkDelaySpinner.setSelection(13);
		        	break;
					
				case 0x14:
					offLinkDelaySpinner.setSelection(14);
		        	break;
					
				case 0x15:
					offLinkDelaySpinner.setSelection(15);
		        	break;
					
				case 0x16:
					offLinkDelaySpinner.setSelection(16);
		        	break;
					
				case 0x17:
					offLinkDelaySpinner.setSelection(17);
		        	break;
					
				case 0x18:
					offLinkDelaySpinner.setSelection(18);
		        	break;
					
				default:
					offLinkDelaySpinner.setSelection(0);
			
					break;
			}
		}
		// s1r sensor2
		else if(tmpDevice.deviceTypeCode == 317)
		{
			// Type 317 shows only the sensor 2 spinner. When accentFlag is zero the spinner is
			// left at its current position.
			if (tmpDevice.doorInfo.accentFlag > 0)
			{
				if ((tmpDevice.doorInfo.sizeShort & 4) > 0)
				{
					sensor2OnLinkSpinner.setSelection(1);
				}
				else if ((tmpDevice.doorInfo.sizeShort & 8) > 0)
				{
					sensor2OnLinkSpinner.setSelection(2);
				} else
				{
					sensor2OnLinkSpinner.setSelection(0);
				}
			}
		}
		// s1r2 sesnor3
		else if(tmpDevice.deviceTypeCode == 313)
		{
			// colorA 1, 3, 5 and 10 map to positions 0 to 3 of the four-entry reset list. Any
			// other value leaves the selection unchanged; onBackPressed then writes that
			// position's value, so a colorA of 0 at position 0 comes back as 1.
			switch(tmpDevice.doorInfo.colorA)
			{
			case 1:
				resetSpinner.setSelection(0);
				break;

			case 3:
				resetSpinner.setSelection(1);
				break;

			case 5:
				resetSpinner.setSelection(2);
				break;

			case 10:
				resetSpinner.setSelection(3);
				break;
			}
		}
	}
	
	/**
	 * Runs before the following onResume when a sub-screen returns, so clearing resumed here is
	 * what lets that onResume reconnect instead of closing this screen.
	 */
	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data)
	{
		super.onActivityResult(requestCode, resultCode, data);
		// -77 and lower mean leave the whole chain; this screen finishes with the same code so its
		// own caller does the same.
		if(resultCode <= -77)
		{
			setResult(resultCode);
			finish();
		}
		else
		{
	        // Every other result, cancelled ones included, clears resumed so the next onResume
	        // treats the return as a fresh start and reconnects.
	        resumed = false;		
			switch(requestCode)
			{
			// Requests 44 and 47 return an edited record. Requests 0 and 46 fall through the
			// switch and only get the resumed reset.
			case 44:
			case 47:
				// did not update device settings if cancel send
				if(data != null &&  resultCode == RESULT_OK)
				{
					// The returned record replaces device while originalDevice stays as it was, so
					// edits made on the sub-screen show up as changes on back. The controls are
					// not refreshed from it, and onBackPressed later writes the control values
					// over the fields they cover.
					device = (DeviceRecord)data.getExtras().getSerializable("DEVICE");
				}
				break;

			// Request 45 is the map screen; its result only moves the stored place, which
			// onBackPressed compares with the baseline to set locationChanged.
			case 45:
				if(data != null && resultCode == RESULT_OK)
				{
					double latitude, longitude;
					latitude = data.getExtras().getDouble("Latitude", 0.0);
					longitude = data.getExtras().getDouble("Longitude", 0.0);
					// placeLatitude holds latitude and placeLongitude longitude. A missing extra gives 0.0, and
					// the pair 0,0 reads as no location in updateNearText.
					device.placeLatitude = latitude;
					device.placeLongitude = longitude;
					updateNearText();
				}
				break;
			}
		}
	}

    /**
     * Shows the stored place, or the no-location text when both coordinates are exactly 0. For
     * example 25.03 and 121.5 display as 25.03°N 121.5°E; negative values keep their minus sign
     * and the same suffixes.
     */
    private void updateNearText()
    {
        double latitude, longitude;
        latitude = device.placeLatitude;
        longitude = device.placeLongitude;
        if(latitude == 0 && longitude == 0)
        {
            near2Text.setText(getString(R.string.act_user_overheaddoor2_setting_near2_1));
        }
        else
        {
            String nearText = Double.toString(latitude) + "°N " + Double.toString(longitude) + "°E";
            near2Text.setText(nearText);
        }
    }

	/**
	 * Writes the controls into device, compares device with originalDevice and the near toggle
	 * with config, then either leaves at once or shows the confirm prompt whose buttons run
	 * applyListener or cancelListener.
	 */
	@Override
	public void onBackPressed()
	{
		// Kind 0 leaves without writing controls back or comparing anything.
		if(kind == 0)
		{
			super.onBackPressed();
			return;
		}
		if(device != null)
		{
			// Rewrites bit 7 as the toggle click does, in case the toggle changed without that
			// handler running.
			if(alertToggle.isChecked())
			{
				device.doorInfo.alertFlags |= (byte)0x80;
			}
			else
			{
				device.doorInfo.alertFlags &= 0x7f;
			}

			// Positions 0 to 3 become levelByte 0 to 3. classByte is written only in position 2,
			// the only mode that shows the stop-reset row; for example stop-reset position 4
			// writes classByte 10. In other modes classByte keeps its old value.
			switch(horizontalSpinner.getSelectedItemPosition())
			{
				case 0:
					device.doorInfo.levelByte = 0;
					break;

				case 1:
					device.doorInfo.levelByte = 1;
					break;

				case 2:
					device.doorInfo.levelByte = 2;
					switch(stopResetSpinner.getSelectedItemPosition())
					{
						case 1:
							device.doorInfo.classByte = 1;
							break;

						case 2:
							device.doorInfo.classByte = 3;
							break;

						case 3:
							device.doorInfo.classByte = 5;
							break;

						case 4:
							device.doorInfo.classByte = 10;
							break;

						default:
							device.doorInfo.classByte = 0;
							break;
					}
					break;

				case 3:
					device.doorInfo.levelByte = 3;
					break;
			}

			// reverseToggle checked writes rankByte 1, unchecked writes 0.
			if(reverseToggle.isChecked())
			{
				device.doorInfo.rankByte = 1;
			}
			else
			{
				device.doorInfo.rankByte = 0;
			}

			// full sensor2
			if(device.deviceTypeCode == 308 || device.deviceTypeCode == 324)
			{
				if (onLinkSpinner.getSelectedItemPosition() == 1)
				{
					device.doorInfo.gradeFlag = 1;
					device.doorInfo.powerShort |= 1;
					device.doorInfo.speedShort |= 1;
				}
				else if (onLinkSpinner.getSelectedItemPosition() == 2)
				{
					device.doorInfo.gradeFlag = 1;
					device.doorInfo.powerShort |= 1;
					device.doorInfo.speedShort &= ~1;
				}
				else
				{
					device.doorInfo.gradeFlag = 0;
					device.doorInfo.powerShort &= ~1;
				}
				
				// Off-link follows the same pattern with frameFlag, vigorShort and spiritShort.
				if (offLinkSpinner.getSelectedItemPosition() == 1)
				{
					device.doorInfo.frameFlag = 1;
					device.doorInfo.vigorShort |= 1;
					device.doorInfo.spiritShort |= 1;
				}
				else if (offLinkSpinner.getSelectedItemPosition() == 2)
				{
					device.doorInfo.frameFlag = 1;
					device.doorInfo.vigorShort |= 1;
					device.doorInfo.spiritShort &= ~1;
				}
				else
				{
					device.doorInfo.frameFlag = 0;
					device.doorInfo.vigorShort &= ~1;
				}

				// Each sensor 2 position keeps exactly one of bits 2, 3 and 4 of sizeShort set, or
				// none for position 0, and leaves the other bits of sizeShort untouched. For
				// example position 2 sets 8 and clears 4 and 0x10.
				if (sensor2OnLinkSpinner.getSelectedItemPosition() == 0)
				{
					device.doorInfo.accentFlag = 0;
					device.doorInfo.sizeShort &= ~4;
					device.doorInfo.sizeShort &= ~8;
					device.doorInfo.sizeShort &= ~0x10;
				}
				else if (sensor2OnLinkSpinner.getSelectedItemPosition() == 1)
				{
					device.doorInfo.accentFlag = 1;
					device.doorInfo.sizeShort |= 4;
					device.doorInfo.sizeShort &= ~8;
					device.doorInfo.sizeShort &= ~0x10;
				}
				else if (sensor2OnLinkSpinner.getSelectedItemPosition() == 2)
				{
					device.doorInfo.accentFlag = 1;
					device.doorInfo.sizeShort |= 8;
					device.doorInfo.sizeShort &= ~4;
					device.doorInfo.sizeShort &= ~0x10;
				}
				else
				{
					device.doorInfo.accentFlag = 1;
					device.doorInfo.sizeShort |= 0x10;
					device.doorInfo.sizeShort &= ~4;
					device.doorInfo.sizeShort &= ~8;
				}
				
				// Inverse of the delay table in populateViews: position 7 writes 0x0d, position 18
				// writes 0x18, and any position beyond the list also writes 0x18. The inequality
				// checks only skip writing a value that is already there.
				switch (onLinkDelaySpinner.getSelectedItemPosition())
				{
					case 0:
						if (device.doorInfo.slotBlocks[0] != 0)
						{
							device.doorInfo.slotBlocks[0] = 0x0;
						}
			        	break;

					case 1:
						if (device.doorInfo.slotBlocks[0] != 0x1)
						{
							device.doorInfo.slotBlocks[0] = 0x1;
						}
			        	break;
						
					case 2:
						if (device.doorInfo.slotBlocks[0] != 0x3)
						{
							device.doorInfo.slotBlocks[0] = 0x3;
						}
			        	break;
						
					case 3:
						if (device.doorInfo.slotBlocks[0] != 0x5)
						{
							device.doorInfo.slotBlocks[0] = 0x5;
						}
			        	break;
						
					case 4:
						if (device.doorInfo.slotBlocks[0] != 0xa)
						{
							device.doorInfo.slotBlocks[0] = 0xa;
						}
			        	break;
						
					case 5:
						if (device.doorInfo.slotBlocks[0] != 0xb)
						{
							device.doorInfo.slotBlocks[0] = 0xb;
						}
			        	break;
						
					case 6:
						if (device.doorInfo.slotBlocks[0] != 0xc)
						{
							device.doorInfo.slotBlocks[0] = 0xc;
						}
			        	break;
						
					case 7:
						if (device.doorInfo.slotBlocks[0] != 0xd)
						{
							device.doorInfo.slotBlocks[0] = 0xd;
						}
			        	break;
						
					case 8:
						if (device.doorInfo.slotBlocks[0] != 0xe)
						{
							device.doorInfo.slotBlocks[0] = 0xe;
						}
			        	break;
						
					case 9:
						if (device.doorInfo.slotBlocks[0] != 0xf)
						{
							device.doorInfo.slotBlocks[0] = 0xf;
						}
			        	break;
						
					case 10:
						if (device.doorInfo.slotBlocks[0] != 0x10)
						{
							device.doorInfo.slotBlocks[0] = 0x10;
						}
			        	break;
						
					case 11:
						if (device.doorInfo.slotBlocks[0] != 0x11)
						{
							device.doorInfo.slotBlocks[0] = 0x11;
						}
			        	break;
						
					case 12:
						if (device.doorInfo.slotBlocks[0] != 0x12)
						{
							device.doorInfo.slotBlocks[0] = 0x12;
						}
			        	break;
						
					case 13:
						if (device.doorInfo.slotBlocks[0] != 0x13)
						{
							device.doorInfo.slotBlocks[0] = 0x13;
						}
			        	break;
						
					case 14:
						if (device.doorInfo.slotBlocks[0] != 0x14)
						{
							device.doorInfo.slotBlocks[0] = 0x14;
						}
			        	break;
						
					case 15:
						if (device.doorInfo.slotBlocks[0] != 0x15)
						{
							device.doorInfo.slotBlocks[0] = 0x15;
						}
			        	break;
						
					case 16:
						if (device.doorInfo.slotBlocks[0] != 0x16)
						{
							device.doorInfo.slotBlocks[0] = 0x16;
						}
			        	break;
						
					case 17:
						if (device.doorInfo.slotBlocks[0] != 0x17)
						{
							device.doorInfo.slotBlocks[0] = 0x17;
						}
			        	break;
						
					case 18:
						if (device.doorInfo.slotBlocks[0] != 0x18)
						{
							device.doorInfo.slotBlocks[0] = 0x18;
						}
			        	break;
						
					default:
						if (device.doorInfo.slotBlocks[0] != 0x18)
						{
							device.doorInfo.slotBlocks[0] = 0x18;
						}
				
						break;
				}
				
				// Same position-to-code table for the off-link delay in slotMarks[0].
				switch (offLinkDelaySpinner.getSelectedItemPosition())
				{
					case 0:
						if (device.doorInfo.slotMarks[0] != 0)
						{
							device.doorInfo.slotMarks[0] = 0x0;
						}
			        	break;

					case 1:
						if (device.doorInfo.slotMarks[0] != 0x1)
						{
							device.doorInfo.slotMarks[0] = 0x1;
						}
			        	break;
						
					case 2:
						if (device.doorInfo.slotMarks[0] != 0x3)
						{
							device.doorInfo.slotMarks[0] = 0x3;
						}
			        	break;
						
					case 3:
						if (device.doorInfo.slotMarks[0] != 0x5)
						{
							device.doorInfo.slotMarks[0] = 0x5;
						}
			        	break;
						
					case 4:
						if (device.doorInfo.slotMarks[0] != 0xa)
						{
							device.doorInfo.slotMarks[0] = 0xa;
						}
			        	break;
						
					case 5:
						if (device.doorInfo.slotMarks[0] != 0xb)
						{
							device.doorInfo.slotMarks[0] = 0xb;
						}
			        	break;
						
					case 6:
						if (device.doorInfo.slotMarks[0] != 0xc)
						{
							device.doorInfo.slotMarks[0] = 0xc;
						}
			        	break;
						
					case 7:
						if (device.doorInfo.slotMarks[0] != 0xd)
						{
							device.doorInfo.slotMarks[0] = 0xd;
						}
			        	break;
						
					case 8:
						if (device.doorInfo.slotMarks[0] != 0xe)
						{
							device.doorInfo.slotMarks[0] = 0xe;
						}
			        	break;
						
					case 9:
						if (device.doorInfo.slotMarks[0] != 0xf)
						{
							device.doorInfo.slotMarks[0] = 0xf;
						}
			        	break;
						
					case 10:
						if (device.doorInfo.slotMarks[0] != 0x10)
						{
							device.doorInfo.slotMarks[0] = 0x10;
						}
			        	break;
						
					case 11:
						if (device.doorInfo.slotMarks[0] != 0x11)
						{
							device.doorInfo.slotMarks[0] = 0x11;
						}
			        	break;
						
					case 12:
						if (device.doorInfo.slotMarks[0] != 0x12)
						{
							device.doorInfo.slotMarks[0] = 0x12;
						}
			        	break;
						
					case 13:
						if (device.doorInfo.slotMarks[0] != 0x13)
						{
							device.doorInfo.slotMarks[0] = 0x13;
						}
			        	break;
						
					case 14:
						if (device.doorInfo.slotMarks[0] != 0x14)
						{
							device.doorInfo.slotMarks[0] = 0x14;
						}
			        	break;
						
					case 15:
						if (device.doorInfo.slotMarks[0] != 0x15)
						{
							device.doorInfo.slotMarks[0] = 0x15;
						}
			        	break;
						
					case 16:
						if (device.doorInfo.slotMarks[0] != 0x16)
						{
							device.doorInfo.slotMarks[0] = 0x16;
						}
			        	break;
						
					case 17:
						if (device.doorInfo.slotMarks[0] != 0x17)
						{
							device.doorInfo.slotMarks[0] = 0x17;
						}
			        	break;
						
					case 18:
						if (device.doorInfo.slotMarks[0] != 0x18)
						{
							device.doorInfo.slotMarks[0] = 0x18;
						}
			        	break;
						
					default:
						if (device.doorInfo.slotMarks[0] != 0x18)
						{
							device.doorInfo.slotMarks[0] = 0x18;
						}
				
						break;
				}
			}
			// s1r sensor2
			else if(device.deviceTypeCode == 317)
			{
				// Type 317 writes only the sensor 2 bits, using the same positions as the full
				// types.
				if (sensor2OnLinkSpinner.getSelectedItemPosition() == 0)
				{
					device.doorInfo.accentFlag = 0;
					device.doorInfo.sizeShort &= ~4;
					device.doorInfo.sizeShort &= ~8;
					device.doorInfo.sizeShort &= ~0x10;
				}
				else if (sensor2OnLinkSpinner.getSelectedItemPosition() == 1)
				{
					device.doorInfo.accentFlag = 1;
					device.doorInfo.sizeShort |= 4;
					device.doorInfo.sizeShort &= ~8;
					device.doorInfo.sizeShort &= ~0x10;
				}
				else if (sensor2OnLinkSpinner.getSelectedItemPosition() == 2)
				{
					device.doorInfo.accentFlag = 1;
					device.doorInfo.sizeShort |= 8;
					device.doorInfo.sizeShort &= ~4;
					device.doorInfo.sizeShort &= ~0x10;
				}
				else
				{
					device.doorInfo.accentFlag = 1;
					device.doorInfo.sizeShort |= 0x10;
					device.doorInfo.sizeShort &= ~4;
					device.doorInfo.sizeShort &= ~8;
				}
			}
			// s1r2 sesnor3
			else if(device.deviceTypeCode == 313)
			{
				// Type 313 maps reset positions 0 to 3 back to colorA 1, 3, 5 and 10; any other
				// position writes 0.
				switch(resetSpinner.getSelectedItemPosition())
				{
				case 0:
					device.doorInfo.colorA = 1;
					break;

				case 1:
					device.doorInfo.colorA = 3;
					break;

				case 2:
					device.doorInfo.colorA = 5;
					break;

				case 3:
					device.doorInfo.colorA = 10;
					break;
					
				default:
					device.doorInfo.colorA = 0;
					break;
				}
			}

			// settingsChanged reflects only levelByte, and it is returned to the caller as
			// NEED_FINISH.
			if(device.doorInfo.levelByte != originalDevice.doorInfo.levelByte)
			{
				settingsChanged = true;
			}
			else
			{
				settingsChanged = false;
			}
			// The stop-reset delay counts only in horizontal mode 2, the only mode in which the UI
			// writes it. When it is set, phase 0 sends changeFlags 8.
			if(device.doorInfo.levelByte == 2 && device.doorInfo.classByte != originalDevice.doorInfo.classByte)
			{
				delayChanged = true;
			}
			else
			{
				delayChanged = false;
			}
			
			// check any change
			boolean tmpChanged = false;
			// Devices with deviceTypeCode 335, 336, 337 and 350 skip the relay comparison. The same four
			// codes get a different mask in the poll thread and open the 433 guard screen.
			if (device.deviceTypeCode != 335 && device.deviceTypeCode != 336 && device.deviceTypeCode != 337 && device.deviceTypeCode != 350)
			{
				// Names are compared with equals, so relay1Name, relay2Name and sensor3Name must
				// not be null in device for these types.
				if(device.doorInfo.relayMode != originalDevice.doorInfo.relayMode ||
						device.doorInfo.relay1Name.equals(originalDevice.doorInfo.relay1Name) == false ||
						device.doorInfo.relay2Name.equals(originalDevice.doorInfo.relay2Name) == false ||
						device.doorInfo.sensor3Name.equals(originalDevice.doorInfo.sensor3Name) == false)
				{
					tmpChanged = true;
				}
			}

			// Every name compared here is dereferenced, so sensor1Name, sensor2Name and
			// labelList[0..2] must not be null in device. Both delay bytes of each sensor are
			// compared, though this screen only edits index 0.
			if(device.doorInfo.alertFlags == originalDevice.doorInfo.alertFlags &&
					tmpChanged == false &&
					device.doorInfo.sensor1Name.equals(originalDevice.doorInfo.sensor1Name) &&
					device.doorInfo.sensor2Name.equals(originalDevice.doorInfo.sensor2Name) &&
					device.doorInfo.colorA == originalDevice.doorInfo.colorA &&
					device.doorInfo.colorB == originalDevice.doorInfo.colorB &&
					device.doorInfo.legIndex == originalDevice.doorInfo.legIndex &&
					device.doorInfo.handIndex == originalDevice.doorInfo.handIndex &&
					device.doorInfo.colorC == originalDevice.doorInfo.colorC &&
					device.doorInfo.scaleShort == originalDevice.doorInfo.scaleShort &&
					device.doorInfo.offsetShort == originalDevice.doorInfo.offsetShort &&
					device.doorInfo.shadeByte == originalDevice.doorInfo.shadeByte &&
					device.doorInfo.glowByte == originalDevice.doorInfo.glowByte &&
					device.doorInfo.auraByte == originalDevice.doorInfo.auraByte &&
					device.doorInfo.tintByte == originalDevice.doorInfo.tintByte &&
					device.doorInfo.pulseByte == originalDevice.doorInfo.pulseByte &&
					device.doorInfo.weightShort == originalDevice.doorInfo.weightShort &&
					device.doorInfo.tierByte == originalDevice.doorInfo.tierByte &&
					device.doorInfo.stanceByte == originalDevice.doorInfo.stanceByte &&
					device.doorInfo.emoteByte == originalDevice.doorInfo.emoteByte &&
					device.doorInfo.gestureByte == originalDevice.doorInfo.gestureByte &&
					device.doorInfo.motionByte == originalDevice.doorInfo.motionByte &&
					device.doorInfo.stampTime == originalDevice.doorInfo.stampTime &&
					device.doorInfo.rankByte == originalDevice.doorInfo.rankByte &&
					settingsChanged == false &&
					delayChanged == false &&
					device.slot == originalDevice.slot &&
					device.group == originalDevice.group &&
					device.group2 == originalDevice.group2 &&
					device.doorInfo.skillShort == originalDevice.doorInfo.skillShort &&
					device.doorInfo.primaryFlag == originalDevice.doorInfo.primaryFlag &&
					device.doorInfo.sizeShort == originalDevice.doorInfo.sizeShort &&
					device.doorInfo.accentFlag == originalDevice.doorInfo.accentFlag &&
					device.doorInfo.powerShort == originalDevice.doorInfo.powerShort &&
					device.doorInfo.gradeFlag == originalDevice.doorInfo.gradeFlag &&
					device.doorInfo.skillKey == originalDevice.doorInfo.skillKey &&
					device.doorInfo.lineShort == originalDevice.doorInfo.lineShort &&
					device.doorInfo.speedShort == originalDevice.doorInfo.speedShort &&
					device.doorInfo.slotCodes[0] == originalDevice.doorInfo.slotCodes[0] &&
					device.doorInfo.slotCodes[1] == originalDevice.doorInfo.slotCodes[1] &&
					device.doorInfo.slotSeeds[0] == originalDevice.doorInfo.slotSeeds[0] &&
					device.doorInfo.slotSeeds[1] == originalDevice.doorInfo.slotSeeds[1] &&
					device.doorInfo.slotBlocks[0] == originalDevice.doorInfo.slotBlocks[0] &&
					device.doorInfo.slotBlocks[1] == originalDevice.doorInfo.slotBlocks[1] &&
					device.doorInfo.defenseShort == originalDevice.doorInfo.defenseShort &&
					device.doorInfo.cropFlag == originalDevice.doorInfo.cropFlag &&
					device.doorInfo.luckShort == originalDevice.doorInfo.luckShort &&
					device.doorInfo.shapeFlag == originalDevice.doorInfo.shapeFlag &&
					device.doorInfo.vigorShort == originalDevice.doorInfo.vigorShort &&
					device.doorInfo.frameFlag == originalDevice.doorInfo.frameFlag &&
					device.doorInfo.agilityShort == originalDevice.doorInfo.agilityShort &&
					device.doorInfo.charmShort == originalDevice.doorInfo.charmShort &&
					device.doorInfo.spiritShort == originalDevice.doorInfo.spiritShort &&
					device.doorInfo.slotLevels[0] == originalDevice.doorInfo.slotLevels[0] &&
					device.doorInfo.slotLevels[1] == originalDevice.doorInfo.slotLevels[1] &&
					device.doorInfo.slotTints[0] == originalDevice.doorInfo.slotTints[0] &&
					device.doorInfo.slotTints[1] == originalDevice.doorInfo.slotTints[1] &&
					device.doorInfo.slotMarks[0] == originalDevice.doorInfo.slotMarks[0] &&
					device.doorInfo.slotMarks[1] == originalDevice.doorInfo.slotMarks[1] &&
					device.doorInfo.labelList[0].equals(originalDevice.doorInfo.labelList[0]) &&
					device.doorInfo.labelList[1].equals(originalDevice.doorInfo.labelList[1]) &&
					device.doorInfo.labelList[2].equals(originalDevice.doorInfo.labelList[2]))
			{
				nearChanged = false;
			}
			else
			{
				// Any difference in these fields sets nearChanged, and in applyListener that
				// starts the poll thread that sends the settings to the device. A record brought
				// back from a sub-screen sets it as well.
				nearChanged = true;
			}

			// The coordinates are compared exactly, so only a map result that changes them sets
			// locationChanged.
			if((device.placeLongitude != originalDevice.placeLongitude) ||
					(device.placeLatitude != originalDevice.placeLatitude))
			{
				locationChanged = true;
			}
			else
			{
				locationChanged = false;
			}

			// Compares the toggle with the stored bit 0 of config.flags; the toggle's click
			// handler never writes config, so any flip since populateViews shows up here.
			boolean tmpNear = (config.flags & 1) > 0;
			if(nearToggle.isChecked() != tmpNear)
			{
				modeChanged = true;
			}
			else
			{
				modeChanged = false;
			}
			// With nothing changed the screen closes through the normal back path, which sets no
			// result here.
			if(modeChanged || nearChanged || locationChanged)
			{
				// The negative button applies the changes and the positive button discards them.
				dialog.setNegativeListener(applyListener);
				dialog.setPositiveListener(cancelListener);
				dialog.showAlert(false,
						getString(R.string.dialog_title_message),
						getString(R.string.dialog_content_changeDevice));
			}
			else
			{
				super.onBackPressed();
			}
		}
		else
		{
			super.onBackPressed();
		}
	}
	
	/**
	 * Releases the store opened in onCreate; it is checked for null because onCreate may not have
	 * reached its creation.
	 */
	@Override
	protected void onDestroy()
	{
		super.onDestroy();
		if(settingsStore != null)
		{
			settingsStore.close();
		}
	}

	/**
	 * Dispatches every click in this screen by view id. Sub-screens get DEVICE, NODE and KIND; the
	 * request code decides what happens on return, since only 44 and 47 take a returned record and
	 * 45 takes coordinates.
	 */
	View.OnClickListener clickListener = new View.OnClickListener() {

		@Override
		public void onClick(View v)
		{
			switch(v.getId())
			{
			// The back icon goes through onBackPressed so the change check and confirm prompt run.
			case R.id.imgBack_user_overheaddoor_setting:
				onBackPressed();
				break;

			case R.id.imgHome_user_overheaddoor_setting:
				// Leaves with -77, which each caller passes up through onActivityResult.
				setResult(-77);
				finish();
				break;

			case R.id.txtIOTProgram_user_overheaddoor_setting:
			{
				// Request 0 means no returned data is read; the return only clears resumed.
				Intent intent = new Intent(ActivityUserOverheaddoor2Setting.this, ActivityUserIotProgram2List.class);
				intent.putExtra("DEVICE", device);
				intent.putExtra("NODE", node);
				intent.putExtra("KIND", kind);
				startActivityForResult(intent, 0);
			}
			break;
			
			case R.id.txtNetInfo_user_overheaddoor_setting:
			{
				Intent intent = new Intent(ActivityUserOverheaddoor2Setting.this, ActivityUserDeviceNetInfo.class);
				intent.putExtra("DEVICE", device);
				intent.putExtra("NODE", node);
				intent.putExtra("KIND", kind);
				startActivityForResult(intent, 0);
			}
			break;
			
			case R.id.txtUpdate_user_overheaddoor_setting:
				// Only shows a fixed message; nothing is sent.
				Toast.makeText(getApplicationContext(), "目前是最新版本", Toast.LENGTH_SHORT).show();
				break;

			// The alert bit in device changes as soon as the toggle is clicked; onBackPressed
			// writes it again from the toggle state.
			case R.id.togglebtnAlert_user_overheaddoor_setting:
				if(alertToggle.isChecked())
				{
					device.doorInfo.alertFlags |= (byte)0x80;
				}
				else
				{
					device.doorInfo.alertFlags &= 0x7f;
				}
				break;

				case R.id.btnSetRelay_user_overheaddoor_setting:
				{
					Intent intent = new Intent(ActivityUserOverheaddoor2Setting.this, ActivityUserOverheaddoor2SettingRelay.class);
					intent.putExtra("DEVICE", device);
					intent.putExtra("NODE", node);
					intent.putExtra("KIND", kind);
					// Relay, sensor, link, long-time and direct-restore screens all use request
					// 44, so each may hand back a replacement record.
					startActivityForResult(intent, 44);
				}
				break;

				case R.id.btnSetSensor_user_overheaddoor_setting:
				{
					Intent intent = new Intent(ActivityUserOverheaddoor2Setting.this, ActivityUserOverheaddoor2SettingSensor.class);
					intent.putExtra("DEVICE", device);
					intent.putExtra("NODE", node);
					intent.putExtra("KIND", kind);
					startActivityForResult(intent, 44);
				}
				break;
				
				case R.id.btnArmSch_user_overheaddoor_setting:
				{
					// Arm schedule screens use request 0 and return nothing that is read here.
					Intent intent = new Intent(ActivityUserOverheaddoor2Setting.this, ActivityUserHGBoxWAScheduleArmMenu.class);
					intent.putExtra("DEVICE", device);
					intent.putExtra("NODE", node);
					intent.putExtra("KIND", kind);
					startActivityForResult(intent, 0);
				}
				break;
				
				case R.id.btnWireless_user_overheaddoor_setting:
				{
					// The 433 list uses request 44 like the other record-editing screens.
					Intent intent = new Intent(ActivityUserOverheaddoor2Setting.this, ActivityUserOverheaddoor2ExpandList433.class);
					intent.putExtra("DEVICE", device);
					intent.putExtra("NODE", node);
					intent.putExtra("KIND", kind);
					startActivityForResult(intent, 44);
				}
				break;

				case R.id.btnSetLink_user_overheaddoor_setting:
				{
					Intent intent = new Intent(ActivityUserOverheaddoor2Setting.this, ActivityUserOverheaddoor2SetLink.class);
		            intent.putExtra("DEVICE", device);
					intent.putExtra("NODE", node);
					intent.putExtra("KIND", kind);
		            startActivityForResult(intent, 44);
				}
				break;

				case R.id.btnSetLongTime_user_overheaddoor_setting:
				{
					Intent intent = new Intent(ActivityUserOverheaddoor2Setting.this, ActivityUserOverheaddoor2SettingLongTime.class);
					intent.putExtra("DEVICE", device);
					intent.putExtra("NODE", node);
					intent.putExtra("KIND", kind);
					startActivityForResult(intent, 44);
				}
				break;
				
				case R.id.btnNoArmSch_user_overheaddoor_setting:
				{
					Intent intent = new Intent(ActivityUserOverheaddoor2Setting.this, ActivityUserHGBoxWAScheduleNoArmNotifyList.class);
					intent.putExtra("DEVICE", device);
					intent.putExtra("NODE", node);
					intent.putExtra("KIND", kind);
					startActivityForResult(intent, 0);
				}
				break;
				
				case R.id.btnSchedule_user_overheaddoor_setting:
					// Only deviceTypeCode 314 opens the schedule directly. Other devices first see a
					// warning, and its negative button opens the same screen.
					if(device.deviceTypeCode == 314)
					{
						Intent intent = new Intent(ActivityUserOverheaddoor2Setting.this, ActivityUserOverheaddoor2Schedule2Menu.class);
						intent.putExtra("DEVICE", device);
						intent.putExtra("NODE", node);
						intent.putExtra("KIND", kind);
						startActivityForResult(intent, 46);
					}
					else
					{
						dialog.setNegativeListener(new DialogInterface.OnClickListener()
						{
							@Override
							public void onClick(DialogInterface dialog, int which)
							{
								Intent intent = new Intent(ActivityUserOverheaddoor2Setting.this, ActivityUserOverheaddoor2Schedule2Menu.class);
								intent.putExtra("DEVICE", device);
								intent.putExtra("NODE", node);
								intent.putExtra("KIND", kind);
								startActivityForResult(intent, 46);
							}
						});
						dialog.setPositiveListener(noopListener);
						dialog.showAlert(false,
								getString(R.string.dialog_title_message),
								getString(R.string.act_user_overheaddoor2_setting_schedule_warn));
					}
					break;

				case R.id.btnScheduleNotify_user_overheaddoor_setting: {
					Intent intent = new Intent(ActivityUserOverheaddoor2Setting.this, ActivityUserOverheaddoor2ScheduleNotify2List.class);
					intent.putExtra("DEVICE", device);
					intent.putExtra("NODE", node);
					intent.putExtra("KIND", kind);
					startActivityForResult(intent, 46);
				}
				break;

				case R.id.btnGuard_user_overheaddoor_setting:
					// Guard editing is refused while guardOn is non-zero. Both guard screens
					// use request 47, which is handled like 44.
					if(device.doorInfo.guardOn != 0)
					{
						Toast.makeText(
								getApplicationContext(),
								getString(R.string.act_user_overheaddoor2_setting_guard_warn),
								Toast.LENGTH_SHORT).show();
						break;
					}
					{
						Intent intent;
						// Request 47 is handled exactly like 44 in onActivityResult.
						int requestCode = 47;
						switch(device.deviceTypeCode)
						{
						case 335:
						case 336:
						case 337:
						case 350:
							// The same four type codes that skip the relay comparison open the 433
							// guard screen.
							intent = new Intent(ActivityUserOverheaddoor2Setting.this, ActivityUserOverheaddoor2Guard433.class);
							break;

							default:
								intent = new Intent(ActivityUserOverheaddoor2Setting.this, ActivityUserOverheaddoor2Guard.class);
								break;
						}
						intent.putExtra("DEVICE", device);
						intent.putExtra("NODE", node);
						intent.putExtra("KIND", kind);
						startActivityForResult(intent, requestCode);
					}
					break;
					
				case R.id.btnDirectRestore_user_overheaddoor_setting:
				{
					Intent intent = new Intent(ActivityUserOverheaddoor2Setting.this, ActivityUserOverheaddoor2SettingDirectRestore.class);
					intent.putExtra("DEVICE", device);
					intent.putExtra("NODE", node);
					intent.putExtra("KIND", kind);
					startActivityForResult(intent, 44);
				}
				break;

				case R.id.togglebtnNear_user_overheaddoor_setting:
				{
					// From Android 6.0 (API 23), switching near mode on first shows a notice whose
					// negative button runs wifiListener; switching it off shows nothing. On older
					// versions only the service check runs, whichever way the toggle moved.
					if(Build.VERSION.SDK_INT >= Build.VERSION_CODES.M)
					{
						if(nearToggle.isChecked())
						{
                            dialog.setNegativeListener(wifiListener);
							dialog.showAlert(false,
									getString(R.string.dialog_title_message),
									getString(R.string.dialog_content_needwifimode));
						}
					}
					else
					{
						// IS_CHECK_SERVICE defaults to true when absent, so the prompt appears
						// only when the preference is stored as false. Its negative button opens
						// the midway screen.
						if (!settingsStore.prefs.getBoolean("IS_CHECK_SERVICE", true))
						{
							dialog.setNegativeListener(midwayListener);
							dialog.setPositiveListener(noopListener);
							dialog.showAlert(false,
									getString(R.string.dialog_title_message),
									getString(R.string.act_user_overheaddoor2_setting_near_need));
						}
					}
				}
				break;

				case R.id.btnNear2_user_overheaddoor_setting:
				{
					// The map screen starts from the current coordinates and returns new ones
					// under request 45.
					Intent intent = new Intent(ActivityUserOverheaddoor2Setting.this, ActivityUserGoogleMap.class);
					intent.putExtra("Latitude", device.placeLatitude);
					intent.putExtra("Longitude", device.placeLongitude);
					startActivityForResult(intent, 45);
				}
				break;
			}
		}
		
	};

    /**
     * Negative button of the Wi-Fi notice. It repeats the service check made directly on older
     * Android versions and shows the same prompt when the preference is false.
     */
    DialogInterface.OnClickListener wifiListener = new DialogInterface.OnClickListener()
    {
        @Override
        public void onClick(DialogInterface dialogInterface, int which)
        {
            if(!settingsStore.prefs.getBoolean("IS_CHECK_SERVICE", true))
            {
                dialog.setNegativeListener(midwayListener);
                dialog.setPositiveListener(noopListener);
                dialog.showAlert(false,
                        getString(R.string.dialog_title_message),
                        getString(R.string.act_user_overheaddoor2_setting_near_need));
            }
        }
    };

	/**
	 * Used by the timeout and disconnect alerts and as the default negative listener; it leaves
	 * the whole chain with -77.
	 */
	DialogInterface.OnClickListener exitListener = new DialogInterface.OnClickListener()
	{
		@Override
		public void onClick(DialogInterface dialog, int which)
		{
			setResult(-77);
			finish();
		}
	};

	/**
	 * Confirm handler for onBackPressed. It saves the near mode locally, sends the location and
	 * starts the poll thread, using the flags onBackPressed just set. The screen finishes here
	 * only when nothing needs a reply; otherwise recvListener or the timeout ends it.
	 */
	DialogInterface.OnClickListener applyListener = new DialogInterface.OnClickListener()
	{

		@Override
		public void onClick(DialogInterface v, int which)
		{
            // Bit 0 of config.flags is set to match the toggle and config is passed to
            // settingsStore.containsDevice; nothing else in this file writes config.
            if(modeChanged)
            {
                if(nearToggle.isChecked())
                {
                    config.flags |= 1;
                }
                else
                {
                    config.flags &= ~1;
                }

                settingsStore.containsDevice(config);
            }
			// Stays true only when the near mode alone changed, since no device reply is then
			// awaited.
			boolean sendHome = true;
			if(locationChanged)
			{
				// The location is sent as a key block built from device. A 0xcb reply finishes the
				// screen when only the location changed, and the 8 second spinner covers that
				// wait; when nearChanged is also set, the 12 second spinner below replaces it.
				NetMessage message;
				message = new NetMessage();
				message.flags = 0;
				message.flags2 = -54;
                NetMessage.KeyBlock key = new NetMessage.KeyBlock();
                device.storeToKeyBlock(key);
				message.buffer = key.toBytes();
				message.subtype = 51;
				NetClient.getInstance().sendData(message.toBytes());
				if(!nearChanged)
				{
					dialog.setTimeoutListener(timeoutListener);
					dialog.showSpinnerTimed(8000L);
				}
				sendHome = false;
			}
			
			if(nearChanged)
			{
				// A previous thread is stopped before a new one starts, so only one thread sends.
				// Interrupt cuts its sleep short and it then sees stopPolling and leaves run,
				// which ends the empty wait loop.
				if(pollThread != null && pollThread.isAlive())
				{
					pollThread.interrupt();
					stopPolling = true;
					// wait until the polling thread has stopped
					while(pollThread.isAlive())
					{
					}
				}
				pollThread = null;
				// Resetting the shared state makes the new thread start in phase 0 and send on its
				// first tick.
				stopPolling = false;
	    		pollPhase = 0;
	    		pollCount = 0;
	    		pollThread = new Thread(pollTask);
	    		pollThread.start();
                dialog.setTimeoutListener(timeoutListener);
				// If no acknowledgement dismisses the spinner within 12 seconds, timeoutListener
				// shows the timeout alert.
				dialog.showSpinnerTimed(12000L);
				sendHome = false;
			}

			if(sendHome)
			{
				setResult(RESULT_CANCELED);
				finish();
			}
		}
		
	};
	
	/**
	 * Discards the edits: device is not returned and the caller gets RESULT_CANCELED.
	 */
	DialogInterface.OnClickListener cancelListener = new DialogInterface.OnClickListener() {

		@Override
		public void onClick(DialogInterface dialog, int which)
		{
			setResult(RESULT_CANCELED);
			finish();
		}};

	/**
	 * Lets a button just close its dialog.
	 */
	DialogInterface.OnClickListener noopListener =new DialogInterface.OnClickListener() {

		@Override
		public void onClick(DialogInterface v, int which)
		{
		}};

	/**
	 * Opens the midway screen with NODE only; request 0 means its return only clears resumed.
	 */
	DialogInterface.OnClickListener midwayListener = new DialogInterface.OnClickListener()
	{
		@Override
		public void onClick(DialogInterface dialog, int which)
		{
			Intent intent = new Intent(ActivityUserOverheaddoor2Setting.this, ActivityUserMidwayApp.class);
			intent.putExtra("NODE", node);
			startActivityForResult(intent, 0);
		}
	};

	AdapterView.OnItemSelectedListener spinnerListener = new AdapterView.OnItemSelectedListener()
	{
		@Override
		public void onItemSelected(AdapterView<?> parent, View view, int position, long id)
		{
			// This also runs for the selection made at first layout, so levelByte is written
			// before the user touches the spinner.
			device.doorInfo.levelByte = (byte)position;
			// Position 3 hides the stop-reset row; the direct-restore button is shown only for the
			// three listed types.
			if(position == 3)
			{
				stopResetLayout.setVisibility(View.GONE);
                // Direct restore is offered only in mode 3, and only for deviceTypeCode 302, 337 and 350.
                if(device.deviceTypeCode == 302 || device.deviceTypeCode == 337 || device.deviceTypeCode == 350 )
                {
                    directRestoreButton.setVisibility(View.VISIBLE);
                }
                else
                {
                    directRestoreButton.setVisibility(View.GONE);
                }
				// Types that set scheduleHidden in onCreate keep their schedule row as onCreate
				// left it; type 314, for example, keeps it visible in every mode.
				if(!scheduleHidden)
				{
					findViewById(R.id.llayoutSchedule_user_overheaddoor_setting).setVisibility(View.VISIBLE);
				}
			}
			else if(position == 2)
			{
				// Position 2 is the only mode that shows the stop-reset row, which is why
				// onBackPressed writes classByte only there; the schedule row is hidden in this
				// mode.
				stopResetLayout.setVisibility(View.VISIBLE);
                directRestoreButton.setVisibility(View.GONE);
				if(!scheduleHidden)
				{
					findViewById(R.id.llayoutSchedule_user_overheaddoor_setting).setVisibility(View.GONE);
				}
			}
			else
			{
				stopResetLayout.setVisibility(View.GONE);
                directRestoreButton.setVisibility(View.GONE);
				if(!scheduleHidden)
				{
					findViewById(R.id.llayoutSchedule_user_overheaddoor_setting).setVisibility(View.VISIBLE);
				}
			}
		}

		@Override
		public void onNothingSelected(AdapterView<?> parent)
		{
		}
	};

    /**
     * Runs when a timed spinner expires without being dismissed. The other buttons are cleared so
     * the alert offers only the exit, which leaves with -77.
     */
    DialogHelper.TimeoutListener timeoutListener = new DialogHelper.TimeoutListener()
    {
        @Override
        public void onTimeout()
        {
            dialog.dismissProgress();
            dialog.setNegativeListener(exitListener);
            dialog.setNeutralListener(null);
            dialog.setPositiveListener(null);
            dialog.showAlert(true,
                    getString(R.string.dialog_title_message),
                    getString(R.string.dialog_content_timeout));
        }
    };

	/**
	 * Handles device messages while the screen is connected. Byte 1 must be 0 and byte 2 selects
	 * the message type: 0x1e, 0xb5 and 0xcb answer what this screen sent, record types refresh
	 * originalDevice, and 0x76 or 0x7e raise the disconnect alert.
	 */
	NetClient.RecvListener recvListener = new NetClient.RecvListener() {

		@Override
		public void onLargeDataRecv(String macAddress, int type, byte[] data)
		{
		}

		@Override
		public void onRecv(byte[] data, GuardedConnection.SessionData node, int kind, int type) {
			if (kind != ActivityUserOverheaddoor2Setting.this.kind) {
				return;
			}
			// Kinds 1 and 3 need a session; messages without one are dropped.
			if (kind == 1 && node == null) {
				return;
			}
			if (kind == 3 && node == null) {
				return;
			}

			// data must hold at least three bytes, since bytes 1 and 2 are read without a length
			// check.
			if (data[1] == 0) {
				if (data[2] == (byte) 0x1e) {
					// Type 29 finishes on the first acknowledgement, but only while a poll thread
					// is alive; otherwise the reply is ignored.
					if (device.deviceTypeCode == 29) {
						dialog.dismissProgress();
						if (pollThread != null && pollThread.isAlive()) {
							pollThread.interrupt();
							stopPolling = true;
							Intent intent = new Intent();
							intent.putExtra("DEVICE", device);
							intent.putExtra("NEED_FINISH", settingsChanged);
							setResult(RESULT_OK, intent);
							finish();
						}
						return;
					}
					// Reply 0x1e acknowledges the phase 0 message. Moving to phase 1 with the
					// count at 0 makes the next tick send the 0xb4 message. Devices with deviceTypeCode 29
					// stop here and finish without a phase 1.
					pollPhase = 1;
					pollCount = 0;
				} else if (data[2] == (byte) 0xb5) {
					dialog.dismissProgress();
					// A late acknowledgement arriving after the thread has stopped, for example
					// after onPause, is ignored.
					if (pollThread == null || !pollThread.isAlive()) {
						return;
					}
					pollThread.interrupt();
					stopPolling = true;
					Intent intent = new Intent();
					intent.putExtra("DEVICE", device);
					// NEED_FINISH carries settingsChanged, which onBackPressed set from a
					// levelByte change.
					intent.putExtra("NEED_FINISH", settingsChanged);
					setResult(RESULT_OK, intent);
					finish();
				} else if (data[2] == (byte) 0x1c || data[2] == 0x42) {
					NetMessage message = new NetMessage(data);
					NetMessage.FullRecord2 tmpRecord = new NetMessage.FullRecord2();
					tmpRecord.fromBytes(message.buffer);
					// Records from the device refresh originalDevice, not device, and only when
					// they name the same sequence, macAddress, deviceTypeCode and kind. This keeps the
					// baseline used by onBackPressed current, so a value changed on the device
					// side is not counted as a user edit. device, which holds the user's edits, is
					// left alone.
					if (tmpRecord.header.sessionId == originalDevice.sequence &&
							tmpRecord.header.timestamp == originalDevice.macAddress &&
							tmpRecord.header.port == originalDevice.deviceTypeCode &&
							tmpRecord.header.flags == originalDevice.kind) {
						DeviceRecord tmpResult = new DeviceRecord((short) 0);
						tmpResult.loadMessage2(tmpRecord);
						// The import is skipped when the received settings already match the
						// baseline for this deviceTypeCode.
						if (tmpResult.matchesByCode(originalDevice, tmpRecord.header.port) == false) {
							originalDevice.loadMessage2(tmpRecord);
						}
					}
				} else if (data[2] == (byte) 0xb3 || data[2] == (byte) 0xba) {
					NetMessage message = new NetMessage(data);
					NetMessage.ComplexBlock block = new NetMessage.ComplexBlock();
					block.fromBytes(message.buffer);
					// Same four-field match as for full records; ComplexBlock data is loaded into
					// the baseline without the extra comparison.
					if (block.header.sessionId == originalDevice.sequence &&
							block.header.timestamp == originalDevice.macAddress &&
							block.header.port == originalDevice.deviceTypeCode &&
							block.header.flags == originalDevice.kind) {
						originalDevice.loadMessage2(block);
					}
				} else if (data[2] == (byte) 0xc9 || data[2] == (byte) 0xcc) {
					NetMessage message = new NetMessage(data);
					NetMessage.KeyBlock block = new NetMessage.KeyBlock();
					block.fromBytes(message.buffer);
					// Unlike the two blocks above, this match does not include deviceTypeCode.
					if (block.header.sessionId == originalDevice.sequence &&
							block.header.timestamp == originalDevice.macAddress &&
							block.header.flags == originalDevice.kind) {
						// The key block carries the place data that applyListener sends for a
						// location change.
						originalDevice.loadFromKeyBlock(block);
					}
				} else if (data[2] == (byte) 0xcb) {
					// 0xcb ends the screen only when the location was sent on its own; when
					// settings were also sent, the screen waits for 0xb5 instead.
					if (nearChanged || !locationChanged) {
						return;
					}
					Intent intent = new Intent();
					intent.putExtra("DEVICE", device);
					setResult(RESULT_OK, intent);
					finish();
				} else if (data[2] == 0x76) {
					NetMessage message = new NetMessage(data);
					NetMessage.FlagBlock block = new NetMessage.FlagBlock();
					block.fromBytes(message.buffer);
					// Only flag 0 for this device's sequence and macAddress shows the disconnect
					// alert, whose button leaves with -77. Other flags fall through with no
					// action.
					if (block.flag == 0) {
						if (device.sequence == block.header.sessionId && device.macAddress == block.header.timestamp) {
							dialog.dismissProgress();
							dialog.setNegativeListener(exitListener);
							dialog.setPositiveListener(null);
							dialog.showAlert(true,
									getString(R.string.dialog_title_message),
									getString(R.string.dialog_content_disconnect) + "(" + 4 + ")");
						}

						return;
					}
				} else if (data[2] == 0x7e) {
					// 0x7e is acted on only for kind 2, and only when minor is 1 and the command
					// id equals this screen's node timestamp.
					NetMessage message;
					if (kind != 2) {
						return;
					}
					message = new NetMessage(data);
					NetMessage.LargeRecord command = new NetMessage.LargeRecord();
					command.fromBytes(message.buffer);
					if (command.minor != 1) {
						return;
					}
					if (command.id != ActivityUserOverheaddoor2Setting.this.node.timestamp) {
						return;
					}
					dialog.dismissProgress();
					dialog.setNegativeListener(exitListener);
					dialog.setPositiveListener(null);
					dialog.showAlert(true,
							getString(R.string.dialog_title_message),
							getString(R.string.dialog_content_disconnect) + "(" + 4 + ")");
				}
			}
		}
	};

	/**
	 * Runs on the thread started by applyListener. Every 60 ms it checks the stop conditions and,
	 * when pollCount is 0, sends the message for the current phase. recvListener moves it from
	 * phase 0 to phase 1 and stops it on the final acknowledgement.
	 */
	Runnable pollTask = new Runnable()
	{
		@Override
		public void run()
		{
			NetMessage tmpMessage;
			while(Thread.interrupted() == false && stopPolling == false)
			{
				// An InterruptedException clears the thread's interrupt status, so after an
				// interrupted sleep it is the stopPolling check that ends the loop.
				try{Thread.sleep(60);}catch(InterruptedException error){}
				if(stopPolling)
				{
					break;
				}
				switch(pollPhase)
				{
				case 0:
					if(pollCount == 0)
					{
						tmpMessage = new NetMessage();
						tmpMessage.flags2 = (byte)0x1d;
                        NetMessage.FullRecord2 tmpSendGet = new NetMessage.FullRecord2();
						// The packet is filled from device, the edited record, not from the
						// baseline.
						device.fillPacket(tmpSendGet);
						// The four codes that skip the relay comparison get a different mask,
						// and both masks are sent as they stand.
						switch(device.deviceTypeCode)
						{
						case 335:
						case 336:
						case 337:
						case 350:
							tmpSendGet.mask = (short)0x7283;
							break;
							
						default:
							tmpSendGet.mask = (short)0x7683;
							break;
						}
						// changeFlags 8 is set only when the stop-reset delay changed in
						// horizontal mode 2.
						if(delayChanged)
						{
							tmpSendGet.changeFlags = 8;
						}
						tmpMessage.buffer = tmpSendGet.toBytes();
						tmpMessage.subtype = (byte)0xe6;
                        NetClient.getInstance().sendData(tmpMessage.toBytes());
					}
					// Counts ticks to the next resend. Sending at 0, counting up to 41 and
					// resetting gives one send every 41 ticks, about 2460 ms at 60 ms each.
					pollCount ++;
					if(pollCount > 40) // resend after about 2400 ms
					{
						pollCount = 0;
					}
					break;

				case 1:
					if(pollCount == 0)
					{
						tmpMessage = new NetMessage();
						tmpMessage.flags2 = (byte)0xb4;
                        NetMessage.ComplexBlock settingsBlock = new NetMessage.ComplexBlock();
						// Phase 1 sends a ComplexBlock built from device with fieldMask 63 and the
						// same resend timing as phase 0.
						device.fillPacket(settingsBlock);
                        settingsBlock.fieldMask = 63;
						tmpMessage.buffer = settingsBlock.toBytes();
						tmpMessage.subtype = (byte)0xb4;
                        NetClient.getInstance().sendData(tmpMessage.toBytes());
					}
					pollCount ++;
					if(pollCount > 40) // resend after about 2400 ms
					{
						pollCount = 0;
					}
					break;

				// Any other phase value sends nothing and only keeps the loop alive.
				default:
					break;
				}
			}
		}
	};
	
    /**
     * Builds the screen in a fixed order: read extras and copy the baseline, open dialog and
     * store, find views, set adapters, adjust visibility by type, then populateViews and the click
     * listeners.
     */
    @Override
    protected void onCreate(Bundle savedInstanceState)
    {
        super.onCreate(savedInstanceState);
    	setContentView(R.layout.activity_user_overheaddoor2_setting);
        AppLogger.logInfo("ActivityUserOverheaddoor2Setting", "onCreate");

        node = (GuardedConnection.SessionData)getIntent().getSerializableExtra("NODE");
        kind = getIntent().getIntExtra("KIND", 0);
        device = (DeviceRecord)getIntent().getSerializableExtra("DEVICE");
        if(device == null)
        {
            // Without a DEVICE extra a fresh record for type 302 is used, so the rest of onCreate
            // never sees a null device.
            device = new DeviceRecord((short)302);
        }
		// The baseline is copied before any control can write into device; spinnerListener writes
		// levelByte as soon as the first selection is reported.
		originalDevice = device.copy();
		modeChanged = false;
		nearChanged = false;
		locationChanged = false;
		resumed = false;

		dialog = new DialogHelper(this);
		dialog.setNegativeListener(exitListener);
        receiver = new Receive_Foreground(this);

        settingsStore = new SettingsStore(getApplicationContext());
        if(kind == 0)
        {
            config = new CacheRecord();
        }
        else
        {
            // The stored record is looked up, or created, by the device's sequence and macAddress.
            config = settingsStore.getOrCreateDevice(originalDevice.sequence, originalDevice.macAddress);
        }

		ImageView back = (ImageView)findViewById(R.id.imgBack_user_overheaddoor_setting);
		ImageView home = (ImageView)findViewById(R.id.imgHome_user_overheaddoor_setting);
        TextView iotProgram = (TextView)findViewById(R.id.txtIOTProgram_user_overheaddoor_setting);
        TextView netInfo = (TextView)findViewById(R.id.txtNetInfo_user_overheaddoor_setting);
        TextView update = (TextView)findViewById(R.id.txtUpdate_user_overheaddoor_setting);
        Button rel = (Button)findViewById(R.id.btnSetRelay_user_overheaddoor_setting);
        Button sen = (Button)findViewById(R.id.btnSetSensor_user_overheaddoor_setting);
        Button link = (Button)findViewById(R.id.btnSetLink_user_overheaddoor_setting);
        Button longTime = (Button)findViewById(R.id.btnSetLongTime_user_overheaddoor_setting);
        Button sche = (Button)findViewById(R.id.btnSchedule_user_overheaddoor_setting);
        Button scheNoti = (Button)findViewById(R.id.btnScheduleNotify_user_overheaddoor_setting);
        Button guard = (Button)findViewById(R.id.btnGuard_user_overheaddoor_setting);
		LinearLayout relayLayout = (LinearLayout)findViewById(R.id.llayoutSetRelay_user_overheaddoor_setting);
		LinearLayout linkLayout = (LinearLayout)findViewById(R.id.llayoutSetLink_user_overheaddoor_setting);
        versionText = (TextView)findViewById(R.id.txtVersion_user_overheaddoor_setting);
        macText = (TextView)findViewById(R.id.txtVersionMac_user_overheaddoor_setting);
		alertToggle = (ToggleButton)findViewById(R.id.togglebtnAlert_user_overheaddoor_setting);
		horizontalSpinner = (Spinner)findViewById(R.id.spinnerHorizontal_user_overheaddoor_setting);
		directRestoreButton = (Button)findViewById(R.id.btnDirectRestore_user_overheaddoor_setting);
		reverseToggle = (ToggleButton)findViewById(R.id.tbtnReverseUD_user_overheaddoor_setting);
        nearToggle = (ToggleButton)findViewById(R.id.togglebtnNear_user_overheaddoor_setting);
        LinearLayout sensor3OnLayout = (LinearLayout)findViewById(R.id.llayoutS1RSensor3OnLink_user_overheaddoor_setting);
        LinearLayout sensor3OffLayout = (LinearLayout)findViewById(R.id.llayoutS1RSensor3OffLink_user_overheaddoor_setting);
        LinearLayout sensor2OnLayout = (LinearLayout)findViewById(R.id.llayoutS1RSensor2OnLink_user_overheaddoor_setting);
        onLinkSpinner = (Spinner)findViewById(R.id.spinS1RSensor3OnLink_user_overheaddoor_setting);
        onLinkDelaySpinner = (Spinner)findViewById(R.id.spinS1RSensor3OnLinkDelay_user_overheaddoor_setting);
        offLinkSpinner = (Spinner)findViewById(R.id.spinS1RSensor3OffLink_user_overheaddoor_setting);
        offLinkDelaySpinner = (Spinner)findViewById(R.id.spinS1RSensor3OffLinkDelay_user_overheaddoor_setting);
        sensor2OnLinkSpinner = (Spinner)findViewById(R.id.spinS1RSensor2OnLink_user_overheaddoor_setting);
		resetSpinner = (Spinner)findViewById(R.id.spinnerR1Reset_user_overheaddoor_setting);
		stopResetLayout = (RelativeLayout)findViewById(R.id.rlayoutRStopReset_user_overheaddoor_setting);
		stopResetSpinner = (Spinner)findViewById(R.id.spinnerRStopReset_user_overheaddoor_setting);
        Button near2 = (Button)findViewById(R.id.btnNear2_user_overheaddoor_setting);
        near2Text = (TextView)findViewById(R.id.txtNear2_user_overheaddoor_setting);

        // Types 336, 337 and 350 get extra schedule rows whose buttons are wired here, since the
        // general listener setup at the end does not cover them.
        switch(device.deviceTypeCode)
		{
			case 336:
				((LinearLayout)findViewById(R.id.llayoutNoArmSch_user_overheaddoor_setting)).setVisibility(View.VISIBLE);
				Button noArmButton = (Button)findViewById(R.id.btnNoArmSch_user_overheaddoor_setting);
				noArmButton.setOnClickListener(clickListener);
				break;

			case 337:
			case 350:
				LinearLayout armScheduleLayout, noArmScheduleLayout;
				armScheduleLayout = (LinearLayout)findViewById(R.id.llayoutArmSch_user_overheaddoor_setting);
				noArmScheduleLayout = (LinearLayout)findViewById(R.id.llayoutNoArmSch_user_overheaddoor_setting);
				armScheduleLayout.setVisibility(View.VISIBLE);
				noArmScheduleLayout.setVisibility(View.VISIBLE);
				Button armScheduleButton, noArmScheduleButton;
				armScheduleButton = (Button)findViewById(R.id.btnArmSch_user_overheaddoor_setting);
				noArmScheduleButton = (Button)findViewById(R.id.btnNoArmSch_user_overheaddoor_setting);
				armScheduleButton.setOnClickListener(clickListener);
				noArmScheduleButton.setOnClickListener(clickListener);
				break;
		}
		
		// When the application's nearbyEnabled flag is set every type shows the IOT program link;
		// otherwise only types 302, 337 and 350 do.
		if(ApplicationIOTNoGroup.getInstance().nearbyEnabled)
		{
			iotProgram.setVisibility(View.VISIBLE);
			iotProgram.setClickable(true);
			iotProgram.setOnClickListener(clickListener);
		}
		else
		{
			switch(device.deviceTypeCode)
			{
			case 302:
			case 337:
			case 350:
				iotProgram.setVisibility(View.VISIBLE);
				iotProgram.setClickable(true);
				iotProgram.setOnClickListener(clickListener);
				break;
			}
		}
		
		String tmpVersion;
		// The version text is built from the payload bytes and the MAC text prints macAddress as a
		// decimal long.
		tmpVersion = getString(R.string.act_user_version_ver) + NetworkUtils.bytesToString(device.payload);
	    versionText.setText(tmpVersion);

	    String tmpAddress;
	    tmpAddress = getString(R.string.act_user_version_mac) + Long.toString(device.macAddress);
	    macText.setText(tmpAddress);
		
	    String[] tmpHorizontalList = getResources().getStringArray(R.array.act_user_overheaddoor2_horizontal_spinList);
	    ArrayAdapter<String> tmpHorizontalAdapter = new ArrayAdapter<String>
	    (this, android.R.layout.simple_spinner_item, tmpHorizontalList);
	    String unit = getString(R.string.act_user_overheaddoor2_setting_unit_sec);
	    tmpHorizontalAdapter.setDropDownViewResource(android.R.layout.simple_dropdown_item_1line);
	    // Positions of this spinner are the levelByte values 0 to 3 written by spinnerListener and
	    // onBackPressed.
	    horizontalSpinner.setAdapter(tmpHorizontalAdapter);
	    horizontalSpinner.setOnItemSelectedListener(spinnerListener);
	    
	    // The order must match the classByte table in populateViews and onBackPressed: the
	    // reset_0 label first, then 1, 3, 5 and 10 seconds.
	    String[] tmpReverseList = {getString(R.string.act_user_overheaddoor2_setting_reset_0), "1" + unit, "3" + unit, "5" + unit, "10" + unit};
	    ArrayAdapter<String> tmpReverseAdapter = new ArrayAdapter<String>
	    (this, android.R.layout.simple_list_item_1, tmpReverseList);
	    tmpReverseAdapter.setDropDownViewResource(android.R.layout.simple_dropdown_item_1line);
	    stopResetSpinner.setAdapter(tmpReverseAdapter);
	    
        // Three entries give the positions 0 to 2 used by the on-link and off-link tables; both
        // spinners share this adapter.
        String[] tmpLinkList = {getString(R.string.act_user_overheaddoor2_setlink_lunchlist_no), getString(R.string.act_user_motor_config_open), getString(R.string.act_user_motor_config_close)};
	    ArrayAdapter<String> tmpLinkAdapter = new ArrayAdapter<String>
	    (this, android.R.layout.simple_spinner_item, tmpLinkList);
	    tmpLinkAdapter.setDropDownViewResource(android.R.layout.simple_dropdown_item_1line);
        onLinkSpinner.setAdapter(tmpLinkAdapter);
	    offLinkSpinner.setAdapter(tmpLinkAdapter);
	    
	    // The sensor 2 list also has three entries, matching positions 0 to 2 in the sizeShort
	    // tables.
	    String[] tmpLinkList_321 = {getString(R.string.act_user_overheaddoor2_setlink_lunchlist_no), getString(R.string.act_user_overheaddoor2_setlink_lunchlist_up), getString(R.string.act_user_overheaddoor2_setlink_lunchlist_stop)};
	    ArrayAdapter<String> tmpLinkAdapter_321 = new ArrayAdapter<String>
	    (this, android.R.layout.simple_spinner_item, tmpLinkList_321);
	    tmpLinkAdapter_321.setDropDownViewResource(android.R.layout.simple_dropdown_item_1line);
        sensor2OnLinkSpinner.setAdapter(tmpLinkAdapter_321);

        // Nineteen entries, positions 0 to 18, match the delay code tables in populateViews and
        // onBackPressed.
        String[] tmpOnLinkDelayList = {getString(R.string.act_user_overheaddoor2_setting_reset2_0), "1" + unit, "3" + unit, "5" + unit, "10" + unit, "20" + unit, "30" + unit, "60" + unit, "90" + unit, "120" + unit, "150" + unit, "180" + unit, "240" + unit, "300" + unit, "360" + unit, "420" + unit, "480" + unit, "540" + unit, "600" + unit};
        ArrayAdapter<String> tmpOnLinkDelayAdapter = new ArrayAdapter<String>
                (this, android.R.layout.simple_spinner_item, tmpOnLinkDelayList);
        tmpOnLinkDelayAdapter.setDropDownViewResource(android.R.layout.simple_dropdown_item_1line);
        onLinkDelaySpinner.setAdapter(tmpOnLinkDelayAdapter);
        offLinkDelaySpinner.setAdapter(tmpOnLinkDelayAdapter);
	    
	    // Four entries, positions 0 to 3, match the colorA values 1, 3, 5 and 10.
	    String[] tmpDelayList = {"1" + unit, "3" + unit, "5" + unit, "10" + unit};
	    ArrayAdapter<String> tmpDelayAdapter = new ArrayAdapter<String>
	    (this, R.layout.simple_list_item_1, tmpDelayList);
	    tmpDelayAdapter.setDropDownViewResource(android.R.layout.simple_dropdown_item_1line);
	    resetSpinner.setAdapter(tmpDelayAdapter);
	    
	    // ui
	    switch(device.deviceTypeCode)
		{
		// Type 29 hides the link, sensor, reverse, schedule and guard rows; after the first
		// acknowledgement it finishes without a phase 1.
		case 29:
			linkLayout.setVisibility(View.GONE);
			sensor3OnLayout.setVisibility(View.GONE);
			sensor3OffLayout.setVisibility(View.GONE);
			sensor2OnLayout.setVisibility(View.GONE);
			findViewById(R.id.rlayoutReverseUD_user_overheaddoor_setting).setVisibility(View.GONE);
			scheduleHidden = true;
			findViewById(R.id.llayoutSchedule_user_overheaddoor_setting).setVisibility(View.GONE);
			findViewById(R.id.llayoutScheduleNotify_user_overheaddoor_setting).setVisibility(View.GONE);
			findViewById(R.id.llayoutGuard_user_overheaddoor_setting).setVisibility(View.GONE);
			break;

		case 305:
		case 335:
		case 338:
		case 342:
			linkLayout.setVisibility(View.GONE);
			relayLayout.setVisibility(View.GONE);
			sensor3OnLayout.setVisibility(View.GONE);
			sensor3OffLayout.setVisibility(View.GONE);
			sensor2OnLayout.setVisibility(View.GONE);
			scheduleHidden = true;
			findViewById(R.id.llayoutSchedule_user_overheaddoor_setting).setVisibility(View.GONE);
			findViewById(R.id.llayoutScheduleNotify_user_overheaddoor_setting).setVisibility(View.GONE);
			findViewById(R.id.llayoutGuard_user_overheaddoor_setting).setVisibility(View.GONE);
			// Among these four types, only 335 swaps the alert row for the wireless row.
			if(device.deviceTypeCode == 335)
			{
				findViewById(R.id.rlayoutAlert_user_overheaddoor_setting).setVisibility(View.GONE);
				findViewById(R.id.llayoutWireless_user_overheaddoor_setting).setVisibility(View.VISIBLE);
				findViewById(R.id.btnWireless_user_overheaddoor_setting).setOnClickListener(clickListener);
			}
			break;

		case 308:
		case 324:
			linkLayout.setVisibility(View.GONE);
			sensor3OnLayout.setVisibility(View.VISIBLE);
			sensor3OffLayout.setVisibility(View.VISIBLE);
			sensor2OnLayout.setVisibility(View.VISIBLE);
			if(device.doorInfo.levelByte != 0)
			{
				((TextView)findViewById(R.id.txtReverseUD_user_overheaddoor_setting)).setText(getString(R.string.act_user_overheaddoor2_setting_reverseupdown2));
			}
			scheduleHidden = true;
			findViewById(R.id.llayoutSchedule_user_overheaddoor_setting).setVisibility(View.GONE);
			findViewById(R.id.llayoutScheduleNotify_user_overheaddoor_setting).setVisibility(View.GONE);
			findViewById(R.id.llayoutGuard_user_overheaddoor_setting).setVisibility(View.GONE);
			if(device.deviceTypeCode == 336)
			{
				findViewById(R.id.rlayoutAlert_user_overheaddoor_setting).setVisibility(View.GONE);
				findViewById(R.id.llayoutWireless_user_overheaddoor_setting).setVisibility(View.VISIBLE);
				findViewById(R.id.btnWireless_user_overheaddoor_setting).setOnClickListener(clickListener);
			}
			break;

		case 317:
			linkLayout.setVisibility(View.GONE);
            relayLayout.setVisibility(View.GONE);
            sensor3OnLayout.setVisibility(View.GONE);
            sensor3OffLayout.setVisibility(View.GONE);
            sensor2OnLayout.setVisibility(View.VISIBLE);
			findViewById(R.id.llayoutSetSensor_user_overheaddoor_setting).setVisibility(View.GONE);
			findViewById(R.id.rlayoutHorizontal_user_overheaddoor_setting).setVisibility(View.GONE);
			if(device.doorInfo.levelByte != 0)
			{
				((TextView)findViewById(R.id.txtReverseUD_user_overheaddoor_setting)).setText(getString(R.string.act_user_overheaddoor2_setting_reverseupdown2));
			}
			findViewById(R.id.llayoutSetLongTime_user_overheaddoor_setting).setVisibility(View.GONE);
			scheduleHidden = true;
			findViewById(R.id.llayoutSchedule_user_overheaddoor_setting).setVisibility(View.GONE);
			findViewById(R.id.llayoutScheduleNotify_user_overheaddoor_setting).setVisibility(View.GONE);
			findViewById(R.id.rlayoutNear_user_overheaddoor_setting).setVisibility(View.GONE);
			findViewById(R.id.llayoutNear2_user_overheaddoor_setting).setVisibility(View.GONE);
			findViewById(R.id.llayoutGuard_user_overheaddoor_setting).setVisibility(View.GONE);
			break;
		
		case 314:
			linkLayout.setVisibility(View.GONE);
            relayLayout.setVisibility(View.GONE);
            sensor3OnLayout.setVisibility(View.GONE);
            sensor3OffLayout.setVisibility(View.GONE);
            sensor2OnLayout.setVisibility(View.GONE);
            findViewById(R.id.rlayoutAlert_user_overheaddoor_setting).setVisibility(View.GONE);
            findViewById(R.id.llayoutSetSensor_user_overheaddoor_setting).setVisibility(View.GONE);
            findViewById(R.id.rlayoutReverseUD_user_overheaddoor_setting).setVisibility(View.VISIBLE);
            findViewById(R.id.llayoutSetLongTime_user_overheaddoor_setting).setVisibility(View.GONE);
			// Type 314 shows the schedule row and still sets scheduleHidden, so the row stays
			// visible in every horizontal mode; its schedule button opens without the warning.
			scheduleHidden = true;
			findViewById(R.id.llayoutSchedule_user_overheaddoor_setting).setVisibility(View.VISIBLE);
			findViewById(R.id.llayoutScheduleNotify_user_overheaddoor_setting).setVisibility(View.GONE);
			findViewById(R.id.rlayoutR1Reset_user_overheaddoor_setting).setVisibility(View.GONE);
			findViewById(R.id.rlayoutNear_user_overheaddoor_setting).setVisibility(View.GONE);
			findViewById(R.id.llayoutNear2_user_overheaddoor_setting).setVisibility(View.GONE);
			findViewById(R.id.llayoutGuard_user_overheaddoor_setting).setVisibility(View.GONE);
            break;
		
		// Type 313 shows the reset spinner whose colorA values populateViews and onBackPressed
		// translate.
		case 313:
			linkLayout.setVisibility(View.GONE);
            relayLayout.setVisibility(View.GONE);
            sensor3OnLayout.setVisibility(View.GONE);
            sensor3OffLayout.setVisibility(View.GONE);
            sensor2OnLayout.setVisibility(View.GONE);
            findViewById(R.id.rlayoutAlert_user_overheaddoor_setting).setVisibility(View.GONE);
            findViewById(R.id.llayoutSetSensor_user_overheaddoor_setting).setVisibility(View.GONE);
            findViewById(R.id.rlayoutReverseUD_user_overheaddoor_setting).setVisibility(View.GONE);
            ((TextView)findViewById(R.id.txtReverseUD_user_overheaddoor_setting)).setText(getString(R.string.act_user_overheaddoor2_setting_reverseupdown2));
			findViewById(R.id.llayoutSetLongTime_user_overheaddoor_setting).setVisibility(View.GONE);
			scheduleHidden = true;
			findViewById(R.id.llayoutSchedule_user_overheaddoor_setting).setVisibility(View.GONE);
			findViewById(R.id.llayoutScheduleNotify_user_overheaddoor_setting).setVisibility(View.GONE);
            findViewById(R.id.rlayoutR1Reset_user_overheaddoor_setting).setVisibility(View.VISIBLE);
			findViewById(R.id.rlayoutNear_user_overheaddoor_setting).setVisibility(View.GONE);
			findViewById(R.id.llayoutNear2_user_overheaddoor_setting).setVisibility(View.GONE);
			findViewById(R.id.llayoutGuard_user_overheaddoor_setting).setVisibility(View.GONE);
			break;

		// Type 336 shows the link row and, like 335, 337 and 350, swaps the alert row for the
		// wireless row.
		case 336:
			linkLayout.setVisibility(View.VISIBLE);
			sensor3OnLayout.setVisibility(View.GONE);
			sensor3OffLayout.setVisibility(View.GONE);
			sensor2OnLayout.setVisibility(View.GONE);
			if(device.doorInfo.levelByte != 0)
			{
				((TextView)findViewById(R.id.txtReverseUD_user_overheaddoor_setting)).setText(getString(R.string.act_user_overheaddoor2_setting_reverseupdown2));
			}
			scheduleHidden = true;
			findViewById(R.id.llayoutSchedule_user_overheaddoor_setting).setVisibility(View.GONE);
			findViewById(R.id.llayoutScheduleNotify_user_overheaddoor_setting).setVisibility(View.GONE);
			findViewById(R.id.rlayoutAlert_user_overheaddoor_setting).setVisibility(View.GONE);
			findViewById(R.id.llayoutWireless_user_overheaddoor_setting).setVisibility(View.VISIBLE);
			findViewById(R.id.btnWireless_user_overheaddoor_setting).setOnClickListener(clickListener);
			break;
            
        case 348:
            linkLayout.setVisibility(View.GONE);
            sensor3OnLayout.setVisibility(View.GONE);
            sensor3OffLayout.setVisibility(View.GONE);
            sensor2OnLayout.setVisibility(View.GONE);
        	findViewById(R.id.rlayoutHorizontal_user_overheaddoor_setting).setVisibility(View.GONE);
        	findViewById(R.id.rlayoutReverseUD_user_overheaddoor_setting).setVisibility(View.GONE);
			findViewById(R.id.rlayoutNear_user_overheaddoor_setting).setVisibility(View.GONE);
			findViewById(R.id.llayoutNear2_user_overheaddoor_setting).setVisibility(View.GONE);
			scheduleHidden = true;
			findViewById(R.id.llayoutSchedule_user_overheaddoor_setting).setVisibility(View.GONE);
			findViewById(R.id.llayoutScheduleNotify_user_overheaddoor_setting).setVisibility(View.GONE);
            break;
            
        case 349:
            linkLayout.setVisibility(View.GONE);
            relayLayout.setVisibility(View.GONE);
            sensor3OnLayout.setVisibility(View.GONE);
            sensor3OffLayout.setVisibility(View.GONE);
            sensor2OnLayout.setVisibility(View.GONE);
        	if(device.doorInfo.levelByte != 0)
        	{
				((TextView)findViewById(R.id.txtReverseUD_user_overheaddoor_setting)).setText(getString(R.string.act_user_overheaddoor2_setting_reverseupdown2));
        	}
        	findViewById(R.id.rlayoutNear_user_overheaddoor_setting).setVisibility(View.GONE);
			findViewById(R.id.llayoutNear2_user_overheaddoor_setting).setVisibility(View.GONE);
			findViewById(R.id.llayoutScheduleNotify_user_overheaddoor_setting).setVisibility(View.GONE);
            break;
			
		case 350:
			if(device.doorInfo.levelByte != 0)
			{
				((TextView)findViewById(R.id.txtReverseUD_user_overheaddoor_setting)).setText(getString(R.string.act_user_overheaddoor2_setting_reverseupdown2));
			}
			linkLayout.setVisibility(View.GONE);
			relayLayout.setVisibility(View.GONE);
			sensor3OnLayout.setVisibility(View.GONE);
			sensor3OffLayout.setVisibility(View.GONE);
			sensor2OnLayout.setVisibility(View.GONE);
			findViewById(R.id.rlayoutNear_user_overheaddoor_setting).setVisibility(View.GONE);
			findViewById(R.id.llayoutNear2_user_overheaddoor_setting).setVisibility(View.GONE);
			findViewById(R.id.rlayoutAlert_user_overheaddoor_setting).setVisibility(View.GONE);
			findViewById(R.id.llayoutWireless_user_overheaddoor_setting).setVisibility(View.VISIBLE);
			findViewById(R.id.btnWireless_user_overheaddoor_setting).setOnClickListener(clickListener);
			break;

		// Any type not listed shows the link row and the default sensor layout; 337 also swaps the
		// alert row for the wireless row.
		default:
			if(device.doorInfo.levelByte != 0)
			{
				((TextView)findViewById(R.id.txtReverseUD_user_overheaddoor_setting)).setText(getString(R.string.act_user_overheaddoor2_setting_reverseupdown2));
			}
			linkLayout.setVisibility(View.VISIBLE);
			sensor3OnLayout.setVisibility(View.GONE);
			sensor3OffLayout.setVisibility(View.GONE);
			sensor2OnLayout.setVisibility(View.GONE);
			if(device.deviceTypeCode == 337)
			{
				findViewById(R.id.rlayoutAlert_user_overheaddoor_setting).setVisibility(View.GONE);
				findViewById(R.id.llayoutWireless_user_overheaddoor_setting).setVisibility(View.VISIBLE);
				findViewById(R.id.btnWireless_user_overheaddoor_setting).setOnClickListener(clickListener);
			}
			break;
		}
	    
	    ((Button)findViewById(R.id.btnWireless_user_overheaddoor_setting)).setVisibility(View.GONE);
	    
	    // Runs after every adapter is set, so the positions it selects exist.
	    populateViews();
        updateNearText();
	    
	    back.setClickable(true);
        back.setOnClickListener(clickListener);
        home.setClickable(true);
        home.setOnClickListener(clickListener);
        rel.setOnClickListener(clickListener);
        sen.setOnClickListener(clickListener);
        link.setOnClickListener(clickListener);
        longTime.setOnClickListener(clickListener);
        sche.setOnClickListener(clickListener);
        scheNoti.setOnClickListener(clickListener);
        guard.setOnClickListener(clickListener);
		update.setClickable(true);
		update.setOnClickListener(clickListener);
		alertToggle.setClickable(true);
		alertToggle.setOnClickListener(clickListener);
		directRestoreButton.setOnClickListener(clickListener);
        nearToggle.setClickable(true);
        nearToggle.setOnClickListener(clickListener);
        near2.setOnClickListener(clickListener);
		netInfo.setClickable(true);
		netInfo.setOnClickListener(clickListener);
    }


    @Override
    protected void onStart() {
    	super.onStart();
    }
    
    /**
     * Opening any sub-screen pauses this one, so polling stops, the connection closes and dialogs
     * are dismissed then too; onResume reconnects after onActivityResult has cleared resumed.
     */
    @Override
    protected void onPause() {
    	super.onPause();
        dialog.dismissProgress();
        // Set even when no thread runs, and onResume clears it again.
        stopPolling = true;
        if(pollThread != null && pollThread.isAlive())
        {
        	pollThread.interrupt();
        }
		if(kind != 0)
		{
            NetClient.getInstance().disconnect();
		}
        receiver.pause();
		dialog.dismissAlert();
    }
    
    /**
     * Reconnects only on the first resume or after a sub-screen result. A resume without a
     * preceding result, such as coming back from another app, finds resumed still true and leaves
     * with -77.
     */
    @Override
    protected void onResume() {
    	super.onResume();
    	stopPolling = false;
    	if(resumed == false)
    	{
    		resumed = true;
            receiver.resume();
    		if (kind != 0)
			{
				// connect receives this device's macAddress as a one-element array.
				long[] test = new long[1];
				test[0] = device.macAddress;
				NetClient.getInstance().connect(getApplicationContext(), node, kind, test, recvListener, null);
			}
    	}
    	else
    	{
    		setResult(-77);
    		finish();
    	}
    }

	/**
	 * Records the new orientation when it differs from the one stored.
	 */
	@Override
	public void onConfigurationChanged(Configuration newConfig) {
		super.onConfigurationChanged(newConfig);
		if(orientation != newConfig.orientation)
		{
			orientation = newConfig.orientation;
		}
	}
}
