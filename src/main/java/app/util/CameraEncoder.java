/*
 * Opens a camera (front-facing first, with fallbacks), streams its preview into a GL texture
 * through a SurfaceTexture, and on each frame draws that texture twice: once to the on-screen
 * surface and once into the input surface of a MediaCodec AVC encoder. A drain thread pulls
 * encoded output, captures the codec config bytes, prepends them to key frames, optionally drops
 * frames and hands the rest to an EncodedFrameListener. The state field is 0 before start and
 * after stop, 1 while either is in progress, and 2 while running. start, stop and the frame
 * callback share the instance monitor, while the drain loop and encoder setup share encoderLock.
 * start must succeed before frames flow, and stop tears down the camera, texture, EGL surfaces,
 * EGL core and encoder in that order.
 */
package app.util;

import android.content.Context;
import android.graphics.SurfaceTexture;
import android.hardware.Camera;
import android.media.MediaCodec;
import android.media.MediaCodecInfo;
import android.media.MediaFormat;
import android.opengl.GLES20;
import android.view.Display;
import android.view.Surface;
import android.view.SurfaceHolder;
import android.view.WindowManager;

import java.io.IOException;
import java.nio.ByteBuffer;
import java.util.List;

import app.gles.EglCore;
import app.gles.EglSurface;
import app.gles.ShaderProgram;
import app.gles.TextureDrawer;

public class CameraEncoder {
	private Context context;

	private Camera camera;
	private Camera.Size previewSize = null;
	private EglCore eglCore;
	private EglSurface previewSurface;
	private EglSurface encoderEglSurface;
	private SurfaceTexture cameraTexture;
	private TextureDrawer textureDrawer;
	private int textureId;
	/**
	 * Texture transform refreshed from the SurfaceTexture on every frame and reused by both draws,
	 * so the preview and the encoded image get the same mapping.
	 */
	private final float[] transformMatrix = new float[16];

	/**
	 * Width in pixels that openCamera aims for when picking picture and preview sizes; the
	 * constructor sets it to 320.
	 */
	private int targetWidth;

	private MediaCodec encoder;
	private Surface encoderInputSurface;

	private Thread drainThread;
	/**
	 * Read by the camera callback and drain threads, partly outside the monitor, hence volatile.
	 */
	private volatile int state;
	/**
	 * Index into the bitrate table in configureEncoder; the constructor's level 1 gives 325000
	 * bit/s.
	 */
	private int bitrateLevel;
	private int frameRate;
	/**
	 * When positive, the number of consecutive frames dropped between delivered ones;
	 * frameSkipCounter counts drops since the last delivery and start resets both.
	 */
	private volatile int frameSkip;
	private volatile int frameSkipCounter;
	private EncodedFrameListener listener;

	private int viewWidth;
	private int viewHeight;
	/**
	 * openCamera applies this only when it is above zero, so the initial -1 and 0 both leave the
	 * camera's default orientation.
	 */
	private int displayOrientation;

	/**
	 * Serialises configureEncoder with the drain loop, separately from the instance monitor.
	 */
	private Object encoderLock;

	public CameraEncoder(Context context) {
		this.context = context;
		this.state = 0;
		this.bitrateLevel = 1;
		this.targetWidth = 320;
		this.displayOrientation = -1;
		this.encoderLock = new Object();
	}

	/**
	 * Bytes prepended to each key frame; filled either from the csd-0 and csd-1 buffers on a
	 * format change or from a matching first output buffer, and null until one of those is seen.
	 */
	private byte[] configData = null;

	/**
	 * Returns 0 until openCamera has chosen a preview size; the size stays set after stop.
	 */
	public int getPreviewWidth() {
		if (this.previewSize == null) {
			return 0;
		} else {
			return this.previewSize.width;
		}
	}

	public int getPreviewHeight() {
		if (this.previewSize == null) {
			return 0;
		} else {
			return this.previewSize.height;
		}
	}

	public void setFrameListener(EncodedFrameListener listener) {
		this.listener = listener;
	}

	/**
	 * Passes framerate 0, which configureEncoder turns into 30 fps.
	 */
	public boolean start(SurfaceHolder surfaceHolder, int width, int height) {
		return this.start(surfaceHolder, width, height, 0);
	}

	public boolean start(SurfaceHolder surfaceHolder, int width, int height, int framerate) {
		synchronized (this) {
			// A call during a start in progress (state 1) also returns true here.
			if (this.state != 0) {
				return true;
			}

			if (surfaceHolder == null || width <= 0 || height <= 0) {
				return false;
			}
			// While state is 1, a frame callback sees state below 2 and returns without drawing.
			this.state = 1;

			// Negative rates are clamped to 0, which configureEncoder maps to 30 fps.
			if (framerate >= 0) {
				this.frameRate = framerate;
			} else {
				this.frameRate = 0;
			}
			this.frameSkip = 0;
			this.frameSkipCounter = 0;

			this.viewWidth = width;
			this.viewHeight = height;

			// releaseCamera does nothing when no camera is held, and resetting state to 0 lets a
			// later start try again.
			if (!this.openCamera()) {
				this.releaseCamera();
				this.state = 0;
				return false;
			}

			Surface surface = surfaceHolder.getSurface();
			this.eglCore = new EglCore(null, EglCore.FLAG_RECORDABLE);
			this.previewSurface = new EglSurface(this.eglCore, surface, false);
			// The context must be current before the texture object and shader program below are
			// created.
			this.previewSurface.makeCurrent();

			// create shader
			this.textureDrawer = new TextureDrawer(new ShaderProgram(ShaderProgram.ShaderType.TEXTURE_EXT));
			this.textureId = this.textureDrawer.createTextureObject();
			this.cameraTexture = new SurfaceTexture(textureId);
			this.cameraTexture.setOnFrameAvailableListener(frameAvailableListener);

			try {
				this.camera.setPreviewTexture(this.cameraTexture);
			} catch (IOException ioe) {
				throw new RuntimeException(ioe);
			}

			this.camera.startPreview();

			// configureEncoder reads previewSize, so openCamera must run first, and
			// encoderInputSurface exists only after it returns, which is why it precedes the
			// EglSurface wrap.
			this.configureEncoder();
			this.encoderEglSurface = new EglSurface(this.eglCore, this.encoderInputSurface, true);

			// Only from here on do the frame callback and drain loop pass their state checks.
			this.state = 2;
			return true;
		}
	}

	public void stop() {
		Thread drainThread = this.drainThread;
		if (drainThread != null) {
			// Interrupting ends the drain loop at its next Thread.interrupted check.
			drainThread.interrupt();
			// wait for the drain thread to finish
			while (this.drainThread.isAlive()) {
			}

			this.drainThread = null;
		}

		synchronized (this) {
			// Nothing was fully started; a stop during start (state 1) also returns here.
			if (this.state < 2) {
				return;
			}

			// Dropping to 1 before releasing makes the drain loop and any late callback quit on
			// their state checks.
			this.state = 1;

			// The camera goes first so no new preview frames arrive while GL and codec objects are
			// torn down.
			this.releaseCamera();

			if (this.encoder != null) {
				try {
					// An encoder in an error state throws here; that is logged and release still
					// runs further down.
					this.encoder.stop();
				} catch (IllegalStateException ise) {
					ise.printStackTrace();
				}
			}

			if (this.cameraTexture != null) {
				this.cameraTexture.release();
				this.cameraTexture = null;
			}

			// The preview surface, drawer and encoder surface are released while the EGL core is
			// still alive; the core is released last among the GL objects.
			if (this.previewSurface != null) {
				this.previewSurface.release();
				this.previewSurface = null;
			}

			if (this.textureDrawer != null) {
				this.textureDrawer.release(true);
				this.textureDrawer = null;
			}

			if (this.encoderEglSurface != null) {
				this.encoderEglSurface.release();
				this.encoderEglSurface = null;
			}

			if (this.eglCore != null) {
				// The context is detached before it is destroyed.
				this.eglCore.makeNothingCurrent();
				this.eglCore.release();
				this.eglCore = null;
			}

			// The input surface is released before the codec that created it.
			if (this.encoder != null) {
				this.encoderInputSurface.release();
				this.encoder.release();
				this.encoder = null;
			}

			// Back to 0, so start can reopen the camera and build a new encoder.
			this.state = 0;
		}
	}

	/**
	 * Returns true at once if a camera is already held; otherwise opens one, then selects picture
	 * and preview sizes near targetWidth and applies them.
	 */
	private boolean openCamera() {
		if (this.camera != null) {
			return true;
		}

		Camera.CameraInfo info = new Camera.CameraInfo();
		// Set only when a front camera exists but opening it throws; with no front camera the loop
		// ends with camera null and the no-argument open below is tried.
		boolean failedFrontOpen = false;
		int numCameras = Camera.getNumberOfCameras();
		for (int i = 0; i < numCameras; i++) {
			Camera.getCameraInfo(i, info);
			if (info.facing == Camera.CameraInfo.CAMERA_FACING_FRONT) {
				try {
					this.camera = Camera.open(i);
				} catch (RuntimeException e) {
					e.printStackTrace();
					failedFrontOpen = true;
					break;
				}
				break;
			}
		}

		if (failedFrontOpen == true) {
			try {
				// Retries with camera id 0 after the front camera failed to open.
				this.camera = Camera.open(0);
			} catch (RuntimeException e) {
				e.printStackTrace();
				this.camera = null;
			}
		}

		if (this.camera == null) {
			try {
				this.camera = Camera.open();
			} catch (RuntimeException e) {
				e.printStackTrace();
				this.camera = null;
			}
		}

		if (this.camera == null) {
			return false;
		}

		Camera.Parameters params = this.camera.getParameters();

		/**
		 * Sizes between half and twice the target width are accepted when there is
		 * no exact match.
		 */
		int widthHigh = this.targetWidth * 2;
		// With targetWidth 320 the accepted band is 160 to 640 inclusive.
		int widthLow = this.targetWidth / 2;

		int sizeFallback = 0;

		// Seed above realistic widths so the first entry becomes the initial narrowest.
		int minWidth = 99999;
		Camera.Size optimalSize = null;
		List<Camera.Size> pictureSizes = params.getSupportedPictureSizes();
		// One pass records the index of the narrowest size (the first on ties) and any size whose
		// width equals the target; with several exact matches the last one wins.
		for (int i = 0; i < pictureSizes.size(); i++) {
			if (pictureSizes.get(i).width < minWidth) {
				minWidth = pictureSizes.get(i).width;
				sizeFallback = i;
			}

			// exact match
			if (pictureSizes.get(i).width == this.targetWidth) {
				optimalSize = pictureSizes.get(i);
			}
		}

		if (optimalSize == null) {

			// The last size in list order inside the band is kept, not the closest: with target
			// 320, widths 176, 480, 352 pick 352.
			for (int i = 0; i < pictureSizes.size(); i++) {

				// within half to twice the target width
				if (pictureSizes.get(i).width <= widthHigh
						&& pictureSizes.get(i).width >= widthLow) {
					optimalSize = pictureSizes.get(i);
				}
			}
		}

		// No size within a factor of two, so the narrowest supported size is used.
		if (optimalSize == null) {
			optimalSize = pictureSizes.get(sizeFallback);
		}

		params.setPictureSize(optimalSize.width, optimalSize.height);

		// Trackers are reset for the preview search; optimalSize still holds the picture size
		// until a preview size replaces it.
		sizeFallback = 0;
		minWidth = 99999;
		this.previewSize = null;
		List<Camera.Size> previewSizes = params.getSupportedPreviewSizes();
		for (int i = 0; i < previewSizes.size(); i++) {

			if (previewSizes.get(i).width < minWidth) {
				minWidth = previewSizes.get(i).width;
				sizeFallback = i;
			}

			// exact match
			if (previewSizes.get(i).width == this.targetWidth) {
				optimalSize = previewSizes.get(i);
				this.previewSize = optimalSize;
			}
		}

		// previewSize acts as the found flag here, since optimalSize already holds the picture
		// choice.
		if (this.previewSize == null) {

			for (int i = 0; i < previewSizes.size(); i++) {

				// within half to twice the target width
				if (previewSizes.get(i).width <= widthHigh
						&& previewSizes.get(i).width >= widthLow) {
					optimalSize = previewSizes.get(i);
					this.previewSize = optimalSize;
				}
			}
		}

		if (this.previewSize == null) {
			optimalSize = previewSizes.get(sizeFallback);
			this.previewSize = optimalSize;
		}

		// Picture and preview sizes are chosen independently and may differ; the preview size also
		// fixes the encoder's frame size and its viewport.
		params.setPreviewSize(optimalSize.width, optimalSize.height);

		WindowManager windowManager = (WindowManager) this.context.getSystemService(Context.WINDOW_SERVICE);
		Display display = windowManager.getDefaultDisplay();

		if (this.displayOrientation > 0) {
			this.camera.setDisplayOrientation(this.displayOrientation);
		}

		display.getRotation();

		// None of the params changes take effect until this call, which throws if the camera
		// rejects them.
		this.camera.setParameters(params);

		return true;
	}

	/**
	 * Creates an AVC encoder fed from a surface at the preview size, with a bitrate taken from
	 * bitrateLevel.
	 */
	private void configureEncoder() {
		final String mimeType = "video/avc";
		int encoderBitrate = 0;
		// Levels 0, 1 and 2 give 125000, 325000 and 625000 bit/s; any other level gives 7500.
		switch (this.bitrateLevel) {
			case 0:
				encoderBitrate = 125000;
				break;
			case 1:
				encoderBitrate = 325000;
				break;
			case 2:
				encoderBitrate = 625000;
				break;
			default:
				encoderBitrate = 7500;
				break;
		}

		synchronized (encoderLock) {
			MediaFormat format = MediaFormat.createVideoFormat(mimeType, this.previewSize.width,
					this.previewSize.height);

			format.setInteger(MediaFormat.KEY_COLOR_FORMAT, MediaCodecInfo.CodecCapabilities.COLOR_FormatSurface);
			format.setInteger(MediaFormat.KEY_BIT_RATE, encoderBitrate);

			if (this.frameRate > 0) {
				format.setInteger(MediaFormat.KEY_FRAME_RATE, this.frameRate);
			} else {
				format.setInteger(MediaFormat.KEY_FRAME_RATE, 30);
			}

			// The interval is in seconds, so the codec is asked for a key frame about once per
			// second.
			format.setInteger(MediaFormat.KEY_I_FRAME_INTERVAL, 1);

			try {
				this.encoder = MediaCodec.createEncoderByType(mimeType);
			} catch (IOException ioe) {
				// If creation throws, encoder stays null, and the frame callback and drain loop
				// return early on their null checks.
				ioe.printStackTrace();
			}

			if (this.encoder != null) {
				this.encoder.configure(format, null, null, MediaCodec.CONFIGURE_FLAG_ENCODE);
				// MediaCodec allows createInputSurface only after configure and before start,
				// which fixes this order.
				this.encoderInputSurface = this.encoder.createInputSurface();
				this.encoder.start();
			}
		}
	}

	/**
	 * Stops the preview before releasing, and does nothing when no camera is held.
	 */
	private void releaseCamera() {
		if (this.camera != null) {
			this.camera.stopPreview();
			this.camera.release();
			this.camera = null;
		}
	}

	/**
	 * For each camera frame, latches the image into the texture, draws it to the screen, then
	 * draws the same texture into the encoder surface stamped with the camera timestamp.
	 */
	SurfaceTexture.OnFrameAvailableListener frameAvailableListener = new SurfaceTexture.OnFrameAvailableListener() {
		@Override
		public void onFrameAvailable(SurfaceTexture surfaceTexture) {

			// fields may have been released by stop()
			synchronized (CameraEncoder.this) {

				// Each guard keeps a callback that overlaps stop, or a half-finished start, from
				// touching released objects.
				if (CameraEncoder.this.state < 2) {
					return;
				}

				if (CameraEncoder.this.eglCore == null) {
					return;
				}

				if (CameraEncoder.this.previewSurface == null) {
					return;
				}

				if (CameraEncoder.this.cameraTexture == null) {
					return;
				}

				if (CameraEncoder.this.textureDrawer == null) {
					return;
				}

				if (CameraEncoder.this.encoderEglSurface == null) {
					return;
				}

				if (CameraEncoder.this.encoder == null) {
					return;
				}
				try {
					// updateTexImage needs a current context, so the preview surface is made
					// current first.
					CameraEncoder.this.previewSurface.makeCurrent();
					CameraEncoder.this.cameraTexture.updateTexImage();
					CameraEncoder.this.cameraTexture.getTransformMatrix(
							CameraEncoder.this.transformMatrix);
				} catch (RuntimeException e) {
					e.printStackTrace();
					return;
				}

				try {
					// The preview pass uses the view size given to start, while the encoder pass
					// below uses the preview size.
					GLES20.glViewport(0, 0, CameraEncoder.this.viewWidth, CameraEncoder.this.viewHeight);
					CameraEncoder.this.textureDrawer.drawFrame(
							CameraEncoder.this.textureId, CameraEncoder.this.transformMatrix);
					CameraEncoder.this.previewSurface.swapBuffers();
				} catch (RuntimeException e) {
					e.printStackTrace();
					return;
				}

				try {
					CameraEncoder.this.encoderEglSurface.makeCurrent();
					GLES20.glViewport(0, 0, CameraEncoder.this.previewSize.width, CameraEncoder.this.previewSize.height);
					CameraEncoder.this.textureDrawer.drawFrame(CameraEncoder.this.textureId,
							CameraEncoder.this.transformMatrix);
					// A new drain thread starts on every frame; each waits on encoderLock, so they
					// drain one at a time.
					CameraEncoder.this.drainThread = new Thread(CameraEncoder.this.drainRunnable);
					CameraEncoder.this.drainThread.start();
					// The SurfaceTexture timestamp, in nanoseconds, becomes the encoded frame's
					// presentation time and is set before swapBuffers submits the frame.
					CameraEncoder.this.encoderEglSurface.setPresentationTime(
							CameraEncoder.this.cameraTexture.getTimestamp());
					CameraEncoder.this.encoderEglSurface.swapBuffers();
				} catch (RuntimeException e) {
					e.printStackTrace();
					return;
				}
			}
		}
	};

	/**
	 * Polls the encoder without blocking, handles buffer-set and format changes, and forwards
	 * encoded frames; it stops once no output is ready, on end of stream, on interrupt or when
	 * state drops below 2.
	 */
	Runnable drainRunnable = new Runnable() {
		@Override
		public void run() {
			if (CameraEncoder.this.encoder == null) {
				return;
			}

			if (CameraEncoder.this.state < 2) {
				return;
			}

			synchronized (CameraEncoder.this.encoderLock) {

				ByteBuffer[] codecOutputBuffers = null;
				MediaCodec.BufferInfo info = new MediaCodec.BufferInfo();

				try {
					// dequeueOutputBuffer returns indexes into this array, which is replaced
					// whenever INFO_OUTPUT_BUFFERS_CHANGED is reported.
					codecOutputBuffers = CameraEncoder.this.encoder.getOutputBuffers();
				} catch (IllegalStateException illegalStateException) {
					illegalStateException.printStackTrace();
					return;
				} catch (NullPointerException nullPointerException) {
					nullPointerException.printStackTrace();
					return;
				}

				while (!Thread.interrupted()) {
					if (CameraEncoder.this.state < 2) {
						break;
					}

					int encoderStatus = -1;
					try {
						// With a timeout of 0 the call returns at once, so INFO_TRY_AGAIN_LATER
						// ends this thread instead of waiting.
						encoderStatus = CameraEncoder.this.encoder.dequeueOutputBuffer(info, 0);
					} catch (IllegalStateException illegalStateException) {
						illegalStateException.printStackTrace();
						return;
					} catch (NullPointerException nullPointerException) {
						nullPointerException.printStackTrace();
						return;
					}

					if (encoderStatus == MediaCodec.INFO_TRY_AGAIN_LATER) {
						break;

					} else if (encoderStatus == MediaCodec.INFO_OUTPUT_BUFFERS_CHANGED) {
						if (CameraEncoder.this.encoder == null) {
							return;
						}

						codecOutputBuffers = CameraEncoder.this.encoder.getOutputBuffers();
					} else if (encoderStatus == MediaCodec.INFO_OUTPUT_FORMAT_CHANGED) {
						if (CameraEncoder.this.encoder == null) {
							return;
						}

						MediaFormat encoderFormat = CameraEncoder.this.encoder.getOutputFormat();

						ByteBuffer spsb = encoderFormat.getByteBuffer("csd-0");
						int lenSPS = spsb.remaining();
						byte[] BSPS = new byte[lenSPS];

						ByteBuffer ppsb = encoderFormat.getByteBuffer("csd-1");
						int lenPPS = ppsb.remaining();
						byte[] BPPS = new byte[lenPPS];

						spsb.get(BSPS);
						ppsb.get(BPPS);

						// csd-0 comes first, then csd-1; for example 12 and 4 bytes give a 16-byte
						// configData.
						CameraEncoder.this.configData = new byte[BSPS.length + BPPS.length];
						System.arraycopy(BSPS, 0, CameraEncoder.this.configData, 0, BSPS.length);
						System.arraycopy(BPPS, 0, CameraEncoder.this.configData, BSPS.length, BPPS.length);
					} else {
						if (encoderStatus < 0) {
							// other negative status codes are ignored
						} else {
							if (CameraEncoder.this.encoder == null) {
								return;
							}

							ByteBuffer encodedData = null;
							encodedData = codecOutputBuffers[encoderStatus];

							if (encodedData == null) {
								break;
							}

							// Zeroing the size keeps the buffer from being copied or delivered,
							// but it is still released below.
							if ((info.flags & MediaCodec.BUFFER_FLAG_CODEC_CONFIG) != 0) {
								// skip codec config buffers
								info.size = 0;
							}

							if (info.size != 0) {
								byte[] buff = new byte[info.size];
								encodedData.get(buff);

								// ByteBuffer.wrap reads big-endian, so this matches a buffer whose
								// first four bytes form the int 1, followed by the byte 0x67; the
								// whole buffer is then stored as configData.
								if (CameraEncoder.this.configData == null) {
									ByteBuffer bb = ByteBuffer.wrap(buff);
									if (bb.getInt() == 0x01) {
										if (bb.get() == 0x67) {
											// SPS/PPS carried in the stream itself
											CameraEncoder.this.configData = new byte[buff.length];
											System.arraycopy(buff, 0, CameraEncoder.this.configData, 0, buff.length);
										}
									}
								}

								if (CameraEncoder.this.listener != null) {

									boolean isPframe = true;
									byte[] outData = buff;

									// Only buffers longer than 5 bytes are checked, and only a
									// fifth byte of 0x65 marks the frame as a key frame.
									if (buff.length > 5) {
										if (buff[4] == 0x65) {
											// I-frame: prepend SPS/PPS
											isPframe = false;
											// Key frame output is configData followed by the
											// frame, so 16 config bytes and 900 frame bytes give
											// 916.
											outData = new byte[
													CameraEncoder.this.configData.length
															+ buff.length];
											System.arraycopy(
													CameraEncoder.this.configData,
													0,
													outData,
													0,
													CameraEncoder.this.configData.length);
											System.arraycopy(
													buff,
													0,
													outData,
													CameraEncoder.this.configData.length,
													buff.length);
										}
									}

									// frame-skip
									boolean submitFrame = true;
									// With frameSkip 2 the counter goes 0 to 1 and 1 to 2 while
									// dropping two frames, then resets on the third, which is
									// delivered, so one frame in three passes.
									if (CameraEncoder.this.frameSkip > 0) {
										// set different frame-rate
										if (CameraEncoder.this.frameRate > 0) {
											if (CameraEncoder.this.frameSkipCounter < CameraEncoder.this.frameSkip
													&& isPframe == true) {
												CameraEncoder.this.frameSkipCounter++;
												submitFrame = false;
											} else {
												CameraEncoder.this.frameSkipCounter = 0;
												submitFrame = true;
											}
										} else {
											// real frame-rate
											if (CameraEncoder.this.frameSkipCounter < CameraEncoder.this.frameSkip) {
												CameraEncoder.this.frameSkipCounter++;
												submitFrame = false;
											} else {
												CameraEncoder.this.frameSkipCounter = 0;
												submitFrame = true;
											}
										}
									}

									if (submitFrame == true) {
										// type: 0 for I-frames, 1 otherwise
										CameraEncoder.this.listener.onEncodedFrame(
												outData, outData.length, (isPframe == true) ? (1) : (0));
									}
								}
							}

							// Checked before releaseOutputBuffer, so a stop in progress exits
							// without releasing the current buffer.
							if (CameraEncoder.this.state < 2) {
								break;
							}

							if (CameraEncoder.this.encoder != null) {
								CameraEncoder.this.encoder.releaseOutputBuffer(
										encoderStatus, false);
							}

							if ((info.flags & MediaCodec.BUFFER_FLAG_END_OF_STREAM) != 0) {

								break;
							}
						}
					}
				}
			}
		}
	};

	/**
	 * Called on a drain thread while encoderLock is held, so a slow listener delays further
	 * draining; length always equals data.length.
	 */
	public interface EncodedFrameListener {
		void onEncodedFrame(byte[] data, int length, int type);
	}
}
