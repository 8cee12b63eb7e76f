/*
 * Lists rule entries for devices of three type codes, each shown as a trigger sentence and an
 * action sentence, and lets the user refresh, add, edit or delete them. On resume it connects
 * through the NetClient singleton, and a completed connection or the refresh button runs
 * loadPrograms, which gathers matching device groups from the client's task cache and sends a
 * request to each reachable node. Replies arrive in recvListener, are matched against the
 * phone-derived userId and the slot kind, and are written into the shared LegacyCameraSlotStore,
 * whose collectItems output backs the adapter. Edits go to a setting activity under request code
 * 61 and come back through onActivityResult. Deletions are confirmed in a dialog and sent to the
 * device before the local slot is cleared.
 */
package com.box.satrizon.iotshomeplus;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.res.Configuration;
import android.graphics.drawable.ColorDrawable;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.view.ContextMenu;
import android.view.LayoutInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.box.satrizon.iotshomeplus.utility.LegacyCameraSlotStore;
import com.box.satrizon.iotshomeplus.widget.DeviceIconLoader;
import com.box.satrizon.iotshomeplus.widget.DialogManager;
import com.box.satrizon.iotshomeplus.widget.Receive_Foreground;
import com.box.satrizon.netservice.GuardedConnection;
import com.box.satrizon.netservice.NetMessage;

import app.device.CacheItem;
import app.device.DeviceRecord;
import app.device.NetClient;
import app.device.SettingsStore;
import app.util.AppLogger;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.Comparator;
import java.util.Iterator;

public class ActivityUserIotProgramList2 extends Activity {
    /**
     * The adapter's items list is replaced as a whole with progList.collectItems() after every
     * change, followed by notifyDataSetChanged.
     */
    ProgramAdapter adapter;
    /**
     * Session passed in under "NODE". When it is null the screen runs in a local mode: it does not
     * connect, no requests are sent, and deletions only change the local list.
     */
    GuardedConnection.SessionData node;
    /**
     * The group store is mutated here by loadPrograms and by replies, and it is also handed to the
     * setting activity as "PROG_LIST".
     */
    private LegacyCameraSlotStore progList;
    /**
     * The row chosen for deletion. The context menu sets it and deleteListener reads it after
     * confirmation. -1 means no row.
     */
    private int selectedIndex;
    /**
     * True from onCreate until the first onActivityResult, so a reconnect after returning from the
     * editor does not reload the list.
     */
    private boolean refreshOnConnect;
    /**
     * True while loadPrograms waits on replies. During that time replies update the store but not
     * the visible list.
     */
    private boolean loading;
    /**
     * Folded from the phone id, written into the counter of each request, and compared with the
     * counter of each reply.
     */
    private long userId;
    /**
     * Device type codes accepted by loadPrograms. Cached tasks with any other code are skipped.
     */
    private static final short[] supportedTypes = { 310,
                                                    319,
                                                    311 };
    private DialogManager refresher;
    private DeviceIconLoader sessionHelper;
    private SettingsStore connectionManager;
    private Receive_Foreground foregroundReceiver;
    /**
     * Set by the first onResume. A later onResume, unless onActivityResult has cleared it, ends
     * the activity.
     */
    private boolean resumed;
    ListView listView;
    /**
     * Starts at -1 so the first configuration change always differs. The value is only recorded.
     */
    private int lastOrientation = -1;

    public ActivityUserIotProgramList2() {
        new DialogManager.TimeoutListener() {
            public void onTimeout() {
                refresher.hideProgress();
            }
        };
        new DialogInterface.OnClickListener() {
            public void onClick(DialogInterface dialog, int which) {
                setResult(RESULT_CANCELED);
                finish();
            }
        };
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_user_common_list);

        AppLogger.logDebug("ActivityUserIotProgramList2", "onCreate");

        Intent intent = getIntent();
        node = (GuardedConnection.SessionData) intent.getSerializableExtra("NODE");
        progList = new LegacyCameraSlotStore();
        selectedIndex = -1;
        refreshOnConnect = true;
        loading = false;
        sessionHelper = new DeviceIconLoader();
        refresher = new DialogManager(this);
        connectionManager = new SettingsStore(getApplicationContext());
        foregroundReceiver = new Receive_Foreground(this);
        resumed = false;

        listView = (ListView) findViewById(R.id.listviewMain_user_common_list);
        RelativeLayout rl = (RelativeLayout) findViewById(R.id.rlayoutTitle_user_common_list);
        TextView title = (TextView) findViewById(R.id.txtTitle_user_common_list);
        ImageView imgLeft = (ImageView) findViewById(R.id.imgBack_user_common_list);
        ImageView imgRight = (ImageView) findViewById(R.id.imgTool2_user_common_list);
        ImageView imgAdd = (ImageView) findViewById(R.id.imgTool3_user_common_list);
        rl.setBackgroundResource(R.drawable.img_background_top);
        title.setText(getString(R.string.act_user_iotprogram_list_title));
        imgRight.setImageResource(R.drawable.img_refresh);
        imgAdd.setImageResource(R.drawable.img_add);

        // When a node is present, items stays null and the adapter starts empty until replies
        // arrive.
        ArrayList<LegacyCameraSlotStore.LegacySlotItem> items = null;
        // Without a node, show a placeholder group
        if (this.node == null) {
          LegacyCameraSlotStore.LegacySlotGroup a_group = new LegacyCameraSlotStore.LegacySlotGroup();

          // The placeholder group is keyed by a device record with type code 15.
          a_group.key = new CacheItem();
          a_group.key.key = new DeviceRecord((short) 15);
          a_group.key.key.deviceTypeCode = 15;

          // Builds three entries with kinds 0, 1 and 2, and each entry's slot equals its kind.
          for (int i = 0; i < 3; i++) {
            a_group.infos [ i ] = new NetMessage.DataPacket();
            a_group.infos [ i ].kind = (byte) i;
            a_group.infos [ i ].flags = 1;
            a_group.infos [ i ].detailA.node.port = 15;
            a_group.infos [ i ].detailA.slot = a_group.infos [ i ].kind;
            a_group.infos [ i ].detailA.mode = 1;
            // mainKey is the decimal text of i padded with zero bytes to 11 bytes. For example, i
            // = 2 gives the byte for '2' followed by ten zeros.
            a_group.infos [ i ].detailA.mainKey = Arrays.copyOf (Integer.toString (i).getBytes (), 11);
            a_group.infos [ i ].detailB.node.port = 15;
            a_group.infos [ i ].detailC.node.port = 15;
            // Both streams point at the group's own record, so a() and b() find a device name for
            // every placeholder row.
            a_group.mainStreams [ i ] = a_group.key.key;
            a_group.subStreams [ i ] = a_group.key.key;
          }
          this.progList.slots.add (a_group);
          items = this.progList.collectItems();
        }

        adapter = new ProgramAdapter(getApplicationContext(), items);
        listView.setAdapter(adapter);
        listView.setOnItemClickListener(itemClickListener);
        listView.setOnCreateContextMenuListener(contextMenuListener);
        // Opaque black divider, 5 px high.
        listView.setDivider(new ColorDrawable(0xff000000));
        listView.setDividerHeight(5);

        String pIMSI = app.util.NetworkUtils.getPhoneId(this);

        // If the phone id is unavailable, userId stays 0, and only replies whose counter is 0 are
        // accepted.
        if(pIMSI != null) {
            byte[] b = pIMSI.getBytes();

            userId = 0;
            // Each byte shifts the previous value left 8 bits. "AB" (0x41, 0x42) gives 0x4142 =
            // 16706. Only the last eight bytes survive, and a byte of 0x80 or above is
            // sign-extended, which fills all higher bits.
            for(int i=0;i<b.length;i++)
                userId = (userId << 8) | b[i];
        }

        imgAdd.setClickable(true);
        imgAdd.setOnClickListener(clickListener);
        imgLeft.setClickable(true);
        imgLeft.setOnClickListener(clickListener);
        imgRight.setClickable(true);
        imgRight.setOnClickListener(clickListener);
    }

    @Override
    public void onPause() {
        super.onPause();
        // Only a node-backed screen registered the receiver and connected in onResume, so only it
        // disconnects and unregisters here.
        if (this.node != null) {
            NetClient.getInstance().disconnect();
            foregroundReceiver.unregister();
        } 
        
        refresher.dismiss();
        sessionHelper.releaseBitmap();
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        if (connectionManager != null) {
          connectionManager.close();
        }
        sessionHelper.releaseBitmap();
    }

    @Override
    protected void onResume() {
        super.onResume();

        // Reaching this line a second time without onActivityResult in between finishes the
        // activity with result -77.
        if (resumed) {
          setResult(-77);
          finish();
          return;
        }
        resumed = true;
        if (this.node != null) {
          foregroundReceiver.register();
          // Connects with a fresh session object rather than node. The connect callback then
          // decides whether to load.
          GuardedConnection.SessionData _SessionData = new GuardedConnection.SessionData();
          NetClient.getInstance().connect(this.getApplicationContext(), _SessionData, 0x00, recvListener, connectListener);
        }

    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);

        // After any child result, the following reconnect skips the automatic reload, so the entry
        // just restored is not overwritten.
        this.refreshOnConnect = false;
        // Results above -77 keep this screen open. A result of -77 or lower is passed on and this
        // activity finishes too. For example, a child ending with -77 makes this one set -77 and
        // finish, which unwinds a chain of screens.
        if (resultCode > -77) {
          // Clearing the flag makes the onResume that follows count as a first resume instead of
          // ending the screen.
          this.resumed = false;
          if (requestCode == 61) {
            if ((data != null) && (resultCode == RESULT_OK)) {
              LegacyCameraSlotStore.LegacySlotItem p = (LegacyCameraSlotStore.LegacySlotItem) (data.getExtras().getSerializable("PROG_UNIT_ONE"));
              if ((p != null) && (this.progList != null)) {
                // Writes the edited entry back into its group, then rebuilds the rows from the
                // store.
                this.progList.restoreSlot(p);
                this.adapter.items = this.progList.collectItems();
                this.adapter.notifyDataSetChanged();
              }
            }
          }
        } else {
          setResult(resultCode);
          finish();
        }
    }

    @Override
    protected void onStart() {
      super.onStart();
    }

    @Override
    public void onPointerCaptureChanged(boolean hasCapture) {
    }

    @Override
    public void onConfigurationChanged(Configuration newConfig) {
        super.onConfigurationChanged(newConfig);
        // Only the new orientation is stored. The layout is left unchanged.
        if (lastOrientation != newConfig.orientation) {
          lastOrientation = newConfig.orientation;

        }
    }

    @Override
    public boolean onContextItemSelected(MenuItem item) {
        // The position indexes adapter.items, the same list the pressed row was drawn from.
        AdapterView.AdapterContextMenuInfo menuInfo = (AdapterView.AdapterContextMenuInfo) item.getMenuInfo();
        int pos = menuInfo.position;
        LegacyCameraSlotStore.LegacySlotItem p;
        Intent intent;

        switch (item.getItemId()) {
          // Opens the same edit screen as a plain tap on the row.
          case 0: // Edit
            p = adapter.items.get(pos);
            intent = new Intent(ActivityUserIotProgramList2.this, ActivityUserIotProgramSetting2.class);
            intent.putExtra("NODE", this.node);
            intent.putExtra("PROG_LIST", this.progList);
            intent.putExtra("EDIT_MODE", true);
            intent.putExtra("PROG_UNIT_ONE", p);
            startActivityForResult(intent, 61);
            break;
          case 1: // Delete
            // The position is kept in a field because the confirm callback receives no row
            // information.
            selectedIndex = pos;
            refresher.setCancelListener(cancelListener);
            refresher.setConfirmListener(deleteListener);
            refresher.showAlertButtons(false, "刪除", "將刪除這筆資料。", "取消", "", "確定");
            break;
        }

        return super.onContextItemSelected(item);
    }

    /**
     * Builds the action sentence: a verb, then the target name, then a nickname label. A null
     * item, a missing key, a kind outside 0..9, or detailB null or with a zero count returns a
     * fixed no-action label instead.
     */
    private String a(LegacyCameraSlotStore.LegacySlotItem item) {
      if ((item == null) || (item.key == null) || (item.info.kind < 0) || (item.info.kind >= 10) || (item.info.detailB == null) || (item.info.detailB.count == 0)) {
        return "無動作";
      }

      // Mode 2 uses open/close wording, any other mode trigger/release. A state above 0 picks the
      // first word of each pair.
      boolean open = (item.info.detailB.mode == 2);
      short action = item.info.detailB.state;
      String output = open ? (action > 0 ? "打開" : "關閉") : (action > 0 ? "觸發" : "解除");

      // Uses the main stream's name. If that stream is null or its name is empty, the activeKey
      // bytes are shown as text instead.
      output += ((item.mainStream != null) && !item.mainStream.name.equals("")) ? item.mainStream.name : app.util.NetworkUtils.bytesToString (item.info.detailB.activeKey);

      output += com.box.satrizon.iotshomeplus.utility.DeviceLabels.getNicknameWithFallback (getApplicationContext(), item.mainStream, open, app.util.NetworkUtils.bytesToString(item.info.detailB.mainKey), app.util.NetworkUtils.bytesToString (item.info.detailB.activeKey));

      return output;
    }

    /**
     * Builds the trigger sentence from detailA in the order: prefix, device name, nickname, then
     * the condition word. For example, mode 2 with state 0 ends with the closing-time word, and
     * mode 1 with state 3 ends with the triggered-time word.
     */
    private String b(LegacyCameraSlotStore.LegacySlotItem item) {
      if ((item == null) || (item.key == null) || (item.info.kind < 0) || (item.info.kind >= 10)) return "";

      String output = "當 ";
      // An empty device name is replaced by the type name looked up from deviceTypeCode.
      output += (item.key.key.name.equals("")) ? "" + com.box.satrizon.iotshomeplus.utility.DeviceLabels.getDeviceTypeName (getApplicationContext(), item.key.key.deviceTypeCode) : item.key.key.name;
      output += " ";

      boolean open = (item.info.detailA.mode == 2);

      output += com.box.satrizon.iotshomeplus.utility.DeviceLabels.getNicknameWithFallback (getApplicationContext(), item.key.key, open, app.util.NetworkUtils.bytesToString(item.info.detailA.mainKey), app.util.NetworkUtils.bytesToString (item.info.detailA.activeKey));

      output += " ";

      short action = item.info.detailA.state;
      output += open ? (action > 0 ? "打開時" : "關閉時") : (action > 0 ? "觸發時" : "解除時");

      return output;
    }

    /**
     * Caches the two text views of a row so a recycled view skips its findViewById lookups.
     */
    class ViewHolder {
      TextView nameView;
      TextView actionView;
    }

    public class ProgramAdapter extends BaseAdapter {
        private LayoutInflater inflater;
        public ArrayList<LegacyCameraSlotStore.LegacySlotItem> items;

        public ProgramAdapter(Context context, ArrayList<LegacyCameraSlotStore.LegacySlotItem> items) {
            this.inflater = LayoutInflater.from(context);
            // A null list becomes an empty one, so getCount returns 0 instead of failing.
            if (items == null) this.items = new ArrayList<LegacyCameraSlotStore.LegacySlotItem>();
            else this.items = items;
        }

        public int getCount() {
            return this.items.size();
        }

        public Object getItem(int position) {
            return this.items.get(position);
        }

        public long getItemId(int position) {
            // The row position doubles as its id, because items have no stable key here.
            return position;
        }

        @SuppressLint({"InflateParams", "ViewHolder"})
        public View getView(int position, View convertView, ViewGroup parent) {
          ViewHolder holder;

          // Inflates only when no recycled view is offered. Otherwise the holder stored in the
          // view's tag is reused.
          if (convertView == null) {
            convertView = inflater.inflate(R.layout.item_iotprogram_summary, null);
            holder = new ViewHolder();

            ImageView icon = (ImageView) convertView.findViewById(R.id.imgIcon_item_iotprogram_summary);

            holder.nameView = (TextView) convertView.findViewById(R.id.txtName_item_iotprogram_summary);
            holder.actionView = (TextView) convertView.findViewById(R.id.txtAction_item_iotprogram_summary);
            convertView.setTag(holder);
          } else {
            holder = (ViewHolder) convertView.getTag();
          }

          LegacyCameraSlotStore.LegacySlotItem item = items.get(position);

          // The upper line shows the trigger sentence and the lower line shows the action
          // sentence.
          holder.nameView.setText(b(item));
          holder.actionView.setText(a(item));

          return convertView;
        }
    }

    @SuppressLint("HandlerLeak")
    Handler handler = new Handler() {
        public void handleMessage(Message msg) {
          if (msg.what == 0) refresher.hideProgress();
        }
      };

    NetClient.RecvListener recvListener = new NetClient.RecvListener() {
        public void onRecv(byte[] buffer, GuardedConnection.SessionData node, int runKind, int uid) {
            // Handles only buffers whose second byte is 0 and third byte is -47. Every other
            // message is ignored.
            if ((buffer[1] != 0x00) || (buffer[2] != -47)) return;

            NetMessage message = new NetMessage(buffer);
            NetMessage.DataPacket entry = new NetMessage.DataPacket();

            entry.fromBytes(message.buffer);
            // The reply must carry this phone's userId, as set by sendProgramRequest, and non-zero
            // flags.
            if ((userId != entry.counter) || (entry.flags == 0)) return;
            // kind is used as an index into the group's slot arrays, so values outside 0..9 are
            // dropped.
            if ((entry.kind < 0) || (entry.kind >= 10)) return;

            LegacyCameraSlotStore.LegacySlotGroup a_group = null;

            // Finds the group whose key matches the node of the reply's trigger part.
            for (LegacyCameraSlotStore.LegacySlotGroup group : progList.slots) {
                if (group.key.equals (entry.detailA.node)) {
                    a_group = group;
                    break;
                }
            }

            // Replies for devices that have no group are dropped, so loadPrograms must add groups
            // before replies can land.
            if (a_group == null) return;

            // A newer reply replaces any earlier entry for the same kind.
            a_group.infos[entry.kind] = entry;

            NetMessage.DetailHeader action = entry.detailB;

            // A non-zero count means the entry has an action target. Its device is looked up among
            // the loaded groups.
            if (action.count != 0) {
              DeviceRecord d = null;

              Iterator<LegacyCameraSlotStore.LegacySlotGroup> iterator = progList.slots.iterator();
              while (iterator.hasNext()) {
                LegacyCameraSlotStore.LegacySlotGroup candidate = iterator.next();
                if (candidate.key.equals( action.node)) {
                  d = candidate.key.key;
                  break;
                }
              }

              if (d != null) {
                a_group.mainStreams[entry.kind] = d;
              } else {
                // A target outside the loaded groups gets a record built from the reply's node,
                // with status -1.
                d = new DeviceRecord((short) 0);
                d.loadFrom(action.node);
                d.status = -1;
                a_group.mainStreams[entry.kind] = d;
              }
            } 

            NetMessage.Signature reaction = entry.detailC;

            // The detailC target is resolved the same way and stored in subStreams.
            if (reaction.count != 0) {
              DeviceRecord d = null;

              for (LegacyCameraSlotStore.LegacySlotGroup candidate : progList.slots) {
                if (candidate.key.equals( reaction.node)) {
                  d = candidate.key.key;
                  break;
                }
              }

              if (d != null) {
                a_group.subStreams[entry.kind] = d;
              } else {
                d = new DeviceRecord((short) 0);
                d.loadFrom(reaction.node);
                d.status = -1;
                a_group.subStreams[entry.kind] = d;
              }
            }

            // While loading, the 5 s timer in loadPrograms rebuilds the list once instead of once
            // per reply.
            if (!loading) {
              adapter.items = progList.collectItems();
              adapter.notifyDataSetChanged();
            } 
        }

        public void onLargeDataRecv(String arg0, int arg1, byte[] arg2) {
        }
    };

    AdapterView.OnItemClickListener itemClickListener = new AdapterView.OnItemClickListener() {
        public void onItemClick(AdapterView<?> av, View view, int pos, long id) {
        	// Opens the editor with the tapped entry. Request code 61 routes the result back to
        	// onActivityResult.
        	LegacyCameraSlotStore.LegacySlotItem p = adapter.items.get(pos);
        	final Intent intent = new Intent(ActivityUserIotProgramList2.this, ActivityUserIotProgramSetting2.class);

        	intent.putExtra("NODE", node);
        	intent.putExtra("PROG_LIST", progList);
        	intent.putExtra("EDIT_MODE", true);
        	intent.putExtra("PROG_UNIT_ONE", p);
        	startActivityForResult(intent, 61);
        }
    };

    View.OnClickListener clickListener = new View.OnClickListener() {
        public void onClick(View v) {
            final Intent intent;

            switch (v.getId()) {
                case R.id.imgBack_user_common_list:
                    onBackPressed();
                    break;
                case R.id.imgTool2_user_common_list:
                    // The refresh button re-runs the same load that a completed connection
                    // triggers.
                    loadPrograms();
                    break;
                case R.id.imgTool3_user_common_list:
                    // Adding opens the editor with EDIT_MODE false and no PROG_UNIT_ONE entry.
                    intent = new Intent(ActivityUserIotProgramList2.this, ActivityUserIotProgramSetting2.class);
                    intent.putExtra("NODE", node);
                    intent.putExtra("PROG_LIST", progList);
                    intent.putExtra("EDIT_MODE", false);
                    startActivityForResult(intent, 61);
                    break;
            }
        }
    };

    View.OnCreateContextMenuListener contextMenuListener = new View.OnCreateContextMenuListener() {
        public void onCreateContextMenu(ContextMenu menu, View v, ContextMenu.ContextMenuInfo menuInfo) {
        	menu.setHeaderTitle("標題");
        	// Item ids 0 and 1 are the cases handled in onContextItemSelected.
        	menu.add(0, 0, 0, getString(R.string.dialog_title_edit));
        	menu.add(0, 1, 1, getString(R.string.dialog_title_delete));
        }
    };

    DialogInterface.OnClickListener deleteListener = new DialogInterface.OnClickListener() {
        public void onClick(DialogInterface dialog, int which) {
          // The bounds check guards against a list rebuilt by a reply between the menu choice and
          // the confirmation.
          if ((selectedIndex >= 0) && (selectedIndex < adapter.items.size())) {
            LegacyCameraSlotStore.LegacySlotItem p = adapter.items.get(selectedIndex);

            // Without a node, the program is only removed locally. Otherwise the entry is sent
            // with flags set to 0 and command -50. The flags byte is changed on the shared
            // entry before it is serialised.
            if (node != null) {
              NetMessage r_message = new NetMessage();
              r_message.flags = 0;
              r_message.flags2 = -50;
              p.info.flags = 0;
              r_message.buffer = p.info.toBytes ();
              r_message.subtype = -6;
              // Sent to the entry's device key, using its payload as destination and its flags as
              // the send type.
              NetClient.getInstance().sendData (r_message.toBytes (), p.key.payload, p.key.flags);
            }

            // The local slot is cleared whether or not a message was sent.
            progList.clearSlot(p);
            adapter.items = progList.collectItems();
            adapter.notifyDataSetChanged();
          }
        }
    };

    DialogInterface.OnClickListener cancelListener = new DialogInterface.OnClickListener() {
        // Cancel leaves the list and selectedIndex unchanged, and the dialog just closes.
        public void onClick(DialogInterface dialog, int which) {
        }
    };

    NetClient.ConnectListener connectListener = new NetClient.ConnectListener() {
      public void onConnectComplete(GuardedConnection.SessionData node, int runKind) {
        // Only connections made before any child result reload the list automatically.
        if (refreshOnConnect) {
          loadPrograms();
        }
      }

      // Connection failures are ignored, and the list keeps its current rows.
      public void onConnectFail(int err, GuardedConnection.SessionData node, int runKind) {
      }

      public void onLargeDataFail(String dstId, int portId) {
      }
    };

    private void loadPrograms() {
        boolean supported = false;
        boolean bMatched = false;

        for (CacheItem _cache_item : NetClient.getInstance().getTasks()) {
            // When the application's mainActive flag is set, every cached task is granted right 1,
            // and this changes the shared cache objects.
            if (ApplicationIOTNoGroup.getInstance().mainActive) {
              _cache_item.key.userRight = 1;
            }

            supported = false;
            short[] arrayOfShort;
            int j = (arrayOfShort = supportedTypes).length;
            for (int i = 0; i < j; i++) {
                short deviceType = arrayOfShort[i];
                if (_cache_item.key.deviceTypeCode == deviceType) {
                    supported = true;
                    break;
                }
            }

            // Keeps only tasks with a supported type code and right 1.
            if ((!supported) || (_cache_item.key.userRight != 1)) continue;

            LegacyCameraSlotStore.LegacySlotGroup a_new = new LegacyCameraSlotStore.LegacySlotGroup();
            a_new.key = _cache_item;

            bMatched = false;

            // A task whose key matches an existing group is skipped, so repeated refreshes do not
            // duplicate groups.
            if (!progList.slots.isEmpty ()) {
              Iterator<LegacyCameraSlotStore.LegacySlotGroup> iterator = this.progList.slots.iterator();
              while (iterator.hasNext()) {
                LegacyCameraSlotStore.LegacySlotGroup candidate = iterator.next();
                if (candidate.key.equals( a_new.key)) {
                  bMatched = true;
                  break;
                }
              }
            }

            if (!bMatched) {
              progList.slots.add (a_new);
            }
        }

        // Sorts groups by macAddress so the list order does not depend on the order of the cache.
        Collections.sort(progList.slots, new Comparator<LegacyCameraSlotStore.LegacySlotGroup>() {
          public int compare(LegacyCameraSlotStore.LegacySlotGroup cache1, LegacyCameraSlotStore.LegacySlotGroup cache2) {
            // The sign of the long difference is returned instead of casting it to int, which
            // could flip the order for large time gaps. Groups are sorted by macAddress, oldest
            // first.
            long timeDiff = cache1.key.key.macAddress - cache2.key.key.macAddress;
            if (timeDiff == 0) return 0;
            else if (timeDiff > 0) return 1;
            else return -1;
          }
        });
		
		// From here until the timer fires, replies fill the store without redrawing.
		loading = true;

		ArrayList<GuardedConnection.SessionData> LocalConnectList = NetClient.getInstance().getNodes();

  		if (LocalConnectList != null &&  !LocalConnectList.isEmpty()) {

    		for (GuardedConnection.SessionData local_connect: LocalConnectList) {
				if (local_connect == null) continue;

				// Active nodes get send type 1, and nodes that are both selected and hidden get
				// type 3. All other nodes are not asked.
				int bForce = 0;
    			if (local_connect.active == true) {
                	bForce = 1;
              	} else if ((local_connect.selected == true) && (local_connect.hidden == true)) {
               		bForce = 3;
              	}

                	// Each node's own timestamp is passed as the session id of the request.
                	if (bForce != 0) this.sendProgramRequest(local_connect, bForce, local_connect.timestamp, 0);
              	}

      		}

        int bForce = 2;

        // The screen's own node is always asked, with type 2 and session id 0. In local mode that
        // node is null.
        this.sendProgramRequest(this.node, bForce, 0, 0);

        refresher.showProgress();
        // After 5000 ms, the progress dialog is hidden, loading is cleared, and the list is
        // rebuilt from whatever replies arrived.
        handler.postDelayed(new Runnable() {
            public void run() {
                refresher.hideProgress();
                loading = false;
                adapter.items = progList.collectItems();
                adapter.notifyDataSetChanged();
            }
        }, 5000L);
    }

	/**
	 * Sends one list request to node with the given send type. did and idx go into the request's
	 * trigger node as session id and timestamp.
	 */
	private void sendProgramRequest(GuardedConnection.SessionData node, int type, long did, long idx) {
    byte[] data_packet = null;
    
		NetMessage r_message = new NetMessage();
    	r_message.flags = 0;
    	r_message.flags2 = (byte) 0xd0;
    	NetMessage.DataPacket request = new NetMessage.DataPacket();
    	// The counter carries userId so recvListener can accept only replies to this phone.
    	request.counter = userId;
    	request.flags = 1;
    	request.detailA.node.sessionId = did;
    	request.detailA.node.timestamp = idx;
    	// The packet becomes the message payload, framed with flags 0, command byte 0xd0 and
    	// subtype -6.
    	r_message.buffer = request.toBytes();
    	r_message.subtype = -6;
    
    	data_packet = r_message.toBytes ();
    	NetClient.getInstance().sendData (data_packet, node, type);
 	 }

}
