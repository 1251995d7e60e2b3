/*
 * Toggles an alarm's enabled state when the widget's on/off button is tapped: it reads the current
 * enabled column for the id carried in the broadcast and writes the opposite value back to that
 * alarm's row in the clock app's table.
 */
package com.bribetia.alarmclockwidget;

import android.content.BroadcastReceiver;
import android.content.ContentUris;
import android.content.ContentValues;
import android.content.Context;
import android.content.Intent;
import android.database.Cursor;
import android.util.Log;

public class BribetiaEnableStateReceiver extends BroadcastReceiver {

    @Override
    public void onReceive(Context context, Intent intent) {
        if(intent.getAction().equals("com.android.alarmwidget.BT_CLICK")){
            // The extra holds the alarm id set by performUpdate; a broadcast without it is
            // ignored.
            if(intent.hasExtra("intent.extra.alarm_enable")){
                int alarmId = intent.getIntExtra("intent.extra.alarm_enable",0);
                changeAlarmEnableState(context, alarmId);
           }
        }
    }

    // toggle the "enabled" column of the given alarm
    private void changeAlarmEnableState(Context context, int alarmId) {
        boolean enable = false;
        Cursor cursor = context.getContentResolver().query(
                BribetiaAlarmClockModel.Columns.CONTENT_URI, 
                BribetiaAlarmClockModel.Columns.ALARM_QUERY_COLUMNS,
              "_id==" + alarmId, null, null);
        // Without the clock's table the state is unknown, so nothing is written.
        if (cursor == null) {
            return;
        }
        // If no row matches, enable stays false, so the update below still writes 1 for that id.
        if(cursor.moveToNext()){
            enable = cursor.getInt(5) == 1;
        }else{
            Log.e("BribetiaA&CWidget", "[changeAlarmEnableState], cursor query false..");
        }
        cursor.close();
        
        ContentValues values = new ContentValues(1);
        // Flip: enabled 1 becomes 0 and any other value becomes 1.
        values.put("enabled", enable ? 0 : 1);
        int rows = context.getContentResolver().update(
                ContentUris.withAppendedId(BribetiaAlarmClockModel.Columns.CONTENT_URI, alarmId), values, null, null);
        Log.d("BribetiaA&CWidget", "[changeAlarmEnableState].. update row = "+rows+">>>alarmId = "+alarmId);
    }

}
