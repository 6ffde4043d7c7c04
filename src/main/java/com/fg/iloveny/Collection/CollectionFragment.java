/*
 * Shows a collection: a title followed by items read from the "collection" array in the fragment's
 * data. onCreateView inflates the layout and keeps the inflater; onActivityCreated then builds one
 * inflated frame per item, either a text block or a listing card with a title, an address line and
 * a thumbnail. A thumbnail comes from a file cached in the app's files directory or, if that is
 * missing, from the image URL through the shared ImageLoader. The loader's listener shows the
 * bitmap and saves it under the cached name. Tapping a listing card opens ListingsDetailActivity
 * for its type and id.
 */
package com.fg.iloveny.Collection;

import android.content.Intent;
import android.graphics.Bitmap;
import android.os.Bundle;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.fg.iloveny.ListingsDetailActivity;
import com.fg.iloveny.Model.CoreActivity;
import com.fg.iloveny.Model.ImageHelper;
import com.fg.iloveny.Model.SquareImageView;
import com.fg.iloveny.R;
import com.nostra13.universalimageloader.core.ImageLoader;
import com.nostra13.universalimageloader.core.assist.FailReason;
import com.nostra13.universalimageloader.core.listener.ImageLoadingListener;

import org.json.JSONArray;
import org.json.JSONObject;

public class CollectionFragment extends BaseFragment {
    /**
     * Holds the previous listing frame in the current run of listings; a text item resets it to
     * null.
     */
    private FrameLayout lastItemLayout = null;  // required for the editing of layoutParams at creation time
    /**
     * Kept from onCreateView because the items are inflated later, in onActivityCreated.
     */
    private LayoutInflater inflater;

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        super.onCreateView(inflater, container, savedInstanceState);

        this.inflater = inflater;

        rootLayout = (LinearLayout) inflater.inflate(R.layout.fragment_collection_collection, container, false);

        return rootLayout;
    }


    /**
     * Requires data to be set before this runs. A null data, a missing "title" or a missing
     * "collection" ends setup through the outer catch, which logs the error. A non-array or empty
     * collection returns early. Either way the content block is never made visible.
     */
    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);

        CoreActivity coreActivity = (CoreActivity) getActivity();
        if (coreActivity == null) {
            return;
        }


        try {
            // set up title
            String collectionTitle = data.getString("title");

            TextView collectionCollectionTitle = (TextView) rootLayout.findViewById(R.id.collection_collection_title);
            collectionCollectionTitle.setText(collectionTitle);
            collectionCollectionTitle.setTypeface(coreActivity.getHelveticaLtBold());


            // set up content
            JSONArray collectionArray;
            // A "collection" value that is not an array, such as a string, is treated as absent.
            if (data.get("collection") instanceof JSONArray) {
                collectionArray = data.getJSONArray("collection");
            } else {
                collectionArray = null;
            }

            if (collectionArray == null) {
                return;
            }

            if (collectionArray.length() <= 0) {
                return;
            }

            LinearLayout collectionCollectionContent = (LinearLayout) rootLayout.findViewById(R.id.collection_collection_content);
            // Horizontal margins on both sides plus a bottom gap; these params go to every listing
            // card that is followed by another listing.
            FrameLayout.LayoutParams nextItemParams = new FrameLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT,
                (int) getResources().getDimension(R.dimen.collection_collection_item_frame));
            nextItemParams.setMargins((int) getResources().getDimension(R.dimen.activity_horizontal_margin), 0,
                (int) getResources().getDimension(R.dimen.activity_horizontal_margin),
                (int) getResources().getDimension(R.dimen.activity_vertical_margin));

            // set up item image loader (to facilitate down-loading and on-device saving of images)
            ImageLoader imageLoader = ImageLoader.getInstance();
            JSONObject collectionItemData;
            FrameLayout collectionItemFrame;
            // Each item is built inside its own try, so a malformed item is logged and skipped and
            // the loop goes on to the rest.
            for (int i = 0; i < collectionArray.length(); i++) {
                try {
                    collectionItemData = collectionArray.getJSONObject(i);

                    collectionItemFrame = (FrameLayout) inflater.inflate(R.layout.collection_collection_item, collectionCollectionContent, false);

                    // Only "text" has its own case. Every other type string falls into default and
                    // is parsed as a numeric listing type, so a non-numeric type throws and the
                    // item is skipped.
                    switch (collectionItemData.getString("type")) {
                        default:
                            // listing
                            int listingType = Integer.valueOf(collectionItemData.getString("type"));

                            // item title (listings without a name are skipped)
                            final String itemTitle = collectionItemData.getString("name");
                            if (itemTitle == null || itemTitle.isEmpty()) {
                                // This break leaves the inflated frame unattached and
                                // lastItemLayout unchanged.
                                break;
                            }
                            TextView collectionItemTitle = (TextView) collectionItemFrame.findViewById(R.id.collection_collection_item_title);
                            collectionItemTitle.setTypeface(coreActivity.getHelveticaLtBold());
                            collectionItemTitle.setText(itemTitle);

                            // subtitle
                            String itemSubtitle = collectionItemData.getString("address1");
                            String itemCity = collectionItemData.getString("city");
                            // Joins street and city: "5 Main St" and "Albany" give "5 Main St,
                            // Albany", an empty street gives just "Albany", and an empty city
                            // leaves the street as it is.
                            if (itemCity != null && !itemCity.isEmpty()) {
                                if (itemSubtitle != null && !itemSubtitle.isEmpty()) {
                                    itemSubtitle += ", ";
                                }

                                itemSubtitle += itemCity;
                            }

                            if (itemSubtitle != null && !itemSubtitle.isEmpty()) {
                                TextView collectionItemSubtitle = (TextView) collectionItemFrame.findViewById(R.id.collection_collection_item_subtitle);
                                collectionItemSubtitle.setTypeface(coreActivity.getHelveticaLtBold());
                                collectionItemSubtitle.setText(itemSubtitle);
                            }

                            // this information is only useful for listings, so make them visible here
                            View listingView = collectionItemFrame.findViewById(R.id.collection_collection_item_listing);
                            listingView.setVisibility(View.VISIBLE);


                            // The card is attached before its image loads, so a download that
                            // finishes later still fills in the attached view.
                            collectionCollectionContent.addView(collectionItemFrame);


                            // load thumbnail
                            String imageUrl = collectionItemData.getString("image");

                            if (imageUrl != null && !imageUrl.isEmpty()) {
                                // image failures are logged; the item button is set up regardless
                                try {
                                    int listingId = collectionItemData.getInt("id");

                                    // see whether the image is available on the phone
                                    Bitmap imageBitmap = null;
                                    try {
                                        // Cached files are named image_<type>_<id>.png; for
                                        // example type 3 and id 42 give image_3_42.png, the same
                                        // name the listener saves under. Read errors and
                                        // out-of-memory are logged and lead to a network load.
                                        imageBitmap = imageLoader.loadImageSync("file://" + coreActivity.getFilesDir().getPath() + "/image_" + String.valueOf(listingType) + "_" + String.valueOf(listingId) + ".png");
                                    } catch (Exception e) {
                                        Log.e("iloveny", Log.getStackTraceString(e));

                                    } catch (OutOfMemoryError e) {
                                        Log.e("iloveny", Log.getStackTraceString(e));
                                    }


                                    SquareImageView collectionItemImage = (SquareImageView) collectionItemFrame.findViewById(R.id.collection_collection_item_image);

                                    if (imageBitmap != null) {
                                        // use available file
                                        collectionItemImage.setImageBitmap(imageBitmap);

                                    } else {
                                        // not available on device, so load image from server
                                        ItemImageLoadingListener imageLoadingListener = new ItemImageLoadingListener();
                                        // The save step prefixes "image_", so this name matches
                                        // the cache path checked above.
                                        imageLoadingListener.filename = String.valueOf(listingType) + "_" + String.valueOf(listingId) + ".png";
                                        imageLoadingListener.targetImageView = collectionItemImage;

                                        imageLoader.loadImage(imageUrl, imageLoadingListener);
                                    }
                                } catch (Exception e) {
                                    Log.e("iloveny", Log.getStackTraceString(e));
                                }
                            }


                            Button collectionItemButton = (Button) collectionItemFrame.findViewById(R.id.collection_collection_item_button);
                            // The item's JSON rides on the button so GoToDetail can read its type
                            // and id.
                            collectionItemButton.setTag(collectionItemData);
                            collectionItemButton.setOnClickListener(new GoToDetail());


                            // keep a reference on the last item layout so that the layout params can be assigned to it
                            // when the next item is created (this allows the margins to be skipped for the last layout)
                            if (lastItemLayout != null) {
                                // For listings A, B and C in a row, creating B gives A the spaced
                                // params and creating C gives B them. C keeps the layout's own
                                // params, so no gap follows the last card.
                                lastItemLayout.findViewById(R.id.collection_collection_item_listing).setLayoutParams(nextItemParams);
                            }
                            lastItemLayout = collectionItemFrame;

                            break;

                        // A text item is shown only when its text is non-empty. Adding it resets
                        // lastItemLayout, so the listing before it never gets the spaced params.
                        case "text":
                            String descTxt = collectionItemData.getString("text");

                            if (descTxt != null && !descTxt.isEmpty()) {
                                TextView collectionDescription = (TextView) collectionItemFrame.findViewById(R.id.collection_collection_item_text);
                                collectionDescription.setText(descTxt);
                                collectionDescription.setTypeface(coreActivity.getHelveticaLtRoman());
                                collectionDescription.setVisibility(View.VISIBLE);


                                collectionCollectionContent.addView(collectionItemFrame);

                                lastItemLayout = null;
                            }

                            break;
                    }
                } catch (Exception e) {
                    Log.e("iloveny", Log.getStackTraceString(e));
                }
            }


            // un-hide the collection content only when it has items
            if (collectionCollectionContent.getChildCount() > 0) {
                collectionCollectionContent.setVisibility(View.VISIBLE);
            }

        } catch (Exception e) {
            Log.e("iloveny", Log.getStackTraceString(e));
        }
    }


    /**
     * Handles network loads started for listings without a cached thumbnail. Only completion does
     * any work: the bitmap goes into the card's image view, and a background thread saves it to
     * the device as "image_" plus filename. Start, failure and cancel do nothing, so a failed load
     * leaves the image view as it was inflated.
     */
    private class ItemImageLoadingListener implements ImageLoadingListener {
        private String filename;
        private ImageView targetImageView;


        @Override
        public void onLoadingStarted(String imageUri, View view) {

        }


        @Override
        public void onLoadingFailed(String imageUri, View view, FailReason failReason) {

        }


        @Override
        public void onLoadingComplete(String imageUri, View view, Bitmap loadedImage) {
            CoreActivity coreActivity = (CoreActivity) getActivity();

            // Returns early if the fragment is detached, the listener's fields were not set, or no
            // bitmap arrived; the activity is also passed to the save runnable.
            if (coreActivity == null) {
                return;
            }

            if (filename == null) {
                return;
            }

            if (targetImageView == null) {
                return;
            }

            if (loadedImage == null) {
                return;
            }

            // set image
            targetImageView.setImageBitmap(loadedImage);

            // save image to device
            ImageHelper.ImageSaveToDeviceRunnable imageSaveToDeviceRunnable = new ImageHelper.ImageSaveToDeviceRunnable();
            imageSaveToDeviceRunnable.coreActivity = coreActivity;
            imageSaveToDeviceRunnable.filename = "image_" + filename;
            imageSaveToDeviceRunnable.bitmap = loadedImage;

            new Thread(imageSaveToDeviceRunnable).start();
        }


        @Override
        public void onLoadingCancelled(String imageUri, View view) {

        }
    }


    /**
     * Opens ListingsDetailActivity for a tapped card. The listing type is parsed from the string
     * "type" and the id is taken from the integer "id" in the button's tag JSON. The host's audio
     * is reset afterwards, and the host must be a DetailActivity. A tag without these fields is
     * logged and nothing is opened.
     */
    private class GoToDetail implements View.OnClickListener {

        @Override
        public void onClick(View view) {
            DetailActivity detailActivity = (DetailActivity) getActivity();

            if (detailActivity == null) {
                return;
            }


            try {
                JSONObject detailData = (JSONObject) view.getTag();

                int listingType = Integer.valueOf(detailData.getString("type"));
                int listingId = detailData.getInt("id");


                Intent intent = new Intent(detailActivity, ListingsDetailActivity.class);
                intent.putExtra("com.fg.iloveny.EXTRA_LISTINGTYPE", listingType);
                intent.putExtra("com.fg.iloveny.EXTRA_LISTINGID", listingId);

                startActivity(intent);


                detailActivity.resetAudio();

            } catch (Exception e) {
                Log.e("iloveny", Log.getStackTraceString(e));
            }
        }
    }
}
