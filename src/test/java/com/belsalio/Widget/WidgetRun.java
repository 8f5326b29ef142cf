/*
 * Shared helpers for the widget tests, imported statically by MyServiceTest, plus a run test that
 * prints what a widget shows. addWidget must come first in each test: it creates the widget
 * through the provider, picks up the service start that this caused and sets the static fields
 * that view, text and reds read. Callers then send a start command, call awaitFetch, which idles
 * the main looper until the temperature leaves its "0" placeholder, and inspect the widget's
 * views.
 */
package com.belsalio.Widget;

import android.app.AlarmManager;
import android.app.Application;
import android.app.Notification;
import android.appwidget.AppWidgetManager;
import android.content.Context;
import android.content.Intent;
import android.graphics.Color;
import android.os.Looper;
import android.text.Spanned;
import android.text.style.ForegroundColorSpan;
import android.view.View;
import android.widget.TextView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowAlarmManager.ScheduledAlarm;
import org.robolectric.shadows.ShadowAppWidgetManager;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

/**
 * The start: Robolectric plays the widget's host. Adds a widget of OnePlusWidgetClock, starts the
 * service the provider asked for, waits for the fetch and prints what the widget shows.
 * Run: mvn -q test -Dtest=WidgetRun -Dweather.url=http://localhost:8080/
 */
@RunWith(RobolectricTestRunner.class)
@Config(shadows = LauncherWidgetManager.class)
public class WidgetRun {

    /**
     * Replaced by each addWidget call; the view helpers read whichever widget was added last.
     */
    static ShadowAppWidgetManager widgets;
    static int widgetId;

    /** Adds a widget as the launcher does, then builds and creates the service that the provider started. */
    static ServiceController<MyService> addWidget() {
        Application app = RuntimeEnvironment.getApplication();
        widgets = shadowOf(AppWidgetManager.getInstance(app));
        // Creating the widget runs the provider's onUpdate, which asks for MyService to be
        // started; Robolectric records the request instead of running it.
        widgetId = widgets.createWidget(OnePlusWidgetClock.class, R.layout.one_plus_widget_clock);
        // Takes the request off the queue of started services, so each widget's start is read
        // once.
        Intent started = shadowOf(app).getNextStartedService();
        assertEquals(MyService.class.getName(), started.getComponent().getClassName());
        // create() runs only onCreate; the caller decides when onStartCommand runs.
        return Robolectric.buildService(MyService.class, started).create();
    }

    static <T extends View> T view(int id) {
        // The view is inflated from the widget's latest RemoteViews, so it reflects the last
        // update applied.
        return widgets.getViewFor(widgetId).findViewById(id);
    }

    static String text(int id) {
        return ((TextView) view(id)).getText().toString();
    }

    /** Runs the main looper until the fetch's result replaces the temperature "0", 10 seconds at most. */
    static void awaitFetch() throws InterruptedException {
        // 100 rounds of 100 ms give the 10 seconds; if "0" remains after that it returns quietly
        // and the caller's assertions report the failure.
        for (int i = 0; i < 100 && text(R.id.temp).equals("0"); i++) {
            Thread.sleep(100);
            // Runs the tasks queued on the main looper, which Robolectric does not run on its own
            // while the test thread sleeps.
            shadowOf(Looper.getMainLooper()).idle();
        }
    }

    /** The indexes of the temperature's red characters. */
    static String reds() {
        // The cast needs styled text; plain text here would throw ClassCastException.
        Spanned temp = (Spanned) ((TextView) view(R.id.temp)).getText();
        StringBuilder reds = new StringBuilder();
        for (ForegroundColorSpan span : temp.getSpans(0, temp.length(), ForegroundColorSpan.class)) {
            if (span.getForegroundColor() == Color.RED) {
                // Indexes are joined with no separator, e.g. red spans starting at 0 and 1 give
                // "01".
                reds.append(temp.getSpanStart(span));
            }
        }
        return reds.toString();
    }

    @Test
    public void run() throws Exception {
        ServiceController<MyService> service = addWidget();
        service.startCommand(0, 1);
        awaitFetch();
        Notification notification = shadowOf(service.get()).getLastForegroundNotification();
        ScheduledAlarm alarm = shadowOf((AlarmManager) service.get().getSystemService(Context.ALARM_SERVICE))
                .getNextScheduledAlarm();
        System.out.println("temperature: " + text(R.id.temp) + " (red at indexes: " + reds() + ")");
        System.out.println("weather: " + text(R.id.weather_des));
        System.out.println("slogen hidden: " + (view(R.id.slogen).getVisibility() == View.GONE));
        System.out.println("notification: channel " + notification.getChannelId() + ", title "
                + notification.extras.getCharSequence(Notification.EXTRA_TITLE));
        // Converts the delay to whole minutes, e.g. 300000 ms gives 5.
        System.out.println("alarm restarts the service in "
                + Math.round((alarm.getTriggerAtMs() - System.currentTimeMillis()) / 60000.0) + " minutes");
    }
}
