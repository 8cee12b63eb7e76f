/*
 * Edits one program entry (progUnit): a condition device, at most one action, at most one check, a
 * schedule and a repeat count. The entry, the full group list and an optional session node come in
 * as intent extras. Sub-screens for condition (61), action (62), check (63) and schedule (64) are
 * launched for result, and onActivityResult merges their returns into progUnit before the matching
 * refresh method redraws. Saving validates the repeat field. With no node it returns the entry at
 * once; otherwise a background thread resends the serialized entry about every three seconds until
 * the receive listener sees the matching reply and finishes with RESULT_OK, while a 15-second
 * spinner falls back to a cancel dialog. finishAllow, onResume and onActivityResult together close
 * this screen when it is resumed without a sub-screen result.
 */
package com.box.satrizon.iotshomeplus;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.res.Configuration;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.view.ContextMenu;
import android.view.LayoutInflater;
import android.view.MenuItem;
import android.view.View;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.Toast;

import app.device.DeviceRecord;
import app.device.NetClient;
import app.util.AppLogger;
import app.util.NetworkUtils;

import com.box.satrizon.iotshomeplus.utility.DeviceLabels;
import com.box.satrizon.iotshomeplus.utility.LegacyCameraSlotStore;
import com.box.satrizon.iotshomeplus.widget.DialogManager;
import com.box.satrizon.iotshomeplus.widget.DeviceIconLoader;
import com.box.satrizon.iotshomeplus.widget.Receive_Foreground;
import com.box.satrizon.netservice.GuardedConnection;
import com.box.satrizon.netservice.NetMessage;

public class ActivityUserIotProgramSetting2 extends Activity
{
    /**
     * Full group list from the caller; the condition picker gets all of it, action/check devices
     * are resolved against it, and findIndex picks a slot number for new entries.
     */
    private LegacyCameraSlotStore progList;
    /**
     * Subset of progList valid for the current condition device; built lazily by buildFilteredList
     * and rebuilt whenever a new condition comes back from request 61.
     */
    private LegacyCameraSlotStore filteredList;
    private DeviceIconLoader imgHelper;
    /**
     * Shows the confirm dialogs, the timed save spinner and the timeout alert; its listeners are
     * swapped before each showAlert call.
     */
    private DialogManager msgBox;
    
    /**
     * Session from the NODE extra; when null the screen works offline: no connect in onResume and
     * Save returns the entry directly.
     */
    GuardedConnection.SessionData node;

    ImageView imgConditionIcon;
    TextView txtConditionName;
    TextView txtConditionAction;
    TextView txtScheduleEnable;
    EditText editRepeatAct;
    LinearLayout llayoutAction;
    LinearLayout llayoutCheck;
    /**
     * Each row array holds three inflated rows, but the refresh methods only ever fill and show
     * index 0 and keep indices 1 and 2 hidden.
     */
    View[] viewAction;
    View[] viewCheck;
    ImageView[] imgViewAction;
    TextView[] txtViewActionName;
    TextView[] txtViewActionAct;
    ImageView[] imgViewCheck;
    TextView[] txtViewCheckName;
    TextView[] txtViewCheckAct;

    /**
     * Entry being edited; onCreate guarantees it is non-null, though its key and info may still be
     * null until a condition is chosen.
     */
    private LegacyCameraSlotStore.LegacySlotItem progUnit;

    /**
     * Worker running pollTask while a save is pending; pollStep counts its 50 ms ticks.
     */
    private Thread pollWorker;
    private int pollStep;
    /**
     * Written on the UI thread in onPause and Save, read in the worker loop, hence volatile.
     */
    private volatile boolean terminateFlag;

    /**
     * Becomes true at the end of each onResume and false in each onActivityResult, so a resume
     * that did not follow a sub-screen result closes the screen with code -77.
     */
    private boolean finishAllow;
    /**
     * EDIT_MODE extra; true means an existing entry is being changed, so Save keeps info.kind and
     * the condition row is disabled and dimmed.
     */
    private boolean editFlag;
	
    /**
     * Numeric id folded from the local address text in onCreate; copied into progUnit.info.counter
     * before every send.
     */
    private long nIpAddr;
    
    private Receive_Foreground recv_Foreground;
    /**
     * Starts at -1 so the first configuration change always records the orientation.
     */
    private int currentOrientation = -1;

    // Socket Type Receive/Connect Listener
    NetClient.RecvListener sm_recvListener = new NetClient.RecvListener()
    {
        @Override
        public void onRecv(byte[] byMessage, GuardedConnection.SessionData connResource, int semaphoreID, int _receiveStrLen)
        {
            // Only a message whose second byte is 0 and third byte is -49 ends the save; any other
            // reply is ignored and the spinner keeps running until its timeout.
            if(byMessage[1] == 0 && byMessage[2] == -49)
            {
        		//create return intent
                Intent retIntent = new Intent();
     	       
        		// The caller gets the edit flag back with the entry, letting it tell a new entry
        		// from a changed one.
        		retIntent.putExtra("EDIT_MODE", editFlag);
     	       	retIntent.putExtra("PROG_UNIT_ONE", progUnit);
        		setResult(Activity.RESULT_OK, retIntent);

        		// finish() leads to onPause, which stops the poll worker and disconnects.
        		finish();
            }
        }

        @Override
        public void onLargeDataRecv(String path, int result, byte[] data)
        {
        }
    };

    /**
     * All connect callbacks are empty, so a failed connection only shows up as the save spinner
     * timing out.
     */
    NetClient.ConnectListener sm_connectListener = new NetClient.ConnectListener()
    {
        @Override
        public void onConnectComplete(GuardedConnection.SessionData connResource, int result)
        {
        }

        @Override
        public void onConnectFail(int error, GuardedConnection.SessionData connResource, int runKind)
        {
        }

        @Override
        public void onLargeDataFail(String path, int error)
        {
        }
    };


    /**
     * Returns an empty store when the device or progList is null and for any type code not listed.
     * Example: a condition of type 0x0132 with sequence 3 keeps every group keyed 0x000f plus the
     * group keyed 0x0132/sequence 3; a 0x012d condition keeps only the 0x000f groups.
     */
    private LegacyCameraSlotStore buildFilteredList(final DeviceRecord pGroup)
    {
        LegacyCameraSlotStore result = new LegacyCameraSlotStore();
        if (pGroup == null || progList == null)
            return result;

        switch (pGroup.deviceTypeCode)
        {
            case 0x000f:
                // For a 0x000f condition the result is progList itself, the same object and not a
                // copy, so nothing is filtered out.
                result = progList;
                break;
            case 0x012d:
            case 0x012e:
            case 0x012f:
            case 0x0130:
            case 0x0131:
            case 0x0134:
                // These condition types may only target groups keyed by deviceTypeCode 0x000f.
                for(LegacyCameraSlotStore.LegacySlotGroup iter : progList.slots)
                {
                    // Null slots and slots without a key are skipped rather than stopping the
                    // scan.
                    if (iter == null) continue;
                    if (iter.key == null) continue;
                    if (iter.key.key.deviceTypeCode == 0x000f)
                        result.slots.add(iter);
                }
                break;

            case 0x0132:
            case 0x0133:
            case 0x0136:
            case 0x0137:
                // These types also accept the group of the condition device itself, matched on
                // both deviceTypeCode and sequence.
                for(LegacyCameraSlotStore.LegacySlotGroup iter : progList.slots)
                {
                    if (iter == null) continue;
                    if (iter.key == null) continue;
                    if ((iter.key.key.deviceTypeCode == 0x000f) || (iter.key.key.deviceTypeCode == pGroup.deviceTypeCode && iter.key.key.sequence == pGroup.sequence))
                        result.slots.add(iter);
                }
                break;
            default:
                break;
        }

        return result;
    }

    
    /**
     * Each refresh reads progUnit independently, so the order only matters for drawing; called
     * from onCreate and after a new condition arrives.
     */
    private void refreshViews()
    {
        refreshConditionViews();
        refreshScheduleViews();
        refreshRepeatViews();
        refreshActionViews();
        refreshCheckViews();
    }

    /**
     * With no condition device the row shows the placeholder icon and a fixed label. The action
     * text is the nickname from getNicknameWithFallback, or the activeKey text when that is empty,
     * followed by a state suffix. Example: mode 2 with state 1 appends " 打開", mode 1 with state 0
     * appends " 解除".
     */
    private void refreshConditionViews()
    {
        if(progUnit.key != null)
        {
            imgHelper.loadIcon(ActivityUserIotProgramSetting2.this, imgConditionIcon, progUnit.key.key);
        }
        else
        	imgConditionIcon.setImageResource(R.drawable.img_select_icon00);

        if(progUnit.key != null)
        {
            String deviceName = progUnit.key.key.name;
            // An empty stored name falls back to the generic label for the device type code.
            if(deviceName.equals(""))
                deviceName = DeviceLabels.getDeviceTypeName(getApplicationContext(), progUnit.key.key.deviceTypeCode);

            txtConditionName.setText(deviceName);
        }
        else
            txtConditionName.setText("未選定裝置");

        if(progUnit.info != null)
        {
            // Mode 2 selects the on/off wording pair; every other mode uses the triggered/cleared
            // pair.
            boolean boolOn = ((progUnit.info.detailA.mode == 2) ? true:false);

            String mainKey = NetworkUtils.bytesToString(progUnit.info.detailA.mainKey);
            String activeKey = NetworkUtils.bytesToString(progUnit.info.detailA.activeKey);
            String myName = DeviceLabels.getNicknameWithFallback(
                getApplicationContext(), progUnit.key.key,
                boolOn, mainKey, activeKey);
            if(myName.equals(""))
                myName = NetworkUtils.bytesToString(progUnit.info.detailA.activeKey);

            String myStatus = boolOn
                    ? (progUnit.info.detailA.state > 0 ? " 打開":" 關閉")
                    : (progUnit.info.detailA.state > 0 ? " 觸發":" 解除");

            myName += myStatus;

            txtConditionAction.setText(myName);
        }
        else
            txtConditionAction.setText("沒有動作");
    }

    private void refreshScheduleViews()
    {
    	// With no info the label is left as it was, so it shows whatever the layout or an earlier
    	// refresh set.
    	if(progUnit.info != null)
    	{
    		if(progUnit.info.entry.action != 0)
    			txtScheduleEnable.setText("啟用中");
    		else
    			txtScheduleEnable.setText("未啟用");
    	}
    }
    
    private void refreshRepeatViews()
    {
    	if(progUnit.info != null)
    	{
    		// The masking shows the stored byte as 0-255, e.g. a stored -56 displays as 200,
    		// matching the range Save accepts.
    		String myStr = Integer.toString(progUnit.info.detailA.repeat & 0xFF);
    		editRepeatAct.setText(myStr);
    	}
    	else
    	{
    		// No info means no repeat count yet, so the field starts at 0.
    		editRepeatAct.setText("0");
    	}

    }

    /**
     * The row appears only when detailB exists with a non-zero count. mainStream is the resolved
     * device; when it is null or its counter is negative the row shows the placeholder icon and
     * the type name for the node port. Example: delay 30, mode 2, state 0 gives "<name> 延遲30秒 關閉".
     */
    private void refreshActionViews()
    {
        if(progUnit.info != null
            && progUnit.info.detailB != null
            && progUnit.info.detailB.count != 0)
        {
            viewAction[0].setVisibility(View.VISIBLE);
            boolean findDEV = true;

            DeviceRecord refDEV = progUnit.mainStream;
            if(refDEV == null || refDEV.counter < 0)
                findDEV = false;

            // A temporary record built from the action node gives the nickname lookup a device to
            // read even when no group matched.
            if(refDEV == null)
            {
                refDEV = new DeviceRecord(progUnit.info.detailB.node.port);
                refDEV.loadFrom(progUnit.info.detailB.node);
            }

            if(findDEV == false)
                imgViewAction[0].setImageResource(R.drawable.img_select_icon00);
            else
                imgHelper.loadIcon(ActivityUserIotProgramSetting2.this, imgViewAction[0], refDEV);

            if(findDEV == false || refDEV.name.equals(""))
                txtViewActionName[0].setText(DeviceLabels.getDeviceTypeName(getApplicationContext(), progUnit.info.detailB.node.port));
            else
                txtViewActionName[0].setText(refDEV.name);

            boolean boolOn = ((progUnit.info.detailB.mode == 2) ? true:false);

            String mainKey = NetworkUtils.bytesToString(progUnit.info.detailB.mainKey);
            String activeKey = NetworkUtils.bytesToString(progUnit.info.detailB.activeKey);
            String myName = DeviceLabels.getNicknameWithFallback(
                getApplicationContext(), refDEV,
                boolOn, mainKey, activeKey);
            if(myName.equals(""))
                myName = NetworkUtils.bytesToString(progUnit.info.detailB.activeKey);

            // A zero delay adds no delay text; a non-zero one is shown as an unsigned byte in
            // seconds.
            if(progUnit.info.detailB.delay != 0)
                myName += " 延遲" + Integer.toString(progUnit.info.detailB.delay & 0xFF) + "秒";

            String myStatus = boolOn
                    ? (progUnit.info.detailB.state > 0 ? " 打開":" 關閉")
                    : (progUnit.info.detailB.state > 0 ? " 觸發":" 解除");

            myName += myStatus;

            txtViewActionAct[0].setText(myName);
        }
        else
            viewAction[0].setVisibility(View.GONE);

        // Only one action is supported, so the spare rows stay hidden whatever the data says.
        viewAction[1].setVisibility(View.GONE);
        viewAction[2].setVisibility(View.GONE);
    }
    
    /**
     * Mirrors refreshActionViews for detailC and subStream, adding the wait/repeat text. Example:
     * delay 10 and checkTimes 3 give " 10秒後檢查3次"; delay 0 and checkTimes 3 give " 檢查3次"; both zero
     * give " 檢查".
     */
    private void refreshCheckViews()
    {
        if(progUnit.info != null
            && progUnit.info.detailC != null
            && progUnit.info.detailC.count != 0)
        {
            viewCheck[0].setVisibility(View.VISIBLE);
            boolean findDEV = true;

            DeviceRecord refDEV = progUnit.subStream;
            if(refDEV == null || refDEV.counter < 0)
                findDEV = false;

            if(refDEV == null)
            {
                refDEV = new DeviceRecord(progUnit.info.detailC.node.port);
                refDEV.loadFrom(progUnit.info.detailC.node);
            }

            if(findDEV == false)
                imgViewCheck[0].setImageResource(R.drawable.img_select_icon00);
            else
                imgHelper.loadIcon(ActivityUserIotProgramSetting2.this, imgViewCheck[0], refDEV);

            if(findDEV == false || refDEV.name.equals(""))
                txtViewCheckName[0].setText(DeviceLabels.getDeviceTypeName(getApplicationContext(), progUnit.info.detailC.node.port));
            else
                txtViewCheckName[0].setText(refDEV.name);

            boolean boolOn = ((progUnit.info.detailC.mode == 2) ? true:false);

            String mainKey = NetworkUtils.bytesToString(progUnit.info.detailC.mainKey);
            String activeKey = NetworkUtils.bytesToString(progUnit.info.detailC.activeKey);
            String myName = DeviceLabels.getNicknameWithFallback(
                getApplicationContext(), refDEV,
                boolOn, mainKey, activeKey);
            if(myName.equals(""))
                myName = NetworkUtils.bytesToString(progUnit.info.detailC.activeKey);

            String myParam = "";
            if(progUnit.info.detailC.delay != 0)
                myParam += " " + Integer.toString(progUnit.info.detailC.delay & 0xFF) + "秒後檢查";

            if(progUnit.info.detailC.checkTimes != 0)
            {
                // When a delay text is already present only the count and unit are appended, so
                // the two read as one phrase.
                if(progUnit.info.detailC.delay != 0)
                    myParam += Integer.toString(progUnit.info.detailC.checkTimes & 0xFF) + "次";
                else
                    myParam += " 檢查" + Integer.toString(progUnit.info.detailC.checkTimes & 0xFF) + "次";
            }
            if(myParam.equals(""))
                myParam = " 檢查";

            myName += myParam;

            String myStatus = boolOn
                    ? (progUnit.info.detailC.state > 0 ? " 打開":" 關閉")
                    : (progUnit.info.detailC.state > 0 ? " 觸發":" 解除");

            myName += myStatus;

            txtViewCheckAct[0].setText(myName);
        }
        else
            viewCheck[0].setVisibility(View.GONE);

        // As with actions, a single check is supported and the spare rows stay hidden.
        viewCheck[1].setVisibility(View.GONE);
        viewCheck[2].setVisibility(View.GONE);
    }
    

    
    /**
     * Android delivers this before the following onResume, which is why clearing finishAllow here
     * keeps that resume from closing the screen.
     */
    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data)
    {
        super.onActivityResult(requestCode, resultCode, data);

        // Codes of -77 and below are a close-all signal from a child; passing the same code on
        // lets each screen in the chain finish in turn.
        if(resultCode <= -77)
        {
            //close current activity and return result
            setResult(resultCode);
            finish();
            return;
        }

        finishAllow = false;

        switch(requestCode)
        {
            // The returned item replaces progUnit as a whole, so any action, check and schedule
            // set earlier come from the condition screen's copy, and filteredList is rebuilt for
            // the new device.
            case 61:    // condition
            {
                if(resultCode == Activity.RESULT_OK && data != null)
                {
                	LegacyCameraSlotStore.LegacySlotItem iotUnit = (LegacyCameraSlotStore.LegacySlotItem) data.getSerializableExtra("PROG_UNITONE");
                    if(iotUnit == null) break;

                    //rebuild progUnit
                    progUnit = iotUnit;
                    filteredList = buildFilteredList(iotUnit.key.key);
                    
                    // All five sections are redrawn because the whole entry changed.
                    refreshViews();
                }
                break;
            }
            // Only the action part and its device change here, so only the action row is redrawn.
            case 62:	// action
            {
                if(resultCode == Activity.RESULT_OK && data != null)
                {
                    NetMessage.DetailHeader action = (NetMessage.DetailHeader) data.getSerializableExtra("PROG_ACTION");
                    DeviceRecord target = (DeviceRecord) data.getSerializableExtra("PROG_REF_DEV");
                    if(action == null) break;

                    //rebuild progUnit
                    progUnit.info.detailB = action;
                    progUnit.mainStream = target;
                    // A returned device whose macAddress differs from the node's timestamp is replaced by
                    // the progList group keyed to that node. If none matches, the returned value
                    // stays, even when null.
                    if(target == null || target.macAddress != action.node.timestamp)
                    {
                        for(LegacyCameraSlotStore.LegacySlotGroup iter : progList.slots)
                        {
                            if(iter.key.equals(action.node))
                            {
                                progUnit.mainStream = iter.key.key;
                                break;
                            }
                        }
                    }

                    refreshActionViews();
                }
                break;
            }
            // Same merge as for actions, applied to detailC and subStream, with the same fallback
            // search of progList by node.
            case 63:	// check
            {
                if(resultCode == Activity.RESULT_OK && data != null)
                {
                    NetMessage.Signature feedback = (NetMessage.Signature) data.getSerializableExtra("PROG_FEEDBACK");
                    DeviceRecord target = (DeviceRecord) data.getSerializableExtra("PROG_REF_DEV");
                    if(feedback == null) break;

                    //rebuild progUnit
                    progUnit.info.detailC = feedback;
                    progUnit.subStream = target;
                    if(target == null || target.macAddress != feedback.node.timestamp)
                    {
                        for(LegacyCameraSlotStore.LegacySlotGroup iter : progList.slots)
                        {
                            if(iter.key.equals(feedback.node))
                            {
                                progUnit.subStream = iter.key.key;
                                break;
                            }
                        }
                    }

                    refreshCheckViews();
                }
                break;
            }
            // The returned schedule replaces progUnit.info.entry as is.
            case 64:	// schedule
            {
                if(resultCode == Activity.RESULT_OK && data != null)
                {
                    NetMessage.GroupEntry schedule = (NetMessage.GroupEntry) data.getExtras().getSerializable("SCHEDULE");

                    progUnit.info.entry = schedule;
                    refreshScheduleViews();
                }
                break;
            }
        }
    }

    @Override
    public void onBackPressed()
    {
        super.onBackPressed();
    }

    @Override
    public void onConfigurationChanged(Configuration newConfig)
    {
        super.onConfigurationChanged(newConfig);

        if(currentOrientation != newConfig.orientation)
        {
            //user orientation changed
            currentOrientation = newConfig.orientation;
        }

    }

    /**
     * Item 0 (edit) opens the action or check screen for the row whose menu was built last,
     * without clearing its node port as the add buttons do. Item 1 (delete) shows a confirm dialog
     * whose negative button runs deleteListener and whose positive button does nothing. The method
     * always returns the superclass result.
     */
    @Override
    public boolean onContextItemSelected(MenuItem item)
    {
        switch (item.getItemId())
        {
            case 0:
            {
            	Intent intent = null;
            	
            	// contextView is set in onCreateContextMenu; if no menu has been built yet, the
            	// edit choice does nothing.
            	if(contextView != null)
            	{
                	switch(contextView.getId())
                	{
	                    case 100:  // Script Action 1
	                    case 101:  // Script Action 2
	                    case 102:  // Script Action 3
	                    {
	                        // Built on demand in case no condition result has arrived yet; this
	                        // reads progUnit.key.key.
	                        if(filteredList == null)
	                            filteredList = buildFilteredList(progUnit.key.key);

	                        // Edit Action
	                        intent = new Intent(this, ActivityUserIotProgramSettingAction2.class);
	                        intent.putExtra("NODE", node);
	                        intent.putExtra("PROG_LIST", filteredList);
	                        intent.putExtra("PROG_UNIT_ONE", progUnit);
	                        startActivityForResult(intent, 62);
	                        break;
	                    }
	
	                    case 200:  // Script Check 1
	                    case 201:  // Script Check 2
	                	case 202:  // Script Check 3
	                	{
	                        if(filteredList == null)
	                            filteredList = buildFilteredList(progUnit.key.key);

	                        // Edit Check
	                	    intent = new Intent(this, ActivityUserIotProgramSettingCheck2.class);
	                	    intent.putExtra("NODE", node);
	                        intent.putExtra("PROG_LIST", filteredList);
	                        intent.putExtra("PROG_UNIT_ONE", progUnit);
	                	    startActivityForResult(intent, 63);
	                		break;
	                	}
                	}
            	}
            	break;
            }
            
            case 1:
            {
            	// Delete Action
            	msgBox.setPositiveListener(noopListener);
                msgBox.setNegativeListener(deleteListener);
                msgBox.showAlert(false, "刪除", "將刪除這筆資料。");
            	break;
            }
        }

        return super.onContextItemSelected(item);
    }

    /**
     * Reads the extras, inflates three action and three check rows with ids 100+i and 200+i that
     * the context menu cases match on, draws the initial state and only then attaches click
     * listeners.
     */
    @SuppressLint("InflateParams")
    @Override
    protected void onCreate(Bundle savedInstanceState)
    {
        super.onCreate(savedInstanceState);

        setContentView(R.layout.activity_user_iotprogram_setting2);


        AppLogger.logInfo("ActivityUserIotProgramSetting2", "onCreate");
        
        node = (GuardedConnection.SessionData) getIntent().getSerializableExtra("NODE");
        progList = (LegacyCameraSlotStore) getIntent().getSerializableExtra("PROG_LIST");
        progUnit = (LegacyCameraSlotStore.LegacySlotItem) getIntent().getSerializableExtra("PROG_UNIT_ONE");
        editFlag = getIntent().getBooleanExtra("EDIT_MODE", false);

        // A missing entry becomes an empty item, so the refresh methods see null key and info and
        // draw their placeholder states.
        if(progUnit == null)
            progUnit = new LegacyCameraSlotStore.LegacySlotItem();

        finishAllow = false;

        imgHelper = new DeviceIconLoader();
        msgBox = new DialogManager(this);
        recv_Foreground = new Receive_Foreground(ActivityUserIotProgramSetting2.this);

        imgConditionIcon = (ImageView) findViewById(R.id.imgConditionIcon_user_iotprogram_setting);
        txtConditionName = (TextView) findViewById(R.id.txtConditionName_user_iotprogram_setting);
        txtConditionAction = (TextView) findViewById(R.id.txtConditionAction_user_iotprogram_setting);
        txtScheduleEnable = (TextView) findViewById(R.id.txtScheduleEnable_user_iotprogram_setting);

        editRepeatAct = (EditText) findViewById(R.id.editRepeatAct_user_iotprogram_setting);
        
        llayoutAction = (LinearLayout) findViewById(R.id.llayoutAction_user_iotprogram_setting);
        llayoutCheck = (LinearLayout) findViewById(R.id.llayoutCheck_user_iotprogram_setting);

        LinearLayout llayoutCondition = (LinearLayout) findViewById(R.id.llayoutCondition_user_iotprogram_setting);
        LinearLayout llayoutSchedule = (LinearLayout) findViewById(R.id.llayoutSchedule_user_iotprogram_setting);
        
        ImageView imgActionAdd =(ImageView)findViewById(R.id.imgActionAdd_user_iotprogram_setting);
        ImageView imgCheckAdd =(ImageView)findViewById(R.id.imgCheckAdd_user_iotprogram_setting);

        ImageView imgBack =(ImageView)findViewById(R.id.imgBack_user_iotprogram_setting);
        ImageView imgHome =(ImageView)findViewById(R.id.imgHome_user_iotprogram_setting);
        ImageView imgSetup =(ImageView)findViewById(R.id.imgSetup_user_iotprogram_setting);

        // The home button is hidden and the setup button shows the confirm image, because here it
        // saves the entry.
        imgHome.setVisibility(View.INVISIBLE);
        imgSetup.setImageResource(R.drawable.img_sure);

        viewAction = new View[3];
        viewCheck = new View[3];
        imgViewAction = new ImageView[3];
        txtViewActionName = new TextView[3];
        txtViewActionAct = new TextView[3];
        imgViewCheck = new ImageView[3];
        txtViewCheckName = new TextView[3];
        txtViewCheckAct = new TextView[3];

        LayoutInflater inflater = LayoutInflater.from(this);
        for(int i = 0; i < viewAction.length; i++)
        {
            viewAction[i] = inflater.inflate(R.layout.item_iotprogram_action, null);

            imgViewAction[i] = (ImageView) viewAction[i].findViewById(R.id.imgIcon_item_iotprogram_action);
            txtViewActionName[i] = (TextView) viewAction[i].findViewById(R.id.txtName_item_iotprogram_action);
            txtViewActionAct[i] = (TextView) viewAction[i].findViewById(R.id.txtAction_item_iotprogram_action);
            viewAction[i].setId(100 + i);
            viewAction[i].setOnCreateContextMenuListener(contextMenuListener);
            llayoutAction.addView(viewAction[i]);
        }
        for(int i = 0; i < viewCheck.length; i++)
        {
            viewCheck[i] = inflater.inflate(R.layout.item_iotprogram_action, null);

            imgViewCheck[i] = (ImageView) viewCheck[i].findViewById(R.id.imgIcon_item_iotprogram_action);
            txtViewCheckName[i] = (TextView) viewCheck[i].findViewById(R.id.txtName_item_iotprogram_action);
            txtViewCheckAct[i] = (TextView) viewCheck[i].findViewById(R.id.txtAction_item_iotprogram_action);
            viewCheck[i].setId(200 + i);
            viewCheck[i].setOnCreateContextMenuListener(contextMenuListener);
            llayoutCheck.addView(viewCheck[i]);
        }

        // In edit mode the condition row is disabled and drawn at 70 % alpha.
        if(editFlag == true)
        {
            llayoutCondition.setEnabled(false);
            llayoutCondition.setAlpha(0.7f);
        }

        // fold the local address text into a numeric id
        String ipName = NetworkUtils.getLocalIpAddress(ActivityUserIotProgramSetting2.this);
        if(ipName != null)
        {
            byte[] ipBuff = ipName.getBytes();
            nIpAddr = 0L;
            for(int i = 0; i < ipBuff.length; i++)
            {
                nIpAddr <<= 8;
                nIpAddr |= ipBuff[i];
            }
        }

        // Runs before the listeners are attached, so the first screen already reflects the
        // incoming entry.
        refreshViews();
        
        imgSetup.setClickable(true);
        imgSetup.setOnClickListener(clickListener);
        
        imgBack.setClickable(true);
        imgBack.setOnClickListener(clickListener);

        llayoutCondition.setClickable(true);
        llayoutCondition.setOnClickListener(clickListener);
        llayoutSchedule.setClickable(true);
        llayoutSchedule.setOnClickListener(clickListener);
        
        imgActionAdd.setClickable(true);
        imgActionAdd.setOnClickListener(clickListener);
        imgCheckAdd.setClickable(true);
        imgCheckAdd.setOnClickListener(clickListener);
    }

    @Override
    protected void onDestroy()
    {
        // Bitmaps loaded for the rows are released here; onPause only clears the cache.
        super.onDestroy();
        // make sure bitmap cache cleared.
        imgHelper.clearCache();
        imgHelper.releaseBitmap();
    }

    /**
     * Stops the worker by interrupt plus flag, disconnects and unregisters the receiver when a
     * node is set, and dismisses any dialog. onResume undoes the network steps, so each
     * resume/pause pair opens and closes one connection.
     */
    @Override
    public void onPause()
    {
        super.onPause();

        if(pollWorker != null)
        {
            // The interrupt breaks a sleep in progress, and the flag ends the loop once the worker
            // reads it.
            pollWorker.interrupt();
            terminateFlag = true;
        }

        if(node != null)
        {
            NetClient.getInstance().disconnect();

            recv_Foreground.unregister();
        }

        msgBox.dismissAlert();
        imgHelper.clearCache();
    }

    @Override
    public void onPointerCaptureChanged(boolean hasCapture)
    {

    }

    /**
     * After the first resume, any later resume that no sub-screen result came before (for example
     * returning from another app) finishes with code -77. Otherwise it registers the receiver and
     * connects through the NetClient singleton with a new SessionData and both listeners.
     */
    @Override
    protected void onResume()
    {
        super.onResume();

        if(finishAllow)
        {
            //close current activity
            setResult(-77);
            finish();
            return;
        }

        finishAllow = true;

        if(node != null)
        {
            recv_Foreground.register();

            GuardedConnection.SessionData tempNode = new GuardedConnection.SessionData();
            NetClient.getInstance().connect(getApplicationContext(), tempNode, 0, sm_recvListener, sm_connectListener);
        }

    }

    @Override
    protected void onStart()
    {
        super.onStart();
    }
    
    /**
     * Routes every clickable control by view id. Action, check and schedule all require a chosen
     * condition (progUnit.info non-null) and show a toast otherwise.
     */
    View.OnClickListener clickListener = new View.OnClickListener()
    {
		@Override
		public void onClick(View v)
		{
            Intent intent = null;
			Toast tmpToast;
			
			switch(v.getId())
			{
				case R.id.imgBack_user_iotprogram_setting:
				{
					onBackPressed();
					break;
				}

				// The condition picker gets the unfiltered progList, because the filter depends on
				// the condition being chosen.
				case R.id.llayoutCondition_user_iotprogram_setting:
				{
					// Device Selection
                	intent = new Intent(ActivityUserIotProgramSetting2.this, ActivityUserIotProgramSettingCondition2.class);
                	intent.putExtra("NODE", node);
                	intent.putExtra("PROG_LIST", progList);
                	intent.putExtra("PROG_UNIT_ONE", progUnit);
                	startActivityForResult(intent, 61);
                	break;
                }

                case R.id.llayoutSchedule_user_iotprogram_setting:
                {
                    if(progUnit.info == null)
                    {
                        tmpToast = Toast.makeText(getApplicationContext(), "請先選定條件", Toast.LENGTH_SHORT);
                        tmpToast.show();
                        break;
                    }

                    // Schedule Setting
                    intent = new Intent(ActivityUserIotProgramSetting2.this, ActivityUserIotProgramSettingSchedule.class);
                    intent.putExtra("NODE", node);
                    intent.putExtra("SCHEDULE", progUnit.info.entry);
                    startActivityForResult(intent, 64);
                    break;
                }
				
				case R.id.imgActionAdd_user_iotprogram_setting:
				{
                    if(progUnit.info == null)
                    {
                        tmpToast = Toast.makeText(getApplicationContext(), "請先選定條件", Toast.LENGTH_SHORT);
                        tmpToast.show();
                        break;
                    }

                    // A non-zero count means the single action slot is taken; further actions are
                    // refused and the existing one can only be edited or deleted from its row.
                    if(progUnit.info.detailB != null
                        && progUnit.info.detailB.count != 0)
                    {
                        tmpToast = Toast.makeText(getApplicationContext(), "設定數量已達上限值", Toast.LENGTH_SHORT);
                        tmpToast.show();
                        break;
                    }

                    // Add Action
                    intent = new Intent(ActivityUserIotProgramSetting2.this, ActivityUserIotProgramSettingAction2.class);

                    if(progUnit.info.detailB == null)
                        progUnit.info.detailB = new NetMessage.DetailHeader();

                    // The node port is cleared before the sub-screen opens, even when detailB
                    // already existed with a zero count.
                    progUnit.info.detailB.node.port = 0;

                    if(filteredList == null)
                        filteredList = buildFilteredList(progUnit.key.key);

                    intent.putExtra("NODE", node);
                    intent.putExtra("PROG_LIST", filteredList);
                    intent.putExtra("PROG_UNIT_ONE", progUnit);
                    startActivityForResult(intent, 62);
                    break;
                }
				
				case R.id.imgCheckAdd_user_iotprogram_setting:
				{
                    if(progUnit.info == null)
                    {
                        tmpToast = Toast.makeText(getApplicationContext(), "請先選定條件", Toast.LENGTH_SHORT);
                        tmpToast.show();
                        break;
                    }
					
					if(progUnit.info.detailC != null
					    && progUnit.info.detailC.count != 0)
					{
						tmpToast = Toast.makeText(getApplicationContext(), "設定數量已達上限值", Toast.LENGTH_SHORT);
						tmpToast.show();
						break;
					}

                    // Add Feedback
                    intent = new Intent(ActivityUserIotProgramSetting2.this, ActivityUserIotProgramSettingCheck2.class);

                    // Mirrors the add-action path for the check part, with the same one-item
                    // limit.
                    if(progUnit.info.detailC == null)
                        progUnit.info.detailC = new NetMessage.Signature();

                    progUnit.info.detailC.node.port = 0;

                    if(filteredList == null)
                        filteredList = buildFilteredList(progUnit.key.key);

                    intent.putExtra("NODE", node);
                    intent.putExtra("PROG_LIST", filteredList);
                    intent.putExtra("PROG_UNIT_ONE", progUnit);
                    startActivityForResult(intent, 63);
                    break;
                }

                // Save runs these steps in order: require a condition, assign a slot for new
                // entries, parse and range-check the repeat field, set flags to 1, then either
                // start the send loop or return locally. Any failed check shows a toast and leaves
                // the screen open.
                case R.id.imgSetup_user_iotprogram_setting:		// Save Program
                {
                    if(progUnit.info == null
                        || progUnit.key == null)
                    {
                        tmpToast = Toast.makeText(getApplicationContext(), "請先選定目標", Toast.LENGTH_SHORT);
                        tmpToast.show();
                        break;
                    }

                    if(editFlag == false)     // add new program
                    {
                        // For a new program findIndex supplies the slot number. A negative result
                        // means the device has no free slot. Edits keep their existing kind.
                        progUnit.info.kind = (byte) progList.findIndex(progUnit.key);
                        if(progUnit.info.kind < 0)
                        {
                            tmpToast = Toast.makeText(getApplicationContext(), "此裝置設定數量已達上限", Toast.LENGTH_SHORT);
                            tmpToast.show();
                            break;
                        }
                    }

                    int editValue;

                    try
                    {
                        // Text that is not a whole number, including an empty field, lands in the
                        // catch branch.
                        editValue = Integer.parseInt(editRepeatAct.getText().toString());
                    }
                    catch(NumberFormatException e)
                    {
                        tmpToast = Toast.makeText(getApplicationContext(), "數字格式不正確", Toast.LENGTH_SHORT);
                        tmpToast.show();
                        break;
                    }

                    // Values outside 0-255 are refused, e.g. 300 is rejected, while 255 is kept
                    // and stored as the byte -1.
                    if(editValue < 0 || editValue > 255)
                    {
                        tmpToast = Toast.makeText(getApplicationContext(), "數字範圍請0-255之間", Toast.LENGTH_SHORT);
                        tmpToast.show();
                        break;
                    }

                    progUnit.info.detailA.repeat = (byte) (editValue & 0xFF);

                    progUnit.info.flags = 1;

					if(node != null)
					{
                        // A worker still running from an earlier tap is reused rather than started
                        // twice.
                        if(pollWorker == null || pollWorker.isAlive() == false)
                        {
                            // start the polling thread
                            pollStep = 0;
                            terminateFlag = false;
                            pollWorker = new Thread(pollTask);
                            pollWorker.start();
                        }

                        msgBox.setTimeoutListener(timeoutCallback);
                        // If no matching reply arrives within 15 seconds, timeoutCallback replaces
                        // the spinner with the timeout alert.
                        msgBox.showSpinnerTimed(15000L);
					}
                    else
                    {
                    	// local data process
                    	Intent retIntent = new Intent();
            	       
                		retIntent.putExtra("EDIT_MODE", editFlag);
             	       	retIntent.putExtra("PROG_UNIT_ONE", progUnit);
                		setResult(Activity.RESULT_OK, retIntent);

                		finish();
                    }

					break;
                }
			}
		}
	};

    /**
     * Row whose context menu was built most recently; read by onContextItemSelected and
     * deleteListener to find the target row.
     */
    View contextView = null;
	View.OnCreateContextMenuListener contextMenuListener = new View.OnCreateContextMenuListener()
	{
		@Override
		public void onCreateContextMenu(ContextMenu menu, View v, ContextMenu.ContextMenuInfo menuInfo)
		{
			// Item ids 0 and 1 are the edit and delete cases handled in onContextItemSelected.
			menu.setHeaderTitle("標題");
			menu.add(0, 0, 0, getString(R.string.dialog_title_edit));
			menu.add(0, 1, 1, getString(R.string.dialog_title_delete));
			
			contextView = v;
		}
	};

    /**
     * Swaps the spinner for a timeout alert whose only button set is the negative one, which
     * cancels the screen; the poll worker keeps sending until the resulting onPause stops it.
     */
    DialogManager.TimeoutListener timeoutCallback = new DialogManager.TimeoutListener()
    {
        @Override
        public void onTimeout()
        {
            msgBox.dismissProgress();

            msgBox.setNegativeListener(cancelListener);
            msgBox.setNeutralListener(null);
            msgBox.setPositiveListener(null);

            msgBox.showAlert(true,
                    getString(R.string.dialog_title_message),
                    getString(R.string.dialog_content_timeout));
        }
    };

	/**
	 * Leaves with RESULT_CANCELED, so the caller does not receive the unsaved entry.
	 */
	DialogInterface.OnClickListener cancelListener = new DialogInterface.OnClickListener()
    {
        @Override
        public void onClick(DialogInterface dialogInterface, int i)
        {
            setResult(Activity.RESULT_CANCELED);
            finish();
        }
    };
    
    DialogInterface.OnClickListener noopListener = new DialogInterface.OnClickListener()
    {
        @Override
        public void onClick(DialogInterface dialogInterface, int i)
        {
        }
    };

    /**
     * Deleting sets the count to 0 and clears the node port, which the refresh methods read as no
     * action or no check and so hide the row. Only ids 100 and 200 are handled, the only rows that
     * are ever shown.
     */
    DialogInterface.OnClickListener deleteListener = new DialogInterface.OnClickListener()
    {
        @Override
        public void onClick(DialogInterface dialogInterface, int i)
        {
        	if(contextView == null) return;

        	if(progUnit != null && progUnit.info != null)
        	{
        		switch(contextView.getId())
        		{
        			case 100:  // ACTION 1
                        progUnit.info.detailB.count = 0;
        				progUnit.info.detailB.node.port = 0;
	        			refreshActionViews();
                    break;

                    case 200:  // CHECK 1
                        progUnit.info.detailC.count = 0;
                        progUnit.info.detailC.node.port = 0;
                        refreshCheckViews();
                        break;
        		}
        	}
        }
    };

    /**
     * Created with no looper argument during field initialization, so it handles messages on the
     * activity's main thread; message 0 dismisses the progress spinner.
     */
    Handler pollClock = new Handler()
    {
        @Override
        public void handleMessage(Message msg)
        {
            switch (msg.what)
            {
                case 0:
                    msgBox.dismissProgress();
                    break;
            }
        }
    };

    /**
     * One cycle is a send tick, sixty idle ticks (pollStep 1 to 60) and a reset tick, each
     * followed by a 50 ms sleep, so with pollStep starting at 0 the entry is resent about every 62
     * × 50 ms = 3.1 s until termination.
     */
    Runnable pollTask = new Runnable()
    {
        @Override
        public void run()
    {
            if (terminateFlag) return;

            while (!Thread.interrupted() && !terminateFlag)
            {
                if(pollStep == 0)
                {
                    NetMessage protoBufNetMessage = new NetMessage();
                    protoBufNetMessage.flags = 0;
                    protoBufNetMessage.flags2 = -50;

                    // The counter is stamped with nIpAddr just before serializing, so every send
                    // carries the same local id.
                    progUnit.info.counter = nIpAddr;
                    protoBufNetMessage.buffer = progUnit.info.toBytes();
                    protoBufNetMessage.subtype = -6;

                    // Sent to the destination stored in the condition group's key (payload and
                    // flags), not to node.
                    NetClient.getInstance().sendData(protoBufNetMessage.toBytes(),
                    		progUnit.key.payload, progUnit.key.flags);

                    pollStep++;
                }
                else if(pollStep <= 60)      // 3 seconds
                {

                    pollStep++;
                }
            	else
            	{
            		// after 3 seconds send the update again
            		pollStep = 0;
            	}
                // An interrupt during sleep is caught and Java clears the interrupt status, so the
                // loop then depends on terminateFlag; onPause sets it just after the interrupt, so
                // the loop ends within about one more tick.
                try
                {
                    if (terminateFlag) break;
                    Thread.sleep(50L);
                }
                catch (InterruptedException e)
                {
                    e.printStackTrace();
                }
            }

        }
    };
}
