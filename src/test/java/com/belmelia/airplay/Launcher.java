package com.belmelia.airplay;

import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import java.util.HashMap;
import java.util.Map;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowApplication;

/**
 * The start, not a test: runs the real MainActivity under Robolectric, its host here, for
 * -Dseconds (default 60) and prints each text view's text when it changes. Once its MQTT client is
 * connected it clicks the views or menu items named in -Dclick (ids, comma-separated), a second
 * apart, and prints what each one started.
 * mvn -q test -Dtest=Launcher -Dseconds=60 -Dclick=ib_next,plus
 */
@RunWith(RobolectricTestRunner.class)
public class Launcher {

    @Test
    public void run() throws Exception {
        MainActivity activity = Robolectric.buildActivity(MainActivity.class).setup().get();
        ViewGroup layout = activity.findViewById(R.id.main_layout);
        ShadowApplication app = shadowOf(activity.getApplication());
        Map<String, String> shown = new HashMap<>();
        String[] clicks = System.getProperty("click", "").split(",");
        int next = 0;
        long clickAt = 0;
        long end = System.currentTimeMillis() + 1000L * Integer.getInteger("seconds", 60);
        while (System.currentTimeMillis() < end) {
            shadowOf(Looper.getMainLooper()).idle();
            for (int i = 0; i < layout.getChildCount(); i++) {
                View v = layout.getChildAt(i);
                if (!(v instanceof TextView)) continue;
                String name = activity.getResources().getResourceEntryName(v.getId());
                String text = ((TextView) v).getText().toString();
                if (!text.equals(shown.put(name, text))) System.out.println(name + ": " + text);
            }
            if (clickAt == 0 && MainActivity.mqttClient.isConnected()) {
                System.out.println("MQTT client connected");
                clickAt = System.currentTimeMillis();
            }
            if (clickAt > 0 && next < clicks.length && !clicks[next].isEmpty() && System.currentTimeMillis() >= clickAt) {
                String click = clicks[next++];
                int id = activity.getResources().getIdentifier(click, "id", activity.getPackageName());
                View target = activity.findViewById(id);
                if (target != null) target.performClick();
                else shadowOf(activity).clickMenuItem(id);
                System.out.println("clicked " + click);
                for (Intent started; (started = app.getNextStartedActivity()) != null; ) System.out.println("started " + started);
                for (Intent started; (started = app.getNextStartedService()) != null; ) System.out.println("started " + started);
                clickAt += 1000;
            }
            Thread.sleep(100);
        }
    }
}
