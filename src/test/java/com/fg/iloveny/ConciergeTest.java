/*
 * Walks the concierge questionnaire reached from the home screen. openConcierge launches home,
 * waits for a known tile, taps the concierge button and returns the view of the ConciergeFragment
 * placed in the container. answer finds a button by exact content description through shownButton,
 * taps it, then waits for the next question or for the result list. results reads every row from
 * the list's adapter, and tapTile taps the button inside the tile frame that shows a name. The
 * screen changes through animations, so the waits use awaitTicking.
 */
package com.fg.iloveny;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.ListAdapter;
import android.widget.ListView;
import android.widget.TextView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.util.ArrayList;
import java.util.List;

/**
 * The concierge questionnaire, from the action bar's concierge button: the questions, the answers
 * (recorded when their heart animation reaches its last frame), and the result tiles.
 */
@RunWith(RobolectricTestRunner.class)
public class ConciergeTest {

    /**
     * The text of the first question, used to tell that the questionnaire is at its start.
     */
    private static final String MOOD = "What are you in the mood for?";

    /** In a known region (Albany's) the distance question is asked and limits the results. */
    @Test
    public void conciergeButtonAsksTheQuestionsAndItsResultTileOpensTheDetail() {
        View concierge = openConcierge();

        // Each answer leads to the question passed with it; the last answer is followed by
        // results, hence null.
        answer(concierge, "Fresh air and views", "How active do you want to be?");
        answer(concierge, "A good hike", "Who is coming along?");
        answer(concierge, "The whole family", "How far will you travel?");
        answer(concierge, "Up to 100 miles", null);

        List<String> results = results(concierge);
        // Within 100 miles of the seeded region the Saratoga park must appear and Niagara Falls
        // must not; the list is included in each failure message.
        assertTrue(results.toString(), results.contains("Saratoga National Historical Park"));
        assertFalse(results.toString(), results.contains("Niagara Falls State Park"));
        tapTile(concierge, "Saratoga National Historical Park");
        Intent detail = Harness.nextStarted(ListingsDetailActivity.class);
        Harness.assertDetail(detail, 9, 503);
    }

    @Test
    public void theNextQuestionFollowsTheAnswerAndAnEarlierAnswerLeadsBackToItsQuestion() {
        View concierge = openConcierge();

        answer(concierge, "History and culture", "Who is coming along?");
        // This container holds one entry per answer given so far.
        ViewGroup pastAnswers = concierge.findViewById(R.id.concierge_navigation);
        assertEquals(List.of("History and culture"), Harness.texts(pastAnswers));
        tapText(pastAnswers, "History and culture");
        Harness.awaitTicking("the first question again", () -> Harness.texts(concierge).contains(MOOD));
        // Going back to the first question clears every past answer after it, so none remain.
        assertEquals(0, pastAnswers.getChildCount());
        // A different answer to the same question leads to a different next question.
        answer(concierge, "Food and drink", "What sounds best?");
        assertEquals(List.of("Food and drink"), Harness.texts(pastAnswers));
    }


    private static View openConcierge() {
        MainActivity home = Harness.launchToHome();
        // A known home tile is awaited so that the action bar belongs to a fully loaded home
        // before the tap.
        Harness.waitUntil("Home's tiles", () -> Harness.texts(home.getWindow().getDecorView()).contains("Capital Region Taste NY Store"));
        Harness.settle(300);
        home.findViewById(R.id.action_bar_concierge).performClick();
        Harness.awaitTicking("the concierge", () -> home.getSupportFragmentManager().findFragmentById(R.id.container) instanceof ConciergeFragment);
        View concierge = home.getSupportFragmentManager().findFragmentById(R.id.container).getView();
        Harness.awaitTicking("the first question", () -> Harness.texts(concierge).contains(MOOD));
        return concierge;
    }

    /** Taps the answer once it has popped in, and waits for the next question (null: for the results). */
    private static void answer(View concierge, String answer, String nextQuestion) {
        // Answers pop in; shownButton returns null until the button is shown and its slot has
        // reached full scale.
        Harness.awaitTicking("the answer " + answer, () -> shownButton(concierge, answer) != null);
        shownButton(concierge, answer).performClick();
        if (nextQuestion != null) {
            Harness.awaitTicking("the question " + nextQuestion, () -> Harness.texts(concierge).contains(nextQuestion));
        } else {
            Harness.awaitTicking("the results", () -> concierge.findViewById(R.id.listView) != null);
        }
    }

    /** The answer button described by the text, once it is on screen at full size. */
    private static View shownButton(View root, String description) {
        ArrayList<View> found = new ArrayList<>();
        // The buttons are matched by content description, not by visible text.
        root.findViewsWithText(found, description, View.FIND_VIEWS_WITH_CONTENT_DESCRIPTION);
        for (View view : found) {
            View slot = (View) view.getParent();
            // findViewsWithText also matches parts of a description, ignoring case, so the exact
            // comparison excludes answers that merely contain this one.
            if (view instanceof Button && view.isShown() && slot.getScaleX() == 1f && description.contentEquals(view.getContentDescription())) {
                return view;
            }
        }
        return null;
    }

    private static void tapText(View root, String text) {
        ArrayList<View> found = new ArrayList<>();
        root.findViewsWithText(found, text, View.FIND_VIEWS_WITH_TEXT);
        // Only shown views whose text matches exactly are kept; exactly one must remain, so an
        // ambiguous tap fails instead of hitting the wrong view.
        found.removeIf(view -> !view.isShown() || !text.contentEquals(((TextView) view).getText()));
        assertEquals(text, 1, found.size());
        found.get(0).performClick();
    }

    /** Every text of the result rows, as the user sees them scrolling down. */
    private static List<String> results(View concierge) {
        ListView list = concierge.findViewById(R.id.listView);
        // More than one row and the expected name must both be present before the rows are read.
        Harness.awaitTicking("the result tiles", () -> list.getAdapter().getCount() > 1 && Harness.texts(list).contains("Saratoga National Historical Park"));
        List<String> texts = new ArrayList<>();
        ListAdapter adapter = list.getAdapter();
        for (int i = 0; i < adapter.getCount(); i++) {
            // Each row is built fresh from the adapter with no view to reuse, so rows scrolled off
            // screen are read too.
            texts.addAll(Harness.texts(adapter.getView(i, null, list)));
        }
        return texts;
    }

    /** Taps the tile that shows the name (its button lies in the same tile frame). */
    private static void tapTile(View concierge, String name) {
        ArrayList<View> found = new ArrayList<>();
        concierge.findViewById(R.id.listView).findViewsWithText(found, name, View.FIND_VIEWS_WITH_TEXT);
        // The parent of the name text is the tile frame that also holds the tile's button.
        ViewGroup tile = (ViewGroup) found.get(0).getParent();
        for (int i = 0; i < tile.getChildCount(); i++) {
            if (tile.getChildAt(i) instanceof Button) {
                tile.getChildAt(i).performClick();
            }
        }
        // The start comes only after the tile's animation; peek leaves the intent in place for
        // nextStarted to take.
        Harness.awaitTicking("the tile's animation", () -> shadowOf(Harness.app()).peekNextStartedActivity() != null);
    }
}
