/*
 * Checks how the activity appears on the local network, with the ShadowNsdManager from setUp
 * acting for it. On launch the activity registers one "_raop._tcp" service on port 5000 with fixed
 * attributes, and starts "_dacp._tcp" discovery. The helpers below fire the discovery and resolve
 * callbacks in that order, as the network would. resolve then reads back only the DACP lines the
 * receiver logged after it began. The tests fix which remote names are accepted, and that a pause
 * and resume cycle neither registers again nor adds a second discovery.
 */
package com.belmelia.airplay;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertSame;
import static org.robolectric.Shadows.shadowOf;

import android.net.nsd.NsdManager;
import android.net.nsd.NsdServiceInfo;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowNsdManager;

/** ShadowNsdManager stands for the network. */
@RunWith(RobolectricTestRunner.class)
public class AdvertisingTest {

    ActivityController<MainActivity> controller;
    ShadowNsdManager nsd;

    @Before
    public void setUp() {
        // Globals.registered is static and outlives a single test, so it is zeroed before the
        // activity is built; the count of 1 asserted below then covers this test's launch alone.
        Globals.registered = 0;
        controller = Robolectric.buildActivity(MainActivity.class).setup();
        // Every lookup of registrations and listeners in these tests goes through this shadow of
        // the activity's own NsdManager.
        nsd = shadowOf(controller.get().getSystemService(NsdManager.class));
    }

    static NsdServiceInfo service(String name, String type) {
        NsdServiceInfo info = new NsdServiceInfo();
        info.setServiceName(name);
        info.setServiceType(type);
        return info;
    }

    /** The listener of the receiver's registration as "<getap1id()>@<DEVICE>". */
    NsdManager.RegistrationListener registration() {
        // The expected name joins getap1id() and the device name with "@"; if either part differs,
        // the lookup finds no listener.
        String name = controller.get().getap1id() + "@" + MainActivity.getDeviceName();
        return nsd.getRegistrationListener(service(name, "_raop._tcp"));
    }

    /** Plays a remote control that the network finds and resolves; returns what the receiver logged. */
    String resolve(String name) throws Exception {
        String before = Receiver.log();
        NsdServiceInfo found = service(name, "_dacp._tcp");
        // Only the first discovery listener is driven, which registersOnlyOnce shows is also the
        // only one.
        nsd.getDiscoveryListeners("_dacp._tcp").get(0).onServiceFound(found);
        NsdServiceInfo resolved = service(name, "_dacp._tcp");
        resolved.setPort(3689);
        // getResolveListeners(found).get(0) works only if onServiceFound has just asked to resolve
        // this same service, so found must be delivered before resolved.
        nsd.getResolveListeners(found).get(0).onServiceResolved(resolved);
        // The log snapshot taken above lets since drop earlier lines, so each call returns just
        // what this resolve produced, or "" if nothing was logged.
        return Receiver.since(before, "DACP");
    }

    @Test
    public void registersTheReceiverAndHandsTheRemoteControlPortOn() throws Exception {
        NsdServiceInfo registered = nsd.getRegisteredServiceInfo(registration());
        assertEquals(5000, registered.getPort());
        assertEquals("APA", new String(registered.getAttributes().get("am")));
        assertEquals("44100", new String(registered.getAttributes().get("sr")));
        assertEquals(1, Globals.registered);

        // The id is the part after "iTunes_Ctrl_"; 3689 is the port set on the resolved info
        // above.
        assertEquals("DACP remote 0123456789ABCDEF on port 3689\n", resolve("iTunes_Ctrl_0123456789ABCDEF"));
        // A 15-character id is expected to be logged padded to 16 with a leading zero:
        // "123456789ABCDEF" shows up as "0123456789ABCDEF".
        assertEquals("DACP remote 0123456789ABCDEF on port 3689\n", resolve("iTunes_Ctrl_123456789ABCDEF"));
    }

    @Test
    public void namesOfAnotherLengthOrPrefixAreIgnored() throws Exception {
        // A 10-character id is expected to log nothing, and so is a name without the
        // "iTunes_Ctrl_" prefix.
        assertEquals("", resolve("iTunes_Ctrl_0123456789"));
        assertEquals("", resolve("Other_Ctrl_0123456789ABCDEF"));
    }

    @Test
    public void registersOnlyOnce() {
        NsdManager.RegistrationListener first = registration();
        assertNotNull(first);
        // A lifecycle round trip must leave the same registration listener in place and keep a
        // single DACP discovery listener.
        controller.pause().resume();
        assertSame(first, registration());
        assertEquals(1, nsd.getDiscoveryListeners("_dacp._tcp").size());
    }
}
