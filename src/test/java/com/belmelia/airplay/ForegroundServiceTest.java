/*
 * Tests the foreground service that tapping the cover image starts. With POST_NOTIFICATIONS
 * granted, the first tap switches the cover to CENTER_CROP and starts ForegroundService. Running
 * that service shows notification 1 on the "AirSpeaker" channel, and the notification opens
 * MainActivity. A second tap goes back to FIT_CENTER. Without the permission the tap only requests
 * it. A screen-off broadcast starts the service only once pro() has been called.
 */
package com.belmelia.airplay;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Notification;
import android.app.NotificationManager;
import android.content.Intent;
import android.os.Looper;
import android.widget.ImageView;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowApplication;

@RunWith(RobolectricTestRunner.class)
public class ForegroundServiceTest {

    MainActivity activity;
    ShadowApplication app;

    @Before
    public void setUp() {
        // Globals.pro is static, so it is cleared first; screenOffStartsTheServiceOnlyWhilePro
        // depends on the app starting unpaid.
        Globals.pro = 0;
        activity = Robolectric.buildActivity(MainActivity.class).setup().get();
        app = shadowOf(activity.getApplication());
    }

    @Test
    public void tapOnTheCoverTogglesScaleAndStartsTheServiceThatPostsItsNotification() {
        // Granting the permission first is what lets the tap start the service;
        // withoutThePermissionItAsksAndStartsNothing covers the opposite case.
        app.grantPermissions(Manifest.permission.POST_NOTIFICATIONS);
        ImageView iv = activity.findViewById(R.id.iv);
        iv.performClick();
        assertEquals(ImageView.ScaleType.CENTER_CROP, iv.getScaleType());
        Intent started = app.getNextStartedService();
        assertEquals(ForegroundService.class.getName(), started.getComponent().getClassName());

        // Robolectric does not run a started service by itself, so the recorded intent is used to
        // build one and drive onCreate and onStartCommand (flags 0, startId 1).
        ForegroundService service = Robolectric.buildService(ForegroundService.class, started).create().startCommand(0, 1).get();
        assertEquals(1, shadowOf(service).getLastForegroundNotificationId());
        Notification notification = shadowOf(service).getLastForegroundNotification();
        assertEquals("AirSpeaker", notification.getChannelId());
        assertEquals("Running!!!", notification.extras.getString(Notification.EXTRA_TITLE));
        // The channel must exist in the service's NotificationManager, not only be named by the
        // notification.
        assertNotNull(service.getSystemService(NotificationManager.class).getNotificationChannel("AirSpeaker"));
        // The notification's content intent is expected to lead back to MainActivity.
        assertEquals(MainActivity.class.getName(),
                shadowOf(notification.contentIntent).getSavedIntent().getComponent().getClassName());

        iv.performClick();
        assertEquals(ImageView.ScaleType.FIT_CENTER, iv.getScaleType());
        // The test calls stopService on the activity directly, then checks that the stop targeted
        // ForegroundService.
        activity.stopService();
        assertEquals(ForegroundService.class.getName(), app.getNextStoppedService().getComponent().getClassName());
    }

    @Test
    public void withoutThePermissionItAsksAndStartsNothing() {
        activity.findViewById(R.id.iv).performClick();
        // With no grant, the tap is expected to request POST_NOTIFICATIONS as the first permission
        // of its request.
        assertEquals(Manifest.permission.POST_NOTIFICATIONS, shadowOf(activity).getLastRequestedPermission().requestedPermissions[0]);
        assertNull(app.getNextStartedService());
    }

    @Test
    public void screenOffStartsTheServiceOnlyWhilePro() {
        app.grantPermissions(Manifest.permission.POST_NOTIFICATIONS);
        activity.sendBroadcast(new Intent(Intent.ACTION_SCREEN_OFF));
        // Broadcasts reach the receiver only when the main looper runs, so it is idled before each
        // check.
        shadowOf(Looper.getMainLooper()).idle();
        assertNull(app.getNextStartedService());
        // pro() is what makes the second screen-off start the service.
        activity.pro();
        activity.sendBroadcast(new Intent(Intent.ACTION_SCREEN_OFF));
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(ForegroundService.class.getName(), app.getNextStartedService().getComponent().getClassName());
    }
}
