/*
 * Robolectric tests that drive BribetiaAlarmClockProvider the way a home screen and the clock
 * would. The stub clock provider holds the alarm rows, and the shadow AppWidgetManager creates the
 * widgets and keeps their inflated views. Each test taps views and then reads the text, colours,
 * visibility and icons that result. A pick runs through SimpleJumpActivity, which asks the clock
 * for an alarm and stores the answer in the SELECT_ALARM preferences under WIDGET_<widget id>.
 * Each tap or broadcast is followed by idling the main looper, so queued receivers run before
 * anything is checked.
 */
package com.bribetia.alarmclockwidget;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.appwidget.AppWidgetManager;
import android.content.ContentUris;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.database.Cursor;
import android.os.Looper;
import android.os.SystemClock;
import android.provider.Settings;
import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;

import com.android.deskclock.AlarmProvider;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowContentResolver;

@RunWith(RobolectricTestRunner.class)
public class AlarmClockWidgetTest {
    private final Application app = RuntimeEnvironment.getApplication();
    private final AppWidgetManager widgets = AppWidgetManager.getInstance(app);
    /**
     * The same preferences file the widget writes its picks to, so tests can check or seed a
     * widget's chosen alarm directly.
     */
    private final SharedPreferences prefs = app.getSharedPreferences("SELECT_ALARM", Context.MODE_PRIVATE);

    @Before
    public void setUp() {
        Robolectric.setupContentProvider(AlarmProvider.class, "com.android.deskclock");
    }

    @Test
    public void placedWidgetShowsTodayAndAnEmptySlotThatOpensThePicker() {
        // The date header is formatted from this instant, so the expected date text below only
        // holds with the clock fixed here.
        SystemClock.setCurrentTimeMillis(1797422400000L); // 2026-12-16 12:00 UTC
        int widget = place();
        assertEquals("Wednesday, Dec 16", text(widget, R.id.digital_date));
        assertShowsEmptySlot(widget);
        // The empty slot's PendingIntent must start SimpleJumpActivity and carry the widget id, so
        // the pick is saved for the right widget.
        tap(widget, R.id.alarm_noitem);
        Intent started = shadowOf(app).getNextStartedActivity();
        assertEquals(SimpleJumpActivity.class.getName(), started.getComponent().getClassName());
        assertEquals(widget, started.getIntExtra(AppWidgetManager.EXTRA_APPWIDGET_ID, -1));
    }

    @Test
    public void pickAsksTheClockStoresTheIndexAndRedrawsTheWidget() {
        // addAlarm returns the row id, which is the value the picker hands back as ALARM_INDEX.
        int alarm = AlarmProvider.addAlarm(app, 7, 30, 0, true, "Work");
        int widget = place();
        Activity activity = pick(widget, Activity.RESULT_OK, new Intent().putExtra("ALARM_INDEX", alarm));
        assertEquals(alarm, prefs.getInt("WIDGET_" + widget, 0));
        assertEquals(View.VISIBLE, view(widget, R.id.alarm_item).getVisibility());
        assertEquals("7:30", text(widget, R.id.alarm_time));
        // The jump activity finishes itself once the clock's answer has been handled.
        assertTrue(activity.isFinishing());
    }

    @Test
    public void chosenAlarmShowsTimeMessageRepeatDaysAndIcon() {
        // 37 = 100101: bit 0 Monday, bit 2 Wednesday, bit 5 Saturday; Sunday's bit 6 is missing.
        int widget = placeWith(AlarmProvider.addAlarm(app, 21, 5, 37, true, "Gym"));
        assertEquals("9:05", text(widget, R.id.alarm_time));
        assertEquals("PM", text(widget, R.id.alarm_ampm));
        assertEquals("Gym", text(widget, R.id.alarm_name));
        // Days set in the repeat mask are drawn in the hour_minute colour and the others in
        // day_text; the slots run Sunday first, so mask bit b lands in slot (b + 1) % 7, e.g. bit
        // 5 (Saturday) lands in slot 6.
        int on = app.getColor(R.color.hour_minute);
        int off = app.getColor(R.color.day_text);
        int[] expected = {off, on, off, on, off, off, on};
        String[] names = {"Su", "Mo", "Tu", "We", "Th", "Fr", "Sa"};
        for (int day = 0; day < 7; day++) {
            // Assumes the seven repeat-day ids are consecutive in R, starting at
            // alarm_repeat_day0.
            TextView slot = (TextView) view(widget, R.id.alarm_repeat_day0 + day);
            assertEquals(names[day], slot.getText().toString());
            assertEquals("day" + day, expected[day], slot.getCurrentTextColor());
        }
        assertEquals(R.drawable.widget_alarm_ic_on, icon(widget));
    }

    @Test
    public void twelveHourShowsAmPmFromTheStoredHourAndTwentyFourHourHidesIt() {
        // Hour 0 is stored for half past midnight, which 12-hour mode must show as 12:30 AM, not
        // 0:30.
        int alarm = AlarmProvider.addAlarm(app, 0, 30, 0, true, null);
        int widget = placeWith(alarm);
        assertEquals("12:30", text(widget, R.id.alarm_time));
        assertEquals("AM", text(widget, R.id.alarm_ampm));
        // The widget reads this setting only when it redraws, so the update broadcast is what
        // makes the 24-hour format appear.
        Settings.System.putString(app.getContentResolver(), Settings.System.TIME_12_24, "24");
        updateBroadcast();
        assertEquals("00:30", text(widget, R.id.alarm_time));
        assertEquals(View.GONE, view(widget, R.id.alarm_ampm).getVisibility());
    }

    @Test
    public void alarmWithoutMessageShowsTheDefaultName() {
        int widget = placeWith(AlarmProvider.addAlarm(app, 6, 0, 0, true, null));
        assertEquals(app.getString(R.string.simple_alarm_name), text(widget, R.id.alarm_name));
    }

    @Test
    public void onOffButtonFlipsTheEnabledColumnBothWays() {
        int alarm = AlarmProvider.addAlarm(app, 6, 0, 0, true, null);
        int widget = placeWith(alarm);
        // Each tap writes the flipped value into the alarm's enabled column and redraws the button
        // with the matching icon.
        tap(widget, R.id.alarm_onoff_btn);
        assertEquals(0, enabled(alarm));
        assertEquals(R.drawable.widget_alarm_ic_off, icon(widget));
        tap(widget, R.id.alarm_onoff_btn);
        assertEquals(1, enabled(alarm));
        assertEquals(R.drawable.widget_alarm_ic_on, icon(widget));
        // reset also clears the resolver's recorded statements, so an empty list afterwards means
        // this tap sent no update at all.
        ShadowContentResolver.reset(); // the clock's provider is gone: the tap writes nothing
        tap(widget, R.id.alarm_onoff_btn);
        assertTrue(shadowOf(app.getContentResolver()).getUpdateStatements().isEmpty());
    }

    @Test
    public void tappingTheAlarmOpensItInTheClock() {
        int alarm = AlarmProvider.addAlarm(app, 6, 0, 0, true, null);
        int widget = placeWith(alarm);
        tap(widget, R.id.alarm_item_left);
        Intent started = shadowOf(app).getNextStartedActivity();
        // Tapping the alarm opens the clock's SetAlarm screen, with the alarm's row id in the
        // alarm_cursor extra.
        assertEquals("com.android.deskclock/.SetAlarm", started.getComponent().flattenToShortString());
        assertEquals(alarm, started.getIntExtra("intent.extra.alarm_cursor", -1));
    }

    @Test
    public void updateBroadcastRedrawsEveryWidget() {
        int alarm = AlarmProvider.addAlarm(app, 6, 0, 0, true, null);
        int first = place();
        int second = place();
        // Seeding both picks straight into the preferences, bypassing the picker, means only the
        // broadcast can have drawn them, which shows that the update redraws every placed widget
        // from its stored id.
        prefs.edit().putInt("WIDGET_" + first, alarm).putInt("WIDGET_" + second, alarm).commit();
        updateBroadcast();
        assertEquals("6:00", text(first, R.id.alarm_time));
        assertEquals("6:00", text(second, R.id.alarm_time));
        // With the table unreachable the widget falls back to the empty slot but keeps the stored
        // id, unlike the deletion case below, where the key is removed.
        ShadowContentResolver.reset(); // the clock's provider is gone: the picks are kept
        updateBroadcast();
        assertEquals(alarm, prefs.getInt("WIDGET_" + first, 0));
        assertShowsEmptySlot(first);
    }

    @Test
    public void deletedAlarmIsForgottenAndItsWidgetShowsTheEmptySlot() {
        int alarm = AlarmProvider.addAlarm(app, 6, 0, 0, true, null);
        int widget = placeWith(alarm);
        app.getContentResolver().delete(
                ContentUris.withAppendedId(BribetiaAlarmClockModel.Columns.CONTENT_URI, alarm), null, null);
        shadowOf(Looper.getMainLooper()).idle();
        assertFalse(prefs.contains("WIDGET_" + widget));
        assertShowsEmptySlot(widget);
    }

    @Test
    public void countdownAlarmIsPrunedOnUpdate() {
        // An alarm whose message is "countdown" is removed from the widget on the next update,
        // just as if it had been deleted.
        int widget = placeWith(AlarmProvider.addAlarm(app, 6, 0, 0, true, "countdown"));
        updateBroadcast();
        assertFalse(prefs.contains("WIDGET_" + widget));
        assertShowsEmptySlot(widget);
    }

    @Test
    public void deletedWidgetsDropTheirKeys() {
        int alarm = AlarmProvider.addAlarm(app, 6, 0, 0, true, null);
        int kept = placeWith(alarm);
        int removed = placeWith(alarm);
        // The delete broadcast is addressed to the provider class and names a single widget id, so
        // only that widget's key may go.
        app.sendBroadcast(new Intent(AppWidgetManager.ACTION_APPWIDGET_DELETED)
                .setClass(app, BribetiaAlarmClockProvider.class)
                .putExtra(AppWidgetManager.EXTRA_APPWIDGET_ID, removed));
        shadowOf(Looper.getMainLooper()).idle();
        assertFalse(prefs.contains("WIDGET_" + removed));
        assertEquals(alarm, prefs.getInt("WIDGET_" + kept, 0));
    }

    @Test
    public void pickedAlarmThatIsGoneShowsTheEmptySlotThatOpensThePickerAgain() {
        int widget = place();
        // 99 is not a row in the table, so the widget cannot draw it and must fall back to the
        // empty slot.
        pick(widget, Activity.RESULT_OK, new Intent().putExtra("ALARM_INDEX", 99));
        assertShowsEmptySlot(widget);
        tap(widget, R.id.alarm_noitem);
        assertEquals(widget, shadowOf(app).getNextStartedActivity()
                .getIntExtra(AppWidgetManager.EXTRA_APPWIDGET_ID, -1));
    }

    @Test
    public void cancelledPickChangesNothingAndAResultWithoutIndexStoresTheEmptySlot() {
        int widget = place();
        // A cancelled pick arrives with no data intent; the activity still finishes but writes no
        // key.
        Activity cancelled = pick(widget, Activity.RESULT_CANCELED, null);
        assertFalse(prefs.contains("WIDGET_" + widget));
        assertTrue(cancelled.isFinishing());
        // An OK result without ALARM_INDEX is stored as -1, which the widget draws as the empty
        // slot.
        pick(widget, Activity.RESULT_OK, new Intent());
        assertEquals(-1, prefs.getInt("WIDGET_" + widget, 0));
        assertShowsEmptySlot(widget);
    }

    private int enabled(int alarm) {
        try (Cursor cursor = BribetiaAlarmClockModel.getAlarmCursorById(app.getContentResolver(), alarm)) {
            cursor.moveToFirst();
            // Index 5 is enabled in the stub's column order, so this holds only while
            // getAlarmCursorById returns columns in that order.
            return cursor.getInt(5);
        }
    }

    private int place() {
        // createWidget inflates the layout and runs the provider's onUpdate, so the returned
        // widget starts out in its first drawn state.
        return shadowOf(widgets).createWidget(BribetiaAlarmClockProvider.class, R.layout.clock_alarmwidget);
    }

    private int placeWith(int alarm) {
        int widget = place();
        pick(widget, Activity.RESULT_OK, new Intent().putExtra("ALARM_INDEX", alarm));
        return widget;
    }

    /** Taps the empty slot, starts the activity its PendingIntent names and answers the clock's picker. */
    private Activity pick(int widget, int resultCode, Intent result) {
        tap(widget, R.id.alarm_noitem);
        Activity activity = Robolectric.buildActivity(SimpleJumpActivity.class,
                shadowOf(app).getNextStartedActivity()).setup().get();
        ShadowActivity.IntentForResult request = shadowOf(activity).getNextStartedActivityForResult();
        // The picker must ask the clock with this action and MIME type; these checks catch any
        // change to that request.
        assertEquals("android.intent.action.FACTORY_TEST", request.intent.getAction());
        assertEquals("vnd.android.cursor.item/clock_id", request.intent.getType());
        // Delivers the clock's answer to SimpleJumpActivity's onActivityResult, as if the clock
        // had returned it.
        shadowOf(activity).receiveResult(request.intent, resultCode, result);
        return activity;
    }

    private void updateBroadcast() {
        // The same action the stub sends after each change, used here to force a redraw without
        // touching the table.
        app.sendBroadcast(new Intent("com.android.alarmwidget.UPDATE"));
        shadowOf(Looper.getMainLooper()).idle();
    }

    private void tap(int widget, int viewId) {
        view(widget, viewId).performClick();
        // performClick fires the view's PendingIntent, and idling runs the broadcast or activity
        // start it queued.
        shadowOf(Looper.getMainLooper()).idle();
    }

    private View view(int widget, int viewId) {
        return shadowOf(widgets).getViewFor(widget).findViewById(viewId);
    }

    private String text(int widget, int viewId) {
        return ((TextView) view(widget, viewId)).getText().toString();
    }

    private int icon(int widget) {
        // getCreatedFromResId reports which drawable resource the button was last given, which is
        // compared with the on and off icons.
        return shadowOf(((ImageView) view(widget, R.id.alarm_onoff_btn)).getDrawable()).getCreatedFromResId();
    }

    private void assertShowsEmptySlot(int widget) {
        assertEquals(View.VISIBLE, view(widget, R.id.alarm_noitem).getVisibility());
        assertEquals(View.GONE, view(widget, R.id.alarm_item).getVisibility());
    }
}
