/*
 * Makes sure a uidlist.uid file exists in the app's cache directory and hands it to native UID
 * routines. isExistCreat drives the flow: getFilePath picks the external or internal cache,
 * getFilename builds the file path and creates the folder, and CreateFile makes the file when it
 * is absent. The native HiCheckFileData and HiFirstWriteData then work on that file.
 */
package com.velrevia.getuid;

import android.content.Context;
import android.os.Environment;

import com.velrevia.base.HiLog;

import java.io.File;
import java.io.IOException;

public class HiUID {
	public static native String HiFindUidPush(String str,int stype);
	public static native int HiGetUidList(String fname,String uid);
	public static native int HiFirstWriteData(String fname,int length);
	public static native int HiCheckFileData(String fname);
	public static native String HiFindUidP2P(String fname, int[] stype);
	public static native String HiFindUid_2M(String fname, int[] fid,int stype);
	public static native int Test();
	public static native String HiFindUidEXT_2M(String fname, int[] fid, int fcur, int stype);

	
		
     public static String getFilePath(Context context) {
    	 if(context==null)	return null;
        String cachePath = null;
        // External cache is chosen when storage is mounted or not removable. If
        // getExternalCacheDir() returns null, the method returns null and does not fall back to
        // the internal cache.
        if (Environment.MEDIA_MOUNTED.equals(Environment.getExternalStorageState()) || !Environment.isExternalStorageRemovable()) {
        	if (context!=null && context.getExternalCacheDir()!=null) {
        		cachePath = context.getExternalCacheDir().getAbsolutePath();
			}
        } else {
			cachePath = context.getCacheDir().getAbsolutePath();
        }
        return cachePath;
    }
     
	public static String getFilename(Context context,String pathName){
        String Forepath = getFilePath(context);
        if(Forepath == null) return null;
    	if(pathName == null) return null;

        File file = new File(Forepath);
        if (!file.exists()) {// 判断文件夹是否存在
        	file.mkdirs(); }// 创建文件夹
               HiLog.e(pathName, 1, 0);
               // The name is appended to the caller's pathName. isExistCreat passes the cache path
               // as pathName, which gives <cache dir>/uidlist.uid.
               pathName = pathName + "/" + "uidlist.uid";
             return pathName;

    }
	
	public static boolean exists(String pathName){  
        //检查文件是否存在  
		File   f=new   File(pathName);   
        return f.exists(); 
         
    }

	
	/**
	 * Returns 1 when the file already exists or was just created, and -1 when createNewFile throws
	 * IOException.
	 */
	public static int CreateFile(String pathName){
		int result = -1;
		File file = new File(pathName);
		if(!file.exists()){
			HiLog.e("", 1, 0);
			try {
				file.createNewFile();
				HiLog.e("", 1, 0);
				result = 1;
				
			} catch (IOException e) {
				result = -1;
				e.printStackTrace();
			}
			
		}else{
			result = 1;
		}
		
		return result;
	}
	
	
		
	public static void isExistCreat(Context context)
	{
		String uidpath = getFilePath(context);
		String uidFile = getFilename(context,uidpath);
		HiLog.e(uidFile, 1, 0);
		if(uidFile == null){
			return;
		}
			if(HiUID.exists(uidFile)){
				HiLog.e("", 1, 0);
					int CheckState = HiUID.HiCheckFileData(uidFile);
						HiLog.e("HiCheckFileData::"+CheckState, 1, 0);
						// Only a check result of -2 leads to CreateFile; any other result leaves
						// the existing file as it is.
						if(CheckState == -2){
							HiUID.CreateFile(uidFile);
						}
			}else{
				HiUID.CreateFile(uidFile);
				
			}
			// Reached on every path that produced a file name, whether the file was found or just
			// created.
			HiUID.HiFirstWriteData(uidFile,1);
		
		}
			
}
