/*
 * Keeps a home-screen widget's weather text current by fetching a weather page, cutting the
 * temperature and description out of its HTML, and pushing both into the widget's RemoteViews.
 * Each start re-arms a five-minute alarm that starts the service again, shows a placeholder, then
 * fetches on a worker thread. The worker hands results to the Handler as a Message, and the
 * Handler renders them on the thread it was created on. onCreate must fill the shared widget
 * fields before any update, which Android's lifecycle ensures by calling it before onStartCommand.
 */
package com.belsalio.Widget;

import android.app.AlarmManager;
import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.app.Service;
import android.appwidget.AppWidgetManager;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.graphics.BitmapFactory;
import android.graphics.Color;
import android.os.Bundle;
import android.os.Handler;
import android.os.IBinder;
import android.os.Message;
import android.support.annotation.Nullable;
import android.support.v4.app.NotificationCompat;
import android.support.v4.content.ContextCompat;
import android.text.SpannableStringBuilder;
import android.text.Spanned;
import android.text.style.ForegroundColorSpan;
import android.util.Log;
import android.view.View;
import android.widget.RemoteViews;

import java.io.BufferedReader;
import java.io.InputStreamReader;
import java.net.HttpURLConnection;
import java.net.URL;

public class MyService extends Service {

    public static final String CHANNEL_ID_STRING = "nyd001";
    private String TAG = "MyService";
    private ComponentName componentName;
    private AppWidgetManager widgetmanager;
    private RemoteViews views;

    /**
     * A message with what 1 carries "weather" and "temp" in its Bundle. Any other what shows the
     * fixed fallback text with temperature "110".
     */
    private Handler handler = new Handler(){
        @Override
        public void handleMessage(Message msg) {
            super.handleMessage(msg);
            if (msg.what==1){
                Bundle b = msg.getData();
                String weather = b.getString("weather");
                String temp = b.getString("temp");

                // An empty description replaces both values with the fallback, so a failed parse
                // never shows a bare temperature.
                updateWeather(widgetmanager, views, componentName
                        , weather.equals("")?"世界末日":weather
                        , weather.equals("")?"110":temp);
            }else{
                updateWeather(widgetmanager, views, componentName, "世界末日", "110");
            }
        }
    };

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        Log.d(TAG, "更新..." );
        AlarmManager alarmManager = (AlarmManager) getSystemService(Context.ALARM_SERVICE);
        Intent i = new Intent(this, MyService.class);
        PendingIntent pendingIntent = PendingIntent.getService(this, 0, i, PendingIntent.FLAG_UPDATE_CURRENT);
        alarmManager.set(AlarmManager.RTC_WAKEUP, System.currentTimeMillis() + 1000 * 60 * 5, pendingIntent);

        updateWeather(widgetmanager, views, componentName, "更新中...", "0");
        new Thread(new Runnable() {
            @Override
            public void run() {
                // getWeather starts its own thread, so this thread only launches it and ends.
                getWeather();
            }
        }).start();
        // START_STICKY asks the system to recreate the service after it is killed, and the alarm
        // keeps the refresh cycle going.
        return Service.START_STICKY;
    }

    @Nullable
    @Override
    public IBinder onBind(Intent intent) {
        // Returning null makes the service start-only, so clients cannot bind to it.
        return null;
    }

    @Override
    public void onCreate() {
        super.onCreate();
        componentName = new ComponentName(getApplicationContext(), OnePlusWidgetClock.class);
        views = new RemoteViews(getPackageName(), R.layout.one_plus_widget_clock);
        widgetmanager = AppWidgetManager.getInstance(getApplicationContext());

        NotificationManager objNotificationManager = (NotificationManager) getApplication().getSystemService(NOTIFICATION_SERVICE);

        if (android.os.Build.VERSION.SDK_INT >= android.os.Build.VERSION_CODES.O) {

            NotificationChannel channel = new NotificationChannel(CHANNEL_ID_STRING, "WeatherService", NotificationManager.IMPORTANCE_MIN);
            objNotificationManager.createNotificationChannel(channel);

            Notification notification = new NotificationCompat.Builder(getApplicationContext(), CHANNEL_ID_STRING)
                    .setContentTitle("仿一加小部件")
                    .setContentText("天气更新服务，安卓8.0必须显示才能实时更新天气...")
                    .setSmallIcon(R.mipmap.ic_launcher)
                    .setLargeIcon(BitmapFactory.decodeResource(getResources(), R.mipmap.ic_launcher_round))
                    .setDefaults(Notification.DEFAULT_ALL)
                    .setColor(ContextCompat.getColor(getApplicationContext(), R.color.colorPrimary))
                    .setCategory(NotificationCompat.CATEGORY_REMINDER)
                    .setPriority(NotificationCompat.PRIORITY_DEFAULT)//优先级在SDK>25需使用CHANNEL的方式设置
                    .setAutoCancel(true)
                    .build();

            // On Android 8.0 and later, a foreground notification is needed for the service to
            // keep running. Notification id 1 identifies it.
            startForeground(1, notification);
        }

    }

    /**
     * Every '1' in the temperature is coloured red. For "110", indexes 0 and 1 become red and the
     * '0' keeps the default colour.
     */
    private void updateWeather(AppWidgetManager manager, RemoteViews views, ComponentName componentName, String weather, String tempString) {
        SpannableStringBuilder tspan = new SpannableStringBuilder(tempString);
        char[] digits = tempString.toCharArray();
        for (int index=0;index<digits.length;index++) {
            if(digits[index] == '1') {
                tspan.setSpan(new ForegroundColorSpan(Color.RED), index, index + 1,Spanned.SPAN_EXCLUSIVE_INCLUSIVE);
            }
        }

        Log.d(TAG, "temp is : " + tspan.toString());
        Log.d(TAG, "weatherName is : " + weather);
        // Hides the slogen view and shows the weather view, so any update replaces the slogan.
        views.setViewVisibility(R.id.slogen,View.GONE);
        views.setViewVisibility(R.id.weather,View.VISIBLE);
        views.setTextViewText(R.id.temp, tspan);
        views.setTextViewText(R.id.weather_des, weather);
        manager.updateAppWidget(componentName, views);

        widgetmanager.updateAppWidget(componentName, views);
    }

    public void getWeather(){
        new Thread(new Runnable() {
            @Override
            public void run() {
                // The system property "weather.url" overrides the default page address.
                String weatherBase = System.getProperty("weather.url", "https://m.tianqi.com/");
                // Runs on a worker thread because the request does network I/O. On failure this is
                // empty.
                final String html = getHtml(weatherBase, "utf-8");

                try{
                    Bundle b = new Bundle();
                    // The temperature is the text after the first `<dd class="now">` up to the
                    // next `<i>`.
                    b.putString("temp", getSubString(html, "<dd class=\"now\">", "<i>"));
                    //字符处理，去掉空格和温度段
                    b.putString("weather", getSubString(html,"<dd class=\"txt\">","</dd>").replaceAll(" .*?~.*?°C",""));
                    Message msg = new Message();
                    msg.setData(b);
                    msg.what=1;
                    handler.sendMessage(msg);
                }catch (Exception e){
                    // Any exception while parsing sends what 0, and the Handler shows the
                    // fallback.
                    handler.sendEmptyMessage(0);
                }
            }
        }).start();

    }

    /**
     * Reads the response line by line in the given charset and joins the lines with "\r\n". On any
     * exception it clears what was read, posts what 0, and returns an empty string. The caller
     * then also posts what 1 with empty fields, which the Handler again turns into the fallback.
     */
    public String getHtml(String url, String enc) {
        StringBuilder resultBuf = new StringBuilder();
        HttpURLConnection connection = null;
        try {
            connection = (HttpURLConnection) new URL(url).openConnection();
            BufferedReader reader = new BufferedReader(new InputStreamReader(connection.getInputStream(), enc));
            String line;
            while ((line = reader.readLine()) != null) {
                resultBuf.append(line);
                resultBuf.append("\r\n");
            }
        } catch (Exception e) {
            resultBuf.setLength(0);
            handler.sendEmptyMessage(0);
        } finally {
            // Disconnecting in finally releases the connection on success and on failure alike.
            if (connection != null) connection.disconnect();
        }
        return resultBuf.toString();

    }

    /**
     * Returns the text between the first left marker and the next right marker after it. A missing
     * or empty left starts at 0, and a missing or empty right runs to the end. For "a<b>c</b>"
     * with "<b>" and "</b>", start is 1 + 3 = 4 and end is 5, giving "c". Empty text yields "".
     */
    public static String getSubString(String text, String left, String right) {
        int start = 0;
        int end = 0;
        if (left != null && !left.isEmpty()) {
            start = text.indexOf(left);
            if (start > -1) {
                start += left.length();
            } else {
                start = 0;
            }
        }
        end = text.indexOf(right, start);
        if (end < 0 || right == null || right.isEmpty()) {
            end = text.length();
        }
        return text.substring(start, end);
    }

}
