package com.belsalio.Widget;

import android.appwidget.AppWidgetManager;
import android.appwidget.AppWidgetProvider;
import android.content.Context;
import android.content.Intent;
import android.support.v4.content.ContextCompat;

/**
 * The widget provider. On update it starts MyService, which puts the weather on every widget of
 * this provider; from Android O it is started as a foreground service.
 */
public class OnePlusWidgetClock extends AppWidgetProvider {

    @Override
    public void onUpdate(Context context, AppWidgetManager appWidgetManager, int[] appWidgetIds) {
        super.onUpdate(context, appWidgetManager, appWidgetIds);
        ContextCompat.startForegroundService(context, new Intent(context, MyService.class));
    }
}
