/*
 * Robolectric tests for the selfie screen reached from a tour's last page. It opens the front
 * camera, takes and keeps a picture, swaps cameras and shares the picture through several share
 * buttons. The last test checks that the tour page itself shares the tour until a selfie exists
 * and shares the selfie after. Before each test, setUp clears FileProvider's cached roots, pauses
 * the Choreographer, grants camera and storage permissions and prepares service and location.
 * payoffPage() walks from a tour's start screen to its last pager page, and
 * selfieIntentFromTheTour() captures the Intent that page's selfie button sends.
 */
package com.fg.iloveny;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.content.Intent;
import android.content.pm.PackageInfo;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.core.content.FileProvider;
import androidx.viewpager.widget.ViewPager;

import com.facebook.share.model.ShareLinkContent;
import com.facebook.share.model.SharePhotoContent;
import com.facebook.share.widget.ShareDialog;
import com.fg.iloveny.Collection.DetailActivity;
import com.fg.iloveny.Collection.StartActivity;
import com.fg.iloveny.Model.CameraPreview;
import com.twitter.sdk.android.tweetcomposer.TweetComposer;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowCamera;
import org.robolectric.shadows.ShadowChoreographer;
import org.robolectric.shadows.ShadowToast;

import java.io.File;
import java.lang.reflect.Field;
import java.util.Map;

/**
 * The selfie at the end of a tour: the camera, the picture kept, and its sharing.
 */
@RunWith(RobolectricTestRunner.class)
public class SelfieTest {

    /**
     * The tour's listing id. The kept picture's file name, selfie_11_804.jpg, is built from it.
     */
    private static final int TOUR = 804;
    private static final String TOUR_NAME = "Saratoga Springs Stroll";

    @Before
    public void setUp() throws Exception {
        // FileProvider keeps the roots of the first files dirs it served for the whole process,
        // while each test here has dirs of its own.
        Field roots = FileProvider.class.getDeclaredField("sCache");
        // Reflection reaches the private static field. The clear must run before any share in this
        // test builds a content URI.
        roots.setAccessible(true);
        ((Map<?, ?>) roots.get(null)).clear();
        // The tour's payoff page bobs its arrow for as long as it is shown: frames come only as
        // the clock advances.
        ShadowChoreographer.setPaused(true);
        // Both permissions are granted up front so the camera can open and the picture can be
        // written in this test.
        shadowOf(Harness.app()).grantPermissions(Manifest.permission.CAMERA, Manifest.permission.WRITE_EXTERNAL_STORAGE);
        Harness.service();
        Harness.seedLocation();
    }

    @Test
    public void aSelfieFromTheTourIsTakenKeptAndShared() {
        SelfieActivity selfie = Harness.launch(SelfieActivity.class, selfieIntentFromTheTour());

        ViewGroup preview = selfie.findViewById(R.id.selfie_camera_preview_container);
        // A CameraPreview as the container's first child shows the camera was attached. The first
        // camera opened is the front one.
        assertTrue(preview.getChildAt(0) instanceof CameraPreview);
        assertEquals(SelfieActivity.CAMERA_FRONT, ShadowCamera.getLastOpenedCameraId());

        selfie.findViewById(R.id.selfie_take_photo).performClick();
        // The picture is kept in the app's files dir. A non-zero length, not mere existence, is
        // waited on, together with the share buttons showing.
        File kept = new File(selfie.getFilesDir(), "selfie_11_" + TOUR + ".jpg");
        Harness.awaitTicking("the picture kept", () -> kept.length() > 0 && selfie.findViewById(R.id.selfie_share_container).getVisibility() == View.VISIBLE);
        assertNotNull(((ImageView) selfie.findViewById(R.id.selfie_result_image)).getDrawable());
        assertEquals(TOUR_NAME, ((TextView) selfie.findViewById(R.id.selfie_name)).getText().toString());

        // Registers the two apps' packages with the shadow package manager before their share
        // buttons are tapped.
        installed("com.facebook.katana");
        installed("com.twitter.android");
        selfie.findViewById(R.id.button_fb).performClick();
        // Facebook gets a photo share carrying the picture's bitmap.
        assertNotNull(((SharePhotoContent) ShareDialog.getLastShown()).getPhotos().get(0).getBitmap());

        selfie.findViewById(R.id.button_instagram).performClick();
        Intent chooser = shadowOf(selfie).getNextStartedActivity();
        assertEquals(Intent.ACTION_CHOOSER, chooser.getAction());
        Intent instagram = chooser.getParcelableExtra(Intent.EXTRA_INTENT);
        assertEquals("image/*", instagram.getType());
        assertNotNull(instagram.getParcelableExtra(Intent.EXTRA_STREAM));

        selfie.findViewById(R.id.button_twitter).performClick();
        TweetComposer.Builder tweet = TweetComposer.Builder.getLastShown();
        // The tweet's text is the assert message, so a failure shows it.
        assertTrue(tweet.getText(), tweet.getText().contains("I'm exploring " + TOUR_NAME));
        assertNotNull(tweet.getImage());

        selfie.findViewById(R.id.button_email).performClick();
        // Email is an ACTION_SEND whose subject names the tour and whose stream attaches the
        // picture.
        Intent email = shadowOf(selfie).getNextStartedActivity();
        assertEquals(Intent.ACTION_SEND, email.getAction());
        assertEquals("I'm exploring " + TOUR_NAME, email.getStringExtra(Intent.EXTRA_SUBJECT));
        assertNotNull(email.getParcelableExtra(Intent.EXTRA_STREAM));
    }

    @Test
    public void theBackCameraHasTheFlashAndClosingAPictureGoesBackToTheCamera() {
        // The same two extras the tour's selfie button sends, set by hand.
        Intent intent = new Intent(Harness.app(), SelfieActivity.class)
                .putExtra("com.fg.iloveny.EXTRA_LISTINGID", TOUR).putExtra(SelfieActivity.EXTRA_NAME, TOUR_NAME);
        SelfieActivity selfie = Harness.launch(SelfieActivity.class, intent);
        View flash = selfie.findViewById(R.id.selfie_flash);
        // The flash control is hidden on the front camera. It shows only after switching to the
        // back camera, and switching again hides it.
        assertEquals(View.INVISIBLE, flash.getVisibility());

        selfie.findViewById(R.id.selfie_change_camera).performClick();
        assertEquals(SelfieActivity.CAMERA_BACK, ShadowCamera.getLastOpenedCameraId());
        assertEquals(View.VISIBLE, flash.getVisibility());
        selfie.findViewById(R.id.selfie_change_camera).performClick();
        assertEquals(SelfieActivity.CAMERA_FRONT, ShadowCamera.getLastOpenedCameraId());
        assertEquals(View.INVISIBLE, flash.getVisibility());

        selfie.findViewById(R.id.selfie_take_photo).performClick();
        Harness.awaitTicking("the picture", () -> selfie.findViewById(R.id.selfie_share_container).getVisibility() == View.VISIBLE);
        ViewGroup preview = selfie.findViewById(R.id.selfie_camera_preview_container);
        // Taking the picture removes the preview from its container. Closing the result puts a new
        // CameraPreview back and hides the result.
        assertEquals(0, preview.getChildCount());

        selfie.findViewById(R.id.action_bar_close).performClick();
        Harness.awaitTicking("the camera again", () -> selfie.findViewById(R.id.selfie_camera_container).getVisibility() == View.VISIBLE);
        assertEquals(View.GONE, selfie.findViewById(R.id.selfie_result_image_container).getVisibility());
        assertTrue(preview.getChildAt(0) instanceof CameraPreview);
    }

    @Test
    public void thePayoffPageSharesTheTourUntilASelfieIsTakenThenTheSelfie() {
        installed("com.facebook.katana");
        installed("com.twitter.android");
        DetailActivity tour = payoffPage();

        tour.findViewById(R.id.button_twitter).performClick();
        // Before any selfie exists, Twitter shows the missing-image toast and composes a tweet
        // with text only, and Facebook shares a link, not a photo.
        assertEquals(tour.getString(R.string.selfie_missing_image), ShadowToast.getTextOfLatestToast());
        assertTrue(TweetComposer.Builder.getLastShown().getText().contains("I'm exploring " + TOUR_NAME));
        assertNull(TweetComposer.Builder.getLastShown().getImage());
        tour.findViewById(R.id.button_fb).performClick();
        assertTrue(ShareDialog.getLastShown() instanceof ShareLinkContent);

        // The tour activity stays open while the selfie screen runs. Once the picture is kept, the
        // same payoff buttons find it and share it as an image and a photo.
        tour.findViewById(R.id.collection_payoff_selfie).performClick();
        SelfieActivity selfie = Harness.launch(SelfieActivity.class, Harness.nextStarted(SelfieActivity.class));
        selfie.findViewById(R.id.selfie_take_photo).performClick();
        File kept = new File(selfie.getFilesDir(), "selfie_11_" + TOUR + ".jpg");
        Harness.awaitTicking("the picture kept", () -> kept.length() > 0 && selfie.findViewById(R.id.selfie_share_container).getVisibility() == View.VISIBLE);

        tour.findViewById(R.id.button_twitter).performClick();
        assertNotNull(TweetComposer.Builder.getLastShown().getImage());
        tour.findViewById(R.id.button_fb).performClick();
        assertTrue(ShareDialog.getLastShown() instanceof SharePhotoContent);
    }

    // region helpers

    /** The tour from its start screen, and its last page. */
    private static DetailActivity payoffPage() {
        // Waits for the tour data, taps manual before explore, then sets the pager to its last
        // page (count − 1) and waits for the selfie button to appear on it.
        Intent toStart = new Intent(Harness.app(), StartActivity.class).putExtra("com.fg.iloveny.EXTRA_LISTINGID", TOUR);
        StartActivity start = Harness.launch(StartActivity.class, toStart);
        Harness.awaitTicking("tour data", () -> Harness.texts(start.getWindow().getDecorView()).contains(TOUR_NAME));
        start.findViewById(R.id.collection_start_manual).performClick();
        start.findViewById(R.id.collection_start_explore).performClick();
        DetailActivity tour = Harness.launch(DetailActivity.class, Harness.nextStarted(DetailActivity.class));
        Harness.awaitTicking("the tour's pages", () -> ((ViewPager) tour.findViewById(R.id.pager)).getAdapter() != null);
        ViewPager pager = tour.findViewById(R.id.pager);
        pager.setCurrentItem(pager.getAdapter().getCount() - 1);
        Harness.awaitTicking("the payoff page", () -> tour.findViewById(R.id.collection_payoff_selfie) != null);
        return tour;
    }

    /** The selfie button of the tour's last page. */
    private static Intent selfieIntentFromTheTour() {
        // The tour's selfie button must send the tour's id and name as extras.
        payoffPage().findViewById(R.id.collection_payoff_selfie).performClick();
        Intent toSelfie = Harness.nextStarted(SelfieActivity.class);
        assertEquals(TOUR, toSelfie.getIntExtra("com.fg.iloveny.EXTRA_LISTINGID", 0));
        assertEquals(TOUR_NAME, toSelfie.getStringExtra(SelfieActivity.EXTRA_NAME));
        return toSelfie;
    }

    private static void installed(String packageName) {
        // A bare PackageInfo with only the package name, registered so the shadow package manager
        // lists the package as installed.
        PackageInfo info = new PackageInfo();
        info.packageName = packageName;
        shadowOf(Harness.app().getPackageManager()).installPackage(info);
    }

    // endregion
}
