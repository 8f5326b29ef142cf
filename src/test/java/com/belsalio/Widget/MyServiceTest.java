/*
 * Tests for MyService, run under Robolectric with LauncherWidgetManager as the widget host, that
 * drive it through WidgetRun's helpers. Each test adds a widget, which builds and creates the
 * service, then starts it, waits for the fetch and reads back the widget's views, the posted
 * notification or the scheduled alarm. The weather source is a local stub server, or an address
 * where nothing answers when the failure path is wanted.
 */
package com.belsalio.Widget;

import android.app.AlarmManager;
import android.content.Context;
import android.view.View;

import com.sun.net.httpserver.HttpServer;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowAlarmManager.ScheduledAlarm;
import org.robolectric.shadows.ShadowPendingIntent;

import java.util.List;

import stubs.WeatherServer;

import static com.belsalio.Widget.WidgetRun.*;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

@RunWith(RobolectricTestRunner.class)
@Config(shadows = LauncherWidgetManager.class)
public class MyServiceTest {

    @Test
    public void addedWidgetShowsTheWeatherPage() throws Exception {
        // Port 0 lets the system choose a free port, so the real one is read back from the
        // server's address.
        HttpServer server = WeatherServer.start(0, "21", "小雨 8 ~ 13°C");
        System.setProperty("weather.url", "http://localhost:" + server.getAddress().getPort() + "/");
        try {
            addWidget().startCommand(0, 1);
            awaitFetch();
        } finally {
            // Stopping in finally frees the port even when the wait or start throws.
            server.stop(0);
        }
        assertEquals("21", text(R.id.temp));
        // For "21" only the character at index 1 is expected to be red.
        assertEquals("1", reds());
        assertEquals("小雨", text(R.id.weather_des));
        // A successful fetch hides the slogen view and shows the weather view.
        assertEquals(View.GONE, view(R.id.slogen).getVisibility());
        assertEquals(View.VISIBLE, view(R.id.weather).getVisibility());
    }

    @Test
    public void creationPostsTheForegroundNotification() {
        // Only create() has run here, with no start command, so the notification comes from
        // service creation.
        assertEquals("nyd001", shadowOf(addWidget().get()).getLastForegroundNotification().getChannelId());
    }

    @Test
    public void eachStartArmsTheAlarmAndShowsUpdating() throws Exception {
        // Nothing is expected to listen on port 1 of localhost, so the fetch fails.
        System.setProperty("weather.url", "http://localhost:1/");
        addWidget().startCommand(0, 1);
        List<ScheduledAlarm> alarms = shadowOf((AlarmManager) RuntimeEnvironment.getApplication()
                .getSystemService(Context.ALARM_SERVICE)).getScheduledAlarms();
        assertEquals(1, alarms.size());
        assertEquals(AlarmManager.RTC_WAKEUP, alarms.get(0).getType());
        // The alarm must be about 300000 ms, five minutes, ahead, within 5000 ms.
        assertEquals(5 * 60 * 1000, alarms.get(0).getTriggerAtMs() - System.currentTimeMillis(), 5000);
        ShadowPendingIntent restart = shadowOf(alarms.get(0).operation);
        assertTrue(restart.isServiceIntent());
        assertEquals(MyService.class.getName(), restart.getSavedIntent().getComponent().getClassName());
        // Checked before awaitFetch, so these are the values shown while the fetch is still
        // pending.
        assertEquals("更新中...", text(R.id.weather_des));
        assertEquals("0", text(R.id.temp));
        // Lets the failing fetch finish inside this test.
        awaitFetch();
    }

    @Test
    public void failedFetchShowsTheFallback() throws Exception {
        System.setProperty("weather.url", "http://localhost:1/");
        addWidget().startCommand(0, 1);
        awaitFetch();
        assertEquals("世界末日", text(R.id.weather_des));
        assertEquals("110", text(R.id.temp));
        // "01" means the characters at indexes 0 and 1 are each red.
        assertEquals("01", reds());
    }

    @Test
    public void getSubStringTakesTheTextBetweenTheMarkers() {
        // The end marker is looked for after the start marker, so the leading "<i>" is skipped and
        // "25" is returned.
        assertEquals("25", MyService.getSubString("<i>x<b>25<i>", "<b>", "<i>"));
        // With the start marker missing the text is taken from the beginning.
        assertEquals("x<b>25", MyService.getSubString("x<b>25<i>", "<a>", "<i>"));
        assertEquals("25<i>", MyService.getSubString("x<b>25<i>", "<b>", "<a>"));
        // An empty end marker behaves like a missing one and keeps the rest of the text.
        assertEquals("25<i>", MyService.getSubString("x<b>25<i>", "<b>", ""));
    }
}
