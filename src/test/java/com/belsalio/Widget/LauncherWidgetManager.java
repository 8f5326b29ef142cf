package com.belsalio.Widget;

import android.appwidget.AppWidgetManager;
import android.content.ComponentName;
import android.widget.RemoteViews;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowAppWidgetManager;

/**
 * Stands in for the launcher's widget host: passes the provider-wide updates that MyService makes
 * on to each widget of that provider, which Robolectric's ShadowAppWidgetManager leaves out.
 */
@Implements(AppWidgetManager.class)
public class LauncherWidgetManager extends ShadowAppWidgetManager {

    @Implementation
    protected void updateAppWidget(ComponentName provider, RemoteViews views) {
        updateAppWidget(getAppWidgetIds(provider), views);
    }
}
