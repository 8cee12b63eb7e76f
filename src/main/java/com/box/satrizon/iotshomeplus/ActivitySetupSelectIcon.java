/*
 * Lets the user pick a device icon from a grid of 36 built-in drawables, or supply a picture from
 * the camera or an image picker. A grid tap returns its position as "POS" with RESULT_OK. Camera
 * and picker results arrive in onActivityResult, which stores the returned intent in pickedIntent
 * and starts a worker thread. The worker copies the image into the private file "_temp.png", works
 * out its rotation, and writes a scaled, rotated PNG named after the MAC, device type and suffix.
 * The worker then sends message 0 or 1 to resultHandler, and message 0 finishes with POS 0xff.
 * While resumed, the screen holds a NetClient connection when kind is nonzero and a registered
 * Receive_Foreground when needReceive is set.
 */
package com.box.satrizon.iotshomeplus;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.content.ContentValues;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.res.Configuration;
import android.database.Cursor;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Matrix;
import android.media.ExifInterface;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.provider.MediaStore;
import android.view.View;
import android.widget.AdapterView;
import android.widget.GridView;
import android.widget.ImageView;
import android.widget.SimpleAdapter;
import android.widget.Toast;

import com.box.satrizon.iotshomeplus.widget.Receive_Foreground;
import com.box.satrizon.iotshomeplus.widget.DialogHelper;
import com.box.satrizon.netservice.GuardedConnection;

import app.device.NetClient;
import core.base.app.util.PathResolver;
import app.util.AppLogger;

import java.io.Closeable;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class ActivitySetupSelectIcon extends Activity
{
	/**
	 * Array order defines the grid: the position a tap reports as POS is the index into this
	 * array.
	 */
	private static final int[] iconResIds = {
		R.drawable.img_select_icon01,R.drawable.img_select_icon02,R.drawable.img_select_icon03
		,R.drawable.img_select_icon04,R.drawable.img_select_icon05,R.drawable.img_select_icon06
		,R.drawable.img_select_icon07,R.drawable.img_select_icon08,R.drawable.img_select_icon09
		,R.drawable.img_select_icon10,R.drawable.img_select_icon11,R.drawable.img_select_icon12
		,R.drawable.img_select_icon13,R.drawable.img_select_icon14,R.drawable.img_select_icon15
		,R.drawable.img_select_icon16,R.drawable.img_select_icon17,R.drawable.img_select_icon18
		,R.drawable.img_select_icon19,R.drawable.img_select_icon20,R.drawable.img_select_icon21
		,R.drawable.img_select_icon22,R.drawable.img_select_icon23,R.drawable.img_select_icon24
		,R.drawable.img_select_icon25,R.drawable.img_select_icon26,R.drawable.img_select_icon27
		,R.drawable.img_select_icon28,R.drawable.img_select_icon29,R.drawable.img_select_icon30
		,R.drawable.img_select_icon31,R.drawable.img_select_icon32,R.drawable.img_select_icon33
		,R.drawable.img_select_icon34,R.drawable.img_select_icon35,R.drawable.img_select_icon36
	};
	
	ImageView cameraButton;
	ImageView fileButton;
	/**
	 * deviceType, macAddress and suffixName come from the launching intent and only serve to build
	 * the output file name.
	 */
	private short deviceType;
	private long macAddress;
	private String suffixName;
	
	private int lastOrientation = -1;
	/**
	 * Set in onCreate from Build.MANUFACTURER; it decides whether the camera writes to a
	 * MediaStore row and which branch saveCameraImageTask takes.
	 */
	private boolean isSamsung;
	private boolean needReceive;
	/**
	 * Set only on the Samsung camera path; read later by getCameraImagePath and
	 * saveCameraImageTask.
	 */
	private Uri cameraImageUri;
	/**
	 * Written on the UI thread in onActivityResult and read by whichever worker thread is then
	 * started.
	 */
	private Intent pickedIntent;
	/**
	 * Each thread reference lets onActivityResult skip starting a second worker of the same kind
	 * while one is still alive.
	 */
	private Thread saveCameraThread;
	private Thread copyFileThread;
	private DialogHelper loadingDialog;
	GuardedConnection.SessionData node;
	/**
	 * A nonzero value makes onResume connect and onPause disconnect NetClient.
	 */
	private int kind;
	private Receive_Foreground receiveForeground;
	AdapterView.OnItemClickListener itemClickListener = new AdapterView.OnItemClickListener()
	{
		public void onItemClick(AdapterView<?> parent, View view, int position, long id)
		{
			// The position is returned unchanged, so the caller maps it back through the same icon
			// order.
			Intent i = new Intent();
			Bundle bundle = new Bundle();
			bundle.putInt("POS", position);
			i.putExtras(bundle);
			setResult(Activity.RESULT_OK, i);
			finish();
		}
	};
	
	View.OnClickListener buttonClickListener = new View.OnClickListener()
	{
		public void onClick(View v)
		{
			Intent i;
			switch(v.getId())
			{
			case R.id.imgBack_setup_select_icon:
				setResult(Activity.RESULT_CANCELED);
				finish();
				break;
			case R.id.imgCamera_setup_select_icon:
				i = new Intent(MediaStore.ACTION_IMAGE_CAPTURE);
				// On Samsung, an empty MediaStore row is inserted first and its URI is passed as
				// EXTRA_OUTPUT, so the full photo is stored there. Elsewhere no output is given,
				// and the camera returns a small bitmap in the "data" extra.
				if(isSamsung)
				{
					ContentValues values = new ContentValues();
					values.put(MediaStore.Images.Media.TITLE, "camera-new-pic.jpg");
					values.put(MediaStore.Images.Media.DESCRIPTION, "Image capture by camera");
					cameraImageUri = getContentResolver().insert(MediaStore.Images.Media.EXTERNAL_CONTENT_URI, values);
					i.putExtra(MediaStore.EXTRA_OUTPUT, cameraImageUri);
					i.putExtra(MediaStore.EXTRA_VIDEO_QUALITY, 1);
				}
				// Request codes 166 (camera) and 167 (picker) are matched in onActivityResult.
				startActivityForResult(i, 166);
				break;
			case R.id.imgFile_setup_select_icon:
				i = new Intent(Intent.ACTION_GET_CONTENT, null);
				i.setType("image/*");
				if(isSamsung)
					i.putExtra("return-data", true);
				startActivityForResult(i, 167);
				break;
			default:
				break;
			}
			
		}
	};
	
	/**
	 * Reads the MediaStore ORIENTATION column for the URI and returns -1 unless exactly one row
	 * comes back.
	 */
	private int getImageOrientation(Context context, Uri imageUri)
	{
		Cursor cursor = context.getContentResolver().query(imageUri, new String[]
		{
			MediaStore.Images.ImageColumns.ORIENTATION
		}, null, null, null);
		
		if (cursor.getCount() != 1)
		{
			cursor.close();
			return -1;
		}
		
		cursor.moveToFirst();
		int orientation = cursor.getInt(0);
		cursor.close();
		return orientation;
	}
	
	/**
	 * Maps the EXIF orientation tag to clockwise degrees, for example ORIENTATION_ROTATE_270 to
	 * 270. Flipped or unknown tags, and an unreadable file, give 0.
	 */
	private int getExifRotation(String path)
	{
		int rotate = 0;
		
		try
		{
			ExifInterface exif = new ExifInterface(path);
			int orientation = exif.getAttributeInt(ExifInterface.TAG_ORIENTATION, ExifInterface.ORIENTATION_NORMAL);
			switch (orientation)
			{
			case ExifInterface.ORIENTATION_ROTATE_90:
				rotate = 90;
				break;
			case ExifInterface.ORIENTATION_ROTATE_180:
				rotate = 180;
				break;
			case ExifInterface.ORIENTATION_ROTATE_270:
				rotate = 270;
			}
		}catch(IOException e){e.printStackTrace();}
		
		return rotate;
	}
	
	/**
	 * Accepts null, and is used in finally blocks on streams that the try may already have closed.
	 * Closing a Closeable a second time has no effect.
	 */
	private static void closeQuietly(Closeable c)
	{
		if (c == null)
			return;
		try
		{
			c.close();
		}catch (IOException e){e.printStackTrace();}
	}
	
	/**
	 * Handles a camera result in one of three ways. With no URI on a non-Samsung device, the
	 * returned thumbnail is compressed to PNG with rotation 0. On Samsung, the file behind
	 * cameraImageUri is read. Otherwise, the file behind the returned URI is read. Raw bytes go to
	 * _temp.png, and then saveRotatedScaledImage produces the final file.
	 */
	Runnable saveCameraImageTask = new Runnable()
	{
		public void run()
		{
			InputStream in = null;
			OutputStream out = null;
			boolean saved = false;
			try
			{
				// Mode 0 is MODE_PRIVATE, so an existing _temp.png is overwritten.
				FileOutputStream fos = openFileOutput("_temp.png", 0);
				out = fos;
				int orientation = 0;
				int result = 0;
				
				Uri uri = (pickedIntent != null) ? pickedIntent.getData() : null;
				
				if ((uri == null) && !isSamsung)	// Camera is taken
				{
					Bitmap b = (Bitmap) pickedIntent.getExtras().get("data");
					if (b != null)
					{
						// PNG is lossless, so the quality value 90 has no effect.
						b.compress(Bitmap.CompressFormat.PNG, 90, out);
						result = 1;
					}

					if ((b != null) && (!b.isRecycled()))
						b.recycle();
					orientation = 0;
				}
				else
				{
					String filePath;
					if(isSamsung)
					{
						filePath = getCameraImagePath();
						uri = cameraImageUri;
					}
					else
						filePath = getImagePathFromUri(uri);
					
					// An empty path means MediaStore gave no DATA value. In that case the bytes
					// are streamed through the content resolver, and the rotation comes from EXIF
					// when a file-system path (starting with "/") can be found, otherwise from the
					// MediaStore orientation column.
					if (filePath.equals(""))
					{
						in = getContentResolver().openInputStream(uri);
						
						String realPath;
						
						// From API 19 the path comes from PathResolver; below that, the URI's own
						// path is used.
						if(Build.VERSION.SDK_INT >= Build.VERSION_CODES.KITKAT)
						{
							realPath = PathResolver.getRealPath(getApplicationContext(), uri);
						}
						else
						{
							realPath = uri.getPath();
						}
						
						if(!realPath.equals("") && realPath.startsWith("/"))
							orientation = getExifRotation(realPath);
						else
							orientation = getImageOrientation(getApplicationContext(), uri);
					}
					else
					{
						in = new FileInputStream(filePath);
						orientation = getExifRotation(filePath);
					}
					
					// Copies in 8192-byte chunks until read returns -1, and only then marks the
					// copy as done.
					if ((in != null) && (out != null))
					{
						byte [] buffer = new byte [8192];
						int len;

						while ((len = in.read(buffer)) != -1)
							out.write(buffer, 0, len);
						result = 1;
					}
					in.close();
				}
				// Closing the output before the rescale matters, because saveRotatedScaledImage
				// reopens _temp.png for reading and must see the complete file.
				out.flush();
				out.close();
				if (result == 1)
				{
					// For example, MAC 5, device type 3 and an empty suffix give
					// "pic_for_device_5-3.png".
					String tempName = "pic_for_device_" + Long.toString(macAddress) + "-" + Short.toString(deviceType) + suffixName + ".png";
					saveRotatedScaledImage(ActivitySetupSelectIcon.this, "_temp.png", tempName, orientation);
					saved = true;
				}
				
			}catch (FileNotFoundException e){e.printStackTrace();
			}catch (IOException e){e.printStackTrace();}
			finally
			{
				closeQuietly(in);
				closeQuietly(out);
			}
			// Message 1 only dismisses the spinner, so the user stays on this screen and can try
			// again.
			if (!saved)
			{
				resultHandler.sendEmptyMessage(1);
				return;
			}
			
			resultHandler.sendEmptyMessage(0);
		}
	};
	
	/**
	 * Handles a picker result using the same path lookup, rotation choice and copy as the
	 * non-thumbnail camera branch. onActivityResult starts it only with a non-null intent.
	 */
	Runnable copyFileTask = new Runnable()
	{
		public void run()
		{
			String filePath;
			int result = 0;
			InputStream in = null;
			OutputStream out = null;
			int orientation = 0;
			
			if(pickedIntent == null)
				return;
			Uri uri = pickedIntent.getData();
			
			filePath = getImagePathFromUri(uri);			
			try
			{
				// With a null URI, in stays null, so _temp.png is created empty, result stays 0
				// and no icon file is written.
				if (uri != null)
				{
					if (filePath.equals(""))
					{
						in = getContentResolver().openInputStream(uri);
						
						String realPath;
						
						if(Build.VERSION.SDK_INT >= Build.VERSION_CODES.KITKAT)
						{
							realPath = PathResolver.getRealPath(getApplicationContext(), uri);
						}
						else
						{
							realPath = uri.getPath();
						}
						
						if(!realPath.equals("") && realPath.startsWith("/"))
							orientation = getExifRotation(realPath);
						else
							orientation = getImageOrientation(getApplicationContext(), uri);
					}
					else
					{
						in = new FileInputStream(filePath);
						orientation = getExifRotation(filePath);
					}
				}
				out = openFileOutput("_temp.png", 0);
				
				if ((in != null) && (out != null))
				{
					byte buffer[] = new byte[8192];
					
					int len;
					while ((len = in.read(buffer)) != -1)
					{
						out.write(buffer, 0, len);
					}
					result = 1;
				} 
				if (in != null)
					in.close();
				out.flush();
				out.close();
				if (result == 1)
				{
					String tempName = "pic_for_device_" + Long.toString(macAddress) + "-" + Short.toString(deviceType) + suffixName + ".png";
					saveRotatedScaledImage(ActivitySetupSelectIcon.this, "_temp.png", tempName, orientation);
				}
				
				// The result is set and the activity finished here, on the worker thread. The
				// message 0 sent afterwards also dismisses the spinner and sets the same result
				// again on the UI thread.
				Intent i = new Intent();
				Bundle bundle = new Bundle();
				bundle.putInt("POS", 0xff);
				i.putExtras(bundle);
				setResult(Activity.RESULT_OK, i);
				finish();
			}catch(FileNotFoundException e)
			{
				// Toasts must be shown from the UI thread
				runOnUiThread(new Runnable()
				{
					public void run()
					{
						Toast.makeText(getApplicationContext(), getString(R.string.dialog_content_fileNotExist), Toast.LENGTH_SHORT).show();
					}
				});
				e.printStackTrace();
				resultHandler.sendEmptyMessage(1);
				return;
			}catch (IOException e){e.printStackTrace();
				resultHandler.sendEmptyMessage(1);
				return;
			}
			finally
			{
				closeQuietly(in);
				closeQuietly(out);
			}
			
			resultHandler.sendEmptyMessage(0);
		}
	};
	
	@SuppressLint("HandlerLeak")
	Handler resultHandler = new Handler()
	{
		// Created on the UI thread, so dismissing the dialog and finishing happen there. Message
		// 0 reports a saved picture, and message 1 a failed one that keeps this screen open.
		public void handleMessage(Message msg)
		{
			if(msg.what == 1)
			{
				loadingDialog.dismissProgress();
				return;
			}
			// Message codes other than 0 and 1 are ignored.
			if(msg.what != 0)
				return;
			
			loadingDialog.dismissProgress();
			Intent i = new Intent();
			Bundle bundle = new Bundle();
			bundle.putInt("POS", 0xff);
			i.putExtras(bundle);
			setResult(Activity.RESULT_OK, i);
			finish();
		}
	};
	
	/**
	 * Decodes twice: first for bounds only, then at reduced size. The target is halved while both
	 * halves stay above 240. For example, 1000x800 becomes 500x400 with inSampleSize 2, and
	 * 2000x2000 becomes 250x250 with inSampleSize 4.
	 */
	private void saveRotatedScaledImage(Context context, String fromPngName, String toPngName, int orientation)
	{
		try
		{
			BitmapFactory.Options options = new BitmapFactory.Options();
			options.inJustDecodeBounds = true;
			FileInputStream fis = context.openFileInput(fromPngName);
			BitmapFactory.decodeStream(fis, null, options);
			int width = options.outWidth;
			int height = options.outHeight;
			int inSampleSize = 1;
			
			if ((width > 240) && (height > 240))
			{
				while (true)
				{
					if (((width / 2) > 240) && ((height / 2) > 240))
					{
						width /= 2;
						height /= 2;
						inSampleSize++;
					}
					else
						break;
				}
			}
			else
				inSampleSize = 0;
			
			fis.close();
			
			BitmapFactory.Options decodeOptions = new BitmapFactory.Options();
			decodeOptions.inSampleSize = inSampleSize;
			FileInputStream decodeInput = context.openFileInput(fromPngName);
			Bitmap b = BitmapFactory.decodeStream(decodeInput, null, decodeOptions);
			// The decoder rounds the sample size down to a power of two, so the decode can come
			// out larger than the target. createScaledBitmap brings it exactly to width x height:
			// for 2000x2000, it goes from a 500x500 decode to 250x250.
			Bitmap bitmap = Bitmap.createScaledBitmap(b, width, height, false);
			
			Matrix matrix = new Matrix();
			matrix.postRotate(orientation);
			// Rotating by 90 or 270 swaps the width and height of the saved image.
			Bitmap rotatedBitmap = Bitmap.createBitmap(bitmap, 0, 0, bitmap.getWidth(), bitmap.getHeight(), matrix, true);
			
			FileOutputStream fos = openFileOutput(toPngName, 0);
			rotatedBitmap.compress(Bitmap.CompressFormat.PNG, 0, fos);
			
			decodeInput.close();
			fos.flush();
			fos.close();
			// All three bitmaps are recycled once the PNG is written, to free their pixel memory
			// at once.
			if ((b != null) && (!b.isRecycled()))
				b.recycle();
			if ((bitmap != null) && (!bitmap.isRecycled()))
				bitmap.recycle();
			if ((rotatedBitmap != null) && (!rotatedBitmap.isRecycled()))
				rotatedBitmap.recycle();
		}catch (FileNotFoundException e1)
		{
			e1.printStackTrace();
		}catch (IOException e2){e2.printStackTrace();}
	}
	
	/**
	 * Reads the DATA column of the MediaStore row inserted for the Samsung camera shot. A missing
	 * row, null value or any exception yields "".
	 */
	public String getCameraImagePath()
	{
		String result = "";
		Cursor cursor = null;
		
		try
		{
			String[] proj = { MediaStore.Images.Media.DATA };
			cursor = getContentResolver().query(cameraImageUri, proj, null, null, null);
			
			int column_index = cursor.getColumnIndexOrThrow(MediaStore.Images.Media.DATA);
			if (cursor.moveToFirst())
				result = cursor.getString(column_index);
		}catch (Exception e)
		{
			e.printStackTrace();
		}
		finally
		{
			if (cursor != null)
				cursor.close();
		}
		
		return (result == null) ? "" : result;
	}

	/**
	 * Queries every column of the URI and returns DATA when present. It returns "" for a null URI,
	 * no rows, no DATA column or a null value.
	 */
	public String getImagePathFromUri(Uri uri)
	{
		String result = "";
		int column_index;
		if (uri == null)
			return "";
		
		Cursor cursor = getContentResolver().query(uri, null, null, null, null);
		if (cursor.moveToFirst())
		{
			column_index = cursor.getColumnIndex(MediaStore.Images.Media.DATA);
			if (column_index >= 0)
				result = cursor.getString(column_index);
		}
		cursor.close();
		
		return (result == null) ? "" : result;
	}
	
	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data)
	{
		super.onActivityResult(requestCode, resultCode, data);
		// Results other than RESULT_OK are ignored, so cancelling the camera or picker leaves the
		// grid showing.
		if(resultCode == RESULT_OK)
		{
			Thread t;
			switch(requestCode)
			{
			case 166:
				// The camera result is stored even when data is null. On Samsung, the photo is
				// located through cameraImageUri instead of this intent.
				pickedIntent = data;
				if((saveCameraThread == null) || (!saveCameraThread.isAlive()))
				{
					t = new Thread(saveCameraImageTask);
					saveCameraThread = t;
					t.start();
				}
				// The spinner is shown even when an already running worker is reused. That
				// worker's message is what dismisses it.
				loadingDialog.showSpinner();
				break;
			case 167:
				if(data != null)
				{
					pickedIntent = data;
					if((copyFileThread == null) || (!copyFileThread.isAlive()))
					{
						t = new Thread(copyFileTask);
						copyFileThread = t;
						t.start();
					}
					loadingDialog.showSpinner();
				}
				break;
			}
		}
	}
	
	@Override
	public void onBackPressed()
	{
		super.onBackPressed();
		setResult(Activity.RESULT_CANCELED);
		finish();
	}
	
	@Override
	public void onConfigurationChanged(Configuration newConfig)
	{
		// Records the new orientation in lastOrientation.
		super.onConfigurationChanged(newConfig);
		if(lastOrientation != newConfig.orientation)
		{
			lastOrientation = newConfig.orientation;
		}
	}
	
	DialogInterface.OnClickListener dialogClickListener = new DialogInterface.OnClickListener()
	{
		@Override
		public void onClick(DialogInterface dialog, int which)
		{
			// This is the loading dialog's negative button, which returns result code -77 to the
			// caller.
			setResult(-77);
			finish();
		}
	};
	
	@Override
	protected void onCreate(Bundle savedInstanceState)
	{
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_setup_select_icon);
		AppLogger.logInfo("ActivitySetupSelectIcon", "onCreate");
		// The manufacturer check is case-insensitive.
		if(Build.MANUFACTURER.equalsIgnoreCase("samsung"))
			isSamsung = true;
		else
			isSamsung = false;
		// Extras read: NODE and KIND feed the NetClient connection, MAC, DEVICE_TYPE and
		// SUFFIXNAME name the output file, and NEEDRECEIVE enables the foreground receiver. A
		// missing SUFFIXNAME becomes "".
		node = (GuardedConnection.SessionData) getIntent().getSerializableExtra("NODE");
		kind = getIntent().getIntExtra("KIND", 0);
		macAddress = getIntent().getLongExtra("MAC", 0);
		deviceType = getIntent().getShortExtra("DEVICE_TYPE", (short)0);
		needReceive = getIntent().getBooleanExtra("NEEDRECEIVE", false);
		suffixName = getIntent().getStringExtra("SUFFIXNAME");
		if(suffixName == null)
			suffixName = "";
		
		ImageView back = (ImageView)findViewById(R.id.imgBack_setup_select_icon);
		cameraButton = (ImageView)findViewById(R.id.imgCamera_setup_select_icon);
		fileButton = (ImageView)findViewById(R.id.imgFile_setup_select_icon);
		GridView gv = (GridView)findViewById(R.id.gridIcon_setup_select_icon);
		
		List<Map<String, Integer>> dataList = new ArrayList<Map<String, Integer>>();
		for(int i = 0; i < iconResIds.length; i++)
		{
			Map<String, Integer> map = new HashMap<String, Integer>();
			map.put("image", iconResIds[i]);
			dataList.add(map);
		}
		
		// Each map's "image" value is bound to imgItem_gridv in item_gridview, one cell per
		// drawable.
		SimpleAdapter saImgItems = new SimpleAdapter(
			this, 
			dataList,
			R.layout.item_gridview,
			new String[] {"image"},
			new int[] {R.id.imgItem_gridv}
		);
		
		gv.setAdapter(saImgItems);
		
		back.setClickable(true);
		back.setOnClickListener(buttonClickListener);
		cameraButton.setOnClickListener(buttonClickListener);
		fileButton.setOnClickListener(buttonClickListener);
		gv.setOnItemClickListener(itemClickListener);
		
		loadingDialog = new DialogHelper(ActivitySetupSelectIcon.this);
		loadingDialog.setNegativeListener(dialogClickListener);
		if(needReceive)
			receiveForeground = new Receive_Foreground(this);
	}
	
	@Override
	protected void onPause()
	{
		super.onPause();
		AppLogger.logInfo("ActivitySetupSelectIcon", "onPause");
		// Mirrors onResume: the connection and receiver are released when the screen leaves the
		// foreground.
		if(kind != 0)
		{
			NetClient.getInstance().disconnect();
		}
		if(needReceive)
		{
			if(receiveForeground != null)
				receiveForeground.unregister();
		}
	}
	
	@Override
	protected void onResume()
	{
		super.onResume();
		if(needReceive)
		{
			// receiveForeground is created in onCreate only when needReceive is set, so the same
			// flag guards this call.
			receiveForeground.register();
		}
		if(kind != 0)
		{
			NetClient.getInstance().connect(getApplicationContext(), node, kind, null, null);
		}
	}
	
	@Override
	protected void onStart()
	{
		super.onStart();
	}
}
