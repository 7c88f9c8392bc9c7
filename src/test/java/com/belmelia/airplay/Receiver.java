package com.belmelia.airplay;

import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;

import java.io.File;
import java.nio.file.Files;
import java.util.function.BooleanSupplier;

import org.eclipse.paho.client.mqttv3.MqttClient;
import org.eclipse.paho.client.mqttv3.persist.MemoryPersistence;

/** The receiver's side in tests: the stand-in's log file and a second client on its broker. */
final class Receiver {

    static String log() throws Exception {
        File f = new File("/data/data/com.belmelia.airplay/log.txt");
        return f.exists() ? new String(Files.readAllBytes(f.toPath())) : "";
    }

    /** The lines starting with prefix that the stand-in logged after the log read before. */
    static String since(String before, String prefix) throws Exception {
        StringBuilder lines = new StringBuilder();
        for (String line : log().substring(before.length()).split("\n"))
            if (line.startsWith(prefix)) lines.append(line).append('\n');
        return lines.toString();
    }

    /** Waits until the activity's client has connected and subscribed, then connects another. */
    static MqttClient peer() throws Exception {
        until(() -> MainActivity.mqttClient.isConnected());
        Thread.sleep(1000);
        MqttClient peer = new MqttClient("tcp://localhost:1883", MqttClient.generateClientId(), new MemoryPersistence());
        peer.connect();
        return peer;
    }

    /** Runs the main looper until the condition holds, for at most 15 s. */
    static void until(BooleanSupplier condition) throws Exception {
        long end = System.currentTimeMillis() + 15000;
        while (!condition.getAsBoolean() && System.currentTimeMillis() < end) {
            shadowOf(Looper.getMainLooper()).idle();
            Thread.sleep(20);
        }
        assertTrue(condition.getAsBoolean());
    }
}
