/*
 * Checks the e-mail sign-up form, content type 20, with form id 908. Harness.service() records
 * each request sent to the subscribe path, so a test snapshots the recorded list before submitting
 * and compares it after. It adds the one body it expects, or adds nothing when no request should
 * go out. The form sends only with consent checked and a valid address; success shows a "Thank
 * you!" popup that finishes the form when tapped, and a failure shows an error toast.
 */
package com.fg.iloveny;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.view.View;
import android.widget.EditText;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowToast;

import java.util.List;

/**
 * The e-mail sign-up form (content type 20).
 */
@RunWith(RobolectricTestRunner.class)
public class EmailFormTest {

    /**
     * The same id travels in the intent extra and in the posted body.
     */
    private static final int FORM = 908;
    private static final String SUBSCRIBE = "listingcms/email/subscribe";

    @Before
    public void setUp() {
        Harness.service();
        Harness.seedLocation();
    }

    @Test
    public void theHomeTileOpensTheFormThatSignsTheAddressUp() {
        MainActivity home = Harness.launchToHome();
        Harness.waitUntil("the sign-up tile", () -> home.findViewById(R.id.tile_email_button) != null);
        home.findViewById(R.id.tile_email_button).performClick();
        Intent toForm = Harness.nextStarted(EmailFormActivity.class);
        // Home opens the form through the EXTRA_LISTINGID extra carrying the form's id.
        assertEquals(FORM, toForm.getIntExtra("com.fg.iloveny.EXTRA_LISTINGID", 0));

        EmailFormActivity form = Harness.launch(EmailFormActivity.class, toForm);
        Harness.waitUntil("the form", () -> form.findViewById(R.id.submit_container).getVisibility() == View.VISIBLE
                && Harness.texts(form.getWindow().getDecorView()).contains("Sign up for monthly trip ideas, events and deals."));
        assertEquals(View.VISIBLE, form.findViewById(R.id.gdpr_container).getVisibility());
        assertEquals(View.VISIBLE, form.findViewById(R.id.image).getVisibility());

        form.findViewById(R.id.gdpr_check).performClick();
        ((EditText) form.findViewById(R.id.email)).setText("first.last+trips@example.com");
        // Snapshots the requests already recorded, so only what this submit adds is compared.
        List<String> sent = Harness.service().getRecorded(SUBSCRIBE);
        form.findViewById(R.id.submit).performClick();
        // The second click tests that a repeated tap sends no second request.
        form.findViewById(R.id.submit).performClick();
        Harness.waitUntil("the answer", () -> Harness.popup() != null && Harness.texts(Harness.popup().getContentView()).contains("Thank you!"));
        // The address is URL-encoded in the body, so "+" becomes %2B and "@" becomes %40.
        sent.add("id=" + FORM + "&email=first.last%2Btrips%40example.com");
        assertEquals("sent once", sent, Harness.service().getRecorded(SUBSCRIBE));

        Harness.popup().getContentView().performClick();
        // Tapping the thank-you popup finishes the form.
        assertTrue(form.isFinishing());
    }

    @Test
    public void nothingIsSentWithoutConsentOrAValidAddressAndAFailedSendSaysSo() {
        List<String> sent = Harness.service().getRecorded(SUBSCRIBE);
        EmailFormActivity form = openForm();
        EditText email = form.findViewById(R.id.email);
        email.setText("someone@example.com");
        form.findViewById(R.id.submit).performClick();
        // Consent is checked before the address, so a valid address alone still gets the consent
        // toast.
        assertEquals(form.getString(R.string.privacy_policy_consent_needed), ShadowToast.getTextOfLatestToast());

        form.findViewById(R.id.gdpr_check).performClick();
        // An address with no dot after the "@", like someone@example, is rejected both by a toast
        // and by an error on the field.
        email.setText("someone@example");
        form.findViewById(R.id.submit).performClick();
        assertEquals(form.getString(R.string.email_not_valid), ShadowToast.getTextOfLatestToast());
        assertEquals(form.getString(R.string.email_not_valid), email.getError());
        // Clears the toasts so the later wait for a non-null toast can only end on the failure
        // message.
        ShadowToast.reset();
        assertEquals(sent, Harness.service().getRecorded(SUBSCRIBE));

        // With no active network the submit fails, showing the error toast, no popup, and no
        // recorded request.
        shadowOf(Harness.app().getSystemService(android.net.ConnectivityManager.class)).setActiveNetworkInfo(null);
        email.setText("someone@example.com");
        form.findViewById(R.id.submit).performClick();
        Harness.waitUntil("the answer", () -> ShadowToast.getTextOfLatestToast() != null);
        assertEquals(form.getString(R.string.email_form_submit_error), ShadowToast.getTextOfLatestToast());
        assertNull(Harness.popup());
        assertEquals(sent, Harness.service().getRecorded(SUBSCRIBE));
    }

    // region helpers

    /** The form from the intent CoreExtendedActivity.goToDetail(20, id) sends, once loaded. */
    private static EmailFormActivity openForm() {
        // Opens the form with type 20 and the form id, the same way a goToDetail call would.
        EmailFormActivity form = Harness.launchDetail(EmailFormActivity.class, 20, FORM);
        Harness.waitUntil("the form", () -> form.findViewById(R.id.submit_container).getVisibility() == View.VISIBLE);
        return form;
    }

    // endregion
}
