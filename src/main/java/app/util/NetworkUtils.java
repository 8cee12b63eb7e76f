/*
 * Static helpers that query Android system services for the device's connectivity, local IPv4
 * address, Wi-Fi SSID, broadcast address, screen state, running services and cell identities, plus
 * small byte and string helpers. No method keeps state. Most context-based methods return an empty
 * string, zero, false or an empty list when the context is null or a service reports nothing.
 * getIpSubnet and getIpPrefix build on getLocalIpAddress, which picks its source by the active
 * network type. getCellIds merges the legacy CellLocation result with getAllCellInfo without
 * repeating an identity.
 */
package app.util;

import android.annotation.SuppressLint;
import android.app.ActivityManager;
import android.content.Context;
import android.hardware.display.DisplayManager;
import android.net.ConnectivityManager;
import android.net.DhcpInfo;
import android.net.NetworkInfo;
import android.net.wifi.WifiConfiguration;
import android.net.wifi.WifiInfo;
import android.net.wifi.WifiManager;
import android.os.Build;
import android.os.PowerManager;
import android.telephony.CellInfo;
import android.telephony.CellInfoCdma;
import android.telephony.CellInfoGsm;
import android.telephony.CellInfoLte;
import android.telephony.CellInfoWcdma;
import android.telephony.CellLocation;
import android.telephony.TelephonyManager;
import android.telephony.cdma.CdmaCellLocation;
import android.telephony.gsm.GsmCellLocation;
import android.view.Display;

import java.io.File;
import java.io.UnsupportedEncodingException;
import java.net.Inet4Address;
import java.net.InetAddress;
import java.net.NetworkInterface;
import java.net.SocketException;
import java.net.UnknownHostException;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Enumeration;
import java.util.List;

public class NetworkUtils {

    /**
     * This phone's id (Settings.Secure.ANDROID_ID); "" when there is none.
     */
    public static String getPhoneId(Context context) {
        String id = android.provider.Settings.Secure.getString(context.getContentResolver(), android.provider.Settings.Secure.ANDROID_ID);
        return id == null ? "" : id;
    }

    /**
     * Returns a bitmask of transports that are connected or connecting: 1 for Wi-Fi, 2 for mobile
     * and 4 for ethernet, so Wi-Fi plus mobile gives 3.
     */
    public static int getConnectedNetworkTypes(Context activity){
        int bitmask=0;
        if (activity == null) return 0;
        ConnectivityManager cm =  (ConnectivityManager)activity.getSystemService(Context.CONNECTIVITY_SERVICE);
        NetworkInfo activeInfo=cm.getActiveNetworkInfo();
        // The default network gates everything: if it is missing, not connected or not available,
        // the result is 0 even when some transport is still connecting.
        if (activeInfo==null || !activeInfo.isConnected() || !activeInfo.isAvailable()) return bitmask;

        NetworkInfo ni_wifi=cm.getNetworkInfo(ConnectivityManager.TYPE_WIFI);
        NetworkInfo ni_mobile=cm.getNetworkInfo(ConnectivityManager.TYPE_MOBILE);
        NetworkInfo ni_ethernet=cm.getNetworkInfo(ConnectivityManager.TYPE_ETHERNET);

        if (ni_wifi != null && ni_wifi.isConnectedOrConnecting()) {
            // Each type is tested once, so adding the bits never double counts and matches OR-ing
            // them.
            bitmask += 1;
        }
        if (ni_mobile != null && ni_mobile.isConnectedOrConnecting()) {
            bitmask += 2;
        }
        if (ni_ethernet != null && ni_ethernet.isConnectedOrConnecting()) {
            bitmask += 4;
        }
        return bitmask;
    }

    // count running services with this name
    public static int countRunningServices(Class<?> serviceClass, Context activity){
        // Counts only services that belong to the caller's own package.
        return countRunningServices(serviceClass, activity, true);
    }

    /**
     * Matches running services whose component class name equals the fully qualified name of
     * serviceClass. With forcePkgMatch the component's package must also equal the context's
     * package, so a class with the same name in another app is not counted. A null class or
     * context gives 0.
     */
    public static int countRunningServices(Class<?> serviceClass, Context activity, boolean forcePkgMatch){
        int num=0;
        if(serviceClass == null || activity == null) return num;

        ActivityManager manager = (ActivityManager)activity.getSystemService(Context.ACTIVITY_SERVICE);
        // Integer.MAX_VALUE asks for the whole list instead of a capped number of entries.
        for (ActivityManager.RunningServiceInfo service : manager.getRunningServices(Integer.MAX_VALUE))
        {
            if (serviceClass.getName().equals(service.service.getClassName())){
                if (!forcePkgMatch || service.service.getPackageName().equals(activity.getPackageName())){
                    num++;
                }
            }
        }
        AppLogger.logDebug("CheckService", "running num="+num+" pkg="+activity.getPackageName());
        return num;
    }


    public static String getIpSubnet(Context context){
        return getIpPrefix(context, 3);
    }

    @SuppressLint("DefaultLocale")
    public static String getIpPrefix(Context context, int octets) {
        if (context == null) return "";
        String ipnet = "";
        String local_ip = NetworkUtils.getLocalIpAddress(context);
        if (local_ip != null && !local_ip.equals("")) {
            String sub[] = local_ip.split("\\.");
            if (sub.length < 4) return "";
            switch(octets){
                case 1:
                    ipnet = sub[0];
                    break;
                case 2:
                    ipnet = sub[0] + "." + sub[1];
                    break;
                case 3:
                    ipnet = sub[0] + "." + sub[1] + "." + sub[2];
                    break;
                default:
                    ipnet=sub[0]+"."+sub[1]+"."+sub[2]+"."+sub[3];
                    break;
            }
        }
        return ipnet;
    }


    /**
     * Returns a copy of the same length in which every byte from the first zero onward is set to
     * zero, so {65,0,66} becomes {65,0,0}. The input array is left as it was.
     */
    public static byte[] trimAtNul(byte[] input){
        if(input == null) return null;
        byte result[]=null;
        int len=input.length;
        result = Arrays.copyOf(input, len);

        if(result != null){
            int i;
            for (i=0;i<len;i++){
                if(result[i] == 0) break;
            }
            // i equals len when no zero byte was found, and the copy then stays identical to the
            // input.
            if (i < len) {
                for (;i<len;i++){
                    result[i] = 0;
                }
            }
        }
        return result;
    }


    /**
     * Trims the decoded text by default.
     */
    public static String bytesToString(byte[] bytes){
        return bytesToString(bytes, true);
    }

    /**
     * Zeroes every byte after the first zero in the caller's own array, unlike trimAtNul, then
     * decodes the array as UTF-8. For example, {72,0,73} decodes to "H" followed by two NUL
     * characters. With trimNulls, String.trim drops those trailing NULs, along with any other
     * leading or trailing character at or below space. Null input gives "".
     */
    public static String bytesToString(byte[] bytes, boolean trimNulls){
        String result = "";
        if(bytes == null) return "";
        boolean terminated=false;
        for (int i=0;i<bytes.length;i++){
            if (bytes[i]==0){
                terminated=true;
            } else {
                if (terminated) bytes[i]=0;
            }
        }

        // UTF8 is a standard charset name; if decoding still failed, the empty initial result
        // would be returned.
        try {
            result = new String(bytes, "UTF8");
        } catch (UnsupportedEncodingException e) {
            e.printStackTrace();
        }

        if(trimNulls) return result.trim();
        return result;
    }


    /**
     * Checks that the default network is connected or connecting and is cellular. With forceCell,
     * TYPE_MOBILE and its DUN, HIPRI, MMS and SUPL variants count; without it only TYPE_MOBILE
     * counts. Any other type, or no default network, gives false.
     */
    public static boolean isNetworkTypeConnected(Context activity, boolean forceCell){
        if (activity == null) return false;
        ConnectivityManager cm =  (ConnectivityManager)activity.getSystemService(Context.CONNECTIVITY_SERVICE);
        NetworkInfo info=cm.getActiveNetworkInfo();
        if (info==null || !info.isConnectedOrConnecting()) return false; // return false if no network is active.
        try {
            // The active network is fetched a second time; if it has gone away by then, the
            // resulting NullPointerException is caught and false is returned.
            int iface = cm.getActiveNetworkInfo().getType();
            if(forceCell){
                if (iface == ConnectivityManager.TYPE_MOBILE) return true;
                if (iface == ConnectivityManager.TYPE_MOBILE_DUN) return true;
                if (iface == ConnectivityManager.TYPE_MOBILE_HIPRI) return true;
                if (iface == ConnectivityManager.TYPE_MOBILE_MMS) return true;
                if (iface == ConnectivityManager.TYPE_MOBILE_SUPL) return true;
            } else {
                if (iface == ConnectivityManager.TYPE_MOBILE) return true;
            }
        } catch (NullPointerException e) {
        }
        return false;
    }


    /**
     * Accepts every mobile variant listed in isNetworkTypeConnected.
     */
    public static boolean isMobileConnected(Context activity) {
        return isNetworkTypeConnected(activity, true);
    }

    /**
     * True only when the default network is connected or connecting and its type is ethernet.
     */
    public static boolean isEthernetConnected(Context activity) {
        if (activity == null) return false;
        ConnectivityManager cm =  (ConnectivityManager)activity.getSystemService(Context.CONNECTIVITY_SERVICE);
        NetworkInfo info=cm.getActiveNetworkInfo();
        if (info==null || !info.isConnectedOrConnecting()) return false; // return false if no network is active.
        try {
            int iface = cm.getActiveNetworkInfo().getType();
            if(iface == ConnectivityManager.TYPE_ETHERNET) return true;
        } catch (NullPointerException e) {
        }
        return false;
    }

    /**
     * True only when Wi-Fi is the default network; a Wi-Fi link that is up while another network
     * is the default gives false.
     */
    public static boolean isWifiConnected(Context activity) {
        if (activity == null) return false;
        ConnectivityManager cm =  (ConnectivityManager)activity.getSystemService(Context.CONNECTIVITY_SERVICE);
        NetworkInfo info=cm.getActiveNetworkInfo();
        if (info==null || !info.isConnectedOrConnecting()) return false; // return false if no network is active.
        try {
            int iface = cm.getActiveNetworkInfo().getType();
            if(iface == ConnectivityManager.TYPE_WIFI) return true;
        } catch (NullPointerException e) {
        }
        return false;
    }


    public static InetAddress getBroadcastAddress(Context context) {
        WifiManager wifi = (WifiManager) context.getSystemService(Context.WIFI_SERVICE);
        DhcpInfo dhcp = wifi.getDhcpInfo();
        if(dhcp == null) {
            AppLogger.logInfo("CommonUtils", "Could not get dhcp info");
            return null;
        }
        int broadcast = (dhcp.ipAddress & dhcp.netmask) | ~dhcp.netmask;
        if (broadcast == 0xffffffff){
            broadcast = 0xff000000 | (dhcp.ipAddress & 0xffffff);
        }
        // DhcpInfo integers are little-endian, so k=0 takes the lowest byte, which is the first
        // octet.
        byte[] quads = new byte[4];
        for (int k = 0; k < 4; k++)
            quads[k] = (byte) ((broadcast >> k * 8) & 0xFF);
        try {
            return InetAddress.getByAddress(quads);
        } catch (UnknownHostException e) {
            e.printStackTrace();
        }
        return null;
    }

    /**
     * From API 20 (KITKAT_WATCH) on, any display in state ON or UNKNOWN counts as on, so a second
     * attached display can make this true. Earlier versions ask PowerManager.isScreenOn. A null
     * context gives false.
     */
    public static boolean isScreenOn(Context activity) {
        if (activity == null) return false;

        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.KITKAT_WATCH) {
            DisplayManager dm = (DisplayManager) activity.getSystemService(Context.DISPLAY_SERVICE);
            for (Display display : dm.getDisplays()) {
                if (display.getState() == Display.STATE_ON || display.getState() == Display.STATE_UNKNOWN)
                    return true;
            }
            return false;
        } else {
            @SuppressWarnings("deprecation")
            PowerManager pm = (PowerManager) activity.getSystemService(Context.POWER_SERVICE);
            @SuppressWarnings("deprecation")
            boolean screenOn = pm.isScreenOn();
            return screenOn;
        }
    }

    @SuppressLint("DefaultLocale")
    public static String getLocalIpAddress(Context activity) {
        if (activity == null) return "";
        ConnectivityManager cm =  (ConnectivityManager)activity.getSystemService(Context.CONNECTIVITY_SERVICE);
        NetworkInfo info=cm.getActiveNetworkInfo();
        if(info == null) return "";

        if(info.getType() == ConnectivityManager.TYPE_WIFI) {
            WifiManager wifiManager = (WifiManager)activity.getSystemService(Context.WIFI_SERVICE);
            int ipAddress = wifiManager.getConnectionInfo().getIpAddress();
            // The address is stored little-endian: lowest byte is the first octet
            return String.format("%d.%d.%d.%d",
                    ipAddress & 0xff, (ipAddress >> 8) & 0xff, (ipAddress >> 16) & 0xff, (ipAddress >> 24) & 0xff);
        } else if(info.getType() == ConnectivityManager.TYPE_ETHERNET) {
            try {
                // Interfaces are scanned in the order the platform lists them and the first match
                // wins, which need not be the interface of the default network.
                for (Enumeration<NetworkInterface> en = NetworkInterface.getNetworkInterfaces(); en.hasMoreElements();) {
                    NetworkInterface intf = en.nextElement();
                    for (Enumeration<InetAddress> enumIpAddr = intf.getInetAddresses(); enumIpAddr.hasMoreElements();) {
                        InetAddress inetAddress = enumIpAddr.nextElement();
                        if(!inetAddress.isLoopbackAddress() && inetAddress instanceof Inet4Address) {
                            return inetAddress.getHostAddress();
                        }
                    }
                }
            } catch (SocketException e) {
                e.printStackTrace();
            }

        } else if(info.getType() == ConnectivityManager.TYPE_MOBILE) {
            try {
                for (Enumeration<NetworkInterface> networkInterfaces = NetworkInterface.getNetworkInterfaces(); networkInterfaces.hasMoreElements();) {
                    NetworkInterface networkInterface = networkInterfaces.nextElement();
                    for (Enumeration<InetAddress> enumIpAddr = networkInterface.getInetAddresses(); enumIpAddr.hasMoreElements();) {
                        InetAddress inetAddress = enumIpAddr.nextElement();
                        // Unlike the ethernet branch, this branch has no IPv4 filter, so the
                        // result can be an IPv6 or link-local address.
                        if (!inetAddress.isLoopbackAddress()) {
                            return inetAddress.getHostAddress().toString();
                        }
                    }
                }
            } catch (SocketException ex) {
                AppLogger.logWarning("CommonUtils", "getLocalIpAddress's SocketException: " + ex.toString());
            }
        }
        return "";
    }

    /**
     * Same as File.exists; a null path makes the File constructor throw a NullPointerException.
     */
    public static boolean fileExists(String path){
        if (new File(path).exists() == false ) return false;
        return true;
    }


    /**
     * Splits msg into consecutive pieces of chunk_size characters, with a shorter last piece. For
     * example, 10 characters with size 4 give pieces of 4, 4 and 2. Null or empty input gives one
     * empty string, and a message no longer than chunk_size comes back whole. chunk_size must be
     * positive once the message is longer, because it is used as a divisor.
     */
    public static String[] splitIntoChunks(String msg, int chunk_size){
        if(msg==null || msg.equals("")){
            return (new String[]{""});
        }
        Integer length = msg.length();
        if(length <= chunk_size){
            return (new String[]{msg});
        }
        // Ceiling division: 10 / 4 is 2 with remainder 2, so one extra chunk makes 3.
        Integer chunkCount = length % chunk_size > 0 ? (length / chunk_size)+1 : (length / chunk_size);
        List<String> strs = new ArrayList<String>(chunkCount);
        int beginIndex = 0;
        int endIndex = chunk_size;

        for(int i = 0; i < chunkCount; i++){
            // Only the last chunk's end needs clamping to the string length.
            if(endIndex > length){
                endIndex = length;
            }
            strs.add(msg.substring(beginIndex, endIndex));
            beginIndex = endIndex;
            endIndex = endIndex + chunk_size;
        }
        return strs.toArray(new String[0]);
    }


    /**
     * Returns the current Wi-Fi network's name with double quotes removed. Gives "" when the
     * context or WifiManager is missing, Wi-Fi is disabled, there is no connection info, or no
     * name is found.
     */
    public static String getWifiSsid(Context context) {
        String ssid = "";
        if(context == null) return "";
        WifiManager wm=(WifiManager)context.getSystemService(Context.WIFI_SERVICE);
        if (wm == null) return "";
        if (wm.isWifiEnabled()) {
            WifiInfo wi=wm.getConnectionInfo();
            if(wi == null) return "";
            ssid=wi.getSSID();
            // On Android O and later, an empty SSID is looked up again, first in the active
            // network's extra info and then among configured networks.
            if (ssid == null || ssid.equals("")){
                if(!(Build.VERSION.SDK_INT < Build.VERSION_CODES.O)) {
                    ConnectivityManager cm = (ConnectivityManager) context.getApplicationContext().getSystemService(Context.CONNECTIVITY_SERVICE);
                    if(cm != null) {
                        NetworkInfo activeInfo = cm.getActiveNetworkInfo();
                        if (activeInfo != null && activeInfo.isConnected()) {
                            ssid = activeInfo.getExtraInfo();
                        }
                    }
                    if (ssid == null || ssid.equals("")) {
                        int pnid = wi.getNetworkId();
                        // The configured entry is matched by the current connection's networkId,
                        // and its SSID goes through the same quote removal below.
                        List<WifiConfiguration> list = wm.getConfiguredNetworks();
                        for (WifiConfiguration config : list) {
                            if (config == null) continue;
                            if (config.networkId == pnid) {
                                ssid = config.SSID;
                                break;
                            }
                        }
                    }
                }
            }
            if (ssid == null || ssid.equals("")){
                ssid = "";
            } else {
                // Removes every double quote, not only the outer pair, so "Home" becomes Home.
                ssid = ssid.replace("\"", "");
            }
        }
        return ssid;
    }


    /**
     * Collects cell identities as strings: MCC-MNC-LAC-CID for GSM and WCDMA, MCC-MNC-TAC-CI for
     * LTE, and cdma-SID-NID-BSID for CDMA. The legacy CellLocation entry goes in first, followed
     * by each registered cell from getAllCellInfo whose string is not yet present. A
     * SecurityException while reading the network type returns an empty list, while other
     * permission failures only skip their own source.
     */
    @SuppressLint("NewApi")
    public static ArrayList<String> getCellIds(Context context)
    {
        ArrayList<String> cellIDs = new ArrayList<String>();
        cellIDs.clear();
        if(context == null) return cellIDs;
        String net_map;

        final TelephonyManager phone = (TelephonyManager) context.getSystemService(Context.TELEPHONY_SERVICE);
        List<CellInfo> cellInfos = null;
        int type;
        CellLocation old_loc;
        net_map = "";

        try {
            type = phone.getNetworkType();
            old_loc = null;
        } catch (SecurityException e) {
            e.printStackTrace();
            return cellIDs;
        }
        try {
            old_loc = phone.getCellLocation();
        } catch (SecurityException e) {
            e.printStackTrace();
        }
        if(old_loc != null) {
            // The switch matches raw network-type numbers; unlisted types such as LTE add nothing
            // here and depend on getAllCellInfo below.
            switch (type) {
                case 0: //TelephonyManager.NETWORK_TYPE_UNKNOWN
                    break;

                case 1: //GPRS
                case 2: //EDGE
                case 3: //UMTS
                case 8: //HSDPA
                    try {
                        GsmCellLocation gsm_loc = (GsmCellLocation) old_loc;
                        // The operator string starts with a three-char MCC. The remaining
                        // chars are taken as MNC.
                        String mcc = phone.getNetworkOperator().substring(0, 3);
                        // Operator 310260 with LAC 1234 and CID 5678 gives 310-260-1234-5678.
                        String mnc = phone.getNetworkOperator().substring(3);
                        int lac = gsm_loc.getLac();
                        int cid = gsm_loc.getCid();
                        net_map = mcc+"-"+mnc+"-"+Integer.toString(lac)+"-"+Integer.toString(cid);
                        cellIDs.add(net_map);
                    } catch (StringIndexOutOfBoundsException e) {
                        // operator code too short, skip this cell
                    }
                    break;
                case 4: //TelephonyManager.NETWORK_TYPE_CDMA
                case 5: //TelephonyManager.NETWORK_TYPE_EVDO_0
                case 6: //TelephonyManager.NETWORK_TYPE_EVDO_A
                case 7: //TelephonyManager.NETWORK_TYPE_1xRTT
                    // Reads the location from the manager again and treats it as CDMA. System 4,
                    // network 1 and base station 250 give cdma-4-1-250.
                    CdmaCellLocation cell_loc = (CdmaCellLocation) phone.getCellLocation();

                    int systemId = cell_loc.getSystemId();
                    int networkId = cell_loc.getNetworkId();
                    int baseStationId = cell_loc.getBaseStationId();

                    net_map = "cdma-"+Integer.toString(systemId)+"-"+Integer.toString(networkId)+"-"+Integer.toString(baseStationId);
                    cellIDs.add(net_map);
                    break;
            }
        }

        try {
            // getAllCellInfo can return null or throw without location permission; either way only
            // the legacy entry, if any, remains.
            cellInfos = phone.getAllCellInfo();
        } catch (SecurityException e) {
            e.printStackTrace();
        }
        if (cellInfos != null && ! cellInfos.isEmpty()) {
            for (CellInfo cell : cellInfos) {
                if (cell instanceof CellInfoWcdma) {
                    // Only registered cells are taken; other visible cells are skipped.
                    if (!((CellInfoWcdma) cell).isRegistered()) continue;
                    CellInfoWcdma cellInf = (CellInfoWcdma) cell;

                    net_map = Integer.toString(cellInf.getCellIdentity().getMcc())+"-"+Integer.toString(cellInf.getCellIdentity().getMnc())+"-"+Integer.toString(cellInf.getCellIdentity().getLac())+"-"+Integer.toString(cellInf.getCellIdentity().getCid());
                    // The linear contains check stops a cell that both sources report from
                    // appearing twice.
                    if(cellIDs.contains(net_map)) continue;
                    cellIDs.add(net_map);
                } else if (cell instanceof CellInfoGsm) {
                    if (!((CellInfoGsm) cell).isRegistered()) continue;
                    CellInfoGsm cellInf = (CellInfoGsm) cell;

                    net_map = Integer.toString(cellInf.getCellIdentity().getMcc())+"-"+Integer.toString(cellInf.getCellIdentity().getMnc())+"-"+Integer.toString(cellInf.getCellIdentity().getLac())+"-"+Integer.toString(cellInf.getCellIdentity().getCid());
                    if(cellIDs.contains(net_map)) continue;
                    cellIDs.add(net_map);
                } else if (cell instanceof CellInfoCdma) {
                    if (!((CellInfoCdma) cell).isRegistered()) continue;
                    CellInfoCdma cellInf = (CellInfoCdma) cell;

                    net_map = "cdma-"+Integer.toString(cellInf.getCellIdentity().getSystemId())+"-"+Integer.toString(cellInf.getCellIdentity().getNetworkId())+"-"+Integer.toString(cellInf.getCellIdentity().getBasestationId());
                    if(cellIDs.contains(net_map)) continue;
                    cellIDs.add(net_map);
                } else if (cell instanceof CellInfoLte) {
                    if (!((CellInfoLte) cell).isRegistered()) continue;
                    CellInfoLte cellInf = (CellInfoLte) cell;

                    // LTE puts its tracking area code and cell identity in the places where the
                    // other formats hold LAC and CID.
                    net_map = Integer.toString(cellInf.getCellIdentity().getMcc())+"-"+Integer.toString(cellInf.getCellIdentity().getMnc())+"-"+Integer.toString(cellInf.getCellIdentity().getTac())+"-"+Integer.toString(cellInf.getCellIdentity().getCi());
                    if(cellIDs.contains(net_map)) continue;
                    cellIDs.add(net_map);
                }
            }
        }
        return cellIDs;
    }

}
