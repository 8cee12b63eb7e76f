/*
 * Shows the user's locally stored scenes as icons on pages of nine slots, lets the user add,
 * rename, re-icon, move, edit and delete them, and runs a scene's actions against the devices the
 * network client reports. Scenes live in the inner SceneStore, are read from a private file once
 * the service connection completes, and are written back on pause and destroy after that load. A
 * tap on a scene turns each matching device action into a PendingSend that is queued under a lock.
 * A background sendLoop thread sends each one once its delay has passed. Context-menu choices set
 * selectedMenuItem and selectedView. The dialogs and child activities those choices open reset
 * that state and call refreshPages to rebuild the pager.
 */
package com.box.satrizon.iotshomeplus;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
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

import com.box.satrizon.iotshomeplus.hicamplay.ActivityUserHiCameraManualList;
import com.box.satrizon.iotshomeplus.utility.DeviceLabels;
import com.box.satrizon.iotshomeplus.utility.LegacyCameraSlotStore;
import com.box.satrizon.iotshomeplus.utility.PermissionUtils;
import com.box.satrizon.iotshomeplus.widget.Receive_Foreground;
import com.box.satrizon.iotshomeplus.widget.DialogManager;
import com.box.satrizon.iotshomeplus.widget.DeviceIconLoader;
import com.box.satrizon.iotshomeplus.widget.ListPopupDialog;
import com.box.satrizon.netservice.GuardedConnection;
import com.box.satrizon.netservice.NetMessage;
import com.box.satrizon.widget.CSTBApplication;
import com.box.satrizon.widget.EditTextByteLength;
import com.box.satrizon.widget.view.DragViewPager;

import app.device.CacheItem;
import app.device.DeviceRecord;
import app.device.SettingsStore;
import app.device.NetClient;
import app.util.NetworkUtils;
import app.util.NumericCodec;

import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.UnsupportedEncodingException;
import java.util.ArrayList;
import java.util.Arrays;

public class ActivityUserNoBoxScene2 extends Activity {

    private SettingsStore settings;
    private boolean leavingScene = false;
    private ArrayList<CacheItem> devices;
    /**
     * Starts true and gates both the one-time file load in onConnectComplete and the saves in
     * onPause and onDestroy. Once the load has run, or a child activity has returned, it is false,
     * so the scenes in memory are written back.
     */
    private boolean needsRefresh;

    LinearLayout pageMenuLayout;  //選單清單

    boolean menuBlocked = false;    // 選單鎖
    View selectedView = null;    // 長按的View
    /**
     * Volatile because sendLoop and the UI listeners run on different threads. It is true while a
     * context menu is open or free dragging is active, which makes onItemClick ignore taps.
     */
    volatile boolean dragging = false;    // 是否可以拖曳
    /**
     * The id of the chosen context-menu item, or -1 when none is pending. onContextMenuClosed uses
     * it to decide whether to keep selectedView.
     */
    int selectedMenuItem = -1;

    /**
     * The scene a menu action, dialog or child activity is working on. onActivityResult writes the
     * returned icon, name and actions into this object.
     */
    Scene currentScene = null;
    /**
     * The slot chosen for deletion. It is kept here because deleteConfirmListener runs later,
     * after the dialog is answered.
     */
    int deleteSlot = -1;

    private DragViewPager pager;
    private SceneStore sceneStore;

    private Receive_Foreground foreground;
    GuardedConnection.SessionData node;
    private DeviceIconLoader iconHelper;

    /**
     * One action waiting to be sent. It holds the matched device, the action, and the time it was
     * queued, from which sendLoop computes when it becomes due.
     */
    private class PendingSend {
        public CacheItem target;
        public Scene.Action action;
        public long queuedAt;
    }

    /**
     * Shared between the UI thread, which appends in onItemClick, and the sendLoop worker, which
     * removes entries. Every access goes through a block synchronized on lock.
     */
    private ArrayList<PendingSend> pendingSends;
    /**
     * Set true in onDestroy. sendLoop checks it at each pass and stops even if actions are still
     * queued.
     */
    private volatile boolean stopped;
    private Thread worker;
    private Object lock;
    private DialogManager dialog;

    public ActivityUserNoBoxScene2() {
        new DialogManager.TimeoutListener() {
            @Override
            public void onTimeout() {
                dialog.dismissProgress();
                dialog.setNegativeListener(refreshListener);
                dialog.setNeutralListener(null);
                dialog.setPositiveListener(null);
                dialog.showAlert(true, getString(R.string.dialog_title_message), getString(R.string.dialog_content_timeout)) ;
            }
        };
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_user_nobox_scene);

        // Makes sure the background network service is running before this screen connects to it
        // in onResume.
        NetClient.startServiceFromPackage(this.getApplicationContext(), "ActivityUserNoBoxScene2", "");

        node = new GuardedConnection.SessionData();
        dialog = new DialogManager(this);

        foreground = new Receive_Foreground(this);
        iconHelper = new DeviceIconLoader();

        settings = new SettingsStore(this.getApplicationContext());
        sceneStore = new SceneStore();

        // Scenes are not read here. They are read in onConnectComplete, once the device list is
        // available, and this flag lets that happen exactly once.
        needsRefresh = true;

        lock = new Object();
        pendingSends = new ArrayList<PendingSend>();

        settings.setServerFlags(3, true);

        // 同步設定旗標
        long flags = settings.getDebugModeFlag();
        // Each bit of the stored debug flags can only switch an application flag on, never off.
        // For example, flags 0x05 set mainActive (0x01) and nearbyEnabled (0x04) and leave the
        // other two unchanged.
        if( !ApplicationIOTNoGroup.getInstance().mainActive )
            ApplicationIOTNoGroup.getInstance().mainActive = ((flags & 0x01) > 0);
        if( !ApplicationIOTNoGroup.getInstance().dialogShown  )
            ApplicationIOTNoGroup.getInstance().dialogShown = ((flags & 0x02) > 0);
        if( !ApplicationIOTNoGroup.getInstance().nearbyEnabled )
            ApplicationIOTNoGroup.getInstance().nearbyEnabled = ((flags & 0x04) > 0);
        if( !ApplicationIOTNoGroup.getInstance().notifyEnabled )
            ApplicationIOTNoGroup.getInstance().notifyEnabled = ((flags & 0x08) > 0);

        //返回鈕
        ImageView backView = findViewById(R.id.imgBack_user_scene);

        //新增劇本
        ImageView addNewViewBtn = findViewById(R.id.imgAdd_user_scene);

        //分頁選單
        Button btnPageMenu = findViewById(R.id.btnPageMenu_user_scene);
        pageMenuLayout = findViewById(R.id.llayoutChangePage_user_main);

        pager = findViewById(R.id.viewpager);
        pager.init(this);
        // Dragging stays off until the user picks the drag item (id 0) from the scene context
        // menu. onItemMove and onItemDrop switch it off again.
        pager.setEnableDrag(false);
        pager.setOnChanageListener(dragListener);
        pager.setOnItemClickListener(itemClickListener);
        pager.setOnPageDidChangeListener(pageChangeListener);
        pager.setOnCreateContextMenuListener(sceneMenuListener);
        pager.setupAdapter();

        LinearLayout paginationParent = findViewById(R.id.linearLayout_Pagination);
        pager.getPagination().setContainer(paginationParent);

        // This first call shows the initial page count with no icons, because sceneStore is still
        // empty until loadScenes runs after the connection completes.
        refreshPages();

        backView.setClickable(true);
        backView.setOnClickListener(clickListener);

        addNewViewBtn.setClickable(true);
        addNewViewBtn.setOnClickListener(clickListener);

        btnPageMenu.setClickable(true);
        btnPageMenu.setOnClickListener(clickListener);
        // The page button both shows its menu on a single tap (see clickListener) and builds it
        // through pageMenuListener, which offers the add-page and remove-page items with ids 5 and
        // 6.
        btnPageMenu.setOnCreateContextMenuListener(pageMenuListener);

        pageMenuLayout.setClickable(true);
        pageMenuLayout.setOnClickListener(clickListener);

        // The result arrives in onRequestPermissionsResult under request code 66.
        PermissionUtils.checkAndRequestPermissions(this);
    }

	@Override
    protected void onStart() {
		super.onStart();
    }

	@Override
	protected void onResume() {
		super.onResume();

        // Cleared on every resume, so a worker started after this point keeps running until its
        // queue empties or the activity is destroyed.
        stopped = false;

        NetClient netClient = NetClient.getInstance();

        foreground.register();
        // The connection is made on every resume and dropped in onPause. onConnectComplete
        // therefore fires again each time the screen returns, but it reloads scenes only while
        // needsRefresh is still true.
        netClient.connect(this.getApplicationContext(), node, 0, receiveListener, connectListener, 2);
    }

	@Override
	protected void onPause() {
		super.onPause();
		// The disconnect comes before the save, so the file write does not depend on the
		// connection.
		NetClient.getInstance().disconnect();
        // 劇本讀入後才存檔，程序在背景被結束時編輯不會遺失
        if( !needsRefresh )
            sceneStore.saveScenes();
        foreground.unregister();
        iconHelper.clearCache();
        dialog.dismissAlert();
	}

	@Override
    protected void onDestroy() {
        super.onDestroy();

        // Same guard as in onPause: without a completed load, saving would overwrite the file with
        // an empty list.
        if( !needsRefresh )
            sceneStore.saveScenes();

        // Lets a running sendLoop exit at its next check. Queued actions that are not yet due are
        // dropped.
        stopped = true;

        iconHelper.clearCache();
        iconHelper.releaseBitmap();

        if( settings != null )
            settings.close();

        // leavingScene is set when the page popup switches to another screen, so the service is
        // kept for that screen. Otherwise it is stopped, unless the application's checkService
        // flag is set.
        if( !leavingScene ) {
            CSTBApplication application = (CSTBApplication) this.getApplication();
            if( !application.checkService )
                NetClient.stopService(application);
        }
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        // Only the request made through PermissionUtils uses code 66. If any permission was
        // refused, the alert's negative button runs closeListener, which ends the screen with
        // result -78.
        if( requestCode != 66 )
            return;

        if( !PermissionUtils.arePermissionsGranted(permissions, grantResults) ) {
            dialog.setNegativeListener(closeListener);
            dialog.showAlert(true, getString(R.string.dialog_title_message), "請開啟相應需要的權限後再使用本程式");
        }
    }

    View.OnCreateContextMenuListener sceneMenuListener = new View.OnCreateContextMenuListener() {
        @Override
        public void onCreateContextMenu(ContextMenu menu, View v, ContextMenu.ContextMenuInfo menuInfo) {
            // The menu appears only after onItemLongClick has stored a view and while no earlier
            // item is pending. Setting dragging here blocks taps on items while the menu is open.
            // Items 0 to 4 are handled by onContextItemSelected.
            if( menuBlocked )
                return;
            if( selectedView != null && selectedMenuItem == -1 ) {
                dragging = true;
                menu.setHeaderTitle(getString(R.string.act_user_boxlist_menu_title));
                menu.add(0, 0, 0, getString(R.string.act_user_boxlist_menu_dragItem));    //拖曳
                menu.add(0, 1, 1, getString(R.string.act_user_boxlist_menu_editName));    //更改名稱
                menu.add(0, 2, 2, getString(R.string.act_user_boxlist_menu_editIcon));    //編輯圖標
                menu.add(0, 3, 3, "");    //動作設定
                menu.add(0, 4, 4, "");    //刪除設定
            }
        }
    };

    View.OnCreateContextMenuListener pageMenuListener = new View.OnCreateContextMenuListener() {
        @Override
        public void onCreateContextMenu(ContextMenu menu, View v, ContextMenu.ContextMenuInfo menuInfo) {
            // The page menu has no long-press precondition. It is shown both on long press and,
            // through clickListener, on a single tap of the page button.
            dragging = true;
            menu.setHeaderTitle(getString(R.string.act_user_boxlist_menu_title));
            menu.add(0, 5, 0, getString(R.string.act_user_boxlist_menu_addPage));    //增加分頁
            menu.add(0, 6, 1, getString(R.string.act_user_boxlist_menu_removePage));    //移除分頁
        }
    };

    @Override
    public void onContextMenuClosed(Menu menu) {
        super.onContextMenuClosed(menu);

        // If the menu was closed without a choice, the long-pressed view is released so another
        // long press can select a new one. If an item was chosen, that item's handler clears
        // selectedView itself.
        if( selectedMenuItem == -1 ) {
            selectedView = null;
        }
    }

    @Override
    public boolean onContextItemSelected(MenuItem item) {
        // The item id is recorded and dragging is cleared first. Each case then either opens a
        // follow-up dialog or activity, which clears the state later, or resets selectedMenuItem
        // to -1 at once. The id of the long-pressed view is used as the scene's slot number.
        selectedMenuItem = item.getItemId();
        dragging = false;

        Intent intent;
        Toast mToast;
        int pos;
        switch(item.getItemId()) {
            case 0:		//拖曳
                // Only this case leaves dragging true and switches the pager into free drag
                // limited to the selected view. The move is finished in onOrderChanged, or
                // cancelled in onItemMove or onItemDrop.
                dragging = true;
                pager.setEnableDrag(true);
                pager.setFreeDragMode(true);
                pager.setDragLimitTarget(selectedView);
                pager.setItemSelect(selectedView);

                String TOAST_MSG = "請點選項目進行移動";

                mToast = Toast.makeText(getApplicationContext(), TOAST_MSG, Toast.LENGTH_SHORT);
                mToast.show();
                break;
            case 1:		//編輯名稱
                // If no scene occupies the pressed slot, a toast is shown and selectedMenuItem is
                // reset so later long presses work again. Otherwise the rename dialog edits
                // currentScene in place.
                pos = selectedView.getId();
                currentScene = sceneStore.findSceneBySlot(pos);

                if( currentScene == null ) {
                    mToast = Toast.makeText(getApplicationContext(), "", Toast.LENGTH_SHORT);
                    mToast.show();
                    selectedMenuItem = -1;
                }
                else
                    showRenameDialog();
                break;
            case 2:		//編輯圖標
                pos = selectedView.getId();
                currentScene = sceneStore.findSceneBySlot(pos);

                if( currentScene == null ) {
                    mToast = Toast.makeText(getApplicationContext(), "", Toast.LENGTH_SHORT);
                    mToast.show();
                    selectedMenuItem = -1;
                }
                else {
                    // The icon picker gets the scene address as its key and device type 16. It
                    // answers under request code 61 with the chosen index in the extra "POS".
                    intent = new Intent(ActivityUserNoBoxScene2.this, ActivitySetupSelectIcon.class);
                    intent.putExtra("MAC", currentScene.address);
                    intent.putExtra("DEVICE_TYPE", (short) 16);
                    intent.putExtra("NEEDRECEIVE", true);
                    intent.putExtra("SUFFIXNAME", "noboxscene");
                    intent.putExtra("NODE", node);
                    intent.putExtra("KIND", 1);
                    startActivityForResult(intent, 61);
                }
                break;
            case 3:		//動作設定
                pos = selectedView.getId();
                currentScene = sceneStore.findSceneBySlot(pos);

                if( currentScene == null ) {
                    mToast = Toast.makeText(getApplicationContext(), "", Toast.LENGTH_SHORT);
                    mToast.show();
                    selectedMenuItem = -1;
                }
                else {
                    // node carries the scene address into the settings activity, which answers
                    // under request code 62.
                    node.address = currentScene.address;
                    ArrayList<LegacyCameraSlotStore.LegacySlotItem> actions = new ArrayList<LegacyCameraSlotStore.LegacySlotItem>();

                    if( !currentScene.actions.isEmpty() ) {
                        for(Scene.Action action : currentScene.actions) {
                            LegacyCameraSlotStore.LegacySlotItem slotItem = new LegacyCameraSlotStore.LegacySlotItem();
                            slotItem.info = new com.box.satrizon.netservice.NetMessage.DataPacket();
                            slotItem.info.detailB.mode = action.type;
                            // Arrays.copyOf pads with zero bytes or truncates. The value always
                            // becomes 11 bytes and the description 32, the same widths as the
                            // fields in Action.readFrom and writeTo.
                            slotItem.info.detailB.mainKey = Arrays.copyOf(action.value.getBytes(), 11);
                            slotItem.info.detailB.activeKey = Arrays.copyOf(action.extra.getBytes(), 32);
                            slotItem.info.detailB.state = (byte) action.param;
                            slotItem.info.detailB.delay = action.flag;
                            slotItem.info.detailB.node = action.payload.copy();

                            // 搜尋內容是否有本機物件
                            boolean found = false;
                            // devices holds whatever was last fetched in onConnectComplete or
                            // onItemClick. When a live device equals the action's stored payload,
                            // its record is reused so the editor shows current details.
                            if( devices != null && !devices.isEmpty() ) {
                                for (CacheItem d : devices) {
                                    if (d.equals(action.payload)) {
                                        found = true;
                                        slotItem.mainStream = d.key;
                                        break;
                                    }
                                }
                            }

                            // With no live match, a blank record with type code 0 is filled from
                            // the stored payload, so every slot item sent to the editor has a
                            // mainStream.
                            if( !found ) {
                                if( slotItem.mainStream == null )
                                    slotItem.mainStream = new DeviceRecord((short) 0);
                                slotItem.mainStream.loadFrom(action.payload);
                            }

                            actions.add(slotItem);
                        }
                    }

                    intent = new Intent(ActivityUserNoBoxScene2.this, ActivityUserNoBoxSceneSetting2.class);
                    intent.putExtra("NODE", node);
                    intent.putExtra("ACTION_LIST", actions);
                    intent.putExtra("SCENE_NAME", currentScene.name);
                    intent.putExtra("SCENE_ICON_NO", currentScene.iconNo);
                    startActivityForResult(intent, 62);
                }
                break;
            case 4:		//刪除設定
                // Only the slot is stored now. The scene is removed in deleteConfirmListener,
                // which is wired to the dialog's negative button, while the positive button only
                // resets the selection and redraws.
                deleteSlot = selectedView.getId();

                dialog.setNegativeListener(deleteConfirmListener);
                dialog.setNeutralListener(null);
                dialog.setPositiveListener(refreshListener);
                dialog.showAlert(true, getString(R.string.dialog_title_message), "確定刪除此劇本");
                break;
            case 5:     // 增加分頁
                addPage();
                selectedMenuItem = -1;
                break;
            case 6:     // 移除分頁
                deletePage();
                selectedMenuItem = -1;
                break;
            default:
                break;
        }
        return super.onContextItemSelected(item);
    }

    private void addPage() {
        // Ten pages of nine slots match the 90 slots SceneStore allows (maxSlot). Pages are added
        // empty, and refreshPages rebuilds the pager to show the new one.
        if( sceneStore.pageCount >= 10 ) {
            Toast mToast = Toast.makeText(getApplicationContext(), "頁數已達上限", Toast.LENGTH_SHORT);
            mToast.show();
            return;
        }

        sceneStore.pageCount++;
        refreshPages();
    }

    private void deletePage() {
        if( sceneStore.pageCount <= 1 ) {
            Toast mToast = Toast.makeText(getApplicationContext(), "已經剩下一頁了", Toast.LENGTH_SHORT);
            mToast.show();
            return;
        }

        boolean occupyFlag = false;
        // The current page p covers slots 9p to 9p+8. For example, page 1 spans slots 9 to 17, and
        // it can be removed only if no scene sits there.
        int pageIndex = (pager.getCurrentItem()) * 9;
        int pageEndIndex = pageIndex + 9;

        // 檢查目前頁面是否有放東西
        for(Scene scene : sceneStore.scenes ) {
            if( scene.slot >= pageIndex && scene.slot < pageEndIndex ) {
                occupyFlag = true;
                break;
            }
        }

        if( occupyFlag ) {
            Toast mToast = Toast.makeText(getApplicationContext(), "只能刪除空頁面", Toast.LENGTH_SHORT);
            mToast.show();
            return;
        }

        // Every scene on a later page moves back one page. For example, with page 1 removed, a
        // scene in slot 20 moves to slot 11, so the empty page disappears and the layout stays
        // contiguous.
        for(Scene scene : sceneStore.scenes ) {
            if( scene.slot >= pageIndex )
                scene.slot -= 9;
        }

        sceneStore.pageCount--;
        // The redraw goes through the handler instead of a direct call, so it runs after the
        // current menu callback returns.
        handler.sendEmptyMessage(0);
    }

    View.OnClickListener clickListener = new View.OnClickListener() {
        @Override
        public void onClick(View v) {
            switch(v.getId()) {
                case R.id.imgAdd_user_scene:						//新增按鈕
                    // createScene only prepares a scene with a free slot and address. The scene is
                    // added to the store only when the settings activity returns RESULT_OK under
                    // code 62, so cancelling leaves nothing behind.
                    currentScene = sceneStore.createScene();
                    if( currentScene == null ) {
                        Toast toast = Toast.makeText(getApplicationContext(), "數量已到上限", Toast.LENGTH_SHORT);
                        toast.show();
                    }
                    else {
                        node.address = currentScene.address;
                        ArrayList<LegacyCameraSlotStore.LegacySlotItem> actions = new ArrayList<LegacyCameraSlotStore.LegacySlotItem>();

                        Intent intent = new Intent(ActivityUserNoBoxScene2.this, ActivityUserNoBoxSceneSetting2.class);
                        intent.putExtra("NODE", node);
                        intent.putExtra("ACTION_LIST", actions);
                        intent.putExtra("SCENE_NAME", currentScene.name);
                        intent.putExtra("SCENE_ICON_NO", currentScene.iconNo);
                        startActivityForResult(intent, 62);
                    }

                    break;
                case R.id.imgBack_user_scene:						//離開按鈕
                    onBackPressed();
                    break;
                case R.id.btnPageMenu_user_scene:
                    // Opens the context menu built by pageMenuListener without needing a long
                    // press.
                    v.showContextMenu();  // 單點時也顯示context menu
                    break;
                case R.id.llayoutChangePage_user_main:
                    ArrayAdapter<String> adapterItems = new ArrayAdapter<String>(
                            ActivityUserNoBoxScene2.this, android.R.layout.simple_dropdown_item_1line,
                            new String[]{"", ""});
                    ListPopupDialog alertDialog = new ListPopupDialog(ActivityUserNoBoxScene2.this,
                            pageMenuLayout, R.id.llayoutRoot_user_main,
                            adapterItems);
                    alertDialog.setItemSelectedListener(new ListPopupDialog.ItemSelectedListener() {
                        @Override
                        public void OnItemSelected(int pos) {
                            Intent intent;
                            switch(pos) {
                                case 0:
                                    // 返回一般模式
                                    settings.setIntReserve01(0);
                                    // Marks that another screen is taking over, so onDestroy
                                    // leaves the network service running for it.
                                    leavingScene = true;

                                    intent = new Intent(ActivityUserNoBoxScene2.this, ActivityUserNoBoxMain.class);
                                    startActivityForResult(intent, 0);
                                    finish();
                                    break;
                                case 1:
                                    // 直接跳去影像回放清單
                                    settings.setIntReserve01(2);
                                    leavingScene = true;

                                    intent = new Intent(ActivityUserNoBoxScene2.this, ActivityUserHiCameraManualList.class);
                                    startActivityForResult(intent, 0);
                                    finish();
                                    break;
                                case 2:
                                    // 直接跳去快速清單
                                    settings.setIntReserve01(3);
                                    leavingScene = true;

                                    intent = new Intent(ActivityUserNoBoxScene2.this, ActivityUserQuickCtrlDeviceList.class);
                                    intent.putExtra("HIDE_SYSTEM_SETTING", true);
                                    startActivityForResult(intent, 0);
                                    finish();
                                    break;

                                default:
                                    break;
                            }
                        }
                    });
                    alertDialog.show();
                    break;
                default:
                    break;
            }
        }
    };

    // 拖曳移動
    DragViewPager.OnChangeListener dragListener = new DragViewPager.OnChangeListener() {
        @Override
        public void onOrderChanged(int orgOrder, int newOrder) {
            dragging = false;

            // Swaps the slots of whatever scenes sit at the two positions. If the target is empty,
            // the dragged scene just moves there. For example, moving slot 2 onto an empty slot 7
            // leaves only slot 7 used.
            Scene scene1 = sceneStore.findSceneBySlot(orgOrder);
            byte slot1 = (byte)orgOrder;

            Scene scene2 = sceneStore.findSceneBySlot(newOrder);
            byte slot2 = (byte)newOrder;

            if( scene1 != null )
                scene1.slot = slot2;
            if( scene2 != null )
                scene2.slot = slot1;
            refreshPages();
        }
    };

    DragViewPager.OnItemEventListener itemClickListener = new DragViewPager.OnItemEventListener() {
        @Override
        public void onItemClick(View v, int index) {
            // A tap runs the scene only when the slot holds a scene with at least one action. The
            // device list is fetched fresh, so the matching uses the latest state.
            if( dragging )
                return;

            // #. 搜尋對應索引的設定，如果沒有就不動作
            Scene scene = sceneStore.findSceneBySlot(index);
            if( scene == null ) {
                return;
            }

            if( scene.actions.isEmpty() ) {
                return;
            }

            // 取得目前所有裝置物件
            devices = NetClient.getInstance().getTasks();
            for(CacheItem item : devices) {
                // When the application's mainActive flag is on, every device is given full rights
                // here, so the userRight check below never skips it.
                if( ApplicationIOTNoGroup.getInstance().mainActive ) {
                    item.payload.kind = 1;
                    item.payload.level = 1;
                    item.payload.flags = 1;
                    item.key.userRight = 1;
                }
            }
            for(Scene.Action action : scene.actions) {
                if( action == null ) {
                    continue;
                }

                PendingSend ps = new PendingSend();
                ps.action = action;
                // equals compares the device with the stored payload. The first match becomes the
                // target, and actions with no live match are skipped.
                for(CacheItem item : devices) {
                    if( item == null )
                        continue;

                    // #. 與動作要控制的裝置比對
                    if( item.equals(action.payload) ) {
                        ps.target = item;

                        break;
                    }
                }

                // Actions for devices that are missing or have userRight 0 are never queued.
                if( ps.target == null || ps.target.key.userRight == 0 )
                    continue;

                // #. 處理延遲
                ps.queuedAt = System.currentTimeMillis();
                synchronized (lock) {
                    pendingSends.add(ps);
                }

                // #. 發送執行緒啟動
                if( worker == null || !worker.isAlive() ) {
                    worker = new Thread(sendLoop);
                    worker.start();
                }
            }
        }

        @Override
        public void onItemDown(View v, int index, int moveCount) {
        }

        @Override
        public void onItemMove(View v, int index, int moveCount) {
            // Any movement of an item ends the drag mode started by menu item 0 and clears the
            // selection, so the next long press starts fresh.
            pager.setEnableDrag(false);
            pager.setFreeDragMode(false);
            pager.setDragLimitTarget(null);
            pager.setItemNotSelect(selectedView);
            selectedView = null;
            selectedMenuItem = -1;
        }

        @Override
        public void onItemUp(View v, int index, int moveCount) {
        }

        @Override
        public void onItemLongClick(View v, int index) {
            // The first long-pressed view is kept until the menu or drag is finished. Further long
            // presses are ignored while one is held.
            if( selectedView != null )
                return;
            selectedView = v;
        }

        @Override
        public void onItemDrop(View v, int index, int dx, int dy) {
            // Dropping with no selection just clears dragging. Dropping onto a different view ends
            // drag mode unless the pager is still mid-drag.
            if( selectedView == null ) {
                dragging = false;
                return;
            }

            if( selectedView != null && selectedView != v ) {
                if( pager.isDragging() )
                    return;
                pager.setEnableDrag(false);
                pager.setFreeDragMode(false);
                pager.setDragLimitTarget(null);
                pager.setItemNotSelect(selectedView);
                selectedView = null;
                selectedMenuItem = -1;
            }
        }

    };

    DragViewPager.OnPageDidChangeListener pageChangeListener = new DragViewPager.OnPageDidChangeListener() {
        @Override
        public void onPageChanged(int page) {
        }
    };

    /**
     * Each send helper quietly returns when the device has no connection route (flags 0) or lacks
     * a payload or key. The packet is sent on the device's own session using target.flags as the
     * route.
     */
    private void sendSceneCommand(CacheItem target, short command, short wid) {
        if( target == null )
            return;
        if( target.flags == 0 )
            return;
        if( target.payload == null || target.key == null )
            return;

        NetMessage dataPacket = new NetMessage();
        dataPacket.flags = 4;
        dataPacket.flags2 = 21;

        NetMessage.AddressInfo addressInfo = new NetMessage.AddressInfo();
        target.key.storeStamp(addressInfo.header);
        addressInfo.address = command;
        addressInfo.beta = wid;

        // The user's phone number is zero-padded or cut to 20 bytes and sent as the host field.
        String account = settings.getUserPhoneNumber();
        addressInfo.host = Arrays.copyOf(account.getBytes(), 20);
        dataPacket.buffer = addressInfo.toBytes();
        dataPacket.subtype = 43;

        GuardedConnection.SessionData network = target.payload;
        NetClient.getInstance().sendData(dataPacket.toBytes(), network, target.flags);
    }

    /**
     * Copies the caller's prepared account header, kind, name and tag into an auth packet, puts
     * the action parameter in its sequence field, and adds the user's phone number as the 20-byte
     * token.
     */
    private void sendSceneItem(CacheItem target, NetMessage.AddCamAccount account, short alpha) {
        if( target == null )
            return;
        if( target.flags == 0 )
            return;
        if( target.payload == null || target.key == null )
            return;
        if( account == null )
            return;

        NetMessage dataPacket = new NetMessage();
        dataPacket.flags = 3;
        dataPacket.flags2 = 17;

        NetMessage.AuthPacket basePacket = new NetMessage.AuthPacket();
        basePacket.header = account.header;
        basePacket.kind = account.kind;
        basePacket.name = account.name;
        basePacket.tag = account.tag;
        basePacket.sequence = alpha;
        basePacket.token = Arrays.copyOf(settings.getUserPhoneNumber().getBytes(), 20);
        dataPacket.buffer = basePacket.toBytes();
        dataPacket.subtype = 60;

        GuardedConnection.SessionData network = target.payload;
        NetClient.getInstance().sendData(dataPacket.toBytes(), network, target.flags);
    }

    /**
     * Builds the same kind of auth packet as sendSceneItem, but stamps it from the device key with
     * kind 10 and carries the composed status value in its sequence field.
     */
    private void sendSceneStatus(CacheItem target, short alpha) {
        if( target == null )
            return;
        if( target.flags == 0 )
            return;
        if( target.payload == null || target.key == null )
            return;

        NetMessage dataPacket = new NetMessage();
        dataPacket.flags = 3;
        dataPacket.flags2 = 17;

        NetMessage.AuthPacket basePacket = new NetMessage.AuthPacket();
        target.key.storeStamp(basePacket.header);
        basePacket.kind = 10;
        basePacket.sequence = alpha;
        basePacket.token = Arrays.copyOf(settings.getUserPhoneNumber().getBytes(), 20);
        dataPacket.buffer = basePacket.toBytes();
        dataPacket.subtype = 60;

        GuardedConnection.SessionData network = target.payload;
        NetClient.getInstance().sendData(dataPacket.toBytes(), network, target.flags);
    }

    /**
     * Sent before a command when a device's route flags equal 2. The device key's 64-bit sequence
     * is packed into the first 8 buffer bytes.
     */
    private void sendNodeId(CacheItem target) {
        NetMessage dataPacket = new NetMessage();

        dataPacket.flags2 = 122;
        dataPacket.subtype = 8;

        long serialNumber = target.key.sequence;
        // The bytes are written little-endian, lowest first. For example, a sequence of 0x0102
        // gives buffer[0] = 0x02 and buffer[1] = 0x01, and the rest are zero.
        dataPacket.buffer[0] = (byte)(serialNumber & 0x00FF);
        dataPacket.buffer[1] = (byte)((serialNumber >> 8) & 0x00FF);
        dataPacket.buffer[2] = (byte)((serialNumber >> 16) & 0x00FF);
        dataPacket.buffer[3] = (byte)((serialNumber >> 24) & 0x00FF);
        dataPacket.buffer[4] = (byte)((serialNumber >> 32) & 0x00FF);
        dataPacket.buffer[5] = (byte)((serialNumber >> 40) & 0x00FF);
        dataPacket.buffer[6] = (byte)((serialNumber >> 48) & 0x00FF);
        dataPacket.buffer[7] = (byte)((serialNumber >> 56) & 0x00FF);
        NetClient.getInstance().sendData(dataPacket.toBytes(), target.payload, 2, target.payload.peer);
    }

    //設定(service)接收監聽器
    NetClient.RecvListener receiveListener = new NetClient.RecvListener() {

        @Override
        public void onRecv(byte[] bytes, GuardedConnection.SessionData network, int i, int j) {
            if( bytes[1] == 0 ) {
                switch( bytes[2] ) {
                    case 28:
                    case 66:
                        if( dragging )
                            break;
                        break;
                    default:
                        break;
                }
            }
        }

        @Override
        public void onLargeDataRecv(String mac, int type, byte[] buffer) {
        }
    };

    //服務連線監聽器
    NetClient.ConnectListener connectListener = new NetClient.ConnectListener() {
        @Override
        public void onConnectFail(int method, GuardedConnection.SessionData header, int i) {
        }

        @Override
        public void onConnectComplete(GuardedConnection.SessionData network, int i) {
            // #. 檢查服務狀態
            if( NetClient.getInstance().getServiceState() == 1 ) {
                GuardedConnection.SessionData node = new GuardedConnection.SessionData();
                node.address = 1L;
                Intent intent = new Intent(ActivityUserNoBoxScene2.this, ActivitySetupInit.class);
                intent.putExtra("NODE", node);
                intent.putExtra("KIND", 1);
                startActivityForResult(intent, 0);
            }
            else {
                devices = NetClient.getInstance().getTasks();

                for(CacheItem item : devices) {
                    if( ApplicationIOTNoGroup.getInstance().mainActive ) {
                        // Same rule as in onItemClick: with mainActive set, every listed device is
                        // treated as having rights.
                        item.key.userRight = 1;
                    }
                }

                // Cleared before loading, so a later reconnect does not call loadScenes again.
                // loadScenes appends to the list and would otherwise duplicate scenes.
                if( needsRefresh ) {
                    needsRefresh = false;
                    sceneStore.loadScenes();
                    refreshPages();
                }
            }
        }

        @Override
        public void onLargeDataFail(String s, int i) {
        }

    };

    @Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        // Any child result counts as the scenes being in use, so onPause and onDestroy will save
        // from now on. onConnectComplete will also no longer reload them.
        needsRefresh = false;

        // 狀態基礎還原
        dragging = false;
        selectedMenuItem = -1;
        selectedView = null;

        // A child screen that ended with -78 passes the code up and closes this screen too, the
        // same code closeListener sends when permissions are refused.
        if( resultCode == -78 ) {
            setResult(resultCode);
            finish();
            return;
        }

        switch(requestCode) {
            case 61: // Select ICON
                if( resultCode != RESULT_OK )
                    return;

                // 設定圖片
                Bundle extras = data.getExtras();
                final int curr = extras.getInt("POS", -1);

                // Returns when the index is negative or unchanged, as long as it lies below the
                // built-in icon count. For example, curr = -1 returns, a new curr of 3 is stored,
                // and a curr past the built-in list is stored so refreshPages loads it through the
                // icon loader.
                if( (curr < 0 || currentScene.iconNo == curr) && curr < DeviceIconLoader.iconResIds.length )
                    return;
                currentScene.iconNo = (byte)curr;
                break;
            case 62:  // Action setting
                // A cancel or a missing intent leaves the scene untouched. A newly created scene
                // is then simply never added to the store.
                if( resultCode != RESULT_OK || data == null )
                    return;

                @SuppressWarnings("unchecked")
                ArrayList<LegacyCameraSlotStore.LegacySlotItem> actions = (ArrayList<LegacyCameraSlotStore.LegacySlotItem>)
                        data.getSerializableExtra("ACTION_LIST");
                String sceneName = data.getStringExtra("SCENE_NAME");
                byte iconId = data.getByteExtra("SCENE_ICON_NO", (byte)0);

                if( actions == null ) {
                    return;
                }

                if( currentScene == null )
                    return;

                // 更新並記錄動作
                currentScene.name = sceneName;
                currentScene.iconNo = iconId;

                // The returned list replaces the scene's actions entirely, and actionCount is kept
                // equal to the list size, which Scene.writeTo relies on when it loops.
                if( !actions.isEmpty() ) {
                    currentScene.actions.clear();

                    for (LegacyCameraSlotStore.LegacySlotItem item : actions) {
                        Scene.Action action = new Scene.Action();
                        action.type = item.info.detailB.mode;
                        action.value = NetworkUtils.bytesToString(item.info.detailB.mainKey);
                        action.extra = NetworkUtils.bytesToString(item.info.detailB.activeKey);
                        action.param = item.info.detailB.state;
                        action.flag = item.info.detailB.delay;
                        action.payload = item.info.detailB.node.copy();

                        // An empty device name falls back to a generic name for the device type,
                        // taken from the port of the stored payload.
                        action.name = item.mainStream.name;
                        if( action.name.equals("") ) {
                            // 自動由內容取得名稱
                            int id = item.info.detailB.node.port;
                            action.name = DeviceLabels.getDeviceTypeName(getApplicationContext(), id);
                        }

                        currentScene.actions.add(action);
                    }

                    currentScene.actionCount = (short)currentScene.actions.size();
                }
                else {
                    currentScene.actions.clear();
                    currentScene.actionCount = 0;
                }

                // Adds a new scene, or replaces the one already holding that slot, then grows
                // pageCount if the slot lies beyond the current pages.
                sceneStore.putScene(currentScene);
                break;
            default:
                return;
        }

        refreshPages();
    }

    /**
     * Used as the timeout alert's dismiss button and the delete dialog's positive button. It
     * clears any pending selection so the next long press works, then redraws.
     */
    DialogInterface.OnClickListener refreshListener = new DialogInterface.OnClickListener() {
        @Override
        public void onClick(DialogInterface dialog, int which) {
            selectedMenuItem = -1;
            selectedView = null;
            refreshPages();
        }
    };

    /**
     * Removes the scene stored in deleteSlot, then redraws the pages without it.
     */
    DialogInterface.OnClickListener deleteConfirmListener = new DialogInterface.OnClickListener() {
        @Override
        public void onClick(DialogInterface dialog, int which) {
            selectedMenuItem = -1;
            selectedView = null;
            if( sceneStore != null ) {
                sceneStore.removeSceneAtSlot(deleteSlot);
                refreshPages();
            }
        }
    };

    DialogInterface.OnClickListener closeListener = new DialogInterface.OnClickListener() {
        @Override
        public void onClick(DialogInterface dialog, int which) {
            // -78 is the code onActivityResult treats as a request to close, so a parent screen
            // using the same rule closes as well.
            setResult(-78);
            finish();
        }
    };

    private void showRenameDialog(){
        AlertDialog.Builder builder = new AlertDialog.Builder(this, R.style.LittleDialogTheme);

        //修改名稱
        final EditTextByteLength nameEdit = new EditTextByteLength(builder.getContext());
        // Limited to 31 bytes, so the saved name always fits the 32-byte name field written by
        // Scene.writeTo.
        nameEdit.setMaxByteLength(31);
        nameEdit.setText(currentScene.name);
        nameEdit.setSingleLine(true);

        //實作AlertDialog
        builder.setTitle(getString(R.string.dialog_title_editName))
                .setIcon(android.R.drawable.ic_dialog_info)
                .setView(nameEdit).setNegativeButton(getString(R.string.dialog_btn_ok),new DialogInterface.OnClickListener() {

            @Override
            public void onClick(DialogInterface dialog, int which) {
                // Leading and trailing spaces are trimmed. A blank or unchanged name leaves the
                // scene as it was, but the selection is still cleared.
                String changeName = nameEdit.getText().toString().trim();

                // 名稱不為空且有更動才更新
                if( !changeName.equals("") && !changeName.equals(currentScene.name) ) {
                    currentScene.name = changeName;
                    // 等待結束再回頭顯示
                    handler.sendEmptyMessageDelayed(0, 200);
                }
                selectedMenuItem = -1;
                selectedView = null;
            }
        }).setPositiveButton(getString(R.string.dialog_btn_cancel),new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                selectedMenuItem = -1;
                selectedView = null;
            }
        }).show();
    }

    @SuppressLint("HandlerLeak")
    Handler handler = new Handler() {

        @Override
        public void handleMessage(Message msg) {

            switch(msg.what) {
                case 0:
                    refreshPages();
                    break;
            }
        }
    };

    /**
     * Rebuilds every page and item from the store, but is skipped while the user is touching or
     * scrolling the pager. Until another call comes, the screen can then show stale slots.
     */
    private synchronized void refreshPages() {
        if( pager != null && pager.isTouching() ) {
            return;
        }
        if( pager.isPageScrolling() ) {
            return;
        }

        // Kept so the user stays on the same page after the rebuild. It is clamped below if pages
        // were removed.
        int savedPage = pager.getCurrentItem();
        pager.clearPages();
        for(int i = 0; i < sceneStore.pageCount; i++)
            pager.addPage();

        DragViewPager.PageItem bv;
        int slotCount = sceneStore.scenes.size();

        for(int i = 0; i < slotCount; i++) {
            Scene scene = sceneStore.scenes.get(i);
            if( scene == null )
                continue;
            if( scene.slot == -1 )
                continue;

            // 由位置計算頁數與頁內索引
            byte byteX = (byte) scene.slot;
            // The slot splits into page and position by nine. For example, slot 20 lands on page 2
            // at position 2.
            int byteY = byteX / 9;
            byteX %= 9;

            int iconId = 0;
            ImageView view = null;
            // Icon numbers inside the built-in table use its resource ids directly. Any other
            // number, including a negative byte, is drawn by the icon loader from a record built
            // from the scene's address, name and icon number.
            if( scene.iconNo >= 0 && scene.iconNo < DeviceIconLoader.iconResIds.length )
                iconId = DeviceIconLoader.iconResIds[scene.iconNo];
            else {
                // 非內建圖示，由圖示載入器處理
                iconId = 0;
                DeviceRecord dummy = new DeviceRecord((short) 0);
                dummy.sequence = scene.address;
                dummy.macAddress = scene.address;
                dummy.deviceTypeCode = 16;
                dummy.name = scene.name;
                dummy.count = scene.iconNo;

                view = new ImageView(this);
                iconHelper.loadIconWithSuffix(this, view, dummy, "noboxscene");
            }

            //註冊新按鈕
            if( view != null ) {
                bv = new DragViewPager.PageItem(view, scene.name);
            }
            else {
                bv = new DragViewPager.PageItem(iconId, scene.name);
            }

            pager.addItem(byteY, byteX, bv);
        }

        pager.setupAdapter();
        pager.updatePagination();

        // For example, if page 3 was shown and only 2 pages remain, page 1, the last one, is
        // selected.
        if( savedPage >= pager.getAdapter().getCount() ) {
            savedPage = pager.getAdapter().getCount() - 1;
        }
        if( savedPage >= 0 ) {
            pager.setCurrentItem(savedPage);
        }

        pager.getAdapter().getCount();
        pager.notifyAdapter();
    }

    /**
     * 本機儲存的劇本結構
     */
    private static class Scene {
        // 劇本編號
        public int address;
        // 顯示用自定義名稱
        public String name;

        // #. 圖標id
        public byte iconNo;
        // #. 放置位置
        public byte slot;
        // #. 劇本動作
        public ArrayList<Action> actions;
        // #. 動作數量
        public short actionCount;

        /**
         * A slot of -1 marks a scene that has no place. refreshPages skips such scenes and
         * putScene refuses them.
         */
        public Scene() {
            name = "";
            actions = new ArrayList<Action>();
            slot = -1;
            actionCount = 0;
        }

        /**
         * Reads a fixed record: a 4-byte address, a 32-byte name, a 1-byte icon number, a 1-byte
         * slot and a 2-byte action count, which is 40 bytes, followed by actionCount action blocks
         * of Action.SIZE bytes. It returns the offset just past the record, so two actions end at
         * start + 40 + 196.
         */
        public int readFrom(byte[] data, int start) {
            int cur = start;

            address = NumericCodec.readInt(data, cur);
            cur += 4;

            byte[] nameBytes = new byte[32];
            for(int loop = 0; loop < 32; loop++) {
                nameBytes[loop] = data[cur];
                cur++;
            }
            try {
                // String.trim also strips the zero bytes padding the fixed field, so a short name
                // comes back without its padding.
                name = new String(nameBytes, "UTF8");
            } catch (UnsupportedEncodingException e) {
                e.printStackTrace();
            }
            name = name.trim();

            iconNo = data[cur];
            cur ++;
            slot = data[cur];
            cur ++;

            actionCount = NumericCodec.readShort(data, cur);
            cur += 2;

            // Each action is copied into its own SIZE-byte buffer first, so Action.readFrom always
            // starts at offset 0.
            for(int loop = 0; loop < actionCount; loop++ ) {
                byte[] space = new byte[Action.SIZE];
                for(int s = 0; s < space.length; s++) {
                    space[s] = data[cur];
                    cur++;
                }
                Action action = new Action();
                action.readFrom(space, 0);
                actions.add(action);
            }

            return cur;
        }

        /**
         * Writes the same layout readFrom expects and returns the offset after the last action.
         * saveScenes writes exactly that many bytes with a length prefix.
         */
        public int writeTo(byte[] data, int start) {
            int cur = start;

            cur = NumericCodec.writeInt(address, data, cur);

            // copyOf pads with zeros or truncates to 32 bytes. A name longer than 32 bytes is cut
            // on a byte boundary.
            byte[] nameBytes = Arrays.copyOf(name.getBytes(), 32);
            for(int loop = 0; loop < nameBytes.length; loop++ ) {
                data[cur] = nameBytes[loop];
                cur++;
            }

            data[cur++] = iconNo;
            data[cur] = slot;
            cur ++;

            cur = NumericCodec.writeShort(actionCount, data, cur);

            for(int loop = 0; loop < actionCount; loop++ ) {
                Action action = actions.get(loop);
                if( action == null )
                    continue;

                cur = action.writeTo(data, cur);
            }

            return cur;
        }

        public static class Action {

            /**
             * The fixed size of one stored action block. Both readFrom and writeTo always advance
             * by this amount, whatever the header takes.
             */
            public static int SIZE = 98;
            // 存入參數
            public byte type;
            public String value;
            public com.box.satrizon.netservice.NetMessage.Header payload;

            public short param;   // 命令參數

            public byte flag;   // 延遲秒數
            public String name;
            public String extra;  // 描述

            public Action() {
                payload = new com.box.satrizon.netservice.NetMessage.Header();
            }

            /**
             * Returns start unchanged when fewer than SIZE bytes remain. After the header come a
             * 32-byte name, a 1-byte type, an 11-byte value, a 32-byte description, a 2-byte
             * parameter and a 1-byte delay, 79 bytes in all.
             */
            public int readFrom(byte[] data, int start) {
                if( data.length < SIZE + start )
                    return start;

                int cur = start;

                cur = payload.readFrom(data, cur);

                byte[] temp = new byte[32];
                for(int loop = 0; loop < 32; loop++) {
                    temp[loop] = data[cur];
                    cur++;
                }
                try {
                    name = new String(temp, "UTF8");
                } catch (UnsupportedEncodingException e) {
                    e.printStackTrace();
                }
                name = name.trim();

                type = data[cur];
                cur ++;

                temp = new byte[11];
                for(int loop = 0; loop < 11; loop++) {
                    temp[loop] = data[cur];
                    cur++;
                }
                try {
                    value = new String(temp, "UTF8");
                } catch (UnsupportedEncodingException e) {
                    e.printStackTrace();
                }
                value = value.trim();

                temp = new byte[32];
                for(int loop = 0; loop < 32; loop++) {
                    temp[loop] = data[cur];
                    cur++;
                }
                try {
                    extra = new String(temp, "UTF8");
                } catch (UnsupportedEncodingException e) {
                    e.printStackTrace();
                }
                extra = extra.trim();

                param = NumericCodec.readShort(data, cur);
                cur += 2;

                flag = data[cur];
                cur ++;

                return start + SIZE;
            }

            /**
             * Mirrors readFrom field for field and in the same order. A buffer that is too short
             * leaves it unwritten and returns start.
             */
            public int writeTo(byte[] data, int start) {
                if( data.length < SIZE + start )
                    return start;

                int cur = start;

                cur = payload.writeTo(data, cur);

                byte[] temp = Arrays.copyOf(name.getBytes(), 32);
                for(int loop = 0; loop < temp.length; loop++ ) {
                    data[cur] = temp[loop];
                    cur++;
                }

                data[cur] = type;
                cur ++;

                temp = Arrays.copyOf(value.getBytes(), 11);
                for(int loop = 0; loop < temp.length; loop++ ) {
                    data[cur] = temp[loop];
                    cur++;
                }

                temp = Arrays.copyOf(extra.getBytes(), 32);
                for(int loop = 0; loop < temp.length; loop++ ) {
                    data[cur] = temp[loop];
                    cur++;
                }

                cur = NumericCodec.writeShort(param, data, cur);
                // The delay byte is written without advancing, because the return value is
                // computed from start + SIZE.
                data[cur] = flag;

                return start + SIZE;
            }
        }
    }

    // 劇本清單與分頁數量，位置由0開始，每頁9格
    public class SceneStore {
        public ArrayList<Scene> scenes;
        public int pageCount;
        private int maxSlot;

        public SceneStore() {
            // 90 slots, matching the 10-page limit in addPage at 9 slots per page.
            maxSlot = 3 * 30;
            scenes = new ArrayList<Scene>();
            pageCount = 1;
        }

        /**
         * The file holds a 4-byte page count and a 4-byte scene count, then for each scene a
         * 4-byte length followed by that many record bytes, all little-endian. Scenes are appended
         * to the current list.
         */
        public void loadScenes() {
            try {
                FileInputStream inStream = ActivityUserNoBoxScene2.this.openFileInput("usernoboxscene2.dat");
                int avaliable = inStream.available();
                // A file of 8 bytes or less has no scene records. This return also skips
                // updatePageCount, so pageCount stays as it was.
                if( avaliable <= 8 )
                    return;

                int size;
                byte[] temp;

                temp = new byte[4];
                inStream.read(temp, 0, 4);
                // Little-endian assembly. For example, bytes 03 00 00 00 give 3 pages.
                pageCount = ((temp[0] & 0xFF) + ((temp[1] & 0xFF) << 8) +
                        ((temp[2] & 0xFF) << 16) + ((temp[3] & 0xFF) << 24));

                temp = new byte[4];
                inStream.read(temp, 0, 4);
                size = (temp[0] & 0xFF) + ((temp[1] & 0xFF) << 8) +
                        ((temp[2] & 0xFF) << 16) + ((temp[3] & 0xFF) << 24);

                for(int room = 0; room < size; room++) {
                    // 每筆資料長度
                    temp = new byte[4];
                    inStream.read(temp, 0, 4);
                    int length = (temp[0] & 0xFF) + ((temp[1] & 0xFF) << 8) +
                            ((temp[2] & 0xFF) << 16) + ((temp[3] & 0xFF) << 24);

                    Scene scene = new Scene();
                    // The length prefix sizes the buffer, so readFrom parses one record at a time
                    // from offset 0.
                    byte[] buffer = new byte[length];
                    inStream.read(buffer, 0, length);

                    scene.readFrom(buffer, 0);
                    scenes.add(scene);
                }

                inStream.close();
            } catch (FileNotFoundException e) {
                e.printStackTrace();
            } catch (IOException e) {
                e.printStackTrace();
            }

            // Raises pageCount if a loaded scene sits beyond the stored page count.
            updatePageCount();
        }

        public void saveScenes() {
            // Before writing, the page count is raised to cover the highest slot and each
            // actionCount is set to its list size, so every record is written with all of its
            // actions.
            updatePageCount();

            // 更新動作數量
            for(Scene scene : scenes)  {
                if( scene == null )
                    continue;

                scene.actionCount = (short)scene.actions.size();
            }

            try {
                FileOutputStream outStream = ActivityUserNoBoxScene2.this.openFileOutput("usernoboxscene2.dat", Context.MODE_PRIVATE);
                int size = scenes.size();

                // 以little-endian寫入分頁數、筆數與每筆長度
                outStream.write(new byte[]{(byte) pageCount, (byte) (pageCount >> 8), (byte) (pageCount >> 16), (byte) (pageCount >> 24)});
                outStream.write(new byte[]{(byte) size, (byte) (size >> 8), (byte) (size >> 16), (byte) (size >> 24)});
                byte[] temp;
                for(int room = 0; room < size; room++) {
                    Scene scene = scenes.get(room);
                    // The scratch buffer holds the 40-byte record header plus 41 actions, since 40
                    // + 41 × 98 = 4058.
                    temp = new byte[4096];
                    int length = scene.writeTo(temp, 0);
                    outStream.write(new byte[]{(byte) length, (byte) (length >> 8), (byte) (length >> 16), (byte) (length >> 24)});
                    outStream.write(temp, 0, length);
                }


                outStream.close();
            } catch (FileNotFoundException e) {
                e.printStackTrace();
            } catch (IOException e) {
                e.printStackTrace();
            }
        }

        /**
         * Returns null when all 90 slots are taken, and the caller shows a limit toast. The
         * default name is the slot number, so a scene created in slot 4 is named "4".
         */
        public Scene createScene() {
            int mac = nextFreeAddress();
            int slot = findFreeSlot();

            if( slot < 0 )
                return null;

            Scene scene = new Scene();
            scene.address = mac;
            scene.slot = (byte)slot;
            scene.name = scene.slot + "";
            scene.iconNo = (byte)0;

            return scene;
        }

        /**
         * A scene without a slot is ignored. The slot decides whether an existing entry is
         * replaced or the scene is appended.
         */
        public void putScene(Scene scene) {
            if( scene == null )
                return;
            if( scene.slot < 0 )
                return;

            int index = indexBySlot(scene.slot);
            if( index >= 0 )
                scenes.set(index, scene);
            else
                scenes.add(scene);

            resolveSlotConflict(scene.slot);
            updatePageCount();
        }

        /**
         * 取得下一個空位置
         * @return  0~maxSlot的下一個空位置，沒有則為-1
         */
        public int findFreeSlot() {
            // Scans from slot 0 upward for the first unused slot. For example, with slots {0, 1,
            // 3} taken it returns 2, and it returns -1 once slots 0 to 89 are all taken.
            if( scenes == null )
                return -1;
            if( scenes.isEmpty() )
                return 0;

            int size = scenes.size();
            int slot = 0;

            while( true ) {
                boolean found = false;
                for(int index = 0; index < size; index++) {
                    Scene scene = scenes.get(index);

                    if( scene == null )
                        continue;

                    if( scene.slot == slot ) {
                        found = true;
                        break;
                    }
                }

                if( found == true ) {
                    slot++;
                    if( slot >= maxSlot )
                        return -1;
                }
                else {
                    break;
                }
            }

            return slot;
        }

        /**
         * 取得最大編號
         *
         * @return  目前設定位置的最大數值
         */
        public int getMaxSlot() {
            // The highest slot in use, or -1 when there are no scenes. updatePageCount uses it to
            // work out how many pages are needed.
            if( scenes == null )
                return -1;

            if( scenes.isEmpty() )
                return -1;

            int size = scenes.size();

            byte max = -1;
            for(int loop = 0; loop < size; loop++ ) {
                Scene scene = scenes.get(loop);

                if( scene == null )
                    continue;
                if( scene.slot > max )
                    max = scene.slot;
            }

            return max;
        }

        /**
         * The lowest unused address starting at 10000. For example, with 10000 and 10001 taken it
         * returns 10002. Gaps left by deleted scenes are reused.
         */
        public int nextFreeAddress() {
            if( scenes == null )
                return -1;

            if( scenes.isEmpty() )
                return 10000;

            int index = 0;
            int size = scenes.size();

            int seed = 10000; // 最小值10000
            boolean found = false;
            while( true ) {
                found = false;    //找不到
                for(index = 0; index < size; index++) {
                    Scene scene = scenes.get(index);

                    if( scene == null )
                        continue;
                    if( scene.address == seed ) {
                        found = true;
                        break;
                    }
                }

                if( found == true )
                    seed++;
                else
                    break;
            }

            return seed;
        }

        /**
         * Slots outside 0 to 89 return null at once. Otherwise the first scene found in that slot
         * is returned.
         */
        public Scene findSceneBySlot(int slot) {
            if( slot < 0 || slot >= maxSlot )
                return null;

            for(Scene scene : scenes) {
                if( scene == null )
                    continue;
                if( scene.slot == slot )
                    return scene;
            }

            return null;
        }

        /**
         * Like findSceneBySlot but returns the list index, which putScene needs to replace an
         * entry in place.
         */
        public int indexBySlot(int slot) {
            if( slot < 0 || slot >= maxSlot )
                return -1;

            int size = scenes.size();
            for(int index = 0; index < size; index++) {
                Scene scene = scenes.get(index);
                if( scene == null )
                    continue;

                if( scene.slot == slot )
                    return index;
            }

            return -1;
        }

        // 位置重複時將多餘的劇本移到空位或刪除
        private boolean resolveSlotConflict(int slot) {
            // After the first scene holding the slot, each further one is moved to a free slot, or
            // marked for removal when none is left. It returns whether anything changed.
            if( scenes == null || scenes.isEmpty() || slot < 0 || slot >= scenes.size() )
                return false;

            int size = scenes.size();

            boolean found = false;
            ArrayList<Integer> removes = new ArrayList<Integer>();
            boolean change = false;

            for(int loop = 0; loop < size; loop++ ) {
                Scene scene = scenes.get(loop);

                if( scene == null )
                    continue;

                if( scene.slot == slot ) {
                    if( found == false )
                        found = true;
                    else {
                        // 需要找一個可放置的位置存放或刪除
                        int freeSlot = findFreeSlot();
                        if( freeSlot < 0 )
                            removes.add(loop);
                        else
                            scene.slot = (byte)freeSlot;

                        change = true;
                    }
                }
            }

            if( !removes.isEmpty() ) {
                // The indexes are removed from the highest down, so earlier removals do not shift
                // the positions still waiting to be removed.
                for(int loop = removes.size() - 1; loop >= 0; loop-- ) {
                    int index = removes.get(loop);
                    scenes.remove(index);
                }
            }

            return change;
        }

        /**
         * Only one scene is removed, the last one in the list that holds the slot. A negative slot
         * or an empty list does nothing.
         */
        public void removeSceneAtSlot(int slot) {
            if( slot < 0 )
                return;
            if( scenes == null || scenes.isEmpty() )
                return;

            int size = scenes.size();

            for(int loop = size - 1; loop >= 0; loop-- ) {
                Scene scene = scenes.get(loop);

                if( scene == null )
                    continue;

                if( scene.slot == slot ) {
                    scenes.remove(loop);
                    break;
                }
            }
        }

        private void updatePageCount() {
            // 依最大位置更新頁面數量，只增不減
            int max = getMaxSlot();
            int count = 0;

            // Pages needed is 1 + maxSlot / 9. For example, a top slot of 20 needs 3 pages.
            // pageCount is only ever raised here, so deletePage is the only way to lower it.
            if( max < 0 )
                count = 1;
            else
                count = 1 + (max / 9);

            if( pageCount < count )
                pageCount = count;
        }

    }

    /**
     * The worker loop: each pass moves the due entries out of pendingSends under the lock, sends
     * them outside the lock, then sleeps one second. The loop ends when the shared queue is empty
     * at the start of a pass, when the activity is destroyed, or when the thread is interrupted.
     */
    Runnable sendLoop = new Runnable() {
        @Override
        public void run() {
            boolean exhausted = false;
            long now;
            PendingSend pt;
            ArrayList<PendingSend> queue = new ArrayList<PendingSend>();
            ArrayList<Integer> removes = new ArrayList<Integer>();

            // 循環發送，直到佇列清空
            while( !Thread.interrupted() && !stopped && !exhausted ) {
                now = System.currentTimeMillis();
                queue.clear();
                removes.clear();

                // 檢查待發送佇列
                // 只有現在時間已經大於延遲，才加入
                synchronized (lock) {
                    // An empty queue ends the worker. onItemClick starts a new one the next time
                    // an action is queued.
                    if( pendingSends.isEmpty() ) {
                        exhausted = true;
                    }
                    else {
                        int size = pendingSends.size();
                        // The scan runs from the end, so removes holds indexes in descending order
                        // and removing them one by one never shifts an index still to be removed.
                        for(int loop = size - 1; loop >= 0; loop-- ) {
                            pt = pendingSends.get(loop);
                            if( pt.target == null || pt.action == null ) {
                                removes.add(loop);
                                continue;
                            }

                            // flag以秒為單位
                            long time = pt.queuedAt + (pt.action.flag & 0xFFL) * 1000L;
                            // The delay byte is read as 0 to 255 seconds. For example, flag 5
                            // queued at time t becomes due at t + 5000 ms. A queue time of 0
                            // counts as due at once.
                            if( pt.queuedAt == 0 || now >= time ) {
                                queue.add(pt);
                                removes.add(loop);
                            }
                        }

                        if( !removes.isEmpty() ) {
                            for(Integer index : removes ) {
                                pendingSends.remove(index.intValue());
                            }
                        }
                    }
                }

                // Checked again after the scan, so a stop or an empty queue ends the loop before
                // anything else is sent.
                if( stopped || exhausted )
                    break;

                for (PendingSend po : queue) {
                    // 只處理類型2與10的動作
                    if( po.action.type != 2 && po.action.type != 10 )
                        continue;

                    // Only action types 2 and 10 reach this point. A value that is not a number is
                    // treated as 0.
                    int value;
                    try {
                        value = Integer.parseInt(po.action.value);
                    } catch (NumberFormatException e) {
                        e.printStackTrace();
                        value = 0;
                    }

                    DeviceRecord record = po.target.key;
                    int command;

                    // 依裝置類型轉換控制命令
                    switch (record.deviceTypeCode) {
                        // For this group, values 0 to 4 become the single-bit commands 1, 2, 4, 8
                        // and 16. For example, value 2 sends 4. Any other value is skipped, and
                        // the delay param goes out as the command's second field.
                        case 15:
                        case 306:
                        case 307:
                            switch (value) {
                                case 0: command = 1; break;
                                case 1: command = 2; break;
                                case 2: command = 4; break;
                                case 3: command = 8; break;
                                case 4: command = 16; break;
                                default: command = 0; break;
                            }
                            if( command == 0 )
                                continue;

                            // For devices whose route flag is 2, the node-id packet always goes
                            // out before the command.
                            if( po.target.flags == 2 )
                                sendNodeId(po.target);
                            sendSceneCommand(po.target, (short) command, po.action.param);
                            break;

                        case 302:
                        case 305:
                        case 308:
                        case 335:
                        case 336:
                        case 337:
                            // The same five bits as the group above, in a different order. For
                            // example, value 0 sends 8 and value 3 sends 1.
                            switch (value) {
                                case 0: command = 8; break;
                                case 1: command = 16; break;
                                case 2: command = 4; break;
                                case 3: command = 1; break;
                                case 4: command = 2; break;
                                default: command = 0; break;
                            }
                            if( command == 0 )
                                continue;

                            if( po.target.flags == 2 )
                                sendNodeId(po.target);
                            sendSceneCommand(po.target, (short) command, po.action.param);
                            break;

                        // Only value 0 does anything for this type, and it always sends command 1.
                        case 301:
                            if( value != 0 )
                                continue;

                            if( po.target.flags == 2 )
                                sendNodeId(po.target);
                            sendSceneCommand(po.target, (short) 1, po.action.param);
                            break;

                        case 328:
                        case 329:
                        case 330:
                        case 331:
                        case 339:
                            // Only values 0, 1 and 5 are mapped, to commands 1, 2 and 6. Every
                            // other value is skipped.
                            switch (value) {
                                case 0: command = 1; break;
                                case 1: command = 2; break;
                                case 5: command = 6; break;
                                default: command = 0; break;
                            }
                            if( command == 0 )
                                continue;

                            if( po.target.flags == 2 )
                                sendNodeId(po.target);
                            sendSceneCommand(po.target, (short) command, po.action.param);
                            break;

                        // Instead of a command, this case updates the device's cached extras and
                        // sends an extended-status packet built from the key. A param above 0 sets
                        // both switchOn and lockedFlag, and 0 clears them.
                        case 303:
                        case 304:
                            if( value != 0 )
                                continue;

                            DeviceRecord.ExtraRecord extras = record.extras;
                            if( po.action.param > 0 ) {
                                extras.switchOn = true;
                                extras.lockedFlag = true;
                            }
                            else {
                                extras.switchOn = false;
                                extras.lockedFlag = false;
                            }
                            extras.pvpFlag = false;

                            if( po.target.flags == 2 )
                                sendNodeId(po.target);

                            NetMessage statusMessage = new NetMessage();
                            statusMessage.flags2 = 29;
                            NetMessage.ExtendedStatus pluginStatus = new NetMessage.ExtendedStatus();
                            po.target.key.storeToExtendedStatus(pluginStatus);
                            pluginStatus.type = 2;
                            statusMessage.buffer = pluginStatus.toBytes();
                            statusMessage.subtype = 96;

                            NetClient.getInstance().sendData(statusMessage.toBytes(), po.target.payload, po.target.flags);
                            break;

                        // Type 10 actions send a status value. Other actions send an account
                        // packet whose name carries the action value, padded to 11 bytes.
                        case 310:
                        case 311:
                        case 319:
                        case 320:
                        case 321:
                        case 322:
                        case 341:
                            if( po.target.flags == 2 )
                                sendNodeId(po.target);

                            if( po.action.type == 10 ) {
                                int bits;
                                try {
                                    bits = Integer.parseInt(po.action.value);
                                } catch (NumberFormatException e) {
                                    e.printStackTrace();
                                    bits = 0;
                                }

                                // 參數為0時依位元組合狀態值
                                short status;
                                // With param 0, the low four bits of the value move up four
                                // places. For example, bits 5 (binary 101) give 0x10 | 0x40 =
                                // 0x50. A non-zero param sends the value unchanged.
                                if( po.action.param == 0 ) {
                                    status = (bits & 1) != 0 ? (short) 16 : 0;
                                    if( (bits & 2) != 0 )
                                        status |= 0x20;
                                    if( (bits & 4) != 0 )
                                        status |= 0x40;
                                    if( (bits & 8) != 0 )
                                        status |= 0x80;
                                }
                                else {
                                    status = (short) bits;
                                }

                                // A composed status of 0 is not sent.
                                if( status != 0 )
                                    sendSceneStatus(po.target, status);
                            }
                            else {
                                NetMessage.AddCamAccount account = new NetMessage.AddCamAccount();
                                po.target.key.storeStamp(account.header);
                                account.kind = po.action.type;
                                account.name = Arrays.copyOf(po.action.value.getBytes(), 11);
                                sendSceneItem(po.target, account, po.action.param);
                            }
                            break;

                        default:
                            break;
                    }
                }

                if( stopped || exhausted )
                    break;

                // Waiting one second between passes means a delayed action is sent up to about a
                // second after it becomes due.
                try {
                    Thread.sleep(1 * 1000);
                } catch (InterruptedException e) {
                    e.printStackTrace();
                }
            }
        }
    };
}
