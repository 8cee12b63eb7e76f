/*
 * Sets a device's image on an ImageView. A record whose index falls within the 36 built-in
 * drawables gets that resource; any other index first tries a PNG from the app's private file
 * storage and falls back to the first drawable. Decoded PNGs are kept in a map keyed by file name,
 * and each view gets its own copy of the cached bitmap, so clearCache can recycle the cached
 * originals without recycling what a view shows.
 */
package com.box.satrizon.iotshomeplus.widget;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.widget.ImageView;

import com.box.satrizon.iotshomeplus.R;

import app.device.DeviceRecord;
import app.util.AppLogger;

import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.util.HashMap;
import java.util.Map;

public class DeviceIconLoader {
    /**
     * Indexed by the record's count field: index 0 is img_select_icon01, and index 35, the last
     * valid one, is img_select_icon36.
     */
    public static final int iconResIds[] = new int[]{
            R.drawable.img_select_icon01,R.drawable.img_select_icon02,R.drawable.img_select_icon03,R.drawable.img_select_icon04,R.drawable.img_select_icon05,R.drawable.img_select_icon06,
            R.drawable.img_select_icon07,R.drawable.img_select_icon08,R.drawable.img_select_icon09,R.drawable.img_select_icon10,R.drawable.img_select_icon11,R.drawable.img_select_icon12,
            R.drawable.img_select_icon13,R.drawable.img_select_icon14,R.drawable.img_select_icon15,R.drawable.img_select_icon16,R.drawable.img_select_icon17,R.drawable.img_select_icon18,
            R.drawable.img_select_icon19,R.drawable.img_select_icon20,R.drawable.img_select_icon21,R.drawable.img_select_icon22,R.drawable.img_select_icon23,R.drawable.img_select_icon24,
            R.drawable.img_select_icon25,R.drawable.img_select_icon26,R.drawable.img_select_icon27,R.drawable.img_select_icon28,R.drawable.img_select_icon29,R.drawable.img_select_icon30,
            R.drawable.img_select_icon31,R.drawable.img_select_icon32,R.drawable.img_select_icon33,R.drawable.img_select_icon34,R.drawable.img_select_icon35,R.drawable.img_select_icon36};

    /**
     * Holds the originals decoded by loadPictureWithSuffix; views only ever receive copies of
     * these entries.
     */
    HashMap<String, Bitmap> bitmapCache = null;
	private Bitmap cachedBitmap = null;
	public DeviceIconLoader() {
        bitmapCache = new HashMap<String, Bitmap>();
        cachedBitmap = null;
	}

    /**
     * Recycles every cached bitmap before emptying the map, so any picture asked for afterwards is
     * decoded again from its file.
     */
    public void clearCache() {
        if (!bitmapCache.isEmpty()) {
            for (Map.Entry<String, Bitmap> entry : bitmapCache.entrySet()) {
                Bitmap bmp = entry.getValue();
                if (bmp != null && !bmp.isRecycled()) {
                    bmp.recycle();
                }
            }
            bitmapCache.clear();
        }
    }

    public void loadIcon(Context context, ImageView image, DeviceRecord dvr) {
        loadIconWithSuffix(context, image, dvr, "");
    }


	public void loadIconWithSuffix(Context context, ImageView image, DeviceRecord dvr, String suffix) {
		int imageRes = 0;
		if(context == null || image == null || dvr == null){
			return; 
		}

        int iconIndex = dvr.count;

		// indexes outside the built-in icons fall back to a stored picture
		if (iconIndex < 0 || iconIndex >= iconResIds.length) {
			if (loadPictureWithSuffix(context,image,dvr,suffix)) {
				return;
			} else {
				// Example: with count 40 and no picture file that loads, the view shows index 0,
				// the first built-in icon.
				iconIndex = 0;
			}
		}

		imageRes = iconResIds[iconIndex];
		image.setImageResource(imageRes);		
	}

	public void releaseBitmap(){
		if(cachedBitmap != null){
			if(!cachedBitmap.isRecycled()){
				cachedBitmap.recycle();
				cachedBitmap = null;
			}
			System.gc();
		}	
	}


	public boolean loadPicture(Context context, ImageView view, DeviceRecord dvr) {
        return loadPictureWithSuffix(context, view, dvr, "");
    }

    /**
     * dvr must be non-null. With macAddress 1234, deviceTypeCode 5 and suffix "_s", the file read is
     * "pic_for_device_1234-5_s.png".
     */
    public boolean loadPictureWithSuffix(Context context, ImageView view, DeviceRecord dvr, String suffix) {
        if(view == null){
			return false;
		}
		
		String picFileName = "pic_for_device_"+Long.toString(dvr.macAddress)+
                            "-"+Short.toString(dvr.deviceTypeCode)+suffix+".png";

        // A hit skips the file read, and the view still gets a fresh copy so the cached original
        // stays owned by the map.
        Bitmap cache = bitmapCache.get(picFileName);
        if (cache != null) {
            if (!cache.isRecycled()) {
                view.setImageBitmap(cache.copy(cache.getConfig(), true));
                return true;
            } else {
                // A recycled entry cannot be drawn, so it is dropped and the file is decoded again
                // below.
                bitmapCache.remove(picFileName);
                System.gc();
            }
        }

        FileInputStream picFileInput = null;
        try {
            // openFileInput reads from the app's private files directory; a missing file lands in
            // the FileNotFoundException branch and the method returns false.
            picFileInput = context.openFileInput(picFileName);


    		// decodeStream returns null for data it cannot decode; the copy call then throws
    		// NullPointerException, which is caught below, so the method returns false and nothing
    		// is cached.
    		Bitmap loadedBitmap = BitmapFactory.decodeStream(picFileInput, null,  null);
    		view.setScaleType(ImageView.ScaleType.FIT_XY);
    		view.setImageBitmap(loadedBitmap.copy(loadedBitmap.getConfig(), true));
            picFileInput.close();
            // The original is cached only after the view has been set, under the same name used
            // for the lookup.
            bitmapCache.put(picFileName, loadedBitmap);
    		return true;
		}catch (FileNotFoundException e1) {
			AppLogger.logInfo("IconImageRef", "Picture File Not Exist");
		}catch (IOException e2) {
            e2.printStackTrace();
        }catch (NullPointerException e3) {
            e3.printStackTrace();
        }finally {
            // Covers the exception paths, where the stream was left open.
            if (picFileInput != null) {
                try {
                    picFileInput.close();
                } catch (IOException e4) {
                    e4.printStackTrace();
                }
            }
        }

        return false;
	}
}
