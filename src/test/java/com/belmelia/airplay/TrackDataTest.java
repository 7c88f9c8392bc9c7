/*
 * Tests how track data from the receiver's MQTT topics reaches the views. The first test publishes
 * through a second client and the broker. The others call messageArrived directly and idle the
 * main looper, because the activity posts its view changes there. Progress values are kept in the
 * static Globals fields, which setUp zeroes. The final test checks that bad or incomplete payloads
 * leave the views as they were.
 */
package com.belmelia.airplay;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.graphics.Bitmap;
import android.graphics.Color;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.ColorDrawable;
import android.graphics.drawable.Drawable;
import android.os.Looper;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.TextView;

import com.google.android.material.progressindicator.LinearProgressIndicator;

import java.io.ByteArrayOutputStream;

import org.eclipse.paho.client.mqttv3.MqttClient;
import org.eclipse.paho.client.mqttv3.MqttMessage;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class TrackDataTest {

    MainActivity activity;

    @Before
    public void setUp() {
        // Stale progress from an earlier test would change the seek and time values asserted here.
        Globals.progressStart = Globals.progressCurrent = Globals.progressEnd = 0;
        activity = Robolectric.buildActivity(MainActivity.class).setup().get();
    }

    String text(int id) {
        return ((TextView) activity.findViewById(id)).getText().toString();
    }

    int progress(int id) {
        return ((LinearProgressIndicator) activity.findViewById(id)).getProgress();
    }

    Drawable playPauseIcon() {
        return ((ImageButton) activity.findViewById(R.id.ib_playpause)).getDrawable();
    }

    /** Hands a message to the activity as its MQTT client does, and runs what it posts. */
    void arrive(String topic, byte[] payload) throws Exception {
        activity.messageArrived(topic, new MqttMessage(payload));
        // The message is processed on the calling thread, but the view changes are posted to the
        // main looper, so it is run before any assertion.
        shadowOf(Looper.getMainLooper()).idle();
    }

    static byte[] cover(int color) {
        // The cover is a 32x32 PNG of one solid color; the width and the red background are
        // asserted later.
        Bitmap bmp = Bitmap.createBitmap(32, 32, Bitmap.Config.ARGB_8888);
        bmp.eraseColor(color);
        ByteArrayOutputStream png = new ByteArrayOutputStream();
        bmp.compress(Bitmap.CompressFormat.PNG, 100, png);
        return png.toByteArray();
    }

    @Test
    public void trackDataFromTheBrokerReachesItsViews() throws Exception {
        MqttClient peer = Receiver.peer();
        peer.publish("/sps/title", new MqttMessage("So What".getBytes()));
        peer.publish("/sps/artist", new MqttMessage("Miles Davis".getBytes()));
        peer.publish("/sps/album", new MqttMessage("Kind of Blue".getBytes()));
        peer.publish("/sps/cover", new MqttMessage(cover(Color.rgb(200, 30, 30))));
        peer.publish("/sps/volume", new MqttMessage("-15.0,0.0,-30.0,0.0".getBytes()));
        // The expected values fit frame counts at 44100 per second, measured from the start frame.
        // The end gives (3087000 − 441000) / 44100 = 60 s, shown as "01:00". Position 1764000
        // gives (1764000 − 441000) / 44100 = 30 s, shown as "00:30", which is 50 percent.
        peer.publish("/sps/progress", new MqttMessage("441000/441000/3087000".getBytes()));
        peer.publish("/sps/frame_position_and_time", new MqttMessage("1764000/123".getBytes()));
        peer.publish("/sps/play_start", new MqttMessage(new byte[0]));
        peer.publish("/sps/message", new MqttMessage("playpause,490".getBytes()));
        // The messages arrive on the client's thread, so the test waits for the status produced by
        // the last one before reading the other views.
        Receiver.until(() -> text(R.id.status).equals("PLAYPAUSE No port specified"));
        peer.disconnect();
        peer.close();

        assertEquals("So What", text(R.id.title));
        assertEquals("Miles Davis", text(R.id.artist));
        assertEquals("Kind of Blue", text(R.id.album));
        assertEquals(32, ((BitmapDrawable) ((ImageView) activity.findViewById(R.id.iv)).getDrawable()).getBitmap().getWidth());
        int background = ((ColorDrawable) activity.findViewById(R.id.main_layout).getBackground()).getColor();
        // The background is expected to take its color from the cover: strongly red and barely
        // green, like rgb(200, 30, 30).
        assertTrue(Color.red(background) > 180 && Color.green(background) < 60);
        // The title color must differ from the background so the text stays visible on it.
        assertNotEquals(background, ((TextView) activity.findViewById(R.id.title)).getCurrentTextColor());
        assertEquals(49, progress(R.id.seek));
        assertEquals("01:00", text(R.id.tvduration));
        assertEquals(50, progress(R.id.seekprg));
        assertEquals("00:30", text(R.id.tvprog));
        assertEquals(R.drawable.pause, shadowOf(playPauseIcon()).getCreatedFromResId());
    }

    @Test
    public void playStateAndClientEventsChangeIconAndStatus() throws Exception {
        arrive("/sps/progress", "441000/441000/3087000".getBytes());
        // play_pause is expected to zero all three progress values and show the play icon.
        arrive("/sps/play_pause", new byte[0]);
        assertEquals(0, Globals.progressStart + Globals.progressCurrent + Globals.progressEnd);
        assertEquals(R.drawable.play, shadowOf(playPauseIcon()).getCreatedFromResId());
        arrive("/sps/play_resume", new byte[0]);
        assertEquals(R.drawable.pause, shadowOf(playPauseIcon()).getCreatedFromResId());
        arrive("/sps/active_start", new byte[0]);
        assertEquals("Client connected!!!", text(R.id.status));
        arrive("/sps/active_end", new byte[0]);
        assertEquals("Client disconnected!!!", text(R.id.status));
        arrive("/sps/time", new byte[0]);
        // "/sps/time" is expected to clear the status line.
        assertEquals("", text(R.id.status));
    }

    @Test
    public void payloadsThatMustNotChangeTheViews() throws Exception {
        Drawable placeholder = ((ImageView) activity.findViewById(R.id.iv)).getDrawable();
        // Sixteen zero bytes are not an image, so the placeholder stays and no background is set.
        arrive("/sps/cover", new byte[16]);
        assertSame(placeholder, ((ImageView) activity.findViewById(R.id.iv)).getDrawable());
        assertNull(activity.findViewById(R.id.main_layout).getBackground());

        // No progress has arrived since setUp zeroed the Globals, so the position is expected to
        // move nothing.
        arrive("/sps/frame_position_and_time", "1764000/123".getBytes());
        assertEquals(0, progress(R.id.seekprg));
        assertEquals("00:00", text(R.id.tvprog));

        arrive("/sps/volume", "loud".getBytes());
        // A volume that is not a number and a progress with a non-numeric part are both expected
        // to leave the seek bar at 0 and the duration at "00:00".
        arrive("/sps/progress", "441000/x".getBytes());
        assertEquals(0, progress(R.id.seek));
        assertEquals("00:00", text(R.id.tvduration));

        // The status keeps the upper-cased command followed by a space, even when no text comes
        // after it.
        arrive("/sps/message", "nextitem,404".getBytes());
        assertEquals("NEXTITEM ", text(R.id.status));
    }
}
