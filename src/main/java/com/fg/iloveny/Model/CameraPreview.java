package com.fg.iloveny.Model;

import android.app.Activity;
import android.content.Context;
import android.hardware.Camera;
import android.util.Log;
import android.view.Surface;
import android.view.SurfaceHolder;
import android.view.SurfaceView;

import com.fg.iloveny.SelfieActivity;

import java.io.IOException;
import java.util.List;

// ----------------------------------------------------------------------

public class CameraPreview extends SurfaceView implements SurfaceHolder.Callback {

	private SurfaceHolder mHolder;
	private Camera mCamera;
	private int currentCameraId;
	public int angleToRotate = 0;
	private boolean flash = false;

	/**
	 * Static and overwritten by every bestCameraSize call, so it only describes the most recent
	 * choice across all instances.
	 */
	private static boolean lastBestCameraSizeIs1to1 = false;

	/**
	 * Takes ownership of the camera and releases it when the surface is destroyed.
	 */
	public CameraPreview(Context context, Camera camera, int cameraId, boolean flash) {
		super(context);
		mCamera = camera;
		this.currentCameraId = cameraId;
		this.flash = flash;

		// Install a SurfaceHolder.Callback so we get notified when the
		// underlying surface is created and destroyed.
		mHolder = getHolder();
		mHolder.addCallback(this);
	}

	public void surfaceCreated(SurfaceHolder holder) {
		// The Surface has been created, now tell the camera where to draw the preview.
		try {
			mCamera.setPreviewDisplay(holder);
			mCamera.startPreview();

		} catch (IOException e) {
			Log.e("iloveny", "Error setting camera preview: " + e.getMessage());
		}
	}

	/**
	 * mCamera is cleared after release, so initCamera and takePicture do nothing afterwards.
	 */
	public void surfaceDestroyed(SurfaceHolder holder) {
		// Stop the preview and release the camera
		if (mCamera != null) {
			mCamera.stopPreview();
			mCamera.release();
		}
		mCamera = null;
	}

	public void surfaceChanged(SurfaceHolder holder, int format, int w, int h) {

		/* If your preview can change or rotate, take care of those events here.
		 * Make sure to stop the preview before resizing or reformatting it.
		 */

		if (mHolder.getSurface() == null){
			// Preview surface does not exist
			return;
		}
		// Stop preview before making changes
		try {
			// Preview size and related parameters are changed only while the preview is stopped.
			mCamera.stopPreview();

		} catch (Exception e) {
			// Ignore: tried to stop a non-existent preview
		}

		// Set preview size and make any resize, rotate or
		// reformatting changes here.
		// Start preview with new settings
		initCamera();

		try {
			mCamera.setPreviewDisplay(mHolder);
			mCamera.startPreview();

		} catch (Exception e) {
			Log.e("iloveny", "Error starting camera preview: " + e.getMessage());
		}
	}

	/** Init camera */
	private void initCamera() {
		if (mCamera != null) {
			angleToRotate = getRotationAngle((Activity)this.getContext(), this.currentCameraId);

			Camera.Parameters p = null;
			try {
				p = mCamera.getParameters() ;
			} catch (Exception e) {
				Log.e("iloveny", Log.getStackTraceString(e));
			}

			if (p !=null) {
				// setRotation affects the saved JPEG, and setDisplayOrientation below affects the
				// on-screen preview. Both use the same angle.
				p.setRotation(angleToRotate);

				// Setup preview size
				List<Camera.Size> supportedPreviewSizes = p.getSupportedPreviewSizes();
				if ((supportedPreviewSizes != null) && (supportedPreviewSizes.size() > 0)) {
					Camera.Size previewSize = bestCameraSize(supportedPreviewSizes);
					if (previewSize != null) {
						p.setPreviewSize(previewSize.width,previewSize.height);

						// show advice if preview size is not 1:1
						if (!lastBestCameraSizeIs1to1) {
							if (getContext() != null) {
								if (getContext() instanceof SelfieActivity) {
									((SelfieActivity)getContext()).handleBadCameraPreview(previewSize);
								}
							}
						}
					}
				}

				// Setup photo size
				List<Camera.Size> supportedPictureSizes = p.getSupportedPictureSizes();
				if ((supportedPictureSizes != null) && (supportedPictureSizes.size() > 0)) {
					Camera.Size pictureSize = bestCameraSize(supportedPictureSizes);
					if (pictureSize != null) {
						p.setPictureSize(pictureSize.width,pictureSize.height);
					}				
				}
				
				// Flash light available setup
				List<String> supportedFlashModes = p.getSupportedFlashModes();
				// Flash on prefers torch, then on. Flash off prefers auto, then off. If neither is
				// listed, the mode is left unchanged.
				if ((supportedFlashModes != null) && (supportedFlashModes.size() > 0)) {
					if (flash) {
						if (supportedFlashModes.contains(Camera.Parameters.FLASH_MODE_TORCH)) {
							p.setFlashMode(Camera.Parameters.FLASH_MODE_TORCH);					
						} else if (supportedFlashModes.contains(Camera.Parameters.FLASH_MODE_ON)) {				
							p.setFlashMode(Camera.Parameters.FLASH_MODE_ON);
						}
					} else {
						if (supportedFlashModes.contains(Camera.Parameters.FLASH_MODE_AUTO)) {
							p.setFlashMode(Camera.Parameters.FLASH_MODE_AUTO);					
						} else if (supportedFlashModes.contains(Camera.Parameters.FLASH_MODE_OFF)) {				
							p.setFlashMode(Camera.Parameters.FLASH_MODE_OFF);
						}
					}
				}

				// Auto focus mode
				List<String> supportedFocusModes = p.getSupportedFocusModes();
				if ((supportedFocusModes != null) && (supportedFocusModes.contains(Camera.Parameters.FOCUS_MODE_CONTINUOUS_PICTURE))) {
					p.setFocusMode(Camera.Parameters.FOCUS_MODE_CONTINUOUS_PICTURE);
				}

				mCamera.setParameters(p);
				mCamera.setDisplayOrientation(angleToRotate);
			}
		}
	}

	/**
	 * Miráha kamery k aktuální rotaci obrazovky
	 * @param activity  Odkazující Activity
	 * @param cameraId  ID kamery
	 * @return  Úhel, potřebný pro natočení
	 */
	private static int getRotationAngle(Activity activity, int cameraId) {
		int degrees = 0;
		Camera.CameraInfo cameraInfo = new Camera.CameraInfo();
		Camera.getCameraInfo(cameraId, cameraInfo);

		// An unlisted rotation leaves degrees at 0.
		switch (activity.getWindowManager().getDefaultDisplay().getRotation()) {
		case Surface.ROTATION_0: degrees = 0; break;
		case Surface.ROTATION_90: degrees = 90; break;
		case Surface.ROTATION_180: degrees = 180; break;
		case Surface.ROTATION_270: degrees = 270; break;
		}

		int rotate;

		if (cameraId == Camera.CameraInfo.CAMERA_FACING_FRONT) {
			// Example: orientation 270 and display rotation 0 give 270, then (360 - 270) % 360 =
			// 90. Orientation 270 and rotation 90 give 0.
			rotate = (cameraInfo.orientation + degrees) % 360;
			rotate = (360 - rotate) % 360;  // compensate the mirror
		} else {  // back-facing
			// Example: orientation 90 with rotation 0 gives 90, and with rotation 90 gives 0.
			// Adding 360 keeps the result non-negative.
			rotate = (cameraInfo.orientation - degrees + 360) % 360;
		}

		return rotate;
	}

	/** Get the best camera size */
	private static Camera.Size bestCameraSize(List<Camera.Size> supportedSizes) {
		// Null or empty input returns null, with the flag false.
		lastBestCameraSizeIs1to1 = false;

		if ((supportedSizes == null) || (supportedSizes.size() == 0)) {
			return null;
		}

		Camera.Size bestCameraSize = null;

		// try to get the biggest 1:1 ratio
		for (int i = 0; i < supportedSizes.size(); i++) {
			Camera.Size currentCameraSize = supportedSizes.get(i);
			// The squareness test is evaluated before bestCameraSize.height, so a null best is
			// never dereferenced. Example: {1280x720, 640x640, 960x960} gives 960x960, and ties
			// keep the earlier size.
			if ((bestCameraSize == null) && currentCameraSize.width == currentCameraSize.height) {
				bestCameraSize = currentCameraSize;
			}
			else if ((currentCameraSize.width == currentCameraSize.height) && (currentCameraSize.height > bestCameraSize.height)) {
				bestCameraSize = currentCameraSize;
			}
		}
		if (bestCameraSize != null) {
			lastBestCameraSizeIs1to1 = true;
			return bestCameraSize;
		}

		// not found 1:1 rate => first choose bigger heights
		for (int i = 0; i < supportedSizes.size(); i++) {
			Camera.Size currentCameraSize = supportedSizes.get(i);
			if (bestCameraSize == null) {
				bestCameraSize = currentCameraSize;
			}
			else if (currentCameraSize.height > bestCameraSize.height) {
				bestCameraSize = currentCameraSize;
			}
		}

		return bestCameraSize;
	}
	
	public void takePicture(Camera.PictureCallback pictureCallback) {
		if (mCamera != null) {
			mCamera.takePicture(null, null, pictureCallback);
		}
	}
	
}
