/*
 * Runs a camera screen that takes a square selfie, draws an optional name strip and an overlay
 * image onto it, then swaps the live preview for the result through a chain of animations that
 * ends in a row of share buttons. A shutter tap hands the picture bytes to pictureCallback, which
 * starts a HandleSelfie worker thread; the worker crops, rotates, draws and saves the image, then
 * posts to the main thread, which stores currentBitmap and calls showResult. The show and hide
 * sequences are step machines: each listener's onAnimationEnd runs the step for the shared
 * currentAnimation counter and then increments it, so showResult and HideResult reset it to 0
 * before starting. The preview is rebuilt by createCameraPreview whenever the camera, the flash or
 * the permissions change, and is torn down in onPause and while a result is shown.
 */
package com.fg.iloveny;

import android.Manifest;
import android.animation.Animator;
import android.animation.ObjectAnimator;
import android.animation.ValueAnimator;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.Matrix;
import android.graphics.Paint;
import android.hardware.Camera;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.os.Message;
import android.provider.MediaStore;
import android.util.Log;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.fg.iloveny.Model.CameraPreview;
import com.fg.iloveny.Model.CoreExtendedActivity;
import com.fg.iloveny.Model.IRequestPermissionsCallback;
import com.nostra13.universalimageloader.core.ImageLoader;

import java.io.FileOutputStream;
import java.util.Timer;
import java.util.TimerTask;

/**
 * HandleSelfie.run and AnimationTimerTask.run execute off the main thread and reach the views only
 * by posting to a Handler bound to the main looper; the other inner classes are view or animator
 * callbacks.
 */
public class SelfieActivity extends CoreExtendedActivity implements IRequestPermissionsCallback {
    // Constants
    public static final int CAMERA_BACK = 0;
    /**
     * These two ids are passed unchanged to Camera.open and to CameraPreview, and SwitchCamera
     * toggles between only these two values.
     */
    public static final int CAMERA_FRONT = 1;
    /**
     * Intent extra key for the name that is drawn onto the selfie, shown in the name label, used
     * as the gallery title and put into the analytics labels.
     */
    public static final String EXTRA_NAME = "com.fg.iloveny.EXTRA_NAME";

    // UI
    private ImageLoader imageLoader;
    /**
     * createCameraPreview adds the CameraPreview here and removeCameraPreview empties it, so it
     * holds at most the one current preview.
     */
    private FrameLayout cameraPreviewContainer;
    /**
     * Visible only while the back camera is selected; createCameraPreview sets this after each
     * successful camera open.
     */
    private Button flash;

    // Data
    private int adventureId;
    /**
     * adventureId and name come from saved state or from the intent; name may be null when the
     * extra is absent, so every use checks it first.
     */
    private String name;
    /**
     * Set on the main thread by the HandleSelfie handler once a shot has been composed; showResult
     * displays it and SaveSelfie writes it to the gallery.
     */
    private Bitmap currentBitmap = null;

    /**
     * Starts on the front camera and changes only in SwitchCamera.
     */
    private int selectedCamera = CAMERA_FRONT;
    /**
     * Toggled only while the back camera is selected and kept when switching to the front one; it
     * reaches the hardware only through the CameraPreview constructor, which is why Flash rebuilds
     * the preview.
     */
    private boolean flashActive = false;

    // Selfie
    private CameraPreview cameraPreview = null;
    /**
     * Moves decoding, cropping, drawing and file writing onto a new thread per shot, so the
     * callback itself returns at once.
     */
    private Camera.PictureCallback pictureCallback = new Camera.PictureCallback() {
        @Override
        public void onPictureTaken(byte[] data, Camera camera) {
            new Thread(new HandleSelfie(data)).start();
        }
    };
    /**
     * True from showResult until the last step of the hide chain; while true, onResume neither
     * asks for permissions nor rebuilds the preview.
     */
    private boolean isShowingResult = false;
    /**
     * Step index shared by ShowResultAnimatorListener and HideResultAnimatorListener; each end
     * callback runs the case for the current value and then increments it.
     */
    private int currentAnimation = 0;

    // *********************************************************************************************
    // * Tasks
    // *********************************************************************************************

    private class HandleSelfie implements Runnable {
        /**
         * Holds one captured frame; run builds the finished bitmap and then posts an empty
         * message, and the handler chooses between showing the result and a toast purely by
         * whether bitmap was set.
         */
        public byte[] data;
        private Bitmap bitmap = null;
        /**
         * Side length of the square crop, written by rotateMirror and read by run to scale the
         * name strip.
         */
        private int trueSize = 0;
        private Handler uiHandler;

        /**
         * The handler is bound to the main looper, so handleMessage touches the views on the UI
         * thread whichever thread builds this object.
         */
        HandleSelfie(byte[] data) {
            this.data = data;
            // UI Handler, have to do in UI thread
            uiHandler = new Handler(Looper.getMainLooper()) {
                @Override
                public void handleMessage(Message m) {
                    // bitmap is non-null once run has assigned it after drawing; a failure while
                    // saving the file after that point still leads to the result being shown.
                    super.handleMessage(m);
                    // Image complete or NULL when error occured
                    if (bitmap != null) {
                        // Populate local object for UI
                        currentBitmap = bitmap;
                        // Show result
                        showResult();
                    } else {
                        // Reached when decoding, cropping or drawing failed before bitmap was
                        // assigned.
                        Toast.makeText(SelfieActivity.this, R.string.selfie_error, Toast.LENGTH_LONG).show();
                    }
                }
            };
        }

        @Override
        public void run() {
            // Create bitmap
            try {
                // decodeByteArray returns null for data it cannot decode; rotateMirror then
                // catches the resulting NullPointerException itself and returns null, so selfie is
                // null and control falls through to the failure message at the end.
                Bitmap selfie = rotateMirror(BitmapFactory.decodeByteArray(data, 0, data.length));

                if (selfie != null) {

                    // Scales the strip and text sizes, which are given for a 1080-pixel side; with
                    // trueSize 720 the factor is 0.667, giving a strip about 83 px tall, 40 px
                    // text, a 30 px left inset and a baseline near y 683.
                    float relation = (float) trueSize / 1080f;

                    // Overlay
                    Bitmap overlay = BitmapFactory.decodeResource(getResources(), R.drawable.selfie_overlay);

                    // Resize overlay
                    overlay = resizeBitmap(overlay, selfie.getWidth(), selfie.getHeight());

                    // Merge
                    Canvas canvas = new Canvas(selfie);


                    // Draw name
                    if (name != null && !name.isEmpty()) {
                        // Name background
                        Paint paintRect = new Paint();
                        paintRect.setColor(getResources().getColor(R.color.selfie_name_background));
                        // Full-width strip along the bottom edge, 125 × relation tall; at trueSize
                        // 1080 it spans y 955 to 1080.
                        canvas.drawRect(0, trueSize - (125f * relation), (float) trueSize, trueSize, paintRect);

                        // Name text
                        Paint paintText = new Paint(Paint.ANTI_ALIAS_FLAG);
                        paintText.setColor(getResources().getColor(R.color.white));
                        paintText.setTextSize(60f * relation);
                        paintText.setTypeface(getAmericanTypewriterStdMed());

                        // Baseline sits 55 × relation above the bottom and the text starts 45 ×
                        // relation from the left; at 1080 that is x 45, y 1025, inside the strip.
                        // The overlay is drawn afterwards, so it covers the name wherever it is
                        // opaque.
                        canvas.drawText(name, 45f * relation, trueSize - (55f * relation), paintText);
                    }

                    // Overlay
                    canvas.drawBitmap(overlay, new Matrix(), null);

                    // Done
                    bitmap = selfie;

                    // Save to internal storage as PNG
                    FileOutputStream stream = openFileOutput("selfie_" + String.valueOf(11) + "_" + String.valueOf
                            (adventureId) + ".jpg", MODE_PRIVATE);
                    // bitmap is already assigned, so if openFileOutput or compress throws, the
                    // catch below falls through to the final sendMessage and the result is still
                    // shown. The file lands in the app's private files directory, named after
                    // adventureId, and MODE_PRIVATE without append replaces an earlier file of the
                    // same name.
                    try {
                        selfie.compress(Bitmap.CompressFormat.PNG, 90, stream);
                    } finally {
                        // Closing in finally releases the stream even when compress throws.
                        stream.close();
                    }

                    // Send empty message as callback
                    uiHandler.sendMessage(new Message());

                    // Skips the second sendMessage at the end, so the handler runs exactly once
                    // per shot.
                    return;
                }
            } catch (Exception e) {
                // Any failure is only logged; control then reaches the sendMessage below, with
                // bitmap still null unless the failure came after its assignment.
                Log.e("iloveny", Log.getStackTraceString(e));
            } catch (OutOfMemoryError e) {
                // OutOfMemoryError is an Error rather than an Exception, so the catch above would
                // not take it.
                Log.e("iloveny", Log.getStackTraceString(e));
            }

            // Send empty message as callback
            uiHandler.sendMessage(new Message());
        }

        /**
         * Builds the orientation matrix, then crops the centred square whose side is the smaller
         * source dimension and applies the matrix in the same createBitmap call; returns null on
         * any failure.
         */
        private Bitmap rotateMirror(Bitmap source) {
            try {
                // The matrix stays the identity for any selectedCamera value other than the two
                // constants.
                Matrix matrix = new Matrix();

                // Front camera
                if (selectedCamera == CAMERA_FRONT) {
                    // Rotate by the preview angle
                    matrix.postRotate(-cameraPreview.angleToRotate);

                    // Front camera is mirrored
                    float[] mirrorY = {-1, 0, 0, 0, 1, 0, 0, 0, 1};
                    // The values form a scale of -1 on x, a left-right flip; postConcat applies it
                    // after the rotation, and the front camera rotates by the negated preview
                    // angle while the back camera uses it as is.
                    Matrix matrixMirrorY = new Matrix();
                    matrixMirrorY.setValues(mirrorY);
                    matrix.postConcat(matrixMirrorY);
                }
                // Back camera
                else if (selectedCamera == CAMERA_BACK) {
                    // The back camera only rotates, by the positive preview angle, with no flip.
                    matrix.postRotate(cameraPreview.angleToRotate);
                }

                // trueSize starts as the width and is lowered to the height below when the height
                // is smaller.
                trueSize = source.getWidth();

                if (source.getWidth() != source.getHeight()) {
                    if (trueSize > source.getHeight()) {
                        trueSize = source.getHeight();

                        // Landscape case: a 1920×1080 frame gives trueSize 1080 and an x offset of
                        // (1920 − 1080) / 2 = 420, so columns 420 to 1499 are kept at full height.
                        return Bitmap.createBitmap(source, (source.getWidth() - trueSize) / 2, 0, trueSize, trueSize,
                                matrix, true);
                    } else {
                        // Portrait case: a 1080×1920 frame keeps rows 420 to 1499 at full width.
                        return Bitmap.createBitmap(source, 0, (source.getHeight() - trueSize) / 2, trueSize, trueSize,
                                matrix, true);
                    }
                } else {
                    // An already square frame is transformed whole, without cropping.
                    return Bitmap.createBitmap(source, 0, 0, trueSize, trueSize, matrix, true);
                }

            } catch (Exception e) {
                Log.e("iloveny", Log.getStackTraceString(e));
            } catch (OutOfMemoryError e) {
                Log.e("iloveny", Log.getStackTraceString(e));
            }

            // A null result makes run skip drawing and report failure.
            return null;
        }

        /**
         * Stretches the bitmap to exactly the given size without keeping its aspect ratio; a
         * 1080×1080 overlay scaled to 720×720 uses 0.667 on both axes.
         */
        private Bitmap resizeBitmap(Bitmap bitmap, int newWidth, int newHeight) {
            int width = bitmap.getWidth();
            int height = bitmap.getHeight();

            float scaleWidth = ((float) newWidth) / width;
            float scaleHeight = ((float) newHeight) / height;

            Matrix matrix = new Matrix();
            matrix.postScale(scaleWidth, scaleHeight);

            // Filtering is off, so pixels are sampled without smoothing.
            Bitmap resizedBitmap = Bitmap.createBitmap(bitmap, 0, 0, width, height, matrix, false);
            // The input is recycled, so callers must not use the bitmap they passed in; run
            // replaces its overlay reference with the returned one.
            bitmap.recycle();

            return resizedBitmap;
        }
    }

    /**
     * Close button handler: pops the share items out in the reverse of the order they popped in,
     * and the headline goes last with selfieAlert set, so its end callback starts restoring the
     * camera screen.
     */
    private class HideResult implements View.OnClickListener {
        @Override
        public void onClick(View v) {
            // The restore chain started after the headline shrinks reads this counter, so it must
            // begin at 0.
            currentAnimation = 0;

            long delay = 0;

            // Because delay is updated after scheduling, the six items start at 0, 0, 80, 160, 240
            // and 320 ms.
            for (int a = 0; a < 6; a++) {
                View view = null;

                switch (a) {
                    case 0:
                        view = findViewById(R.id.button_email);
                        break;
                    case 1:
                        view = findViewById(R.id.button_twitter);
                        break;
                    case 2:
                        view = findViewById(R.id.button_instagram);
                        break;
                    case 3:
                        view = findViewById(R.id.button_fb);
                        break;
                    case 4:
                        view = findViewById(R.id.selfie_share_subheadline);
                        break;
                    case 5:
                        view = findViewById(R.id.selfie_share_headline);
                        break;
                }

                if (view != null) {
                    Timer timer = new Timer();
                    // Each view gets its own Timer whose task builds the animators and posts them
                    // to the main thread.
                    timer.schedule(new AnimationTimerTask(true, view, (a == 5)), delay);
                }

                // Using a rather than a + 1 leaves the first two items at the same delay.
                delay = (long) a * 80;
            }
        }
    }

    /**
     * Restore chain started by the flash button's alpha animator; each step attaches a new
     * instance of this listener to its own alpha animator, so the next case runs when that 200 ms
     * animation ends.
     */
    private class HideResultAnimatorListener implements Animator.AnimatorListener {
        @Override
        public void onAnimationStart(Animator animation) {
        }

        @Override
        public void onAnimationEnd(Animator animation) {
            try {
                switch (currentAnimation) {
                    case 0:
                        View takePhotoToHide = findViewById(R.id.selfie_take_photo);
                        // The tag holds the Y that ShowResultAnimatorListener saved before moving
                        // the button away; the cast unboxes the stored Float.
                        ObjectAnimator animatorHide = ObjectAnimator.ofFloat(takePhotoToHide, "Y", (float) takePhotoToHide.getTag());
                        animatorHide.setDuration(200);
                        animatorHide.start();

                        // Only the alpha animator carries the listener; both animations last 200
                        // ms, so they end together.
                        animatorHide = ObjectAnimator.ofFloat(takePhotoToHide, "alpha", 1f);
                        animatorHide.addListener(new HideResultAnimatorListener());
                        animatorHide.setDuration(200);
                        animatorHide.start();
                        break;
                    case 1:
                        View changeCameraToHide = findViewById(R.id.selfie_change_camera);
                        // Same restore for the change-camera button; its end triggers case 2.
                        animatorHide = ObjectAnimator.ofFloat(changeCameraToHide, "Y", (float) changeCameraToHide.getTag());
                        animatorHide.setDuration(200);
                        animatorHide.start();

                        animatorHide = ObjectAnimator.ofFloat(changeCameraToHide, "alpha", 1f);
                        animatorHide.addListener(new HideResultAnimatorListener());
                        animatorHide.setDuration(200);
                        animatorHide.start();
                        break;
                    // Last step: swaps the result back for the camera, drops the bitmap from the
                    // ImageView, reopens the preview and clears isShowingResult so onResume may
                    // rebuild it again.
                    case 2:
                        // Show camera
                        findViewById(R.id.selfie_camera_container).setVisibility(View.VISIBLE);
                        // Hide result
                        findViewById(R.id.selfie_result_image_container).setVisibility(View.GONE);
                        ((ImageView) findViewById(R.id.selfie_result_image)).setImageBitmap(null);
                        // Update camera preview
                        createCameraPreview();
                        // Set state
                        isShowingResult = false;
                        break;
                }

                // An exception skips both this increment and the next listener, which ends the
                // chain at that step.
                currentAnimation++;
            } catch (Exception e) {
                Log.e("iloveny", Log.getStackTraceString(e));
            }
        }

        @Override
        public void onAnimationCancel(Animator animation) {
        }

        @Override
        public void onAnimationRepeat(Animator animation) {
        }
    }

    /**
     * Show chain started by the scaleY animator in showResult, with cases 0 to 5; in each step
     * only one animator carries a new listener, and that one starts the next step.
     */
    private class ShowResultAnimatorListener implements Animator.AnimatorListener {
        @Override
        public void onAnimationStart(Animator animation) {
        }

        @Override
        public void onAnimationEnd(Animator animation) {
            try {
                switch (currentAnimation) {
                    case 0:
                        View takePhoto = findViewById(R.id.selfie_take_photo);
                        // Change size of button
                        ObjectAnimator animatorSize = ObjectAnimator.ofFloat(takePhoto, "scaleX", 1.1f);
                        animatorSize.setDuration(150);
                        animatorSize.start();
                        animatorSize = ObjectAnimator.ofFloat(takePhoto, "scaleY", 1.1f);
                        animatorSize.addListener(new ShowResultAnimatorListener());
                        animatorSize.setDuration(150);
                        animatorSize.start();
                        break;
                    case 1:
                        // Step 1 settles the shutter button back to scale 1 over 300 ms.
                        View resultButton = findViewById(R.id.selfie_take_photo);
                        // Change size of button
                        ObjectAnimator animatorSize2 = ObjectAnimator.ofFloat(resultButton, "scaleX", 1f);
                        animatorSize2.setDuration(300);
                        animatorSize2.start();
                        animatorSize2 = ObjectAnimator.ofFloat(resultButton, "scaleY", 1f);
                        animatorSize2.addListener(new ShowResultAnimatorListener());
                        animatorSize2.setDuration(300);
                        animatorSize2.start();
                        break;
                    case 2:
                        // Logo animations
                        View logo = findViewById(R.id.selfie_logo);
                        // Each frame ShowResultUpdateListener sets the logo's layout height,
                        // shrinking it from selfie_logo_height to action_bar_image_height.
                        ValueAnimator animatorResize = ValueAnimator.ofFloat(getResources().getDimension(R.dimen.selfie_logo_height),
                                getResources().getDimension(R.dimen.action_bar_image_height));
                        animatorResize.addUpdateListener(new ShowResultUpdateListener(ShowResultUpdateListener.VALUE_ANIMATION_RESIZE, logo));
                        animatorResize.setDuration(600);
                        animatorResize.start();

                        // The logo and dummy_top top margins animate to the same value over the
                        // same 600 ms, so they move together.
                        ValueAnimator animatorDock = ValueAnimator.ofFloat(getResources().getDimension(R.dimen.selfie_logo_top),
                                getResources().getDimension(R.dimen.action_bar_margin_double));
                        animatorDock.addUpdateListener(new ShowResultUpdateListener(ShowResultUpdateListener.VALUE_ANIMATION_DOCK, logo));
                        animatorDock.setDuration(600);
                        animatorDock.start();

                        animatorDock = ValueAnimator.ofFloat(getResources().getDimension(R.dimen.selfie_logo_top),
                                getResources().getDimension(R.dimen.action_bar_margin_double));
                        animatorDock.addUpdateListener(new ShowResultUpdateListener(ShowResultUpdateListener.VALUE_ANIMATION_DOCK,
                                findViewById(R.id.dummy_top)));
                        animatorDock.setDuration(600);
                        animatorDock.start();

                        // Close button
                        Button close = (Button) findViewById(R.id.action_bar_close);

                        // Grows the close button from the zero scale that showResult gave it.
                        ObjectAnimator animatorCloseX = ObjectAnimator.ofFloat(close, "scaleX", 1f);
                        animatorCloseX.setDuration(600);
                        animatorCloseX.start();

                        ObjectAnimator animatorCloseY = ObjectAnimator.ofFloat(close, "scaleY", 1f);
                        animatorCloseY.setDuration(600);
                        animatorCloseY.start();

                        // Bitmap container
                        View resultContainer = findViewById(R.id.selfie_result_image_container);

                        // Tilts the result 3 degrees; the hide path rotates it back to 0.
                        ObjectAnimator animatorContainer = ObjectAnimator.ofFloat(resultContainer,
                                "rotation", -3f);
                        animatorContainer.setDuration(600);
                        animatorContainer.start();

                        // Hide change camera button
                        LinearLayout toolbar = (LinearLayout) findViewById(R.id.selfie_camera_toolbar);

                        View changeCameraToHide = findViewById(R.id.selfie_change_camera);
                        // The current Y is stored in the tag before moving, so the hide path can
                        // put the button back exactly; hiding reads these tags and depends on this
                        // step having run.
                        changeCameraToHide.setTag(changeCameraToHide.getY());
                        // Target Y is the button's own height plus the toolbar's height.
                        ObjectAnimator animatorHide = ObjectAnimator.ofFloat(changeCameraToHide, "Y", changeCameraToHide.getHeight
                                () + toolbar.getHeight());
                        animatorHide.setDuration(200);
                        animatorHide.start();

                        animatorHide = ObjectAnimator.ofFloat(changeCameraToHide, "alpha", 0f);
                        // This alpha animator's end runs step 3.
                        animatorHide.addListener(new ShowResultAnimatorListener());
                        animatorHide.setDuration(200);
                        animatorHide.start();
                        break;
                    case 3:
                        LinearLayout toolbar2 = (LinearLayout) findViewById(R.id.selfie_camera_toolbar);

                        View takeToHide = findViewById(R.id.selfie_take_photo);
                        // Same save-and-move for the shutter button; its end runs step 4.
                        takeToHide.setTag(takeToHide.getY());
                        ObjectAnimator animatorHide2 = ObjectAnimator.ofFloat(takeToHide, "Y", takeToHide.getHeight() + toolbar2.getHeight
                                ());
                        animatorHide2.setDuration(200);
                        animatorHide2.start();

                        animatorHide2 = ObjectAnimator.ofFloat(takeToHide, "alpha", 0f);
                        animatorHide2.addListener(new ShowResultAnimatorListener());
                        animatorHide2.setDuration(200);
                        animatorHide2.start();
                        break;
                    case 4:
                        LinearLayout toolbar3 = (LinearLayout) findViewById(R.id.selfie_camera_toolbar);

                        View flashToHide = findViewById(R.id.selfie_flash);
                        // The flash button's saved Y is read back by
                        // AnimationTimerTaskAnimatorListener when the result is hidden.
                        flashToHide.setTag(flashToHide.getY());
                        ObjectAnimator animatorHide3 = ObjectAnimator.ofFloat(flashToHide, "Y", flashToHide.getHeight() + toolbar3.getHeight
                                ());
                        animatorHide3.setDuration(200);
                        animatorHide3.start();

                        animatorHide3 = ObjectAnimator.ofFloat(flashToHide, "alpha", 0f);
                        animatorHide3.addListener(new ShowResultAnimatorListener());
                        animatorHide3.setDuration(200);
                        animatorHide3.start();
                        break;
                    case 5:
                        ((LinearLayout) findViewById(R.id.selfie_camera_toolbar)).setVisibility(View.GONE);
                        findViewById(R.id.selfie_share_container).setVisibility(View.VISIBLE);

                        // Share labels & buttons popups
                        long delay = 0;

                        // Pop-in order is headline, subheadline, then the four share buttons, at
                        // 0, 0, 80, 160, 240 and 320 ms; the last button gets selfieAlert, so its
                        // settle ends with the save dialog.
                        for (int a = 0; a < 6; a++) {
                            View view = null;

                            switch (a) {
                                case 0:
                                    view = findViewById(R.id.selfie_share_headline);
                                    break;
                                case 1:
                                    view = findViewById(R.id.selfie_share_subheadline);
                                    break;
                                case 2:
                                    view = findViewById(R.id.button_fb);
                                    break;
                                case 3:
                                    view = findViewById(R.id.button_instagram);
                                    break;
                                case 4:
                                    view = findViewById(R.id.button_twitter);
                                    break;
                                case 5:
                                    view = findViewById(R.id.button_email);
                                    break;
                            }

                            if (view != null) {
                                // Set initial transformation
                                view.setScaleX(0);
                                view.setScaleY(0);

                                Timer timer = new Timer();
                                timer.schedule(new AnimationTimerTask(false, view, (a == 5)), delay);
                            }

                            delay = (long) a * 80;
                        }
                        break;
                }

                // After step 5 the counter reads 6 and no listener is attached, so the chain stops
                // there.
                currentAnimation++;
            } catch (Exception e) {
                Log.e("iloveny", Log.getStackTraceString(e));
            }
        }

        @Override
        public void onAnimationCancel(Animator animation) {
        }

        @Override
        public void onAnimationRepeat(Animator animation) {
        }
    }

    /**
     * Writes the animated float into the view's layout height or top margin on every frame,
     * rounding to whole pixels (412.6 becomes 413), then requests a new layout.
     */
    private class ShowResultUpdateListener implements ValueAnimator.AnimatorUpdateListener {
        public static final int VALUE_ANIMATION_RESIZE = 0;
        public static final int VALUE_ANIMATION_DOCK = 1;

        public int animation = 0;
        public View view;

        ShowResultUpdateListener(int animation, View view) {
            this.animation = animation;
            this.view = view;
        }

        @Override
        public void onAnimationUpdate(ValueAnimator animation) {
            switch (this.animation) {
                case VALUE_ANIMATION_RESIZE:
                    // The animators here are built with ofFloat, so getAnimatedValue returns a
                    // Float.
                    view.getLayoutParams().height = Math.round((float) animation.getAnimatedValue());
                    view.requestLayout();
                    break;
                case VALUE_ANIMATION_DOCK:
                    ((LinearLayout.LayoutParams) view.getLayoutParams()).topMargin = Math.round((float) animation.getAnimatedValue());
                    view.requestLayout();
                    break;
            }
        }
    }

    /**
     * Flips between the two camera ids and rebuilds the preview, which opens the newly chosen
     * camera.
     */
    private class SwitchCamera implements View.OnClickListener {
        @Override
        public void onClick(View v) {
            switch (selectedCamera) {
                case CAMERA_BACK:
                    selectedCamera = CAMERA_FRONT;
                    break;
                case CAMERA_FRONT:
                    selectedCamera = CAMERA_BACK;
                    break;
            }

            // Update camera preview
            createCameraPreview();
        }
    }

    /**
     * Taps are ignored when there is no preview, which is the case while a result is shown or when
     * the camera failed to open.
     */
    private class TakePhoto implements View.OnClickListener {
        @Override
        public void onClick(View v) {
            if (cameraPreview != null) {
                cameraPreview.takePicture(pictureCallback);
            }
        }
    }

    /**
     * Only the back camera can flash; the preview is rebuilt so the new flag reaches the
     * CameraPreview constructor.
     */
    private class Flash implements View.OnClickListener {
        @Override
        public void onClick(View v) {
            if (selectedCamera == CAMERA_BACK) {
                flashActive = !flashActive;
                createCameraPreview();
            }
        }
    }

    /**
     * Positive button of the save dialog: inserts the composed selfie into the system image store
     * with name as the title and an empty description; nothing is saved when the bitmap or the
     * name is null.
     */
    private class SaveSelfie implements DialogInterface.OnClickListener {
        public void onClick(DialogInterface dialog, int which) {
            dialog.dismiss();

            if (currentBitmap != null) {
                if (name != null) {
                    MediaStore.Images.Media.insertImage(getContentResolver(), currentBitmap, name,
                            "");
                }
            }
        }
    }

    /**
     * End callback of one share item's scaleY animator. On the pop-in path it runs twice: with
     * view set it settles the item from 1.1 to 1 and attaches a copy with a null view; with a null
     * view and selfieAlert it shows the save dialog. On the pop-out path only the item with
     * selfieAlert does anything.
     */
    private class AnimationTimerTaskAnimatorListener implements Animator.AnimatorListener {
        private boolean outOfExistence = false;
        private boolean selfieAlert = false;
        private View view;

        AnimationTimerTaskAnimatorListener(boolean outOfExistence, View view, boolean selfieAlert) {
            this.outOfExistence = outOfExistence;
            this.view = view;
            this.selfieAlert = selfieAlert;
        }

        @Override
        public void onAnimationStart(Animator animation) {
        }

        @Override
        public void onAnimationRepeat(Animator animation) {
        }

        @Override
        public void onAnimationCancel(Animator animation) {
        }

        @Override
        public void onAnimationEnd(Animator animation) {
            if (!outOfExistence) {
                // Implosions
                if (view != null) {
                    ObjectAnimator animationReverse = ObjectAnimator.ofFloat(view, "scaleX", 1);
                    animationReverse.setDuration(350);
                    animationReverse.start();

                    animationReverse = ObjectAnimator.ofFloat(view, "scaleY", 1);
                    // The null view marks the second stage, so this copy does not start yet
                    // another settle.
                    animationReverse.addListener(new AnimationTimerTaskAnimatorListener(outOfExistence, null, selfieAlert));
                    animationReverse.setDuration(350);
                    animationReverse.start();
                }

                else if (selfieAlert) {
                    // Shown once, after the last share button settles; the No button only
                    // dismisses.
                    new AlertDialog.Builder(SelfieActivity.this).setTitle(getString(R.string.selfie_save_title)).setMessage
                            (getString
                                    (R.string.selfie_save_message))
                            .setNegativeButton(getString(R.string.No), new DialogInterface.OnClickListener() {
                                public void onClick(DialogInterface dialog, int which) {
                                    dialog.dismiss();
                                }
                            }).setPositiveButton(getString(R.string.Yes), new SaveSelfie()).show();
                }
            }

            // Explosions
            else {

                // Only the headline, the last item hidden, carries selfieAlert; the other items
                // end with no action.
                if (selfieAlert) {
                    // Logo animations
                    View logo = findViewById(R.id.selfie_logo);
                    // Mirrors show step 2 in reverse, returning the logo to its full size and
                    // original top margin.
                    ValueAnimator animatorResize = ValueAnimator.ofFloat(getResources().getDimension(R.dimen.action_bar_image_height),
                            getResources().getDimension(R.dimen.selfie_logo_height));
                    animatorResize.addUpdateListener(new ShowResultUpdateListener(ShowResultUpdateListener.VALUE_ANIMATION_RESIZE, logo));
                    animatorResize.setDuration(600);
                    animatorResize.start();

                    ValueAnimator animatorDock = ValueAnimator.ofFloat(getResources().getDimension(R.dimen.action_bar_margin_double),
                            getResources().getDimension(R.dimen.selfie_logo_top));
                    animatorDock.addUpdateListener(new ShowResultUpdateListener(ShowResultUpdateListener.VALUE_ANIMATION_DOCK, logo));
                    animatorDock.setDuration(600);
                    animatorDock.start();

                    animatorDock = ValueAnimator.ofFloat(getResources().getDimension(R.dimen.action_bar_margin_double),
                            getResources().getDimension(R.dimen.selfie_logo_top));
                    animatorDock.addUpdateListener(new ShowResultUpdateListener(ShowResultUpdateListener.VALUE_ANIMATION_DOCK,
                            findViewById(R.id.dummy_top)));
                    animatorDock.setDuration(600);
                    animatorDock.start();

                    // Close button
                    Button close = (Button) findViewById(R.id.action_bar_close);

                    // Shrinks the close button back to zero scale.
                    ObjectAnimator animatorCloseX = ObjectAnimator.ofFloat(close, "scaleX", 0f);
                    animatorCloseX.setDuration(600);
                    animatorCloseX.start();

                    ObjectAnimator animatorCloseY = ObjectAnimator.ofFloat(close, "scaleY", 0f);
                    animatorCloseY.setDuration(600);
                    animatorCloseY.start();

                    // Bitmap container
                    View resultContainer = findViewById(R.id.selfie_result_image_container);

                    ObjectAnimator animatorContainer = ObjectAnimator.ofFloat(resultContainer,
                            "rotation", 0f);
                    animatorContainer.setDuration(600);
                    animatorContainer.start();

                    // Show toolbar again, hide share container
                    LinearLayout toolbar = (LinearLayout) findViewById(R.id.selfie_camera_toolbar);
                    // The toolbar is shown again before its buttons are moved back into place.
                    toolbar.setVisibility(View.VISIBLE);
                    findViewById(R.id.selfie_share_container).setVisibility(View.GONE);

                    View flashToHide = findViewById(R.id.selfie_flash);
                    // Uses the Y saved in show step 4; the alpha animator's listener starts the
                    // restore chain at the counter value 0 set by HideResult.
                    ObjectAnimator animatorHide = ObjectAnimator.ofFloat(flashToHide, "Y", (float) flashToHide.getTag());
                    animatorHide.setDuration(200);
                    animatorHide.start();

                    animatorHide = ObjectAnimator.ofFloat(flashToHide, "alpha", 1f);
                    animatorHide.addListener(new HideResultAnimatorListener());
                    animatorHide.setDuration(200);
                    animatorHide.start();
                }
            }
        }
    }

    /**
     * Runs on its Timer's thread after the delay; it only builds the two animators and posts them
     * in a Task to the main thread, because animators may only be started on a thread that has a
     * Looper.
     */
    private class AnimationTimerTask extends TimerTask {
        private View view;
        private boolean outOfExistence = false;
        private boolean selfieAlert = false;
        private Handler uiHandler;

        AnimationTimerTask(boolean outOfExistence, View view, boolean selfieAlert) {
            this.outOfExistence = outOfExistence;
            this.view = view;
            this.selfieAlert = selfieAlert;

            // Bound to the main looper, so the animators start on the UI thread.
            uiHandler = new Handler(Looper.getMainLooper()) {
                @Override
                public void handleMessage(Message m) {
                    super.handleMessage(m);

                    // Every message sent here carries a Task in obj.
                    Task task = (Task) m.obj;

                    if (!task.outOfExistence) {
                        // Set initial transformation
                        task.view.setScaleX(0);
                        task.view.setScaleY(0);
                    }

                    // Both axes start in the same call; the end listener sits on animator2, the
                    // scaleY one.
                    task.animator.start();
                    task.animator2.start();
                }
            };
        }

        @Override
        public void run() {

            Message m;

            if (!outOfExistence) {
                // The pop-in overshoots to 1.1, and the end listener then settles it to 1.
                ObjectAnimator animation = ObjectAnimator.ofFloat(view, "scaleX", 1.1f);
                animation.setDuration(200);

                ObjectAnimator animation2 = ObjectAnimator.ofFloat(view, "scaleY", 1.1f);
                animation2.addListener(new AnimationTimerTaskAnimatorListener(outOfExistence, view, selfieAlert));
                animation2.setDuration(200);

                m = new Message();
                m.obj = new Task(outOfExistence, view, selfieAlert, animation, animation2);
                uiHandler.sendMessage(m);

            } else {
                // The pop-out shrinks to zero.
                ObjectAnimator animation = ObjectAnimator.ofFloat(view, "scaleX", 0f);
                animation.setDuration(200);

                ObjectAnimator animation2 = ObjectAnimator.ofFloat(view, "scaleY", 0f);
                animation2.addListener(new AnimationTimerTaskAnimatorListener(outOfExistence, view, selfieAlert));
                animation2.setDuration(200);

                m = new Message();
                m.obj = new Task(outOfExistence, view, selfieAlert, animation, animation2);
                uiHandler.sendMessage(m);
            }
        }

        /**
         * Bundles what the main-thread handler needs to start one item's animation.
         */
        private class Task {
            private View view;
            private boolean outOfExistence = false;
            private boolean selfieAlert = false;
            private ObjectAnimator animator;
            private ObjectAnimator animator2;

            Task(boolean outOfExistence, View view, boolean selfieAlert, ObjectAnimator animator, ObjectAnimator animator2) {
                this.outOfExistence = outOfExistence;
                this.view = view;
                this.selfieAlert = selfieAlert;
                this.animator = animator;
                this.animator2 = animator2;
            }
        }
    }

    // *********************************************************************************************
    // * Lifecycle
    // *********************************************************************************************

    @Override
    protected void onSaveInstanceState(Bundle outState) {
        // Only adventureId and name are written; onCreate reads them back in place of the intent
        // extras.
        super.onSaveInstanceState(outState);

        outState.putInt("adventureId", adventureId);
        outState.putString("name", name);
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        // The base class onCreate runs twice, steered by these flags: this first pass runs with
        // core, action bar and extended init turned off.
        initCore = false;
        initActionBar = false;
        initCoreExtended = false;
        super.onCreate(savedInstanceState);

        setContentView(R.layout.activity_selfie);

        // Skip Android init on the second pass
        initAndroid = false;

        // Init actionbar
        initCore = true;
        initActionBar = true;
        initCoreExtended = true;
        // The second pass comes after setContentView, so whatever the base class sets up with
        // these flags can find the views of the selfie layout.
        super.onCreate(savedInstanceState);

        actionBarShowButtons(false, false, false, false, false);
        actionBarShowUpBlack();

        // Make background transparent
        actionBarBackground(R.color.transparent);

        // Image loader
        imageLoader = ImageLoader.getInstance();

        // Saved state takes precedence over the intent, so a recreated activity keeps its original
        // values.
        if (savedInstanceState != null) {
            if (savedInstanceState.containsKey("adventureId")) {
                adventureId = savedInstanceState.getInt("adventureId");
            }
            if (savedInstanceState.containsKey("name")) {
                name = savedInstanceState.getString("name");
            }
        } else {
            Intent intent = getIntent();
            // This key is not EXTRA_NAME; a missing extra leaves adventureId at 0.
            adventureId = intent.getIntExtra("com.fg.iloveny.EXTRA_LISTINGID", 0);
            name = intent.getStringExtra(EXTRA_NAME);
        }

        // Close button hides the result
        Button close = (Button) findViewById(R.id.action_bar_close);
        // Closing from the result screen runs the hide sequence instead of leaving the screen.
        close.setOnClickListener(new HideResult());

        // Camera preview
        cameraPreviewContainer = (FrameLayout) findViewById(R.id.selfie_camera_preview_container);

        // Name overlay
        TextView nameTextView = (TextView) findViewById(R.id.selfie_name);
        // setText accepts null, so the label shows empty when no name was passed.
        nameTextView.setText(name);
        nameTextView.setTypeface(getAmericanTypewriterStdMed());

        // Change camera button
        Button changeCamera = (Button) findViewById(R.id.selfie_change_camera);
        changeCamera.setOnClickListener(new SwitchCamera());

        // Take photo button
        Button takePhoto = (Button) findViewById(R.id.selfie_take_photo);
        takePhoto.setOnClickListener(new TakePhoto());

        // Flash button
        flash = (Button) findViewById(R.id.selfie_flash);
        flash.setOnClickListener(new Flash());

        // Share labels
        TextView headline = (TextView) findViewById(R.id.selfie_share_headline);
        headline.setTypeface(getHelveticaLtBold());

        TextView subheadline = (TextView) findViewById(R.id.selfie_share_subheadline);
        subheadline.setTypeface(getHelveticaLtBold());

        // Socials buttons
        // Facebook
        Button facebook = (Button) findViewById(R.id.button_fb);
        // Share targets are numbered 0 to 3 for socials.shareSelfie; the first two pass null in
        // place of the name, the last two pass name.
        facebook.setOnClickListener(new Button.OnClickListener() {
            @Override
            public void onClick(View v) {
                socials.shareSelfie(0, adventureId, null);

                // Analytics
                if (name != null && checkForNetwork()) {
                    // An empty name still sends this event, unlike the screen view at the end of
                    // onCreate, which needs a non-empty name.
                    String label = "Audio Tour - " + name + " - share Facebook";
                    sendScreenView(label, name, "Audio Tour - share Facebook");
                }
            }
        });

        // Instagram
        Button instagram = (Button) findViewById(R.id.button_instagram);
        instagram.setOnClickListener(new Button.OnClickListener() {
            @Override
            public void onClick(View v) {
                socials.shareSelfie(1, adventureId, null);

                // Analytics
                if (name != null && checkForNetwork()) {
                    String label = "Audio Tour - " + name + " - share Instagram";
                    sendScreenView(label, name, "Audio Tour - share Instagram");
                }
            }
        });

        // Twitter
        Button twitter = (Button) findViewById(R.id.button_twitter);
        twitter.setOnClickListener(new Button.OnClickListener() {
            @Override
            public void onClick(View v) {
                socials.shareSelfie(2, adventureId, name);

                // Analytics
                if (name != null && checkForNetwork()) {
                    String label = "Audio Tour - " + name + " - share Twitter";
                    sendScreenView(label, name, "Audio Tour - share Twitter");
                }
            }
        });

        // Email
        Button email = (Button) findViewById(R.id.button_email);
        email.setOnClickListener(new Button.OnClickListener() {
            @Override
            public void onClick(View v) {
                socials.shareSelfie(3, adventureId, name);

                // Analytics
                if (name != null && checkForNetwork()) {
                    String label = "Audio Tour - " + name + " - share Email";
                    sendScreenView(label, name, "Audio Tour - share Email");
                }
            }
        });

        // Analytics
        if (name != null && !name.isEmpty() && checkForNetwork()) {
            String label = "Audio Tour - " + name + " - Selfie";
            sendScreenView(label, null, label);
        }
    }

    @Override
    protected void onPause() {
        // The preview is removed on every pause; onResume or the hide chain brings it back.
        super.onPause();

        // Release camera
        removeCameraPreview();
    }

    @Override
    protected void onResume() {
        super.onResume();

        // While a result is shown there is no preview to restore, so the permission request and
        // the preview rebuild are skipped.
        if (!isShowingResult) {
            // Request permissions
            requestPermissionsWithCallback(new String[]{
                            Manifest.permission.CAMERA,
                            Manifest.permission.WRITE_EXTERNAL_STORAGE},
                    0, false, this, getString(R.string.Permissions_Camera_Explanation));
        }
    }

    /**
     * Rebuilds the preview without reading grantResults; if the camera cannot be opened,
     * getCameraInstance returns null and no preview is added.
     */
    @Override
    public void requestPermissionsDone(int requestCode, String[] permissions, int[] grantResults) {
        // Create camera preview
        createCameraPreview(); // Restore Pause() removing
    }

    // *********************************************************************************************
    // * Methods
    // *********************************************************************************************

    private void createCameraPreview() {
        // Release camera
        removeCameraPreview();

        // Create
        Camera camera = getCameraInstance();
        // When the camera cannot be opened the container stays empty and the flash button keeps
        // its previous visibility.
        if (camera != null) {
            cameraPreview = new CameraPreview(this, camera, selectedCamera, flashActive);
            cameraPreviewContainer.addView(cameraPreview);

            // Present/hide flash button
            if (selectedCamera == CAMERA_BACK) {
                flash.setVisibility(View.VISIBLE);
            } else {
                flash.setVisibility(View.INVISIBLE);
            }
        }
    }

    private void removeCameraPreview() {
        // Clearing the field makes TakePhoto ignore taps until a new preview exists.
        cameraPreview = null;
        cameraPreviewContainer.removeAllViews();
    }

    private Camera getCameraInstance() {
        Camera camera = null;

        try {
            // Camera.open throws a RuntimeException when the camera is busy or absent; that is
            // caught and logged, so callers only have to check for null.
            camera = Camera.open(selectedCamera);
        } catch (Exception e) {
            Log.e("iloveny", Log.getStackTraceString(e));
        }

        return camera; // returns null if camera is unavailable
    }

    /**
     * Resizes the preview to the camera size's aspect ratio and shifts it with a negative margin,
     * so the overflow is cut equally on both sides; square sizes, a null size or a missing preview
     * leave it untouched.
     */
    public void handleBadCameraPreview(Camera.Size size) {
        if (cameraPreview != null && size != null) {
            float ratio = (float) size.width / (float) size.height;

            if (ratio != 1f) {
                // Portrait size, scaled across the width: 480×640 gives ratio 0.75, so a 1000-tall
                // preview becomes 750 wide, diff is −125 and the left margin is 125.
                if (size.width < size.height) {
                    // REVERSED
                    float newRatio = cameraPreview.getHeight() * ratio;
                    float diff = (newRatio - cameraPreview.getHeight()) / 2f;

                    FrameLayout.LayoutParams params = new FrameLayout.LayoutParams((int) newRatio, ViewGroup.LayoutParams
                            .MATCH_PARENT);
                    params.setMargins((int) -diff, 0, 0, 0);
                    cameraPreview.setLayoutParams(params);
                } else if (size.width > size.height) {
                    // Landscape size, scaled along the height: 1920×1080 gives ratio about 1.78,
                    // so a 1080-wide preview becomes 1920 tall, diff is 420 and the top margin is
                    // −420.
                    float newRatio = cameraPreview.getWidth() * ratio;
                    float diff = (newRatio - cameraPreview.getWidth()) / 2f;

                    FrameLayout.LayoutParams params = new FrameLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, (int)
                            newRatio);
                    params.setMargins(0, (int) -diff, 0, 0);
                    cameraPreview.setLayoutParams(params);
                }
            }
        }
    }

    /**
     * Runs on the main thread from the HandleSelfie handler once currentBitmap holds the new shot.
     */
    private void showResult() {
        // Set state
        isShowingResult = true;
        // The show chain's step 0 depends on this reset, since the counter may have been left at 3
        // by an earlier hide.
        currentAnimation = 0;

        // Hide camera
        findViewById(R.id.selfie_camera_container).setVisibility(View.GONE);

        // Release camera
        removeCameraPreview();

        // Show result
        findViewById(R.id.selfie_result_image_container).setVisibility(View.VISIBLE);
        ((ImageView) findViewById(R.id.selfie_result_image)).setImageBitmap(currentBitmap);

        // Action bar dummy
        findViewById(R.id.action_bar_dummy_center).setVisibility(View.VISIBLE);

        // Close button
        Button close = (Button) findViewById(R.id.action_bar_close);
        // Close button is hidden first and animated to popup
        close.setVisibility(View.VISIBLE);
        // The close button starts at zero scale and show step 2 grows it.
        close.setScaleX(0f);
        close.setScaleY(0f);

        // Take photo button
        View resultButton = findViewById(R.id.selfie_take_photo);
        // Change size of button
        ObjectAnimator animatorSize = ObjectAnimator.ofFloat(resultButton, "scaleX", 0.85f);
        animatorSize.setDuration(200);
        animatorSize.start();
        animatorSize = ObjectAnimator.ofFloat(resultButton, "scaleY", 0.85f);
        // Only the scaleY animator has the listener; its end runs show step 0.
        animatorSize.addListener(new ShowResultAnimatorListener());
        animatorSize.setDuration(200);
        animatorSize.start();

        // Analytics
        if (name != null && !name.isEmpty() && checkForNetwork()) {
            // Sends only when the name is non-empty and a network is available.
            String label = "Audio Tour - " + name + " - Selfie taken";
            sendScreenView(label, null, label);
        }
    }
}
