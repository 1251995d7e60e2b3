/*
 * Stand-in for the home screen that hosts the widget, and the widget's start: under Robolectric it
 * registers the clock's alarm table (AlarmProvider), places a widget, and does what a user does with
 * it, printing after each step what the widget shows and what the tap started.
 * Run: mvn -q test -Dtest=HomeScreen
 */
package com.android.launcher;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.appwidget.AppWidgetManager;
import android.content.Intent;
import android.os.Looper;
import android.os.SystemClock;
import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;

import com.android.deskclock.AlarmProvider;
import com.bribetia.alarmclockwidget.BribetiaAlarmClockProvider;
import com.bribetia.alarmclockwidget.R;
import com.bribetia.alarmclockwidget.SimpleJumpActivity;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowActivity;

@RunWith(RobolectricTestRunner.class)
public class HomeScreen {
    private static final int[] TEXT_VIEWS = {R.id.digital_date, R.id.alarm_noitem, R.id.alarm_time,
            R.id.alarm_ampm, R.id.alarm_name, R.id.alarm_repeat_day0, R.id.alarm_repeat_day1,
            R.id.alarm_repeat_day2, R.id.alarm_repeat_day3, R.id.alarm_repeat_day4,
            R.id.alarm_repeat_day5, R.id.alarm_repeat_day6};

    private final Application app = RuntimeEnvironment.getApplication();
    private final AppWidgetManager widgets = AppWidgetManager.getInstance(app);

    @Test
    public void run() {
        SystemClock.setCurrentTimeMillis(System.currentTimeMillis());
        Robolectric.setupContentProvider(AlarmProvider.class, "com.android.deskclock");
        AlarmProvider.addAlarm(app, 7, 30, 0x1f, true, "Work");
        int weekend = AlarmProvider.addAlarm(app, 9, 0, 0x60, false, "Weekend");
        AlarmProvider.addAlarm(app, 22, 15, 0, true, null);
        shadowOf(Looper.getMainLooper()).idle();

        // A real launcher allocates the id through an AppWidgetHost and binds the provider; here
        // Robolectric's shadow AppWidgetManager creates and inflates the widget in one call.
        int widgetId = shadowOf(widgets).createWidget(BribetiaAlarmClockProvider.class,
                R.layout.clock_alarmwidget);
        show("Placed widget " + widgetId, widgetId);

        tap(widgetId, R.id.alarm_noitem);
        Intent jump = shadowOf(app).getNextStartedActivity();
        System.out.println("  started: " + jump);
        Activity activity = Robolectric.buildActivity(SimpleJumpActivity.class, jump).setup().get();
        ShadowActivity.IntentForResult pick = shadowOf(activity).getNextStartedActivityForResult();
        System.out.println("  asked the clock: " + pick.intent + ", answered ALARM_INDEX=" + weekend);
        shadowOf(activity).receiveResult(pick.intent, Activity.RESULT_OK,
                new Intent().putExtra("ALARM_INDEX", weekend));
        show("Picked alarm " + weekend, widgetId);

        tap(widgetId, R.id.alarm_onoff_btn);
        show("Tapped the on/off button", widgetId);

        tap(widgetId, R.id.alarm_item_left);
        Intent open = shadowOf(app).getNextStartedActivity();
        System.out.println("  started: " + open.getComponent().flattenToShortString()
                + " intent.extra.alarm_cursor=" + open.getIntExtra("intent.extra.alarm_cursor", -1));
    }

    private void tap(int widgetId, int viewId) {
        System.out.println("Tap " + app.getResources().getResourceEntryName(viewId));
        shadowOf(widgets).getViewFor(widgetId).findViewById(viewId).performClick();
        shadowOf(Looper.getMainLooper()).idle();
    }

    private void show(String step, int widgetId) {
        View root = shadowOf(widgets).getViewFor(widgetId);
        System.out.println(step + ":");
        int repeating = app.getColor(R.color.hour_minute);
        for (int id : TEXT_VIEWS) {
            TextView view = root.findViewById(id);
            System.out.println(String.format("  %-17s %-7s %s%s", app.getResources().getResourceEntryName(id),
                    shown(view, root) ? "shown" : "hidden", view.getText(),
                    id >= R.id.alarm_repeat_day0 && view.getCurrentTextColor() == repeating ? " (repeats)" : ""));
        }
        ImageView button = root.findViewById(R.id.alarm_onoff_btn);
        int icon = button.getDrawable() == null ? 0 : shadowOf(button.getDrawable()).getCreatedFromResId();
        System.out.println("  alarm_onoff_btn   " + (shown(button, root) ? "shown   " : "hidden  ")
                + (icon == 0 ? "no icon" : app.getResources().getResourceEntryName(icon)));
    }

    private static boolean shown(View view, View root) {
        for (View v = view; v != root; v = (View) v.getParent()) {
            if (v.getVisibility() != View.VISIBLE) {
                return false;
            }
        }
        return root.getVisibility() == View.VISIBLE;
    }
}
