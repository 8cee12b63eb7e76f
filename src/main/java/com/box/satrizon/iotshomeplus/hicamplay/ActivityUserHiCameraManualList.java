/*
 * Shows the cameras kept in the local AppDatabase as a list and keeps those records in step with a
 * remote camera service over JSON requests. onCreate builds the adapter and fills it through
 * updateCameraList. It then sends GetCameras, and httpCallback saves each returned camera as a
 * local type 1 record, optionally pushes SetCameraAuth for type 2 records, and asks the handler to
 * reload the list. Taps open the live view with request code 61, while the toolbar and the context
 * menu start add or edit screens with request code 60 or show delete dialogs. The fields editIndex
 * and selectedPosition carry the chosen row from the start of those flows to onActivityResult and
 * the dialog listeners.
 */
package com.box.satrizon.iotshomeplus.hicamplay;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.res.Configuration;
import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.view.ContextMenu;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.TextView;
import android.widget.Toast;

import com.box.satrizon.iotshomeplus.ActivityUserNoBoxMain;
import com.box.satrizon.iotshomeplus.ActivityUserNoBoxScene2;
import com.box.satrizon.iotshomeplus.ActivityUserQuickCtrlDeviceList;
import com.box.satrizon.iotshomeplus.ApplicationIOTNoGroup;
import com.box.satrizon.iotshomeplus.R;
import com.box.satrizon.iotshomeplus.utility.DatabaseInitTask;
import com.box.satrizon.iotshomeplus.utility.PermissionUtils;
import com.box.satrizon.iotshomeplus.widget.ActionRequestTask;
import com.box.satrizon.iotshomeplus.widget.DeviceIconLoader;
import com.box.satrizon.iotshomeplus.widget.DialogManager;
import com.box.satrizon.iotshomeplus.widget.ListPopupDialog;
import com.box.satrizon.widget.CSTBApplication;

import app.device.DeviceRecord;
import app.device.NetClient;
import app.device.SettingsStore;
import app.util.AppDatabase;
import app.util.AppLogger;
import app.util.NumericCodec;

import java.util.ArrayList;
import java.util.Arrays;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class ActivityUserHiCameraManualList extends Activity {
	/**
	 * Its items list is the one that editIndex and selectedPosition index into, so any change to
	 * items must keep those positions valid.
	 */
	private CameraListAdapter adapter;
	/**
	 * Comes from the DEVICE_NOTIFY extra and is read once in onCreate to open the matching camera,
	 * then cleared.
	 */
	private DeviceRecord deviceNotify;
	private DialogManager dialog;
	private DeviceIconLoader imageLoader;
	ListView listView;
	private AppDatabase cameraStore;
	private SettingsStore userSession;
	/**
	 * Row being edited or deleted. The value -1 means add mode, so a request 60 result is appended
	 * instead of replacing a row.
	 */
	private int editIndex;
	/**
	 * Row last opened in the live view, read when request 61 returns a new password.
	 */
	private int selectedPosition;
	/**
	 * Set when the page-switch popup starts another page, so onDestroy leaves the network service
	 * running.
	 */
	private boolean pageSwitched = false;
	/**
	 * Last orientation seen by onConfigurationChanged; it stays -1 until the first change.
	 */
	private int orientation = -1;
	LinearLayout changePageLayout;
	
	/**
	 * Handles the back, share, add and page-switch controls. Share and add fall through to the
	 * single startActivityForResult call at the end, and every other case returns early.
	 */
	View.OnClickListener toolbarClickListener = new View.OnClickListener() {
		public void onClick(View v) {
			Activity sourceActivity = null;
			Intent targetIntent = null;
			int requestCode = 0;

			switch (v.getId()) {
			case R.id.imgBack_user_common_list:
				onBackPressed();
				return;
			case R.id.imgTool2_user_common_list:
				sourceActivity = ActivityUserHiCameraManualList.this;
				targetIntent = new Intent(ActivityUserHiCameraManualList.this, ActivityUserHicameraShareAccountList.class);
				break;
			case R.id.imgTool3_user_common_list:
				// Puts the request 60 result into add mode so it is appended to the list.
				ActivityUserHiCameraManualList.this.editIndex = -1;
				sourceActivity = ActivityUserHiCameraManualList.this;
				targetIntent = new Intent(ActivityUserHiCameraManualList.this, ActivityUserHiCameraManualAdd.class);
				requestCode = 60;
				break;
			case R.id.llayoutChangePage_user_main:
				ListPopupDialog popupDialog;
				ListPopupDialog.ItemSelectedListener select;
				// When nearbyEnabled is set, the popup offers a third entry for quick control.
				if(ApplicationIOTNoGroup.getInstance().nearbyEnabled) {
					ArrayAdapter<String> dropdownAdapter = new ArrayAdapter<String>(
							ActivityUserHiCameraManualList.this,
							android.R.layout.simple_dropdown_item_1line,
							new String[]{ "IOT控制頁", "情境", "快速控制" });

					popupDialog = new ListPopupDialog(ActivityUserHiCameraManualList.this,
									    changePageLayout,
									    R.id.llayoutRoot_user_main,
									    dropdownAdapter);

					select = new ListPopupDialog.ItemSelectedListener() {
						public void OnItemSelected(int index) {
							Intent intent = null;
							switch(index) {
							case 0:
								// Each choice stores a page code through setIntReserve01: 0, 1, or
								// 3 for quick control. It also sets pageSwitched before the new
								// page starts, which keeps onDestroy from stopping the service.
								userSession.setIntReserve01(0);
								pageSwitched = true;
								intent = new Intent(ActivityUserHiCameraManualList.this, ActivityUserNoBoxMain.class);
								break;
							case 1:
								userSession.setIntReserve01(1);
								pageSwitched = true;
								intent = new Intent(ActivityUserHiCameraManualList.this, ActivityUserNoBoxScene2.class);
								break;
							case 2:
								userSession.setIntReserve01(3);
								pageSwitched = true;
							    intent = new Intent(ActivityUserHiCameraManualList.this, ActivityUserQuickCtrlDeviceList.class);
							    intent.putExtra("HIDE_SYSTEM_SETTING", true);
								break;
							default:
								return;
							}
							// The chosen page replaces this one, and finish takes this activity
							// off the back stack.
							startActivityForResult(intent, 0);
							finish();
						}
					  };
				}
				else {
					ArrayAdapter<String> dropdownAdapter = new ArrayAdapter<String>(
							ActivityUserHiCameraManualList.this,
							android.R.layout.simple_dropdown_item_1line,
							new String[]{ "IOT控制頁", "情境" });

					popupDialog = new ListPopupDialog(ActivityUserHiCameraManualList.this,
							changePageLayout,
							R.id.llayoutRoot_user_main,
							dropdownAdapter);

					select = new ListPopupDialog.ItemSelectedListener() {
						public void OnItemSelected(int index) {
							Intent intent = null;
							switch(index) {
							case 0:
								userSession.setIntReserve01(0);
								pageSwitched = true;
								intent = new Intent(ActivityUserHiCameraManualList.this, ActivityUserNoBoxMain.class);
								break;
							case 1:
								userSession.setIntReserve01(1);
								pageSwitched = true;
								intent = new Intent(ActivityUserHiCameraManualList.this, ActivityUserNoBoxScene2.class);
								break;
							default:
								return;
							}
							startActivityForResult(intent, 0);
							finish();
						}
					  };
				}

				popupDialog.setItemSelectedListener(select);
				popupDialog.show();
				return;
			default:
				return;
			}
			// Only share (request code 0) and add (request code 60) reach this point.
			// onActivityResult ignores request code 0 unless the result code is -78.
			sourceActivity.startActivityForResult(targetIntent, requestCode);
		}
	};

	AdapterView.OnItemClickListener itemClickListener = new AdapterView.OnItemClickListener() {
		public void onItemClick(AdapterView<?> parent, final View view, final int position, final long id) {
			ActivityUserHiCameraManualList.this.selectedPosition = position;
			AppDatabase.Camera2 camera = ActivityUserHiCameraManualList.this.adapter.items.get(position);

			// When notifyEnabled is off, a camera of type 2 or higher with auth 0 is refused with
			// a toast. For example, type 2 with auth 0 is refused, while type 2 with auth 1 opens.
			if ((!ApplicationIOTNoGroup.getInstance().notifyEnabled) && (camera.cameraType >= 2) && (camera.cameraAuth == 0)) {
				Toast.makeText(getApplicationContext(), "無權使用", Toast.LENGTH_SHORT).show();
				return;
			}

			// Request code 61 lets onActivityResult save a password changed on the live screen
			// into the row at selectedPosition.
			Intent intent = new Intent(ActivityUserHiCameraManualList.this, ActivityUserHicameraUseLiveScreen.class);
			intent.putExtra("HICAM_UID", camera.hicamId);
			intent.putExtra("HICAM_USER", camera.user);
			intent.putExtra("HICAM_PASSWORD", camera.password);
			startActivityForResult(intent, 61);
		}
	};

	View.OnCreateContextMenuListener contextMenuListener = new View.OnCreateContextMenuListener() {
		public void onCreateContextMenu(ContextMenu menu, View v, ContextMenu.ContextMenuInfo menuInfo) {
			AdapterView.AdapterContextMenuInfo info = (AdapterView.AdapterContextMenuInfo) menuInfo;
			if (info == null) {
				return;
			}
			AppDatabase.Camera2 camera = ActivityUserHiCameraManualList.this.adapter.items.get(info.position);
			menu.setHeaderTitle(camera.nickname);

			// Edit is offered when notifyEnabled is set, for type 2 or higher with auth 1, or for
			// type 1. A type 0 camera, or a type 2 camera with auth 0 or 2, gets only delete and,
			// with nearbyEnabled, delete-all.
			if ((ApplicationIOTNoGroup.getInstance().notifyEnabled) ||
				((camera.cameraType >= 2) && (camera.cameraAuth == 1)) ||
				(camera.cameraType == 1)) {
				// Item ids 0, 1 and 2 are the cases handled in onContextItemSelected.
				menu.add(Menu.NONE, 0, 0, getString(R.string.dialog_title_edit));
			}
			menu.add(Menu.NONE, 1, 1, getString(R.string.dialog_title_delete));

			if (ApplicationIOTNoGroup.getInstance().nearbyEnabled) {
				menu.add(Menu.NONE, 2, 2, "刪除全部");
			}
		}
	};

	/**
	 * The activity edits items directly and then calls notifyDataSetChanged, so no separate copy
	 * of the list exists.
	 */
	public class CameraListAdapter extends BaseAdapter {
	    private LayoutInflater inflater;
	    public ArrayList<AppDatabase.Camera2> items;

	    public CameraListAdapter(Context context, ArrayList<AppDatabase.Camera2> data) {
	        this.inflater = LayoutInflater.from(context);
	        this.items = data;
	        // A null list becomes an empty one, so getCount and the loops over items need no null
	        // check.
	        if (this.items == null){
	        	this.items = new ArrayList<AppDatabase.Camera2>();
	        }
	    }

		public int getCount() { return items.size(); }
		public Object getItem(int position) { return items.get(position); }
		public long getItemId(int position) { return position; }

		@SuppressLint({ "InflateParams", "ViewHolder" })
		public View getView (final int position, View convertView, ViewGroup parent) {
			// A new row is inflated on each call and convertView is not reused, so the ViewHolder
			// tag is only set here, never read.
			View view = inflater.inflate(R.layout.item_hicamera, null);

			ViewHolder viewHolder = new ViewHolder();
			viewHolder.icon = (ImageView) view.findViewById(R.id.imgIcon_item_hicamera);
			viewHolder.titleView = (TextView) view.findViewById(R.id.txtDesc1_item_hicamera);
			viewHolder.subtitleView = (TextView) view.findViewById(R.id.txtDesc2_item_hicamera);
			view.setTag(viewHolder);

			AppDatabase.Camera2 camera = items.get(position);
			viewHolder.titleView.setText(camera.nickname);
			String mess = camera.hicamId;
			// The subtitle defaults to hicamId. When kitMac is neither 0 nor -1, it shows kitMac
			// in decimal, and negative values are passed through NumericCodec.toUnsignedString
			// with 64. For example, kitMac 12345 shows "12345", or "12345\n" plus hicamId when
			// nearbyEnabled is set.
			if ((camera.kitMac != 0) && (camera.kitMac != -1)) {
				mess = Long.toString(camera.kitMac);
				if (camera.kitMac > 0) {
				}
				else {
					mess = NumericCodec.toUnsignedString(mess, 64);
				}
				if (ApplicationIOTNoGroup.getInstance().nearbyEnabled) {
					mess = mess + "\n" + camera.hicamId;
				}
			}
			viewHolder.subtitleView.setText(mess);

			// These fixed record fields pick the icon in DeviceIconLoader. The "_" + hicamId
			// suffix makes the loaded picture specific to each camera.
			DeviceRecord eventEnt = new DeviceRecord((short) 19);
			eventEnt.sequence = 101;
			eventEnt.macAddress = 101;
			eventEnt.deviceTypeCode = 101;
			eventEnt.count = 255;
			String iconUid = "_" + camera.hicamId;

			imageLoader.loadPictureWithSuffix(ActivityUserHiCameraManualList.this,
											  viewHolder.icon,
											  eventEnt, iconUid);

			return view;
		}

		class ViewHolder {
			ImageView icon;
			TextView titleView;
			TextView subtitleView;
		}
	}

	/**
	 * Rebuilds items from the database in three parts, appended in this order: getLocalCameras,
	 * then queryLocalCameras with 1, then with 2. It returns without change if the adapter or the
	 * store does not exist yet. It is called from onCreate and from handler message 1.
	 */
	private void updateCameraList() {
		if (adapter == null) {
			return;
		}
		if (cameraStore == null) {
			return;
		}

		if(adapter.items == null) {
			adapter.items = new ArrayList<AppDatabase.Camera2>();
		}
		adapter.items.clear();

		AppDatabase.Camera2[] cam_all = cameraStore.getLocalCameras();
		AppDatabase.Camera2[] cam_official = cameraStore.queryLocalCameras(1);
		AppDatabase.Camera2[] cam_auth = cameraStore.queryLocalCameras(2);
		// A null array from any query is skipped, so the list can end up empty without an error.
		if(cam_all != null) {
			adapter.items.addAll(Arrays.asList(cam_all));
		}
		if(cam_official != null) {
			adapter.items.addAll(Arrays.asList(cam_official));
		}
		if(cam_auth != null) {
			adapter.items.addAll(Arrays.asList(cam_auth));
		}

		adapter.notifyDataSetChanged();
	}

	ActionRequestTask.UpdateListener httpCallback = new ActionRequestTask.UpdateListener() {
		public void OnUpdate(String action, int result, String message, JSONObject json) {
			// Any result other than 1 drops the reply for both actions, including the later list
			// refresh.
			if(action.equals("GetCameras")) {
				if (result != 1) {
					return;
				}
				if (json != null) {
					JSONArray jsonList = null;
					try { jsonList = json.getJSONArray("Cameras"); } catch (JSONException e) { e.printStackTrace(); }
					if(jsonList != null) {
						// Stored type 1 records are read before resetCameraAuth so their user and
						// password can be copied onto the refreshed records.
						AppDatabase.Camera2[] storedCams = cameraStore.queryLocalCameras(1);
						cameraStore.resetCameraAuth(1);
						int length = jsonList.length();
						for (int c=0; c < length; c++) {
							try {
								JSONObject cur = jsonList.getJSONObject(c);
								// CameraID arrives as a string and is parsed with parseWrappedLong
								// to compare with kitMac; outgoing requests use
								// longToUnsignedString for the same field.
								long cameraId = NumericCodec.parseWrappedLong(cur.getString("CameraID"));
								String cameraUid = cur.getString("CameraUID");
								String cameraName = cur.getString("CameraName");
								int cameraType = cur.getInt("CameraType");
								int cameraAuth = cur.getInt("CameraAuth");
								int notifyAuth = cur.getInt("EnableNotify");
								int playAuth = cur.getInt("EnablePlayback");

								AppDatabase.Camera2 camDb = new AppDatabase.Camera2();
								camDb.kitMac = cameraId;
								camDb.hicamId = cameraUid;
								camDb.nickname = cameraName;
								// These defaults apply to cameras with no stored match. A stored
								// record with the same kitMac and hicamId supplies its own
								// credentials instead.
								camDb.user = "admin";
								camDb.password = "CAMERA_PASSWORD_PLACEHOLDER";
								if (storedCams != null) {
									for (AppDatabase.Camera2 stored : storedCams) {
										if ((stored != null) && (stored.kitMac == cameraId) && cameraUid.equals(stored.hicamId)) {
											camDb.user = stored.user;
											camDb.password = stored.password;
											break;
										}
									}
								}
								camDb.cameraType = cameraType;
								camDb.cameraAuth = cameraAuth;
								// Saved as local type 1. isNotify follows EnableNotify only for
								// type 2 or higher with auth 1; otherwise it keeps the new
								// record's initial value.
								camDb.localType = 1;
								camDb.isNotifyGuest = notifyAuth;
								camDb.isPlaybackGuest = playAuth;
								if((cameraType >= 2) && (cameraAuth == 1)) {
									camDb.isNotify = notifyAuth;
								}

								cameraStore.saveCamera(camDb);
							} catch (JSONException e) { e.printStackTrace(); }
						}
					}
				}

				// Unless notifyEnabled is set, each local type 2 record is posted as
				// SetCameraAuth, and its reply's CameraID then deletes that record below.
				if(!ApplicationIOTNoGroup.getInstance().notifyEnabled) {
					AppDatabase.Camera2[] cam_list = cameraStore.queryLocalCameras(2);
					if (cam_list != null) {
						for (AppDatabase.Camera2 cur:cam_list) {
							JSONObject send = new JSONObject();
							try {
								send.put("UserName", userSession.getUserPhoneNumber());
								send.put("Action", "SetCameraAuth");
								String uCameraId = NumericCodec.longToUnsignedString(cur.kitMac);
								send.put("CameraID", uCameraId);
								send.put("CameraUID", cur.hicamId);
								send.put("CameraType", cur.cameraType);
								send.put("CameraName", cur.nickname);
								send.put("UpdateTime", cur.datetime);
							} catch (JSONException e) { e.printStackTrace(); continue; }
							String mess = send.toString();
							ActionRequestTask task = new ActionRequestTask(ActivityUserHiCameraManualList.this);
							task.setListener(httpCallback);
							task.execute("https://cameraauth.example:51191/Camera", mess);
						}
					}
				}
				// Reloads the list 800 ms later through message 1. This runs even when the json or
				// the Cameras array was missing, as long as the result was 1.
				handler.sendEmptyMessageDelayed(1, 800);
			}
			else if(action.equals("SetCameraAuth")) {
				if (result != 1) {
					return;
				}
				// The id stays empty when the reply has no CameraID, and then nothing is deleted.
				String id = "";
				try { id = json.getString("CameraID"); } catch (JSONException e) { e.printStackTrace(); }
				if(id.equals("")) {
					return;
				}
				long mac = NumericCodec.parseWrappedLong(id);

				// The delete key is a local type 2 record with an empty hicamId and the kitMac
				// parsed from the reply.
				AppDatabase.Camera2 cameraSql = new AppDatabase.Camera2();
				cameraSql.localType = 2;
				cameraSql.hicamId = "";
				cameraSql.kitMac = mac;
				cameraStore.deleteCamera(cameraSql);
			}
		}
	};

	/**
	 * Runs from the negative button of the delete confirmation. The bounds check keeps an
	 * editIndex of -1 or a stale row from throwing.
	 */
	DialogInterface.OnClickListener deleteListener = new DialogInterface.OnClickListener(){
		public void onClick(DialogInterface dialog,int which) {
			if ((editIndex >= 0) && (editIndex < adapter.items.size())) {
				AppDatabase.Camera2 cameraSql = adapter.items.get(editIndex);
				// A kitMac of -1 is changed to 0 so this record is not passed with the -1 value
				// that clearAllListener uses to delete everything.
				if (cameraSql.kitMac == -1) {
					cameraSql.kitMac = 0;
				}
				cameraStore.deleteCamera(cameraSql);
				adapter.items.remove(editIndex);
				adapter.notifyDataSetChanged();

				// The server is told only about type 2 or higher cameras with auth 1, and only
				// when notifyEnabled is off. No listener is set, so the reply is not handled.
				if ((!ApplicationIOTNoGroup.getInstance().notifyEnabled) && (cameraSql.cameraType >= 2) && (cameraSql.cameraAuth == 1)) {
					JSONObject send = new JSONObject();
					try {
						send.put("UserName", userSession.getUserPhoneNumber());
						send.put("Action", "DeleteCamera");
						String uCameraId = NumericCodec.longToUnsignedString(cameraSql.kitMac);
						send.put("CameraID", uCameraId);
						send.put("CameraName", cameraSql.nickname);
					} catch (JSONException e) { e.printStackTrace();}
					String mess = send.toString();
					ActionRequestTask task = new ActionRequestTask(ActivityUserHiCameraManualList.this);
					task.execute("https://cameraauth.example:51191/Camera", mess);
				}
			}
		}
	};

	/**
	 * Passes a record with kitMac -1 to deleteCamera and then empties the shown list.
	 */
	DialogInterface.OnClickListener clearAllListener = new DialogInterface.OnClickListener(){
		public void onClick(DialogInterface dialog,int which) {
			AppDatabase.Camera2 cameraSql = new AppDatabase.Camera2();
			cameraSql.kitMac = -1;
			cameraStore.deleteCamera(cameraSql);
			adapter.items.clear();
			adapter.notifyDataSetChanged();
	     }
	};

	DialogInterface.OnClickListener cancelListener = new DialogInterface.OnClickListener(){
		public void onClick(DialogInterface dialog,int which) { }
	};

	/**
	 * Replaces the progress dialog with a timeout alert whose only button is a no-op cancel.
	 */
	DialogManager.TimeoutListener timeoutListener = new DialogManager.TimeoutListener() {
		public void onTimeout() {
			dialog.dismissProgress();
			dialog.setNegativeListener(cancelListener);
			dialog.setNeutralListener(null);
			dialog.setPositiveListener(null);
			dialog.showAlert(true, getString(R.string.dialog_title_message), getString(R.string.dialog_content_timeout));
		}
	};

	/**
	 * Ends this screen with result code -78, which onActivityResult also passes upward when a
	 * child returns it.
	 */
	DialogInterface.OnClickListener exitListener = new DialogInterface.OnClickListener(){
		public void onClick(DialogInterface dialog, int which) {
			setResult(-78);
			finish();
		}
	};


	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		super.onActivityResult(requestCode, resultCode, data);

		// A -78 from any child finishes this screen with the same code, whatever the request code.
		if (resultCode == -78) {
			setResult(resultCode);
			finish();
		}
		else {
			switch (requestCode) {
			case 60:
				if (data != null && resultCode == RESULT_OK) {
					// A null DATA_CAM leaves the list unchanged and skips the redraw.
					AppDatabase.Camera2 cameraSql = (AppDatabase.Camera2)data.getExtras().getSerializable("DATA_CAM");
					if (cameraSql == null) {
						return;
					}
					// editIndex is set to the row by the edit menu and to -1 by the add button, so
					// an edit replaces its row and an add appends.
					if (editIndex >= 0) {
						adapter.items.set(editIndex, cameraSql);
					}
					else {
						adapter.items.add(cameraSql);
					}
				}
				else {
					// A cancelled or empty request 60 returns early, with no redraw.
					return;
				}
				break;

			case 61:
				if (data != null && resultCode == RESULT_OK) {
					String customPassword = data.getStringExtra("NEW_PASSWORD");
					if (customPassword != null && !customPassword.equals("")) {
						// The password is saved only when it differs from the stored one, which
						// avoids a write when it is unchanged.
						AppDatabase.Camera2 cam = adapter.items.get(selectedPosition);
						if (!cam.password.equals(customPassword)) {
							cam.password = customPassword;
							cameraStore.saveCamera(cam);
						}
					}
				}
				break;

			default:
				return;
			}

			// Redraws after request 60 or 61. The other request codes returned earlier.
			adapter.notifyDataSetChanged();
		}
	}

	@Override
	public void onConfigurationChanged(Configuration newConfig) {
	    super.onConfigurationChanged(newConfig);

	    // Only records the new orientation; the layout is not rebuilt here.
	    if (orientation != newConfig.orientation) {
	        orientation = newConfig.orientation;
	    }
	}

	public boolean onContextItemSelected(MenuItem item) {
		// The menu position picks the row in adapter.items.
		final AdapterView.AdapterContextMenuInfo info = (AdapterView.AdapterContextMenuInfo) item.getMenuInfo();
		final int position = info.position;

		switch (item.getItemId()) {
		case 0:
			{
				AppDatabase.Camera2 camera = adapter.items.get(position);
				// editIndex lets the request 60 result replace this same row.
				editIndex = position;
				Intent newIntent = new Intent(ActivityUserHiCameraManualList.this, ActivityUserHiCameraManualAddC01.class);
		    	newIntent.putExtra("EDIT_MODE", true);
		    	newIntent.putExtra("DATA_CAM", camera);
		    	startActivityForResult(newIntent, 60);
			}
			break;

		case 1:
			{
				AppDatabase.Camera2 camera = adapter.items.get(position);
				editIndex = position;
		    	String message = "將刪除" + camera.nickname + "裝置。";
				// The destructive action sits on the negative button and cancel on the positive
				// one, matching the listeners these dialogs expect.
				dialog.setNegativeListener(deleteListener);
				dialog.setPositiveListener(cancelListener);
				dialog.showAlert(false, "刪除", message);
			}
			break;

		case 2:
			{
				dialog.setNegativeListener(clearAllListener);
				dialog.setPositiveListener(cancelListener);
				dialog.showAlert(false, "刪除", "將刪除全部裝置。");
			}
			break;
		}

		// Returns the superclass result for every item, including the ones handled above.
		return super.onContextItemSelected(item);
	}

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_user_hicamera_manual_list);

		AppLogger.logInfo("ActivityUserHiCameraManualList", "onCreate");
		// Starts the network service for this screen. onDestroy stops it again unless the page was
		// switched or checkService is set.
		NetClient.startServiceFromPackage(getApplicationContext(), "ActivityUserHiCameraManualList", "");

		Intent intent = getIntent();
		deviceNotify = (DeviceRecord) intent.getSerializableExtra("DEVICE_NOTIFY");

		editIndex = -1;

		dialog = new DialogManager(this);
		imageLoader = new DeviceIconLoader();

		cameraStore = new AppDatabase(this);

		userSession = new SettingsStore(getApplicationContext());
		userSession.setServerFlags(3, true);

		// Debug flag bits turn on app-wide switches: 1 for mainActive, 2 for dialogShown, 4 for
		// nearbyEnabled, 8 for notifyEnabled. Each switch is only raised, never cleared here. For
		// example, flags 12 turns on nearbyEnabled and notifyEnabled.
		long flags = userSession.getDebugModeFlag();
		if (!ApplicationIOTNoGroup.getInstance().mainActive) {
			ApplicationIOTNoGroup.getInstance().mainActive = ((flags & 1) > 0);
		}
		if (!ApplicationIOTNoGroup.getInstance().dialogShown) {
			ApplicationIOTNoGroup.getInstance().dialogShown = ((flags & 2) > 0);
		}
		if (!ApplicationIOTNoGroup.getInstance().nearbyEnabled) {
			ApplicationIOTNoGroup.getInstance().nearbyEnabled = ((flags & 4) > 0);
		}
		if (!ApplicationIOTNoGroup.getInstance().notifyEnabled) {
			ApplicationIOTNoGroup.getInstance().notifyEnabled = ((flags & 8) > 0);
		}

		listView = (ListView) findViewById(R.id.listviewMain_user_common_list);
		ImageView imgBack = (ImageView) findViewById(R.id.imgBack_user_common_list);
		ImageView imgTool2 = (ImageView) findViewById(R.id.imgTool2_user_common_list);
		ImageView imgTool3 = (ImageView) findViewById(R.id.imgTool3_user_common_list);
		TextView txtTitle = (TextView) findViewById(R.id.txtTitle_user_common_list);
		changePageLayout = (LinearLayout) findViewById(R.id.llayoutChangePage_user_main);

		txtTitle.setText(getString(R.string.act_user_hicamera_add_list_title));
		imgTool2.setImageResource(R.drawable.img_share_icon);
		imgTool3.setImageResource(R.drawable.img_add);

		listView.setDivider(new ColorDrawable(Color.WHITE));
		listView.setDividerHeight(1);
		// Passing null gives an empty list, which updateCameraList then fills from the database.
		adapter = new CameraListAdapter(getApplicationContext(), null);
		listView.setAdapter(adapter);
		listView.setOnItemClickListener(itemClickListener);
		listView.setOnCreateContextMenuListener(contextMenuListener);

		updateCameraList();

		imgTool3.setClickable(true);
		imgTool3.setOnClickListener(toolbarClickListener);
		imgBack.setClickable(true);
		imgBack.setOnClickListener(toolbarClickListener);
		imgTool2.setClickable(true);
		imgTool2.setOnClickListener(toolbarClickListener);
		changePageLayout.setClickable(true);
		changePageLayout.setOnClickListener(toolbarClickListener);

		PermissionUtils.checkAndRequestPermissions(this);

		// Message 2 sends the notification list 3 s later, using whatever rows the adapter holds
		// at that time.
		handler.sendEmptyMessageDelayed(2, 3000);

		// The reply goes to httpCallback, which updates the database and schedules the list
		// reload.
		JSONObject send = new JSONObject();
		try {
			send.put("UserName", userSession.getUserPhoneNumber());
			send.put("Action", "GetCameras");
		} catch (JSONException e) { e.printStackTrace(); }
		String mess = send.toString();
		ActionRequestTask task = new ActionRequestTask(ActivityUserHiCameraManualList.this);
		task.setListener(httpCallback);
		task.execute("https://cameraauth.example:51191/Camera", mess);

		// A notification opens the camera whose hicamId equals startText. Only rows loaded from
		// the database above are searched. With no match, nothing is opened.
		if (deviceNotify != null) {
			if (deviceNotify.cameraInfo != null && !deviceNotify.cameraInfo.startText.equals("")) {
				int count = adapter.items.size();
				AppDatabase.Camera2 camera = null;
				for (int i=0; i < count; i+=1) {
					AppDatabase.Camera2 candidate = adapter.items.get(i);
					if (candidate.hicamId.equals(deviceNotify.cameraInfo.startText)) {
						camera = candidate;
						selectedPosition = i;
						break;
					}
				}
				deviceNotify = null;

				// The notified camera may no longer be in the local list
				if (camera != null) {
					Intent intentView = new Intent(ActivityUserHiCameraManualList.this, ActivityUserHicameraUseLiveScreen.class);
					intentView.putExtra("HICAM_UID", camera.hicamId);
					intentView.putExtra("HICAM_USER", camera.user);
					intentView.putExtra("HICAM_PASSWORD", camera.password);
		    		startActivityForResult(intentView, 61);
				}
			}
		}
		// Cleared on every path so the notification is acted on at most once.
		deviceNotify = null;
	}

	@Override
	protected void onDestroy() {
		super.onDestroy();
		// Drops any pending reload or notify-list message so none runs after the screen is gone.
		handler.removeCallbacksAndMessages(null);
		imageLoader.clearCache();
		imageLoader.releaseBitmap();
		if (cameraStore != null) {
			cameraStore.close();
		}
		if (userSession != null) {
			userSession.close();
		}

		// A page switch started a new main page, so the service is kept running for it.
		if(!pageSwitched) {
			//App context close
			CSTBApplication context = (CSTBApplication) getApplication();
			if(!context.checkService) {
				NetClient.stopService(context);
			}
		}
	}

	@Override
	public void onPause() {
		super.onPause();
		// Clears the cached icons and closes any alert while the screen is paused.
		imageLoader.clearCache();
		dialog.dismissAlert();
	}

	@Override
	public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
		switch (requestCode) {
		case 66: {
			// When permissions are granted, DatabaseInitTask runs. Otherwise the alert's button
			// finishes the screen with -78 through exitListener.
			if (PermissionUtils.arePermissionsGranted(permissions, grantResults)) {
				new DatabaseInitTask(getApplicationContext()).execute("ver");
			}
			else {
				dialog.setNegativeListener(exitListener);
				dialog.showAlert(true, getString(R.string.dialog_title_message), "請開啟相應需要的權限後再使用本程式");
			}
			break;
		}
		}
	}

	@Override
	protected void onStart() {
		super.onStart();
	}

	@SuppressLint("HandlerLeak")
	Handler handler = new Handler() {
		@Override
		public void handleMessage(Message msg) {
			// Message 0 shows a disconnect alert, 1 reloads the list from the database, and 2
			// sends the notification list.
			switch (msg.what) {
			case 0:
				dialog.dismissProgress();
				dialog.setNegativeListener(cancelListener);
				dialog.setNeutralListener(null);
				dialog.setPositiveListener(null);
				dialog.showAlert(true, getString(R.string.dialog_title_message), getString(R.string.dialog_content_disconnect));
				break;

			case 1:
				updateCameraList();
				break;

			case 2:
				{
					httpSendNotifyList();
				}
				break;
			}
		}
	};

	/**
	 * Posts the device token and one entry per camera to the motion notification service. The
	 * reply is not handled.
	 */
	private void httpSendNotifyList() {
		if (adapter == null || adapter.items == null) {
			return;
		}

		String userName = userSession.getUserPhoneNumber();
		String gcmId = userSession.getGcmNotifyId();

		JSONObject send = new JSONObject();
		try {
			send.put("UserName", userName);
			send.put("AppDeviceToken", gcmId);
			send.put("AppOS", 2);
			send.put("AppName", 1);

			JSONArray jarray = new JSONArray();
			for (AppDatabase.Camera2 camera:adapter.items) {
				// Rows with no hicamId are left out, since CameraUID identifies the entry.
				if (camera == null || camera.hicamId.equals("")) {
					continue;
				}
				JSONObject acc = new JSONObject();
				acc.put("CameraUID", camera.hicamId);
				int enable = camera.isNotify;
				// Guests read from isNotifyGuest. For example, a camera of type 2 with auth 2,
				// isNotify 1 and isNotifyGuest 0 sends 0.
				if ((camera.cameraType >= 2) && (camera.cameraAuth == 2)) {
					enable = camera.isNotifyGuest;
				}
				acc.put("EnableMotionNotify", enable);
				acc.put("MotionNotifyName", camera.nickname);
				acc.put("CameraType", camera.cameraType);
				// UserRole carries cameraAuth, the same value that decides which notify flag is
				// sent.
				acc.put("UserRole", camera.cameraAuth);
				jarray.put(acc);
			}
			send.put("CameraList", jarray);

		} catch (JSONException e) { e.printStackTrace(); }
		// The message is still sent if building it failed partway, carrying whatever fields were
		// set.
		String mess = send.toString();
		ActionRequestTask task = new ActionRequestTask(ActivityUserHiCameraManualList.this);
		task.execute("https://cameramotion.example:51291/cameras", mess);
	}
}
