/*
 * Tests the options menu and the log dialog. The share item starts a chooser that wraps a
 * plain-text ACTION_SEND carrying the app's store link. The rate item opens the store page
 * directly. show_logs opens a dialog whose WebView holds the receiver's log.
 */
package com.belmelia.airplay;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Dialog;
import android.content.Intent;
import android.view.ViewGroup;
import android.webkit.WebView;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;

@RunWith(RobolectricTestRunner.class)
public class MenuAndLogsTest {

    MainActivity activity;

    @Before
    public void setUp() {
        activity = Robolectric.buildActivity(MainActivity.class).setup().get();
    }

    @Test
    public void shareOffersAPlainTextChooser() {
        // The chooser, not the share intent, is what gets started; the ACTION_SEND intent travels
        // inside it as EXTRA_INTENT.
        shadowOf(activity).clickMenuItem(R.id.action_share);
        Intent chooser = shadowOf(activity).getNextStartedActivity();
        assertEquals(Intent.ACTION_CHOOSER, chooser.getAction());
        Intent share = chooser.getParcelableExtra(Intent.EXTRA_INTENT, Intent.class);
        assertEquals(Intent.ACTION_SEND, share.getAction());
        assertEquals("text/plain", share.getType());
        assertTrue(share.getStringExtra(Intent.EXTRA_TEXT).contains("details?id=com.belmelia.airplay"));
    }

    @Test
    public void rateOpensTheStorePage() {
        shadowOf(activity).clickMenuItem(R.id.action_rate);
        Intent rate = shadowOf(activity).getNextStartedActivity();
        assertEquals(Intent.ACTION_VIEW, rate.getAction());
        assertEquals("https://play.google.com/store/apps/details?id=com.belmelia.airplay", rate.getDataString());
    }

    @Test
    public void showLogsShowsTheReceiversLogInADialog() throws Exception {
        // Tapping buttonr makes the receiver log "set 1", as ProTest shows, so the dialog is sure
        // to contain that line.
        activity.findViewById(R.id.buttonr).performClick();
        activity.show_logs();
        Dialog dialog = ShadowDialog.getLatestDialog();
        assertTrue(dialog.isShowing());
        // The dialog's content frame is expected to hold the WebView as its first child.
        WebView wv = (WebView) ((ViewGroup) dialog.findViewById(android.R.id.content)).getChildAt(0);
        // getLastLoadData returns the data most recently passed to loadData, that is, the log text
        // the dialog displays.
        String shown = shadowOf(wv).getLastLoadData().data;
        assertTrue(shown.contains("set 1\n"));
    }
}
