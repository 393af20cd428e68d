/*
 * Shows a live camera preview on this surface, hands each preview frame to a PreviewListener and
 * focuses on the point the user touches. Opening waits for the surface: openCamera only records a
 * request until the surface is ready, surfaceChanged then opens the camera on a new thread, and
 * Handler message 1 gives the opened camera to the view and calls restartPreview. restartPreview
 * picks a preview size, a focus mode and an orientation, then starts the preview. Frames arrive in
 * one reused buffer that goes back to the camera after the listener has seen it. A touch is mapped
 * into the camera's -1000..1000 area space, and an optional focus indicator is animated at the
 * touch point.
 */
package com.dalvinor.momentslibrary.video;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.content.Context;
import android.graphics.Rect;
import android.hardware.Camera;
import android.os.Build;
import android.os.Handler;
import android.os.Message;
import android.util.AttributeSet;
import android.util.Log;
import android.view.MotionEvent;
import android.view.Surface;
import android.view.SurfaceHolder;
import android.view.SurfaceView;
import android.view.View;
import android.view.animation.AlphaAnimation;
import android.view.animation.Animation;
import android.view.animation.DecelerateInterpolator;
import android.view.animation.ScaleAnimation;
import android.widget.FrameLayout;
import android.widget.RelativeLayout;

import java.io.IOException;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

public class CameraView extends SurfaceView implements Camera.PreviewCallback, SurfaceHolder.Callback {
	
	/**
	 * Optional focus indicator view; focusOnPoint casts its layout params to
	 * RelativeLayout.LayoutParams, so it must sit in a RelativeLayout.
	 */
	private FrameLayout layoutFocus = null;
	/**
	 * Added to the indicator's computed margins, so the indicator can live in a parent whose
	 * origin is not this view's top-left corner.
	 */
	private int layoutFocusBaseTop = 0;
	private int layoutFocusBaseLeft = 0;
	private PreviewListener callback;

	public void setOnCameraViewCallback(PreviewListener callback) {
		this.callback = callback;
	}

	public FrameLayout getLayoutFocus() {
		return layoutFocus;
	}

	public void setLayoutFocus(FrameLayout layoutFocus) {
		this.layoutFocus = layoutFocus;
	}
	
	public void setLayoutFocusBaseTop(int layoutFocusBaseTop) {
		this.layoutFocusBaseTop = layoutFocusBaseTop;
	}

	public void setLayoutFocusBaseLeft(int layoutFocusBaseLeft) {
		this.layoutFocusBaseLeft = layoutFocusBaseLeft;
	}

	public int getLayoutFocusBaseTop() {
		return layoutFocusBaseTop;
	}

	public int getLayoutFocusBaseLeft() {
		return layoutFocusBaseLeft;
	}

	public int getPreviewWidth() {
		return previewWidth;
	}

	public int getPreviewHeight() {
		return previewHeight;
	}
	
	public int getCameraId() {
		return cameraId;
	}
	
	/**
	 * Camera in use: null until the handler adopts openedCamera, and set back to null whenever a
	 * preview call fails or the camera is released.
	 */
	Camera camera;
	private SurfaceHolder holder;
	
	/**
	 * Lets startPreview and stopPreview act only on a real state change, so listener start and
	 * stop callbacks fire once per change.
	 */
	private boolean previewing = false;
	private int previewWidth, previewHeight;
	/**
	 * Holds width*height*3/2 bytes, the size of one 12-bit-per-pixel frame such as the default
	 * NV21 format; 640x480 gives 460800 bytes.
	 */
	private byte[] previewBuffer;
	private Camera.Parameters cameraParameters;
	
	/**
	 * Written by the opening thread and read by the handler when message 1 arrives.
	 */
	private Camera openedCamera;
	/**
	 * Set before the open thread starts and cleared by the handler, so repeated surfaceChanged
	 * calls do not start a second open.
	 */
	private boolean opening = false;
	/**
	 * 0 uses the no-argument Camera.open(), which opens the first back-facing camera; any other id
	 * goes to Camera.open(int).
	 */
	private int cameraId = 0;
	private boolean surfaceReady = false;
	/**
	 * Built without a Looper argument, so it runs on the looper of the thread that constructs the
	 * view. If the surface was destroyed while the camera was opening, message 1 releases the new
	 * camera instead of adopting it.
	 */
	private Handler handler = new Handler(new Handler.Callback() {
	
		@Override
		public boolean handleMessage(Message msg) {
			if (msg.what == 1) {
				if (surfaceReady) {	// 打开成功
					camera = openedCamera;
					restartPreview();
				} else if (openedCamera != null) {
					openedCamera.release();
				}
				opening = false;
			}
			return false;
		}
	});
	
	/**
	 * isReady gates startPreview. onFrame gets the shared buffer, which is queued back to the
	 * camera as soon as onFrame returns, so a listener must copy any bytes it keeps.
	 */
	public interface PreviewListener {
		
		void onPreviewStarted ();
		void onPreviewStopped ();
		boolean isReady();
		void onFrame (byte[] frame);
	}
	
	public CameraView (Context context) {
		this(context, null);
	}
	
	public CameraView (Context context, AttributeSet attributes) {
		this(context, attributes, 0);
	}
	
	/**
	 * The view registers as its own surface callback, which is what lets opening and preview wait
	 * for surfaceChanged.
	 */
	public CameraView (Context context, AttributeSet attributes, int style) {
		super(context, attributes, style);
		holder = getHolder();
		holder.addCallback(this);
		holder.setType(SurfaceHolder.SURFACE_TYPE_PUSH_BUFFERS);
		setOnTouchListener(touchListener);
	}

	/**
	 * Remembers an open request made before the surface existed; surfaceDestroyed also sets it, so
	 * a camera released along with the surface is reopened when the surface comes back.
	 */
	private boolean pendingOpen = false;
	
	/**
	 * Runs on whichever thread calls it; surfaceChanged calls it from a worker thread, and the
	 * handler then moves the result to its own thread.
	 */
	public final void openCamera() {
		if (!surfaceReady) {
			pendingOpen = true;
			return;
		}
		// 开始打开相机
		getClass().getName();
		if (cameraId == 0) {
			openedCamera = Camera.open();
		} else {
			openedCamera = Camera.open(cameraId);
		}
		// A failed setPreviewDisplay is only printed; message 1 is still sent.
		try {
			openedCamera.setPreviewDisplay(holder);
		} catch (IOException e) {
			e.printStackTrace();
		}
		getClass().getName();
		handler.sendEmptyMessage(1);
	}
	
	/**
	 * Applies the same size, buffer, focus and orientation setup as restartPreview, but neither
	 * stops nor starts the preview.
	 */
	@SuppressLint("NewApi") 
	private void configureCamera() {
		
		camera.setPreviewCallbackWithBuffer(this);
		cameraParameters = camera.getParameters();
		
		// Target size: an exact 640x480 match ends the search at once.
		int width = 640, height = 480;
		List<Camera.Size> sizes = camera.getParameters().getSupportedPreviewSizes();
		if (sizes != null && sizes.size() > 0) {
			Collections.sort(sizes, new CameraHelper.CameraSizeComparator());
			float bestAspectRatio = -1;
			Camera.Size bestSize = null, bestFitSize = null;
			for (int i=0; i < sizes.size(); i++) {
				Camera.Size s = sizes.get(i);
				if (s == null) {
					continue;
				}
				float currentAspectRatio = s.width / s.height;
				if (bestSize != null) {
					// Prefers the aspect ratio closest to 1 and breaks ties by height closest to
					// 480.
					if (Math.abs(1 - currentAspectRatio) < Math.abs(1 - bestAspectRatio)) {
						bestSize = s;
						bestAspectRatio = currentAspectRatio;
					} else if (Math.abs(1 - currentAspectRatio) == Math.abs(1 - bestAspectRatio)
							&& Math.abs(s.height - height) < Math.abs(bestSize.height - height)) {
						bestSize = s;
						bestAspectRatio = currentAspectRatio;
					}
				} else {
					bestSize = s;
					bestAspectRatio = currentAspectRatio;
				}
				if (s.width == width && s.height == height) {
					bestFitSize = s;
					break;
				}
			}
			if (bestFitSize == null) {
				bestFitSize = bestSize;
			}
			if (bestFitSize != null) {
				previewWidth = bestFitSize.width;
				previewHeight = bestFitSize.height;
				cameraParameters.setPreviewSize(previewWidth, previewHeight);
			}
		}
		// When no sizes are reported, the buffer uses the earlier previewWidth and previewHeight,
		// which are 0 before any size has been chosen.
		previewBuffer = new byte[previewWidth * previewHeight * 3 / 2];
		camera.addCallbackBuffer(previewBuffer);

		List<String> focusModes = cameraParameters.getSupportedFocusModes();
		if (focusModes != null) {
			getClass().getName();
			// A few device models matched on Build.MODEL get continuous-picture focus when
			// supported; all others try continuous-video, then fixed.
			if ((android.os.Build.MODEL.startsWith("GT-I950") || android.os.Build.MODEL.endsWith("SCH-I959") || android.os.Build.MODEL.endsWith("MEIZU MX3")) && focusModes.contains(Camera.Parameters.FOCUS_MODE_CONTINUOUS_PICTURE)) {
				cameraParameters.setFocusMode(Camera.Parameters.FOCUS_MODE_CONTINUOUS_PICTURE);
			} else if (focusModes.contains(Camera.Parameters.FOCUS_MODE_CONTINUOUS_VIDEO)) {
				cameraParameters.setFocusMode(Camera.Parameters.FOCUS_MODE_CONTINUOUS_VIDEO);
			} else {
				cameraParameters.setFocusMode(Camera.Parameters.FOCUS_MODE_FIXED);
			}
		}

		// The cast needs the view's context to be an Activity.
		setDisplayOrientation(camera, (Activity)getContext(), cameraId);
		
		camera.setParameters(cameraParameters);
	}
	
	// 根据屏幕旋转和相机朝向设置预览方向
	private static void setDisplayOrientation(Camera camera, Activity activity, int cameraId) {
		int result = 0;
		if (Build.VERSION.SDK_INT > 8) {
			Camera.CameraInfo info = new Camera.CameraInfo();
			Camera.getCameraInfo(cameraId, info);
			switch (activity.getWindowManager().getDefaultDisplay().getRotation()) {
				case Surface.ROTATION_90:
					result = 90;
					break;
				case Surface.ROTATION_180:
					result = 180;
					break;
				case Surface.ROTATION_270:
					result = 270;
					break;
				default:
					break;
			}
			if (info.facing == Camera.CameraInfo.CAMERA_FACING_FRONT) {
				result = (360 - (info.orientation + result) % 360) % 360;
			} else {
				result = (info.orientation - result + 360) % 360;
			}
		}
		camera.setDisplayOrientation(result);
	}
	
	private void allocatePreviewBuffer() {
		previewBuffer = new byte[previewWidth * previewHeight * 3 / 2];
		camera.addCallbackBuffer(previewBuffer);
	}

	/**
	 * Returns without doing anything if a preview is already running, there is no camera, or the
	 * listener is not ready. After starting, it focuses on the centre of the top 4:3 area; a
	 * 1080-wide view gives x 540 and y 1080*480/640/2 = 405.
	 */
	public final void startPreview() {
		
		if (previewing) {
			return;
		}
		
		if (camera == null) {
			return;
		}
		
		if (callback != null && !callback.isReady()) {
			return;
		}
		
		try {
			camera.startPreview();
			camera.autoFocus(null);
			previewing = true;
			if (this.callback != null) {
				this.callback.onPreviewStarted();
			}
			
			float x = CameraView.this.getWidth() / 2;
			float y = CameraView.this.getWidth() * 480 / 640 / 2;
			focusOnPoint(x, y);
			
		} catch (Exception e) {
			e.printStackTrace();
			camera.release();
			camera = null;
		}
	}
	
	public final void stopPreview() {
		
		if (!previewing) {
			return;
		}
		
		if (camera == null) {
			return;
		}
		
		try {
			camera.stopPreview();
			previewing = false;
			if (this.callback != null) {
				this.callback.onPreviewStopped();
			}
		} catch (Exception e) {
			e.printStackTrace();
			camera.release();
			camera = null;
		}
	}
	
	/**
	 * Stops first so onPreviewStopped fires, and clears the frame callback before release.
	 */
	private void releaseCamera() {
		
		if (camera == null) {
			return;
		}
		
		stopPreview();
		camera.setPreviewCallback(null);
		camera.release();
		camera = null;
	}
	
	@Override
	public void surfaceChanged(SurfaceHolder holder, int format, int width, int height) {
		getClass().getName();
		surfaceReady = true;
		
		if (previewing) {
			return;
		}
		
		if (camera == null && pendingOpen) {
			if (opening) {
				return;
			}
			opening = true;
			// 在子线程中打开相机
			new Thread(new Runnable() {
				@Override
				public void run() {
					openCamera();
				}
			}).start();
			
		} else if (camera != null) {
			restartPreview();
		}
	}
	
	/**
	 * Needs a non-null camera; the handler and surfaceChanged both call it only in that case.
	 */
	private void restartPreview() {
		stopPreview();
		// 重启预览
		getClass().getName();
		camera.setPreviewCallbackWithBuffer(this);
		cameraParameters = camera.getParameters();
		
		int width = 640, height = 480;
		List<Camera.Size> sizes = camera.getParameters().getSupportedPreviewSizes();
		if (sizes != null && sizes.size() > 0) {
			Collections.sort(sizes, new CameraHelper.CameraSizeComparator());
			float bestAspectRatio = -1;
			Camera.Size bestSize = null, bestFitSize = null;
			for (int i=0; i < sizes.size(); i++) {
				Camera.Size s = sizes.get(i);
				if (s == null) {
					continue;
				}
				// Example with no 640x480 listed: 1280x720 has ratio 1.78 and 352x288 has ratio
				// 1.22, so 352x288 wins as closer to square.
				float currentAspectRatio = (float) s.width / s.height;
				if (bestSize != null) {
					if (Math.abs(1 - currentAspectRatio) < Math.abs(1 - bestAspectRatio)) {
						bestSize = s;
						bestAspectRatio = currentAspectRatio;
					} else if (Math.abs(1 - currentAspectRatio) == Math.abs(1 - bestAspectRatio)
							&& Math.abs(s.height - height) < Math.abs(bestSize.height - height)) {
						bestSize = s;
						bestAspectRatio = currentAspectRatio;
					}
				} else {
					bestSize = s;
					bestAspectRatio = currentAspectRatio;
				}
				if (s.width == width && s.height == height) {
					bestFitSize = s;
					break;
				}
			}
			if (bestFitSize == null) {
				bestFitSize = bestSize;
			}
			if (bestFitSize != null) {
				previewWidth = bestFitSize.width;
				previewHeight = bestFitSize.height;
				cameraParameters.setPreviewSize(previewWidth, previewHeight);
			}
		}
		previewBuffer = new byte[previewWidth * previewHeight * 3 / 2];
		camera.addCallbackBuffer(previewBuffer);

		List<String> focusModes = cameraParameters.getSupportedFocusModes();
		if (focusModes != null) {
			getClass().getName();
			if ((android.os.Build.MODEL.startsWith("GT-I950") || android.os.Build.MODEL.endsWith("SCH-I959") || android.os.Build.MODEL.endsWith("MEIZU MX3")) && focusModes.contains(Camera.Parameters.FOCUS_MODE_CONTINUOUS_PICTURE)) {
				cameraParameters.setFocusMode(Camera.Parameters.FOCUS_MODE_CONTINUOUS_PICTURE);
			} else if (focusModes.contains(Camera.Parameters.FOCUS_MODE_CONTINUOUS_VIDEO)) {
				cameraParameters.setFocusMode(Camera.Parameters.FOCUS_MODE_CONTINUOUS_VIDEO);
			} else {
				cameraParameters.setFocusMode(Camera.Parameters.FOCUS_MODE_FIXED);
			}
		}

		setDisplayOrientation(camera, (Activity)getContext(), cameraId);
		
		camera.setParameters(cameraParameters);
		getClass().getName();
		// May still leave the preview stopped if the listener reports not ready.
		startPreview();
		getClass().getName();
	}

	@Override
	public void surfaceCreated(SurfaceHolder holder) {
		getClass().getName();
		if (camera == null) {
			return;
		}
		try {
			stopPreview();
			camera.setPreviewDisplay(holder);
		} catch (Exception e) {
			e.printStackTrace();
			camera.release();
			camera = null;
		}
	}

	@Override
	public void surfaceDestroyed(SurfaceHolder holder) {
		getClass().getName();
		surfaceReady = false;
		if (camera == null) {
			return;
		}
		pendingOpen = true;
		releaseCamera();
	}

	@Override
	public void onPreviewFrame(byte[] data, Camera camera) {
		if (callback != null) {
			callback.onFrame(data);
		}
		camera.addCallbackBuffer(data);
	}
	
	/**
	 * Assumes the preview is rotated 90 degrees: screen x maps to camera y from 1000 down to
	 * -1000, and screen y is scaled over the full preview height width*previewWidth/previewHeight.
	 * With width 1080, a 640x480 preview and a tap at (540,405): newY = 0 and newX = -1000 +
	 * 405*2000/1440 = -437.5.
	 */
	private boolean focusOnPoint(float x, float y) {
		// 屏幕坐标换算为相机对焦区域坐标(-1000~1000)，预览方向旋转了90度，所以x、y互换
		float newY = -1000 + ((CameraView.this.getWidth() - x) * 2000f / CameraView.this.getWidth());
		float newX = -1000 + (y * 2000f / (CameraView.this.getWidth() * getPreviewWidth() / getPreviewHeight())); // 这里因为可以大于屏幕界限所以做完有可能裁掉部分
		
		getClass().getName();
		new StringBuilder("new x, y = ").append(newX).append(",").append(newY);
		
		// A 200x200 box around the point is clamped to -1000..1000; if clamping leaves it empty,
		// no focus is attempted.
		final Rect region = new Rect((int)(newX - 100), (int)(newY - 100), (int)(newX + 100), (int)(newY + 100));
		if (region.right > 1000) {
			region.right = 1000;
		}
		if (region.bottom > 1000) {
			region.bottom = 1000;
		}
		if (region.left < -1000) {
			region.left = -1000;
		}
		if (region.top < -1000) {
			region.top = -1000;
		}

		if (region.left >= region.right || region.top >= region.bottom) {
			return false;
		}

		List<Camera.Area> focusAreas = new ArrayList<Camera.Area>();
		// 1000 is the highest weight a Camera.Area accepts.
		focusAreas.add(new Camera.Area(region, 1000));
		// On success the callback hides the indicator and cancels autofocus; if focusing cannot
		// start, the indicator is hidden and false is returned.
		if (!startAutoFocus(new Camera.AutoFocusCallback() {
			@Override
			public void onAutoFocus(boolean success, Camera camera) {
				if (success) {
					if (layoutFocus != null) {
						layoutFocus.setVisibility(View.GONE);
					}
					camera.cancelAutoFocus();
				}
			}
		}, focusAreas)) {
			if (layoutFocus != null) {
				layoutFocus.setVisibility(View.GONE);
			}
			return false;
		}
		
		// Centres the indicator on the touch, clamps it to the view width and the 4:3 preview
		// height width*480/640, then adds the base offsets.
		if (layoutFocus != null) {
			RelativeLayout.LayoutParams layoutParams = (RelativeLayout.LayoutParams) layoutFocus.getLayoutParams();
			x = (int) x - layoutFocus.getWidth() / 2;
			y = (int) y - layoutFocus.getHeight() / 2;
			if (x < 0) {
				x = 0;
			}
			if (y < 0) {
				y = 0;
			}
			if (x + layoutFocus.getWidth() > CameraView.this.getWidth()) {
				x = CameraView.this.getWidth() - layoutFocus.getWidth();
			}
			if (y + layoutFocus.getHeight() > CameraView.this.getWidth() * 480/ 640) {
				y = CameraView.this.getWidth() * 480 / 640 - layoutFocus.getHeight();
			}
			layoutParams.leftMargin = (int) x + layoutFocusBaseLeft;
			layoutParams.topMargin = (int) y + layoutFocusBaseTop;
			layoutFocus.setLayoutParams(layoutParams);
			layoutFocus.setVisibility(View.VISIBLE);
			
			// Shrinks from 2x to 1x over 300 ms, then fades between 1.0 and 0.3 for four 150 ms
			// passes before the indicator becomes invisible.
			ScaleAnimation scaleAnimation = new ScaleAnimation(2, 1, 2, 1, Animation.RELATIVE_TO_SELF, 0.5f, Animation.RELATIVE_TO_SELF, 0.5f);
			scaleAnimation.setDuration(300);
			scaleAnimation.setFillAfter(true);
			scaleAnimation.setInterpolator(new DecelerateInterpolator());
			scaleAnimation.setAnimationListener(new Animation.AnimationListener() {
				
				@Override
				public void onAnimationStart(Animation animation) {
					
				}
				
				@Override
				public void onAnimationRepeat(Animation animation) {
					
				}
				
				@Override
				public void onAnimationEnd(Animation animation) {
					AlphaAnimation alphaAnimation = new AlphaAnimation(1.0f, 0.3f);
					alphaAnimation.setDuration(150);
					alphaAnimation.setRepeatCount(3);
					alphaAnimation.setRepeatMode(Animation.REVERSE);
					alphaAnimation.setAnimationListener(new Animation.AnimationListener() {
						
						@Override
						public void onAnimationStart(Animation animation) {
							
						}
						
						@Override
						public void onAnimationRepeat(Animation animation) {
							
						}
						
						@Override
						public void onAnimationEnd(Animation animation) {
							layoutFocus.setVisibility(View.INVISIBLE);
						}
					});
					layoutFocus.clearAnimation();
					layoutFocus.startAnimation(alphaAnimation);
				}
			});
			layoutFocus.clearAnimation();
			layoutFocus.startAnimation(scaleAnimation);
		}
		
		return true;
	}
	
	/**
	 * Sets areas only when the device supports at least one, applies them with the focus mode in a
	 * single setParameters call, then starts autofocus. Any exception is logged and returns false.
	 * The areas stay in cameraParameters for later setParameters calls.
	 */
	private boolean startAutoFocus(Camera.AutoFocusCallback callback, List<Camera.Area> focusAreas) {
		if (camera == null || cameraParameters == null) {
			return false;
		}
		try {
			camera.cancelAutoFocus();
			if (cameraParameters.getMaxNumFocusAreas() > 0) {
				cameraParameters.setFocusAreas(focusAreas);
			}

			if (cameraParameters.getMaxNumMeteringAreas() > 0) {
				cameraParameters.setMeteringAreas(focusAreas);
			}

			List<String> focusModes = cameraParameters.getSupportedFocusModes();
			if (focusModes != null) {
				getClass().getName();
				if ((android.os.Build.MODEL.startsWith("GT-I950") || android.os.Build.MODEL.endsWith("SCH-I959") || android.os.Build.MODEL.endsWith("MEIZU MX3")) && focusModes.contains(Camera.Parameters.FOCUS_MODE_CONTINUOUS_PICTURE)) {
					cameraParameters.setFocusMode(Camera.Parameters.FOCUS_MODE_CONTINUOUS_PICTURE);
				} else if (focusModes.contains(Camera.Parameters.FOCUS_MODE_CONTINUOUS_VIDEO)) {
					cameraParameters.setFocusMode(Camera.Parameters.FOCUS_MODE_CONTINUOUS_VIDEO);
				} else {
					cameraParameters.setFocusMode(Camera.Parameters.FOCUS_MODE_FIXED);
				}
			}
			camera.setParameters(cameraParameters);
			camera.autoFocus(callback);
		} catch (Exception e) {
			Log.e(getClass().getName(), "autoFocus", e);
			return false;
		}
		return true;
	}
	
	@SuppressLint("ClickableViewAccessibility") 
	private View.OnTouchListener touchListener = new View.OnTouchListener() {
		
		@Override
		public boolean onTouch(View v, MotionEvent event) {
			if (event.getAction() != MotionEvent.ACTION_DOWN) {
				return true;
			}
			focusOnPoint(event.getX(), event.getY());
			return true;
		}
	};
}
