/*
 * Plays back one recorded camera file inside a monitor view and lets the user pause, resume, seek
 * and close. onCreate reads the file's start and end times from the intent and sizes the seek bar
 * in seconds, and onResume starts playback on a worker thread. Camera responses arrive through two
 * callbacks that share the playing, stopped, seeking and pending-seek flags with the click and
 * seek-bar listeners. Seek-bar and time-label updates are posted to a Handler; button changes go
 * through runOnUiThread. Listeners are registered in onResume and removed in onPause, so camera
 * events only reach this screen while it is in the foreground.
 */
package com.box.satrizon.iotshomeplus.hicamplay;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.content.res.Configuration;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.view.View;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.SeekBar;
import android.widget.TextView;
import android.widget.Toast;

import com.box.satrizon.iotshomeplus.R;
import com.box.satrizon.iotshomeplus.utility.HiCamManager;
import com.velrevia.callback.ICameraIOSessionCallback;
import com.velrevia.callback.ICameraPlayStateCallback;
import com.velrevia.content.VelreViaDefines;
import com.velrevia.control.HiCamera;
import com.velrevia.control.HiGLMonitor;
import com.velrevia.tools.Packet;

import java.util.Locale;

@SuppressWarnings({"FieldCanBeLocal","ConstantConditions","unused"})
public class ActivityUserHicameraUsePlaybackPlay extends Activity
{

    // Last orientation seen in onConfigurationChanged; -1 until the first change arrives.
    private int orientation = -1;

    // Whether the control bar is shown; tapping the monitor flips it.
    private boolean controlsVisible;
    // Locally tracked pause/play state, set by the play-state callback and flipped by the play
    // button and the seek response.
    private boolean playing;
    // True while the user is dragging the seek bar, so that incoming play-time updates do not move
    // the thumb under the finger.
    private boolean seeking;

    LinearLayout controlLayout;
    HiGLMonitor monitor;
    SeekBar seekBar;
    TextView playTimeText;
    TextView totalTimeText;
    ImageView playButton;
    ImageView closeButton;

    VelreViaDefines.HI_P2P_FILE_INFO fileInfo;
    private byte[] startTime;

    // Baseline timestamp taken from the first play-time callback; elapsed seconds are measured
    // from it.
    private long firstUtc;
    // Start position passed in the intent, applied once when playback first starts and then
    // cleared.
    private int startOffset;

    // Length of the recording in whole seconds; also the seek bar maximum, and the divisor when a
    // seek position is turned into a percentage.
    private int durationSeconds;
    // True after the camera reports the end of playback; the play button and seek bar then restart
    // playback instead of sending commands.
    private boolean stopped;

    // Set when the user seeks after playback has ended; the seek is sent once the next play
    // request succeeds.
    private boolean seekPending;
    // Pending seek position as a percentage of the recording (0 to 100), not in seconds.
    private int seekTarget;

    HiCamera camera;


    @Override
    public void onConfigurationChanged(Configuration newConfig)
    {
        super.onConfigurationChanged(newConfig);
        if (orientation != newConfig.orientation)
        {
            orientation = newConfig.orientation;
        }
    }

    // A negative clickState leaves clickability unchanged, 0 disables the button and a positive
    // value enables it. A positive imageState shows the play icon, 0 shows the stop icon and a
    // negative value leaves the icon. Both values are stored in fields that the UI runnable reads
    // later, so a second call made before the runnable runs replaces the first call's values.
    private void setImgPlayStatus(int clickState, int imageState)
    {
        this.clickState = clickState;
        this.imageState = imageState;
        runOnUiThread(new Runnable()
        {
            public void run()
            {
                if (ActivityUserHicameraUsePlaybackPlay.this.clickState >= 0)
                {
                    playButton.setClickable(ActivityUserHicameraUsePlaybackPlay.this.clickState != 0);
                }

                if(ActivityUserHicameraUsePlaybackPlay.this.imageState > 0)
                {
                    playButton.setImageResource(R.drawable.img_hicam_play_button_0);
                }
                else if(ActivityUserHicameraUsePlaybackPlay.this.imageState == 0)
                {
                    playButton.setImageResource(R.drawable.img_hicam_stop_button_0);
                }
            }
        });
    }



    String toastMessage;
    // The text is kept in a field for the UI-thread runnable, so if two calls come close together
    // both toasts may show the later text.
    private void showToastMessage(String msg)
    {
        toastMessage = msg;
        runOnUiThread(new Runnable()
        {
            public void run()
            {
                Toast.makeText(ActivityUserHicameraUsePlaybackPlay.this.getApplicationContext(), toastMessage, Toast.LENGTH_SHORT).show();
            }
        });
    }

    @Override
    protected void onCreate(Bundle savedInstanceState)
    {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_user_hicamera_use_playback_play);

        camera = HiCamManager.getInstance().camera;
        camera.registerIOSessionListener(ioSessionCallback);
        camera.registerPlayStateListener(playStateCallback);

        byte[] data = getIntent().getByteArrayExtra("HI_P2P_INFO");
        this.fileInfo = new VelreViaDefines.HI_P2P_FILE_INFO(data);
        this.startTime = fileInfo.sStartTime.parseContent();

        long second1 = fileInfo.sStartTime.getTimeInMillis2();
        long second2 = fileInfo.sEndTime.getTimeInMillis2();
        // Seconds between the file's start and end. For example, 3725 seconds shows as "62:05" in
        // the total label below, because minutes are not split into hours.
        this.durationSeconds = (int) ((second2 - second1) / 1000);
        startOffset = getIntent().getIntExtra("OFFSET", 0);
        monitor = findViewById(R.id.himonitorMedia_user_hicamera_use_playback_play);
        controlLayout = findViewById(R.id.llayoutCtrl_user_hicamera_use_playback_play);
        playButton = findViewById(R.id.imgPlay_user_hicamera_use_playback_play);
        playTimeText = findViewById(R.id.txtPlayTime_user_hicamera_use_playback_play);
        seekBar = findViewById(R.id.seekbarPos_user_hicamera_use_playback_play);
        totalTimeText = findViewById(R.id.txtTotalTime_user_hicamera_use_playback_play);
        closeButton = findViewById(R.id.imgClose_user_hicamera_use_playback_play);
        this.stopped = false;
        this.seeking = false;
        this.controlsVisible = true;
        int minute = this.durationSeconds / 60;
        int second = this.durationSeconds % 60;
        String playTime = String.format(Locale.US, "%02d", minute)
                + ":" + String.format(Locale.US, "%02d", second);
        seekBar.setMax(this.durationSeconds);
        totalTimeText.setText(playTime);
        this.monitor.setClickable(true);
        this.monitor.setOnClickListener(clickListener);
        this.playButton.setClickable(true);
        this.playButton.setOnClickListener(clickListener);
        this.closeButton.setClickable(true);
        this.closeButton.setOnClickListener(clickListener);
        this.monitor.setClickable(true);
        this.monitor.setOnClickListener(clickListener);
        this.seekBar.setOnSeekBarChangeListener(seekListener);
    }

    @Override
    protected void onStart()
    {
        super.onStart();
    }

    @Override
    protected void onResume()
    {
        super.onResume();
        // Listeners are registered again here because onPause removes them, and onCreate only runs
        // once.
        camera.registerIOSessionListener(ioSessionCallback);
        camera.registerPlayStateListener(playStateCallback);
        startPlayBack();
    }

    @Override
    protected void onPause()
    {
        // Playback stops and listeners registered in onCreate and onResume are removed.
        super.onPause();
        try
        {
            camera.stopPlayback();
        } catch (NullPointerException e)
        {
            e.printStackTrace();
        }

        camera.unregisterIOSessionListener(ioSessionCallback);
        camera.unregisterPlayStateListener(playStateCallback);
    }

    @Override
    protected void onStop()
    {
        super.onStop();
    }

    private void startPlayBack()
    {
        // startPlayback runs on a new thread so that the camera call cannot block the UI thread.
        if (null == camera) return;

        new Thread()
        {
            @Override
            public void run()
            {
                super.run();
                // Playback always starts from the file's start time; any offset is applied later
                // by a seek when the camera reports state 0.
                camera.startPlayback(new VelreViaDefines.STimeDay(startTime, 0), monitor);
            }
        }.start();
    }

    View.OnClickListener clickListener = new View.OnClickListener()
    {
        public void onClick(View v)
        {
            switch (v.getId())
            {
                case R.id.himonitorMedia_user_hicamera_use_playback_play:
                    // A tap on the video shows or hides the control bar.
                    controlsVisible = (!controlsVisible);
                    controlLayout.setVisibility(controlsVisible ? View.VISIBLE: View.GONE);
                    break;
                case R.id.imgClose_user_hicamera_use_playback_play:
                    ActivityUserHicameraUsePlaybackPlay.this.onBackPressed();
                    break;
                case R.id.imgPlay_user_hicamera_use_playback_play:
                    // Play/pause is ignored unless the camera's connect state is 4. The button is
                    // disabled until a play response re-enables it through setImgPlayStatus.
                    if (camera.getConnectState() != 4) return;
                    playButton.setClickable(false);

                    if (stopped)
                    {
                        startPlayBack();
                    } else
                    {
                        // The icon and the playing flag are flipped locally before any reply
                        // arrives. The same play request is sent whether pausing or resuming.
                        if(playing) playButton.setImageResource(R.drawable.img_hicam_play_button_0);
                        else playButton.setImageResource(R.drawable.img_hicam_stop_button_0);
                        playing = (!playing);

                        // The first command the camera reports as supported is used, falling back
                        // to 8195.
                        if (camera.getCommandFunction(16768))
                        {
                            byte[] param = VelreViaDefines.HI_P2P_S_PB_PLAY_REQ.parseContent(0, (short) 3, startTime);
                            camera.sendIOCtrl(16768, param);
                        } else if (camera.getCommandFunction(16733))
                        {
                            byte[] param = VelreViaDefines.HI_P2P_S_PB_PLAY_REQ.parseContent(0, (short) 3, startTime);
                            camera.sendIOCtrl(16733, param);
                        } else
                        {
                            byte[] param = VelreViaDefines.HI_P2P_S_PB_PLAY_REQ.parseContent(0, (short) 3, startTime);
                            camera.sendIOCtrl(8195, param);
                        }
                    }
                    break;
            }
        }
    };

    int imageState, clickState;
    ICameraIOSessionCallback ioSessionCallback = new ICameraIOSessionCallback()
    {
        @Override
        public void receiveSessionState(HiCamera camera, int errorCode)
        {
        }

        public void receiveIOCtrlData(HiCamera hiCamera, int type, byte[] data, int result)
        {
            // Responses to the three play commands and the two set-position commands are handled
            // here.
            switch (type)
            {
                case 8195:
                case 16733:
                case 16768:
                    if (result == 0)
                    {
                        // a seek requested while stopped is sent once playback has started
                        if (seekPending) {
                            seekPending = false;
                            if (camera.getCommandFunction(16769))
                                camera.sendIOCtrl(16769, 
                                        VelreViaDefines.HI_P2P_PB_SETPOS_REQ.parseContent(0, seekTarget, startTime));
                            else
                                camera.sendIOCtrl(16677, 
                                        VelreViaDefines.HI_P2P_PB_SETPOS_REQ.parseContent(0, seekTarget, startTime));
                        }

                        int flags = 0;
                        int err = 0;
                        // The reply holds little-endian ints at byte offsets 0, 4 and 12.
                        flags = Packet.byteArrayToInt_Little(data, 0);
                        err = Packet.byteArrayToInt_Little(data, 4);
                        int levelflag = Packet.byteArrayToInt_Little(data, 12);

                        // A successful reply re-enables the play button without changing its icon.
                        // This happens when the level flag is not 1, or when both flags and err
                        // are between 1 and 4999 (0x1388 is 5000). Any other reply, and any
                        // non-zero result, falls through and closes the screen. For example, a
                        // reply with level flag 1 and flags 0 closes it.
                        if (levelflag != 1){
                            setImgPlayStatus(1, -1);
                            return;
                        }
                        else if(err > 0 && flags > 0 && err < 0x1388 &&  flags < 0x1388){
                            setImgPlayStatus(1, -1);
                            return;
                        }
                    }
                    finish();
                    showToastMessage("影片加載失敗");
                    break;

                case 16769: // resume playback after a seek response
                case 16677:
                    // If playback is paused but has not ended, a play request is sent so that play
                    // continues from the new position, and the stop icon is shown.
                    if (!playing && !stopped)
                    {

                        if (camera.getCommandFunction(16768))
                        {
                            byte[] param = VelreViaDefines.HI_P2P_S_PB_PLAY_REQ.parseContent(0, (short) 3, startTime);
                            camera.sendIOCtrl(16768, param);
                        } else if (camera.getCommandFunction(16733))
                        {
                            byte[] param = VelreViaDefines.HI_P2P_S_PB_PLAY_REQ.parseContent(0, (short) 3, startTime);
                            camera.sendIOCtrl(16733, param);
                        } else
                        {
                            byte[] param = VelreViaDefines.HI_P2P_S_PB_PLAY_REQ.parseContent(0, (short) 3, startTime);
                            camera.sendIOCtrl(8195, param);
                        }
                        setImgPlayStatus(-1, 0);
                        playing = (!playing);

                    }
                    break;
            }
        }
    };

    ICameraPlayStateCallback playStateCallback = new ICameraPlayStateCallback() {
        @Override
        public void callbackState(HiCamera camera, int state, int err_type,
                                  int err_code) {
            switch (state) {
                // State 0: playback has started. The intent offset is sent as a set-position
                // request, and then cleared so that a later restart in onResume begins at the file
                // start.
                case 0:
                    playing = true;
                    stopped = false;
                    if (startOffset > 0) {
                        if (ActivityUserHicameraUsePlaybackPlay.this.camera
                                .getCommandFunction(16769))
                            ActivityUserHicameraUsePlaybackPlay.this.camera
                                    .sendIOCtrl(
                                            16769,
                                            VelreViaDefines.HI_P2P_PB_SETPOS_REQ
                                                    .parseContent(0,
                                                            startOffset, startTime));
                        else
                            ActivityUserHicameraUsePlaybackPlay.this.camera
                                    .sendIOCtrl(
                                            16677,
                                            VelreViaDefines.HI_P2P_PB_SETPOS_REQ
                                                    .parseContent(0,
                                                            startOffset, startTime));

                        startOffset = 0;
                    }
                    setImgPlayStatus(1, 0);
                    break;
                // State 1: playback has ended. Playback is stopped, the play icon is shown, and
                // the seek bar is moved to its end through handler message 0.
                case 1:
                    playing = false;
                    stopped = true;
                    setImgPlayStatus(1, 1);
                    ActivityUserHicameraUsePlaybackPlay.this.camera.stopPlayback();

                    {
                        Message msg = handler.obtainMessage();
                        msg.what = 0;
                        msg.arg1 = durationSeconds;
                        handler.sendMessage(msg);
                    }

                    break;
                case 2:
                    // State 2 clears the dragging flag.
                    seeking = false;
                    break;
                default:
                    break;
            }
        }

        @Override
        public void callbackPlayUTC(HiCamera camera, int utc) {
            // Times from any other camera instance are ignored.
            if (ActivityUserHicameraUsePlaybackPlay.this.camera != camera) {
                return;
            }
            if (seeking)
                return;

            // The int is read as an unsigned 32-bit value. Elapsed seconds are the difference from
            // the first value, divided by 1000. For example, a baseline of 10000 and a later 25500
            // gives 15.
            long milliseconds = (long) utc & 0xffffffffl;
            if (firstUtc <= 0) {
                firstUtc = milliseconds;
            } else {
                int secs = (int) ((milliseconds - firstUtc) / 1000);
                {
                    Message msg = handler.obtainMessage();
                    msg.what = 1;
                    msg.arg1 = secs;
                    handler.sendMessage(msg);
                }
            }
        }
    };

    SeekBar.OnSeekBarChangeListener seekListener = new SeekBar.OnSeekBarChangeListener()
    {
        public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser)
        {
            // While dragging, the time label follows the thumb; handler message 1 skips the bar
            // itself because seeking is true.
            if (fromUser)
            {
                if(seeking)
                {
                    Message msg = handler.obtainMessage();
                    msg.what = 1;
                    msg.arg1 = progress;
                    handler.sendMessage(msg);
                }
            }
        }

        public void onStartTrackingTouch(SeekBar seekBar)
        {
            seeking = true;
        }

        public void onStopTrackingTouch(SeekBar seekBar)
        {
            // After playback has ended, the chosen position is stored and playback is restarted;
            // the play-response handler then sends the seek.
            if (stopped)
            {
                int seconds = seekBar.getProgress();
                // A progress in seconds becomes a percentage. For example, 150 of 600 seconds
                // gives 25. Integer division rounds down.
                int pos = seconds * 100 / durationSeconds;
                seekTarget = pos;
                seekPending = true;
                startPlayBack();
            }
            else{
                int pos = seekBar.getProgress() * 100 / durationSeconds;

                // Positions under 1 percent, such as 5 of 600 seconds (500 / 600 = 0), restart
                // playback from the file start instead of sending a seek.
                if (pos >= 1)
                {
                    if(camera.getCommandFunction(16769))
                    {
                        camera.sendIOCtrl(16769,
                                VelreViaDefines.HI_P2P_PB_SETPOS_REQ.parseContent(0, pos, startTime));
                    }
                    else
                    {
                        camera.sendIOCtrl(16677,
                                VelreViaDefines.HI_P2P_PB_SETPOS_REQ.parseContent(0, pos, startTime));
                    }
                }
                else
                {
                    if (!stopped)
                    {
                        camera.stopPlayback();
                        startPlayBack();
                    }
                }
            }
            // Cleared here as well as by play state 2, so that play-time updates resume even if
            // the camera never reports state 2.
            seeking = false;
        }
    };

    //Application主线程的Handler
    @SuppressLint("HandlerLeak")
    Handler handler = new Handler()
    {
        @Override
        public void handleMessage(Message msg)
        {
            // Message 0 only sets the bar. Message 1 also writes the time label as mm:ss; for
            // example, 125 gives "02:05".
            switch (msg.what)
            {
                case 0:
                    seekBar.setProgress(msg.arg1);
                    break;
                case 1:
                {
                    if (!seeking)
                    {
                        seekBar.setProgress(msg.arg1);
                    }

                    int secs = msg.arg1;
                    int minute = secs / 60;
                    int second = secs % 60;
                    String playTime = String.format(Locale.US, "%02d", minute)
                            + ":" + String.format(Locale.US, "%02d", second);
                    playTimeText.setText(playTime);
                }
                break;
            }
        }
    };
}
