/*
 * Shows the user's scenes as icons on a paged, draggable grid of nine per page, lets the user add,
 * rename, re-icon, edit, move and delete them, and runs a scene's actions on the devices the
 * network client reports. Scenes live in a PageManager that keys each one by a slot number (page
 * times nine plus position) and stores them all in a private file. Loading waits for the first
 * connect callback, and saving on pause or destroy happens only once that load has run. Tapping a
 * scene queues one PendingAction per matching device, and a background Runnable sends each action
 * once its delay has passed. The context-menu handlers share selectedView and selectedItemId,
 * which later callbacks read and reset to null and -1.
 */
package com.box.satrizon.iotshomeplus;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.view.ContextMenu;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.Toast;

import app.device.CacheItem;
import app.device.DeviceRecord;
import app.device.NetClient;
import app.device.SettingsStore;
import app.util.NumericCodec;

import com.box.satrizon.iotshomeplus.hicamplay.ActivityUserHiCameraManualList;
import com.box.satrizon.iotshomeplus.utility.CameraSlotStore;
import com.box.satrizon.iotshomeplus.utility.DeviceLabels;
import com.box.satrizon.iotshomeplus.utility.PermissionUtils;
import com.box.satrizon.iotshomeplus.widget.DeviceIconLoader;
import com.box.satrizon.iotshomeplus.widget.DialogHelper;
import com.box.satrizon.iotshomeplus.widget.ListPopupDialog;
import com.box.satrizon.iotshomeplus.widget.Receive_Foreground;
import com.box.satrizon.netservice.GuardedConnection;
import com.box.satrizon.netservice.NetMessage;
import com.box.satrizon.widget.CSTBApplication;
import com.box.satrizon.widget.EditTextByteLength;
import com.box.satrizon.widget.view.DragViewPager;

import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.UnsupportedEncodingException;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Iterator;

public class ActivityUserNoBoxScene extends Activity {


    /**
     * Session data handed to the network client on connect and passed as the NODE extra; before
     * the settings screen opens, its timestamp is set to the scene id being edited.
     */
    GuardedConnection.SessionData node;
    LinearLayout changePageLayout;
    /**
     * Read only by sceneMenuListener; while it is true, no item menu is built on long press.
     */
    boolean contextMenuBlocked = false;
    /**
     * The grid item last long-pressed. The code treats its view id as the scene's slot number when
     * looking up, moving or deleting scenes.
     */
    View selectedView = null;
    /**
     * Volatile because receiveListener reads it off the main thread. It is true while a context
     * menu is open or an item is being moved, and taps on scenes are ignored while it holds.
     */
    volatile boolean dragMode = false;
    /**
     * Id of the chosen context-menu item, or -1 when no menu action is in progress.
     * sceneMenuListener builds a menu only at -1, and onContextMenuClosed keeps selectedView only
     * when it is not -1.
     */
    int selectedItemId = -1;
    /**
     * The scene being created or edited; results for request codes 61 and 62 are written into it.
     */
    Scene selectedScene = null;
    /**
     * Slot number saved when the delete prompt opens, so deleteClickListener knows which scene to
     * remove after confirmation.
     */
    int deleteSceneId = -1;
    private PageManager pages;
    private DragViewPager pager;
    /**
     * Devices from NetClient.getTasks, refreshed on each connect and each scene tap; scene actions
     * are matched against it by payload.
     */
    private ArrayList<CacheItem> devices;
    /**
     * True until the scene file has been read. Saving is skipped while it holds, because
     * saveToFile would otherwise write the still-empty list over the stored scenes.
     * onActivityResult also clears it, and after that a later connect does not read the file.
     */
    private boolean pendingLoad;
    private DialogHelper messageDialog;
    private Receive_Foreground foregroundReceiver;
    private DeviceIconLoader iconCache;
    private SettingsStore userPrefs;
    /**
     * Thread running actionRunner; a new one is started only when none exists or the last one has
     * ended.
     */
    private Thread actionThread;
    /**
     * Cleared in onResume and set in onDestroy; actionRunner checks it on every pass and stops
     * once it is true.
     */
    private volatile boolean stopped;
    /**
     * Guards pendingActions between the main thread, which adds taps, and actionRunner, which
     * removes due items.
     */
    private Object listLock;
    private ArrayList<PendingAction> pendingActions;

    /**
     * Builds the helpers and the pager, copies debug bits into the application flags, wires every
     * listener and asks for permissions. Scenes are not loaded here: they are read when
     * connectListener first fires.
     */
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_user_nobox_scene);
        // Starts the network service that the connect in onResume and the sends in this class go
        // through.
        NetClient.startServiceFromPackage(getApplicationContext(), "ActivityUserNoBoxScene", "");
        this.node = new GuardedConnection.SessionData();
        this.messageDialog = new DialogHelper(this);
        this.foregroundReceiver = new Receive_Foreground(this);
        this.iconCache = new DeviceIconLoader();
        this.userPrefs = new SettingsStore(getApplicationContext());
        this.pages = new PageManager();
        this.pendingLoad = true;
        this.listLock = new Object();
        this.pendingActions = new ArrayList<>();
        // The debug flag word is read as bits: bit 0 turns on mainActive, bit 1 dialogShown and
        // bit 2 nearbyEnabled. Each flag is only ever switched on here, never off; for example,
        // flags 5 sets mainActive and nearbyEnabled and leaves dialogShown as it was.
        this.userPrefs.setServerFlags(3, true);
        long flags = this.userPrefs.getDebugModeFlag();
        if (!ApplicationIOTNoGroup.getInstance().mainActive) {
            ApplicationIOTNoGroup.getInstance().mainActive = (1 & flags) > 0;
        }
        if (!ApplicationIOTNoGroup.getInstance().dialogShown) {
            ApplicationIOTNoGroup.getInstance().dialogShown = (2 & flags) > 0;
        }
        if (!ApplicationIOTNoGroup.getInstance().nearbyEnabled) {
            ApplicationIOTNoGroup.getInstance().nearbyEnabled = (4 & flags) > 0;
        }
        ImageView btnBack = (ImageView) findViewById(R.id.imgBack_user_scene);
        ImageView btnMenu = (ImageView) findViewById(R.id.imgAdd_user_scene);
        Button btnPageMenu = (Button) findViewById(R.id.btnPageMenu_user_scene);
        this.changePageLayout = (LinearLayout) findViewById(R.id.llayoutChangePage_user_main);
        this.pager = (DragViewPager) findViewById(R.id.viewpager);
        this.pager.init(this);
        // Dragging stays off until the move item of the context menu turns it on for one selected
        // view.
        this.pager.setEnableDrag(false);
        this.pager.setOnChanageListener(this.pageSwapListener);
        this.pager.setOnItemClickListener(this.itemClickListener);
        this.pager.setOnPageDidChangeListener(this.pageChangeListener);
        this.pager.setOnCreateContextMenuListener(this.sceneMenuListener);
        this.pager.setupAdapter();
        LinearLayout vLayout = (LinearLayout) findViewById(R.id.linearLayout_Pagination);
        this.pager.getPagination().setContainer(vLayout);
        // At this point the scene list is still empty, so this builds only the single default
        // page.
        refreshPages();
        btnBack.setClickable(true);
        btnBack.setOnClickListener(this.clickListener);
        btnMenu.setClickable(true);
        btnMenu.setOnClickListener(this.clickListener);
        btnPageMenu.setClickable(true);
        btnPageMenu.setOnClickListener(this.clickListener);
        // The page button shows its add/remove page menu through clickListener, which calls
        // showContextMenu.
        btnPageMenu.setOnCreateContextMenuListener(this.pageMenuListener);
        this.changePageLayout.setClickable(true);
        this.changePageLayout.setOnClickListener(this.clickListener);
        PermissionUtils.checkAndRequestPermissions(this);
    }

    @Override
    protected void onStart() {
        super.onStart();
    }

    /**
     * Clears stopped so a new action thread can run, registers the foreground receiver, and
     * connects. The connect result arrives in connectListener.
     */
    @Override
    protected void onResume() {
        super.onResume();
        this.stopped = false;
        NetClient client = NetClient.getInstance();
        this.foregroundReceiver.register();
        client.connect(getApplicationContext(), this.node, 0, this.receiveListener, this.connectListener, 2);
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        ArrayList<CameraSlotStore.SlotItem> actionList;
        super.onActivityResult(requestCode, resultCode, data);
        // Any returning child screen ends drag mode and the current selection. It also marks the
        // scenes as loaded, so saving is allowed from now on.
        this.pendingLoad = false;
        this.dragMode = false;
        this.selectedItemId = -1;
        this.selectedView = null;
        // -78 is the result code exitClickListener sets. Passing it on and finishing closes this
        // screen as well when a child screen exits that way.
        if (resultCode == -78) {
            setResult(resultCode);
            finish();
            return;
        }
        switch (requestCode) {
            // Result of the icon picker started by menu item 2. POS is the chosen icon number.
            case 61:
                if (resultCode == RESULT_OK) {
                    int iconNo = data.getExtras().getInt("POS", -1);
                    // numbers past the built-in icons stand for a custom image
                    if ((iconNo < 0 || this.selectedScene.iconNo == iconNo) && iconNo < DeviceIconLoader.iconResIds.length) {
                        // Example: with the current icon at 3, returning 3 leaves here without a
                        // refresh. A returned number at or past the built-in icon count is stored
                        // and redrawn even when it is unchanged.
                        return;
                    }
                    // Stored as a byte, so numbers above 127 become negative; refreshPages treats
                    // negative numbers as custom icons too.
                    this.selectedScene.iconNo = (byte) iconNo;
                    break;
                } else {
                    return;
                }
            // Result of the settings screen. Both a new scene (from the add button) and an edited
            // one (menu item 3) come back here with the full action list, name and icon.
            case 62:
                if (resultCode == RESULT_OK && data != null) {
                    actionList = (ArrayList<CameraSlotStore.SlotItem>) data.getSerializableExtra("ACTION_LIST");
                    String sceneName = data.getStringExtra("SCENE_NAME");
                    byte sceneIconNo = data.getByteExtra("SCENE_ICON_NO", (byte) 0);
                    if (actionList == null || this.selectedScene == null) {
                        return;
                    }
                    this.selectedScene.name = sceneName;
                    this.selectedScene.iconNo = sceneIconNo;
                    if (!actionList.isEmpty()) {
                        this.selectedScene.actions.clear();
                        Iterator<CameraSlotStore.SlotItem> it = actionList.iterator();
                        while (it.hasNext()) {
                            CameraSlotStore.SlotItem slot = it.next();
                            Scene.SceneAction action = new Scene.SceneAction();
                            // Only the first group of each slot's info and its first stream name
                            // are kept in the action.
                            action.kind = slot.info.groupsA[0].kind;
                            action.state = slot.info.groupsA[0].device;
                            action.value = slot.info.groupsA[0].value;
                            action.option = slot.info.groupsA[0].delay;
                            action.payload = slot.info.groupsA[0].node.copy();
                            action.name = slot.mainStreams[0].name;
                            // An unnamed device gets a name from its type, looked up by the node's
                            // port.
                            if (action.name.equals("")) {
                                action.name = DeviceLabels.getDeviceTypeName(getApplicationContext(), slot.info.groupsA[0].node.port);
                            }
                            this.selectedScene.actions.add(action);
                        }
                        // actionCount is kept equal to the list size because Scene.writeTo writes
                        // exactly actionCount action records.
                        this.selectedScene.actionCount = (short) this.selectedScene.actions.size();
                    } else {
                        this.selectedScene.actions.clear();
                        this.selectedScene.actionCount = 0;
                    }
                    // For a scene from createScene, this is where it first enters the list. For an
                    // edited one, putScene puts it back at its own slot.
                    this.pages.putScene(this.selectedScene);
                    break;
                } else {
                    return;
                }
            default:
                return;
        }
        // Reached only through the breaks above, after the selected scene has changed.
        refreshPages();
    }

    /**
     * Disconnects, saves the scenes if they have been loaded, and releases the receiver, the icon
     * cache and any open dialog.
     */
    @Override
    protected void onPause() {
        super.onPause();
        NetClient.getInstance().disconnect();
        // scenes are saved once read, so edits survive the process being killed in the background
        if (!this.pendingLoad) {
            this.pages.saveToFile();
        }
        this.foregroundReceiver.unregister();
        this.iconCache.clearCache();
        this.messageDialog.dismiss();
    }

    /**
     * Saves once more if loaded, stops the action thread at its next check, frees icons and
     * settings, and stops the network service unless the application's checkService is set.
     */
    @Override
    protected void onDestroy() {
        super.onDestroy();
        if (!this.pendingLoad) {
            this.pages.saveToFile();
        }
        this.stopped = true;
        this.iconCache.clearCache();
        this.iconCache.releaseBitmap();
        if (this.userPrefs != null) {
            this.userPrefs.close();
        }
        CSTBApplication appInstance = (CSTBApplication) getApplication();
        if (!appInstance.checkService) {
            NetClient.stopService(appInstance);
        }
    }

    @Override
    public boolean onContextItemSelected(MenuItem item) {
        // Recording the id keeps selectedView alive through onContextMenuClosed. Paths that finish
        // at once (failed lookups and the page items) put it back to -1.
        this.selectedItemId = item.getItemId();
        this.dragMode = false;
        switch (item.getItemId()) {
            // Move: dragging is enabled only for the selected view. onItemMove or onItemDrop turns
            // it off again, and pageSwapListener stores the new slots.
            case 0:
                this.dragMode = true;
                this.pager.setEnableDrag(true);
                this.pager.setFreeDragMode(true);
                this.pager.setDragLimitTarget(this.selectedView);
                this.pager.setItemSelect(this.selectedView);
                Toast.makeText(getApplicationContext(), "請點選項目進行移動", Toast.LENGTH_SHORT).show();
                break;
            case 1:
                this.selectedScene = this.pages.findSceneOnPage(this.selectedView.getId());
                if (this.selectedScene != null) {
                    showEditNameDialog();
                    break;
                } else {
                    // No scene sits at the selected slot. A toast with empty text is shown and the
                    // selection is released.
                    Toast.makeText(getApplicationContext(), "", Toast.LENGTH_SHORT).show();
                    this.selectedItemId = -1;
                    break;
                }
            case 2:
                this.selectedScene = this.pages.findSceneOnPage(this.selectedView.getId());
                if (this.selectedScene != null) {
                    // The picker's result returns to onActivityResult under 61. The scene id, type
                    // 16 and the "noboxscene" suffix match what refreshPages uses to load a custom
                    // icon.
                    Intent iconIntent = new Intent(this, ActivitySetupSelectIcon.class);
                    iconIntent.putExtra("MAC", this.selectedScene.sceneId);
                    iconIntent.putExtra("DEVICE_TYPE", (short) 16);
                    iconIntent.putExtra("NEEDRECEIVE", true);
                    iconIntent.putExtra("SUFFIXNAME", "noboxscene");
                    iconIntent.putExtra("NODE", this.node);
                    iconIntent.putExtra("KIND", 1);
                    startActivityForResult(iconIntent, 61);
                    break;
                } else {
                    Toast.makeText(getApplicationContext(), "", Toast.LENGTH_SHORT).show();
                    this.selectedItemId = -1;
                    break;
                }
            case 3:
                this.selectedScene = this.pages.findSceneOnPage(this.selectedView.getId());
                if (this.selectedScene != null) {
                    // The settings screen receives the scene id through the node's timestamp.
                    this.node.timestamp = this.selectedScene.sceneId;
                    ArrayList<CameraSlotStore.SlotItem> actionList = new ArrayList<>();
                    if (!this.selectedScene.actions.isEmpty()) {
                        Iterator<Scene.SceneAction> it = this.selectedScene.actions.iterator();
                        while (it.hasNext()) {
                            Scene.SceneAction action = it.next();
                            CameraSlotStore.SlotItem slot = new CameraSlotStore.SlotItem();
                            slot.info = new NetMessage.BulkPacket();
                            slot.info.groupsA[0].kind = action.kind;
                            slot.info.groupsA[0].device = action.state;
                            slot.info.groupsA[0].value = action.value;
                            slot.info.groupsA[0].delay = action.option;
                            slot.info.groupsA[0].node = action.payload.copy();
                            // Each stored payload is matched by equals against the connected
                            // devices. A match supplies that device's own record; otherwise a
                            // record is built from the stored payload alone.
                            boolean isFound = false;
                            if (this.devices != null && !this.devices.isEmpty()) {
                                Iterator<CacheItem> it2 = this.devices.iterator();
                                while (true) {
                                    if (!it2.hasNext()) {
                                        break;
                                    }
                                    CacheItem device = it2.next();
                                    if (device.equals(action.payload)) {
                                        isFound = true;
                                        slot.mainStreams[0] = device.key;
                                        break;
                                    }
                                }
                            }
                            if (!isFound) {
                                if (slot.mainStreams[0] == null) {
                                    slot.mainStreams[0] = new DeviceRecord((short) 0);
                                }
                                slot.mainStreams[0].loadFrom(action.payload);
                            }
                            actionList.add(slot);
                        }
                    }
                    Intent settingIntent = new Intent(this, ActivityUserNoBoxSceneSetting.class);
                    settingIntent.putExtra("NODE", this.node);
                    settingIntent.putExtra("ACTION_LIST", actionList);
                    settingIntent.putExtra("SCENE_NAME", this.selectedScene.name);
                    settingIntent.putExtra("SCENE_ICON_NO", this.selectedScene.iconNo);
                    startActivityForResult(settingIntent, 62);
                    break;
                } else {
                    Toast.makeText(getApplicationContext(), "", Toast.LENGTH_SHORT).show();
                    this.selectedItemId = -1;
                    break;
                }
            case 4:
                // Deleting asks for confirmation first. The positive button runs
                // deleteClickListener and the negative one only clears the selection.
                this.deleteSceneId = this.selectedView.getId();
                this.messageDialog.setPositiveListener(this.deleteClickListener);
                this.messageDialog.setNeutralListener(null);
                this.messageDialog.setNegativeListener(this.cancelClickListener);
                this.messageDialog.showAlertButtons(true, getString(R.string.dialog_title_message), "確定刪除此劇本", "取消", "", "確定");
                break;
            case 5:
                // Page items come from pageMenuListener and need no selected view, so the
                // selection is released right away.
                addPage();
                this.selectedItemId = -1;
                break;
            case 6:
                removePage();
                this.selectedItemId = -1;
                break;
        }
        // The menu id has already been handled above; the superclass result is returned unchanged.
        return super.onContextItemSelected(item);
    }

    @Override
    public void onContextMenuClosed(Menu menu) {
        super.onContextMenuClosed(menu);
        // The menu closed without a choice, so the long-pressed view is forgotten. Without this,
        // onItemLongClick would keep the old view, since it only sets a view when none is held.
        if (this.selectedItemId == -1) {
            this.selectedView = null;
        }
    }

    /**
     * Sends a message with flags2 122 and subtype 8 whose first eight buffer bytes hold the
     * device's 64-bit sequence, least significant byte first. Example: sequence 0x0102 gives
     * buffer[0] = 0x02, buffer[1] = 0x01 and zeros after. actionRunner calls it before a command
     * when the device's flags equal 2.
     */
    private void sendStatusRequest(CacheItem device) {
        NetMessage msg = new NetMessage();
        msg.flags2 = 122;
        msg.subtype = 8;
        long onlyCode = device.key.sequence;
        msg.buffer[0] = (byte) ((int) (255 & onlyCode));
        msg.buffer[1] = (byte) ((int) ((onlyCode >> 8) & 255));
        msg.buffer[2] = (byte) ((int) ((onlyCode >> 16) & 255));
        msg.buffer[3] = (byte) ((int) ((onlyCode >> 24) & 255));
        msg.buffer[4] = (byte) ((int) ((onlyCode >> 32) & 255));
        msg.buffer[5] = (byte) ((int) ((onlyCode >> 40) & 255));
        msg.buffer[6] = (byte) ((int) ((onlyCode >> 48) & 255));
        msg.buffer[7] = (byte) ((int) ((onlyCode >> 56) & 255));
        NetClient.getInstance().sendData(msg.toBytes(), device.payload, 2, device.payload.mode);
    }

    /**
     * Allows at most 10 pages, which at nine slots each matches PageManager's 90 slots.
     */
    private void addPage() {
        if (this.pages.pageCount >= 10) {
            Toast.makeText(getApplicationContext(), "頁數已達上限", Toast.LENGTH_SHORT).show();
            return;
        }
        PageManager pageManager = this.pages;
        pageManager.pageCount++;
        refreshPages();
    }

    /**
     * Removes the current page only when no scene sits on it, then moves every later scene back by
     * nine slots so the grid closes the gap.
     */
    private void removePage() {
        if (this.pages.pageCount <= 1) {
            Toast.makeText(getApplicationContext(), "已經剩下一頁了", Toast.LENGTH_SHORT).show();
            return;
        }
        // Example: on page 1 the page's slots are 9 through 17.
        int startIndex = this.pager.getCurrentItem() * 9;
        int endIndex = startIndex + 9;
        boolean isUsed = false;
        Iterator<Scene> it = this.pages.scenes.iterator();
        while (true) {
            if (!it.hasNext()) {
                break;
            }
            Scene scene = it.next();
            if (scene.pageIndex >= startIndex && scene.pageIndex < endIndex) {
                isUsed = true;
                break;
            }
        }
        if (isUsed) {
            Toast.makeText(getApplicationContext(), "只能刪除空頁面", Toast.LENGTH_SHORT).show();
            return;
        }
        Iterator<Scene> it2 = this.pages.scenes.iterator();
        while (it2.hasNext()) {
            Scene scene2 = it2.next();
            // The current page is empty, so every scene matched here is on a later page. For
            // example, slot 20 on page 2 becomes slot 11 on page 1.
            if (scene2.pageIndex >= startIndex) {
                scene2.pageIndex = (byte) (scene2.pageIndex - 9);
            }
        }
        PageManager pageManager = this.pages;
        pageManager.pageCount--;
        // The rebuild is posted through refreshHandler instead of called directly, so it runs on a
        // later turn of the main thread's queue.
        this.refreshHandler.sendEmptyMessage(0);
    }

    /**
     * Sends a scene command (flags 4, flags2 21, subtype 43) only for a device with nonzero flags,
     * a payload and a key; otherwise nothing is sent and no error is raised. state goes into the
     * address field and action into beta.
     */
    private void sendSceneCommand(CacheItem device, short state, short action) {
        if (device != null && device.flags != 0 && device.payload != null && device.key != null) {
            NetMessage msg = new NetMessage();
            msg.flags = 4;
            msg.flags2 = 21;
            NetMessage.AddressInfo info = new NetMessage.AddressInfo();
            device.key.storeStamp(info.header);
            info.address = state;
            info.beta = action;
            // The user's phone number is placed in a fixed 20-byte field: cut at 20 bytes or
            // padded with zeros.
            info.host = Arrays.copyOf(this.userPrefs.getUserPhoneNumber().getBytes(), 20);
            msg.buffer = info.toBytes();
            msg.subtype = 43;
            NetClient.getInstance().sendData(msg.toBytes(), device.payload, device.flags);
        }
    }

    /**
     * Rebuilds every page and item from the scene list. It does nothing while the user is touching
     * or the pager is scrolling, so a gesture is not cut off; a skipped rebuild waits for the next
     * call.
     */
    private synchronized void refreshPages() {
        if (this.pager != null && this.pager.isTouching()) {
            return;
        }
        if (this.pager.isPageScrolling()) {
            return;
        }
        int currentPage = this.pager.getCurrentItem();
        this.pager.clearPages();
        for (int i = 0; i < this.pages.pageCount; i++) {
            this.pager.addPage();
        }
        int count = this.pages.scenes.size();
        for (int i2 = 0; i2 < count; i2++) {
            Scene scene = this.pages.scenes.get(i2);
            // A pageIndex of -1 means the scene has no slot, so it is not drawn.
            if (!(scene == null || scene.pageIndex == -1)) {
                // nine scenes per page
                int pageIdx = scene.pageIndex / 9;
                // Example: slot 13 gives page 1, position 4.
                int itemIdx = scene.pageIndex % 9;
                int resId = 0;
                ImageView icon = null;
                // Icon numbers outside the built-in table load a custom image. The image is keyed
                // by the scene id, device type 16 and the "noboxscene" suffix, the same values the
                // icon picker receives.
                if (scene.iconNo < 0 || scene.iconNo >= DeviceIconLoader.iconResIds.length) {
                    DeviceRecord iconDevice = new DeviceRecord((short) 0);
                    iconDevice.sequence = scene.sceneId;
                    iconDevice.macAddress = scene.sceneId;
                    iconDevice.deviceTypeCode = 16;
                    iconDevice.name = scene.name;
                    iconDevice.count = scene.iconNo;
                    icon = new ImageView(this);
                    this.iconCache.loadIconWithSuffix(this, icon, iconDevice, "noboxscene");
                } else {
                    resId = DeviceIconLoader.iconResIds[scene.iconNo];
                }
                DragViewPager.PageItem item = icon != null ? new DragViewPager.PageItem(icon, scene.name) : new DragViewPager.PageItem(resId, scene.name);
                this.pager.addItem(pageIdx, itemIdx, item);
            }
        }
        this.pager.setupAdapter();
        this.pager.updatePagination();
        // Keeps the previous page where possible. Example: on the third of three pages after one
        // was removed, the pager moves to index 1.
        if (currentPage >= this.pager.getAdapter().getCount()) {
            currentPage = this.pager.getAdapter().getCount() - 1;
        }
        if (currentPage >= 0) {
            this.pager.setCurrentItem(currentPage);
        }
        this.pager.getAdapter().getCount();
        this.pager.notifyAdapter();
    }

    /**
     * Rename dialog for selectedScene. The new name is applied only on confirm, and the grid
     * redraws 200 ms later through refreshHandler.
     */
    private void showEditNameDialog() {
        AlertDialog.Builder alert = new AlertDialog.Builder(this, R.style.LittleDialogTheme);
        final EditTextByteLength input = new EditTextByteLength(alert.getContext());
        // 31 bytes fits the 32-byte name field that Scene.writeTo stores.
        input.setMaxByteLength(31);
        input.setText(this.selectedScene.name);
        input.setSingleLine(true);
        // The button labelled dialog_btn_ok is set as the negative button and is the one that
        // saves. The positive button labelled dialog_btn_cancel only clears the selection.
        alert.setTitle(getString(R.string.dialog_title_editName)).setIcon(android.R.drawable.ic_dialog_info).setView(input).setNegativeButton(getString(R.string.dialog_btn_ok), new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int whichButton) {
                String newName = input.getText().toString().trim();
                // A blank or unchanged name leaves the scene as it was; the selection is released
                // either way.
                if (!newName.equals("") && !newName.equals(ActivityUserNoBoxScene.this.selectedScene.name)) {
                    ActivityUserNoBoxScene.this.selectedScene.name = newName;
                    ActivityUserNoBoxScene.this.refreshHandler.sendEmptyMessageDelayed(0, 200);
                }
                ActivityUserNoBoxScene.this.selectedItemId = -1;
                ActivityUserNoBoxScene.this.selectedView = null;
            }
        }).setPositiveButton(getString(R.string.dialog_btn_cancel), new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int whichButton) {
                ActivityUserNoBoxScene.this.selectedItemId = -1;
                ActivityUserNoBoxScene.this.selectedView = null;
            }
        }).show();
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        // If the permissions asked for under code 66 are not all granted, a message is shown whose
        // button runs exitClickListener and closes the screen.
        if (requestCode == 66 && !PermissionUtils.arePermissionsGranted(permissions, grantResults)) {
            this.messageDialog.setPositiveListener(this.exitClickListener);
            this.messageDialog.showMessage(true, getString(R.string.dialog_title_message), "請開啟相應需要的權限後再使用本程式");
        }
    }

    /**
     * Holds every scene and the page count. Each scene is keyed by its pageIndex slot in the range
     * 0 to maxPages - 1, and keeping at most one scene per slot is the job of putScene.
     */
    public class PageManager {
        /**
         * 90 slots equals 10 pages of nine, the same limit addPage enforces.
         */
        private int maxPages = 90;
        public ArrayList<Scene> scenes = new ArrayList<>();
        public int pageCount = 1;

        public PageManager() {
        }

        /**
         * Keeps the first scene in list order at targetPage and moves each later one to a free
         * slot, or removes it when none is free. It returns false with no change when the list is
         * empty, or when targetPage is negative or not below the number of scenes.
         */
        private boolean resolvePageConflicts(int targetPage) {
            if (this.scenes == null || this.scenes.isEmpty() || targetPage < 0 || targetPage >= this.scenes.size()) {
                return false;
            }
            boolean hasChange = false;
            int sceneCount = this.scenes.size();
            ArrayList<Integer> toRemove = new ArrayList<>();
            boolean assigned = false;
            for (int i = 0; i < sceneCount; i++) {
                Scene scene = this.scenes.get(i);
                if (scene != null) {
                    if (scene.pageIndex != targetPage) {
                        continue;
                    } else if (!assigned) {
                        assigned = true;
                    } else {
                        // later scenes on an occupied position move to a free one
                        hasChange = true;
                        // The duplicate still sits at the target slot, so findFreePage never
                        // returns the target itself.
                        int newPage = findFreePage();
                        if (newPage < 0) {
                            toRemove.add(Integer.valueOf(i));
                        } else {
                            scene.pageIndex = (byte) newPage;
                        }
                    }
                }
            }
            if (!toRemove.isEmpty()) {
                // Removing from the highest list index down keeps the remaining saved indices
                // valid.
                for (int i2 = toRemove.size() - 1; i2 >= 0; i2--) {
                    this.scenes.remove(toRemove.get(i2).intValue());
                }
            }
            return hasChange;
        }

        /**
         * Returns the first scene at the given slot in list order, or null when the slot is out of
         * range or empty.
         */
        public Scene findSceneOnPage(int pageIndex) {
            if (pageIndex < 0 || pageIndex >= this.maxPages) {
                return null;
            }
            Iterator<Scene> it = this.scenes.iterator();
            while (it.hasNext()) {
                Scene s = it.next();
                if (s != null && s.pageIndex == pageIndex) {
                    return s;
                }
            }
            return null;
        }

        /**
         * Scans from the end and removes at most one scene at the slot, the last one in the list.
         */
        public void removeScenesOnPage(int pageIndex) {
            if (pageIndex >= 0 && this.scenes != null && !this.scenes.isEmpty()) {
                for (int i = this.scenes.size() - 1; i >= 0; i--) {
                    Scene s = this.scenes.get(i);
                    if (s != null && s.pageIndex == pageIndex) {
                        this.scenes.remove(i);
                        return;
                    }
                }
            }
        }

        /**
         * List index of the first scene at the slot, or -1.
         */
        public int indexOfPage(int pageIndex) {
            if (pageIndex < 0 || pageIndex >= this.maxPages) {
                return -1;
            }
            int count = this.scenes.size();
            for (int i = 0; i < count; i++) {
                Scene s = this.scenes.get(i);
                if (s != null && s.pageIndex == pageIndex) {
                    return i;
                }
            }
            return -1;
        }

        /**
         * Ignores null scenes and scenes with no slot. Otherwise it replaces whatever sits at the
         * same slot, or appends, then settles duplicates and grows pageCount to cover the slot.
         */
        public void putScene(Scene newScene) {
            if (newScene != null && newScene.pageIndex >= 0) {
                int i = indexOfPage(newScene.pageIndex);
                if (i >= 0) {
                    this.scenes.set(i, newScene);
                } else {
                    this.scenes.add(newScene);
                }
                resolvePageConflicts(newScene.pageIndex);
                updatePageCount();
            }
        }

        /**
         * Lowest slot that no scene uses: 0 for an empty list, -1 when all 90 are taken. Example:
         * with slots 0, 1 and 3 in use, it returns 2.
         */
        public int findFreePage() {
            if (this.scenes == null) {
                return -1;
            }
            if (this.scenes.isEmpty()) {
                return 0;
            }
            int count = this.scenes.size();
            int p = 0;
            while (true) {
                boolean isUsed = false;
                int i = 0;
                while (true) {
                    if (i >= count) {
                        break;
                    }
                    Scene s = this.scenes.get(i);
                    if (s != null && s.pageIndex == p) {
                        isUsed = true;
                        break;
                    }
                    i++;
                }
                if (!isUsed) {
                    return p;
                }
                p++;
                if (p >= this.maxPages) {
                    return -1;
                }
            }
        }

        /**
         * Highest slot in use, or -1 when there are no scenes; slots stay below 90 and fit in a
         * byte.
         */
        public int findLastPage() {
            if (this.scenes == null) {
                return -1;
            }
            if (this.scenes.isEmpty()) {
                return -1;
            }
            int count = this.scenes.size();
            byte maxPage = -1;
            for (int i = 0; i < count; i++) {
                Scene s = this.scenes.get(i);
                if (s != null && s.pageIndex > maxPage) {
                    maxPage = s.pageIndex;
                }
            }
            return maxPage;
        }

        /**
         * Only ever grows pageCount to cover the last used slot. Example: a last slot of 20 needs
         * 1 + 20 / 9 = 3 pages, so a count of 2 becomes 3 and a count of 4 stays 4.
         */
        private void updatePageCount() {
            int last = findLastPage();
            int i = 1;
            if (last >= 0) {
                i = 1 + (last / 9);
            }
            int required = i;
            this.pageCount = this.pageCount > required ? this.pageCount : required;
        }

        /**
         * Smallest id from 10000 up that no scene uses. Example: with 10000 and 10001 taken, it
         * returns 10002. It always ends, because the list holds finitely many ids.
         */
        public int nextSceneId() {
            if (this.scenes == null) {
                return -1;
            }
            if (this.scenes.isEmpty()) {
                return 10000;
            }
            int count = this.scenes.size();
            int idCode = 10000;
            while (true) {
                boolean isUsed = false;
                int i = 0;
                while (true) {
                    if (i >= count) {
                        break;
                    }
                    Scene s = this.scenes.get(i);
                    if (s != null && s.sceneId == idCode) {
                        isUsed = true;
                        break;
                    }
                    i++;
                }
                if (!isUsed) {
                    return idCode;
                }
                idCode++;
            }
        }

        /**
         * Builds a scene at the lowest free slot, named after that slot number (slot 5 gives "5"),
         * but does not add it to the list. onActivityResult adds it through putScene when the
         * settings screen returns. It returns null when all slots are full.
         */
        public Scene createScene() {
            int id = nextSceneId();
            int p = findFreePage();
            if (p < 0) {
                return null;
            }
            Scene scene = new Scene();
            scene.sceneId = id;
            scene.pageIndex = (byte) p;
            scene.name = "" + Integer.toString(p);
            scene.iconNo = 0;
            return scene;
        }

        // four bytes, least significant first, as loadFromFile reads them
        private byte[] toLittleEndian(int value) {
            return new byte[]{(byte) value, (byte) (value >> 8), (byte) (value >> 16), (byte) (value >> 24)};
        }

        /**
         * Writes the page count, the scene count, then each scene as its byte length followed by
         * its bytes, all integers four bytes least significant first; mode 0 replaces the file.
         * actionCount is synced first so each record holds every action. Errors are only printed.
         */
        public void saveToFile() {
            updatePageCount();
            Iterator<Scene> it = this.scenes.iterator();
            while (it.hasNext()) {
                Scene s = it.next();
                if (s != null) {
                    s.actionCount = (short) s.actions.size();
                }
            }
            try {
                FileOutputStream fos = ActivityUserNoBoxScene.this.openFileOutput("usernoboxscene.dat", 0);
                int count = this.scenes.size();
                fos.write(toLittleEndian(this.pageCount));
                fos.write(toLittleEndian(count));
                for (int i = 0; i < count; i++) {
                    Scene scene = this.scenes.get(i);
                    // A scene takes 40 bytes plus 56 per action, so this buffer holds records of
                    // up to 72 actions.
                    byte[] data = new byte[4096];
                    int length = scene.writeTo(data, 0);
                    fos.write(toLittleEndian(length));
                    fos.write(data, 0, length);
                }
                fos.close();
            } catch (FileNotFoundException e) {
                e.printStackTrace();
            } catch (IOException e2) {
                e2.printStackTrace();
            }
        }

        /**
         * Reads the layout saveToFile writes and appends the scenes to the current list; a file of
         * 8 bytes or fewer counts as no data. pageCount comes from the file, and updatePageCount
         * then makes sure it covers the last slot, including when the file is missing.
         */
        public void loadFromFile() {
            try {
                FileInputStream fis = ActivityUserNoBoxScene.this.openFileInput("usernoboxscene.dat");
                if (fis.available() <= 8) {
                    return;
                }
                byte[] pageField = new byte[4];
                fis.read(pageField, 0, 4);
                // Bytes read least significant first: 02 00 00 00 gives 2.
                this.pageCount = (pageField[0] & 255) + ((pageField[1] & 255) << 8) + ((pageField[2] & 255) << 16) + ((pageField[3] & 255) << 24);
                byte[] countField = new byte[4];
                fis.read(countField, 0, 4);
                int count = (countField[0] & 255) + ((countField[1] & 255) << 8) + ((countField[2] & 255) << 16) + ((countField[3] & 255) << 24) + 0;
                for (int i2 = 0; i2 < count; i2++) {
                    byte[] sizeField2 = new byte[4];
                    fis.read(sizeField2, 0, 4);
                    int sceneLen = (sizeField2[0] & 255) + ((sizeField2[1] & 255) << 8) + ((sizeField2[2] & 255) << 16) + ((sizeField2[3] & 255) << 24) + 0;
                    Scene scene = new Scene();
                    byte[] sceneData = new byte[sceneLen];
                    fis.read(sceneData, 0, sceneLen);
                    scene.readFrom(sceneData, 0);
                    this.scenes.add(scene);
                }
                fis.close();
            } catch (FileNotFoundException e) {
                e.printStackTrace();
            } catch (IOException e2) {
                e2.printStackTrace();
            }
            updatePageCount();
        }
    }

    /**
     * One stored scene. Its record is sceneId (4 bytes through NumericCodec), a 32-byte name,
     * iconNo, pageIndex, a 2-byte actionCount, then actionCount records of 56 bytes each.
     */
    private static class Scene {
        public byte iconNo;
        public String name = "";
        public ArrayList<SceneAction> actions = new ArrayList<>();
        /**
         * -1 until a slot is assigned; refreshPages skips such scenes.
         */
        public byte pageIndex = -1;
        public short actionCount = 0;
        public int sceneId;

        public static class SceneAction {
            /**
             * Each action record takes the payload header bytes, a 32-byte name, kind, state, a
             * 2-byte value and option. The returned offset always advances by exactly this size.
             */
            public static int RECORD_SIZE = 56;
            public String name;
            public byte kind;
            /**
             * Delay in seconds, read unsigned by actionRunner and counted from the tap.
             */
            public byte option;
            public NetMessage.Header payload = new NetMessage.Header();
            public byte state;
            public short value;

            public SceneAction() {
            }

            public int readFrom(byte[] buffer, int offset) {
                // A buffer too short for a full record is left unread and the offset is returned
                // unchanged.
                if (buffer.length < RECORD_SIZE + offset) {
                    return offset;
                }
                int cursor = this.payload.readFrom(buffer, offset);
                byte[] rawName = new byte[32];
                int i = 0;
                while (i < 32) {
                    rawName[i] = buffer[cursor];
                    i++;
                    cursor++;
                }
                try {
                    this.name = new String(rawName, "UTF8");
                } catch (UnsupportedEncodingException e) {
                    e.printStackTrace();
                }
                // trim also strips the zero bytes that pad the 32-byte name field.
                this.name = this.name.trim();
                int cursor2 = cursor + 1;
                this.kind = buffer[cursor];
                int cursor3 = cursor2 + 1;
                this.state = buffer[cursor2];
                this.value = NumericCodec.readShort(buffer, cursor3);
                this.option = buffer[cursor3 + 2];
                return offset + RECORD_SIZE;
            }

            public int writeTo(byte[] buffer, int offset) {
                if (buffer.length < RECORD_SIZE + offset) {
                    return offset;
                }
                int cursor = this.payload.writeTo(buffer, offset);
                // Default-charset bytes, cut to 32 or padded with zeros to fill the field exactly.
                byte[] rawName = Arrays.copyOf(this.name.getBytes(), 32);
                int i = 0;
                while (i < rawName.length) {
                    buffer[cursor] = rawName[i];
                    i++;
                    cursor++;
                }
                int cursor2 = cursor + 1;
                buffer[cursor] = this.kind;
                buffer[cursor2] = this.state;
                // writeShort returns the index after the value, which is where option goes.
                buffer[NumericCodec.writeShort(this.value, buffer, cursor2 + 1)] = this.option;
                return offset + RECORD_SIZE;
            }
        }

        public Scene() {
        }

        /**
         * Reads the header fields, then copies each 56-byte action into its own array before
         * decoding it. It returns the position after the last action.
         */
        public int readFrom(byte[] data, int offset) {
            this.sceneId = NumericCodec.readInt(data, offset);
            int cursor2 = offset + 4;
            byte[] rawName = new byte[32];
            int i = 0;
            while (i < 32) {
                rawName[i] = data[cursor2];
                i++;
                cursor2++;
            }
            try {
                this.name = new String(rawName, "UTF8");
            } catch (UnsupportedEncodingException e) {
                e.printStackTrace();
            }
            this.name = this.name.trim();
            int cursor3 = cursor2 + 1;
            this.iconNo = data[cursor2];
            int cursor4 = cursor3 + 1;
            this.pageIndex = data[cursor3];
            this.actionCount = NumericCodec.readShort(data, cursor4);
            int cursor5 = cursor4 + 2;
            for (int i2 = 0; i2 < this.actionCount; i2++) {
                byte[] actionData = new byte[SceneAction.RECORD_SIZE];
                int j = 0;
                while (j < SceneAction.RECORD_SIZE) {
                    actionData[j] = data[cursor5];
                    j++;
                    cursor5++;
                }
                SceneAction sceneAction = new SceneAction();
                sceneAction.readFrom(actionData, 0);
                this.actions.add(sceneAction);
            }
            return cursor5;
        }

        /**
         * Writes the same layout readFrom reads and returns the end offset, which saveToFile
         * stores as the record length. Null actions are not written.
         */
        public int writeTo(byte[] data, int offset) {
            int cursor = NumericCodec.writeInt(this.sceneId, data, offset);
            byte[] rawName = Arrays.copyOf(this.name.getBytes(), 32);
            int i = 0;
            while (i < rawName.length) {
                data[cursor] = rawName[i];
                i++;
                cursor++;
            }
            int cursor2 = cursor + 1;
            data[cursor] = this.iconNo;
            data[cursor2] = this.pageIndex;
            int cursor3 = NumericCodec.writeShort(this.actionCount, data, cursor2 + 1);
            for (int i2 = 0; i2 < this.actionCount; i2++) {
                SceneAction action = this.actions.get(i2);
                if (action != null) {
                    cursor3 = action.writeTo(data, cursor3);
                }
            }
            return cursor3;
        }
    }

    /**
     * One queued send: the matched device, the action, and the tap time in milliseconds from which
     * the action's delay is counted.
     */
    private class PendingAction {
        public CacheItem device;
        public Scene.SceneAction action;
        public long timestamp;
    }

    /**
     * On a dialog timeout, it hides the progress dialog and shows the timeout message, whose
     * button clears the selection.
     */
    private DialogHelper.TimeoutListener timeoutListener = new DialogHelper.TimeoutListener() {
        @Override
        public void onTimeout() {
            ActivityUserNoBoxScene.this.messageDialog.dismissProgress();
            ActivityUserNoBoxScene.this.messageDialog.setPositiveListener(ActivityUserNoBoxScene.this.cancelClickListener);
            ActivityUserNoBoxScene.this.messageDialog.setNeutralListener(null);
            ActivityUserNoBoxScene.this.messageDialog.setNegativeListener(null);
            ActivityUserNoBoxScene.this.messageDialog.showMessage(true, ActivityUserNoBoxScene.this.getString(R.string.dialog_title_message), ActivityUserNoBoxScene.this.getString(R.string.dialog_content_timeout));
        }
    };
    NetClient.RecvListener receiveListener = new NetClient.RecvListener() {
        @Override
        public void onRecv(byte[] data, GuardedConnection.SessionData n, int length, int port) {
            // Only messages with data[1] of 0 and data[2] of 28 or 66 are looked at, and they are
            // dropped while dragging; no message changes state here.
            if (data[1] == 0) {
                switch (data[2]) {
                    case 28:
                    case 66:
                        if (ActivityUserNoBoxScene.this.dragMode) {
                            return;
                        }
                        break;
                }
            }
        }

        @Override
        public void onLargeDataRecv(String s, int s1, byte[] bytes) {
        }
    };
    DialogInterface.OnClickListener cancelClickListener = new DialogInterface.OnClickListener() {
        @Override
        public void onClick(DialogInterface dialog, int id) {
            ActivityUserNoBoxScene.this.selectedItemId = -1;
            ActivityUserNoBoxScene.this.selectedView = null;
        }
    };
    /**
     * Confirmed delete: removes the scene at the slot saved in deleteSceneId and redraws.
     */
    DialogInterface.OnClickListener deleteClickListener = new DialogInterface.OnClickListener() {
        @Override
        public void onClick(DialogInterface dialog, int id) {
            ActivityUserNoBoxScene.this.selectedItemId = -1;
            ActivityUserNoBoxScene.this.selectedView = null;
            if (ActivityUserNoBoxScene.this.pages != null) {
                ActivityUserNoBoxScene.this.pages.removeScenesOnPage(ActivityUserNoBoxScene.this.deleteSceneId);
                ActivityUserNoBoxScene.this.refreshPages();
            }
        }
    };
    NetClient.ConnectListener connectListener = new NetClient.ConnectListener() {
        @Override
        public void onConnectComplete(GuardedConnection.SessionData n, int result) {
            // When the service reports state 1, the setup screen opens with timestamp 1 and KIND
            // 1, and no scenes are loaded on this callback.
            if (NetClient.getInstance().getServiceState() == 1) {
                GuardedConnection.SessionData message = new GuardedConnection.SessionData();
                message.timestamp = 1;
                Intent intent = new Intent(ActivityUserNoBoxScene.this, ActivitySetupInit.class);
                intent.putExtra("NODE", message);
                intent.putExtra("KIND", 1);
                ActivityUserNoBoxScene.this.startActivityForResult(intent, 0);
                return;
            }
            ActivityUserNoBoxScene.this.devices = NetClient.getInstance().getTasks();
            Iterator<CacheItem> it = ActivityUserNoBoxScene.this.devices.iterator();
            while (it.hasNext()) {
                CacheItem device = it.next();
                // With mainActive on, every device gets userRight 1, which onItemClick requires
                // before it queues an action.
                if (ApplicationIOTNoGroup.getInstance().mainActive) {
                    device.key.userRight = 1;
                }
            }
            // Only the first successful connect reads the file; later reconnects keep the scenes
            // already in memory.
            if (ActivityUserNoBoxScene.this.pendingLoad) {
                ActivityUserNoBoxScene.this.pendingLoad = false;
                ActivityUserNoBoxScene.this.pages.loadFromFile();
                ActivityUserNoBoxScene.this.refreshPages();
            }
        }

        @Override
        public void onConnectFail(int errCode, GuardedConnection.SessionData n, int errType) {
        }

        @Override
        public void onLargeDataFail(String s, int param) {
        }
    };
    DialogInterface.OnClickListener exitClickListener = new DialogInterface.OnClickListener() {
        @Override
        public void onClick(DialogInterface dialog, int id) {
            // The same -78 that onActivityResult passes upward, so any screen above in the chain
            // closes too.
            ActivityUserNoBoxScene.this.setResult(-78);
            ActivityUserNoBoxScene.this.finish();
        }
    };
    View.OnClickListener clickListener = new View.OnClickListener() {
        @Override
        public void onClick(View v) {
            switch (v.getId()) {
                // The add button opens the settings screen with an empty action list for a new
                // scene that is not stored yet; it is stored when the screen returns under 62.
                case R.id.imgAdd_user_scene:
                    ActivityUserNoBoxScene.this.selectedScene = ActivityUserNoBoxScene.this.pages.createScene();
                    if (ActivityUserNoBoxScene.this.selectedScene == null) {
                        Toast.makeText(ActivityUserNoBoxScene.this.getApplicationContext(), "數量已到上限", Toast.LENGTH_SHORT).show();
                        return;
                    }
                    ActivityUserNoBoxScene.this.node.timestamp = ActivityUserNoBoxScene.this.selectedScene.sceneId;
                    ArrayList<CameraSlotStore.SlotItem> actionList = new ArrayList<>();
                    Intent settingIntent = new Intent(ActivityUserNoBoxScene.this, ActivityUserNoBoxSceneSetting.class);
                    settingIntent.putExtra("NODE", ActivityUserNoBoxScene.this.node);
                    settingIntent.putExtra("ACTION_LIST", actionList);
                    settingIntent.putExtra("SCENE_NAME", ActivityUserNoBoxScene.this.selectedScene.name);
                    settingIntent.putExtra("SCENE_ICON_NO", ActivityUserNoBoxScene.this.selectedScene.iconNo);
                    ActivityUserNoBoxScene.this.startActivityForResult(settingIntent, 62);
                    return;
                case R.id.btnPageMenu_user_scene:
                    v.showContextMenu();
                    return;
                case R.id.imgBack_user_scene:
                    ActivityUserNoBoxScene.this.onBackPressed();
                    return;
                case R.id.llayoutChangePage_user_main:
                    // Page switch popup. Each choice records a number through setIntReserve01,
                    // opens the chosen screen and finishes this one.
                    ListPopupDialog popup = new ListPopupDialog(ActivityUserNoBoxScene.this, ActivityUserNoBoxScene.this.changePageLayout, R.id.llayoutRoot_user_main, new ArrayAdapter<>(ActivityUserNoBoxScene.this, android.R.layout.simple_dropdown_item_1line, new String[]{"", ""}));
                    popup.setItemSelectedListener(new ListPopupDialog.ItemSelectedListener() {
                        @Override
                        public void OnItemSelected(int itemId) {
                            Intent pageIntent = null;
                            switch (itemId) {
                                case 0:
                                    ActivityUserNoBoxScene.this.userPrefs.setIntReserve01(0);
                                    pageIntent = new Intent(ActivityUserNoBoxScene.this, ActivityUserNoBoxMain.class);
                                    break;
                                case 1:
                                    ActivityUserNoBoxScene.this.userPrefs.setIntReserve01(2);
                                    pageIntent = new Intent(ActivityUserNoBoxScene.this, ActivityUserHiCameraManualList.class);
                                    break;
                                case 2:
                                    ActivityUserNoBoxScene.this.userPrefs.setIntReserve01(3);
                                    pageIntent = new Intent(ActivityUserNoBoxScene.this, ActivityUserQuickCtrlDeviceList.class);
                                    pageIntent.putExtra("HIDE_SYSTEM_SETTING", true);
                                    break;
                            }
                            if (pageIntent != null) {
                                ActivityUserNoBoxScene.this.startActivityForResult(pageIntent, 0);
                                ActivityUserNoBoxScene.this.finish();
                            }
                        }
                    });
                    popup.show();
                    return;
                default:
                    return;
            }
        }
    };
    View.OnCreateContextMenuListener sceneMenuListener = new View.OnCreateContextMenuListener() {
        @Override
        public void onCreateContextMenu(ContextMenu menu, View v, ContextMenu.ContextMenuInfo menuInfo) {
            // The item menu is built only after a long press has chosen a view and while no other
            // menu action is pending. dragMode is set so scene taps are ignored while the menu is
            // open, and onContextItemSelected clears it again.
            if (!ActivityUserNoBoxScene.this.contextMenuBlocked && ActivityUserNoBoxScene.this.selectedView != null && ActivityUserNoBoxScene.this.selectedItemId == -1) {
                ActivityUserNoBoxScene.this.dragMode = true;
                menu.setHeaderTitle(ActivityUserNoBoxScene.this.getString(R.string.act_user_boxlist_menu_title));
                menu.add(0, 0, 0, ActivityUserNoBoxScene.this.getString(R.string.act_user_boxlist_menu_dragItem));
                menu.add(0, 1, 1, ActivityUserNoBoxScene.this.getString(R.string.act_user_boxlist_menu_editName));
                menu.add(0, 2, 2, ActivityUserNoBoxScene.this.getString(R.string.act_user_boxlist_menu_editIcon));
                menu.add(0, 3, 3, "");
                menu.add(0, 4, 4, "");
            }
        }
    };
    View.OnCreateContextMenuListener pageMenuListener = new View.OnCreateContextMenuListener() {
        @Override
        public void onCreateContextMenu(ContextMenu menu, View v, ContextMenu.ContextMenuInfo menuInfo) {
            // Also sets dragMode, so taps on scenes are ignored while the page menu is open.
            ActivityUserNoBoxScene.this.dragMode = true;
            menu.setHeaderTitle(ActivityUserNoBoxScene.this.getString(R.string.act_user_boxlist_menu_title));
            menu.add(0, 5, 0, ActivityUserNoBoxScene.this.getString(R.string.act_user_boxlist_menu_addPage));
            menu.add(0, 6, 1, ActivityUserNoBoxScene.this.getString(R.string.act_user_boxlist_menu_removePage));
        }
    };
    DragViewPager.OnChangeListener pageSwapListener = new DragViewPager.OnChangeListener() {
        @Override
        public void onOrderChanged(int fromPage, int toPage) {
            // After a move, the scenes at the two slots trade places. When the target slot is
            // empty, the source scene simply moves there. Example: moving slot 2 onto an occupied
            // slot 7 leaves each scene at the other's slot.
            ActivityUserNoBoxScene.this.dragMode = false;
            Scene sourceScene = ActivityUserNoBoxScene.this.pages.findSceneOnPage(fromPage);
            byte sourceIndex = (byte) fromPage;
            Scene targetScene = ActivityUserNoBoxScene.this.pages.findSceneOnPage(toPage);
            byte targetIndex = (byte) toPage;
            if (sourceScene != null) {
                sourceScene.pageIndex = targetIndex;
            }
            if (targetScene != null) {
                targetScene.pageIndex = sourceIndex;
            }
            ActivityUserNoBoxScene.this.refreshPages();
        }
    };
    DragViewPager.OnItemEventListener itemClickListener = new DragViewPager.OnItemEventListener() {
        // The first long press wins: a new one does not replace a held view until the menu closes
        // without a choice or a move ends.
        @Override
        public void onItemLongClick(View holderView, int itemId) {
            if (ActivityUserNoBoxScene.this.selectedView == null) {
                ActivityUserNoBoxScene.this.selectedView = holderView;
            }
        }

        // Any move ends the one-shot move mode and releases the selection.
        @Override
        public void onItemMove(View view, int x, int y) {
            ActivityUserNoBoxScene.this.pager.setEnableDrag(false);
            ActivityUserNoBoxScene.this.pager.setFreeDragMode(false);
            ActivityUserNoBoxScene.this.pager.setDragLimitTarget(null);
            ActivityUserNoBoxScene.this.pager.setItemNotSelect(ActivityUserNoBoxScene.this.selectedView);
            ActivityUserNoBoxScene.this.selectedView = null;
            ActivityUserNoBoxScene.this.selectedItemId = -1;
        }

        @Override
        public void onItemUp(View view, int x, int y) {
        }

        @Override
        public void onItemDown(View view, int x, int y) {
        }

        // A drop onto another view while the pager is not dragging also ends move mode and
        // releases the selection; with nothing selected, only dragMode is cleared.
        @Override
        public void onItemDrop(View v, int itemId, int x, int y) {
            if (ActivityUserNoBoxScene.this.selectedView == null) {
                ActivityUserNoBoxScene.this.dragMode = false;
            } else if (ActivityUserNoBoxScene.this.selectedView != null && ActivityUserNoBoxScene.this.selectedView != v && !ActivityUserNoBoxScene.this.pager.isDragging()) {
                ActivityUserNoBoxScene.this.pager.setEnableDrag(false);
                ActivityUserNoBoxScene.this.pager.setFreeDragMode(false);
                ActivityUserNoBoxScene.this.pager.setDragLimitTarget(null);
                ActivityUserNoBoxScene.this.pager.setItemNotSelect(ActivityUserNoBoxScene.this.selectedView);
                ActivityUserNoBoxScene.this.selectedView = null;
                ActivityUserNoBoxScene.this.selectedItemId = -1;
            }
        }

        // A tap on a scene with actions queues each action for its matching device and makes sure
        // the action thread is running. Taps are ignored in drag mode, and a scene with no actions
        // does nothing.
        @Override
        public void onItemClick(View v, int itemId) {
            if (!ActivityUserNoBoxScene.this.dragMode) {
                Scene scene = ActivityUserNoBoxScene.this.pages.findSceneOnPage(itemId);
                if (scene != null && !scene.actions.isEmpty()) {
                    ActivityUserNoBoxScene.this.devices = NetClient.getInstance().getTasks();
                    Iterator<CacheItem> it = ActivityUserNoBoxScene.this.devices.iterator();
                    while (it.hasNext()) {
                        CacheItem item = it.next();
                        // With mainActive on, every device is given kind, level, flags and
                        // userRight of 1 before matching.
                        if (ApplicationIOTNoGroup.getInstance().mainActive) {
                            item.payload.kind = 1;
                            item.payload.level = 1;
                            item.payload.flags = 1;
                            item.key.userRight = 1;
                        }
                    }
                    Iterator<Scene.SceneAction> it2 = scene.actions.iterator();
                    while (it2.hasNext()) {
                        Scene.SceneAction action = it2.next();
                        if (action != null) {
                            PendingAction pending = new PendingAction();
                            pending.action = action;
                            Iterator<CacheItem> it3 = ActivityUserNoBoxScene.this.devices.iterator();
                            while (true) {
                                if (!it3.hasNext()) {
                                    break;
                                }
                                CacheItem item2 = it3.next();
                                // The first device whose equals matches the stored payload
                                // receives the action.
                                if (item2 != null && item2.equals(action.payload)) {
                                    pending.device = item2;
                                    break;
                                }
                            }
                            // Actions with no matching device, or a device whose userRight is 0,
                            // are dropped. A thread that is already running picks up new items on
                            // its next pass.
                            if (pending.device != null && pending.device.key.userRight != 0) {
                                pending.timestamp = System.currentTimeMillis();
                                synchronized (ActivityUserNoBoxScene.this.listLock) {
                                    ActivityUserNoBoxScene.this.pendingActions.add(pending);
                                }
                                if (ActivityUserNoBoxScene.this.actionThread == null || !ActivityUserNoBoxScene.this.actionThread.isAlive()) {
                                    ActivityUserNoBoxScene.this.actionThread = new Thread(ActivityUserNoBoxScene.this.actionRunner);
                                    ActivityUserNoBoxScene.this.actionThread.start();
                                }
                            }
                        }
                    }
                }
            }
        }
    };
    DragViewPager.OnPageDidChangeListener pageChangeListener = new DragViewPager.OnPageDidChangeListener() {
        @Override
        public void onPageChanged(int page) {
        }
    };
    /**
     * Runs refreshPages on the thread that created the handler, so other code can request a
     * rebuild by posting message 0.
     */
    @SuppressLint("HandlerLeak")
    Handler refreshHandler = new Handler() {
        @Override
        public void handleMessage(Message msg) {
            switch (msg.what) {
                case 0:
                    ActivityUserNoBoxScene.this.refreshPages();
                    return;
                default:
                    return;
            }
        }
    };
    /**
     * Loops about once a second: it takes due actions out of the queue under listLock, sends them
     * outside the lock, and ends when the queue is empty or stopped is set. An empty queue ends
     * the thread, and the next tap starts a new one.
     */
    Runnable actionRunner = new Runnable() {
        @Override
        public void run() {
            ArrayList<PendingAction> buffer = new ArrayList<>();
            ArrayList<Integer> toRemove = new ArrayList<>();
            boolean allDone = false;
            while (!Thread.interrupted() && !ActivityUserNoBoxScene.this.stopped && !allDone) {
                long now = System.currentTimeMillis();
                buffer.clear();
                toRemove.clear();
                synchronized (ActivityUserNoBoxScene.this.listLock) {
                    if (!ActivityUserNoBoxScene.this.pendingActions.isEmpty()) {
                        // Walking backwards makes the saved indices descending, so removing them
                        // in that order keeps the remaining ones valid.
                        for (int i = ActivityUserNoBoxScene.this.pendingActions.size() - 1; i >= 0; i--) {
                            PendingAction item = ActivityUserNoBoxScene.this.pendingActions.get(i);
                            Integer removeIndex = Integer.valueOf(i);
                            if (item.device == null || item.action == null) {
                                toRemove.add(removeIndex);
                            } else {
                                // an action stays queued until its delay in seconds has passed
                                long duration = item.timestamp + ((item.action.option & 0xffL) * 1000);
                                // Example: an option of 5 queued at time t is sent on the first
                                // pass at or after t + 5000 ms. Masking with 0xff makes a stored
                                // byte of -56 count as 200 seconds.
                                if (item.timestamp == 0 || now >= duration) {
                                    buffer.add(item);
                                    toRemove.add(removeIndex);
                                }
                            }
                        }
                        Iterator<Integer> it = toRemove.iterator();
                        while (it.hasNext()) {
                            ActivityUserNoBoxScene.this.pendingActions.remove(it.next().intValue());
                        }
                    } else {
                        allDone = true;
                    }
                }
                if (ActivityUserNoBoxScene.this.stopped) {
                    break;
                } else if (allDone) {
                    break;
                } else {
                    Iterator<PendingAction> it2 = buffer.iterator();
                    while (it2.hasNext()) {
                        PendingAction item2 = it2.next();
                        Scene.SceneAction action = item2.action;
                        // Actions with kind below 2 are taken off the queue without sending
                        // anything.
                        if (action.kind >= 2) {
                            byte realState = 0;
                            byte realValue = action.state;
                            // The stored state becomes a one-bit command value chosen by device
                            // type. Example: type 15 maps state 2 to 4, while types 302, 305 and
                            // 308 map state 0 to 8. A state with no mapping leaves realState at 0,
                            // and nothing is sent.
                            switch (item2.device.key.deviceTypeCode) {
                                case 15:
                                    switch (realValue) {
                                        case 0:
                                            realState = 1;
                                            break;
                                        case 1:
                                            realState = 2;
                                            break;
                                        case 2:
                                            realState = 4;
                                            break;
                                        case 3:
                                            realState = 8;
                                            break;
                                        case 4:
                                            realState = 16;
                                            break;
                                    }
                                    if (realState == 0) {
                                        break;
                                    }
                                    // For devices whose flags equal 2, a status request goes out
                                    // first, then the command.
                                    if (item2.device.flags == 2) {
                                        ActivityUserNoBoxScene.this.sendStatusRequest(item2.device);
                                    }
                                    ActivityUserNoBoxScene.this.sendSceneCommand(item2.device, realState, action.value);
                                    break;
                                case 301:
                                    // Type 301 has a single command: only state 0 maps, to 1.
                                    if (realValue == 0) {
                                        realState = 1;
                                    }
                                    if (realState == 0) {
                                        break;
                                    } else {
                                        if (item2.device.flags == 2) {
                                            ActivityUserNoBoxScene.this.sendStatusRequest(item2.device);
                                        }
                                        ActivityUserNoBoxScene.this.sendSceneCommand(item2.device, realState, action.value);
                                        break;
                                    }
                                case 303:
                                case 304:
                                    // Types 303 and 304 act only on state 0. A positive value
                                    // switches on and locks, anything else switches off and
                                    // unlocks. The key is sent as an extended status of type 2
                                    // instead of through sendSceneCommand.
                                    if (realValue != 0) {
                                        break;
                                    } else {
                                        if (action.value > 0) {
                                            item2.device.key.extras.switchOn = true;
                                            item2.device.key.extras.lockedFlag = true;
                                        } else {
                                            item2.device.key.extras.switchOn = false;
                                            item2.device.key.extras.lockedFlag = false;
                                        }
                                        item2.device.key.extras.pvpFlag = false;
                                        if (item2.device.flags == 2) {
                                            ActivityUserNoBoxScene.this.sendStatusRequest(item2.device);
                                        }
                                        NetMessage msg = new NetMessage();
                                        msg.flags2 = 29;
                                        NetMessage.ExtendedStatus statusRequest = new NetMessage.ExtendedStatus();
                                        item2.device.key.storeToExtendedStatus(statusRequest);
                                        statusRequest.type = 2;
                                        msg.buffer = statusRequest.toBytes();
                                        msg.subtype = 96;
                                        NetClient.getInstance().sendData(msg.toBytes(), item2.device.payload, item2.device.flags);
                                        break;
                                    }
                                case 302:
                                case 305:
                                case 308:
                                    switch (realValue) {
                                        case 0:
                                            realState = 8;
                                            break;
                                        case 1:
                                            realState = 16;
                                            break;
                                        case 2:
                                            realState = 4;
                                            break;
                                        case 3:
                                            realState = 1;
                                            break;
                                        case 4:
                                            realState = 2;
                                            break;
                                    }
                                    if (realState == 0) {
                                        break;
                                    } else {
                                        if (item2.device.flags == 2) {
                                            ActivityUserNoBoxScene.this.sendStatusRequest(item2.device);
                                        }
                                        ActivityUserNoBoxScene.this.sendSceneCommand(item2.device, realState, action.value);
                                        break;
                                    }
                                case 306:
                                    switch (realValue) {
                                        case 0:
                                            realState = 1;
                                            break;
                                        case 1:
                                            realState = 2;
                                            break;
                                        case 2:
                                            realState = 4;
                                            break;
                                        case 3:
                                            realState = 8;
                                            break;
                                        case 4:
                                            realState = 16;
                                            break;
                                    }
                                    if (realState == 0) {
                                        break;
                                    } else {
                                        if (item2.device.flags == 2) {
                                            ActivityUserNoBoxScene.this.sendStatusRequest(item2.device);
                                            ActivityUserNoBoxScene.this.sendSceneCommand(item2.device, realState, action.value);
                                            break;
                                        } else {
                                            ActivityUserNoBoxScene.this.sendSceneCommand(item2.device, realState, action.value);
                                            break;
                                        }
                                    }
                                case 307:
                                    switch (realValue) {
                                        case 0:
                                            realState = 1;
                                            break;
                                        case 1:
                                            realState = 2;
                                            break;
                                        case 2:
                                            realState = 4;
                                            break;
                                        case 3:
                                            realState = 8;
                                            break;
                                        case 4:
                                            realState = 16;
                                            break;
                                    }
                                    if (realState == 0) {
                                        break;
                                    } else {
                                        if (item2.device.flags == 2) {
                                            ActivityUserNoBoxScene.this.sendStatusRequest(item2.device);
                                            ActivityUserNoBoxScene.this.sendSceneCommand(item2.device, realState, action.value);
                                            break;
                                        } else {
                                            ActivityUserNoBoxScene.this.sendSceneCommand(item2.device, realState, action.value);
                                            break;
                                        }
                                    }
                                default:
                                    break;
                            }
                        }
                    }
                    // Checked after sending, so a stop during the sends ends the thread before the
                    // one-second sleep.
                    if (ActivityUserNoBoxScene.this.stopped || allDone) {
                        return;
                    }
                    try {
                        Thread.sleep(1000);
                    } catch (InterruptedException e) {
                        e.printStackTrace();
                    }
                }
            }
        }
    };
}
