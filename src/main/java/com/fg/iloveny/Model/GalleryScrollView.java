/*
 * A horizontally paging image gallery. initGallery builds one full-width frame per image inside a
 * horizontal LinearLayout and can add a row of bullet indicators. It starts one background thread
 * per image, which looks for the bitmap in the app's files directory, then under a cached name,
 * and finally downloads it with Universal Image Loader, saving the download for next time.
 * onMeasure sizes the view and every page from the measured width and the aspect ratio. The touch,
 * fling and scroll overrides snap scrolling to whole pages and keep currentPosition, the active
 * bullet and an attached LightboxActivity in step, while a single tap opens the lightbox at the
 * current page.
 */
package com.fg.iloveny.Model;

import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.util.AttributeSet;
import android.util.Log;
import android.view.GestureDetector;
import android.view.MotionEvent;
import android.view.View;
import android.widget.FrameLayout;
import android.widget.HorizontalScrollView;
import android.widget.ImageView;
import android.widget.LinearLayout;

import com.fg.iloveny.Collection.DetailActivity;
import com.fg.iloveny.LightboxActivity;
import com.fg.iloveny.MainActivity;
import com.fg.iloveny.R;
import com.nostra13.universalimageloader.core.ImageLoader;
import com.nostra13.universalimageloader.core.assist.FailReason;
import com.nostra13.universalimageloader.core.listener.ImageLoadingListener;

import org.json.JSONArray;
import org.json.JSONObject;

public class GalleryScrollView extends HorizontalScrollView {
    /**
     * When set, pages use FIT_CENTER instead of CENTER_CROP and each scroll change is reported to
     * it; it must be assigned before initGallery for the scale type to follow it.
     */
    public LightboxActivity lightboxActivity = null;
    public boolean rememberFirstImage = false;
    /**
     * Set on the UI thread to the first bitmap placed into any page.
     */
    public Bitmap firstImage = null;

    /**
     * True exactly when the aspect ratio is 1, kept in sync by SetAspectRatio; selects square
     * sizing in onMeasure.
     */
    protected boolean keep1to1 = true;
    /**
     * When false, onMeasure keeps the size computed by super and leaves the pages untouched.
     */
    protected boolean measure = true;
    /**
     * Set only by the JSON overload of initGallery and handed on when the lightbox opens.
     */
    protected JSONObject[] jsonData = null;
    protected LinearLayout contents = null;
    protected LinearLayout navigationContainer = null;
    /**
     * Bullet currently showing the active drawable; onScrollChanged swaps it.
     */
    protected ImageView lastBullet = null;
    /**
     * Index of the page nearest the scroll offset, recomputed on every scroll change.
     */
    protected int currentPosition = 0;
    /**
     * Width divided by height, so a ratio of 1.5 makes a view 1080 wide measure 720 high.
     */
    protected float _aspectRatio = 1.0F;

    /**
     * Page index captured on ACTION_DOWN; fling steps exactly one page from here.
     */
    private int positionOnDown = -1;
    /**
     * Raised on ACTION_UP. fling, which is called from inside super.onTouchEvent, clears it first
     * when it runs, and that suppresses the snap that follows the touch.
     */
    private boolean paginate = false;
    private GestureDetector gestureDetector = null;
    /**
     * Lets the JSON overload carry a start position through the five-argument overload, which
     * otherwise resets the position to 0.
     */
    private boolean keepPosition = false;

    // Constructors
    public GalleryScrollView(Context context) {
        super(context);
        // With null URLs this only clears child views and stores a null navigation container; no
        // gesture detector exists yet.
        initGallery(null, null);
    }

    public GalleryScrollView(Context context, AttributeSet attrs) {
        super(context, attrs);
        initGallery(null, null);
    }

    public GalleryScrollView(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
        initGallery(null, null);
    }

    // Get - Set
    public float GetAspectRatio() {
        return _aspectRatio;
    }
    public void SetAspectRatio(float value) {
        this._aspectRatio = value;
        // Exact float comparison, so only 1.0 itself selects square mode.
        this.keep1to1 = this._aspectRatio == 1.0F;
    }

    // Overrides
    @Override
    protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        // super fixes the measured width first; the height it computes is replaced below.
        super.onMeasure(widthMeasureSpec, heightMeasureSpec);

        if (this.measure) {
            // Width
            final int width = getMeasuredWidth();

            // Height
            int height = 0;
            if (this.keep1to1) {
                height = width;
                setMeasuredDimension(width, height);
            }
            else {
                final float aspectRatio = GetAspectRatio();
                // Example: width 1080 with ratio 1.5 gives 720, and ratio 0.75 gives 1440.
                height = Math.round(width / aspectRatio);
                setMeasuredDimension(width, height);
            }

            // Resize all contents
            if (this.contents != null && this.contents.getChildCount() > 0) {
                for (int i=0; i < this.contents.getChildCount(); i++) {
                    final LinearLayout.LayoutParams layoutParams = (LinearLayout.LayoutParams) this.contents.getChildAt(i).getLayoutParams();
                    layoutParams.width = width;
                    if (this.keep1to1) {
                        layoutParams.height = width;
                    }
                    else {
                        layoutParams.height = height;
                    }
                }
            }
        }
    }

    // Gallery
    public void initGallery(final String[] imageUrls, final LinearLayout navigationContainer) {
        // Treated as remote URLs with no first-image size, so each filename is the URL's last path
        // segment.
        initGallery(imageUrls, navigationContainer, 0, 0, false);
    }

    public void initGallery(final JSONObject[] jsonData, final LinearLayout navigationContainer, final int position) {
        String[] imageUrls = null;

        // Each entry takes its URL from imageUrl, or from image when imageUrl is absent. An entry
        // with neither key leaves a null slot, which throws in the filename step below and is
        // logged, so no page is made for it.
        if (jsonData != null) {
            imageUrls = new String[jsonData.length];

            try {
                this.jsonData = jsonData;

                for (int i=0; i < this.jsonData.length; i++) {
                    if (this.jsonData[i].has("imageUrl")) {
                        imageUrls[i] = this.jsonData[i].getString("imageUrl");
                    }
                    else if (this.jsonData[i].has("image")) {
                        imageUrls[i] = this.jsonData[i].getString("image");
                    }
                }
            }
            catch (Exception e) {
                Log.e("iloveny", Log.getStackTraceString(e));
            }
        }

        // Stored before delegating. keepPosition stops the delegate from resetting it, and the
        // posted runnable at the end scrolls there once the view is laid out.
        this.currentPosition = position;
        this.keepPosition = true;

        initGallery(imageUrls, navigationContainer, 0, 0, false);
    }

    /**
     * When both are positive, width and height name the first image's stored file in place of its
     * URL.
     */
    public void initGallery(final String[] imageUrls, final LinearLayout navigationContainer, final int firstImageWidth, final int firstImageHeight) {
        initGallery(imageUrls, navigationContainer, firstImageWidth, firstImageHeight, false);
    }
    
    public void initGallery(final String[] imageUrls, final LinearLayout navigationContainer, final int firstImageWidth, final int firstImageHeight, final boolean areLocal) {
        // Clear existing contents
        if (!this.keepPosition) {
            this.currentPosition = 0;
        }
        this.keepPosition = false;
        if (this.contents != null) {
            this.contents.removeAllViews();
        }
        this.contents = null;
        // A HorizontalScrollView hosts at most one direct child, so the old contents must be
        // removed before the new layout is added.
        removeAllViews();

        // Initialize
        this.navigationContainer = navigationContainer;

        // Process Images
        if (imageUrls != null && imageUrls.length > 0) {
            // Init
            final Context context = getContext();

            // Gesture Detector
            final GestureDetector.OnGestureListener listener = new TouchGestureListener();
            // Recreated on each call that has images. onTouchEvent consults it only once it
            // exists.
            this.gestureDetector = new GestureDetector(context, listener);

            // LinearLayout
            this.contents = new LinearLayout(context);
            this.contents.setLayoutParams(new FrameLayout.LayoutParams(FrameLayout.LayoutParams.WRAP_CONTENT, FrameLayout.LayoutParams.WRAP_CONTENT));
            this.contents.setOrientation(LinearLayout.HORIZONTAL);

            // Add To View
            addView(this.contents);

            // Layout Params
            final LinearLayout.LayoutParams rootParams = new LinearLayout.LayoutParams(1, 1);
            final FrameLayout.LayoutParams imageParams = new FrameLayout.LayoutParams(FrameLayout.LayoutParams.MATCH_PARENT, FrameLayout.LayoutParams.MATCH_PARENT);
            final LinearLayout.LayoutParams bulletParams = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.WRAP_CONTENT, LinearLayout.LayoutParams.WRAP_CONTENT);
            bulletParams.setMargins(0, 0, (int)getResources().getDimension(R.dimen.tips_navigation_bullet_right), 0);

            // Clear Navigation
            if (navigationContainer != null) {
                navigationContainer.removeAllViews();
            }

            // Process Items
            for (int i = 0; i < imageUrls.length; i++) {
                try {
                    // Filename
                    String filename = null;

                    // Picks the on-device file name. A local path is used as given, a sized first
                    // image becomes W_H.png (640 and 480 give 640_480.png), and any other URL
                    // yields its last segment (.../photos/a.jpg gives a.jpg).
                    if (areLocal) {
                        filename = imageUrls[i];
                    }
                    else if (i == 0 && firstImageWidth > 0 && firstImageHeight > 0) {
                        filename = String.valueOf(firstImageWidth) + "_" + String.valueOf(firstImageHeight) + ".png";
                    }
                    else {
                        final String[] tokens = imageUrls[i].split("/");
                        filename = tokens[tokens.length - 1];
                    }

                    // FrameLayout
                    final FrameLayout frameLayout = new FrameLayout(context);
                    frameLayout.setLayoutParams(rootParams);
                    this.contents.addView(frameLayout);

                    // Image View
                    final ImageView imageView = new ImageView(context);
                    imageView.setTag(imageUrls[i]);
                    imageView.setLayoutParams(imageParams);
                    if (this.lightboxActivity != null) {
                        imageView.setScaleType(ImageView.ScaleType.FIT_CENTER);
                    }
                    else {
                        imageView.setScaleType(ImageView.ScaleType.CENTER_CROP);
                    }
                    imageView.setImportantForAccessibility(View.IMPORTANT_FOR_ACCESSIBILITY_NO);
                    frameLayout.addView(imageView);

                    // Runnable
                    final GalleryDeviceRunnable runnable = new GalleryDeviceRunnable(imageUrls[i], filename, imageView, areLocal);

                    // Thread
                    new Thread(runnable).start();

                    // Bullet
                    if (navigationContainer != null) {
                        // ImageView
                        final ImageView bullet = new ImageView(getContext());
                        bullet.setLayoutParams(bulletParams);
                        bullet.setImageDrawable(getResources().getDrawable(R.drawable.progress_dot_collection));
                        bullet.setScaleType(ImageView.ScaleType.CENTER_INSIDE);
                        navigationContainer.addView(bullet);

                        // Remember
                        if (this.lastBullet == null) {
                            this.lastBullet = bullet;
                            this.lastBullet.setImageDrawable(getResources().getDrawable(R.drawable.progress_dot_collection_active));
                        }
                    }
                }
                catch (Exception e) {
                    // A failure ends that item only; later items are still processed.
                    Log.e("iloveny", Log.getStackTraceString(e));
                }
            }

            // Hide navigation container if there is only
            // one image (= one bullet)
            if (navigationContainer != null && navigationContainer.getChildCount() < 2) {
                // INVISIBLE rather than GONE keeps the row's space in the layout.
                navigationContainer.setVisibility(View.INVISIBLE);
            }
            else if (navigationContainer != null) {
                navigationContainer.setVisibility(View.VISIBLE);
            }

            // Fake scroll
            if (this.currentPosition == 0) {
                post(new Runnable() {
                    @Override
                    public void run() {
                        onScrollChanged(getScrollX(), getScrollY(), getScrollX(), getScrollY());
                    }
                });
            }
            else {
                post(new Runnable() {
                    @Override
                    public void run() {
                        smoothScrollTo(getWidth() * GalleryScrollView.this.currentPosition, 0);
                    }
                });
            }
        }
    }

    // Touch
    @Override
    public boolean onTouchEvent(MotionEvent event) {
        // The detector sees every event first. Only onSingleTapUp returns true, and that opens the
        // lightbox and skips the paging below for that ACTION_UP.
        if (this.gestureDetector != null && this.gestureDetector.onTouchEvent(event)) {
            return true;
        }

        if (this.contents != null && this.contents.getChildCount() > 0) {
            // Pagination
            int action = event.getAction();
            if (action == MotionEvent.ACTION_DOWN) {
                final float itemWidth = getWidth();
                // Nearest page when the finger goes down: scrollX 1700 at width 1080 gives
                // round(1.57), which is 2.
                this.positionOnDown = Math.round(getScrollX() / itemWidth);
            }
            else if (action == MotionEvent.ACTION_UP) {
                // Set before super so that fling, called while super handles ACTION_UP, can claim
                // the page change.
                this.paginate = true;
            }

            // Super
            final boolean ret = super.onTouchEvent(event);

            // Pagination
            if (event.getAction() == MotionEvent.ACTION_UP && this.paginate) {
                this.paginate = false;

                final float itemWidth = getWidth();
                final int position = Math.round(getScrollX() / itemWidth);
                smoothScrollTo(Math.round(position * itemWidth), 0);
            }

            // Return
            return ret;
        }
        else {
            return super.onTouchEvent(event);
        }
    }

    // Fling
    @Override
    public void fling(int velocityX) {
        // With paging armed, a fling moves exactly one page from where the touch began instead of
        // coasting. Positive velocity goes to the next page and negative to the previous, while at
        // the last or first page the normal fling runs. Example: touching down on page 2 of 5 and
        // flinging with positive velocity scrolls to 3 times the width.
        if (this.contents != null && this.contents.getChildCount() > 0) {
            // Pagination
            if (this.paginate) {
                // Cleared here so the snap in onTouchEvent is skipped.
                this.paginate = false;

                boolean right = velocityX > 0;

                if (right && this.positionOnDown < this.contents.getChildCount() - 1) {
                    // Next
                    float itemWidth = getWidth();
                    smoothScrollTo(Math.round((this.positionOnDown + 1) * itemWidth), 0);
                }
                else if (!right && this.positionOnDown != 0) {
                    // Prev
                    float itemWidth = getWidth();
                    smoothScrollTo(Math.round((this.positionOnDown - 1) * itemWidth), 0);
                }
                else {
                    super.fling(velocityX);
                }
            }
            else {
                super.fling(velocityX);
            }
        }
        else {
            super.fling(velocityX);
        }
    }

    // Scroll
    @Override
    protected void onScrollChanged(int l, int t, int oldl, int oldt) {
        super.onScrollChanged(l, t, oldl, oldt);

        if (this.contents != null && this.contents.getChildCount() > 0) {
            // Widths
            int itemWidth = getWidth();

            // Position
            float f = l;
            // The position is the page fraction, rounded: l 1620 at width 1080 gives 1.5, which
            // rounds to 2.
            float pageWidth = f / itemWidth;
            this.currentPosition = Math.round(pageWidth);

            // Navigation Bullet
            if (this.navigationContainer != null && this.navigationContainer.getChildCount() > this.currentPosition) {
                if (this.lastBullet != null) {
                    this.lastBullet.setImageDrawable(getResources().getDrawable(R.drawable.progress_dot_collection));
                }

                this.lastBullet = (ImageView) this.navigationContainer.getChildAt(this.currentPosition);
                this.lastBullet.setImageDrawable(getResources().getDrawable(R.drawable.progress_dot_collection_active));
            }

            // LightboxActivity Callback
            if (this.lightboxActivity != null) {
                // Reported on every scroll step, not only when the page changes.
                this.lightboxActivity.onScrollChanged(this.currentPosition);
            }
        }
    }

    // Lightbox
    private void goToLightbox() {
        // Takes one of two routes. A DetailActivity receives the data and position directly, while
        // from a MainActivity they become a JSON-string extra and an int extra on an Intent for
        // LightboxActivity. Any other context does nothing.
        final Context context = getContext();
        if (context != null && context instanceof DetailActivity) {
            try {
                final DetailActivity activity = (DetailActivity) context;
                activity.goToLightbox(this.jsonData, this.currentPosition);
            }
            catch (Exception e) {
                Log.e("iloveny", Log.getStackTraceString(e));
            }
        }
        else if (context != null && context instanceof MainActivity) {
            try {
                final JSONArray json = new JSONArray();

                // jsonData is null unless the JSON overload set it; the resulting exception is
                // logged and no lightbox opens.
                for (JSONObject jsonData: this.jsonData) {
                    json.put(jsonData);
                }

                final Intent intent = new Intent(context, LightboxActivity.class);
                intent.putExtra("com.fg.iloveny.EXTRA_DATA", json.toString());
                intent.putExtra("com.fg.iloveny.EXTRA_POSITION", this.currentPosition);
                context.startActivity(intent);
            }
            catch (Exception e) {
                Log.e("iloveny", Log.getStackTraceString(e));
            }
        }
    }

    // Gesture Listener
    private class TouchGestureListener implements GestureDetector.OnGestureListener {
        /**
         * onDown returns false so the down event still reaches the scroll view's own handling.
         */
        @Override
        public boolean onDown(MotionEvent motionEvent) {
            return false;
        }

        @Override
        public void onShowPress(MotionEvent motionEvent) {

        }

        @Override
        public boolean onSingleTapUp(MotionEvent motionEvent) {
            goToLightbox();
            return true;
        }

        @Override
        public boolean onScroll(MotionEvent motionEvent, MotionEvent motionEvent2, float v, float v2) {
            return false;
        }

        @Override
        public void onLongPress(MotionEvent motionEvent) {

        }

        @Override
        public boolean onFling(MotionEvent motionEvent, MotionEvent motionEvent2, float v, float v2) {
            return false;
        }
    }

    // BitmapRunnable
    private class BitmapRunnable implements Runnable {
        private ImageView targetImageView = null;
        private Bitmap bitmap = null;

        private BitmapRunnable(final ImageView targetImageView, final Bitmap bitmap) {
            this.targetImageView = targetImageView;
            this.bitmap = bitmap;
        }

        @Override
        public void run() {
            // Runs on the UI thread through View.post. firstImage keeps whichever bitmap lands
            // first, which need not be page 0's because every page loads on its own thread.
            if (this.targetImageView != null) {
                this.targetImageView.setImageBitmap(bitmap);
                if (GalleryScrollView.this.firstImage == null) {
                    GalleryScrollView.this.firstImage = bitmap;
                }
            }
        }
    }

    // GalleryDeviceRunnable - Checks if image is saved on device and if not
    // then it calls the GalleryImageLoadingListener to download image from web
    private class GalleryDeviceRunnable implements Runnable {
        private String imageUrl = null;
        private String filename = null;
        private ImageView targetImageView = null;
        private boolean imageUrlsAreLocal = false;

        private GalleryDeviceRunnable(final String imageUrl, final String filename, final ImageView targetImageView, boolean imageUrlsAreLocal) {
            this.imageUrl = imageUrl;
            this.filename = filename;
            this.targetImageView = targetImageView;
            this.imageUrlsAreLocal = imageUrlsAreLocal;
        }

        @Override
        public void run() {
            // Lookup order is files/image_<name>, then files/cached_image_<name>, then the network
            // unless the URLs are local, and the first non-null bitmap wins. OutOfMemoryError is
            // not an Exception, so it is caught separately and a file too large to decode falls
            // through to the next source.
            try {
                // Init
                final Context context = GalleryScrollView.this.getContext();
                final ImageLoader imageLoader = ImageLoader.getInstance();
                Bitmap bitmap = null;

                // Try Get Image From Device
                try {
                    // loadImageSync blocks, which is why this runs on its own thread.
                    final String from = "file://" + context.getFilesDir().getPath() + "/image_" + this.filename;
                    bitmap = imageLoader.loadImageSync(from);
                }
                catch (Exception e) {
                    Log.e("iloveny", Log.getStackTraceString(e));
                }
                catch (OutOfMemoryError e) {
                    Log.e("iloveny", Log.getStackTraceString(e));
                }

                // Set Image
                if (bitmap != null) {
                    this.targetImageView.post(new BitmapRunnable(this.targetImageView, bitmap));
                }
                else {
                    // Try Get Image From Cache
                    try {
                        final String from = "file://" + context.getFilesDir().getPath() + "/cached_image_" + this.filename;
                        bitmap = imageLoader.loadImageSync(from);
                    }
                    catch (Exception e) {
                        Log.e("iloveny", Log.getStackTraceString(e));
                    }
                    catch (OutOfMemoryError e) {
                        Log.e("iloveny", Log.getStackTraceString(e));
                    }

                    // Set Image
                    if (bitmap != null) {
                        this.targetImageView.post(new BitmapRunnable(this.targetImageView, bitmap));
                    }
                    else if (!imageUrlsAreLocal) {
                        // Get Image From Web
                        final ImageLoadingListener imageLoadingListener = new GalleryImageLoadingListener();
                        ((GalleryImageLoadingListener)imageLoadingListener).filename = this.filename;
                        ((GalleryImageLoadingListener)imageLoadingListener).targetImageView = this.targetImageView;
                        // Asynchronous: the listener places the bitmap and saves it as
                        // image_<name>, so the next run finds it in the first step.
                        imageLoader.loadImage(this.imageUrl, imageLoadingListener);
                    }
                }
            }
            catch (Exception e) {
                Log.e("iloveny", Log.getStackTraceString(e));
            }
        }
    }

    // GalleryImageLoadingListener
    private class GalleryImageLoadingListener implements ImageLoadingListener {
        private ImageView targetImageView = null;
        private Bitmap bitmap = null;
        private String filename;

        @Override
        public void onLoadingStarted(String imageUri, View view) {

        }

        @Override
        public void onLoadingFailed(String imageUri, View view, FailReason failReason) {

        }

        @Override
        public void onLoadingComplete(String imageUri, View view, Bitmap loadedImage) {
            // A filename is needed to save under. Failed or cancelled loads reach none of this and
            // leave the page empty.
            if (this.filename != null && targetImageView != null && loadedImage != null) {
                this.bitmap = loadedImage;

                // Set Image
                targetImageView.post(new Runnable() {
                    @Override
                    public void run() {
                        if (targetImageView != null && bitmap != null) {
                            targetImageView.setImageBitmap(bitmap);
                            if (GalleryScrollView.this.firstImage == null) {
                                GalleryScrollView.this.firstImage = bitmap;
                            }
                        }
                    }
                });

                // Save Image To Device
                final ImageHelper.ImageSaveToDeviceRunnable runnable = new ImageHelper.ImageSaveToDeviceRunnable();
                runnable.coreActivity = (CoreActivity) GalleryScrollView.this.getContext();
                runnable.filename = "image_" + this.filename;
                runnable.bitmap = loadedImage;

                // Start Runnable
                new Thread(runnable).start();
            }
        }

        @Override
        public void onLoadingCancelled(String imageUri, View view) {

        }
    }
}
