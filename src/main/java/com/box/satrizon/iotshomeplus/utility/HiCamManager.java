/*
 * Keeps one process-wide list of camera units, each wrapping a camera from the vendor SDK, plus a
 * worker thread that connects and releases them. init starts the SDK and the worker. The
 * setHiCamDataUnit overloads and removeHiCamDataUnit only change the list or mark units deleted.
 * Once the SDK reports ready, the worker does the connecting, releasing and removing, with a pass
 * about every 100 ms. uninit switches the worker to shutdown mode: it releases every unit, shuts
 * the SDK down, clears the list and exits.
 */
package com.box.satrizon.iotshomeplus.utility;

import android.content.Context;
import android.graphics.Bitmap;

import app.util.AppLogger;

import com.velrevia.callback.ICameraIOSessionCallback;
import com.velrevia.control.HiCamera;
import com.velrevia.sdk.VelreViaSDK;
import com.velrevia.sdk.HiManageLib;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.concurrent.CopyOnWriteArrayList;

public class HiCamManager {
    /**
     * Volatile, so the double-checked lock in getInstance never hands out a partly built manager.
     */
    private static volatile HiCamManager instance = null;
    private CopyOnWriteArrayList<CameraUnit> units;
    /**
     * Set by uninit and cleared by init. While it is set, lookups and uid-based adds are refused
     * and the worker runs its shutdown branch.
     */
    private volatile boolean uninitRequested;
    /**
     * Set only by the SDK's success callback and cleared when the worker shuts the SDK down; the
     * worker leaves units alone until it is true.
     */
    private volatile boolean sdkReady;
    private Thread workerThread;
    private boolean stopped;
    public Bitmap thumbnail = null;
    public HiCamera camera = null;
    public long lastTimestamp = 0L;

    public static class CameraInfo implements Serializable {
        public String cameraId;
        public String cameraUid;
        public String name;
        public int shareEnabled;
        public int enableNotify;
        public int enablePlayback;
        public long kitMac;
    }
    public static class CameraGroupInfo implements Serializable {
        public byte startMinute;
        public byte endMonth;
        public short startYear;
        public byte endDay;
        public byte endMinute;
        public byte endHour;
        public byte startHour;
        public byte startMonth;
        public short startDay;
        public short endYear;
        public String shareUserNumber;
        public String shareNickName;
        public CameraInfo[] cameras;
    }

    private HiCamManager() {
        units = new CopyOnWriteArrayList<CameraUnit>();
        uninitRequested = false;
        sdkReady = false;
        workerThread = null;
        stopped = true;
        new HiManageLib();
    }

    public static final HiCamManager getInstance() {
        if (instance == null){
            synchronized (HiCamManager.class){
                if(instance == null){
                    instance = new HiCamManager();
                }
            }
        }
        return instance;
    }

    /**
     * Looks up by uid with a probe unit, so the result may be a unit that is marked deleted but
     * not yet removed. Returns null during shutdown.
     */
    public CameraUnit getHiCamDataUnit(String uid) {
        if (uninitRequested) return null;
        CameraUnit probe = new CameraUnit(uid);
        int idxFound = units.indexOf(probe);
        if (idxFound>=0) {return units.get(idxFound);}
        else {return null;}
    }

    /**
     * Calling init while the worker still runs only clears a pending shutdown, and the same worker
     * returns to connecting units.
     */
    public void init(Context context) {
        if (!sdkReady)
            VelreViaSDK.init(context, initCallback);
        else
            AppLogger.logInfo("HiCamDataPack", "Ready Init");
        uninitRequested = false;
        if (workerThread==null || !workerThread.isAlive()) {
            stopped = false;
            workerThread = new Thread(workerTask);
            workerThread.start();
        }
    }
    public boolean isInit() {
        return this.sdkReady;
    }
    /**
     * Only marks the unit; the worker releases and removes it on a later pass. Returns false when
     * no unit has that uid.
     */
    public boolean removeHiCamDataUnit(String uid) {
        CameraUnit probe = new CameraUnit(uid);
        int idxFound = units.indexOf(probe);
        if (idxFound>=0) {
            units.get(idxFound).SetDel();
            return true;
        } else {
            return false;
        }
    }
    /**
     * Syncs the list with a full set. Existing units with no equal entry are marked deleted, and
     * entries with no existing match are appended. Matched existing units are kept as they are, so
     * with uid-only equality a changed password in the set is not applied. A null set changes
     * nothing.
     */
    public void setHiCamDataUnit(CameraUnit[] tables) {
        if (tables==null) return;
        boolean[] matched = new boolean[tables.length];
        Arrays.fill(matched, false);
        for (CameraUnit item : units) {
            boolean is_found = false;
            for (int i=0; i<tables.length; i++) {
                if (item.equals(tables[i])) {
                    is_found = true;
                    matched[i] = true;
                    break;
                }
            }
            if (!is_found) {
                item.SetDel();
            }
        }
        for (int i=0; i<tables.length; i++) {
            if (!matched[i]) {
                units.add(tables[i]);
                AppLogger.logInfo("HiCamDataPack","ReAdd Hi:"+ tables[i].uid);
            }
        }
    }
    /**
     * Adds a unit for an unknown uid, or swaps in a new one when the user or password differ, and
     * returns true in both cases. Returns false for a rejected call or when the credentials
     * already match. Neither path connects; the worker does that later.
     */
    public boolean setHiCamDataUnit(Context context, String uid, String user, String pwd) {
        if (uninitRequested) return false;
        if (context==null || uid==null || uid.equals("")) return false;
        CameraUnit table;
        CameraUnit probe = new CameraUnit(uid);
        int idxFound = units.indexOf(probe);
        if (idxFound==-1) {
            table = new CameraUnit(context, uid, user, pwd);
            units.add(table);
            AppLogger.logInfo("HiCamDataPack","Add Hi:"+uid);
            return true;
        } else {
            table = units.get(idxFound);
            if (table==null) return false;
            if (!user.equals(table.user) || !pwd.equals(table.password)) {
                // The worker checks under this same lock that a unit is still listed before
                // connecting it. Removing and releasing here under the lock stops the worker from
                // connecting the replaced unit.
                synchronized (units) {
                    units.remove(idxFound);
                    table.release();
                }
                table = new CameraUnit(context, uid, user, pwd);
                units.add(table);
                AppLogger.logInfo("HiCamDataPack","ReAdd Hi:"+uid);
                return true;
            }
        }
        return false;
    }
    /**
     * Applies the same add-or-replace rule to a unit the caller built; unlike the uid overload, it
     * does not check the shutdown flag.
     */
    public boolean setHiCamDataUnit(CameraUnit table) {
        if (table==null) return false;
        int idxFound = units.indexOf(table);
        if (idxFound==-1) {
            units.add(table);
            AppLogger.logInfo("HiCamDataPack","Add Hi:"+ table.uid);
            return true;
        } else {
            CameraUnit item = units.get(idxFound);
            if (item==null) return false;
            if (!table.user.equals(item.user) || !table.password.equals(item.password)) {
                item.release();
                units.remove(idxFound);
                units.add(table);
                AppLogger.logInfo("HiCamDataPack","ReAdd Hi:"+ table.uid);
                return true;
            }
        }
        return false;
    }

    /**
     * Does nothing if the SDK never reported ready. Otherwise it flags shutdown and starts a
     * worker if none is running, because the worker does the actual release and SDK shutdown.
     */
    public void uninit() {
        if (!sdkReady) return;
        uninitRequested = true;
        if (workerThread==null || !workerThread.isAlive()) {
            stopped = false;
            workerThread = new Thread(workerTask);
            workerThread.start();
        }
    }

    VelreViaSDK.VelreViaInitCallback initCallback = new VelreViaSDK.VelreViaInitCallback() {
        @Override
        public void onSuccess(int type, int param) {
            sdkReady = true;
            AppLogger.logInfo("HiCamDataPack","Hi Init OK");
        }

        @Override
        public void onFali(int type, int param) {}
    };

    Runnable workerTask = new Runnable() {
        @Override
        public void run() {
            ArrayList<CameraUnit> deletedUnits = new ArrayList<>();
            boolean is_completed = false;
            boolean is_all_released;
            int confirm_delay = 0;
            while(!Thread.interrupted() && !stopped && !is_completed) {
                try {
                    if (!uninitRequested) {
                        if (!sdkReady) {
                            Thread.sleep(300);
                            continue;
                        }
                        // The copy-on-write list is iterated as a snapshot, so units added during
                        // a pass are picked up on the next one.
                        for (CameraUnit item : units) {
                            if (item==null) continue;
                            if (item.deleted) {
                                deletedUnits.add(item);
                                continue;
                            }
                            if (!item.initialized) {
                                synchronized (units) {
                                    // Rechecks under the lock that this exact object is still
                                    // listed, because a credential change may have replaced and
                                    // released it after the snapshot was taken.
                                    int idx = units.indexOf(item);
                                    if (idx>=0 && units.get(idx)==item)
                                        item.init();
                                }
                            }
                        }
                        if (!deletedUnits.isEmpty()) {
                            for (CameraUnit item : deletedUnits) {
                                item.release();
                                units.remove(item);
                            }
                        }
                        deletedUnits.clear();
                    } else {
                        // If the SDK is not ready, the loop ends after this pass.
                        is_completed = !sdkReady;
                        is_all_released = true;
                        for (CameraUnit item : units) {
                            if (item==null) continue;
                            if (item.getIsInit()) {
                                item.release();
                                is_all_released = false;
                            }
                        }
                        // Once a pass finds nothing to release, the counter jumps to 295, and the
                        // SDK is shut down when it passes 300, six passes or about 0.5 s later. If
                        // units keep needing release, the counter climbs from 0 and shutdown comes
                        // on pass 301, about 30 s in.
                        if (is_all_released && confirm_delay<295) {
                            confirm_delay = 295;
                        }
                        if (confirm_delay<0) confirm_delay = 0;
                        confirm_delay++;
                        if (confirm_delay>500-200) {
                            VelreViaSDK.uninit();
                            sdkReady = false;
                            is_completed = true;
                        }
                    }
                    if (!stopped && !is_completed)
                        Thread.sleep(100);
                } catch (InterruptedException e) {
                    e.printStackTrace();
                }
            }
            // The list is emptied when the worker exits, so no unit remains for lookups after
            // shutdown.
            units.clear();
        }
    };

    /**
     * Wraps one camera with its credentials and flags. Equality is by uid alone, matched against
     * another unit, a camera's uid or a plain uid string.
     */
    public static class CameraUnit {
        public String uid;
        public String password;
        public String user;
        public HiCamera camera;
        private boolean initialized;
        private boolean deleted;
        private int connectState;
        private ICameraIOSessionCallback userCallback;

        // Lookup key by uid only; no camera is created
        public CameraUnit(String uid) {
            this.uid = uid;
            userCallback = null;
        }
        /**
         * Creates the camera without connecting it; connecting happens in init, which the
         * manager's worker calls.
         */
        public CameraUnit(Context context, String uid, String user, String pwd) {
            this.uid = uid;
            this.user = user;
            this.password = pwd;
            camera = new HiCamera(context, uid, user, pwd);
            initialized = false;
            connectState = 0;
            deleted = false;
            userCallback = null;
        }
        public void SetDel() {
            this.deleted = true;
        }

        @Override
        public boolean equals(Object obj) {
            if (this == obj) {
                return true;
            }
            if (obj == null) {
                return false;
            }
            int class_type = -1;
            if (obj instanceof CameraUnit) {
                class_type = 0;
            } else if (obj instanceof HiCamera) {
                class_type = 1;
            } else if (obj instanceof String) {
                class_type = 2;
            }
            if (class_type<0) return false;
            String ownUid, otherUid;
            switch (class_type) {
                case 0:
                    ownUid = this.uid;
                    otherUid = ((CameraUnit)obj).uid;
                    break;
                case 1:
                    ownUid = this.uid;
                    otherUid = ((HiCamera)obj).getUid();
                    break;
                case 2:
                    ownUid = this.uid;
                    otherUid = (String)obj;
                    break;
                default:
                    return false;
            }
            return ownUid.equals(otherUid);
        }

        /**
         * Records the latest session state for getConnectState and forwards both callbacks to the
         * listener the caller registered, if any.
         */
        ICameraIOSessionCallback ioListener = new ICameraIOSessionCallback() {
            @Override
            public void receiveSessionState(HiCamera camera, int resultCode) {
                connectState = resultCode;
                if (userCallback!=null) {
                    userCallback.receiveSessionState(camera, resultCode);
                }
            }
            @Override
            public void receiveIOCtrlData(HiCamera camera, int type, byte[] data, int size) {
                if (userCallback!=null) {
                    userCallback.receiveIOCtrlData(camera, type, data, size);
                }
            }
        };

        public void registerIOSessionListener(ICameraIOSessionCallback listener) {
            userCallback = listener;
        }
        /**
         * On every call it unregisters the listener, forgets the caller's listener and resets the
         * state, but it disconnects only a connected unit. The probe constructor creates no
         * camera, so release expects a unit built with the four-argument constructor.
         */
        public void release() {
            camera.unregisterIOSessionListener();
            userCallback = null;
            connectState = 0;
            if (initialized) {
                camera.disconnect(1);
                initialized = false;
            }
        }
        /**
         * Connects once; later calls do nothing until release clears the flag.
         */
        public void init() {
            if (!this.initialized) {
                camera.registerIOSessionListener(ioListener);
                camera.connect();
                initialized = true;
            }
        }
        public boolean getIsInit() {
            return this.initialized;
        }
        public boolean getDel() {
            return this.deleted;
        }
        public int getConnectState() {
            return this.connectState;
        }
    }
}
