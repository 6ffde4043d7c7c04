package com.fg.iloveny;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.net.Uri;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.WebView;
import android.widget.ListView;
import android.widget.TextView;

import com.fg.iloveny.Custom.ContentWebView;
import com.google.android.exoplayer2.source.ExtractorMediaSource;
import com.google.android.exoplayer2.ui.PlayerView;

import org.json.JSONArray;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowWebView;

/**
 * CMS content (types 15-18 in ListingsDetailActivity): the HTML body and its links or the web page
 * in its place, the image grid and the lightbox, the video and its player, the "More to Explore"
 * tiles; opened with the extras CoreExtendedActivity.goToDetail puts, against the stand-in web
 * service.
 */
@RunWith(RobolectricTestRunner.class)
public class ContentTest {

    @Before
    public void setUp() {
        Harness.service();
        Harness.seedLocation();
    }

    @Test
    public void articleShowsItsBodyAndItsLinksAndTilesLeadOnOrItsWebPage() throws Exception {
        ListingsDetailActivity article = open(15, 901);

        assertEquals("Ten Waterfalls Worth the Drive", Harness.text(article, R.id.article_title));
        assertTrue(Harness.text(article, R.id.article_subtitle).endsWith("Travel Desk"));
        article.findViewById(R.id.article_caption_button).performClick();
        assertEquals(View.VISIBLE, article.findViewById(R.id.article_caption).getVisibility());
        assertEquals("The Gorge Trail in Watkins Glen.", Harness.text(article, R.id.article_caption));

        ContentWebView body = article.findViewById(R.id.content);
        ShadowWebView.LoadDataWithBaseURL page = shadowOf(body).getLastLoadDataWithBaseURL();
        assertEquals("file:///android_asset/", page.baseUrl);
        assertTrue(page.data.contains("<script src=\"html/tch.js\"></script>"));
        assertTrue(page.data.contains("<h2>Chasing water</h2>"));
        assertTrue(page.data.contains("<img src=\"" + Harness.service().getRootUrl() + "media/cms_article.png\">"));
        assertTrue(page.data.contains("<a href=\"https://example.org/watkins-glen\" data-listing-type=\"2\" data-listing-id=\"110\">"));
        assertFalse(page.data.contains("{$"));

        // A tap on a link that names a listing opens the app's own detail of it.
        pageSends(body, 1, "{\"action\":\"go-to-url\",\"data\":{\"url\":\"https://example.org/watkins-glen\",\"listingType\":2,\"listingId\":110}}");
        Intent listing = Harness.nextStarted(ListingsDetailActivity.class);
        Harness.assertDetail(listing, 2, 110);

        // Any other link opens in the in-app browser.
        pageSends(body, 2, "{\"action\":\"go-to-url\",\"data\":{\"url\":\"https://example.org/trail-conditions\"}}");
        assertEquals("https://example.org/trail-conditions", Harness.nextStarted(WebWrapperActivity.class).getStringExtra(WebWrapperActivity.EXTRA_URL));

        assertEquals("More to Explore", Harness.text(article, R.id.nearby_headline));
        ListView tiles = article.findViewById(R.id.listView);
        Harness.waitUntil("the tiles", () -> tiles.getChildCount() > 0);
        View firstRow = tiles.getChildAt(0);
        assertEquals("Watkins Glen State Park", ((TextView) firstRow.findViewById(R.id.tile1_name)).getText().toString());
        firstRow.findViewById(R.id.tile1_button).performClick();
        assertEquals(110, Harness.nextStarted(ListingsDetailActivity.class).getIntExtra("com.fg.iloveny.EXTRA_LISTINGID", 0));

        // An article given as web content shows its page in place of the body; the bar's button opens it in the browser.
        ListingsDetailActivity web = launch(15, 902);
        WebView browser = web.findViewById(R.id.browser);
        Harness.waitUntil("the web page", () -> browser.getVisibility() == View.VISIBLE);
        String url = Harness.service().getRootUrl() + "web/902";
        assertEquals(url, shadowOf(browser).getLastLoadedUrl());
        web.findViewById(R.id.action_bar_openbrowser).performClick();
        assertEquals(Uri.parse(url), shadowOf(Harness.app()).getNextStartedActivity().getData());
    }

    @Test
    public void thePageIsHeardOnceForEachNewVersionAndOnlyForActionsTheScreenKnows() {
        ListingsDetailActivity article = open(15, 901);
        ContentWebView body = article.findViewById(R.id.content);
        ShadowWebView page = shadowOf(body);

        pageSends(body, 1, "{\"action\":\"share\",\"data\":{\"url\":\"https://example.org/watkins-glen\"}}");
        assertNull(shadowOf(Harness.app()).getNextStartedActivity());

        // The next poll finds the same version: the action is not read again.
        Harness.waitUntil("the next poll", () -> "TCH.Payload.version;".equals(page.getLastEvaluatedJavascript()));
        page.getLastEvaluatedJavascriptCallback().onReceiveValue("1");
        assertEquals("TCH.Payload.version;", page.getLastEvaluatedJavascript());
    }

    @Test
    public void galleryTileOpensTheLightboxWhichPagesWithItsCaptions() throws Exception {
        ListingsDetailActivity gallery = open(17, 904);
        ViewGroup grid = gallery.findViewById(R.id.content_gallery);
        assertEquals(View.VISIBLE, grid.getVisibility());
        assertEquals(4, grid.getChildCount());

        grid.getChildAt(2).findViewById(R.id.listing_detail_gallery_tile_button).performClick();
        Intent intent = Harness.nextStarted(LightboxActivity.class);
        assertEquals(2, intent.getIntExtra(LightboxActivity.EXTRA_POSITION, -1));
        assertEquals(4, new JSONArray(intent.getStringExtra(LightboxActivity.EXTRA_DATA)).length());

        // The user pages through the images; each page shows its caption.
        LightboxActivity lightbox = Harness.launch(LightboxActivity.class, intent);
        ViewGroup pages = lightbox.findViewById(R.id.gallery_scrollview);
        TextView caption = lightbox.findViewById(R.id.caption);
        Harness.waitUntil("the four pages", () -> pages.getChildAt(0).getWidth() == 4 * pages.getWidth());
        pages.scrollTo(2 * pages.getWidth(), 0);
        assertEquals("Hudson River oaks", caption.getText().toString());
        pages.scrollTo(0, 0);
        assertEquals("Adirondack maples", caption.getText().toString());
    }

    @Test
    public void videoPlaysInThePlayerUntilTheScreenStops() {
        ListingsDetailActivity video = open(18, 905);
        View play = video.findViewById(R.id.video_play);
        Harness.waitUntil("the play button", () -> play.getVisibility() == View.VISIBLE);

        play.performClick();
        Intent intent = Harness.nextStarted(VideoActivity.class);
        String url = Harness.service().getRootUrl() + "media/video.mp4";
        assertEquals(url, intent.getStringExtra(VideoActivity.EXTRA_VIDEO));

        ActivityController<VideoActivity> player = Robolectric.buildActivity(VideoActivity.class, intent).setup();
        PlayerView view = player.get().findViewById(R.id.video_view);
        assertEquals(Uri.parse(url), ((ExtractorMediaSource) view.getPlayer().getMediaSource()).getUri());
        assertTrue(view.getPlayer().getPlayWhenReady());

        player.pause().stop();
        assertNull(view.getPlayer().getMediaSource());
    }

    // region Helpers

    /** Opens the item as goToDetail does. */
    private static ListingsDetailActivity launch(int type, int id) {
        return Harness.launchDetail(ListingsDetailActivity.class, type, id);
    }

    /** Opens the item as goToDetail does and waits until its action rows are shown. */
    private static ListingsDetailActivity open(int type, int id) {
        ListingsDetailActivity detail = launch(type, id);
        Harness.waitUntil("the item's actions", () -> detail.findViewById(R.id.actions).getVisibility() == View.VISIBLE);
        return detail;
    }

    /**
     * Answers the view's poll of the page as html/tch.js does once a link is tapped: the new
     * TCH.Payload.version, then TCH.Payload.actionData (Robolectric's WebView runs no script).
     */
    private static void pageSends(ContentWebView body, int version, String actionData) {
        ShadowWebView page = shadowOf(body);
        Harness.waitUntil("the view's poll", () -> "TCH.Payload.version;".equals(page.getLastEvaluatedJavascript()));
        page.getLastEvaluatedJavascriptCallback().onReceiveValue(String.valueOf(version));
        assertEquals("TCH.Payload.actionData;", page.getLastEvaluatedJavascript());
        page.getLastEvaluatedJavascriptCallback().onReceiveValue(actionData);
    }

    // endregion
}
