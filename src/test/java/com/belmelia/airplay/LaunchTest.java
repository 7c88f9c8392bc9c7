/*
 * Smoke tests for launch and the helper classes. Launching shows the device name in the title and
 * brings the activity's MQTT client to a connected state within Receiver.until's 15 s.
 * helpersAnswer calls each ApiHelper and ApiModelOutlineKt wrapper once and compares the result
 * with what the underlying platform or JDK call gives.
 */
package com.belmelia.airplay;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertThrows;
import static org.robolectric.Shadows.shadowOf;

import android.app.NotificationManager;
import android.widget.TextView;

import kotlin.streams.jdk8.ApiModelOutlineKt;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class LaunchTest {

    @Test
    public void launchShowsTheDeviceAndConnectsToTheReceiversBroker() throws Exception {
        MainActivity activity = Robolectric.buildActivity(MainActivity.class).setup().get();
        // The title is the label "Device name:" followed by three spaces and the device name.
        assertEquals("Device name:   " + MainActivity.getDeviceName(),
                ((TextView) activity.findViewById(R.id.title)).getText().toString());
        // until keeps running the main looper while it waits, so connection work posted there can
        // complete; it fails if the client is still disconnected after 15 s.
        Receiver.until(() -> MainActivity.mqttClient.isConnected());
    }

    @Test
    public void helpersAnswer() {
        MainActivity activity = Robolectric.buildActivity(MainActivity.class).setup().get();
        assertEquals("AirSpeaker", ApiHelper.createChannel("AirSpeaker", "name", NotificationManager.IMPORTANCE_LOW).getId());
        ForegroundService service = Robolectric.buildService(ForegroundService.class).get();
        // The helper is expected to hand back the very NotificationManager instance the service
        // itself returns.
        assertSame(service.getSystemService(NotificationManager.class), ApiHelper.getSystemService(service, NotificationManager.class));
        ApiHelper.requestPermissions(activity, new String[] {"android.permission.POST_NOTIFICATIONS"}, 10);
        assertEquals(10, shadowOf(activity).getLastRequestedPermission().requestCode);

        // computeValue runs on the first lookup for a class, so getFromCache for Globals should
        // give its simple name, "Globals".
        ClassValue<String> names = new ClassValue<String>() {
            protected String computeValue(Class<?> type) {
                return type.getSimpleName();
            }
        };
        assertEquals("Globals", ApiModelOutlineKt.getFromCache(names, Globals.class));
        // "[" + "a" + "," + "b" + "]" gives "[a,b]".
        assertEquals("[a,b]", ApiModelOutlineKt.newStringJoiner(",", "[", "]").add("a").add("b").toString());
        assertEquals("localhost", ApiModelOutlineKt.newSNIHostName("localhost").getAsciiName());
        // SNIHostName rejects a name with a space and a trailing dot with
        // IllegalArgumentException, and the wrapper is expected to pass that on.
        assertThrows(IllegalArgumentException.class, () -> ApiModelOutlineKt.newSNIHostName("bad host."));
    }
}
