/*
 * Checks under Robolectric that the help screen loads the helpdesk page for the app's language
 * into its WebView. It also checks that pressing back starts the home screen and finishes the help
 * screen.
 */
package de.talrolor.haveltec.ilockit.screens.help;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.webkit.WebView;

import de.talrolor.haveltec.ilockit.AppTestRule;
import de.talrolor.haveltec.ilockit.R;
import de.talrolor.haveltec.ilockit.screens.home.HomeActivity;

import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;

/** The help web page. */
@RunWith(RobolectricTestRunner.class)
public class HelpTest {

    @Rule
    public final AppTestRule app = new AppTestRule();

    @Test
    public void helpShowsTheHelpdeskInTheLanguageAndBackLeadsHome() {
        // setup() runs the activity through create, start and resume, so the WebView has already
        // been asked for its page when the URL is read. Try-with-resources closes the controller
        // afterwards.
        try (ActivityController<HelpActivity> help = Robolectric.buildActivity(HelpActivity.class).setup()) {
            WebView webView = help.get().findViewById(R.id.webView);
            assertEquals("https://helpdesk.example/hc/en-150", shadowOf(webView).getLastLoadedUrl());

            help.get().onBackPressed();
            assertEquals(HomeActivity.class.getName(), shadowOf(help.get()).getNextStartedActivity().getComponent().getClassName());
            assertTrue(help.get().isFinishing());
        }
    }
}
