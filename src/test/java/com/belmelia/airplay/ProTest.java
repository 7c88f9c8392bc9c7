/*
 * Tests the paid mode and the buttons that send a mode to the receiver. setUp clears Globals.pro
 * and takes a log snapshot, so logged() returns only the "set " lines from the current test.
 * Without pro() the main button changes nothing; after pro() it sets pro to 1. The side buttons
 * send modes 0 and 1.
 */
package com.belmelia.airplay;

import static org.junit.Assert.assertEquals;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

/** Play Billing is unavailable here: the app stays unpaid unless a test calls pro() itself. */
@RunWith(RobolectricTestRunner.class)
public class ProTest {

    MainActivity activity;
    String before;

    @Before
    public void setUp() throws Exception {
        Globals.pro = 0;
        activity = Robolectric.buildActivity(MainActivity.class).setup().get();
        // Taking the snapshot after setup keeps lines from the launch and from earlier tests out
        // of logged().
        before = Receiver.log();
    }

    String logged() throws Exception {
        return Receiver.since(before, "set ");
    }

    @Test
    public void proButtonBuysWhileUnpaidAndSetsFullModeOncePro() throws Exception {
        // While unpaid, the main button is expected to leave pro at 0 and log nothing.
        activity.findViewById(R.id.button).performClick();
        assertEquals(0, Globals.pro);
        assertEquals("", logged());

        activity.pro();
        activity.findViewById(R.id.button).performClick();
        assertEquals(1, Globals.pro);
        // pro() and the click that follows it are expected to log "set 100" twice between them.
        assertEquals("set 100\nset 100\n", logged());
    }

    @Test
    public void purchaseCheckOnResumeLeavesTheAppUnpaid() throws Exception {
        // A second activity going through pause and resume runs the resume-time purchase check,
        // which is expected to leave the app unpaid and silent.
        Robolectric.buildActivity(MainActivity.class).setup().pause().resume();
        assertEquals(0, Globals.pro);
        assertEquals("", logged());
    }

    @Test
    public void sideButtonsSetModesZeroAndOne() throws Exception {
        activity.findViewById(R.id.buttonl).performClick();
        activity.findViewById(R.id.buttonr).performClick();
        // The lines appear in click order: buttonl gives 0 and buttonr gives 1.
        assertEquals("set 0\nset 1\n", logged());
    }
}
