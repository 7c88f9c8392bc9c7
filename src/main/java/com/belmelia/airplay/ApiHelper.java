/*
 * Static pass-throughs to the platform: a service's typed system-service lookup, building a
 * notification channel, and an activity's runtime permission request; noop does nothing.
 */
package com.belmelia.airplay;

import android.app.NotificationChannel;

public final class ApiHelper {

    public static void noop() {}

    public static Object getSystemService(ForegroundService service, Class serviceClass) {
        return service.getSystemService(serviceClass);
    }

    public static NotificationChannel createChannel(String channelId, CharSequence channelName, int importance) {
        return new NotificationChannel(channelId, channelName, importance);
    }

    public static void requestPermissions(MainActivity activity, String[] permissions, int requestCode) {
        activity.requestPermissions(permissions,requestCode);
        
    }
}
