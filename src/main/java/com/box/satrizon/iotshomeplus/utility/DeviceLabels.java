/*
 * Turns numeric device type codes and channel positions into display text, using Android string
 * resources and name fields stored on a DeviceRecord's sub-records. getDeviceTypeName maps a type
 * code to one resource string. getNicknameByIndex and getNicknameWithFallback both use
 * deviceTypeCode to choose which sub-record holds a channel's names. The first takes an int
 * position and reads the sub-records without null checks. The second takes the position as a
 * decimal string, or an accessory key for wireless boxes, checks most sub-records for null and
 * places a caller's fallback between the stored name and a numbered generic label. getNickname is
 * the second with an empty fallback.
 */
package com.box.satrizon.iotshomeplus.utility;

import android.content.Context;

import com.box.satrizon.iotshomeplus.R;
import com.box.satrizon.netservice.NetMessage;
import app.device.DeviceRecord;
import app.util.NetworkUtils;

/**
 * Has no fields and only static methods, so each result depends only on the arguments and the
 * resources reachable through the given Context.
 */
public class DeviceLabels {


    /**
     * Looks up the resource id for devtype in one switch and reads it through the Context at the
     * end. Listed codes fall in four ranges: 0–29, 101–103, 201–205 and 301–351. Each code in
     * those ranges has its own case. Any code outside them, such as 30, 100 or 352, goes to the
     * default branch, which builds a numbered generic label.
     */
    public static String getDeviceTypeName(Context context, int devtype) {

        // Every path below ends in context.getString, so a null context is answered with "" before
        // any lookup, even for unlisted codes.
        if(context == null) {
            return "";
        }

        // Each listed case assigns tsid and breaks, and the default branch returns before reaching
        // the final lookup. So tsid is always set when the getString call after the switch runs.
        int tsid;

        switch(devtype) {
            // Code 0 has its own "unknown" resource. Unlike an unlisted code, it gets no number
            // appended.
            case 0:tsid= R.string.act_devicetype_unknown;break;

            case 1:tsid= R.string.act_devicetype_onoffswitch;break;
            case 2:  tsid= R.string.act_devicetype_rainsersor;break;
            case 3:  tsid= R.string.act_devicetype_tempandhumsensor;break;
            case 4: tsid= R.string.act_devicetype_xmaslight;break;
            case 5:  tsid= R.string.act_devicetype_smartplug;break;

            case 6:  tsid= R.string.act_devicetype_wifiaudio;break;
            case 7: tsid= R.string.act_devicetype_doorbell;break;

            case 8: tsid= R.string.act_devicetype_smartpluglite;break;
            case 9: tsid= R.string.act_devicetype_smartplugii;break;

            case 10:  tsid= R.string.act_devicetype_doorbellii;  break;

            case 11:  tsid= R.string.act_devicetype_wificamera;  break;
            case 12:  tsid= R.string.act_devicetype_rollingdoor;  break;

            case 13:  tsid= R.string.act_devicetype_lightcontroller;  break;


            case 14:  tsid= R.string.act_devicetype_infraredremotecontroller;  break;
            case 15:  tsid= R.string.act_devicetype_iotcontroller;  break;
            case 16:  tsid= R.string.act_devicetype_lclocker;  break;
            case 17:  tsid= R.string.act_devicetype_rollershutter;  break;
            case 18:  tsid= R.string.act_devicetype_lightcontrollerii;  break;
            case 19:  tsid= R.string.act_devicetype_onvifipcamera;  break;

            case 20: tsid= R.string.act_devicetype_buildinggatepad;  break;
            case 21: tsid= R.string.act_devicetype_buildingfamilypad;  break;
            case 22: tsid= R.string.act_devicetype_buildingfamilydock;  break;
            case 23: tsid= R.string.act_devicetype_buildingoutsidepad;  break;

            case 24: tsid= R.string.act_devicetype_jupad;  break;

            case 25: tsid= R.string.act_devicetype_judeskdock;  break;
            case 26: tsid= R.string.act_devicetype_judoorbell;  break;

            case 27: tsid= R.string.act_devicetype_homeguardbox;  break;
            case 28: tsid= R.string.act_devicetype_homeguardbell;  break;

            case 29:  tsid= R.string.act_devicetype_rollershutterlite;  break;

            // The second range starts here. Codes 30 through 100 have no case and take the default
            // numbered label.
            case 101:
                tsid= R.string.act_devicetype_dooropendetecto;
                break;
            case 102:
                tsid= R.string.act_devicetype_pirmotiondetector;
                break;
            case 103:
                tsid= R.string.act_devicetype_smokedetector;
                break;

            // Third range, 201 to 205. Codes 104–200 and 206–300 take the default branch.
            case 201:
                tsid= R.string.act_devicetype_nataisensormaster;
                break;
            case 202:
                tsid= R.string.act_devicetype_nataireedsensor;
                break;
            case 203:
                tsid= R.string.act_devicetype_nataipirmotiondetector;
                break;
            case 204:
                tsid= R.string.act_devicetype_nataiemergencybutton;
                break;
            case 205:
                tsid= R.string.act_devicetype_nataisensorgateway;
                break;

            // From 301 up to 351, every code has a case, though not always a distinct resource.
            case 301:
                tsid= R.string.act_devicetype_authdoorbell;
                break;

            case 302:
                tsid= R.string.act_devicetype_authrollershutter;
                break;

            case 303:
                tsid= R.string.act_devicetype_authlightcontrollerii;
                break;

            case 304:
                tsid= R.string.act_devicetype_authsmartplugii;
                break;

            case 305:
                tsid= R.string.act_devicetype_authrollershutterlite;
                break;

            case 306:
                tsid= R.string.act_devicetype_authhomeguardbox;
                break;

            case 307:
                tsid= R.string.act_devicetype_authlightcontrollerbox;
                break;

            case 308:
                tsid= R.string.act_devicetype_authrollershutter2s1r;
                break;

            case 309:
                tsid= R.string.act_devicetype_authlcsmarforbrileaf;
                break;
            case 310:
                tsid= R.string.act_devicetype_hgboxwithwirelessdev;
                break;
            case 311:
                tsid= R.string.act_devicetype_hgboxwithwirelessdevstar;
                break;

            case 312:
                tsid= R.string.act_devicetype_satgateway;
                break;

            case 313:
                tsid= R.string.act_devicetype_tvwallprotection;
                break;

            case 314:
                tsid= R.string.act_devicetype_curtaincontroller;
                break;

            case 315:
                tsid= R.string.act_devicetype_sat433repeater;
                break;

            case 316:
                tsid= R.string.act_devicetype_motorrotatingcontroller;
                break;

            case 317:
                tsid= R.string.act_devicetype_rsforwwalarm;
                break;

            case 318:
                tsid= R.string.act_devicetype_rswithwirelessdev;
                break;

            case 319:
                tsid= R.string.act_devicetype_hgboxwithwirelessdevn;
                break;

            // Codes 320 and 341 fall through to the same resource, so both types show identical
            // names. getNicknameWithFallback also groups them with the other wireless boxes.
            case 320:
            case 341:
                tsid= R.string.act_devicetype_hgboxwithwirelessdevl;
                break;

            case 321:
                tsid= R.string.act_devicetype_hgboxwithwirelessdevw;
                break;
            case 322:
                tsid= R.string.act_devicetype_hgboxwithwirelessdevm;
                break;

            case 323:
                tsid= R.string.act_devicetype_sat433repeaterstar;
                break;

            case 324:
                tsid= R.string.act_devicetype_authrollershutter2s1rstar;
                break;


            case 325:
                tsid= R.string.act_devicetype_authrollershutternetenhance;
                break;

            case 326:
                tsid= R.string.act_devicetype_authlightcontrollerboxstar;
                break;

            case 327:
                tsid= R.string.act_devicetype_authdoorbellstar;
                break;

            case 328:
                tsid= R.string.act_devicetype_lockeyelockers;
                break;
            case 329:
                tsid= R.string.act_devicetype_lockeyelockerplus;
                break;
            case 330:
                tsid= R.string.act_devicetype_lockeyelocker;
                break;
            case 331:
                tsid= R.string.act_devicetype_lockeyelockerm;
                break;
            case 332:
                tsid= R.string.act_devicetype_centercontrolpadmaster;
                break;
            case 333:
                tsid= R.string.act_devicetype_centercontrolpadsub;
                break;

            case 334:
                tsid= R.string.act_devicetype_cellphonecontroller;
                break;
            case 335:
                tsid= R.string.act_devicetype_rslitewithwirelessdev;
                break;
            case 336:
                tsid= R.string.act_devicetype_rspluswithwirelessdev;
                break;

            case 337:
                tsid= R.string.act_devicetype_rsswithwirelessdev;
                break;
            case 338:
                tsid= R.string.act_devicetype_authrollershutterlitegcark;
                break;
            case 339:
                tsid= R.string.act_devicetype_lockeyelockersgcark;
                break;
            case 340:
                tsid= R.string.act_devicetype_authlightcontrollerboxcam;
                break;

            case 342:
                tsid= R.string.act_devicetype_authrollershuttercloud;
                break;

            case 343:
                tsid= R.string.act_devicetype_buildinghomebox;
                break;

            case 344:
                tsid= R.string.act_devicetype_buildingswitchbox;
                break;

            case 345:
                tsid= R.string.act_devicetype_rs2btnwithwirelessdev;
                break;


            case 346:
                tsid= R.string.act_devicetype_authlightcontrollerboxonecam;
                break;
            case 347:
                tsid= R.string.act_devicetype_authlightcontrollerboxonecamii;
                break;


            case 348:
                tsid= R.string.act_devicetype_usgaragedoorlite;
                break;

            case 349:
                tsid= R.string.act_devicetype_usgaragedoorplus;
                break;

            case 350:
                tsid= R.string.act_devicetype_usgaragedoors;
                break;

            case 351:
                tsid= R.string.act_devicetype_authlightcontrollerboxcamii;
                break;

            // Joins the generic resource text and the decimal code with nothing in between, and
            // skips the final lookup. For example, devtype 99 gives the default text directly
            // followed by "99". A negative code keeps its sign, so -5 ends in "-5".
            default:
                return context.getString(R.string.act_devicetype_default) + Integer.toString(devtype);
        }
        // Only reached from a listed case, so tsid holds one of the resource ids chosen above.
        return context.getString(tsid);
    }



    /**
     * Returns the name of relay or sensor channel `index` for the device's deviceTypeCode. Relay positions
     * run 0–4 and sensor positions 0–2, with fewer for some types. A null device, an unlisted
     * deviceTypeCode or an index outside a type's listed cases gives "". There is no numbered fallback for
     * those, unlike getNicknameWithFallback. Sub-records such as auxiliaryInfo, calibration,
     * doorInfo, channelConfig and blindInfo are read directly, so they are expected to be non-null
     * for the matching codes.
     */
    public static String getNicknameByIndex(Context context, DeviceRecord device, boolean forRelay, int index) {

        // Starts as "" and is returned unchanged for any deviceTypeCode without a case, and for
        // branches that assign nothing, such as sensor queries on the doorbell group.
        String nickname = "";
        if(device == null) {
            return  nickname;
        }

        // Each case group reads names from a different sub-record: auxiliaryInfo, channelConfig,
        // doorInfo, calibration or blindInfo. The same grouping appears in
        // getNicknameWithFallback, which adds a few more codes to some groups.
        switch (device.deviceTypeCode) {
            // doorbells and bells: a single relay named by the member status
            case 7:
            case 10:
            case 26:
            case 28:
            case 301:
                // Only relay queries assign a value, and index is never consulted. Any index,
                // including a negative one, gets the same switch name, while a sensor query
                // returns "".
                if(forRelay) {
                    nickname = device.auxiliaryInfo.switchName;
                    // An empty stored switchName is replaced by the generic relay text with no
                    // position number. That differs from the indexed types below, which append
                    // index + 1.
                    if (nickname.equals("")) {
                        nickname = context.getString(R.string.notify_system_rollershutter_relay2);
                    }
                }
                break;
            case 27:
            case 306:
                {
                    if(forRelay) {
                        // Relay positions 0–4 read relay1Name–relay5Name and sensor positions 0–2 read
                        // sensor1Name–sensor3Name. The calibration branch below uses the same
                        // mapping.
                        switch (index) {

                            case 0:
                                nickname = device.channelConfig.relay1Name;
                                break;
                            case 1:
                                nickname = device.channelConfig.relay2Name;
                                break;
                            case 2:
                                nickname = device.channelConfig.relay3Name;
                                break;
                            case 3:
                                nickname = device.channelConfig.relay4Name;
                                break;
                            case 4:
                                nickname = device.channelConfig.relay5Name;
                                break;
                            default:
                                return "";
                        }

                        // The numbered fallback shows the position counting from 1. For example,
                        // index 2 with an empty relay3Name gives the generic relay label followed by
                        // "3".
                        if (nickname.equals("")) {
                            nickname = context.getString(R.string.notify_system_rollershutter_relay2) + Integer.toString(index + 1);
                        }
                    }
                    else {
                        // Sensor positions 0 to 2 map to sensor1Name–sensor3Name. Any other index
                        // returns "" at once, so the numbered fallback is never built for it.
                        switch (index) {

                            case 0:
                                nickname = device.channelConfig.sensor1Name;
                                break;
                            case 1:
                                nickname = device.channelConfig.sensor2Name;
                                break;
                            case 2:
                                nickname = device.channelConfig.sensor3Name;
                                break;

                            default:
                                return "";
                        }

                        if (nickname.equals("")) {
                            // For example, index 0 with an empty sensor1Name gives the generic
                            // sensor text followed by "1".
                            nickname = context.getString(R.string.notify_system_rollershutter_sensor2) + Integer.toString(index + 1);
                        }
                    }
                }
                break;
            case 29:
                {
                    if(forRelay) {
                        // For type 29, relay position 0 is the stored doorInfo.relay1Name, and
                        // positions 2–4 are fixed resource labels. Position 1 has no case and
                        // returns "" through the default, like any index above 4.
                        switch (index) {

                            case 0:
                                nickname = device.doorInfo.relay1Name;
                                break;
                            case 2:
                                nickname = context.getString(R.string.notify_system_rollershutter_relay3_nickname);
                                break;
                            case 3:
                                nickname = context.getString(R.string.notify_system_rollershutter_relay4_nickname);
                                break;
                            case 4:
                                nickname = context.getString(R.string.notify_system_rollershutter_relay5_nickname);
                                break;
                            default:
                                return "";
                        }

                        // In this branch only position 0 can be empty here, unless a resource
                        // string itself is empty. The numbered label therefore mostly covers an
                        // unnamed first relay.
                        if (nickname.equals("")) {
                            nickname = context.getString(R.string.notify_system_rollershutter_relay2) + Integer.toString(index + 1);
                        }
                    }
                    else {
                        // Type 29 names just one sensor, position 2, from a fixed resource. Sensor
                        // positions 0 and 1 return "".
                        switch (index) {

                            case 2:
                                nickname = context.getString(R.string.notify_system_rollershutter_sensor3_nickname);
                                break;

                            default:
                                return "";
                        }

                        if (nickname.equals("")) {
                            nickname = context.getString(R.string.notify_system_rollershutter_sensor2) + Integer.toString(index + 1);
                        }
                    }
                }
                break;
            case 305:
                {
                    if(forRelay) {
                        // Type 305 reads no sub-record. Relay positions 2–4 come from the same
                        // fixed resources as type 29, positions 0 and 1 return "", and no numbered
                        // label is built for relays in this branch.
                        switch (index) {
                            case 2:
                                nickname = context.getString(R.string.notify_system_rollershutter_relay3_nickname);
                                break;
                            case 3:
                                nickname = context.getString(R.string.notify_system_rollershutter_relay4_nickname);
                                break;
                            case 4:
                                nickname = context.getString(R.string.notify_system_rollershutter_relay5_nickname);
                                break;
                            default:
                                return "";
                        }
                    }
                    else {
                        // As with type 29, only sensor position 2 is named.
                        switch (index) {

                            case 2:
                                nickname = context.getString(R.string.notify_system_rollershutter_sensor3_nickname);
                                break;

                            default:
                                return "";
                        }

                        if (nickname.equals("")) {
                            nickname = context.getString(R.string.notify_system_rollershutter_sensor2) + Integer.toString(index + 1);
                        }
                    }
                }
                break;
            case 15:
            case 307:
            case 340:
                {
                    // Same position layout as types 27 and 306 (relays 0–4, sensors 0–2, numbered
                    // label when empty), but the names come from calibration instead of
                    // channelConfig.
                    if(forRelay) {
                        switch (index) {

                            case 0:
                                nickname = device.calibration.relay1Name;
                                break;
                            case 1:
                                nickname = device.calibration.relay2Name;
                                break;
                            case 2:
                                nickname = device.calibration.relay3Name;
                                break;
                            case 3:
                                nickname = device.calibration.relay4Name;
                                break;
                            case 4:
                                nickname = device.calibration.relay5Name;
                                break;
                            default:
                                return "";
                        }

                        // For example, index 4 with an empty relay5Name gives the generic relay
                        // text followed by "5".
                        if (nickname.equals("")) {
                            nickname = context.getString(R.string.notify_system_rollershutter_relay2) + Integer.toString(index + 1);
                        }
                    }
                    else {
                        // Sensor names also come from calibration. Index 3 or above, or any
                        // negative index, returns "".
                        switch (index) {
                            case 0:
                                nickname = device.calibration.sensor1Name;
                                break;
                            case 1:
                                nickname = device.calibration.sensor2Name;
                                break;
                            case 2:
                                nickname = device.calibration.sensor3Name;
                                break;

                            default:
                                return "";
                        }

                        if (nickname.equals("")) {
                            nickname = context.getString(R.string.notify_system_rollershutter_sensor2) + Integer.toString(index + 1);
                        }
                    }
                }
                break;
            case 308:
            case 324:
                {
                    if(forRelay) {
                        // For 308 and 324, only relay position 0 is stored on the record, in
                        // doorInfo. Position 1 has no case and returns "", and positions 2–4 are
                        // resource labels.
                        switch (index) {
                            case 0:
                                nickname = device.doorInfo.relay1Name;
                                break;
                            case 2:
                                nickname = context.getString(R.string.notify_system_rollershutter_relay3_nickname);
                                break;
                            case 3:
                                nickname = context.getString(R.string.notify_system_rollershutter_relay4_nickname);
                                break;
                            case 4:
                                nickname = context.getString(R.string.notify_system_rollershutter_relay5_nickname);
                                break;
                            default:
                                return "";
                        }

                        if (nickname.equals("")) {
                            nickname = context.getString(R.string.notify_system_rollershutter_relay2) + Integer.toString(index + 1);
                        }
                    }
                    else {
                        // These two types name sensor positions 1 and 2 from resources. Position 0
                        // has no case and returns "".
                        switch (index) {

                            case 1:
                                nickname = context.getString(R.string.notify_system_rollershutter_sensor2_nickname);
                                break;
                            case 2:
                                nickname = context.getString(R.string.notify_system_rollershutter_sensor3_nickname);
                                break;

                            default:
                                return "";
                        }

                        if (nickname.equals("")) {
                            nickname = context.getString(R.string.notify_system_rollershutter_sensor2) + Integer.toString(index + 1);
                        }
                    }
                }
                break;
            case 17:
            case 302:
                {
                    if(forRelay) {
                        // For 17 and 302, relay positions 0 and 1 are both stored in doorInfo.
                        // This is the only doorInfo group that reads relay2Name.
                        switch (index) {
                            case 0:
                                nickname = device.doorInfo.relay1Name;
                                break;
                            case 1:
                                nickname = device.doorInfo.relay2Name;
                                break;
                            case 2:
                                nickname = context.getString(R.string.notify_system_rollershutter_relay3_nickname);
                                break;
                            case 3:
                                nickname = context.getString(R.string.notify_system_rollershutter_relay4_nickname);
                                break;
                            case 4:
                                nickname = context.getString(R.string.notify_system_rollershutter_relay5_nickname);
                                break;
                            default:
                                return "";
                        }

                        if (nickname.equals("")) {
                            nickname = context.getString(R.string.notify_system_rollershutter_relay2) + Integer.toString(index + 1);
                        }
                    }
                    else {
                        // Sensors 0 and 1 also come from doorInfo, and position 2 from a fixed
                        // resource.
                        switch (index) {

                            case 0:
                                nickname = device.doorInfo.sensor1Name;
                                break;
                            case 1:
                                nickname = device.doorInfo.sensor2Name;
                                break;
                            case 2:
                                nickname = context.getString(R.string.notify_system_rollershutter_sensor3_nickname);
                                break;

                            default:
                                return "";
                        }

                        if (nickname.equals("")) {
                            nickname = context.getString(R.string.notify_system_rollershutter_sensor2) + Integer.toString(index + 1);
                        }
                    }
                }
                break;
            case 309:
                // Type 309 stores only relays 3–5, in blindInfo, so positions 2–4 are the only
                // valid ones. Positions 0 and 1 return "".
                if(forRelay) {
                    switch (index) {
                        case 2:
                            nickname = device.blindInfo.relay3Name;
                            break;
                        case 3:
                            nickname = device.blindInfo.relay4Name;
                            break;
                        case 4:
                            nickname = device.blindInfo.relay5Name;
                            break;
                        default:
                            return "";
                    }

                    if (nickname.equals("")) {
                        nickname = context.getString(R.string.notify_system_rollershutter_relay2) + Integer.toString(index + 1);
                    }
                }
                // Returns from inside the case, so a sensor query on type 309 gives "" and never
                // reaches the final return.
                return nickname;

        }
        // Also reached for types whose names this method does not cover, such as the wireless
        // boxes and lock types that getNicknameWithFallback handles, which all get "".
        return  nickname;
    }


    /**
     * Any path in getNicknameWithFallback that would return the fallback returns "" here. For
     * example, an unlisted type, or a type 305 relay outside positions 2–4, yields "".
     */
    public static String getNickname(Context context, DeviceRecord device, boolean forRelay, String name) {

        return getNicknameWithFallback(context, device, forRelay, name, "");
    }

    /**
     * The three-step order for most indexed types is: stored or resource label if non-empty,
     * otherwise fallback if non-empty, otherwise generic text plus position + 1. Some groups stop
     * after the fallback step, as noted at each case.
     */
    public static String getNicknameWithFallback(Context context, DeviceRecord device, boolean forRelay, String name, String fallback) {

        String nickname = "";
        if(device == null) {
            return  nickname;
        }

        // Checked before the fallback is applied, so a null or empty name returns "" even when a
        // non-empty fallback was passed.
        if(name == null || name.isEmpty()) {
            return nickname;
        }

        // A null fallback is treated the same as "", so later isEmpty-style checks never meet null
        // in nickname.
        if(fallback != null) {
            nickname = fallback;
        }
        else {
            nickname = "";
        }

        switch (device.deviceTypeCode) {
            // doorbells and bells: a single relay named by the member status
            case 7:
            case 10:
            case 26:
            case 28:
            case 301:
                // A non-empty switchName wins. Otherwise a non-empty fallback is kept, and only
                // when both are empty is the unnumbered generic relay text used. The name argument
                // is not parsed here; it only has to be non-empty.
                if(forRelay) {
                    if(device.auxiliaryInfo != null && !device.auxiliaryInfo.switchName.equals("")) {
                        nickname = device.auxiliaryInfo.switchName;
                    }
                    if(nickname.equals("")) {
                        nickname = context.getString(R.string.notify_system_rollershutter_relay2);
                    }
                }
                break;
            case 27:
            case 306:
                {
                    // When name is not a decimal integer, the exception is printed and index stays
                    // -1. No position case matches -1, so the label is "" and the numbered text
                    // ends in "0" (-1 + 1). For example, name "abc" with an empty fallback gives
                    // the generic relay text followed by "0".
                    int index = -1;
                    try {
                        index = Integer.parseInt(name);
                    } catch (NumberFormatException e) {
                        e.printStackTrace();
                    }

                    // calibration may be null here. Each read then yields "" so the fallback chain
                    // still applies.
                    // Types 27 and 306 keep their names in channelConfig (see the record's constructor).
                    DeviceRecord.ChannelConfig calibration = device.channelConfig;

                    if(forRelay) {
                        String label = "";
                        switch (index) {

                            case 0:
                                label = (calibration != null) ? calibration.relay1Name : "";
                                break;
                            case 1:
                                label = (calibration != null) ? calibration.relay2Name : "";
                                break;
                            case 2:
                                label = (calibration != null) ? calibration.relay3Name : "";
                                break;
                            case 3:
                                label = (calibration != null) ? calibration.relay4Name : "";
                                break;
                            case 4:
                                label = (calibration != null) ? calibration.relay5Name : "";
                                break;
                        }

                        // A stored name takes priority over the caller's fallback. The fallback
                        // only shows when the stored field is empty or the position has no case.
                        if(!label.equals("")) {
                            nickname = label;
                        }

                        // For example, name "3" with an empty relay4Name and fallback "" gives the
                        // generic relay text followed by "4". With fallback "Pump" it gives
                        // "Pump".
                        if (nickname.equals("")) {
                            nickname = context.getString(R.string.notify_system_rollershutter_relay2) + Integer.toString(index + 1);
                        }
                    }
                    else {
                        String label = "";
                        // Positions outside 0–2, such as "5", leave label empty. They then get the
                        // fallback or the generic sensor text followed by "6".
                        switch (index) {

                            case 0:
                                label = (calibration != null) ? calibration.sensor1Name : "";
                                break;
                            case 1:
                                label = (calibration != null) ? calibration.sensor2Name : "";
                                break;
                            case 2:
                                label = (calibration != null) ? calibration.sensor3Name : "";
                                break;
                        }

                        if(!label.equals("")) {
                            nickname = label;
                        }

                        if (nickname.equals("")) {
                            nickname = context.getString(R.string.notify_system_rollershutter_sensor2) + Integer.toString(index + 1);
                        }
                    }
                }
                break;
            case 29:
                {
                    // Same parsing as above. An unparsable name leads to index -1 and, without a
                    // fallback, a numbered label ending in "0".
                    int index = -1;
                    try {
                        index = Integer.parseInt(name);
                    } catch (NumberFormatException e) {
                        e.printStackTrace();
                    }

                    if(forRelay) {
                        String label = "";
                        // When doorInfo is null, even the resource-based positions 2–4 are
                        // skipped and fall to the fallback or the numbered name.
                        if(device.doorInfo != null) {
                            switch (index) {

                                case 0:
                                    label = device.doorInfo.relay1Name;
                                    break;
                                case 2:
                                    label = context.getString(R.string.notify_system_rollershutter_relay3_nickname);
                                    break;
                                case 3:
                                    label = context.getString(R.string.notify_system_rollershutter_relay4_nickname);
                                    break;
                                case 4:
                                    label = context.getString(R.string.notify_system_rollershutter_relay5_nickname);
                                    break;
                            }
                        }

                        if(!label.equals("")) {
                            nickname = label;
                        }

                        if (nickname.equals("")) {
                            nickname = context.getString(R.string.notify_system_rollershutter_relay2) + Integer.toString(index + 1);
                        }
                    }
                    else {
                        String label = "";
                        // Only sensor position 2 has a label, from resources. Other positions take
                        // the fallback or a numbered label, and doorInfo is not needed for this
                        // branch.
                        switch (index) {

                            case 2:
                                label = context.getString(R.string.notify_system_rollershutter_sensor3_nickname);
                                break;
                        }

                        if(!label.equals("")) {
                            nickname = label;
                        }

                        if (nickname.equals("")) {
                            nickname = context.getString(R.string.notify_system_rollershutter_sensor2) + Integer.toString(index + 1);
                        }
                    }
                }
                break;
            case 305:
            case 335:
                {
                    // Codes 305 and 335 share this branch, and neither reads a sub-record.
                    int index = -1;
                    try {
                        index = Integer.parseInt(name);
                    } catch (NumberFormatException e) {
                        e.printStackTrace();
                    }

                    if(forRelay) {
                        String label = "";
                        // Relay positions 2–4 map to fixed resources. Any other position,
                        // including -1 from a bad name, gets no label.
                        switch (index) {
                            case 2:
                                label = context.getString(R.string.notify_system_rollershutter_relay3_nickname);
                                break;
                            case 3:
                                label = context.getString(R.string.notify_system_rollershutter_relay4_nickname);
                                break;
                            case 4:
                                label = context.getString(R.string.notify_system_rollershutter_relay5_nickname);
                                break;
                        }

                        if(!label.equals("")) {
                            // Returns without the numbered step. A relay outside positions 2–4
                            // returns the fallback exactly as normalized, which is "" when called
                            // through getNickname.
                            return label;
                        }

                        return nickname;
                    }
                    else {
                        String label = "";
                        // Sensor queries here do go on to the numbered step. For example, name "0"
                        // with no fallback gives the generic sensor text followed by "1".
                        switch (index) {

                            case 2:
                                label = context.getString(R.string.notify_system_rollershutter_sensor3_nickname);
                                break;
                        }

                        if(!label.equals("")) {
                            nickname = label;
                        }

                        if (nickname.equals("")) {
                            nickname = context.getString(R.string.notify_system_rollershutter_sensor2) + Integer.toString(index + 1);
                        }
                    }
                }
                break;
            case 15:
            case 307:
            case 340:
                {
                    int index = -1;
                    try {
                        index = Integer.parseInt(name);
                    } catch (NumberFormatException e) {
                        e.printStackTrace();
                    }

                    // Types 15, 307 and 340 keep their names in calibration (see the record's constructor).
                    DeviceRecord.DeviceStatus channelConfig = device.calibration;

                    if(forRelay) {
                        String label = "";
                        switch (index) {

                            case 0:
                                label = (channelConfig != null) ? channelConfig.relay1Name : "";
                                break;
                            case 1:
                                label = (channelConfig != null) ? channelConfig.relay2Name : "";
                                break;
                            case 2:
                                label = (channelConfig != null) ? channelConfig.relay3Name : "";
                                break;
                            case 3:
                                label = (channelConfig != null) ? channelConfig.relay4Name : "";
                                break;
                            case 4:
                                label = (channelConfig != null) ? channelConfig.relay5Name : "";
                                break;
                        }

                        if(!label.equals("")) {
                            nickname = label;
                        }

                        // Returning early here gives the same result as continuing to the shared
                        // end. The numbered text is only built when both the stored name and the
                        // fallback are empty.
                        if(!nickname.equals("")) {
                            return nickname;
                        }

                        nickname = context.getString(R.string.notify_system_rollershutter_relay2) + Integer.toString(index + 1);
                    }
                    else {
                        String label = "";
                        switch (index) {

                            case 0:
                                // Sensor names for this group come from calibration.sensor1Name to
                                // sensor3Name. Positions outside 0–2 leave label empty.
                                label = (channelConfig != null) ? channelConfig.sensor1Name : "";
                                break;
                            case 1:
                                label = (channelConfig != null) ? channelConfig.sensor2Name : "";
                                break;
                            case 2:
                                label = (channelConfig != null) ? channelConfig.sensor3Name : "";
                                break;
                        }

                        if(!label.equals("")) {
                            nickname = label;
                        }

                        if (nickname.equals("")) {
                            nickname = context.getString(R.string.notify_system_rollershutter_sensor2) + Integer.toString(index + 1);
                        }
                    }
                }
                break;
            case 308:
            case 324:
            case 336:
                {
                    // Code 336 joins 308 and 324 here. The index-based method has no case for 336.
                    int index = -1;
                    try {
                        index = Integer.parseInt(name);
                    } catch (NumberFormatException e) {
                        e.printStackTrace();
                    }

                    if(forRelay) {
                        String label = "";
                        // With a null doorInfo, positions 2–4 lose their resource labels too,
                        // not only position 0.
                        if(device.doorInfo != null) {
                            switch (index) {

                                case 0:
                                    label = device.doorInfo.relay1Name;
                                    break;
                                case 2:
                                    label = context.getString(R.string.notify_system_rollershutter_relay3_nickname);
                                    break;
                                case 3:
                                    label = context.getString(R.string.notify_system_rollershutter_relay4_nickname);
                                    break;
                                case 4:
                                    label = context.getString(R.string.notify_system_rollershutter_relay5_nickname);
                                    break;
                            }
                        }

                        if(!label.equals("")) {
                            nickname = label;
                        }

                        if (nickname.equals("")) {
                            nickname = context.getString(R.string.notify_system_rollershutter_relay2) + Integer.toString(index + 1);
                        }
                    }
                    else {
                        String label = "";
                        // Unlike the relay branch, this sensor lookup uses only resources and so
                        // does not check doorInfo. Positions 1 and 2 are labelled even when
                        // doorInfo is null.
                        switch (index) {

                            case 1:
                                label = context.getString(R.string.notify_system_rollershutter_sensor2_nickname);
                                break;
                            case 2:
                                label = context.getString(R.string.notify_system_rollershutter_sensor3_nickname);
                                break;
                        }

                        if(!label.equals("")) {
                            nickname = label;
                        }

                        if (nickname.equals("")) {
                            // For example, name "0" with an empty fallback gives the generic
                            // sensor text followed by "1", since position 0 has no sensor label
                            // for these types.
                            nickname = context.getString(R.string.notify_system_rollershutter_sensor2) + Integer.toString(index + 1);
                        }
                    }
                }
                break;
            case 17:
            case 302:
            case 337:
                {
                    // Code 337 joins 17 and 302 here. All three read doorInfo for relays 0–1 and
                    // sensors 0–1.
                    int index = -1;
                    try {
                        index = Integer.parseInt(name);
                    } catch (NumberFormatException e) {
                        e.printStackTrace();
                    }

                    if(forRelay) {
                        String label = "";
                        // Positions 0 and 1 come from doorInfo text and 2–4 from resources. All
                        // five are skipped when doorInfo is null.
                        if(device.doorInfo != null) {
                            switch (index) {
                                case 0:
                                    label = device.doorInfo.relay1Name;
                                    break;
                                case 1:
                                    label = device.doorInfo.relay2Name;
                                    break;
                                case 2:
                                    label = context.getString(R.string.notify_system_rollershutter_relay3_nickname);
                                    break;
                                case 3:
                                    label = context.getString(R.string.notify_system_rollershutter_relay4_nickname);
                                    break;
                                case 4:
                                    label = context.getString(R.string.notify_system_rollershutter_relay5_nickname);
                                    break;
                            }
                        }

                        if(!label.equals("")) {
                            nickname = label;
                        }

                        // The caller's fallback is returned as is when the stored or resource
                        // label is empty. Only with no fallback does the code go on to build the
                        // numbered text.
                        if(!nickname.equals("")) {
                            return nickname;
                        }

                        nickname = context.getString(R.string.notify_system_rollershutter_relay2) + Integer.toString(index + 1);
                    }
                    else {
                        String label = "";
                        // The sensor lookup is also guarded by doorInfo, so sensor position 2's
                        // resource label is skipped when it is null.
                        if(device.doorInfo != null) {
                            switch (index) {

                                case 0:
                                    label = device.doorInfo.sensor1Name;
                                    break;
                                case 1:
                                    label = device.doorInfo.sensor2Name;
                                    break;
                                case 2:
                                    label = context.getString(R.string.notify_system_rollershutter_sensor3_nickname);
                                    break;
                            }
                        }

                        if(!label.equals("")) {
                            nickname = label;
                        }

                        // For example, with a null doorInfo, name "2" and fallback "", the result
                        // is the generic sensor text followed by "3".
                        if (nickname.equals("")) {
                            nickname = context.getString(R.string.notify_system_rollershutter_sensor2) + Integer.toString(index + 1);
                        }
                    }
                }
                break;
            case 309:
                {
                    int index = -1;
                    try {
                        index = Integer.parseInt(name);
                    } catch (NumberFormatException e) {
                        e.printStackTrace();
                    }

                    // Only relays 3–5 are stored in blindInfo. When blindInfo is null, every relay
                    // position falls to the fallback or the numbered label.
                    DeviceRecord.ShortInfo dataD = device.blindInfo;

                    if(forRelay) {
                        String label = "";
                        if(dataD != null) {
                            switch (index) {

                                case 2:
                                    label = dataD.relay3Name;
                                    break;
                                case 3:
                                    label = dataD.relay4Name;
                                    break;
                                case 4:
                                    label = dataD.relay5Name;
                                    break;
                            }
                        }

                        if(!label.equals("")) {
                            nickname = label;
                        }

                        if (nickname.equals("")) {
                            nickname = context.getString(R.string.notify_system_rollershutter_relay2) + Integer.toString(index + 1);
                        }
                    }

                    // Returns for both branches. A sensor query on type 309 assigns nothing, so it
                    // gets the normalized fallback without a numbered label.
                    return  nickname;
                }
            // wireless boxes: labels are looked up by the accessory key
            case 310:
            case 311:
            case 319:
            case 320:
            case 321:
            case 322:
            case 341:
                {
                    // For these codes name is not parsed as a number. It is compared as text
                    // against each entry's key, converted with NetworkUtils.bytesToString.
                    DeviceRecord.DetailInfo detailInfo = device.wirelessBoxInfo;

                    // Sensor lookups search detailInfo.accessories, while relay lookups search
                    // detailInfo.camAccounts.
                    if(!forRelay) {

                        if(detailInfo != null && detailInfo.accessories != null) {
                            // Scans accessories in order and stops at the first entry whose key
                            // text equals name, skipping null entries. A match with an empty label
                            // returns the fallback instead.
                            for(NetMessage.AccessoryInfo info : detailInfo.accessories) {
                                if(info != null)
                                if (NetworkUtils.bytesToString(info.key).equals(name)) {
                                    String label = NetworkUtils.bytesToString(info.label);

                                    return (!label.equals("")) ? label : nickname;
                                }
                            }
                        }

                        // No matching key, or a null detailInfo or accessories list, gives the
                        // fallback. Unlike the indexed types, these never build a numbered generic
                        // label.
                        return nickname;
                    }
                    else {

                        if(detailInfo != null && detailInfo.camAccounts != null) {
                            // Relay lookups use the same key-to-label scheme but search
                            // camAccounts. A key present only among accessories is not found for a
                            // relay query.
                            for(NetMessage.AddCamAccount slot : detailInfo.camAccounts) {
                                if(slot != null)
                                if (NetworkUtils.bytesToString(slot.key).equals(name)) {
                                    String label = NetworkUtils.bytesToString(slot.label);

                                    return (!label.equals("")) ? label : nickname;
                                }
                            }
                        }

                        return nickname;
                    }
                }

            case 328:
            case 329:
            case 330:
            case 331:
            case 339:
                {

                    int index = -1;
                    try {
                        index = Integer.parseInt(name);
                    } catch (NumberFormatException e) {
                        e.printStackTrace();
                    }

                    // Lock types 328–331 and 339 keep relay names in extInfo. When extInfo is
                    // null, no position gets a label, including position 5.
                    DeviceRecord.ExtendedInfo extInfo = device.extInfo;

                    if(forRelay) {
                        String label = "";
                        if(extInfo != null) {
                            switch (index) {
                                case 0:
                                    label = extInfo.relay1Name;
                                    break;
                                case 1:
                                    label = extInfo.relay2Name;
                                    break;
                                // Position 5 gets a fixed literal label instead of a stored name
                                // or resource. It is still skipped when extInfo is null.
                                case 5:
                                    label = "電子鎖";
                                    break;
                            }
                        }

                        if(!label.equals("")) {
                            nickname = label;
                        }

                        // For example, name "2" with no fallback gives the generic relay text
                        // followed by "3", because only positions 0, 1 and 5 have labels.
                        if (nickname.equals("")) {
                            nickname = context.getString(R.string.notify_system_rollershutter_relay2) + Integer.toString(index + 1);
                        }
                    }

                    // Sensor queries on lock types skip both branches and return the normalized
                    // fallback, with no numbered label.
                    return nickname;

                }


        }

        // Reached by types with no case, such as 0 or 312, and by cases that break after
        // assigning. For unlisted types the result is the normalized fallback, or "" when none was
        // given.
        return  nickname;
    }

}
