/*
 * Shows a live camera preview, decodes its frames with ZXing one at a time, and returns a checked
 * scan to the caller through setResult. The camera waits for the preview surface: onResume or the
 * surface callback calls initCamera, which opens the CameraManager and creates a DecodeHandler.
 * The handler loops on the main thread. A frame request comes back as message 3210. decodeFrame
 * answers with 3211 on success or 3212 on failure, and 3212 asks for the next frame at once. On
 * 3211, handleDecode checks the text against the USE_TYPE mode and either finishes with a result
 * or posts a delayed 3213 to resume scanning. onPause quits the handler and closes the camera
 * driver.
 */
package com.box.satrizon.iotshomeplus;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.content.Intent;
import android.content.res.Configuration;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.view.SurfaceHolder;
import android.view.SurfaceView;
import android.view.WindowManager;
import android.widget.Toast;

import com.google.zxing.BarcodeFormat;
import com.google.zxing.BinaryBitmap;
import com.google.zxing.DecodeHintType;
import com.google.zxing.MultiFormatReader;
import com.google.zxing.PlanarYUVLuminanceSource;
import com.google.zxing.ReaderException;
import com.google.zxing.Result;
import com.google.zxing.ResultPoint;
import com.google.zxing.client.android.DecodeFormatManager;
import com.google.zxing.client.android.ViewfinderResultPointCallback;
import com.google.zxing.client.android.ViewfinderView;
import com.google.zxing.client.android.camera.CameraManager;
import com.google.zxing.common.HybridBinarizer;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.util.Collection;
import java.util.EnumMap;
import java.util.EnumSet;
import java.util.Locale;
import java.util.Map;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * The caller picks the checking mode with the int extra USE_TYPE. For mode 1 it also gives the
 * expected device kind with the byte extra ACC_TYPE. Both default to 0.
 */
public class ActivityQRScan extends Activity {
	/**
	 * 预览View的控件
	 * */
	SurfaceView previewView = null;

	/**
	 * 扫描线的动态效果View.
	 * */
	ViewfinderView viewfinderView = null;

	/**
	 * 该变量记录了屏幕的方向。
	 * */
	private int orientation = -1;

	/**
	 * 相机管理类
	 * */
	private CameraManager cameraManager;

	/**
	 * 标志变量，表示输出类型（0, 1, 2）
	 * */
	private int useType;

	/**
	 * Read from ACC_TYPE and used only by mode 1, which accepts the values 3 to 9 and 11 to 15.
	 * Any other value, including the default 0, rejects every serial.
	 */
	private byte accType;

	/**
	 *  判断界面是否已经创建
	 * */
	private boolean hasSurface;

	/**
	 * 解码事件类
	 * */
	private DecodeHandler handler;

	/**
	 * Surface控件的回调函数。
	 * */
	SurfaceHolder.Callback surfaceCallback = new SurfaceHolder.Callback() {

		// Opens the camera only on the first creation after the surface was absent, because
		// preview needs a live surface. When the surface already exists, onResume opens the camera
		// instead.
		@Override
		public void surfaceCreated(SurfaceHolder holder) {
			if (!hasSurface) {
				hasSurface = true;
				initCamera(holder);
			}
		}

		@Override
		public void surfaceChanged(SurfaceHolder holder, int format, int width,
				int height) {

		}

		@Override
		public void surfaceDestroyed(SurfaceHolder holder) {
			// Clearing the flag makes the next onResume register the callback again rather than
			// open the camera on a surface that is gone.
			hasSurface = false;
		}
	};

    /**
     * 在缩略图中绘制结果的特征点，缩略图是从预览界面实时预览图中截取的。
     * */
	private void drawResultPoints(Bitmap barcode, float scaleFactor, Result rawResult) {
		// Point coordinates are in full-frame pixels, and scaleFactor maps them onto the
		// thumbnail. With factor 0.5, a point at x = 400 is drawn at x = 200.
		ResultPoint[] points = rawResult.getResultPoints();
        if (points != null && points.length > 0) {
			Canvas canvas = new Canvas(barcode);
			Paint paint = new Paint();
			paint.setColor(0xC0FFBD21);
            if (points.length == 2) {
				paint.setStrokeWidth(4.0f);
                drawLineSegment(canvas, paint, points[0], points[1], scaleFactor);
            } else if (points.length == 4
					&& (rawResult.getBarcodeFormat() == BarcodeFormat.UPC_A
							|| rawResult.getBarcodeFormat() == BarcodeFormat.EAN_13)) {
                // UPC-A and EAN-13 results with four points are drawn as two separate segments,
                // pairing points 0-1 and 2-3. These use the paint's default stroke width, since
                // none is set on this branch.
                drawLineSegment(canvas, paint, points[0], points[1], scaleFactor);
                drawLineSegment(canvas, paint, points[2], points[3], scaleFactor);
            } else {
				// Any other point count is drawn as separate 10-pixel dots, and null entries are
				// skipped.
				paint.setStrokeWidth(10.0f);
                for (ResultPoint point : points) {
                    if (point != null) {
                        canvas.drawPoint(scaleFactor * point.getX(), scaleFactor * point.getY(), paint);
                    }
                }
            }
		}
	}

	/**
	 * 在结果对应的特征点之间绘制连接线，缩略图是从预览界面实时预览图中截取的。
	 * */
	private static void drawLineSegment(Canvas canvas, Paint paint, ResultPoint a, ResultPoint b, float scaleFactor) {
        // Entries in a result's point array may be null, so a segment is drawn only when both ends
        // are present.
        if (a != null && b != null) {
            canvas.drawLine(scaleFactor * a.getX(), scaleFactor * a.getY(),
                    scaleFactor * b.getX(), scaleFactor * b.getY(), paint);
        }
    }

	/** Overridden methods. */
	/**
	 * 该函数在Activity的创建和Activity从后台重新回到前台时被调用。
	 * */
	@Override
	protected void onResume() {
		super.onResume();

		// 绑定Surface，开始预览。
		SurfaceHolder surfaceHolder = previewView.getHolder();
		// If the surface survived the pause, surfaceCreated will not fire again, so the camera is
		// opened here. Otherwise opening waits for the callback.
		if (hasSurface) {
			initCamera(surfaceHolder);
		} else {
			surfaceHolder.addCallback(surfaceCallback);
		}
	}

	/**
	 * 该函数在Activity暂停时被调用。
	 * */
	@Override
	protected void onPause() {
		// quit stops the preview and drops queued decode messages before the driver is closed.
		// Clearing the field lets the next initCamera build a fresh handler, whose constructor
		// restarts preview and frame requests.
		if (handler != null) {
			handler.quit();
			handler = null;
		}
		cameraManager.closeDriver();
		// The callback is removed only while no surface exists. With a live surface it stays
		// registered, and onResume opens the camera itself.
		if (!hasSurface) {
			SurfaceHolder surfaceHolder = previewView.getHolder();
			surfaceHolder.removeCallback(surfaceCallback);
		}
		super.onPause();
	}

	/**
	 * 该函数在Activity结束时被调用。
	 * */
	@Override
	protected void onDestroy() {
		super.onDestroy();

	}

	/** Callback procedure. */

	/**
	 * Activity启动Activity,子Activity结束的时候会调用该函数。
	 * */
	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		super.onActivityResult(requestCode, resultCode, data);
	}

	/**
	 * Handler scan result
	 * 
	 * @param result 扫描结果
	 * @param barcode 扫描结果的图片
	 * @param scaleFactor 缩略图的缩放比例
	 */
	public void handleDecode(Result result, Bitmap barcode, float scaleFactor) {
		// barcode is null when the success message carried no thumbnail. Points are drawn on the
		// mutable copy made in handleMessage.
		if (barcode != null) {
			drawResultPoints(barcode, scaleFactor, result);
		}

		if (result != null) {
			String resultString = result.getText();
			// A null text becomes empty, so every mode below works on a non-null, trimmed string.
			if (resultString == null) {
				resultString = "";
			} else {
				resultString = resultString.trim();
			}

			// Each failed check shows a toast and posts 3213 after 1500 ms, so the next frame is
			// taken once the message has been shown. The activity finishes only after setResult.
			switch (useType) {
			case 0:
				// Mode 0 accepts any text, even an empty one, and returns it under
				// QR_RESULT_STRING.
				Intent intent0 = new Intent();
				intent0.putExtra("QR_RESULT_STRING", resultString);
				setResult(RESULT_OK, intent0);
				break;

			case 2:
				if (resultString == null || resultString.equals("")) {
					Toast.makeText(getApplicationContext(), "非正確格式", Toast.LENGTH_SHORT).show();
					this.handler.sendEmptyMessageDelayed(3213, 1500);
					return;
				}

				String fun = "";
				String id1 = "";
				String id2 = "";

				try {
					JSONObject jObj = new JSONObject(resultString);

					// getString throws JSONException when a key is missing, and the constructor
					// throws it for text that is not a JSON object. Both cases land in the catch
					// below.
					fun = jObj.getString("Fun");
					id1 = jObj.getString("ID1");
					id2 = jObj.getString("ID2");

					fun = fun.trim();
					id1 = id1.trim();
					id2 = id2.trim();

				} catch (JSONException e) {
					e.printStackTrace();
					Toast.makeText(getApplicationContext(), "非正確格式", Toast.LENGTH_SHORT).show();
					this.handler.sendEmptyMessageDelayed(3213, 1500);
					return;
				}

				// Mode 2 accepts only a trimmed Fun equal to "1" with both IDs non-empty. For
				// example, {"Fun":"1","ID1":"a","ID2":"b"} returns ID1 "a" and ID2 "b".
				if (!fun.equals("1") || id1.equals("") || id2.equals("")) {
					Toast.makeText(getApplicationContext(), "非正確格式", Toast.LENGTH_SHORT).show();
					this.handler.sendEmptyMessageDelayed(3213, 1500);
					return;
				}

				Intent intent2 = new Intent();
				intent2.putExtra("ID1", id1);
				intent2.putExtra("ID2", id2);

				setResult(RESULT_OK, intent2);
				break;

			case 1:

				// Mode 1 needs exactly 12 characters after trimming. A shorter text would also
				// make the substring calls below throw.
				if (resultString == null || resultString.length() != 12) {
					Toast.makeText(getApplicationContext(), "不是合法的序號", Toast.LENGTH_SHORT).show();
					this.handler.sendEmptyMessageDelayed(3213, 1500);
					return;
				}

				// serial holds characters 5 to 11. Tracing "000003805031" gives serial "3805031"
				// and homeType "3". number joins serial[1] and serial[5] into "83", and ver is
				// serial[3], "5".
				String serial = resultString.substring(5, 12);

				String homeType = serial.substring(0, 1);
				String number = serial.substring(1, 2) + serial.substring(5, 6);
				String ver = serial.substring(3, 4);
				boolean isValid = false;

				// Each listed number value allows its own set of ver characters, made of two
				// overlapping lists, and the comparisons are case-sensitive. A number not listed
				// leaves isValid false. In the trace, "83" with ver "5" matches the first list.
				if (number.equals("83")) {
					if (ver.equals("1") || ver.equals("2") || ver.equals("3") || ver.equals("4")
							|| ver.equals("5") || ver.equals("6") || ver.equals("7") || ver.equals("8")
							|| ver.equals("9") || ver.equals("A") || ver.equals("B") || ver.equals("C")) {
						isValid = true;
					}
					if (ver.equals("C") || ver.equals("D") || ver.equals("E") || ver.equals("F")
							|| ver.equals("G") || ver.equals("H") || ver.equals("I") || ver.equals("J")
							|| ver.equals("K") || ver.equals("L") || ver.equals("M") || ver.equals("N")) {
						isValid = true;
					}
				} else if (number.equals("75")) {
					if (ver.equals("D") || ver.equals("E") || ver.equals("F") || ver.equals("G")
							|| ver.equals("H") || ver.equals("I") || ver.equals("J") || ver.equals("K")
							|| ver.equals("L") || ver.equals("M") || ver.equals("N") || ver.equals("O")) {
						isValid = true;
					}
					if (ver.equals("O") || ver.equals("P") || ver.equals("Q") || ver.equals("R")
							|| ver.equals("S") || ver.equals("T") || ver.equals("U") || ver.equals("V")
							|| ver.equals("W") || ver.equals("X") || ver.equals("Y") || ver.equals("Z")) {
						isValid = true;
					}
				} else if (number.equals("89")) {
					if (ver.equals("P") || ver.equals("Q") || ver.equals("R") || ver.equals("S")
							|| ver.equals("T") || ver.equals("U") || ver.equals("V") || ver.equals("W")
							|| ver.equals("X") || ver.equals("Y") || ver.equals("Z") || ver.equals("a")) {
						isValid = true;
					}
					if (ver.equals("a") || ver.equals("b") || ver.equals("c") || ver.equals("d")
							|| ver.equals("e") || ver.equals("f") || ver.equals("g") || ver.equals("h")
							|| ver.equals("i") || ver.equals("j") || ver.equals("k") || ver.equals("l")) {
						isValid = true;
					}
				} else if (number.equals("77")) {
					if (ver.equals("b") || ver.equals("c") || ver.equals("d") || ver.equals("e")
							|| ver.equals("f") || ver.equals("g") || ver.equals("h") || ver.equals("i")
							|| ver.equals("j") || ver.equals("k") || ver.equals("l") || ver.equals("m")) {
						isValid = true;
					}
					if (ver.equals("m") || ver.equals("n") || ver.equals("o") || ver.equals("p")
							|| ver.equals("q") || ver.equals("r") || ver.equals("s") || ver.equals("t")
							|| ver.equals("u") || ver.equals("v") || ver.equals("w") || ver.equals("x")) {
						isValid = true;
					}
				} else if (number.equals("69")) {
					if (ver.equals("n") || ver.equals("o") || ver.equals("p") || ver.equals("q")
							|| ver.equals("r") || ver.equals("s") || ver.equals("t") || ver.equals("u")
							|| ver.equals("v") || ver.equals("w") || ver.equals("x") || ver.equals("y")) {
						isValid = true;
					}
					if (ver.equals("y") || ver.equals("z") || ver.equals("1") || ver.equals("2")
							|| ver.equals("3") || ver.equals("4") || ver.equals("5") || ver.equals("6")
							|| ver.equals("7") || ver.equals("8") || ver.equals("9") || ver.equals("A")) {
						isValid = true;
					}
				} else if (number.equals("87")) {
					if (ver.equals("z") || ver.equals("1") || ver.equals("2") || ver.equals("3")
							|| ver.equals("4") || ver.equals("5") || ver.equals("6") || ver.equals("7")
							|| ver.equals("8") || ver.equals("9") || ver.equals("A") || ver.equals("B")) {
						isValid = true;
					}
					if (ver.equals("B") || ver.equals("C") || ver.equals("D") || ver.equals("E")
							|| ver.equals("F") || ver.equals("G") || ver.equals("H") || ver.equals("I")
							|| ver.equals("J") || ver.equals("K") || ver.equals("L") || ver.equals("M")) {
						isValid = true;
					}
				}

				if (isValid == false) {
					Toast.makeText(getApplicationContext(), "不是合法的序號", Toast.LENGTH_SHORT).show();
					this.handler.sendEmptyMessageDelayed(3213, 1500);
					return;
				}

				boolean bValid = false;
				// The type character must fit accType. accType 3 needs homeType "3", so the traced
				// serial passes. 12 accepts "8" or "C", and 11 to 15 compare letters after
				// upper-casing.
				switch (accType) {
				case 3:
					if (homeType.equals("3")) {
						bValid = true;
					}
					break;
				case 4:
					if (homeType.equals("4")) {
						bValid = true;
					}
					break;
				case 5:
					if (homeType.equals("5")) {
						bValid = true;
					}
					break;
				case 6:
					if (homeType.equals("6")) {
						bValid = true;
					}
					break;
				case 7:
					if (homeType.equals("7")) {
						bValid = true;
					}
					break;
				case 8:
					if (homeType.equals("8")) {
						bValid = true;
					}
					break;
				case 9:
					if (homeType.equals("9")) {
						bValid = true;
					}
					break;
					
				case 11:
					if (homeType.toUpperCase().equals("B")) {
						bValid = true;
					}
					break;
				case 12:
					if (homeType.equals("8") || homeType.toUpperCase().equals("C")) {
						bValid = true;
					}
					break;
				case 13:
					if (homeType.toUpperCase(Locale.US).equals("D")) {
						bValid = true;
					}
					break;
				case 14:
					if (homeType.toUpperCase(Locale.US).equals("E")) {
						bValid = true;
					}
					break;
				case 15:
					if (homeType.toUpperCase(Locale.US).equals("F")) {
						bValid = true;
					}
					break;
				}

				if (bValid == false) {
					Toast.makeText(getApplicationContext(), "不是適合的裝置類型", Toast.LENGTH_SHORT).show();
					this.handler.sendEmptyMessageDelayed(3213, 1500);
					return;
				}

				Intent intent = new Intent();
				intent.putExtra("QR_RESULT_STRING", resultString);
				setResult(RESULT_OK, intent);
				break;

			// An unknown mode returns without setResult, finish or a 3213, so this path requests
			// no further frame.
			default:
				// 未知的输出类型：不返回结果
				return;
			}
			// Reached only after a mode stored its result. A failed check has already returned and
			// keeps the activity open.
			finish();
		}
	}

	/**
	 * 初始化Camera控件，这个函数的调用，伴随着相机的打开和解码Handler的创建。
	 * */
	private void initCamera(SurfaceHolder surfaceHolder) {
		if (surfaceHolder == null) {
			throw new IllegalStateException("No SurfaceHolder provided");
		}
		// Returning when the camera is already open keeps a second surface or resume event from
		// reopening the driver or creating another handler.
		if (cameraManager.isOpen()) {
			return;
		}
		try {
			cameraManager.openDriver(surfaceHolder);
			// onPause clears the handler, so each opened camera gets at most one decode loop.
			if (handler == null) {
				handler = new DecodeHandler();
			}
		} catch (IOException ioe) {
			// On either failure no handler is created, so nothing is decoded until a later
			// initCamera succeeds.
			Toast.makeText(getApplicationContext(), "無法開啟相機", Toast.LENGTH_SHORT).show();
		} catch (RuntimeException e) {
			Toast.makeText(getApplicationContext(), "無法開啟相機", Toast.LENGTH_SHORT).show();
		}
	}

	@Override
	public void onConfigurationChanged(Configuration config) {
		super.onConfigurationChanged(config);
		// 检测屏幕的方向：纵向或横向
		if (this.orientation != config.orientation) {
			// Only records the new orientation. No layout or camera setting changes here.
			this.orientation = config.orientation;
		}

	}

	/** Start Activity Override Methods */

	/**
	 * 这里初始化一些数据，并绑定activity_qr_scan.xml中的控件。
	 * */
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		getWindow().addFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);

        setContentView(R.layout.activity_qr_scan);

		// Both extras are read once. A missing USE_TYPE means mode 0, which returns any decoded
		// text.
		useType = this.getIntent().getIntExtra("USE_TYPE", 0);
		accType = this.getIntent().getByteExtra("ACC_TYPE", (byte) 0);

		cameraManager = new CameraManager(this.getApplication());

		/** 绑定控件. */
		viewfinderView = (ViewfinderView) findViewById(R.id.viewfinder_view);
		previewView = (SurfaceView) findViewById(R.id.preview_view);

		// The viewfinder draws its frame from the same CameraManager that supplies preview frames.
		viewfinderView.setCameraManager(cameraManager);
	}

	@Override
	protected void onStart() {
		super.onStart();

	}

	/**
	 * 解码类。
	 * */
	@SuppressLint("HandlerLeak")
	class DecodeHandler extends Handler {
		/**
		 * One reader is reused for every frame, and decodeFrame resets it after each attempt.
		 */
		private MultiFormatReader multiFormatReader;
		/**
		 * 1 means ready for a new frame request, 0 means a request or decode is under way, and 2
		 * means quit. requestPreviewFrame acts only in state 1.
		 */
		private int state;

		public DecodeHandler() {
			// initCamera creates this handler on the main thread, so the no-argument Handler
			// constructor binds it to the main Looper and decoding runs on that thread too.
			multiFormatReader = new MultiFormatReader();

			// 设置可识别的条码格式
			Map<DecodeHintType, Object> hints = new EnumMap<DecodeHintType, Object>(DecodeHintType.class);
			// Only product, industrial, QR and Data Matrix formats are tried, which limits the
			// readers run on each frame.
			Collection<BarcodeFormat> decodeFormats = EnumSet.noneOf(BarcodeFormat.class);
			decodeFormats.addAll(DecodeFormatManager.PRODUCT_FORMATS);
			decodeFormats.addAll(DecodeFormatManager.INDUSTRIAL_FORMATS);
			decodeFormats.addAll(DecodeFormatManager.QR_CODE_FORMATS);
			decodeFormats.addAll(DecodeFormatManager.DATA_MATRIX_FORMATS);
			hints.put(DecodeHintType.POSSIBLE_FORMATS, decodeFormats);

			// Points found during decoding are passed to the viewfinder so it can draw them over
			// the preview.
			hints.put(DecodeHintType.NEED_RESULT_POINT_CALLBACK,
					new ViewfinderResultPointCallback(viewfinderView));

			this.multiFormatReader.setHints(hints);

			// 更新状态为开始解码,并且请求解码预览图像
			state = 1;
			// state is already 1, so the request right after starting preview goes through and
			// begins the loop.
			cameraManager.startPreview();
			this.requestPreviewFrame();
		}

		@Override
		public void handleMessage(Message message) {

			switch (message.what) {

			/** 消息值:3210 进行图像解码计算. */
			case 3210:
				// arg1 and arg2 carry the frame's width and height, and obj carries its raw bytes,
				// as posted for the 3210 request.
				this.decodeFrame((byte[]) message.obj, message.arg1, message.arg2);
				break;

			/** 消息值:3213 启动下一次解码. */
			case 3213:
				// handleDecode posts this after a rejected scan. It starts a frame only while
				// state is 1, which 3211 set.
				this.requestPreviewFrame();
				break;

			/** 消息值:3212 解码失败,进行下一次解码. */
			case 3212:
				// 如果解码失败则重试
				this.state = 0;
				// A retry skips the state check and the viewfinder redraw and asks the camera for
				// the next frame directly.
				cameraManager.requestPreviewFrame(this, 3210);
				break;

			// Setting state back to 1 lets a later 3213 from handleDecode request the next frame.
			case 3211: {
				// 解码成功,在handleDecode()中进一步处理
				this.state = 1;

				// 设置图像,用于在缩略图中显示
				Bundle bundle = message.getData();
				Bitmap barcode = null;
				float scaleFactor = 1.0f;
				if (bundle != null) {
					byte[] compressedBitmap = bundle.getByteArray("barcode_bitmap");
					if (compressedBitmap != null) {
						// decodeByteArray returns an immutable bitmap, and a Canvas needs a
						// mutable one, hence the ARGB_8888 copy.
						barcode = BitmapFactory.decodeByteArray(compressedBitmap, 0, compressedBitmap.length, null);
						// Mutable copy:
						barcode = barcode.copy(Bitmap.Config.ARGB_8888, true);
					}
					// With no bundle, the factor stays 1.0 and barcode stays null, so no points
					// are drawn.
					scaleFactor = bundle.getFloat("barcode_scaled_factor");
				}

				handleDecode((Result) message.obj, barcode, scaleFactor);
				break;
			}

			default:
				break;
			}
		}

		/** 停止解码计算. */
		public void quit() {
			// State 2 makes requestPreviewFrame ignore any 3213 already queued. The pending 3210,
			// 3211 and 3212 are also removed, so no decode, result or retry follows quitting.
			this.state = 2;

			cameraManager.stopPreview();

			this.removeMessages(3210);
			this.removeMessages(3211);
			this.removeMessages(3212);
		}

		/** 请求进行解码计算. */
		public void requestPreviewFrame() {
			// A second 3213 that arrives while a frame is pending sees state 0 and does nothing,
			// so this method never has two requests outstanding.
			if (this.state == 1) {
				this.state = 0;
				cameraManager.requestPreviewFrame(this, 3210);
				viewfinderView.drawViewfinder();
			}
		}

		private void putBarcodeExtras(PlanarYUVLuminanceSource source, Bundle bundle) {
			int[] pixels = source.renderThumbnail();
			int width = source.getThumbnailWidth();

			Bitmap bitmap = Bitmap.createBitmap(pixels, 0, width, width, source.getThumbnailHeight(), Bitmap.Config.ARGB_8888);
			ByteArrayOutputStream bos = new ByteArrayOutputStream();
			// JPEG at quality 50 shrinks the bytes placed in the bundle, and handleMessage decodes
			// them back into a bitmap.
			bitmap.compress(Bitmap.CompressFormat.JPEG, 50, bos);

			// The factor stored next is thumbnail width over source width. For example, 300 / 600
			// gives 0.5, and drawResultPoints multiplies point coordinates by it.
			bundle.putByteArray("barcode_bitmap", bos.toByteArray());
			// Assume square source and destination; first dimension gives the
			// scale factor.
			bundle.putFloat("barcode_scaled_factor", (float) width / source.getWidth());
		}

		/** 解码计算，如果解码成功，则发送成功消息. */
		private void decodeFrame(byte[] data, int width, int height) {
			long start = System.currentTimeMillis();
			Result rawResult = null;

			// 由预览数据构建亮度图像数据
			PlanarYUVLuminanceSource source = cameraManager.buildLuminanceSource(data, width, height);
			// When no source is built, rawResult stays null and a 3212 retry is sent.
			if (source != null) {
				// 根据加载的图像数据,组装为二进制位图
				BinaryBitmap bitmap = new BinaryBitmap(new HybridBinarizer(source));
				// A ReaderException means no code was found in this frame. It is swallowed and
				// rawResult stays null.
				try {
					// 进行解码计算
					rawResult = this.multiFormatReader.decodeWithState(bitmap);
				} catch (ReaderException re) {

				} finally {
					// reset clears the reader's per-decode state whatever the outcome, ready for
					// the next frame.
					multiFormatReader.reset();
				}
			}

			Handler handler = this;
			// Success posts 3211 with the Result as obj plus the thumbnail bundle. Both outcomes
			// go to this same handler, so they are handled only after this method returns.
			if (rawResult != null) {
				long end = System.currentTimeMillis();
				String timing = "Found barcode in " + (end - start) + " ms";
				Message message = Message.obtain(handler, 3211, rawResult);
				Bundle bundle = new Bundle();
				this.putBarcodeExtras(source, bundle);
				message.setData(bundle);
				message.sendToTarget();

			} else {
				Message message = Message.obtain(handler, 3212);
				message.sendToTarget();
			}

		}

	}

}
