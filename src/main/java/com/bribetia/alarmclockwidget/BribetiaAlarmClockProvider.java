/*
 * Draws each home-screen widget instance from the alarm linked to it, and keeps that link as an
 * int under "WIDGET_<widgetId>" in the SELECT_ALARM preferences. An update from the system or from
 * the custom com.android.alarmwidget.UPDATE broadcast first removes links to alarms no longer in
 * the clock app's table, then renders every instance through performUpdate. performUpdate shows
 * either the alarm's name, time, repeat days and on/off icon, or a placeholder that opens
 * SimpleJumpActivity to pick an alarm. Tapping the alarm opens the clock's editor, and tapping the
 * switch broadcasts to BribetiaEnableStateReceiver.
 */
package com.bribetia.alarmclockwidget;

import android.app.PendingIntent;
import android.appwidget.AppWidgetManager;
import android.appwidget.AppWidgetProvider;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.database.Cursor;
import android.net.Uri;
import android.text.TextUtils;
import android.text.format.DateFormat;
import android.text.format.DateUtils;
import android.text.format.Time;
import android.util.Log;
import android.view.View;
import android.widget.RemoteViews;

import java.util.HashMap;
import java.util.Map;
import java.util.Set;

public class BribetiaAlarmClockProvider extends AppWidgetProvider {
    /**
     * These are set at the start of the callbacks because performUpdateWidgets and
     * checkAndUpdatePref read the fields rather than taking parameters.
     */
    private Context mContext;
    private SharedPreferences mSharePreferences = null;

    @Override
    public void onReceive(Context context, Intent intent) {
        // super dispatches the standard widget actions to onUpdate, onDeleted and the others, so
        // those callbacks run before the custom action is checked below.
        super.onReceive(context, intent);
        mContext = context;
        mSharePreferences = context.getSharedPreferences("SELECT_ALARM", Context.MODE_PRIVATE);
        if (intent.getAction().equals(AppWidgetManager.ACTION_APPWIDGET_UPDATE)) {
        }
        AppWidgetManager appWidgetManager = AppWidgetManager.getInstance(mContext);
        // Collects every instance of this provider, so the custom broadcast refreshes all of them
        // at once.
        int[] appWidgetIds = appWidgetManager.getAppWidgetIds(getComponentName(mContext));
        if (intent.getAction().equals("com.android.alarmwidget.UPDATE")) {
            performUpdateWidgets(mContext, appWidgetManager, appWidgetIds);
        }

    }

    @Override
    public void onEnabled(Context context) {
        super.onEnabled(context);
        mContext = context;
        mSharePreferences = context.getSharedPreferences("SELECT_ALARM", Context.MODE_PRIVATE);
    }

    @Override
    public void onUpdate(Context context, AppWidgetManager appWidgetManager, int[] appWidgetIds) {
        mContext = context;
        mSharePreferences = context.getSharedPreferences("SELECT_ALARM", Context.MODE_PRIVATE);
        performUpdateWidgets(mContext, appWidgetManager, appWidgetIds);
    }

    public void performUpdateWidgets(Context context, AppWidgetManager appWidgetManager, int[] appWidgetIds) {
        // Pruning runs first, so a widget whose alarm was deleted reads the default -1 below and
        // gets the placeholder.
        checkAndUpdatePref();
        for (int i = 0; i < appWidgetIds.length; i++) {
            performUpdate(context, appWidgetManager, appWidgetIds[i], mSharePreferences.getInt("WIDGET_"
                    + appWidgetIds[i], -1));
        }
    }

    /**
     * Static so SimpleJumpActivity can redraw one widget right after a pick without sending a
     * broadcast.
     */
    public static void performUpdate(Context context,
            AppWidgetManager appWidgetManager, int appWidgetId,
            int alarmId) {
        RemoteViews updateViews = new RemoteViews(context.getPackageName(),
                R.layout.clock_alarmwidget);

        Time now = new Time(Time.getCurrentTimezone());
        now.setToNow();
        final long millis = now.toMillis(true);
        // Equal start and end millis give a single date with weekday and abbreviated month.
        updateViews.setTextViewText(R.id.digital_date, DateUtils.formatDateRange(context,
                millis, millis, DateUtils.FORMAT_SHOW_WEEKDAY | DateUtils.FORMAT_SHOW_DATE
                        | DateUtils.FORMAT_ABBREV_MONTH).toString());
        // Only positive ids are looked up; -1 (no link) and 0 go straight to the placeholder
        // branch.
        if (alarmId > 0) {
            updateViews.setViewVisibility(R.id.alarm_noitem, View.GONE);
            updateViews.setViewVisibility(R.id.alarm_item, View.VISIBLE);
            BribetiaAlarmClockModel model = new BribetiaAlarmClockModel();
            model.buildModelFromCursor(BribetiaAlarmClockModel.getAlarmCursorById(context.getContentResolver(), alarmId));
            BribetiaAlarmClockModel.Item info = model.mAlarmInfo;
            Log.e("BribetiaA&CWidget", "--->get item from model...alarmId = " + alarmId);
            // A link exists but no row was read, e.g. the query failed, so the placeholder is
            // shown and pushed here before the early return.
            if (info == null) {
                updateViews.setViewVisibility(R.id.alarm_noitem, View.VISIBLE);
                updateViews.setViewVisibility(R.id.alarm_item, View.GONE);
                Intent activityIntent = new Intent(context, SimpleJumpActivity.class);
                activityIntent.putExtra(AppWidgetManager.EXTRA_APPWIDGET_ID, appWidgetId);
                // The per-widget data URI keeps these PendingIntents distinct: with request code 0
                // and FLAG_UPDATE_CURRENT, intents differing only in extras would match and all
                // carry the last widget's id.
                activityIntent.setData(Uri.parse("content://data/widgettest"+appWidgetId));
                updateViews.setOnClickPendingIntent(R.id.alarm_noitem,
                        PendingIntent.getActivity(context, 0, activityIntent,
                                PendingIntent.FLAG_UPDATE_CURRENT));
                appWidgetManager.updateAppWidget(appWidgetId, updateViews);
                return;
            }
            // The default name is set first and is replaced only when the alarm has a non-empty
            // message.
            updateViews.setTextViewText(R.id.alarm_name, context.getString(R.string.simple_alarm_name));
            if(info != null && !TextUtils.isEmpty(info.message)){
                updateViews.setTextViewText(R.id.alarm_name, info.message);
            }
            // Today's date with the alarm's hour and minute, used only to format the time text.
            Time alarmTime = new Time(Time.getCurrentTimezone());
            alarmTime.setToNow();
            alarmTime.hour = info.hour;
            alarmTime.minute = info.minutes;
            
            if (DateFormat.is24HourFormat(context)) {
                updateViews.setTextViewText(R.id.alarm_time, DateFormat.format("kk:mm", alarmTime.toMillis(false)).toString());
                updateViews.setViewVisibility(R.id.alarm_ampm, View.GONE);
            } else {
                updateViews.setTextViewText(R.id.alarm_time, DateFormat.format("h:mm", alarmTime.toMillis(false)).toString());
                updateViews.setViewVisibility(R.id.alarm_ampm, View.VISIBLE);
                // The label comes from the stored 24-hour value: hours 0 to 11 give am and 12 to
                // 23 give pm, e.g. hour 13 shows 1:mm with pm.
                updateViews.setTextViewText(R.id.alarm_ampm, info.hour < 12 ? context.getResources().getString(R.string.am) : context.getResources().getString(R.string.pm));
            }
            setDayOfWeekView(context, updateViews, info);
            updateViews.setImageViewResource(R.id.alarm_onoff_btn,
                    info.enable ? R.drawable.widget_alarm_ic_on
                            : R.drawable.widget_alarm_ic_off);
            // Tapping the left part opens the clock app's alarm editor for this id.
            updateViews.setOnClickPendingIntent(R.id.alarm_item_left,
                    getLaunchPendingIntentById(context, alarmId));
            Intent onOffIntent = new Intent();
            onOffIntent
                    .setAction("com.android.alarmwidget.BT_CLICK");
            // This extra carries the alarm id, not a boolean. The explicit component sends the
            // broadcast to BribetiaEnableStateReceiver.
            onOffIntent.putExtra("intent.extra.alarm_enable", alarmId);
            // Distinct data per alarm, so each alarm keeps its own PendingIntent for the same
            // matching reason as the placeholder intent.
            onOffIntent.setData(Uri.parse("content://data/widgettest"+alarmId));
            onOffIntent.setComponent(new ComponentName(
                    context,
                    BribetiaEnableStateReceiver.class));
            updateViews.setOnClickPendingIntent(
                    R.id.alarm_onoff_btn,
                    PendingIntent.getBroadcast(context, 0, onOffIntent,
                            PendingIntent.FLAG_UPDATE_CURRENT));
        }else{
            updateViews.setViewVisibility(R.id.alarm_noitem, View.VISIBLE);
            updateViews.setViewVisibility(R.id.alarm_item, View.GONE);
            Intent activityIntent = new Intent(context, SimpleJumpActivity.class);
            activityIntent.putExtra(AppWidgetManager.EXTRA_APPWIDGET_ID, appWidgetId);
            activityIntent.setData(Uri.parse("content://data/widgettest"+appWidgetId));
            updateViews.setOnClickPendingIntent(R.id.alarm_noitem,
                    PendingIntent.getActivity(context, 0, activityIntent,
                            PendingIntent.FLAG_UPDATE_CURRENT));
        }
        // All changes above are pushed in one update for this widget id.
        appWidgetManager.updateAppWidget(appWidgetId, updateViews);
    }

    @Override
    public void onDeleted(Context context, int[] appWidgetIds) {
        super.onDeleted(context, appWidgetIds);
        // Links of removed widgets are dropped so their keys do not stay in the preference file.
        final int N = appWidgetIds.length;
        mSharePreferences = context.getSharedPreferences("SELECT_ALARM", Context.MODE_PRIVATE);
        SharedPreferences.Editor mEdit = mSharePreferences.edit();
        for (int i = 0; i < N; i++) {
            mEdit.remove("WIDGET_"+appWidgetIds[i]);
        }
        // commit writes synchronously before the callback returns.
        mEdit.commit();
    }

    @Override
    public void onDisabled(Context context) {
        super.onDisabled(context);
    }

    /**
     * Labels run Sunday first (day0 to day6) while DayOfWeek stores Monday in bit 0, so each label
     * is matched by field name, not by bit position. Days the alarm repeats on get the hour_minute
     * colour, the others day_text.
     */
    private static void setDayOfWeekView(Context context, RemoteViews updateViews, BribetiaAlarmClockModel.Item info) {
        updateViews.setTextViewText(R.id.alarm_repeat_day0, context.getResources().getString(R.string.sun1));
        updateViews.setTextViewText(R.id.alarm_repeat_day1, context.getResources().getString(R.string.mon1));
        updateViews.setTextViewText(R.id.alarm_repeat_day2, context.getResources().getString(R.string.tue1));
        updateViews.setTextViewText(R.id.alarm_repeat_day3, context.getResources().getString(R.string.wed1));
        updateViews.setTextViewText(R.id.alarm_repeat_day4, context.getResources().getString(R.string.thu1));
        updateViews.setTextViewText(R.id.alarm_repeat_day5, context.getResources().getString(R.string.fri1));
        updateViews.setTextViewText(R.id.alarm_repeat_day6, context.getResources().getString(R.string.sat1));
        
        updateViews.setTextColor(R.id.alarm_repeat_day0, context.getResources().getColor(info.dayofweek.sun == 1 ? R.color.hour_minute : R.color.day_text));
        updateViews.setTextColor(R.id.alarm_repeat_day1, context.getResources().getColor(info.dayofweek.mon == 1 ? R.color.hour_minute : R.color.day_text));
        updateViews.setTextColor(R.id.alarm_repeat_day2, context.getResources().getColor(info.dayofweek.tue == 1 ? R.color.hour_minute : R.color.day_text));
        updateViews.setTextColor(R.id.alarm_repeat_day3, context.getResources().getColor(info.dayofweek.wed == 1 ? R.color.hour_minute : R.color.day_text));
        updateViews.setTextColor(R.id.alarm_repeat_day4, context.getResources().getColor(info.dayofweek.thu == 1 ? R.color.hour_minute : R.color.day_text));
        updateViews.setTextColor(R.id.alarm_repeat_day5, context.getResources().getColor(info.dayofweek.fri == 1 ? R.color.hour_minute : R.color.day_text));
        updateViews.setTextColor(R.id.alarm_repeat_day6, context.getResources().getColor(info.dayofweek.sat == 1 ? R.color.hour_minute : R.color.day_text));
     }
    
    /**
     * The alarm id travels as an int extra, and the id-specific data URI keeps one PendingIntent
     * per alarm even though the request code is always 0.
     */
    static PendingIntent getLaunchPendingIntentById(Context context, int alarmId) {
        Intent launchIntent = new Intent();
        launchIntent.putExtra("intent.extra.alarm_cursor", alarmId);
        launchIntent.setData(Uri.parse("content://data/widgettest"+alarmId));
        launchIntent
                .setFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TOP
                        | Intent.FLAG_ACTIVITY_RESET_TASK_IF_NEEDED);
        ComponentName cn = new ComponentName("com.android.deskclock",
                "com.android.deskclock.SetAlarm");
        launchIntent.setComponent(cn);
        return PendingIntent.getActivity(context, 0, launchIntent,
                PendingIntent.FLAG_UPDATE_CURRENT);
    }

    static ComponentName getComponentName(Context context) {
        return new ComponentName(context, BribetiaAlarmClockProvider.class);
    }
    
    // drop widget preferences whose alarm no longer exists
    private void checkAndUpdatePref() {
        // Used as a set of live alarm ids: the value is unused and a duplicate id is stored once.
        final HashMap<Integer, Integer> alarmIds = new HashMap<Integer, Integer>();
        // Countdown rows are excluded, and the is-null test keeps rows with no message, since
        // message!='countdown' is not true for a null message.
        Cursor cursor = mContext.getContentResolver().query(
                BribetiaAlarmClockModel.Columns.CONTENT_URI, 
                BribetiaAlarmClockModel.Columns.ALARM_QUERY_COLUMNS,
                "message!='countdown'or message is null" , null,
                "hour, minutes ASC");
        // Without the clock's table nothing is known to be gone, so every pick is kept.
        if (cursor == null) {
            return;
        }
        if(cursor.moveToFirst()){
            do {
                int id = cursor.getInt(0);
                // Ids of 0 or below are skipped, matching performUpdate, which never looks them
                // up.
                if(id > 0) {
                    if(!alarmIds.containsKey(id))
                        alarmIds.put(id, -1);
                }
            } while (cursor.moveToNext());
        }
        cursor.close();
        final SharedPreferences.Editor edit = mSharePreferences.edit();
        // Values were written with putInt, so they come back as Integer and compare directly
        // against the map's keys; any value that is not a live id, including a stored -1, is
        // removed.
        Map<String, ?> prefMap = mSharePreferences.getAll();
        Set<String> prefKeys = prefMap.keySet();
        for (String key : prefKeys) {
            if(!alarmIds.containsKey(prefMap.get(key))){
                // Removals are only staged in the editor and committed after the loop, so the map
                // being iterated does not change during it.
                edit.remove(key);
                Log.e("BribetiaA&CWidget", "[checkAndUpdatePref]..key = "+key+" --removed.");
            }
        }
        edit.commit();
    }
    
}
