/*
 * Lets the user pick one sensor, relay or output of a controller and returns that choice to the
 * screen that started it. onCreate reads the controller record and the NO_RELAY, NO_SENSOR,
 * IS_CONDITION and IOT_TYPE flags from the intent. When NODE is present and KIND is nonzero,
 * onResume opens a NetClient connection, and its onConnectComplete callback calls loadDeviceList.
 * That method picks rows using the IOT_TYPE byte and the controller's deviceTypeCode, and appends
 * them to the items list that the adapter shares with the ListView. A tap copies the chosen row's
 * fields into a RESULT_OK intent and finishes; onPause disconnects and unregisters the foreground
 * receiver.
 */
package com.box.satrizon.iotshomeplus;

import android.app.Activity;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Handler;
import android.os.Message;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ListView;

import com.box.satrizon.iotshomeplus.widget.DialogManager;
import com.box.satrizon.iotshomeplus.widget.Receive_Foreground;
import com.box.satrizon.netservice.GuardedConnection;
import android.annotation.SuppressLint;
import android.content.Context;
import android.content.res.Configuration;
import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;
import app.util.NetworkUtils;
import com.box.satrizon.netservice.NetMessage;
import java.util.ArrayList;
import java.util.Arrays;

import app.device.DeviceRecord;
import app.device.NetClient;

/**
 * Works as a picker started for a result. It ends in one of four ways, each followed by finish:
 * RESULT_OK with the tapped row's extras, the default cancel from the back arrow, -77 from a
 * repeated onResume, or a code of -77 or lower passed through onActivityResult.
 */
public class ActivityUserIotProgram2SelectDevice2 extends Activity {
    /**
     * Registered in onResume only when a session is available, and unregistered in every onPause.
     */
    Receive_Foreground foregroundReceiver;
    /**
     * IOT_TYPE extra, 10 when absent. It selects the case in whichever iotType switch
     * loadDeviceList runs. A value with no case there makes loadDeviceList return before it adds
     * anything, so the screen stays empty.
     */
    private byte iotType;
    /**
     * Starts as the KIND extra and is replaced by the connect result in onConnectComplete. Nonzero
     * means onResume connects and onPause disconnects, so a connect result of 0 also skips the
     * later disconnect call.
     */
    private int connectStatus;
    /**
     * DEVICE extra. Only its macAddress is read, as the single entry of the address array handed
     * to connect.
     */
    DeviceRecord device;
    DeviceRecord device2;
    /**
     * SELECT_DEVICE extra. Its deviceTypeCode picks the row layout, and its name, sub-records and
     * accessory tables supply the bytes of each row. It must be non-null by the time
     * loadDeviceList runs.
     */
    DeviceRecord controller;
    /**
     * Holds the NODE extra at first, then the session passed to onConnectComplete. While it is
     * null, onResume neither registers the receiver nor connects, so no rows are ever built.
     */
    GuardedConnection.SessionData connection;
    /**
     * The list view that shows the adapter's rows; taps on it go to itemClickListener.
     */
    ListView deviceList;
    /**
     * IS_CONDITION extra. True runs the first iotType switch in loadDeviceList, which lists
     * sensors and usually outputs for iotType 1 to 11. False runs the second switch, which lists
     * mostly relays and outputs for iotType 1 to 10.
     */
    private boolean dismissed;
    /**
     * onPause calls dismissAlert on it. The timeout listener and handler built in the constructor
     * call dismissProgress on it.
     */
    private DialogManager progressDialog;
    /**
     * False until the first onResume sets it. A later onResume that still finds it true closes the
     * screen with -77. onActivityResult clears it for result codes above -77, so returning from a
     * started screen keeps this one open.
     */
    private boolean connected;
    /**
     * NO_RELAY extra. loadDeviceList builds rows with enabled set to true (the relay and output
     * rows) only while this is false.
     */
    private boolean noRelay;
    /**
     * NO_SENSOR extra. When true, loadDeviceList skips the rows with enabled set to false:
     * accessory and fixed sensor rows, the doorbell button and the lock row of the first switch.
     */
    private boolean disabled;
    /**
     * Takes the orientation of each configuration change; -1 until the first change arrives.
     */
    private int lastOrientation = -1;

    /**
     * One selectable row. loadDeviceList fills its fields and getView displays accName, enabled
     * and forceValue. A tap copies every field except enabled into the result intent.
     */
    private class DeviceItem {
        /**
         * Defaults that remain when loadDeviceList does not overwrite a field. forceValue stays -1
         * on rows where no value is set and is still sent as FORCE_VALUE. The arrays start as zero
         * bytes of the same lengths loadDeviceList pads to.
         */
        public DeviceItem() {
            buffer = new byte[32];
            forceValue = -1;
            accName = new byte[32];
            accId = new byte[11];
            // A fresh header per row, later handed to controller.storeStamp.
            identify = new NetMessage.Header();
        }

        /**
         * Passed to controller.storeStamp for each row and returned as IDENTIFY; getView reads its
         * port to decide on the remote-mode suffix.
         */
        public NetMessage.Header identify;
        /**
         * The controller name as bytes, zero-padded or cut to 32 by Arrays.copyOf and returned as
         * DEVICE_NAME. Example: the 4-byte name "Hall" becomes those 4 bytes followed by 28 zeros;
         * a 40-byte name keeps only its first 32 bytes.
         */
        public byte[] buffer;
        /**
         * Set to 0 or 1 by some layouts, and to 2 through 5 on the four copies of a type-7 mode-3
         * accessory; otherwise -1. Returned as FORCE_VALUE, and values 2 to 5 also change the
         * label in getView.
         */
        public byte forceValue;
        /**
         * True on relay and output rows, false on sensor and accessory rows. getView shows the
         * relay icon for true and the sensor icon for false.
         */
        public boolean enabled;
        /**
         * 1 for fixed sensor rows, 2 for fixed relay rows, or the accessory's or output's own type
         * byte; getView checks it for 7.
         */
        public byte accType;
        /**
         * Row label bytes, 32 long after padding, shown by getView and returned as ACC_NAME.
         */
        public byte[] accName;
        /**
         * Channel id as text bytes padded to 11; e.g. "3" becomes one digit byte and ten zeros.
         * Lock rows use "6", accessory and output rows copy their own id.
         */
        public byte[] accId;
    }

    /**
     * Created in onCreate before any connection exists; loadDeviceList appends to its items list
     * and then notifies it.
     */
    private DeviceAdapter adapter;

    /**
     * Runs before onCreate, so progressDialog and every other field set in onCreate is still null
     * while these objects are created.
     */
    public ActivityUserIotProgram2SelectDevice2() {
        // These listener and handler objects are created but never kept.
        new DialogManager.TimeoutListener() {
            // Closes the progress dialog when DialogManager reports a timeout.
            @Override
            public void onTimeout() {
                progressDialog.dismissProgress();
            }
        };

        new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
            }
        };

        // Closes the picker and tells the caller RESULT_CANCELED.
        new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                ActivityUserIotProgram2SelectDevice2.this.setResult(RESULT_CANCELED);
                ActivityUserIotProgram2SelectDevice2.this.finish();
            }
        };

        new Handler() {
            @Override
            public void handleMessage(Message msg) {
                // Message 0 closes the progress dialog; any other what value is ignored.
                switch (msg.what) {
                    case 0:
                        progressDialog.dismissProgress();
                        break;
                    default:
                        break;
                }
            }
        };

    }

    /**
     * Receive callback passed to connect together with connectListener.
     */
    NetClient.RecvListener dataListener = new NetClient.RecvListener() {

        @Override
        public void onRecv(byte[] buffer, GuardedConnection.SessionData connection, int offset, int length) {

            // Only the byte at index 1 of the received buffer is read; received packets do not
            // change the list or the result.
            byte command = buffer[1];
        }

        @Override
        public void onLargeDataRecv(String fileName, int result, byte[] additional) {

        }

    };

    /**
     * Connection callbacks. Rows are built only after a completed connection.
     */
    NetClient.ConnectListener connectListener = new NetClient.ConnectListener() {
        @Override
        public void onConnectComplete(GuardedConnection.SessionData connection, int result) {
            // Keeps the session NetClient completed in place of the one taken from the NODE extra.
            ActivityUserIotProgram2SelectDevice2.this.connection = connection;
            // From here on connectStatus holds the connect result, which decides whether onPause
            // calls disconnect.
            connectStatus = result;

            // loadDeviceList only appends and never clears items. If this callback runs again, a
            // further copy of every row is added below the existing ones.
            loadDeviceList();
        }

        @Override
        public void onConnectFail(int payload, GuardedConnection.SessionData connection, int flag) {
        }

        @Override
        public void onLargeDataFail(String fileName, int result) {

        }
    };

    /**
     * Click handler for the title bar; onCreate attaches it only to the back arrow.
     */
    View.OnClickListener backClickListener = new View.OnClickListener() {
        @Override
        public void onClick(View v) {
            final int id = v.getId();

            switch (id) {
                case    R.id.imgBack_user_common_list:
                    // No result has been set on this path, so the caller receives the default
                    // RESULT_CANCELED with no data.
                    ActivityUserIotProgram2SelectDevice2.this.onBackPressed();
                    break;
            }

        }
    };

    /**
     * Returns the tapped row to the caller and closes the screen.
     */
    AdapterView.OnItemClickListener itemClickListener = new AdapterView.OnItemClickListener() {
        @Override
        public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
            // position indexes items directly, because the list has no header rows and the
            // adapter's getItem and getItemId are plain position lookups.
            DeviceItem selectedDevice = adapter.items.get(position);

            Intent intent = new Intent();

            // The row's header after controller.storeStamp filled it.
            intent.putExtra("IDENTIFY", selectedDevice.identify);
            intent.putExtra("DEVICE_NAME", selectedDevice.buffer);
            intent.putExtra("ACC_TYPE", selectedDevice.accType);
            intent.putExtra("ACC_NAME", selectedDevice.accName);
            intent.putExtra("ACC_ID", selectedDevice.accId);
            // -1 when the layout that built the row set no forceValue.
            intent.putExtra("FORCE_VALUE", selectedDevice.forceValue);

            // RESULT_OK together with the extras above; finish then delivers them to the caller's
            // onActivityResult.
            ActivityUserIotProgram2SelectDevice2.this.setResult(RESULT_OK, intent);
            ActivityUserIotProgram2SelectDevice2.this.finish();
        }
    };


	/**
	 * Fills adapter.items for the controller and refreshes the list. dismissed chooses between two
	 * iotType switches, and within a case deviceTypeCode routes control by breaks to labeled
	 * blocks. Some rows are appended on the spot; others are held in the locals declared at each
	 * label and appended by the code after that label. The label a path breaks to therefore
	 * decides which held rows follow, and in what order. Example: code 307 in the second switch
	 * builds five relays and breaks to addFive, whose tail appends relays 1 to 4 and then falls
	 * into the fifthItem append. Nothing is cleared first.
	 */
	private void loadDeviceList() {
		// The accessory table for this controller, or null for device types outside both groups
		// below.
		NetMessage.AccessoryInfo[] sensorList;
		// Codes 310, 319 to 322, 341 and 351 read wirelessBoxInfo; codes 335, 336, 337 and 350
		// read doorInfo. Each loop over sensorList below is reached only by codes from these two
		// groups, so the null default is never iterated.
		switch (controller.deviceTypeCode) {
		case 310:
		case 319:
		case 320:
		case 321:
		case 322:
		case 341:
		case 351:
			sensorList = controller.wirelessBoxInfo.accessories;
			break;
		case 335:
		case 336:
		case 337:
		case 350:
			sensorList = controller.doorInfo.accessories;
			break;
		default:
			sensorList = null;
			break;
		}

		// Items prepared below are added to the list at the end of the labeled block they break out of.
		built: {
			// Held for the addSingle tail, where it becomes the final row.
			DeviceItem singleItem;
			// Leaving this block appends singleItem as the last row.
			addSingle: {
				// Held for the addPair tail.
				DeviceItem pairFirst;
				DeviceItem pairSecond;
				// Leaving this block appends pairFirst and then pairSecond.
				addPair: {
					// Held for the addFifth tail, which both direct jumps and the five-row path
					// reach.
					DeviceItem fifthItem;
					// Leaving this block appends fifthItem only. The five-row path reaches this
					// tail after adding the first four rows.
					addFifth: {
						// Held for the addFive tail.
						DeviceItem firstItem;
						DeviceItem secondItem;
						DeviceItem thirdItem;
						DeviceItem fourthItem;
						// Leaving this block appends firstItem through fourthItem and then falls
						// into the fifthItem append, so relays 1 to 5 come out in order.
						addFive: {
							DeviceItem lastItem;
							// Leaving this block appends lastItem.
							addLast: {
								DeviceItem secondLastItem;
								// Leaving this block appends secondLastItem and then falls into
								// the lastItem append.
								addLastTwo: {
									DeviceItem relay5Item;
									// Leaving this block appends relay5Item only.
									addRelay5: {
										// First switch. Each case either adds rows itself or jumps
										// to one of the labels above. Every path ends at built, at
										// a label or in a return, so control never reaches the
										// second switch that follows.
										if (dismissed) {
											switch (iotType) {
											// iotType 1 to 4 share one layout. Sensor rows get
											// forceValue 1 for iotType 1 or 2 and 0 for iotType 3
											// or 4, while the lock row gets the opposite.
											case 1:
											case 2:
											case 3:
											case 4: {
												short code = controller.deviceTypeCode;
												// Leaving this block adds the single sensor-3 row.
												// Codes 17, 302, 305 and 308 arrive by failing the
												// test below; 335, 338 and 342 jump here.
												sensor3Input: {
													if (code != 17 && code != 302 && code != 305 && code != 308) {
														// Leaving this block runs the accessory loop for
														// types 1, 3, 9 and 13. Codes 310 and 322 arrive by
														// failing the test below, 320 by falling out of the
														// nested tests, and 336, 337, 341, 350 and 351 jump
														// here.
														sensorLoop: {
															if (code != 310 && code != 322) {
																// Code 319 lists only type-3 and type-9 accessories,
																// then ends the case.
																if (code == 319) {
																	if (!disabled) {
																		for (NetMessage.AccessoryInfo sensor : sensorList) {
																			if (sensor != null) {
																				if (sensor.type == 3 || sensor.type == 9) {
																					DeviceItem item = new DeviceItem();
																					item.enabled = false;
																					controller.storeStamp(item.identify);
																					// Arrays.copyOf pads the name with zero bytes or
																					// cuts it at 32 bytes.
																					item.buffer = Arrays.copyOf(controller.name.getBytes(), 32);
																					item.accType = sensor.type;
																					item.accName = Arrays.copyOf(sensor.name, 32);
																					item.accId = Arrays.copyOf(sensor.id, 11);
																					// Example: iotType 2 gives forceValue 1; iotType 4
																					// gives 0.
																					if (iotType != 1 && iotType != 2) {
																						item.forceValue = 0;
																					} else {
																						item.forceValue = 1;
																					}
																					adapter.items.add(item);
																				}
																			}
																		}
																	}
																	// Leaves the iotType switch, which is followed by
																	// the break to built.
																	break;
																}
																// Code 320 skips this block and falls out to the
																// sensorLoop tail.
																if (code != 320) {
																	// Codes 328 and 329 skip the routing below and build
																	// the lock row directly.
																	if (code != 328 && code != 329) {
																		if (code == 341) {
																			break sensorLoop;
																		}
																		if (code == 342) {
																			break sensor3Input;
																		}
																		if (code == 350 || code == 351) {
																			break sensorLoop;
																		}
																		// Case 339 leaves only this inner switch, so it
																		// builds the lock row like 328 and 329. Codes not
																		// listed build nothing.
																		switch (code) {
																		case 335:
																		case 338:
																			break sensor3Input;
																		case 336:
																		case 337:
																			break sensorLoop;
																		case 339:
																			break;
																		default:
																			break built;
																		}
																	}
																	// The lock row has accType 2 and id "6" but enabled
																	// false. It therefore shows the sensor icon and is
																	// dropped by NO_SENSOR rather than NO_RELAY.
																	if (!disabled) {
																		singleItem = new DeviceItem();
																		singleItem.enabled = false;
																		controller.storeStamp(singleItem.identify);
																		singleItem.buffer = Arrays.copyOf(controller.name.getBytes(), 32);
																		singleItem.accType = 2;
																		singleItem.accName = Arrays.copyOf(getString(R.string.act_user_lockeye_main_lockbtn).getBytes(), 32);
																		singleItem.accId = Arrays.copyOf("6".getBytes(), 11);
																		// The inverse of the sensor rows: iotType 3 or 4
																		// gives 1 and iotType 1 or 2 gives 0. The row then
																		// goes out through addSingle.
																		if (iotType != 1 && iotType != 2) {
																			singleItem.forceValue = 1;
																			break addSingle;
																		}
																		singleItem.forceValue = 0;
																		break addSingle;
																	}
																	break built;
																}
															}
														}
														// Accessory loop for the codes that reach
														// sensorLoop; null slots in the table are skipped.
														if (!disabled) {
															for (NetMessage.AccessoryInfo sensor : sensorList) {
																if (sensor != null) {
																	byte type = sensor.type;
																	if (type == 1 || type == 3 || type == 9 || type == 13) {
																		// Device type 351 drops accessories whose id text is
																		// "1" or "2". For example, ids "1", "3" and "4"
																		// leave rows for 3 and 4 only.
																		if (controller.deviceTypeCode == 351) {
																			String id = NetworkUtils.bytesToString(sensor.id);
																			if (id.equals("1") || id.equals("2")) {
																				continue;
																			}
																		}
																		DeviceItem item = new DeviceItem();
																		item.enabled = false;
																		controller.storeStamp(item.identify);
																		item.buffer = Arrays.copyOf(controller.name.getBytes(), 32);
																		item.accType = sensor.type;
																		item.accName = Arrays.copyOf(sensor.name, 32);
																		item.accId = Arrays.copyOf(sensor.id, 11);
																		if (iotType != 1 && iotType != 2) {
																			item.forceValue = 0;
																		} else {
																			item.forceValue = 1;
																		}
																		adapter.items.add(item);
																	}
																}
															}
														}
														// Leaves the iotType switch.
														break;
													}
												}
												// The sensor-3 row: fixed label from resources and
												// id "3".
												if (!disabled) {
													DeviceItem item = new DeviceItem();
													item.enabled = false;
													controller.storeStamp(item.identify);
													item.buffer = Arrays.copyOf(controller.name.getBytes(), 32);
													item.accType = 1;
													item.accName = Arrays.copyOf(getString(R.string.notify_system_rollershutter_sensor3_nickname).getBytes(), 32);
													item.accId = Arrays.copyOf("3".getBytes(), 11);
													if (iotType != 1 && iotType != 2) {
														item.forceValue = 0;
													} else {
														item.forceValue = 1;
													}
													adapter.items.add(item);
												}
												break;
											}
											// Same routing as iotType 1 to 4, with three
											// differences. Sensor rows keep forceValue -1, the
											// lock row always gets 0, and code 349 also leads to
											// the sensor-3 row.
											case 5: {
												short code = controller.deviceTypeCode;
												sensor3Input: {
													if (code != 17 && code != 302 && code != 305 && code != 308) {
														sensorLoop: {
															if (code != 310 && code != 322) {
																if (code == 319) {
																	if (!disabled) {
																		for (NetMessage.AccessoryInfo sensor : sensorList) {
																			if (sensor != null) {
																				if (sensor.type == 3 || sensor.type == 9) {
																					DeviceItem item = new DeviceItem();
																					item.enabled = false;
																					controller.storeStamp(item.identify);
																					item.buffer = Arrays.copyOf(controller.name.getBytes(), 32);
																					item.accType = sensor.type;
																					item.accName = Arrays.copyOf(sensor.name, 32);
																					item.accId = Arrays.copyOf(sensor.id, 11);
																					adapter.items.add(item);
																				}
																			}
																		}
																	}
																	break;
																}
																if (code != 320) {
																	if (code != 328 && code != 329) {
																		if (code == 341) {
																			break sensorLoop;
																		}
																		if (code == 342) {
																			break sensor3Input;
																		}
																		// Codes 349, 350 and 351 are routed in the default
																		// branch; any other unlisted code builds nothing.
																		switch (code) {
																		case 335:
																		case 338:
																			break sensor3Input;
																		case 336:
																		case 337:
																			break sensorLoop;
																		case 339:
																			break;
																		default:
																			switch (code) {
																			case 349:
																				break sensor3Input;
																			case 350:
																			case 351:
																				break sensorLoop;
																			default:
																				break built;
																			}
																		}
																	}
																	if (!disabled) {
																		singleItem = new DeviceItem();
																		singleItem.enabled = false;
																		controller.storeStamp(singleItem.identify);
																		singleItem.buffer = Arrays.copyOf(controller.name.getBytes(), 32);
																		singleItem.accType = 2;
																		singleItem.accName = Arrays.copyOf(getString(R.string.act_user_lockeye_main_lockbtn).getBytes(), 32);
																		singleItem.accId = Arrays.copyOf("6".getBytes(), 11);
																		// Fixed at 0, unlike iotType 1 to 4 where it depends
																		// on iotType.
																		singleItem.forceValue = 0;
																		break addSingle;
																	}
																	break built;
																}
															}
														}
														if (!disabled) {
															for (NetMessage.AccessoryInfo sensor : sensorList) {
																if (sensor != null) {
																	byte type = sensor.type;
																	if (type == 1 || type == 3 || type == 9 || type == 13) {
																		if (controller.deviceTypeCode == 351) {
																			String id = NetworkUtils.bytesToString(sensor.id);
																			if (id.equals("1") || id.equals("2")) {
																				continue;
																			}
																		}
																		DeviceItem item = new DeviceItem();
																		item.enabled = false;
																		controller.storeStamp(item.identify);
																		item.buffer = Arrays.copyOf(controller.name.getBytes(), 32);
																		item.accType = sensor.type;
																		item.accName = Arrays.copyOf(sensor.name, 32);
																		item.accId = Arrays.copyOf(sensor.id, 11);
																		adapter.items.add(item);
																	}
																}
															}
														}
														break;
													}
												}
												// The sensor-3 row without a forceValue.
												if (!disabled) {
													DeviceItem item = new DeviceItem();
													item.enabled = false;
													controller.storeStamp(item.identify);
													item.buffer = Arrays.copyOf(controller.name.getBytes(), 32);
													item.accType = 1;
													item.accName = Arrays.copyOf(getString(R.string.notify_system_rollershutter_sensor3_nickname).getBytes(), 32);
													item.accId = Arrays.copyOf("3".getBytes(), 11);
													adapter.items.add(item);
												}
												break;
											}
											// iotType 6. Code 301 gives the doorbell button row,
											// and 302, 328 and 339 give three fixed sensor rows.
											// The accessory codes list accessories of any type
											// outside an excluded set.
											case 6: {
												short code = controller.deviceTypeCode;
												if (code != 301) {
													DeviceItem first;
													DeviceItem second;
													DeviceItem third;
													// Leaving this block appends first, second and
													// third, in that order.
													threeSensors: {
														if (code != 302) {
															if (code != 310 && code != 322) {
																// Codes 328 and 339 name the three sensors from
																// extInfo.
																if (code == 328 || code == 339) {
																	if (!disabled) {
																		first = new DeviceItem();
																		first.enabled = false;
																		controller.storeStamp(first.identify);
																		first.buffer = Arrays.copyOf(controller.name.getBytes(), 32);
																		first.accType = 1;
																		first.accName = Arrays.copyOf(controller.extInfo.sensor1Name.getBytes(), 32);
																		first.accId = Arrays.copyOf("1".getBytes(), 11);
																		second = new DeviceItem();
																		second.enabled = false;
																		controller.storeStamp(second.identify);
																		second.buffer = Arrays.copyOf(controller.name.getBytes(), 32);
																		second.accType = 1;
																		second.accName = Arrays.copyOf(controller.extInfo.sensor2Name.getBytes(), 32);
																		second.accId = Arrays.copyOf("2".getBytes(), 11);
																		third = new DeviceItem();
																		third.enabled = false;
																		controller.storeStamp(third.identify);
																		third.buffer = Arrays.copyOf(controller.name.getBytes(), 32);
																		third.accType = 1;
																		third.accName = Arrays.copyOf(controller.extInfo.sensor3Name.getBytes(), 32);
																		third.accId = Arrays.copyOf("3".getBytes(), 11);
																		break threeSensors;
																	}
																	// With NO_SENSOR set these codes add nothing; the
																	// break leaves the iotType switch.
																	break;
																}
																// Codes outside this list, and outside those tested
																// above, build nothing.
																if (code != 341 && code != 319 && code != 320
																		&& code != 336 && code != 337 && code != 350
																		&& code != 351) {
																	break built;
																}
															}
															if (!disabled) {
																for (NetMessage.AccessoryInfo sensor : sensorList) {
																	if (sensor != null) {
																		byte type = sensor.type;
																		// Types 5, 6, 7, 8, 11, 14 and 15 are left out;
																		// every other accessory type is listed, e.g. types
																		// 1, 3, 9 and 13.
																		if (type != 7 && type != 8 && type != 5 && type != 15
																				&& type != 6 && type != 11 && type != 14) {
																			if (controller.deviceTypeCode == 351) {
																				String id = NetworkUtils.bytesToString(sensor.id);
																				if (id.equals("1") || id.equals("2")) {
																					continue;
																				}
																			}
																			DeviceItem item = new DeviceItem();
																			item.enabled = false;
																			controller.storeStamp(item.identify);
																			item.buffer = Arrays.copyOf(controller.name.getBytes(), 32);
																			item.accType = sensor.type;
																			item.accName = Arrays.copyOf(sensor.name, 32);
																			item.accId = Arrays.copyOf(sensor.id, 11);
																			adapter.items.add(item);
																		}
																	}
																}
															}
															break;
														}
														// Code 302 arrives here. It names sensors 1 and 2
														// from doorInfo and sensor 3 from resources.
														if (disabled) {
															break;
														}
														first = new DeviceItem();
														first.enabled = false;
														controller.storeStamp(first.identify);
														first.buffer = Arrays.copyOf(controller.name.getBytes(), 32);
														first.accType = 1;
														first.accName = Arrays.copyOf(controller.doorInfo.sensor1Name.getBytes(), 32);
														first.accId = Arrays.copyOf("1".getBytes(), 11);
														second = new DeviceItem();
														second.enabled = false;
														controller.storeStamp(second.identify);
														second.buffer = Arrays.copyOf(controller.name.getBytes(), 32);
														second.accType = 1;
														second.accName = Arrays.copyOf(controller.doorInfo.sensor2Name.getBytes(), 32);
														second.accId = Arrays.copyOf("2".getBytes(), 11);
														third = new DeviceItem();
														third.enabled = false;
														controller.storeStamp(third.identify);
														third.buffer = Arrays.copyOf(controller.name.getBytes(), 32);
														third.accType = 1;
														third.accName = Arrays.copyOf(getString(R.string.notify_system_rollershutter_sensor3_nickname).getBytes(), 32);
														third.accId = Arrays.copyOf("3".getBytes(), 11);
													}
													adapter.items.add(first);
													adapter.items.add(second);
													adapter.items.add(third);
													break;
												}
												// Code 301: the doorbell door button as a sensor row
												// with forceValue 1.
												if (!disabled) {
													singleItem = new DeviceItem();
													singleItem.enabled = false;
													controller.storeStamp(singleItem.identify);
													singleItem.buffer = Arrays.copyOf(controller.name.getBytes(), 32);
													singleItem.accType = 1;
													singleItem.accName = Arrays.copyOf(getString(R.string.act_user_doorbell_media_doorbtn).getBytes(), 32);
													singleItem.accId = Arrays.copyOf("1".getBytes(), 11);
													singleItem.forceValue = 1;
													break addSingle;
												}
												break built;
											}
											// iotType 7: accessory types 1, 5, 9 and 15 for the
											// listed codes, with extra rules for type 1.
											case 7: {
												short code = controller.deviceTypeCode;
												// && binds tighter than ||, so this reads (code not
												// in the list) or disabled. Example: code 341 with
												// NO_SENSOR set builds nothing; code 341 without it
												// lists accessories.
												if (code != 310 && code != 322 && code != 341 && code != 319
														&& code != 320 && code != 336 && code != 337 && code != 350
														&& code != 351 || disabled) {
													break built;
												}
												for (NetMessage.AccessoryInfo sensor : sensorList) {
													if (sensor != null) {
														byte type = sensor.type;
														boolean include;
														if (type == 1 || type == 5 || type == 15 || type == 9) {
															// Type-1 accessories are dropped for code 336 and
															// kept only with id "1" or "2" for 337 and 350. For
															// every other listed code they are kept.
															if (sensor.type == 1) {
																short currentCode = controller.deviceTypeCode;
																if (currentCode == 336) {
																	include = false;
																} else if (currentCode == 337 || currentCode == 350) {
																	String id = NetworkUtils.bytesToString(sensor.id);
																	if (!id.equals("1") && !id.equals("2")) {
																		include = false;
																	} else {
																		include = true;
																	}
																} else {
																	include = true;
																}
															} else {
																include = true;
															}
														} else {
															include = false;
														}
														if (include) {
															// After the type rules, code 351 still drops ids "1"
															// and "2". For 351, a type-1 accessory with id "3"
															// stays, while one with id "1" goes.
															if (controller.deviceTypeCode == 351) {
																String id = NetworkUtils.bytesToString(sensor.id);
																if (id.equals("1") || id.equals("2")) {
																	continue;
																}
															}
															DeviceItem item = new DeviceItem();
															item.enabled = false;
															controller.storeStamp(item.identify);
															item.buffer = Arrays.copyOf(controller.name.getBytes(), 32);
															item.accType = sensor.type;
															item.accName = Arrays.copyOf(sensor.name, 32);
															item.accId = Arrays.copyOf(sensor.id, 11);
															adapter.items.add(item);
														}
													}
												}
												break built;
											}
											// iotType 8 applies the iotType 7 rules to accessory
											// types 1, 6 and 9.
											case 8: {
												short code = controller.deviceTypeCode;
												if (code != 310 && code != 322 && code != 341 && code != 319
														&& code != 320 && code != 336 && code != 337 && code != 350
														&& code != 351 || disabled) {
													break built;
												}
												for (NetMessage.AccessoryInfo sensor : sensorList) {
													if (sensor != null) {
														byte type = sensor.type;
														boolean include;
														if (type == 1 || type == 6 || type == 9) {
															if (sensor.type == 1) {
																short currentCode = controller.deviceTypeCode;
																if (currentCode == 336) {
																	include = false;
																} else if (currentCode == 337 || currentCode == 350) {
																	String id = NetworkUtils.bytesToString(sensor.id);
																	if (!id.equals("1") && !id.equals("2")) {
																		include = false;
																	} else {
																		include = true;
																	}
																} else {
																	include = true;
																}
															} else {
																include = true;
															}
														} else {
															include = false;
														}
														if (include) {
															if (controller.deviceTypeCode == 351) {
																String id = NetworkUtils.bytesToString(sensor.id);
																if (id.equals("1") || id.equals("2")) {
																	continue;
																}
															}
															DeviceItem item = new DeviceItem();
															item.enabled = false;
															controller.storeStamp(item.identify);
															item.buffer = Arrays.copyOf(controller.name.getBytes(), 32);
															item.accType = sensor.type;
															item.accName = Arrays.copyOf(sensor.name, 32);
															item.accId = Arrays.copyOf(sensor.id, 11);
															adapter.items.add(item);
														}
													}
												}
												break built;
											}
											// iotType 9 applies the iotType 7 rules to accessory
											// types 1, 9 and 11.
											case 9: {
												short code = controller.deviceTypeCode;
												if (code != 310 && code != 322 && code != 341 && code != 319
														&& code != 320 && code != 336 && code != 337 && code != 350
														&& code != 351 || disabled) {
													break built;
												}
												for (NetMessage.AccessoryInfo sensor : sensorList) {
													if (sensor != null) {
														byte type = sensor.type;
														boolean include;
														if (type == 1 || type == 11 || type == 9) {
															if (sensor.type == 1) {
																short currentCode = controller.deviceTypeCode;
																if (currentCode == 336) {
																	include = false;
																} else if (currentCode == 337 || currentCode == 350) {
																	String id = NetworkUtils.bytesToString(sensor.id);
																	if (!id.equals("1") && !id.equals("2")) {
																		include = false;
																	} else {
																		include = true;
																	}
																} else {
																	include = true;
																}
															} else {
																include = true;
															}
														} else {
															include = false;
														}
														if (include) {
															if (controller.deviceTypeCode == 351) {
																String id = NetworkUtils.bytesToString(sensor.id);
																if (id.equals("1") || id.equals("2")) {
																	continue;
																}
															}
															DeviceItem item = new DeviceItem();
															item.enabled = false;
															controller.storeStamp(item.identify);
															item.buffer = Arrays.copyOf(controller.name.getBytes(), 32);
															item.accType = sensor.type;
															item.accName = Arrays.copyOf(sensor.name, 32);
															item.accId = Arrays.copyOf(sensor.id, 11);
															adapter.items.add(item);
														}
													}
												}
												break built;
											}
											// iotType 10, routed by labeled blocks. Codes 17, 302,
											// 337 and 350 end at mainRelays (door sensors, relays,
											// accessories and outputs). 305, 335, 338 and 342 end
											// at relay3Group (sensor 3 and relays 3 to 5). 310,
											// 319, 320, 322, 341 and 351 end at sensorLoop
											// (accessories and wireless outputs). 308, 324, 336
											// and 349 end at sensorPairRelays (sensors 2 and 3 and
											// door relays). 301, 307, 316, 328, 329, 339, 340, 346
											// and 347 build their rows where they are tested, and
											// any other code builds nothing.
											case 10: {
												short code = controller.deviceTypeCode;
												mainRelays: {
													if (code != 17) {
														relay3Group: {
															if (code != 305) {
																sensorLoop: {
																	if (code != 310) {
																		// Code 316: one motor relay row with a fixed label
																		// and id "1".
																		if (code == 316) {
																			if (!noRelay) {
																				singleItem = new DeviceItem();
																				singleItem.enabled = true;
																				controller.storeStamp(singleItem.identify);
																				singleItem.buffer = Arrays.copyOf(controller.name.getBytes(), 32);
																				singleItem.accType = 2;
																				singleItem.accName = Arrays.copyOf(getString(R.string.act_user_motor_config_motorbtn).getBytes(), 32);
																				singleItem.accId = Arrays.copyOf("1".getBytes(), 11);
																				break addSingle;
																			}
																			break built;
																		}
																		if (code != 322) {
																			sensorPairRelays: {
																				if (code != 324) {
																					// Code 301: the doorbell door button as a sensor
																					// row, then the auxiliary switch relay through
																					// addSingle. With NO_RELAY set, only the button row
																					// remains.
																					if (code == 301) {
																						if (!disabled) {
																							DeviceItem item = new DeviceItem();
																							item.enabled = false;
																							controller.storeStamp(item.identify);
																							item.buffer = Arrays.copyOf(controller.name.getBytes(), 32);
																							item.accType = 1;
																							item.accName = Arrays.copyOf(getString(R.string.act_user_doorbell_media_doorbtn).getBytes(), 32);
																							item.accId = Arrays.copyOf("1".getBytes(), 11);
																							item.forceValue = 1;
																							adapter.items.add(item);
																						}
																						if (!noRelay) {
																							singleItem = new DeviceItem();
																							singleItem.enabled = true;
																							controller.storeStamp(singleItem.identify);
																							singleItem.buffer = Arrays.copyOf(controller.name.getBytes(), 32);
																							singleItem.accType = 2;
																							singleItem.accName = Arrays.copyOf(controller.auxiliaryInfo.switchName.getBytes(), 32);
																							singleItem.accId = Arrays.copyOf("1".getBytes(), 11);
																							break addSingle;
																						}
																						break built;
																					}
																					if (code == 302) {
																						break mainRelays;
																					}
																					// Code 307: relays 1 to 5 named from calibration,
																					// appended in order through addFive.
																					if (code == 307) {
																						if (!noRelay) {
																							firstItem = new DeviceItem();
																							firstItem.enabled = true;
																							controller.storeStamp(firstItem.identify);
																							firstItem.buffer = Arrays.copyOf(controller.name.getBytes(), 32);
																							firstItem.accType = 2;
																							firstItem.accName = Arrays.copyOf(controller.calibration.relay1Name.getBytes(), 32);
																							firstItem.accId = Arrays.copyOf("1".getBytes(), 11);
																							secondItem = new DeviceItem();
																							secondItem.enabled = true;
																							controller.storeStamp(secondItem.identify);
																							secondItem.buffer = Arrays.copyOf(controller.name.getBytes(), 32);
																							secondItem.accType = 2;
																							secondItem.accName = Arrays.copyOf(controller.calibration.relay2Name.getBytes(), 32);
																							secondItem.accId = Arrays.copyOf("2".getBytes(), 11);
																							thirdItem = new DeviceItem();
																							thirdItem.enabled = true;
																							controller.storeStamp(thirdItem.identify);
																							thirdItem.buffer = Arrays.copyOf(controller.name.getBytes(), 32);
																							thirdItem.accType = 2;
																							thirdItem.accName = Arrays.copyOf(controller.calibration.relay3Name.getBytes(), 32);
																							thirdItem.accId = Arrays.copyOf("3".getBytes(), 11);
																							fourthItem = new DeviceItem();
																							fourthItem.enabled = true;
																							controller.storeStamp(fourthItem.identify);
																							fourthItem.buffer = Arrays.copyOf(controller.name.getBytes(), 32);
																							fourthItem.accType = 2;
																							fourthItem.accName = Arrays.copyOf(controller.calibration.relay4Name.getBytes(), 32);
																							fourthItem.accId = Arrays.copyOf("4".getBytes(), 11);
																							fifthItem = new DeviceItem();
																							fifthItem.enabled = true;
																							controller.storeStamp(fifthItem.identify);
																							fifthItem.buffer = Arrays.copyOf(controller.name.getBytes(), 32);
																							fifthItem.accType = 2;
																							fifthItem.accName = Arrays.copyOf(controller.calibration.relay5Name.getBytes(), 32);
																							fifthItem.accId = Arrays.copyOf("5".getBytes(), 11);
																							break addFive;
																						}
																						break built;
																					}
																					if (code != 308) {
																						if (code != 319 && code != 320) {
																							DeviceItem headItem;
																							headPlusTwo: {
																								// Leaving this block appends headItem immediately,
																								// then secondLastItem and lastItem through
																								// addLastTwo.
																								if (code != 328) {
																									// Code 329: relay 1 from extInfo and the lock output
																									// with id "6", through addPair.
																									if (code == 329) {
																										if (!noRelay) {
																											pairFirst = new DeviceItem();
																											pairFirst.enabled = true;
																											controller.storeStamp(pairFirst.identify);
																											pairFirst.buffer = Arrays.copyOf(controller.name.getBytes(), 32);
																											pairFirst.accType = 2;
																											pairFirst.accName = Arrays.copyOf(controller.extInfo.relay1Name.getBytes(), 32);
																											pairFirst.accId = Arrays.copyOf("1".getBytes(), 11);
																											pairSecond = new DeviceItem();
																											pairSecond.enabled = true;
																											controller.storeStamp(pairSecond.identify);
																											pairSecond.buffer = Arrays.copyOf(controller.name.getBytes(), 32);
																											pairSecond.accType = 2;
																											pairSecond.accName = Arrays.copyOf(getString(R.string.act_user_lockeye_main_lockbtn).getBytes(), 32);
																											pairSecond.accId = Arrays.copyOf("6".getBytes(), 11);
																											break addPair;
																										}
																										break built;
																									}
																									// Codes 346 and 347: only relay 3 from calibration.
																									if (code == 346 || code == 347) {
																										if (!noRelay) {
																											singleItem = new DeviceItem();
																											singleItem.enabled = true;
																											controller.storeStamp(singleItem.identify);
																											singleItem.buffer = Arrays.copyOf(controller.name.getBytes(), 32);
																											singleItem.accType = 2;
																											singleItem.accName = Arrays.copyOf(controller.calibration.relay3Name.getBytes(), 32);
																											singleItem.accId = Arrays.copyOf("3".getBytes(), 11);
																											break addSingle;
																										}
																										break built;
																									}
																									// Case 339 leaves only this switch and takes the 328
																									// path below. The default branch routes 349, 350 and
																									// 351 and drops every other code.
																									switch (code) {
																									case 335:
																									case 338:
																									case 342:
																										break relay3Group;
																									case 336:
																										break sensorPairRelays;
																									case 337:
																										break mainRelays;
																									case 339:
																										break;
																									// Code 340: relays 3, 4 and 5 from calibration, with
																									// no sensor rows.
																									case 340:
																										if (!noRelay) {
																											headItem = new DeviceItem();
																											headItem.enabled = true;
																											controller.storeStamp(headItem.identify);
																											headItem.buffer = Arrays.copyOf(controller.name.getBytes(), 32);
																											headItem.accType = 2;
																											headItem.accName = Arrays.copyOf(controller.calibration.relay3Name.getBytes(), 32);
																											headItem.accId = Arrays.copyOf("3".getBytes(), 11);
																											secondLastItem = new DeviceItem();
																											secondLastItem.enabled = true;
																											controller.storeStamp(secondLastItem.identify);
																											secondLastItem.buffer = Arrays.copyOf(controller.name.getBytes(), 32);
																											secondLastItem.accType = 2;
																											secondLastItem.accName = Arrays.copyOf(controller.calibration.relay4Name.getBytes(), 32);
																											secondLastItem.accId = Arrays.copyOf("4".getBytes(), 11);
																											lastItem = new DeviceItem();
																											lastItem.enabled = true;
																											controller.storeStamp(lastItem.identify);
																											lastItem.buffer = Arrays.copyOf(controller.name.getBytes(), 32);
																											lastItem.accType = 2;
																											lastItem.accName = Arrays.copyOf(controller.calibration.relay5Name.getBytes(), 32);
																											lastItem.accId = Arrays.copyOf("5".getBytes(), 11);
																											break headPlusTwo;
																										}
																										break built;
																									case 341:
																										break sensorLoop;
																									default:
																										switch (code) {
																										case 349:
																											break sensorPairRelays;
																										case 350:
																											break mainRelays;
																										case 351:
																											break sensorLoop;
																										default:
																											break built;
																										}
																									}
																								}
																								// Codes 328 and 339: the three extInfo sensors are
																								// appended at once, ahead of the relay rows.
																								if (!disabled) {
																									DeviceItem first = new DeviceItem();
																									first.enabled = false;
																									controller.storeStamp(first.identify);
																									first.buffer = Arrays.copyOf(controller.name.getBytes(), 32);
																									first.accType = 1;
																									first.accName = Arrays.copyOf(controller.extInfo.sensor1Name.getBytes(), 32);
																									first.accId = Arrays.copyOf("1".getBytes(), 11);
																									DeviceItem second = new DeviceItem();
																									second.enabled = false;
																									controller.storeStamp(second.identify);
																									second.buffer = Arrays.copyOf(controller.name.getBytes(), 32);
																									second.accType = 1;
																									second.accName = Arrays.copyOf(controller.extInfo.sensor2Name.getBytes(), 32);
																									second.accId = Arrays.copyOf("2".getBytes(), 11);
																									DeviceItem third = new DeviceItem();
																									third.enabled = false;
																									controller.storeStamp(third.identify);
																									third.buffer = Arrays.copyOf(controller.name.getBytes(), 32);
																									third.accType = 1;
																									third.accName = Arrays.copyOf(controller.extInfo.sensor3Name.getBytes(), 32);
																									third.accId = Arrays.copyOf("3".getBytes(), 11);
																									adapter.items.add(first);
																									adapter.items.add(second);
																									adapter.items.add(third);
																								}
																								if (noRelay) {
																									break built;
																								}
																								// Relays 1 and 2 from extInfo and the lock output
																								// with id "6". For code 328 with both flags clear,
																								// the order is sensor 1, sensor 2, sensor 3, relay
																								// 1, relay 2, lock.
																								headItem = new DeviceItem();
																								headItem.enabled = true;
																								controller.storeStamp(headItem.identify);
																								headItem.buffer = Arrays.copyOf(controller.name.getBytes(), 32);
																								headItem.accType = 2;
																								headItem.accName = Arrays.copyOf(controller.extInfo.relay1Name.getBytes(), 32);
																								headItem.accId = Arrays.copyOf("1".getBytes(), 11);
																								secondLastItem = new DeviceItem();
																								secondLastItem.enabled = true;
																								controller.storeStamp(secondLastItem.identify);
																								secondLastItem.buffer = Arrays.copyOf(controller.name.getBytes(), 32);
																								secondLastItem.accType = 2;
																								secondLastItem.accName = Arrays.copyOf(controller.extInfo.relay2Name.getBytes(), 32);
																								secondLastItem.accId = Arrays.copyOf("2".getBytes(), 11);
																								lastItem = new DeviceItem();
																								lastItem.enabled = true;
																								controller.storeStamp(lastItem.identify);
																								lastItem.buffer = Arrays.copyOf(controller.name.getBytes(), 32);
																								lastItem.accType = 2;
																								lastItem.accName = Arrays.copyOf(getString(R.string.act_user_lockeye_main_lockbtn).getBytes(), 32);
																								lastItem.accId = Arrays.copyOf("6".getBytes(), 11);
																							}
																							adapter.items.add(headItem);
																							break addLastTwo;
																						}
																						// Codes 319 and 320 use the accessory and
																						// wireless-output layout.
																						break sensorLoop;
																					}
																				}
																			}
																			// Codes 308, 324, 336 and 349 end up here, starting
																			// with fixed sensors 2 and 3 labelled from
																			// resources.
																			if (!disabled) {
																				DeviceItem first = new DeviceItem();
																				first.enabled = false;
																				controller.storeStamp(first.identify);
																				first.buffer = Arrays.copyOf(controller.name.getBytes(), 32);
																				first.accType = 1;
																				first.accName = Arrays.copyOf(getString(R.string.notify_system_rollershutter_sensor2_nickname).getBytes(), 32);
																				first.accId = Arrays.copyOf("2".getBytes(), 11);
																				DeviceItem second = new DeviceItem();
																				second.enabled = false;
																				controller.storeStamp(second.identify);
																				second.buffer = Arrays.copyOf(controller.name.getBytes(), 32);
																				second.accType = 1;
																				second.accName = Arrays.copyOf(getString(R.string.notify_system_rollershutter_sensor3_nickname).getBytes(), 32);
																				second.accId = Arrays.copyOf("3".getBytes(), 11);
																				adapter.items.add(first);
																				adapter.items.add(second);
																			}
																			// Relays from the door record: relay 1 by its stored
																			// name, and relays 3 to 5 with fixed labels and
																			// forceValue 1.
																			if (!noRelay) {
																				DeviceItem relay1 = new DeviceItem();
																				relay1.enabled = true;
																				controller.storeStamp(relay1.identify);
																				relay1.buffer = Arrays.copyOf(controller.name.getBytes(), 32);
																				relay1.accType = 2;
																				relay1.accName = Arrays.copyOf(controller.doorInfo.relay1Name.getBytes(), 32);
																				relay1.accId = Arrays.copyOf("1".getBytes(), 11);
																				DeviceItem relay3 = new DeviceItem();
																				relay3.enabled = true;
																				controller.storeStamp(relay3.identify);
																				relay3.buffer = Arrays.copyOf(controller.name.getBytes(), 32);
																				relay3.accType = 2;
																				relay3.accName = Arrays.copyOf(getString(R.string.notify_system_rollershutter_relay3_nickname).getBytes(), 32);
																				relay3.accId = Arrays.copyOf("3".getBytes(), 11);
																				relay3.forceValue = 1;
																				DeviceItem relay4 = new DeviceItem();
																				relay4.enabled = true;
																				controller.storeStamp(relay4.identify);
																				relay4.buffer = Arrays.copyOf(controller.name.getBytes(), 32);
																				relay4.accType = 2;
																				// relayMode 1 selects the alternate relay 4 and
																				// relay 5 labels.
																				if (controller.doorInfo.relayMode == 1) {
																					relay4.accName = Arrays.copyOf(getString(R.string.notify_system_rollershutter_relay4_nickname2).getBytes(), 32);
																				} else {
																					relay4.accName = Arrays.copyOf(getString(R.string.notify_system_rollershutter_relay4_nickname).getBytes(), 32);
																				}
																				relay4.accId = Arrays.copyOf("4".getBytes(), 11);
																				relay4.forceValue = 1;
																				relay5Item = new DeviceItem();
																				relay5Item.enabled = true;
																				controller.storeStamp(relay5Item.identify);
																				relay5Item.buffer = Arrays.copyOf(controller.name.getBytes(), 32);
																				relay5Item.accType = 2;
																				if (controller.doorInfo.relayMode == 1) {
																					relay5Item.accName = Arrays.copyOf(getString(R.string.notify_system_rollershutter_relay5_nickname2).getBytes(), 32);
																				} else {
																					relay5Item.accName = Arrays.copyOf(getString(R.string.notify_system_rollershutter_relay5_nickname).getBytes(), 32);
																				}
																				relay5Item.accId = Arrays.copyOf("5".getBytes(), 11);
																				relay5Item.forceValue = 1;
																				// Code 349 leaves out relay 1.
																				if (controller.deviceTypeCode != 349) {
																					adapter.items.add(relay1);
																				}
																				adapter.items.add(relay3);
																				// When relayMode is below 2, relay 4 is appended
																				// here and relay 5 through addRelay5; otherwise the
																				// rows stop at relay 3. Example: relayMode 2 on code
																				// 324 gives sensor 2, sensor 3, relay 1, relay 3.
																				if (controller.doorInfo.relayMode < 2) {
																					adapter.items.add(relay4);
																					break addRelay5;
																				}
																			}
																			break built;
																		}
																	}
																}
																// Codes 310, 319, 320, 322, 341 and 351 end up here:
																// the accessory table first, then the wireless
																// outputs.
																if (!disabled) {
																	for (NetMessage.AccessoryInfo sensor : sensorList) {
																		if (sensor != null) {
																			// A type-7 accessory in mode 3 becomes four rows
																			// that share its name and id, with forceValue 2, 3,
																			// 4 and 5. getView labels them remote mode 1 to 4.
																			if (sensor.type == 7 && sensor.mode == 3) {
																				DeviceItem first = new DeviceItem();
																				first.enabled = false;
																				controller.storeStamp(first.identify);
																				first.buffer = Arrays.copyOf(controller.name.getBytes(), 32);
																				first.accType = sensor.type;
																				// The name passes through bytesToString and back to
																				// bytes before padding, whereas the single-row
																				// branch copies sensor.name directly.
																				first.accName = Arrays.copyOf(NetworkUtils.bytesToString(sensor.name).getBytes(), 32);
																				first.accId = Arrays.copyOf(sensor.id, 11);
																				first.forceValue = 2;
																				DeviceItem second = new DeviceItem();
																				second.enabled = false;
																				controller.storeStamp(second.identify);
																				second.buffer = Arrays.copyOf(controller.name.getBytes(), 32);
																				second.accType = sensor.type;
																				second.accName = Arrays.copyOf(NetworkUtils.bytesToString(sensor.name).getBytes(), 32);
																				second.accId = Arrays.copyOf(sensor.id, 11);
																				second.forceValue = 3;
																				DeviceItem third = new DeviceItem();
																				third.enabled = false;
																				controller.storeStamp(third.identify);
																				third.buffer = Arrays.copyOf(controller.name.getBytes(), 32);
																				third.accType = sensor.type;
																				third.accName = Arrays.copyOf(NetworkUtils.bytesToString(sensor.name).getBytes(), 32);
																				third.accId = Arrays.copyOf(sensor.id, 11);
																				third.forceValue = 4;
																				DeviceItem fourth = new DeviceItem();
																				fourth.enabled = false;
																				controller.storeStamp(fourth.identify);
																				fourth.buffer = Arrays.copyOf(controller.name.getBytes(), 32);
																				fourth.accType = sensor.type;
																				fourth.accName = Arrays.copyOf(NetworkUtils.bytesToString(sensor.name).getBytes(), 32);
																				fourth.accId = Arrays.copyOf(sensor.id, 11);
																				fourth.forceValue = 5;
																				adapter.items.add(first);
																				adapter.items.add(second);
																				adapter.items.add(third);
																				adapter.items.add(fourth);
																			} else {
																				// Any other accessory, of any type, becomes one row.
																				DeviceItem item = new DeviceItem();
																				item.enabled = false;
																				controller.storeStamp(item.identify);
																				item.buffer = Arrays.copyOf(controller.name.getBytes(), 32);
																				item.accType = sensor.type;
																				item.accName = Arrays.copyOf(sensor.name, 32);
																				item.accId = Arrays.copyOf(sensor.id, 11);
																				adapter.items.add(item);
																			}
																		}
																	}
																}
																if (!noRelay) {
																	// Outputs always come from the wireless record here.
																	for (NetMessage.AddCamAccount output : controller.wirelessBoxInfo.camAccounts) {
																		if (output != null) {
																			String id = NetworkUtils.bytesToString(output.id);
																			// Id "2" is always skipped, and for code 351 id "1"
																			// is skipped too. Example: ids "1", "2" and "3" give
																			// rows 1 and 3 on code 310, but only row 3 on code
																			// 351.
																			if (!id.equals("2") && (controller.deviceTypeCode != 351
																					|| !id.equals("1") && !id.equals("2"))) {
																				DeviceItem item = new DeviceItem();
																				item.enabled = true;
																				controller.storeStamp(item.identify);
																				item.buffer = Arrays.copyOf(controller.name.getBytes(), 32);
																				item.accType = output.type;
																				item.accName = Arrays.copyOf(output.name, 32);
																				item.accId = Arrays.copyOf(output.id, 11);
																				adapter.items.add(item);
																			}
																		}
																	}
																}
																break built;
															}
														}
														// Codes 305, 335, 338 and 342 end up here: sensor 3,
														// then relay 3, with relays 4 and 5 held back.
														if (!disabled) {
															DeviceItem item = new DeviceItem();
															item.enabled = false;
															controller.storeStamp(item.identify);
															item.buffer = Arrays.copyOf(controller.name.getBytes(), 32);
															item.accType = 1;
															item.accName = Arrays.copyOf(getString(R.string.notify_system_rollershutter_sensor3_nickname).getBytes(), 32);
															item.accId = Arrays.copyOf("3".getBytes(), 11);
															adapter.items.add(item);
														}
														if (!noRelay) {
															DeviceItem relay3 = new DeviceItem();
															relay3.enabled = true;
															controller.storeStamp(relay3.identify);
															relay3.buffer = Arrays.copyOf(controller.name.getBytes(), 32);
															relay3.accType = 2;
															relay3.accName = Arrays.copyOf(getString(R.string.notify_system_rollershutter_relay3_nickname).getBytes(), 32);
															relay3.accId = Arrays.copyOf("3".getBytes(), 11);
															relay3.forceValue = 1;
															secondLastItem = new DeviceItem();
															secondLastItem.enabled = true;
															controller.storeStamp(secondLastItem.identify);
															secondLastItem.buffer = Arrays.copyOf(controller.name.getBytes(), 32);
															secondLastItem.accType = 2;
															if (controller.doorInfo.relayMode == 1) {
																secondLastItem.accName = Arrays.copyOf(getString(R.string.notify_system_rollershutter_relay4_nickname2).getBytes(), 32);
															} else {
																secondLastItem.accName = Arrays.copyOf(getString(R.string.notify_system_rollershutter_relay4_nickname).getBytes(), 32);
															}
															secondLastItem.accId = Arrays.copyOf("4".getBytes(), 11);
															secondLastItem.forceValue = 1;
															lastItem = new DeviceItem();
															lastItem.enabled = true;
															controller.storeStamp(lastItem.identify);
															lastItem.buffer = Arrays.copyOf(controller.name.getBytes(), 32);
															lastItem.accType = 2;
															if (controller.doorInfo.relayMode == 1) {
																lastItem.accName = Arrays.copyOf(getString(R.string.notify_system_rollershutter_relay5_nickname2).getBytes(), 32);
															} else {
																lastItem.accName = Arrays.copyOf(getString(R.string.notify_system_rollershutter_relay5_nickname).getBytes(), 32);
															}
															lastItem.accId = Arrays.copyOf("5".getBytes(), 11);
															lastItem.forceValue = 1;
															adapter.items.add(relay3);
															// When relayMode is below 2, relay 4 and relay 5 are
															// appended through addLastTwo; otherwise only relay
															// 3 is listed.
															if (controller.doorInfo.relayMode < 2) {
																break addLastTwo;
															}
														}
														break built;
													}
												}
												// Codes 17, 302, 337 and 350 end up here: fixed door
												// sensors, then accessories, relays and outputs from
												// doorInfo.
												if (!disabled) {
													if (controller.deviceTypeCode == 17 || controller.deviceTypeCode == 302 || controller.deviceTypeCode == 337 || controller.deviceTypeCode == 350) {
														DeviceItem first = new DeviceItem();
														first.enabled = false;
														controller.storeStamp(first.identify);
														first.buffer = Arrays.copyOf(controller.name.getBytes(), 32);
														first.accType = 1;
														first.accName = Arrays.copyOf(controller.doorInfo.sensor1Name.getBytes(), 32);
														first.accId = Arrays.copyOf("1".getBytes(), 11);
														DeviceItem second = new DeviceItem();
														second.enabled = false;
														controller.storeStamp(second.identify);
														second.buffer = Arrays.copyOf(controller.name.getBytes(), 32);
														second.accType = 1;
														// Code 350 labels sensor 2 from resources instead of
														// from the door record.
														if (controller.deviceTypeCode == 350) {
															second.accName = Arrays.copyOf(getString(R.string.notify_system_rollershutter_sensor2_nickname).getBytes(), 32);
														} else {
															second.accName = Arrays.copyOf(controller.doorInfo.sensor2Name.getBytes(), 32);
														}
														second.accId = Arrays.copyOf("2".getBytes(), 11);
														DeviceItem third = new DeviceItem();
														third.enabled = false;
														controller.storeStamp(third.identify);
														third.buffer = Arrays.copyOf(controller.name.getBytes(), 32);
														third.accType = 1;
														third.accName = Arrays.copyOf(getString(R.string.notify_system_rollershutter_sensor3_nickname).getBytes(), 32);
														third.accId = Arrays.copyOf("3".getBytes(), 11);
														adapter.items.add(first);
														adapter.items.add(second);
														adapter.items.add(third);
													}
													// Codes 337 and 350 also list every door accessory,
													// with no type filter.
													if (controller.deviceTypeCode == 337 || controller.deviceTypeCode == 350) {
														for (NetMessage.AccessoryInfo sensor : controller.doorInfo.accessories) {
															if (sensor != null) {
																DeviceItem item = new DeviceItem();
																item.enabled = false;
																controller.storeStamp(item.identify);
																item.buffer = Arrays.copyOf(controller.name.getBytes(), 32);
																item.accType = sensor.type;
																item.accName = Arrays.copyOf(sensor.name, 32);
																item.accId = Arrays.copyOf(sensor.id, 11);
																adapter.items.add(item);
															}
														}
													}
												}
												if (!noRelay) {
													DeviceItem relay1 = new DeviceItem();
													relay1.enabled = true;
													controller.storeStamp(relay1.identify);
													relay1.buffer = Arrays.copyOf(controller.name.getBytes(), 32);
													relay1.accType = 2;
													relay1.accName = Arrays.copyOf(controller.doorInfo.relay1Name.getBytes(), 32);
													relay1.accId = Arrays.copyOf("1".getBytes(), 11);
													DeviceItem relay2 = new DeviceItem();
													relay2.enabled = true;
													controller.storeStamp(relay2.identify);
													relay2.buffer = Arrays.copyOf(controller.name.getBytes(), 32);
													relay2.accType = 2;
													relay2.accName = Arrays.copyOf(controller.doorInfo.relay2Name.getBytes(), 32);
													relay2.accId = Arrays.copyOf("2".getBytes(), 11);
													DeviceItem relay3 = new DeviceItem();
													relay3.enabled = true;
													controller.storeStamp(relay3.identify);
													relay3.buffer = Arrays.copyOf(controller.name.getBytes(), 32);
													relay3.accType = 2;
													relay3.accName = Arrays.copyOf(getString(R.string.notify_system_rollershutter_relay3_nickname).getBytes(), 32);
													relay3.accId = Arrays.copyOf("3".getBytes(), 11);
													relay3.forceValue = 1;
													DeviceItem relay4 = new DeviceItem();
													relay4.enabled = true;
													controller.storeStamp(relay4.identify);
													relay4.buffer = Arrays.copyOf(controller.name.getBytes(), 32);
													relay4.accType = 2;
													if (controller.doorInfo.relayMode == 1) {
														relay4.accName = Arrays.copyOf(getString(R.string.notify_system_rollershutter_relay4_nickname2).getBytes(), 32);
													} else {
														relay4.accName = Arrays.copyOf(getString(R.string.notify_system_rollershutter_relay4_nickname).getBytes(), 32);
													}
													relay4.accId = Arrays.copyOf("4".getBytes(), 11);
													relay4.forceValue = 1;
													DeviceItem relay5 = new DeviceItem();
													relay5.enabled = true;
													controller.storeStamp(relay5.identify);
													relay5.buffer = Arrays.copyOf(controller.name.getBytes(), 32);
													relay5.accType = 2;
													if (controller.doorInfo.relayMode == 1) {
														relay5.accName = Arrays.copyOf(getString(R.string.notify_system_rollershutter_relay5_nickname2).getBytes(), 32);
													} else {
														relay5.accName = Arrays.copyOf(getString(R.string.notify_system_rollershutter_relay5_nickname).getBytes(), 32);
													}
													relay5.accId = Arrays.copyOf("5".getBytes(), 11);
													relay5.forceValue = 1;
													// Code 350 leaves out relays 1 and 2.
													if (controller.deviceTypeCode != 350) {
														adapter.items.add(relay1);
														adapter.items.add(relay2);
													}
													adapter.items.add(relay3);
													if (controller.doorInfo.relayMode < 2) {
														adapter.items.add(relay4);
														adapter.items.add(relay5);
													}
													// Codes 337 and 350 finish with every door output,
													// with no id filter.
													if (controller.deviceTypeCode == 337 || controller.deviceTypeCode == 350) {
														for (NetMessage.AddCamAccount output : controller.doorInfo.camAccounts) {
															if (output != null) {
																DeviceItem item = new DeviceItem();
																item.enabled = true;
																controller.storeStamp(item.identify);
																item.buffer = Arrays.copyOf(controller.name.getBytes(), 32);
																item.accType = output.type;
																item.accName = Arrays.copyOf(output.name, 32);
																item.accId = Arrays.copyOf(output.id, 11);
																adapter.items.add(item);
															}
														}
													}
												}
												break built;
											}
											// iotType 11: accessory types 3, 4, 9, 13 and 14, plus
											// type 1 for every accepted code except 319.
											case 11: {
												short code = controller.deviceTypeCode;
												if (code != 310 && code != 322 && code != 341) {
													if (code == 319) {
														if (!disabled) {
															for (NetMessage.AccessoryInfo sensor : sensorList) {
																if (sensor != null) {
																	byte type = sensor.type;
																	// Code 319 takes types 3, 4, 9, 13 and 14 only.
																	if (type == 3 || type == 9 || type == 4 || type == 13
																			|| type == 14) {
																		DeviceItem item = new DeviceItem();
																		item.enabled = false;
																		controller.storeStamp(item.identify);
																		item.buffer = Arrays.copyOf(controller.name.getBytes(), 32);
																		item.accType = sensor.type;
																		item.accName = Arrays.copyOf(sensor.name, 32);
																		item.accId = Arrays.copyOf(sensor.id, 11);
																		adapter.items.add(item);
																	}
																}
															}
														}
														break built;
													}
													// Codes outside both lists build nothing.
													if (code != 320 && code != 336 && code != 337 && code != 350
															&& code != 351) {
														break built;
													}
												}
												if (!disabled) {
													for (NetMessage.AccessoryInfo sensor : sensorList) {
														if (sensor != null) {
															byte type = sensor.type;
															if (type == 3 || type == 1 || type == 9 || type == 4
																	|| type == 13 || type == 14) {
																// Code 351 again drops ids "1" and "2".
																if (controller.deviceTypeCode == 351) {
																	String id = NetworkUtils.bytesToString(sensor.id);
																	if (id.equals("1") || id.equals("2")) {
																		continue;
																	}
																}
																DeviceItem item = new DeviceItem();
																item.enabled = false;
																controller.storeStamp(item.identify);
																item.buffer = Arrays.copyOf(controller.name.getBytes(), 32);
																item.accType = sensor.type;
																item.accName = Arrays.copyOf(sensor.name, 32);
																item.accId = Arrays.copyOf(sensor.id, 11);
																adapter.items.add(item);
															}
														}
													}
												}
												// Leaves the iotType switch, which is followed by
												// the break to built.
												break;
											}
											// Unknown iotType: returns without notifying the
											// adapter, so the list is left as it was.
											default:
												return;
											}
											break built;
										}
										// Held for the addLastThree tail, ahead of secondLastItem
										// and lastItem.
										DeviceItem thirdLastItem;
										// Leaving this block appends thirdLastItem and then breaks
										// to addLastTwo, so three held relays come out in order.
										addLastThree: {
											// Appended when a case leaves the second switch with a
											// plain break; relay5Item follows it.
											DeviceItem relay4Item;
											// Second switch: mostly relay and output rows, chosen
											// by iotType and then by deviceTypeCode.
											switch (iotType) {
											case 1:
											case 2:
											case 3:
											// iotType 1 to 4: each relay or output row gets
											// forceValue 1 for iotType 1 or 3, and 0 for iotType 2
											// or 4.
											case 4: {
												short code = controller.deviceTypeCode;
												// The singleOn tail sets singleItem.forceValue to 1
												// and the singleOff tail sets it to 0; both then
												// leave through addSingle.
												singleOn: {
													singleOff: {
														if (code != 301) {
															// The pairOn tail sets pairSecond.forceValue to 1
															// and the pairOff tail sets it to 0. pairFirst's
															// value is set before the jump.
															pairOn: {
																pairOff: {
																	relayPair: {
																		if (code != 302) {
																			if (code != 307) {
																				firstRelay: {
																					if (code != 308) {
																						outputLoop: {
																							// Codes 310, 320, 322, 341 and 351 take the
																							// wireless-output loop.
																							if (code != 310 && code != 320 && code != 322) {
																								// Code 324 uses the single door relay.
																								if (code == 324) {
																									break firstRelay;
																								}
																								if (code != 351) {
																									if (code != 328) {
																										// Code 329: relay 1 from extInfo only.
																										if (code == 329) {
																											if (!noRelay) {
																												singleItem = new DeviceItem();
																												singleItem.enabled = true;
																												controller.storeStamp(singleItem.identify);
																												singleItem.buffer = Arrays.copyOf(controller.name.getBytes(), 32);
																												singleItem.accType = 2;
																												singleItem.accName = Arrays.copyOf(controller.extInfo.relay1Name.getBytes(), 32);
																												singleItem.accId = Arrays.copyOf("1".getBytes(), 11);
																												// Example: iotType 3 jumps to singleOn for
																												// forceValue 1; iotType 4 falls to singleOff for 0.
																												if (iotType != 1 && iotType != 3) {
																													break singleOff;
																												}
																												break singleOn;
																											}
																											break built;
																										}
																										if (code == 336) {
																											break firstRelay;
																										}
																										if (code == 337) {
																											break relayPair;
																										}
																										if (code == 346 || code == 347) {
																											if (!noRelay) {
																												singleItem = new DeviceItem();
																												singleItem.enabled = true;
																												controller.storeStamp(singleItem.identify);
																												singleItem.buffer = Arrays.copyOf(controller.name.getBytes(), 32);
																												singleItem.accType = 2;
																												singleItem.accName = Arrays.copyOf(controller.calibration.relay3Name.getBytes(), 32);
																												singleItem.accId = Arrays.copyOf("3".getBytes(), 11);
																												if (iotType != 1 && iotType != 3) {
																													break singleOff;
																												}
																												break singleOn;
																											}
																											break built;
																										}
																										// Case 339 leaves only this switch and takes the 328
																										// pair below; other unlisted codes build nothing.
																										switch (code) {
																										case 339:
																											break;
																										// Code 340: relays 3, 4 and 5 from calibration,
																										// appended through addLastThree.
																										case 340:
																											if (!noRelay) {
																												thirdLastItem = new DeviceItem();
																												thirdLastItem.enabled = true;
																												controller.storeStamp(thirdLastItem.identify);
																												thirdLastItem.buffer = Arrays.copyOf(controller.name.getBytes(), 32);
																												thirdLastItem.accType = 2;
																												thirdLastItem.accName = Arrays.copyOf(controller.calibration.relay3Name.getBytes(), 32);
																												thirdLastItem.accId = Arrays.copyOf("3".getBytes(), 11);
																												if (iotType != 1 && iotType != 3) {
																													thirdLastItem.forceValue = 0;
																												} else {
																													thirdLastItem.forceValue = 1;
																												}
																												secondLastItem = new DeviceItem();
																												secondLastItem.enabled = true;
																												controller.storeStamp(secondLastItem.identify);
																												secondLastItem.buffer = Arrays.copyOf(controller.name.getBytes(), 32);
																												secondLastItem.accType = 2;
																												secondLastItem.accName = Arrays.copyOf(controller.calibration.relay4Name.getBytes(), 32);
																												secondLastItem.accId = Arrays.copyOf("4".getBytes(), 11);
																												if (iotType != 1 && iotType != 3) {
																													secondLastItem.forceValue = 0;
																												} else {
																													secondLastItem.forceValue = 1;
																												}
																												lastItem = new DeviceItem();
																												lastItem.enabled = true;
																												controller.storeStamp(lastItem.identify);
																												lastItem.buffer = Arrays.copyOf(controller.name.getBytes(), 32);
																												lastItem.accType = 2;
																												lastItem.accName = Arrays.copyOf(controller.calibration.relay5Name.getBytes(), 32);
																												lastItem.accId = Arrays.copyOf("5".getBytes(), 11);
																												if (iotType != 1 && iotType != 3) {
																													lastItem.forceValue = 0;
																													break addLastThree;
																												}
																												lastItem.forceValue = 1;
																												break addLastThree;
																											}
																											break built;
																										case 341:
																											break outputLoop;
																										default:
																											break built;
																										}
																									}
																									// Codes 328 and 339: relays 1 and 2 from extInfo.
																									if (!noRelay) {
																										pairFirst = new DeviceItem();
																										pairFirst.enabled = true;
																										controller.storeStamp(pairFirst.identify);
																										pairFirst.buffer = Arrays.copyOf(controller.name.getBytes(), 32);
																										pairFirst.accType = 2;
																										pairFirst.accName = Arrays.copyOf(controller.extInfo.relay1Name.getBytes(), 32);
																										pairFirst.accId = Arrays.copyOf("1".getBytes(), 11);
																										if (iotType != 1 && iotType != 3) {
																											pairFirst.forceValue = 0;
																										} else {
																											pairFirst.forceValue = 1;
																										}
																										pairSecond = new DeviceItem();
																										pairSecond.enabled = true;
																										controller.storeStamp(pairSecond.identify);
																										pairSecond.buffer = Arrays.copyOf(controller.name.getBytes(), 32);
																										pairSecond.accType = 2;
																										pairSecond.accName = Arrays.copyOf(controller.extInfo.relay2Name.getBytes(), 32);
																										pairSecond.accId = Arrays.copyOf("2".getBytes(), 11);
																										if (iotType != 1 && iotType != 3) {
																											break pairOff;
																										}
																										break pairOn;
																									}
																									break built;
																								}
																							}
																						}
																						// Wireless outputs with id "3", "4" or "5" only.
																						if (!noRelay) {
																							for (NetMessage.AddCamAccount output : controller.wirelessBoxInfo.camAccounts) {
																								if (output != null) {
																									String id = NetworkUtils.bytesToString(output.id);
																									if (id.equals("3") || id.equals("4") || id.equals("5")) {
																										DeviceItem item = new DeviceItem();
																										item.enabled = true;
																										controller.storeStamp(item.identify);
																										item.buffer = Arrays.copyOf(controller.name.getBytes(), 32);
																										item.accType = output.type;
																										item.accName = Arrays.copyOf(output.name, 32);
																										item.accId = Arrays.copyOf(output.id, 11);
																										if (iotType != 1 && iotType != 3) {
																											item.forceValue = 0;
																										} else {
																											item.forceValue = 1;
																										}
																										adapter.items.add(item);
																									}
																								}
																							}
																						}
																						break built;
																					}
																				}
																				// Codes 308, 324 and 336: relay 1 from the door
																				// record.
																				if (!noRelay) {
																					singleItem = new DeviceItem();
																					singleItem.enabled = true;
																					controller.storeStamp(singleItem.identify);
																					singleItem.buffer = Arrays.copyOf(controller.name.getBytes(), 32);
																					singleItem.accType = 2;
																					singleItem.accName = Arrays.copyOf(controller.doorInfo.relay1Name.getBytes(), 32);
																					singleItem.accId = Arrays.copyOf("1".getBytes(), 11);
																					if (iotType != 1 && iotType != 3) {
																						break singleOff;
																					}
																					break singleOn;
																				}
																				break built;
																			}
																			// Code 307: relays 1 to 5 from calibration, appended
																			// through addFive.
																			if (!noRelay) {
																				firstItem = new DeviceItem();
																				firstItem.enabled = true;
																				controller.storeStamp(firstItem.identify);
																				firstItem.buffer = Arrays.copyOf(controller.name.getBytes(), 32);
																				firstItem.accType = 2;
																				firstItem.accName = Arrays.copyOf(controller.calibration.relay1Name.getBytes(), 32);
																				firstItem.accId = Arrays.copyOf("1".getBytes(), 11);
																				if (iotType != 1 && iotType != 3) {
																					firstItem.forceValue = 0;
																				} else {
																					firstItem.forceValue = 1;
																				}
																				secondItem = new DeviceItem();
																				secondItem.enabled = true;
																				controller.storeStamp(secondItem.identify);
																				secondItem.buffer = Arrays.copyOf(controller.name.getBytes(), 32);
																				secondItem.accType = 2;
																				secondItem.accName = Arrays.copyOf(controller.calibration.relay2Name.getBytes(), 32);
																				secondItem.accId = Arrays.copyOf("2".getBytes(), 11);
																				if (iotType != 1 && iotType != 3) {
																					secondItem.forceValue = 0;
																				} else {
																					secondItem.forceValue = 1;
																				}
																				thirdItem = new DeviceItem();
																				thirdItem.enabled = true;
																				controller.storeStamp(thirdItem.identify);
																				thirdItem.buffer = Arrays.copyOf(controller.name.getBytes(), 32);
																				thirdItem.accType = 2;
																				thirdItem.accName = Arrays.copyOf(controller.calibration.relay3Name.getBytes(), 32);
																				thirdItem.accId = Arrays.copyOf("3".getBytes(), 11);
																				if (iotType != 1 && iotType != 3) {
																					thirdItem.forceValue = 0;
																				} else {
																					thirdItem.forceValue = 1;
																				}
																				fourthItem = new DeviceItem();
																				fourthItem.enabled = true;
																				controller.storeStamp(fourthItem.identify);
																				fourthItem.buffer = Arrays.copyOf(controller.name.getBytes(), 32);
																				fourthItem.accType = 2;
																				fourthItem.accName = Arrays.copyOf(controller.calibration.relay4Name.getBytes(), 32);
																				fourthItem.accId = Arrays.copyOf("4".getBytes(), 11);
																				if (iotType != 1 && iotType != 3) {
																					fourthItem.forceValue = 0;
																				} else {
																					fourthItem.forceValue = 1;
																				}
																				fifthItem = new DeviceItem();
																				fifthItem.enabled = true;
																				controller.storeStamp(fifthItem.identify);
																				fifthItem.buffer = Arrays.copyOf(controller.name.getBytes(), 32);
																				fifthItem.accType = 2;
																				fifthItem.accName = Arrays.copyOf(controller.calibration.relay5Name.getBytes(), 32);
																				fifthItem.accId = Arrays.copyOf("5".getBytes(), 11);
																				if (iotType != 1 && iotType != 3) {
																					fifthItem.forceValue = 0;
																					break addFive;
																				}
																				fifthItem.forceValue = 1;
																				break addFive;
																			}
																			break built;
																		}
																	}
																	// Codes 302 and 337: relays 1 and 2 from the door
																	// record.
																	if (noRelay) {
																		break built;
																	}
																	pairFirst = new DeviceItem();
																	pairFirst.enabled = true;
																	controller.storeStamp(pairFirst.identify);
																	pairFirst.buffer = Arrays.copyOf(controller.name.getBytes(), 32);
																	pairFirst.accType = 2;
																	pairFirst.accName = Arrays.copyOf(controller.doorInfo.relay1Name.getBytes(), 32);
																	pairFirst.accId = Arrays.copyOf("1".getBytes(), 11);
																	if (iotType != 1 && iotType != 3) {
																		pairFirst.forceValue = 0;
																	} else {
																		pairFirst.forceValue = 1;
																	}
																	pairSecond = new DeviceItem();
																	pairSecond.enabled = true;
																	controller.storeStamp(pairSecond.identify);
																	pairSecond.buffer = Arrays.copyOf(controller.name.getBytes(), 32);
																	pairSecond.accType = 2;
																	pairSecond.accName = Arrays.copyOf(controller.doorInfo.relay2Name.getBytes(), 32);
																	pairSecond.accId = Arrays.copyOf("2".getBytes(), 11);
																	if (iotType == 1 || iotType == 3) {
																		break pairOn;
																	}
																}
																pairSecond.forceValue = 0;
																break addPair;
															}
															pairSecond.forceValue = 1;
															break addPair;
														}
														// Code 301: the auxiliary switch relay.
														if (noRelay) {
															break built;
														}
														singleItem = new DeviceItem();
														singleItem.enabled = true;
														controller.storeStamp(singleItem.identify);
														singleItem.buffer = Arrays.copyOf(controller.name.getBytes(), 32);
														singleItem.accType = 2;
														singleItem.accName = Arrays.copyOf(controller.auxiliaryInfo.switchName.getBytes(), 32);
														singleItem.accId = Arrays.copyOf("1".getBytes(), 11);
														if (iotType == 1 || iotType == 3) {
															break singleOn;
														}
													}
													singleItem.forceValue = 0;
													break addSingle;
												}
												singleItem.forceValue = 1;
												break addSingle;
											}
											// iotType 5 and 6 follow the iotType 1 to 4 routing
											// with no forceValue set. The differences: 319 lists
											// wireless output 1, 324 builds nothing, and the
											// output loop also accepts id "1".
											case 5:
											case 6: {
												short code = controller.deviceTypeCode;
												if (code != 301) {
													relayPair: {
														if (code != 302) {
															if (code != 307) {
																firstRelay: {
																	if (code != 308) {
																		outputLoop: {
																			if (code != 310 && code != 322 && code != 351) {
																				if (code == 319) {
																					if (!noRelay) {
																						for (NetMessage.AddCamAccount output : controller.wirelessBoxInfo.camAccounts) {
																							// Only the output whose id text is "1".
																							if (output != null && NetworkUtils.bytesToString(output.id).equals("1")) {
																								DeviceItem item = new DeviceItem();
																								item.enabled = true;
																								controller.storeStamp(item.identify);
																								item.buffer = Arrays.copyOf(controller.name.getBytes(), 32);
																								item.accType = output.type;
																								item.accName = Arrays.copyOf(output.name, 32);
																								item.accId = Arrays.copyOf(output.id, 11);
																								adapter.items.add(item);
																							}
																						}
																					}
																					break built;
																				}
																				if (code != 320) {
																					if (code != 328) {
																						if (code == 329) {
																							if (!noRelay) {
																								singleItem = new DeviceItem();
																								singleItem.enabled = true;
																								controller.storeStamp(singleItem.identify);
																								singleItem.buffer = Arrays.copyOf(controller.name.getBytes(), 32);
																								singleItem.accType = 2;
																								singleItem.accName = Arrays.copyOf(controller.extInfo.relay1Name.getBytes(), 32);
																								singleItem.accId = Arrays.copyOf("1".getBytes(), 11);
																								break addSingle;
																							}
																							break built;
																						}
																						if (code == 336) {
																							break firstRelay;
																						}
																						if (code == 337) {
																							break relayPair;
																						}
																						if (code == 346 || code == 347) {
																							if (!noRelay) {
																								singleItem = new DeviceItem();
																								singleItem.enabled = true;
																								controller.storeStamp(singleItem.identify);
																								singleItem.buffer = Arrays.copyOf(controller.name.getBytes(), 32);
																								singleItem.accType = 2;
																								singleItem.accName = Arrays.copyOf(controller.calibration.relay3Name.getBytes(), 32);
																								singleItem.accId = Arrays.copyOf("3".getBytes(), 11);
																								break addSingle;
																							}
																							break built;
																						}
																						switch (code) {
																						case 339:
																							break;
																						case 340:
																							if (!noRelay) {
																								thirdLastItem = new DeviceItem();
																								thirdLastItem.enabled = true;
																								controller.storeStamp(thirdLastItem.identify);
																								thirdLastItem.buffer = Arrays.copyOf(controller.name.getBytes(), 32);
																								thirdLastItem.accType = 2;
																								thirdLastItem.accName = Arrays.copyOf(controller.calibration.relay3Name.getBytes(), 32);
																								thirdLastItem.accId = Arrays.copyOf("3".getBytes(), 11);
																								secondLastItem = new DeviceItem();
																								secondLastItem.enabled = true;
																								controller.storeStamp(secondLastItem.identify);
																								secondLastItem.buffer = Arrays.copyOf(controller.name.getBytes(), 32);
																								secondLastItem.accType = 2;
																								secondLastItem.accName = Arrays.copyOf(controller.calibration.relay4Name.getBytes(), 32);
																								secondLastItem.accId = Arrays.copyOf("4".getBytes(), 11);
																								lastItem = new DeviceItem();
																								lastItem.enabled = true;
																								controller.storeStamp(lastItem.identify);
																								lastItem.buffer = Arrays.copyOf(controller.name.getBytes(), 32);
																								lastItem.accType = 2;
																								lastItem.accName = Arrays.copyOf(controller.calibration.relay5Name.getBytes(), 32);
																								lastItem.accId = Arrays.copyOf("5".getBytes(), 11);
																								break addLastThree;
																							}
																							break built;
																						case 341:
																							break outputLoop;
																						default:
																							break built;
																						}
																					}
																					if (!noRelay) {
																						pairFirst = new DeviceItem();
																						pairFirst.enabled = true;
																						controller.storeStamp(pairFirst.identify);
																						pairFirst.buffer = Arrays.copyOf(controller.name.getBytes(), 32);
																						pairFirst.accType = 2;
																						pairFirst.accName = Arrays.copyOf(controller.extInfo.relay1Name.getBytes(), 32);
																						pairFirst.accId = Arrays.copyOf("1".getBytes(), 11);
																						pairSecond = new DeviceItem();
																						pairSecond.enabled = true;
																						controller.storeStamp(pairSecond.identify);
																						pairSecond.buffer = Arrays.copyOf(controller.name.getBytes(), 32);
																						pairSecond.accType = 2;
																						pairSecond.accName = Arrays.copyOf(controller.extInfo.relay2Name.getBytes(), 32);
																						pairSecond.accId = Arrays.copyOf("2".getBytes(), 11);
																						break addPair;
																					}
																					break built;
																				}
																			}
																		}
																		if (!noRelay) {
																			for (NetMessage.AddCamAccount output : controller.wirelessBoxInfo.camAccounts) {
																				if (output != null) {
																					String id = NetworkUtils.bytesToString(output.id);
																					// Ids "1", "3", "4" and "5" are kept, but code 351
																					// drops "1". Example: ids "1" and "3" give both rows
																					// on 310 and only row 3 on 351.
																					if ((id.equals("1") || id.equals("3")
																							|| id.equals("4") || id.equals("5")) && (controller.deviceTypeCode != 351
																							|| !id.equals("1") && !id.equals("2"))) {
																						DeviceItem item = new DeviceItem();
																						item.enabled = true;
																						controller.storeStamp(item.identify);
																						item.buffer = Arrays.copyOf(controller.name.getBytes(), 32);
																						item.accType = output.type;
																						item.accName = Arrays.copyOf(output.name, 32);
																						item.accId = Arrays.copyOf(output.id, 11);
																						adapter.items.add(item);
																					}
																				}
																			}
																		}
																		break built;
																	}
																}
																// Codes 308 and 336: relay 1 from the door record.
																if (!noRelay) {
																	singleItem = new DeviceItem();
																	singleItem.enabled = true;
																	controller.storeStamp(singleItem.identify);
																	singleItem.buffer = Arrays.copyOf(controller.name.getBytes(), 32);
																	singleItem.accType = 2;
																	singleItem.accName = Arrays.copyOf(controller.doorInfo.relay1Name.getBytes(), 32);
																	singleItem.accId = Arrays.copyOf("1".getBytes(), 11);
																	break addSingle;
																}
																break built;
															}
															if (!noRelay) {
																firstItem = new DeviceItem();
																firstItem.enabled = true;
																controller.storeStamp(firstItem.identify);
																firstItem.buffer = Arrays.copyOf(controller.name.getBytes(), 32);
																firstItem.accType = 2;
																firstItem.accName = Arrays.copyOf(controller.calibration.relay1Name.getBytes(), 32);
																firstItem.accId = Arrays.copyOf("1".getBytes(), 11);
																secondItem = new DeviceItem();
																secondItem.enabled = true;
																controller.storeStamp(secondItem.identify);
																secondItem.buffer = Arrays.copyOf(controller.name.getBytes(), 32);
																secondItem.accType = 2;
																secondItem.accName = Arrays.copyOf(controller.calibration.relay2Name.getBytes(), 32);
																secondItem.accId = Arrays.copyOf("2".getBytes(), 11);
																thirdItem = new DeviceItem();
																thirdItem.enabled = true;
																controller.storeStamp(thirdItem.identify);
																thirdItem.buffer = Arrays.copyOf(controller.name.getBytes(), 32);
																thirdItem.accType = 2;
																thirdItem.accName = Arrays.copyOf(controller.calibration.relay3Name.getBytes(), 32);
																thirdItem.accId = Arrays.copyOf("3".getBytes(), 11);
																fourthItem = new DeviceItem();
																fourthItem.enabled = true;
																controller.storeStamp(fourthItem.identify);
																fourthItem.buffer = Arrays.copyOf(controller.name.getBytes(), 32);
																fourthItem.accType = 2;
																fourthItem.accName = Arrays.copyOf(controller.calibration.relay4Name.getBytes(), 32);
																fourthItem.accId = Arrays.copyOf("4".getBytes(), 11);
																fifthItem = new DeviceItem();
																fifthItem.enabled = true;
																controller.storeStamp(fifthItem.identify);
																fifthItem.buffer = Arrays.copyOf(controller.name.getBytes(), 32);
																fifthItem.accType = 2;
																fifthItem.accName = Arrays.copyOf(controller.calibration.relay5Name.getBytes(), 32);
																fifthItem.accId = Arrays.copyOf("5".getBytes(), 11);
																break addFive;
															}
															break built;
														}
													}
													// Codes 302 and 337: door relays 1 and 2.
													if (!noRelay) {
														pairFirst = new DeviceItem();
														pairFirst.enabled = true;
														controller.storeStamp(pairFirst.identify);
														pairFirst.buffer = Arrays.copyOf(controller.name.getBytes(), 32);
														pairFirst.accType = 2;
														pairFirst.accName = Arrays.copyOf(controller.doorInfo.relay1Name.getBytes(), 32);
														pairFirst.accId = Arrays.copyOf("1".getBytes(), 11);
														pairSecond = new DeviceItem();
														pairSecond.enabled = true;
														controller.storeStamp(pairSecond.identify);
														pairSecond.buffer = Arrays.copyOf(controller.name.getBytes(), 32);
														pairSecond.accType = 2;
														pairSecond.accName = Arrays.copyOf(controller.doorInfo.relay2Name.getBytes(), 32);
														pairSecond.accId = Arrays.copyOf("2".getBytes(), 11);
														break addPair;
													}
													break built;
												}
												// Code 301: the auxiliary switch relay.
												if (!noRelay) {
													singleItem = new DeviceItem();
													singleItem.enabled = true;
													controller.storeStamp(singleItem.identify);
													singleItem.buffer = Arrays.copyOf(controller.name.getBytes(), 32);
													singleItem.accType = 2;
													singleItem.accName = Arrays.copyOf(controller.auxiliaryInfo.switchName.getBytes(), 32);
													singleItem.accId = Arrays.copyOf("1".getBytes(), 11);
													break addSingle;
												}
												break built;
											}
											// iotType 7 to 9. Codes 302 and 337 end at mainRelays;
											// 305, 335, 338, 342, 349 and 350 at relay3Group; 310,
											// 320, 322, 341 and 351 at outputLoop; 308 and 336 at
											// relayGroup. The other handled codes build their rows
											// where they are tested.
											case 7:
											case 8:
											case 9: {
												short code = controller.deviceTypeCode;
												if (code != 301) {
													mainRelays: {
														if (code != 302) {
															relay3Group: {
																if (code != 305) {
																	outputLoop: {
																		if (code != 310) {
																			// Code 316: the motor relay only.
																			if (code == 316) {
																				if (!noRelay) {
																					singleItem = new DeviceItem();
																					singleItem.enabled = true;
																					controller.storeStamp(singleItem.identify);
																					singleItem.buffer = Arrays.copyOf(controller.name.getBytes(), 32);
																					singleItem.accType = 2;
																					singleItem.accName = Arrays.copyOf(getString(R.string.act_user_motor_config_motorbtn).getBytes(), 32);
																					singleItem.accId = Arrays.copyOf("1".getBytes(), 11);
																					break addSingle;
																				}
																				break built;
																			}
																			if (code != 322) {
																				if (code != 307) {
																					relayGroup: {
																						if (code != 308) {
																							// Code 319 skips to the single wireless output; 320
																							// goes to the output loop.
																							if (code != 319) {
																								if (code != 320) {
																									DeviceItem headItem;
																									DeviceItem nextItem;
																									// Leaving this block appends headItem and nextItem,
																									// then lastItem through addLast.
																									headPlusTwo: {
																										if (code != 328) {
																											if (code == 329) {
																												if (!noRelay) {
																													pairFirst = new DeviceItem();
																													pairFirst.enabled = true;
																													controller.storeStamp(pairFirst.identify);
																													pairFirst.buffer = Arrays.copyOf(controller.name.getBytes(), 32);
																													pairFirst.accType = 2;
																													pairFirst.accName = Arrays.copyOf(controller.extInfo.relay1Name.getBytes(), 32);
																													pairFirst.accId = Arrays.copyOf("1".getBytes(), 11);
																													pairSecond = new DeviceItem();
																													pairSecond.enabled = true;
																													controller.storeStamp(pairSecond.identify);
																													pairSecond.buffer = Arrays.copyOf(controller.name.getBytes(), 32);
																													pairSecond.accType = 2;
																													pairSecond.accName = Arrays.copyOf(getString(R.string.act_user_lockeye_main_lockbtn).getBytes(), 32);
																													pairSecond.accId = Arrays.copyOf("6".getBytes(), 11);
																													break addPair;
																												}
																												break built;
																											}
																											if (code == 346 || code == 347) {
																												if (!noRelay) {
																													singleItem = new DeviceItem();
																													singleItem.enabled = true;
																													controller.storeStamp(singleItem.identify);
																													singleItem.buffer = Arrays.copyOf(controller.name.getBytes(), 32);
																													singleItem.accType = 2;
																													singleItem.accName = Arrays.copyOf(controller.calibration.relay3Name.getBytes(), 32);
																													singleItem.accId = Arrays.copyOf("3".getBytes(), 11);
																													break addSingle;
																												}
																												break built;
																											}
																											// Case 339 leaves only this switch and takes the 328
																											// rows below; 349, 350 and 351 are routed in the
																											// default branch.
																											switch (code) {
																											case 335:
																											case 338:
																											case 342:
																												break relay3Group;
																											case 336:
																												break relayGroup;
																											case 337:
																												break mainRelays;
																											case 339:
																												break;
																											case 340:
																												if (!noRelay) {
																													headItem = new DeviceItem();
																													headItem.enabled = true;
																													controller.storeStamp(headItem.identify);
																													headItem.buffer = Arrays.copyOf(controller.name.getBytes(), 32);
																													headItem.accType = 2;
																													headItem.accName = Arrays.copyOf(controller.calibration.relay3Name.getBytes(), 32);
																													headItem.accId = Arrays.copyOf("3".getBytes(), 11);
																													nextItem = new DeviceItem();
																													nextItem.enabled = true;
																													controller.storeStamp(nextItem.identify);
																													nextItem.buffer = Arrays.copyOf(controller.name.getBytes(), 32);
																													nextItem.accType = 2;
																													nextItem.accName = Arrays.copyOf(controller.calibration.relay4Name.getBytes(), 32);
																													nextItem.accId = Arrays.copyOf("4".getBytes(), 11);
																													lastItem = new DeviceItem();
																													lastItem.enabled = true;
																													controller.storeStamp(lastItem.identify);
																													lastItem.buffer = Arrays.copyOf(controller.name.getBytes(), 32);
																													lastItem.accType = 2;
																													lastItem.accName = Arrays.copyOf(controller.calibration.relay5Name.getBytes(), 32);
																													lastItem.accId = Arrays.copyOf("5".getBytes(), 11);
																													break headPlusTwo;
																												}
																												break built;
																											case 341:
																												break outputLoop;
																											default:
																												switch (code) {
																												case 349:
																												case 350:
																													break relay3Group;
																												case 351:
																													break outputLoop;
																												default:
																													break built;
																												}
																											}
																										}
																										if (noRelay) {
																											break built;
																										}
																										// Codes 328 and 339: relays 1 and 2 from extInfo and
																										// the lock output with id "6", without the sensor
																										// rows the first switch adds.
																										headItem = new DeviceItem();
																										headItem.enabled = true;
																										controller.storeStamp(headItem.identify);
																										headItem.buffer = Arrays.copyOf(controller.name.getBytes(), 32);
																										headItem.accType = 2;
																										headItem.accName = Arrays.copyOf(controller.extInfo.relay1Name.getBytes(), 32);
																										headItem.accId = Arrays.copyOf("1".getBytes(), 11);
																										nextItem = new DeviceItem();
																										nextItem.enabled = true;
																										controller.storeStamp(nextItem.identify);
																										nextItem.buffer = Arrays.copyOf(controller.name.getBytes(), 32);
																										nextItem.accType = 2;
																										nextItem.accName = Arrays.copyOf(controller.extInfo.relay2Name.getBytes(), 32);
																										nextItem.accId = Arrays.copyOf("2".getBytes(), 11);
																										lastItem = new DeviceItem();
																										lastItem.enabled = true;
																										controller.storeStamp(lastItem.identify);
																										lastItem.buffer = Arrays.copyOf(controller.name.getBytes(), 32);
																										lastItem.accType = 2;
																										lastItem.accName = Arrays.copyOf(getString(R.string.act_user_lockeye_main_lockbtn).getBytes(), 32);
																										lastItem.accId = Arrays.copyOf("6".getBytes(), 11);
																									}
																									adapter.items.add(headItem);
																									adapter.items.add(nextItem);
																									break addLast;
																								}
																								break outputLoop;
																							}
																							// Code 319: only wireless output 1.
																							if (!noRelay) {
																								for (NetMessage.AddCamAccount output : controller.wirelessBoxInfo.camAccounts) {
																									if (output != null && NetworkUtils.bytesToString(output.id).equals("1")) {
																										DeviceItem item = new DeviceItem();
																										item.enabled = true;
																										controller.storeStamp(item.identify);
																										item.buffer = Arrays.copyOf(controller.name.getBytes(), 32);
																										item.accType = output.type;
																										item.accName = Arrays.copyOf(output.name, 32);
																										item.accId = Arrays.copyOf(output.id, 11);
																										adapter.items.add(item);
																									}
																								}
																							}
																							break built;
																						}
																					}
																					// Codes 308 and 336: relay 1 and relay 3 now, with
																					// relay 4 and relay 5 held.
																					if (!noRelay) {
																						DeviceItem relay1 = new DeviceItem();
																						relay1.enabled = true;
																						controller.storeStamp(relay1.identify);
																						relay1.buffer = Arrays.copyOf(controller.name.getBytes(), 32);
																						relay1.accType = 2;
																						relay1.accName = Arrays.copyOf(controller.doorInfo.relay1Name.getBytes(), 32);
																						relay1.accId = Arrays.copyOf("1".getBytes(), 11);
																						relay4Item = new DeviceItem();
																						relay4Item.enabled = true;
																						controller.storeStamp(relay4Item.identify);
																						relay4Item.buffer = Arrays.copyOf(controller.name.getBytes(), 32);
																						relay4Item.accType = 2;
																						if (controller.doorInfo.relayMode == 1) {
																							relay4Item.accName = Arrays.copyOf(getString(R.string.notify_system_rollershutter_relay4_nickname2).getBytes(), 32);
																						} else {
																							relay4Item.accName = Arrays.copyOf(getString(R.string.notify_system_rollershutter_relay4_nickname).getBytes(), 32);
																						}
																						relay4Item.accId = Arrays.copyOf("4".getBytes(), 11);
																						relay4Item.forceValue = 1;
																						DeviceItem relay3 = new DeviceItem();
																						relay3.enabled = true;
																						controller.storeStamp(relay3.identify);
																						relay3.buffer = Arrays.copyOf(controller.name.getBytes(), 32);
																						relay3.accType = 2;
																						relay3.accName = Arrays.copyOf(getString(R.string.notify_system_rollershutter_relay3_nickname).getBytes(), 32);
																						relay3.accId = Arrays.copyOf("3".getBytes(), 11);
																						relay3.forceValue = 1;
																						relay5Item = new DeviceItem();
																						relay5Item.enabled = true;
																						controller.storeStamp(relay5Item.identify);
																						relay5Item.buffer = Arrays.copyOf(controller.name.getBytes(), 32);
																						relay5Item.accType = 2;
																						if (controller.doorInfo.relayMode == 1) {
																							relay5Item.accName = Arrays.copyOf(getString(R.string.notify_system_rollershutter_relay5_nickname2).getBytes(), 32);
																						} else {
																							relay5Item.accName = Arrays.copyOf(getString(R.string.notify_system_rollershutter_relay5_nickname).getBytes(), 32);
																						}
																						relay5Item.accId = Arrays.copyOf("5".getBytes(), 11);
																						relay5Item.forceValue = 1;
																						adapter.items.add(relay1);
																						adapter.items.add(relay3);
																						// When relayMode is below 2, a plain break leaves
																						// the iotType switch, and relay4Item then relay5Item
																						// are appended; otherwise the list ends at relay 3.
																						// Example order for relayMode 0: relay 1, relay 3,
																						// relay 4, relay 5.
																						if (controller.doorInfo.relayMode < 2) {
																							break;
																						}
																					}
																					break built;
																				}
																				// Code 307: channels 1 to 4 now, and channel 5
																				// through addFifth.
																				if (!noRelay) {
																					DeviceItem channel1 = new DeviceItem();
																					channel1.enabled = true;
																					controller.storeStamp(channel1.identify);
																					channel1.buffer = Arrays.copyOf(controller.name.getBytes(), 32);
																					channel1.accType = 2;
																					channel1.accName = Arrays.copyOf(controller.calibration.relay1Name.getBytes(), 32);
																					channel1.accId = Arrays.copyOf("1".getBytes(), 11);
																					DeviceItem channel2 = new DeviceItem();
																					channel2.enabled = true;
																					controller.storeStamp(channel2.identify);
																					channel2.buffer = Arrays.copyOf(controller.name.getBytes(), 32);
																					channel2.accType = 2;
																					channel2.accName = Arrays.copyOf(controller.calibration.relay2Name.getBytes(), 32);
																					channel2.accId = Arrays.copyOf("2".getBytes(), 11);
																					DeviceItem channel3 = new DeviceItem();
																					channel3.enabled = true;
																					controller.storeStamp(channel3.identify);
																					channel3.buffer = Arrays.copyOf(controller.name.getBytes(), 32);
																					channel3.accType = 2;
																					channel3.accName = Arrays.copyOf(controller.calibration.relay3Name.getBytes(), 32);
																					channel3.accId = Arrays.copyOf("3".getBytes(), 11);
																					DeviceItem channel4 = new DeviceItem();
																					channel4.enabled = true;
																					controller.storeStamp(channel4.identify);
																					channel4.buffer = Arrays.copyOf(controller.name.getBytes(), 32);
																					channel4.accType = 2;
																					channel4.accName = Arrays.copyOf(controller.calibration.relay4Name.getBytes(), 32);
																					channel4.accId = Arrays.copyOf("4".getBytes(), 11);
																					fifthItem = new DeviceItem();
																					fifthItem.enabled = true;
																					controller.storeStamp(fifthItem.identify);
																					fifthItem.buffer = Arrays.copyOf(controller.name.getBytes(), 32);
																					fifthItem.accType = 2;
																					fifthItem.accName = Arrays.copyOf(controller.calibration.relay5Name.getBytes(), 32);
																					fifthItem.accId = Arrays.copyOf("5".getBytes(), 11);
																					adapter.items.add(channel1);
																					adapter.items.add(channel2);
																					adapter.items.add(channel3);
																					adapter.items.add(channel4);
																					break addFifth;
																				}
																				break built;
																			}
																		}
																	}
																	// Wireless outputs with ids "1", "3", "4" or "5";
																	// code 351 drops "1".
																	if (!noRelay) {
																		for (NetMessage.AddCamAccount output : controller.wirelessBoxInfo.camAccounts) {
																			if (output != null) {
																				String id = NetworkUtils.bytesToString(output.id);
																				if ((id.equals("1") || id.equals("3")
																						|| id.equals("4") || id.equals("5")) && (controller.deviceTypeCode != 351
																						|| !id.equals("1") && !id.equals("2"))) {
																					DeviceItem item = new DeviceItem();
																					item.enabled = true;
																					controller.storeStamp(item.identify);
																					item.buffer = Arrays.copyOf(controller.name.getBytes(), 32);
																					item.accType = output.type;
																					item.accName = Arrays.copyOf(output.name, 32);
																					item.accId = Arrays.copyOf(output.id, 11);
																					adapter.items.add(item);
																				}
																			}
																		}
																	}
																	break built;
																}
															}
															// relay3Group codes: relay 3, then relay 4 when
															// relayMode is below 2, then relay 5 through
															// addLast. With relayMode 2 or more, only relay 3 is
															// listed.
															if (!noRelay) {
																DeviceItem relay4 = new DeviceItem();
																relay4.enabled = true;
																controller.storeStamp(relay4.identify);
																relay4.buffer = Arrays.copyOf(controller.name.getBytes(), 32);
																relay4.accType = 2;
																if (controller.doorInfo.relayMode == 1) {
																	relay4.accName = Arrays.copyOf(getString(R.string.notify_system_rollershutter_relay4_nickname2).getBytes(), 32);
																} else {
																	relay4.accName = Arrays.copyOf(getString(R.string.notify_system_rollershutter_relay4_nickname).getBytes(), 32);
																}
																relay4.accId = Arrays.copyOf("4".getBytes(), 11);
																relay4.forceValue = 1;
																DeviceItem relay3 = new DeviceItem();
																relay3.enabled = true;
																controller.storeStamp(relay3.identify);
																relay3.buffer = Arrays.copyOf(controller.name.getBytes(), 32);
																relay3.accType = 2;
																relay3.accName = Arrays.copyOf(getString(R.string.notify_system_rollershutter_relay3_nickname).getBytes(), 32);
																relay3.accId = Arrays.copyOf("3".getBytes(), 11);
																relay3.forceValue = 1;
																lastItem = new DeviceItem();
																lastItem.enabled = true;
																controller.storeStamp(lastItem.identify);
																lastItem.buffer = Arrays.copyOf(controller.name.getBytes(), 32);
																lastItem.accType = 2;
																if (controller.doorInfo.relayMode == 1) {
																	lastItem.accName = Arrays.copyOf(getString(R.string.notify_system_rollershutter_relay5_nickname2).getBytes(), 32);
																} else {
																	lastItem.accName = Arrays.copyOf(getString(R.string.notify_system_rollershutter_relay5_nickname).getBytes(), 32);
																}
																lastItem.accId = Arrays.copyOf("5".getBytes(), 11);
																lastItem.forceValue = 1;
																adapter.items.add(relay3);
																if (controller.doorInfo.relayMode < 2) {
																	adapter.items.add(relay4);
																	break addLast;
																}
															}
															break built;
														}
													}
													// Codes 302 and 337: door relays 1 to 3. When
													// relayMode is below 2, relay 4 follows here and
													// relay 5 through addFifth.
													if (!noRelay) {
														DeviceItem relay1 = new DeviceItem();
														relay1.enabled = true;
														controller.storeStamp(relay1.identify);
														relay1.buffer = Arrays.copyOf(controller.name.getBytes(), 32);
														relay1.accType = 2;
														relay1.accName = Arrays.copyOf(controller.doorInfo.relay1Name.getBytes(), 32);
														relay1.accId = Arrays.copyOf("1".getBytes(), 11);
														DeviceItem relay2 = new DeviceItem();
														relay2.enabled = true;
														controller.storeStamp(relay2.identify);
														relay2.buffer = Arrays.copyOf(controller.name.getBytes(), 32);
														relay2.accType = 2;
														relay2.accName = Arrays.copyOf(controller.doorInfo.relay2Name.getBytes(), 32);
														relay2.accId = Arrays.copyOf("2".getBytes(), 11);
														DeviceItem relay4 = new DeviceItem();
														relay4.enabled = true;
														controller.storeStamp(relay4.identify);
														relay4.buffer = Arrays.copyOf(controller.name.getBytes(), 32);
														relay4.accType = 2;
														if (controller.doorInfo.relayMode == 1) {
															relay4.accName = Arrays.copyOf(getString(R.string.notify_system_rollershutter_relay4_nickname2).getBytes(), 32);
														} else {
															relay4.accName = Arrays.copyOf(getString(R.string.notify_system_rollershutter_relay4_nickname).getBytes(), 32);
														}
														relay4.accId = Arrays.copyOf("4".getBytes(), 11);
														relay4.forceValue = 1;
														DeviceItem relay3 = new DeviceItem();
														relay3.enabled = true;
														controller.storeStamp(relay3.identify);
														relay3.buffer = Arrays.copyOf(controller.name.getBytes(), 32);
														relay3.accType = 2;
														relay3.accName = Arrays.copyOf(getString(R.string.notify_system_rollershutter_relay3_nickname).getBytes(), 32);
														relay3.accId = Arrays.copyOf("3".getBytes(), 11);
														relay3.forceValue = 1;
														fifthItem = new DeviceItem();
														fifthItem.enabled = true;
														controller.storeStamp(fifthItem.identify);
														fifthItem.buffer = Arrays.copyOf(controller.name.getBytes(), 32);
														fifthItem.accType = 2;
														if (controller.doorInfo.relayMode == 1) {
															fifthItem.accName = Arrays.copyOf(getString(R.string.notify_system_rollershutter_relay5_nickname2).getBytes(), 32);
														} else {
															fifthItem.accName = Arrays.copyOf(getString(R.string.notify_system_rollershutter_relay5_nickname).getBytes(), 32);
														}
														fifthItem.accId = Arrays.copyOf("5".getBytes(), 11);
														fifthItem.forceValue = 1;
														adapter.items.add(relay1);
														adapter.items.add(relay2);
														adapter.items.add(relay3);
														if (controller.doorInfo.relayMode < 2) {
															adapter.items.add(relay4);
															break addFifth;
														}
													}
													break built;
												}
												// Code 301: the auxiliary switch relay.
												if (!noRelay) {
													singleItem = new DeviceItem();
													singleItem.enabled = true;
													controller.storeStamp(singleItem.identify);
													singleItem.buffer = Arrays.copyOf(controller.name.getBytes(), 32);
													singleItem.accType = 2;
													singleItem.accName = Arrays.copyOf(controller.auxiliaryInfo.switchName.getBytes(), 32);
													singleItem.accId = Arrays.copyOf("1".getBytes(), 11);
													break addSingle;
												}
												break built;
											}
											// iotType 10 mirrors iotType 10 of the first switch,
											// with these differences. Code 319 builds nothing. The
											// accessory loop adds one row per accessory, with no
											// type filter and no type-7 expansion. The door-sensor
											// path leaves out sensor 1 for code 350 and always
											// takes sensor 2's name from the door record.
											case 10: {
												short code = controller.deviceTypeCode;
												mainRelays: {
													if (code != 17) {
														relay3Group: {
															if (code != 305) {
																sensorLoop: {
																	if (code != 310) {
																		if (code == 316) {
																			if (!noRelay) {
																				singleItem = new DeviceItem();
																				singleItem.enabled = true;
																				controller.storeStamp(singleItem.identify);
																				singleItem.buffer = Arrays.copyOf(controller.name.getBytes(), 32);
																				singleItem.accType = 2;
																				singleItem.accName = Arrays.copyOf(getString(R.string.act_user_motor_config_motorbtn).getBytes(), 32);
																				singleItem.accId = Arrays.copyOf("1".getBytes(), 11);
																				break addSingle;
																			}
																			break built;
																		}
																		// Codes 320 and 322 go to the accessory loop.
																		if (code != 320 && code != 322) {
																			sensorPairRelays: {
																				if (code != 324) {
																					if (code == 301) {
																						if (!disabled) {
																							DeviceItem item = new DeviceItem();
																							item.enabled = false;
																							controller.storeStamp(item.identify);
																							item.buffer = Arrays.copyOf(controller.name.getBytes(), 32);
																							item.accType = 1;
																							item.accName = Arrays.copyOf(getString(R.string.act_user_doorbell_media_doorbtn).getBytes(), 32);
																							item.accId = Arrays.copyOf("1".getBytes(), 11);
																							item.forceValue = 1;
																							adapter.items.add(item);
																						}
																						if (!noRelay) {
																							singleItem = new DeviceItem();
																							singleItem.enabled = true;
																							controller.storeStamp(singleItem.identify);
																							singleItem.buffer = Arrays.copyOf(controller.name.getBytes(), 32);
																							singleItem.accType = 2;
																							singleItem.accName = Arrays.copyOf(controller.auxiliaryInfo.switchName.getBytes(), 32);
																							singleItem.accId = Arrays.copyOf("1".getBytes(), 11);
																							break addSingle;
																						}
																						break built;
																					}
																					// Code 302 goes straight to the door record layout.
																					if (code == 302) {
																						break mainRelays;
																					}
																					if (code == 307) {
																						if (!noRelay) {
																							firstItem = new DeviceItem();
																							firstItem.enabled = true;
																							controller.storeStamp(firstItem.identify);
																							firstItem.buffer = Arrays.copyOf(controller.name.getBytes(), 32);
																							firstItem.accType = 2;
																							firstItem.accName = Arrays.copyOf(controller.calibration.relay1Name.getBytes(), 32);
																							firstItem.accId = Arrays.copyOf("1".getBytes(), 11);
																							secondItem = new DeviceItem();
																							secondItem.enabled = true;
																							controller.storeStamp(secondItem.identify);
																							secondItem.buffer = Arrays.copyOf(controller.name.getBytes(), 32);
																							secondItem.accType = 2;
																							secondItem.accName = Arrays.copyOf(controller.calibration.relay2Name.getBytes(), 32);
																							secondItem.accId = Arrays.copyOf("2".getBytes(), 11);
																							thirdItem = new DeviceItem();
																							thirdItem.enabled = true;
																							controller.storeStamp(thirdItem.identify);
																							thirdItem.buffer = Arrays.copyOf(controller.name.getBytes(), 32);
																							thirdItem.accType = 2;
																							thirdItem.accName = Arrays.copyOf(controller.calibration.relay3Name.getBytes(), 32);
																							thirdItem.accId = Arrays.copyOf("3".getBytes(), 11);
																							fourthItem = new DeviceItem();
																							fourthItem.enabled = true;
																							controller.storeStamp(fourthItem.identify);
																							fourthItem.buffer = Arrays.copyOf(controller.name.getBytes(), 32);
																							fourthItem.accType = 2;
																							fourthItem.accName = Arrays.copyOf(controller.calibration.relay4Name.getBytes(), 32);
																							fourthItem.accId = Arrays.copyOf("4".getBytes(), 11);
																							fifthItem = new DeviceItem();
																							fifthItem.enabled = true;
																							controller.storeStamp(fifthItem.identify);
																							fifthItem.buffer = Arrays.copyOf(controller.name.getBytes(), 32);
																							fifthItem.accType = 2;
																							fifthItem.accName = Arrays.copyOf(controller.calibration.relay5Name.getBytes(), 32);
																							fifthItem.accId = Arrays.copyOf("5".getBytes(), 11);
																							break addFive;
																						}
																						break built;
																					}
																					if (code != 308) {
																						DeviceItem headItem;
																						DeviceItem nextItem;
																						headPlusTwo: {
																							if (code != 328) {
																								if (code == 329) {
																									if (!noRelay) {
																										pairFirst = new DeviceItem();
																										pairFirst.enabled = true;
																										controller.storeStamp(pairFirst.identify);
																										pairFirst.buffer = Arrays.copyOf(controller.name.getBytes(), 32);
																										pairFirst.accType = 2;
																										pairFirst.accName = Arrays.copyOf(controller.extInfo.relay1Name.getBytes(), 32);
																										pairFirst.accId = Arrays.copyOf("1".getBytes(), 11);
																										pairSecond = new DeviceItem();
																										pairSecond.enabled = true;
																										controller.storeStamp(pairSecond.identify);
																										pairSecond.buffer = Arrays.copyOf(controller.name.getBytes(), 32);
																										pairSecond.accType = 2;
																										pairSecond.accName = Arrays.copyOf(getString(R.string.act_user_lockeye_main_lockbtn).getBytes(), 32);
																										pairSecond.accId = Arrays.copyOf("6".getBytes(), 11);
																										break addPair;
																									}
																									break built;
																								}
																								if (code == 346 || code == 347) {
																									if (!noRelay) {
																										singleItem = new DeviceItem();
																										singleItem.enabled = true;
																										controller.storeStamp(singleItem.identify);
																										singleItem.buffer = Arrays.copyOf(controller.name.getBytes(), 32);
																										singleItem.accType = 2;
																										singleItem.accName = Arrays.copyOf(controller.calibration.relay3Name.getBytes(), 32);
																										singleItem.accId = Arrays.copyOf("3".getBytes(), 11);
																										break addSingle;
																									}
																									break built;
																								}
																								switch (code) {
																								case 335:
																								case 338:
																								case 342:
																									break relay3Group;
																								case 336:
																									break sensorPairRelays;
																								case 337:
																									break mainRelays;
																								case 339:
																									break;
																								case 340:
																									if (!noRelay) {
																										headItem = new DeviceItem();
																										headItem.enabled = true;
																										controller.storeStamp(headItem.identify);
																										headItem.buffer = Arrays.copyOf(controller.name.getBytes(), 32);
																										headItem.accType = 2;
																										headItem.accName = Arrays.copyOf(controller.calibration.relay3Name.getBytes(), 32);
																										headItem.accId = Arrays.copyOf("3".getBytes(), 11);
																										nextItem = new DeviceItem();
																										nextItem.enabled = true;
																										controller.storeStamp(nextItem.identify);
																										nextItem.buffer = Arrays.copyOf(controller.name.getBytes(), 32);
																										nextItem.accType = 2;
																										nextItem.accName = Arrays.copyOf(controller.calibration.relay4Name.getBytes(), 32);
																										nextItem.accId = Arrays.copyOf("4".getBytes(), 11);
																										lastItem = new DeviceItem();
																										lastItem.enabled = true;
																										controller.storeStamp(lastItem.identify);
																										lastItem.buffer = Arrays.copyOf(controller.name.getBytes(), 32);
																										lastItem.accType = 2;
																										lastItem.accName = Arrays.copyOf(controller.calibration.relay5Name.getBytes(), 32);
																										lastItem.accId = Arrays.copyOf("5".getBytes(), 11);
																										break headPlusTwo;
																									}
																									break built;
																								case 341:
																									break sensorLoop;
																								default:
																									switch (code) {
																									case 349:
																										break sensorPairRelays;
																									case 350:
																										break mainRelays;
																									case 351:
																										break sensorLoop;
																									default:
																										break built;
																									}
																								}
																							}
																							// Codes 328 and 339: the three extInfo sensors
																							// first.
																							if (!disabled) {
																								DeviceItem first = new DeviceItem();
																								first.enabled = false;
																								controller.storeStamp(first.identify);
																								first.buffer = Arrays.copyOf(controller.name.getBytes(), 32);
																								first.accType = 1;
																								first.accName = Arrays.copyOf(controller.extInfo.sensor1Name.getBytes(), 32);
																								first.accId = Arrays.copyOf("1".getBytes(), 11);
																								DeviceItem second = new DeviceItem();
																								second.enabled = false;
																								controller.storeStamp(second.identify);
																								second.buffer = Arrays.copyOf(controller.name.getBytes(), 32);
																								second.accType = 1;
																								second.accName = Arrays.copyOf(controller.extInfo.sensor2Name.getBytes(), 32);
																								second.accId = Arrays.copyOf("2".getBytes(), 11);
																								DeviceItem third = new DeviceItem();
																								third.enabled = false;
																								controller.storeStamp(third.identify);
																								third.buffer = Arrays.copyOf(controller.name.getBytes(), 32);
																								third.accType = 1;
																								third.accName = Arrays.copyOf(controller.extInfo.sensor3Name.getBytes(), 32);
																								third.accId = Arrays.copyOf("3".getBytes(), 11);
																								adapter.items.add(first);
																								adapter.items.add(second);
																								adapter.items.add(third);
																							}
																							if (noRelay) {
																								break built;
																							}
																							headItem = new DeviceItem();
																							headItem.enabled = true;
																							controller.storeStamp(headItem.identify);
																							headItem.buffer = Arrays.copyOf(controller.name.getBytes(), 32);
																							headItem.accType = 2;
																							headItem.accName = Arrays.copyOf(controller.extInfo.relay1Name.getBytes(), 32);
																							headItem.accId = Arrays.copyOf("1".getBytes(), 11);
																							nextItem = new DeviceItem();
																							nextItem.enabled = true;
																							controller.storeStamp(nextItem.identify);
																							nextItem.buffer = Arrays.copyOf(controller.name.getBytes(), 32);
																							nextItem.accType = 2;
																							nextItem.accName = Arrays.copyOf(controller.extInfo.relay2Name.getBytes(), 32);
																							nextItem.accId = Arrays.copyOf("2".getBytes(), 11);
																							lastItem = new DeviceItem();
																							lastItem.enabled = true;
																							controller.storeStamp(lastItem.identify);
																							lastItem.buffer = Arrays.copyOf(controller.name.getBytes(), 32);
																							lastItem.accType = 2;
																							lastItem.accName = Arrays.copyOf(getString(R.string.act_user_lockeye_main_lockbtn).getBytes(), 32);
																							lastItem.accId = Arrays.copyOf("6".getBytes(), 11);
																						}
																						// headItem and nextItem now, lastItem through
																						// addLast; the order matches the first switch.
																						adapter.items.add(headItem);
																						adapter.items.add(nextItem);
																						break addLast;
																					}
																				}
																			}
																			// Codes 308, 324, 336 and 349 end up here.
																			if (!disabled) {
																				DeviceItem first = new DeviceItem();
																				first.enabled = false;
																				controller.storeStamp(first.identify);
																				first.buffer = Arrays.copyOf(controller.name.getBytes(), 32);
																				first.accType = 1;
																				first.accName = Arrays.copyOf(getString(R.string.notify_system_rollershutter_sensor2_nickname).getBytes(), 32);
																				first.accId = Arrays.copyOf("2".getBytes(), 11);
																				DeviceItem second = new DeviceItem();
																				second.enabled = false;
																				controller.storeStamp(second.identify);
																				second.buffer = Arrays.copyOf(controller.name.getBytes(), 32);
																				second.accType = 1;
																				second.accName = Arrays.copyOf(getString(R.string.notify_system_rollershutter_sensor3_nickname).getBytes(), 32);
																				second.accId = Arrays.copyOf("3".getBytes(), 11);
																				adapter.items.add(first);
																				adapter.items.add(second);
																			}
																			if (!noRelay) {
																				DeviceItem relay1 = new DeviceItem();
																				relay1.enabled = true;
																				controller.storeStamp(relay1.identify);
																				relay1.buffer = Arrays.copyOf(controller.name.getBytes(), 32);
																				relay1.accType = 2;
																				relay1.accName = Arrays.copyOf(controller.doorInfo.relay1Name.getBytes(), 32);
																				relay1.accId = Arrays.copyOf("1".getBytes(), 11);
																				relay4Item = new DeviceItem();
																				relay4Item.enabled = true;
																				controller.storeStamp(relay4Item.identify);
																				relay4Item.buffer = Arrays.copyOf(controller.name.getBytes(), 32);
																				relay4Item.accType = 2;
																				if (controller.doorInfo.relayMode == 1) {
																					relay4Item.accName = Arrays.copyOf(getString(R.string.notify_system_rollershutter_relay4_nickname2).getBytes(), 32);
																				} else {
																					relay4Item.accName = Arrays.copyOf(getString(R.string.notify_system_rollershutter_relay4_nickname).getBytes(), 32);
																				}
																				relay4Item.accId = Arrays.copyOf("4".getBytes(), 11);
																				relay4Item.forceValue = 1;
																				DeviceItem relay3 = new DeviceItem();
																				relay3.enabled = true;
																				controller.storeStamp(relay3.identify);
																				relay3.buffer = Arrays.copyOf(controller.name.getBytes(), 32);
																				relay3.accType = 2;
																				relay3.accName = Arrays.copyOf(getString(R.string.notify_system_rollershutter_relay3_nickname).getBytes(), 32);
																				relay3.accId = Arrays.copyOf("3".getBytes(), 11);
																				relay3.forceValue = 1;
																				relay5Item = new DeviceItem();
																				relay5Item.enabled = true;
																				controller.storeStamp(relay5Item.identify);
																				relay5Item.buffer = Arrays.copyOf(controller.name.getBytes(), 32);
																				relay5Item.accType = 2;
																				if (controller.doorInfo.relayMode == 1) {
																					relay5Item.accName = Arrays.copyOf(getString(R.string.notify_system_rollershutter_relay5_nickname2).getBytes(), 32);
																				} else {
																					relay5Item.accName = Arrays.copyOf(getString(R.string.notify_system_rollershutter_relay5_nickname).getBytes(), 32);
																				}
																				relay5Item.accId = Arrays.copyOf("5".getBytes(), 11);
																				relay5Item.forceValue = 1;
																				// Code 349 leaves out relay 1.
																				if (controller.deviceTypeCode != 349) {
																					adapter.items.add(relay1);
																				}
																				adapter.items.add(relay3);
																				if (controller.doorInfo.relayMode < 2) {
																					// Leaves the iotType switch; relay4Item and
																					// relay5Item are appended after it.
																					break;
																				}
																			}
																			break built;
																		}
																	}
																}
																// Codes 310, 320, 322, 341 and 351 end up here.
																if (!disabled) {
																	for (NetMessage.AccessoryInfo sensor : sensorList) {
																		if (sensor != null) {
																			if (controller.deviceTypeCode == 351) {
																				String id = NetworkUtils.bytesToString(sensor.id);
																				if (id.equals("1") || id.equals("2")) {
																					continue;
																				}
																			}
																			DeviceItem item = new DeviceItem();
																			item.enabled = false;
																			controller.storeStamp(item.identify);
																			item.buffer = Arrays.copyOf(controller.name.getBytes(), 32);
																			item.accType = sensor.type;
																			item.accName = Arrays.copyOf(sensor.name, 32);
																			item.accId = Arrays.copyOf(sensor.id, 11);
																			adapter.items.add(item);
																		}
																	}
																}
																if (!noRelay) {
																	for (NetMessage.AddCamAccount output : controller.wirelessBoxInfo.camAccounts) {
																		if (output != null) {
																			String id = NetworkUtils.bytesToString(output.id);
																			// dismissed is false on this path, so the test keeps
																			// every id except "2", and for code 351 also drops
																			// "1".
																			if (!id.equals("2") && (!dismissed && controller.deviceTypeCode != 351
																					|| !id.equals("1") && !id.equals("2"))) {
																				DeviceItem item = new DeviceItem();
																				item.enabled = true;
																				controller.storeStamp(item.identify);
																				item.buffer = Arrays.copyOf(controller.name.getBytes(), 32);
																				item.accType = output.type;
																				item.accName = Arrays.copyOf(output.name, 32);
																				item.accId = Arrays.copyOf(output.id, 11);
																				adapter.items.add(item);
																			}
																		}
																	}
																}
																break built;
															}
														}
														// Codes 305, 335, 338 and 342: sensor 3, then relays
														// 3 to 5.
														if (!disabled) {
															DeviceItem item = new DeviceItem();
															item.enabled = false;
															controller.storeStamp(item.identify);
															item.buffer = Arrays.copyOf(controller.name.getBytes(), 32);
															item.accType = 1;
															item.accName = Arrays.copyOf(getString(R.string.notify_system_rollershutter_sensor3_nickname).getBytes(), 32);
															item.accId = Arrays.copyOf("3".getBytes(), 11);
															adapter.items.add(item);
														}
														if (!noRelay) {
															DeviceItem relay4 = new DeviceItem();
															relay4.enabled = true;
															controller.storeStamp(relay4.identify);
															relay4.buffer = Arrays.copyOf(controller.name.getBytes(), 32);
															relay4.accType = 2;
															if (controller.doorInfo.relayMode == 1) {
																relay4.accName = Arrays.copyOf(getString(R.string.notify_system_rollershutter_relay4_nickname2).getBytes(), 32);
															} else {
																relay4.accName = Arrays.copyOf(getString(R.string.notify_system_rollershutter_relay4_nickname).getBytes(), 32);
															}
															relay4.accId = Arrays.copyOf("4".getBytes(), 11);
															relay4.forceValue = 1;
															DeviceItem relay3 = new DeviceItem();
															relay3.enabled = true;
															controller.storeStamp(relay3.identify);
															relay3.buffer = Arrays.copyOf(controller.name.getBytes(), 32);
															relay3.accType = 2;
															relay3.accName = Arrays.copyOf(getString(R.string.notify_system_rollershutter_relay3_nickname).getBytes(), 32);
															relay3.accId = Arrays.copyOf("3".getBytes(), 11);
															relay3.forceValue = 1;
															lastItem = new DeviceItem();
															lastItem.enabled = true;
															controller.storeStamp(lastItem.identify);
															lastItem.buffer = Arrays.copyOf(controller.name.getBytes(), 32);
															lastItem.accType = 2;
															if (controller.doorInfo.relayMode == 1) {
																lastItem.accName = Arrays.copyOf(getString(R.string.notify_system_rollershutter_relay5_nickname2).getBytes(), 32);
															} else {
																lastItem.accName = Arrays.copyOf(getString(R.string.notify_system_rollershutter_relay5_nickname).getBytes(), 32);
															}
															lastItem.accId = Arrays.copyOf("5".getBytes(), 11);
															lastItem.forceValue = 1;
															adapter.items.add(relay3);
															// When relayMode is below 2, relay 4 is appended
															// here and relay 5 through addLast.
															if (controller.doorInfo.relayMode < 2) {
																adapter.items.add(relay4);
																break addLast;
															}
														}
														break built;
													}
												}
												// Codes 17, 302, 337 and 350: door sensors,
												// accessories, relays and outputs.
												if (!disabled) {
													DeviceItem first = new DeviceItem();
													first.enabled = false;
													controller.storeStamp(first.identify);
													first.buffer = Arrays.copyOf(controller.name.getBytes(), 32);
													first.accType = 1;
													first.accName = Arrays.copyOf(controller.doorInfo.sensor1Name.getBytes(), 32);
													first.accId = Arrays.copyOf("1".getBytes(), 11);
													DeviceItem second = new DeviceItem();
													second.enabled = false;
													controller.storeStamp(second.identify);
													second.buffer = Arrays.copyOf(controller.name.getBytes(), 32);
													second.accType = 1;
													second.accName = Arrays.copyOf(controller.doorInfo.sensor2Name.getBytes(), 32);
													second.accId = Arrays.copyOf("2".getBytes(), 11);
													DeviceItem third = new DeviceItem();
													third.enabled = false;
													controller.storeStamp(third.identify);
													third.buffer = Arrays.copyOf(controller.name.getBytes(), 32);
													third.accType = 1;
													third.accName = Arrays.copyOf(getString(R.string.notify_system_rollershutter_sensor3_nickname).getBytes(), 32);
													third.accId = Arrays.copyOf("3".getBytes(), 11);
													// Code 350 omits sensor 1.
													if (controller.deviceTypeCode != 350) {
														adapter.items.add(first);
													}
													adapter.items.add(second);
													adapter.items.add(third);
													if (controller.deviceTypeCode == 337 || controller.deviceTypeCode == 350) {
														for (NetMessage.AccessoryInfo sensor : controller.doorInfo.accessories) {
															if (sensor != null) {
																DeviceItem item = new DeviceItem();
																item.enabled = false;
																controller.storeStamp(item.identify);
																item.buffer = Arrays.copyOf(controller.name.getBytes(), 32);
																item.accType = sensor.type;
																item.accName = Arrays.copyOf(sensor.name, 32);
																item.accId = Arrays.copyOf(sensor.id, 11);
																adapter.items.add(item);
															}
														}
													}
												}
												if (!noRelay) {
													DeviceItem relay1 = new DeviceItem();
													relay1.enabled = true;
													controller.storeStamp(relay1.identify);
													relay1.buffer = Arrays.copyOf(controller.name.getBytes(), 32);
													relay1.accType = 2;
													relay1.accName = Arrays.copyOf(controller.doorInfo.relay1Name.getBytes(), 32);
													relay1.accId = Arrays.copyOf("1".getBytes(), 11);
													DeviceItem relay2 = new DeviceItem();
													relay2.enabled = true;
													controller.storeStamp(relay2.identify);
													relay2.buffer = Arrays.copyOf(controller.name.getBytes(), 32);
													relay2.accType = 2;
													relay2.accName = Arrays.copyOf(controller.doorInfo.relay2Name.getBytes(), 32);
													relay2.accId = Arrays.copyOf("2".getBytes(), 11);
													DeviceItem relay4 = new DeviceItem();
													relay4.enabled = true;
													controller.storeStamp(relay4.identify);
													relay4.buffer = Arrays.copyOf(controller.name.getBytes(), 32);
													relay4.accType = 2;
													if (controller.doorInfo.relayMode == 1) {
														relay4.accName = Arrays.copyOf(getString(R.string.notify_system_rollershutter_relay4_nickname2).getBytes(), 32);
													} else {
														relay4.accName = Arrays.copyOf(getString(R.string.notify_system_rollershutter_relay4_nickname).getBytes(), 32);
													}
													relay4.accId = Arrays.copyOf("4".getBytes(), 11);
													relay4.forceValue = 1;
													DeviceItem relay3 = new DeviceItem();
													relay3.enabled = true;
													controller.storeStamp(relay3.identify);
													relay3.buffer = Arrays.copyOf(controller.name.getBytes(), 32);
													relay3.accType = 2;
													relay3.accName = Arrays.copyOf(getString(R.string.notify_system_rollershutter_relay3_nickname).getBytes(), 32);
													relay3.accId = Arrays.copyOf("3".getBytes(), 11);
													relay3.forceValue = 1;
													DeviceItem relay5 = new DeviceItem();
													relay5.enabled = true;
													controller.storeStamp(relay5.identify);
													relay5.buffer = Arrays.copyOf(controller.name.getBytes(), 32);
													relay5.accType = 2;
													if (controller.doorInfo.relayMode == 1) {
														relay5.accName = Arrays.copyOf(getString(R.string.notify_system_rollershutter_relay5_nickname2).getBytes(), 32);
													} else {
														relay5.accName = Arrays.copyOf(getString(R.string.notify_system_rollershutter_relay5_nickname).getBytes(), 32);
													}
													relay5.accId = Arrays.copyOf("5".getBytes(), 11);
													relay5.forceValue = 1;
													if (controller.deviceTypeCode != 350) {
														adapter.items.add(relay1);
														adapter.items.add(relay2);
													}
													adapter.items.add(relay3);
													if (controller.doorInfo.relayMode < 2) {
														adapter.items.add(relay4);
														adapter.items.add(relay5);
													}
													if (controller.deviceTypeCode == 337 || controller.deviceTypeCode == 350) {
														for (NetMessage.AddCamAccount output : controller.doorInfo.camAccounts) {
															if (output != null) {
																DeviceItem item = new DeviceItem();
																item.enabled = true;
																controller.storeStamp(item.identify);
																item.buffer = Arrays.copyOf(controller.name.getBytes(), 32);
																item.accType = output.type;
																item.accName = Arrays.copyOf(output.name, 32);
																item.accId = Arrays.copyOf(output.id, 11);
																adapter.items.add(item);
															}
														}
													}
												}
												break built;
											}
											// Unknown iotType: returns with no rows added and no
											// notify.
											default:
												return;
											}
											// Reached only by a plain break out of the second
											// switch.
											adapter.items.add(relay4Item);
											break addRelay5;
										}
										// thirdLastItem, then secondLastItem and lastItem through
										// addLastTwo.
										adapter.items.add(thirdLastItem);
										break addLastTwo;
									}
									// relay5Item ends the relay 4 and relay 5 path.
									adapter.items.add(relay5Item);
									break built;
								}
								// Reached from addLastTwo; falls into the lastItem append.
								adapter.items.add(secondLastItem);
							}
							// Shared end of the addLast, addLastTwo and addLastThree paths.
							adapter.items.add(lastItem);
							break built;
						}
						// Five-row path: relays 1 to 4 here, and relay 5 by the fifthItem append
						// that follows.
						adapter.items.add(firstItem);
						adapter.items.add(secondItem);
						adapter.items.add(thirdItem);
						adapter.items.add(fourthItem);
					}
					// Also reached directly by the jumps to addFifth, which have already appended
					// the earlier relays.
					adapter.items.add(fifthItem);
					break built;
				}
				// pairFirst always precedes pairSecond.
				adapter.items.add(pairFirst);
				adapter.items.add(pairSecond);
				break built;
			}
			// singleItem ends the list built so far.
			adapter.items.add(singleItem);
		}
		// Refreshes the view on every path except the unknown-iotType returns.
		adapter.notifyDataSetChanged();
	}


    /**
     * Adapter over a list that loadDeviceList writes to directly; new rows appear once
     * notifyDataSetChanged is called.
     */
    public class DeviceAdapter extends BaseAdapter {
        private LayoutInflater inflater;
        public ArrayList<DeviceItem> items;

        public DeviceAdapter(Context context, ArrayList<DeviceItem> items) {
            inflater = LayoutInflater.from(context);
            // null gives a fresh empty list; otherwise the caller's list is used as is.
            if (items == null) this.items = new ArrayList<>();
            else this.items = items;
        }

        @Override
        public int getCount() {
            // Counts the shared list at call time.
            return items.size();
        }

        @Override
        public Object getItem(int position) {
            return items.get(position);
        }

        @Override
        public long getItemId(int position) {
            // The item id equals the position, so ids shift if rows are ever inserted ahead of
            // others.
            return position;
        }

        /**
         * Caches the two child views on a reused row view.
         */
        class ViewHolder {
            TextView label;
            ImageView icon;
        }

        /**
         * Reuses convertView when the list offers one; otherwise it inflates the row layout and
         * tags the row with a new holder.
         */
        @SuppressLint({"InflateParams", "ViewHolder"})
        @Override
        public View getView(int position, View convertView, ViewGroup parent) {
            ViewHolder holder;
            if (convertView == null) {
                // Inflated without a parent, so the root layout params from the XML are not
                // applied; the lint warnings for this are suppressed above.
                convertView = inflater.inflate(R.layout.item_iotprogram_device, null);
                holder = new ViewHolder();

                holder.icon = convertView.findViewById(R.id.imgIcon_item_iotprogram_device);
                holder.label = convertView.findViewById(R.id.txtName_item_iotprogram_device);

                // The tag lets later calls with this view skip the findViewById lookups.
                convertView.setTag(holder);
            } else {
                holder = (ViewHolder) convertView.getTag();
            }

            DeviceItem item = items.get(position);
            if (item != null) {
                // Label text from the zero-padded accName bytes, via bytesToString.
                String text = NetworkUtils.bytesToString(item.accName);

                // Remote-type accessories show which remote button mode they are bound to
                if ((item.identify.port == 0x136 || item.identify.port == 0x142 || item.identify.port == 0x155 || item.identify.port == 0x15F || item.identify.port == 0x13F || item.identify.port == 0x140) && item.accType == 7)
                    if (item.forceValue == 2) text = text + " " + getString(R.string.act_user_iotprogram2_selcetdevice_remotenummode) + "1";
                    else if (item.forceValue == 3) text = text + " " + getString(R.string.act_user_iotprogram2_selcetdevice_remotenummode) + "2";
                    else if (item.forceValue == 4) text = text + " " + getString(R.string.act_user_iotprogram2_selcetdevice_remotenummode) + "3";
                    else if (item.forceValue == 5) text = text + " " + getString(R.string.act_user_iotprogram2_selcetdevice_remotenummode) + "4";

                // The ports tested above are 310, 322, 341, 351, 319 and 320 in decimal. Example:
                // a type-7 row with forceValue 3 on such a port shows its name, a space, the
                // remote-mode string and "2".
                holder.label.setText(text);
                // enabled picks the relay icon, otherwise the sensor icon. The lock row of the
                // first switch therefore shows the sensor icon.
                if (item.enabled) holder.icon.setImageResource(R.drawable.img_hgboxrelay);
                else holder.icon.setImageResource(R.drawable.img_hgbox_sensor);
            } else {
                // A null entry shows the no-selection label and icon.
                holder.label.setText(getString(R.string.act_user_iotprogram2_selcetdevice_noselect));
                holder.icon.setImageResource(R.drawable.img_select_icon00);
            }

            return convertView;
        }
    }


    @Override
    public void onPointerCaptureChanged(boolean hasCapture) {

    }


    /**
     * Keeps the new orientation in lastOrientation after the framework has handled the change.
     */
    @Override
    public void onConfigurationChanged(Configuration newConfig) {
        super.onConfigurationChanged(newConfig);
        if (lastOrientation != newConfig.orientation) lastOrientation = newConfig.orientation;
    }


    /**
     * Reads all launch extras, builds the adapter with an empty list and wires up the list and the
     * back arrow. No rows exist until a connection completes after onResume.
     */
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        setContentView(R.layout.activity_user_common_list);

        // Session to connect with; null disables connecting in onResume.
        connection = (GuardedConnection.SessionData) getIntent().getSerializableExtra("NODE");
        // Nonzero means onResume will connect.
        connectStatus = getIntent().getIntExtra("KIND", 0);
        // Needed only for its macAddress when connecting.
        device = (DeviceRecord) getIntent().getSerializableExtra("DEVICE");
        // Must be present: loadDeviceList reads it without a null check.
        controller = (DeviceRecord) getIntent().getSerializableExtra("SELECT_DEVICE");
        // True drops relay and output rows.
        noRelay = getIntent().getBooleanExtra("NO_RELAY", false);
        // True drops sensor and accessory rows.
        disabled = getIntent().getBooleanExtra("NO_SENSOR", false);
        // Picks which of the two iotType switches loadDeviceList runs.
        dismissed = getIntent().getBooleanExtra("IS_CONDITION", false);
        // Defaults to 0x0A, which is 10, when absent.
        iotType = getIntent().getByteExtra("IOT_TYPE", (byte) 0x0A);

        progressDialog = new DialogManager(this);
        foregroundReceiver = new Receive_Foreground(this);
        // Marks that the first onResume has not happened yet.
        connected = false;

        deviceList = findViewById(R.id.listviewMain_user_common_list);
        RelativeLayout layout = findViewById(R.id.rlayoutTitle_user_common_list);
        TextView txtTitle = findViewById(R.id.txtTitle_user_common_list);
        ImageView back = findViewById(R.id.imgBack_user_common_list);
        ImageView tool2 = findViewById(R.id.imgTool2_user_common_list);
        ImageView tool3 = findViewById(R.id.imgTool3_user_common_list);

        layout.setBackgroundResource(R.drawable.img_background_top);
        txtTitle.setText(getString(R.string.act_user_iotprogram_setting_select_device_title));
        // The two extra title-bar tools are hidden on this screen.
        tool2.setVisibility(View.INVISIBLE);
        tool3.setVisibility(View.INVISIBLE);

        // null gives the adapter its own empty list for loadDeviceList to fill.
        adapter = new DeviceAdapter(getApplicationContext(), null);
        deviceList.setAdapter(adapter);
        deviceList.setOnItemClickListener(itemClickListener);
        deviceList.setDivider(new ColorDrawable(Color.BLACK));
        // Divider height in pixels.
        deviceList.setDividerHeight(5);

        // The back arrow is the only click target wired besides the list.
        back.setClickable(true);
        back.setOnClickListener(backClickListener);
    }


    @Override
    protected void onStart() {
        super.onStart();
    }


    /**
     * The first resume starts the connection. A later resume with connected still true means the
     * user came back without onActivityResult clearing the flag, and the screen closes with -77.
     */
    @Override
    protected void onResume() {
        super.onResume();

        if (connected) {
            setResult(-77);
            finish();
        } else {
            // Set before connecting, so the next resume can tell it is a return.
            connected = true;
            if (connection != null) {
                // Paired with the unregister call in onPause.
                foregroundReceiver.register();
                // Connects only when KIND is nonzero. DEVICE must then be present, because its
                // macAddress is read here.
                if (connectStatus != 0) NetClient.getInstance().connect(getApplicationContext(), connection, connectStatus, new long[] {device.macAddress}, dataListener, connectListener);

            }
        }
    }


    /**
     * Runs before onResume when returning from a started screen, so the flag it clears decides
     * what onResume does next.
     */
    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        // Result codes at or below -77 are passed back up and close this screen too
        if (resultCode <= -77) {
            // The code is passed on unchanged; for example, -80 from a child is returned as -80.
            setResult(resultCode);
            finish();
        } else
            connected = false;
    }


    /**
     * Runs each time the screen leaves the foreground. It disconnects when connectStatus is
     * nonzero, unregisters the receiver and closes any alert. The next onResume then either closes
     * the screen or reconnects.
     */
    @Override
    public void onPause() {
        super.onPause();
        // connectStatus may by now hold the connect result rather than KIND.
        if (connectStatus != 0) NetClient.getInstance().disconnect();
        foregroundReceiver.unregister();
        progressDialog.dismissAlert();
    }


    @Override
    protected void onDestroy() {
        super.onDestroy();
    }
}
