package com.box.satrizon.iotshomeplus.sbir;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.ComponentName;
import android.content.Intent;
import android.os.Looper;
import android.preference.PreferenceManager;
import android.view.ContextMenu;
import android.widget.AdapterView;

import com.box.satrizon.iotshomeplus.R;
import com.box.satrizon.iotshomeplus.widget.ActionRequestTask;
import com.box.satrizon.netservice.CSTBNetService;

import org.json.JSONObject;
import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.fakes.RoboMenuItem;
import org.robolectric.shadows.ShadowPausedAsyncTask;

import app.device.NetClient;
import app.util.AppDatabase;

/**
 * A memo added in the friend screens, kept on the phone and by the web stand-in (stubs/web,
 * started by .ci/run), is listed again and deleted under the serial number it was sent with.
 */
@RunWith(RobolectricTestRunner.class)
public class FriendMemoTest {

    @After
    public void tearDown() {
        NetClient.getInstance().disconnect();
        shadowOf(Looper.getMainLooper()).idle();
    }

    private int held(String root, String phone, long serial) throws Exception {
        final int[] result = {-2};
        ActionRequestTask task = new ActionRequestTask(null);
        task.setListener((action, iresult, msg, json) -> result[0] = iresult);
        task.execute("https://messages.example:51190/EventMessage", new JSONObject().put("Action", "Update")
                .put("SerialNo", Long.toString(serial)).put("ToUserName", phone).put("FromUserName", root).toString());
        shadowOf(Looper.getMainLooper()).idle();
        return result[0];
    }

    @Test
    public void memoAddedIsListedAgainAndDeletedFromTheList() throws Exception {
        // The screens' requests run to their end before the test goes on.
        ShadowPausedAsyncTask.overrideExecutor(Runnable::run);
        // The screens connect through the app's service; nothing answers on the test's loopback.
        Application app = RuntimeEnvironment.getApplication();
        PreferenceManager.getDefaultSharedPreferences(app).edit().putInt("FIRST_SERVER_ADDR_NO", 1).commit();
        CSTBNetService service = Robolectric.buildService(CSTBNetService.class).create().get();
        shadowOf(app).setComponentNameAndServiceForBindServiceForIntent(
                new Intent("com.box.satrizon.CSTBNetService").setPackage(app.getPackageName()),
                new ComponentName(app, CSTBNetService.class), service.onBind(null));
        String root = "886912345678";
        AppDatabase.Trigger friend = new AppDatabase.Trigger();
        friend.userPhone = "8869" + System.nanoTime() % 100000000;
        friend.content = "Amy";
        // As ActivityUserSBIR1FriendList opens the friend's memos.
        Intent open = new Intent(app, ActivityUserSBIR1FriendMemoList.class)
                .putExtra("FRIEND_OBJ", friend).putExtra("ROOT_PHONE", root);
        ActivityUserSBIR1FriendMemoList list = Robolectric.buildActivity(ActivityUserSBIR1FriendMemoList.class, open).setup().get();

        list.findViewById(R.id.imgTool3_user_common_list).performClick();
        Intent toAdd = shadowOf(list).getNextStartedActivityForResult().intent;
        ActivityUserSBIR1FriendMemoAdd add = Robolectric.buildActivity(ActivityUserSBIR1FriendMemoAdd.class, toAdd).setup().get();
        add.memoEdit.setText("close the window");
        add.findViewById(R.id.imgFinish_user_sbir1_friend_memo_add).performClick();
        shadowOf(list).receiveResult(toAdd, shadowOf(add).getResultCode(), shadowOf(add).getResultIntent());
        assertEquals(1, list.listView.getAdapter().getCount());

        // Opened again, the friend's memos list it.
        ActivityUserSBIR1FriendMemoList again = Robolectric.buildActivity(ActivityUserSBIR1FriendMemoList.class, open).setup().get();
        assertEquals(1, again.listView.getAdapter().getCount());
        AppDatabase.Trigger memo = (AppDatabase.Trigger) again.listView.getAdapter().getItem(0);
        assertEquals("close the window", memo.content);
        assertEquals(1, held(root, friend.userPhone, memo.rowId));

        // Deleted from the list: gone on the phone and at the stand-in.
        again.onContextItemSelected(new RoboMenuItem(0) {
            @Override
            public ContextMenu.ContextMenuInfo getMenuInfo() {
                return new AdapterView.AdapterContextMenuInfo(null, 0, 0);
            }
        });
        again.deleteListener.onClick(null, 0);
        assertEquals(0, again.listView.getAdapter().getCount());
        assertEquals(0, held(root, friend.userPhone, memo.rowId));
    }
}
