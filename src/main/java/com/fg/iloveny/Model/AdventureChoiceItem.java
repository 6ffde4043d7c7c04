/*
 * Models one row of an adventure choice list, which is either a headline or a listing, and draws
 * it into a row view. A caller first fills the item with initializeHeadline or initializeListing,
 * then calls initializeView to bind it. For a listing with an image, a chain of tasks fetches the
 * picture through the shared ImageLoader. It first tries a copy in the app's private files under a
 * name built from the listing type and ID. If that copy is absent, it loads the image URL. Once
 * loaded, it writes the bitmap back to that file as PNG, so later views of the same listing find
 * it locally. The row position stored in the image view's tag stops a late result from landing in
 * a row that now shows another position.
 */
package com.fg.iloveny.Model;

import android.content.Context;
import android.graphics.Bitmap;
import android.os.Process;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.TextView;

import com.fg.iloveny.AdventureActivity;
import com.fg.iloveny.R;
import com.nostra13.universalimageloader.core.ImageLoader;
import com.nostra13.universalimageloader.core.assist.FailReason;
import com.nostra13.universalimageloader.core.listener.ImageLoadingListener;

import java.io.FileOutputStream;
import java.util.TimerTask;

import org.json.JSONObject;

/**
 * Item in an adventure choice listing.
 */
public class AdventureChoiceItem {

    // Item types
    public static final int TYPE_HEADLINE = 1;
    /**
     * type holds one of these two values, or -1 until an initialize method runs; initializeView
     * then shows nothing but hidden views.
     */
    public static final int TYPE_LISTING = 2;

    // Common properties
    private int type = -1;
    /**
     * Shown by both kinds of item: in the headline text view, or in the second text view of a
     * listing.
     */
    private String text = "";

    // Listing properties
    private int listingId = -1;
    /**
     * listingType and listingId only name the cached image file and are read by the activity
     * through the getters; a headline keeps -1 for both.
     */
    private int listingType = -1;
    /**
     * A null URL skips image loading entirely, leaving the sized image view blank.
     */
    private String imageUrl = null;
    /**
     * Handed unchanged to the activity when the listing's button is tapped.
     */
    private JSONObject choiceBlock = null;

    // Image loader
    private ImageLoader imageLoader = ImageLoader.getInstance();

    /**
     * Initialize a headline.
     *
     * @param text Headline text
     */
    public void initializeHeadline(String text) {

        // Save properties
        this.type = TYPE_HEADLINE;
        this.text = text;

    } // initializeHeadline

    /**
     * Initialize a listing.
     *
     * @param text Listing text
     * @param listingId Listing ID
     * @param listingType Listing type
     * @param imageUrl Image URL
     * @param choiceBlock Choice block
     */
    public void initializeListing(String text,
                                  int listingId,
                                  int listingType,
                                  String imageUrl,
                                  JSONObject choiceBlock) {

        // Save properties
        this.type = TYPE_LISTING;
        this.text = text;
        this.listingId = listingId;
        this.listingType = listingType;
        this.imageUrl = imageUrl;
        this.choiceBlock = choiceBlock;

    } // initializeListing

    /**
     * Initialize the view.
     *
     * @param position Position in the list
     * @param context Activity
     * @param view View
     */
    public void initializeView(int position, final AdventureActivity context, View view) {

        // Text view
        final TextView textView = (TextView)view.findViewById(R.id.adventure_choice_item_text);
        // Every child is hidden first and only the ones for the current type are shown again, so a
        // view that last showed the other type keeps no stray parts.
        textView.setVisibility(View.GONE);

        // Image view
        ImageView imageView = (ImageView)view.findViewById(R.id.adventure_choice_item_image);
        imageView.setVisibility(View.GONE);
        // The position tag is compared by SetImageRunnable and the load listener before setting a
        // bitmap, to drop images meant for a row this view no longer shows.
        imageView.setTag(position);

        // Gradient
        View gradient = view.findViewById(R.id.adventure_choice_item_gradient);
        gradient.setVisibility(View.GONE);

        // Button
        Button button = (Button)view.findViewById(R.id.adventure_choice_item_button);
        button.setVisibility(View.GONE);

        // Text view 2
        TextView textView2 = (TextView)view.findViewById(R.id.adventure_choice_item_text2);
        textView2.setVisibility(View.GONE);

        // Check type
        if (type == TYPE_HEADLINE) {

            // Text view
            textView.setVisibility(View.VISIBLE);
            textView.setTypeface(context.getAmericanTypewriterStdMed());
            textView.setText(this.text);

        } else if (type == TYPE_LISTING) {

            // Screen width
            int screenWidth = (int) context.getScreenSize(false);

            // Prepare image view based on screen width
            int imageViewHeight = (int)(screenWidth * 0.44);
            imageView.setVisibility(View.VISIBLE);
            ViewGroup.LayoutParams layoutParams = imageView.getLayoutParams();
            layoutParams.height = imageViewHeight;
            imageView.setLayoutParams(layoutParams);

            // Image?
            if (imageUrl != null) {

                // Start timer for image loading
                ImageLoaderTimerTask timerTask = new ImageLoaderTimerTask();
                timerTask.position = position;
                timerTask.context = context;
                timerTask.imageUrl = imageUrl;
                timerTask.imageView = imageView;
                // The cache file name joins the type and ID, for example listingType 3 and
                // listingId 42 give "metro_image_3_42", so each listing has one cached file.
                timerTask.imageName = "metro_image_";
                timerTask.imageName += String.valueOf(listingType);
                timerTask.imageName += "_";
                timerTask.imageName += String.valueOf(listingId);
                // Loading is handed to a scheduled task, so initializeView returns without waiting
                // for any image work.
                CoreActivity.scheduleOnce(timerTask, 10);

            } // if

            // Gradient
            gradient.setVisibility(View.VISIBLE);

            // Button
            button.setVisibility(View.VISIBLE);
            button.setOnClickListener(new View.OnClickListener() {
                public void onClick(View view) {
                    // Taps that arrive while the activity is ending are ignored.
                    if (!context.activityShouldDestroy) {
                        // Passes this item along so the activity can read the listing ID and type.
                        context.choiceDetailBlock(choiceBlock, AdventureChoiceItem.this);
                    } // if
                }
            });

            // Text view 2
            textView2.setVisibility(View.VISIBLE);
            textView2.setTypeface(context.getHelveticaLtBold());
            textView2.setText(this.text);

        } // if

    } // initializeView

    /**
     * toString.
     *
     * @return String representation
     */
    public String toString() {

        // choiceBlock is left out of the text.
        String ret = "AdventureChoiceItem:{";
        ret += "type: " + String.valueOf(type) + ", ";
        ret += "text: " + text + ", ";
        ret += "listingId: " + String.valueOf(listingId) + ", ";
        ret += "listingType: " + String.valueOf(listingType) + ", ";
        ret += "imageUrl: " + this.imageUrl;
        ret += "}";
        return ret;

    } // toString

    /**
     * Get listing ID.
     *
     * @return Listing ID
     */
    public int getListingId() {

        // Done
        return this.listingId;

    } // getListingId

    /**
     * Get listing type.
     *
     * @return Listing type
     */
    public int getListingType() {

        // Done
        return this.listingType;

    } // getListingType

    /**
     * Image loader task.
     */
    private class ImageLoaderTimerTask extends TimerTask {

        /**
         * Filled by initializeView before scheduling; run copies them into the loader thread.
         */
        public int position;
        public AdventureActivity context;
        public String imageName;
        public String imageUrl;
        public ImageView imageView;

        /**
         * Run task.
         */
        public void run() {

            // Activity ending?
            if (context.activityShouldDestroy) {
                // Nothing is loaded once the activity is ending.
                return;
            } // if

            // Start image loading thread
            ImageLoaderThread thread = new ImageLoaderThread();
            thread.position = position;
            thread.context = context;
            thread.imageName = imageName;
            thread.imageUrl = imageUrl;
            thread.imageView = imageView;
            // Calling run instead of start executes the loader directly on whatever thread is
            // running this timer task.
            thread.run();

        } // run

    } // ImageLoaderTimerTask

    /**
     * Image loader thread.
     */
    private class ImageLoaderThread extends Thread {

        public int position;
        public AdventureActivity context;
        public String imageName;
        public String imageUrl;
        public ImageView imageView;

        /**
         * Run thread.
         */
        public void run() {

            // Activity ending?
            if (context.activityShouldDestroy) {
                // Stops here if the activity is ending, skipping both the cache and the network.
                return;
            } // if

            // Background priority
            Process.setThreadPriority(Process.THREAD_PRIORITY_BACKGROUND);

            // Attempt loading cached
            try {

                // Cached image path
                String imagePath = "file://";
                imagePath += context.getFilesDir().getPath();
                imagePath += "/";
                imagePath += imageName;
                // Loads synchronously from the file that SaveImageThread writes. If that file is
                // missing, the load returns null or throws; the exception is swallowed, and both
                // cases fall through to the network load.
                Bitmap imageBitmap = imageLoader.loadImageSync(imagePath);
                if (imageBitmap != null) {

                    // Set image on UI thread
                    SetImageRunnable runnable = new SetImageRunnable();
                    runnable.position = this.position;
                    runnable.bitmap = imageBitmap;
                    runnable.imageView = this.imageView;
                    // View changes must run on the UI thread, so the bitmap is posted there.
                    context.runOnUiThread(runnable);
                    // Returning here stops the network load when the cached copy was found.
                    return;

                } // if

            } catch (Exception e) {} catch (OutOfMemoryError e) {}

            // Load image from internet
            ImageLoaderRunnable runnable = new ImageLoaderRunnable();
            runnable.position = this.position;
            runnable.context = this.context;
            runnable.imageName = this.imageName;
            runnable.imageUrl = this.imageUrl;
            runnable.imageView = this.imageView;
            // The network load is started from the UI thread through the activity.
            context.runOnUiThread(runnable);

            // Base class
            super.run();

        } // run

    } // ImageLoaderThread

    /**
     * Image loader runnable.
     */
    private class ImageLoaderRunnable implements Runnable {

        public int position;
        public AdventureActivity context;
        public String imageName;
        public String imageUrl;
        public ImageView imageView;

        /**
         * Run runnable.
         */
        public void run() {

            // Activity ending?
            if (context.activityShouldDestroy) {
                return;
            } // if

            // Image loader valid?
            if (imageLoader == null) {
                // Returns without loading if the ImageLoader reference is null.
                return;
            } // if

            // Start image loading
            imageLoader.displayImage(imageUrl, imageView, new ImageLoadingListener() {
                public void onLoadingStarted(String imageUri, View view) {}
                public void onLoadingFailed(String imageUri, View view, FailReason failReason) {}
                public void onLoadingCancelled(String imageUri, View view) {}
                public void onLoadingComplete(String imageUri, View imageView, Bitmap bitmap) {

                    // Set image
                    try {
                        // Here imageView is the listener's parameter, the view the loader filled,
                        // not the field; its Integer tag is unboxed and compared with the position
                        // captured when the load began.
                        if (position == (int)imageView.getTag()) {
                            ((ImageView)imageView).setImageBitmap(bitmap);
                        } // if
                    } catch (Exception e) {} catch (OutOfMemoryError e) {}

                    // Start timer for image saving
                    SaveImageTimerTask timerTask = new SaveImageTimerTask();
                    timerTask.context = context;
                    timerTask.imageName = imageName;
                    timerTask.bitmap = bitmap;
                    // Saving runs even when the position no longer matches, so the cache file is
                    // still written for a later view.
                    CoreActivity.scheduleOnce(timerTask, 50);

                }
            });

        } // run

    } // ImageLoaderRunnable

    /**
     * Set image runnable.
     */
    private class SetImageRunnable implements Runnable {

        public int position;
        public Bitmap bitmap;
        public ImageView imageView;

        /**
         * Run runnable.
         */
        public void run() {

            try {

                // Set image from bitmap
                if (position == (int)imageView.getTag()) {
                    // Sets the bitmap only if the view still carries the same position tag; a
                    // recycled view keeps its current image.
                    imageView.setImageBitmap(bitmap);
                } // if

            } catch (Exception e) {} catch (OutOfMemoryError e) {}

        } // run

    } // SetImageRunnable

    /**
     * Save image timer task.
     */
    private class SaveImageTimerTask extends TimerTask {

        /**
         * Set by ImageLoaderRunnable from the completed load.
         */
        public AdventureActivity context;
        public String imageName;
        public Bitmap bitmap;

        /**
         * Run task.
         */
        public void run() {

            // Start save image thread
            SaveImageThread thread = new SaveImageThread();
            thread.context = context;
            thread.imageName = imageName;
            thread.bitmap = bitmap;
            // As in ImageLoaderTimerTask, run executes the save directly on the thread running
            // this task.
            thread.run();

        } // run

    } // SaveImageTimerTask

    /**
     * Save image thread.
     */
    private class SaveImageThread extends Thread {

        public AdventureActivity context;
        public String imageName;
        public Bitmap bitmap;

        /**
         * Run task.
         */
        public void run() {

            // Attempt image store
            try {

                // Save bitmap
                try (FileOutputStream outputStream = context.openFileOutput(this.imageName, Context.MODE_PRIVATE)) {
                    // The file is written under imageName in the app's private files directory,
                    // which is the same path the cache lookup builds. PNG is lossless, so the
                    // quality value 90 has no effect, and any failure leaves simply no cached
                    // file.
                    bitmap.compress(Bitmap.CompressFormat.PNG, 90, outputStream);
                }

            } catch (Exception e) {} catch (OutOfMemoryError e) {}

        } // run

    } // SaveImageThread

} // AdventureChoiceItem
