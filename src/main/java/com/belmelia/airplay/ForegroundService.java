/*
 * Keeps the app running in the foreground by posting an ongoing notification that opens
 * MainActivity when tapped. Both onCreate and onStartCommand register the low-importance channel
 * and call startForeground with notification id 1, so each start updates that one notification
 * instead of adding another. The service can't be bound and runs only while started, and
 * START_STICKY asks the system to recreate it after it is killed.
 */
package com.belmelia.airplay;

import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.app.Service;
import android.content.Intent;
import android.os.Build;
import android.os.IBinder;
import android.util.Log;

import androidx.core.app.NotificationCompat;

public  class ForegroundService extends Service {
    /**
     * Used both to register the channel and to build the notification, so the two must stay equal
     * for the notification to land on that channel.
     */
    public static final String CHANNEL_ID = "AirSpeaker";

    @Override
    public void onCreate() {
        super.onCreate();
        try {
            createNotificationChannel();
            Intent notificationIntent = new Intent(this, MainActivity.class);
            // An explicit mutability flag is required for PendingIntents on Android 12 and later.
            PendingIntent pendingIntent = PendingIntent.getActivity(this, 0, notificationIntent, PendingIntent.FLAG_IMMUTABLE);

            Notification notification = new NotificationCompat.Builder(this, CHANNEL_ID)
                    .setContentTitle("Running!!!")
                    .setContentText("Run in background with DOZE mode")
                    .setSmallIcon(R.drawable.baseline_speaker_24)
                    .setContentIntent(pendingIntent)
                    .build();
            // The id must be non-zero for startForeground to accept it.
            startForeground(1, notification);
        }
        catch ( Exception ignored ) {

        }
    }
    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        try {
            createNotificationChannel();
            Intent notificationIntent = new Intent(this, MainActivity.class);
            PendingIntent pendingIntent = PendingIntent.getActivity(this, 0, notificationIntent, PendingIntent.FLAG_IMMUTABLE);

            Notification notification = new NotificationCompat.Builder(this, CHANNEL_ID)
                    .setContentTitle("Running!!!")
                    .setContentText("Run in background with DOZE mode")
                    .setSmallIcon(R.drawable.baseline_speaker_24)
                    .setContentIntent(pendingIntent)
                    .build();
            startForeground(1, notification);
        }
        catch ( Exception e ) {
            // Refused: a service that is not in the foreground would only be killed later.
            Log.e("airplay", "startForeground failed", e);
            stopSelf();
        }
        // A recreated service gets a null intent here, which is fine because the intent is never
        // read.
        return START_STICKY;
    }

    @Override
    public void onDestroy() {
        // Passing true also removes the notification as the service stops.
        stopForeground(true);
        super.onDestroy();
    }

    @Override
    public IBinder onBind(Intent intent) {
        // Returning null means no client can bind.
        return null;
    }

    private void createNotificationChannel() {
        try {
            // Channels exist only from Android 8.0; older versions post the notification without
            // one.
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
                NotificationChannel channel = new NotificationChannel(
                        CHANNEL_ID,
                        "AirSpeaker audio playback in DOZE mode" ,
                        NotificationManager.IMPORTANCE_LOW
                );
                NotificationManager manager = getSystemService(NotificationManager.class);
                // Creating a channel whose id already exists doesn't duplicate it, so calling this
                // on every start is fine.
                manager.createNotificationChannel(channel);
            }
        }
        catch ( Exception ignored ) {

        }
    }
}
