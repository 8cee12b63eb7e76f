package com.box.satrizon.iotshomeplus.widget;

import static org.junit.Assert.assertEquals;

import android.os.Looper;

import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.Shadows;
import org.robolectric.annotation.Config;

/**
 * The web requests of the camera and memo screens, sent to the web stand-in (stubs/web, started
 * by .ci/run; its certificate is in the trust store the test JVM is given).
 */
@RunWith(RobolectricTestRunner.class)
// ApplicationIOTNoGroup is not in the build yet (README: files still out).
@Config(application = android.app.Application.class)
public class WebRequestTaskTest {

    private JSONObject reply;
    private int replyResult;
    private String replyAction;

    private void post(String url, JSONObject body) throws Exception {
        ActionRequestTask task = new ActionRequestTask(null);
        task.setListener(new ActionRequestTask.UpdateListener() {
            public void OnUpdate(String action, int iresult, String msg, JSONObject json) {
                replyAction = action;
                replyResult = iresult;
                reply = json;
            }
        });
        task.execute(url, body.toString()).get();
        Shadows.shadowOf(Looper.getMainLooper()).idle();
    }

    @Test
    public void cameraBoundByTheAddScreenComesBackInTheCameraList() throws Exception {
        String user = "8869" + System.nanoTime();
        // One camera id per run: the stand-in keeps a bound camera for as long as it runs.
        String cameraId = Long.toUnsignedString(-1L - System.nanoTime());
        // As ActivityUserHiCameraManualAddC01 binds a new camera ...
        post("https://camera-auth.example:51191/Camera", new JSONObject()
                .put("UserName", user).put("Action", "SetCameraAuth")
                .put("CameraID", cameraId).put("CameraUID", "TEST-" + user)
                .put("CameraType", 2).put("CameraName", "door").put("UpdateTime", "2026-12-15 13:40"));
        assertEquals("SetCameraAuth", replyAction);
        assertEquals(1, replyResult);

        // ... and ActivityUserHiCameraManualList asks for the user's cameras at start.
        post("https://cameraauth.example:51191/Camera",
                new JSONObject().put("UserName", user).put("Action", "GetCameras"));
        assertEquals("GetCameras", replyAction);
        assertEquals(1, replyResult);
        JSONObject camera = reply.getJSONArray("Cameras").getJSONObject(0);
        assertEquals("TEST-" + user, camera.getString("CameraUID"));
        assertEquals(cameraId, camera.getString("CameraID"));
        assertEquals(1, camera.getInt("CameraAuth"));
    }

    /** A user's list of eight cameras, a reply well over 1000 bytes, is read whole. */
    @Test
    public void aLongCameraListIsReadWhole() throws Exception {
        String user = "8869" + System.nanoTime();
        for (int i = 0; i < 8; i++) {
            post("https://camera-auth.example:51191/Camera", new JSONObject()
                    .put("UserName", user).put("Action", "SetCameraAuth")
                    .put("CameraID", Long.toUnsignedString(-1L - System.nanoTime())).put("CameraUID", "TEST-" + user + "-" + i)
                    .put("CameraType", 2).put("CameraName", "camera " + i).put("UpdateTime", "2026-12-15 13:40"));
            assertEquals(1, replyResult);
        }
        post("https://cameraauth.example:51191/Camera",
                new JSONObject().put("UserName", user).put("Action", "GetCameras"));
        assertEquals(1, replyResult);
        assertEquals(8, reply.getJSONArray("Cameras").length());
    }

    @Test
    public void memoSentByTheMemoScreenIsReported() throws Exception {
        final int[] result = {-2};
        ResponseRequestTask task = new ResponseRequestTask(null);
        task.listener = new ResponseRequestTask.ResultListener() {
            public void onResult(int iresult, String msg) {
                result[0] = iresult;
            }
        };
        JSONObject memo = new JSONObject().put("Action", "Add").put("SerialNo", "1")
                .put("ToUserName", "8869" + System.nanoTime()).put("FromUserName", "886912345678")
                .put("Message", "close the window").put("EventType", "Time")
                .put("ActionTime", "2026/12/15 14:00:00").put("DelayTime", 0);
        task.execute("https://events.example:51190/EventMessage", memo.toString()).get();
        Shadows.shadowOf(Looper.getMainLooper()).idle();
        assertEquals(1, result[0]);
    }
}
