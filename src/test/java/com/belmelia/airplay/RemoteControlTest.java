/*
 * Tests that every playback control ends up as a command published on "/sps/remote". setUp
 * connects a second MQTT client through Receiver.peer and queues each message it receives. Each
 * test presses buttons, calls the media session callback or sends a broadcast, then takes commands
 * off the queue in order. The queue must show exactly the commands expected, with nothing extra in
 * between. tearDown closes the extra client after each test.
 */
package com.belmelia.airplay;

import static org.junit.Assert.assertEquals;

import android.content.Intent;
import android.media.AudioManager;
import android.media.session.MediaSession;
import android.view.KeyEvent;

import java.util.concurrent.BlockingQueue;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.TimeUnit;

import org.eclipse.paho.client.mqttv3.MqttClient;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.util.ReflectionHelpers;

@RunWith(RobolectricTestRunner.class)
public class RemoteControlTest {

    MainActivity activity;
    MqttClient peer;
    /**
     * Paho delivers messages on its own thread, so a blocking queue hands them to the test thread,
     * where next() waits for them.
     */
    final BlockingQueue<String> remote = new LinkedBlockingQueue<>();

    @Before
    public void setUp() throws Exception {
        activity = Robolectric.buildActivity(MainActivity.class).setup().get();
        // peer() returns only after the activity's client is connected and one further second has
        // passed, so the subscription below sees the commands.
        peer = Receiver.peer();
        peer.subscribe("/sps/remote", (topic, msg) -> remote.add(msg.toString()));
    }

    @After
    public void tearDown() throws Exception {
        // Disconnecting and closing frees the extra connection on the broker before the next test
        // connects a new one.
        peer.disconnect();
        peer.close();
    }

    String next() throws InterruptedException {
        // poll gives null after 5 s with no message, so a missing command fails the assertEquals
        // that reads it.
        return remote.poll(5, TimeUnit.SECONDS);
    }

    /** The callback that the system calls for the activity's media session. */
    MediaSession.Callback callback() {
        MediaSession session = ReflectionHelpers.getField(activity, "mMediaSession");
        // The activity's callback sits two levels deep: it is held in the mCallback field of the
        // object stored in the session's own mCallback field, and is reached here by reflection.
        return ReflectionHelpers.getField(ReflectionHelpers.getField(session, "mCallback"), "mCallback");
    }

    static Intent mediaKey(int action, int code) {
        return new Intent(Intent.ACTION_MEDIA_BUTTON).putExtra(Intent.EXTRA_KEY_EVENT, new KeyEvent(action, code));
    }

    @Test
    public void controlsPublishTheirCommandsOnRemote() throws Exception {
        int[] ids = {R.id.ib_prev, R.id.ib_next, R.id.ib_playpause, R.id.minus, R.id.plus};
        for (int id : ids) activity.findViewById(id).performClick();
        // The commands are expected in the same order the buttons were clicked.
        for (String command : new String[] {"previtem", "nextitem", "playpause", "volumedown", "volumeup"})
            assertEquals(command, next());
    }

    @Test
    public void mediaSessionAndNoisyAudioPublishCommands() throws Exception {
        MediaSession.Callback callback = callback();
        callback.onPlay();
        callback.onPause();
        callback.onStop();
        int[] keys = {KeyEvent.KEYCODE_MEDIA_PLAY, KeyEvent.KEYCODE_MEDIA_PAUSE, KeyEvent.KEYCODE_MEDIA_NEXT,
                KeyEvent.KEYCODE_MEDIA_PREVIOUS, KeyEvent.KEYCODE_MEDIA_PLAY_PAUSE};
        // Only key-down events are sent; the five keys are expected to become play, pause,
        // nextitem, previtem and playpause.
        for (int key : keys) callback.onMediaButtonEvent(mediaKey(KeyEvent.ACTION_DOWN, key));
        activity.sendBroadcast(new Intent(AudioManager.ACTION_AUDIO_BECOMING_NOISY));
        // 3 callbacks, 5 keys and 1 noisy broadcast make 9 commands. The looper must run for the
        // broadcast to arrive, which until does while it waits.
        Receiver.until(() -> remote.size() >= 9);
        for (String command : new String[] {"play", "pause", "stop", "play", "pause", "nextitem", "previtem", "playpause", "pause"})
            assertEquals(command, next());
    }

    @Test
    public void mediaKeyReleaseSendsNothing() throws Exception {
        // If the release published anything, next() would return "nextitem" rather than the
        // "previtem" from the click that follows.
        callback().onMediaButtonEvent(mediaKey(KeyEvent.ACTION_UP, KeyEvent.KEYCODE_MEDIA_NEXT));
        activity.findViewById(R.id.ib_prev).performClick();
        assertEquals("previtem", next());
    }
}
