/*
 * Links a widget to an alarm: it asks another activity to pick an alarm, stores the returned id
 * under "WIDGET_<widgetId>" in the SELECT_ALARM preferences that BribetiaAlarmClockProvider reads,
 * redraws that widget at once and closes.
 */
package com.bribetia.alarmclockwidget;

import android.app.Activity;
import android.appwidget.AppWidgetManager;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.util.Log;

public class SimpleJumpActivity extends Activity {
    private int mAppWidgetId;
    private SharedPreferences mSharePreferences = null;
    private AppWidgetManager mAppWidgetManager ;
    /**
     * Static switch for the debug logs; nothing is logged while it is false.
     */
    public static boolean DEBUG = false;
    
    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
       super.onActivityResult(requestCode, resultCode, data);
       if(DEBUG)
           Log.d("SimpleJump", "[onActivityResult]..resultcode = "+resultCode);
       
       switch (resultCode) {
      case RESULT_OK:             
          // ALARM_INDEX holds the picked alarm id; a missing extra gives -1, which the provider
          // treats as no link.
          int index = data.getIntExtra("ALARM_INDEX", -1);
          if(DEBUG)
              Log.d("SimpleJump", "[onActivityResult]..index = "+index);
          SharedPreferences.Editor mEditor = mSharePreferences.edit();
          mEditor.putInt("WIDGET_"+mAppWidgetId, index);
          mEditor.commit();
          // Redraws right away with the new id instead of waiting for the next widget update.
          BribetiaAlarmClockProvider.performUpdate(getApplicationContext(), mAppWidgetManager, mAppWidgetId, index);
          mAppWidgetManager.notifyAppWidgetViewDataChanged(mAppWidgetId,
                    R.id.alarm_container);
          break;
      default:
          break;
      }
       // The activity finishes on every result, and a cancelled pick leaves the old link in place.
       finish();
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        if(DEBUG)
            Log.d("SimpleJump", "[onCreate]..widgetId = "+mAppWidgetId);
        mAppWidgetManager = AppWidgetManager.getInstance(this);
        // The widget id comes from the placeholder tap intent built in performUpdate.
        mAppWidgetId = getIntent().getIntExtra(AppWidgetManager.EXTRA_APPWIDGET_ID,
                AppWidgetManager.INVALID_APPWIDGET_ID);
        mSharePreferences =  getSharedPreferences("SELECT_ALARM", MODE_PRIVATE);
        
        // ask the clock app to pick an alarm for this widget
        Intent intent = new Intent("android.intent.action.FACTORY_TEST");
        // The picker is resolved by this action and MIME type, and its answer arrives in
        // onActivityResult.
        intent.setType("vnd.android.cursor.item/clock_id");
        startActivityForResult(intent, 1);
    }

    @Override
    protected void onDestroy() {
       super.onDestroy();
       if(DEBUG)
           Log.d("SimpleJump", "[onDestroy]");
    }

    @Override
    protected void onPause() {
       super.onPause();
       if(DEBUG)
           Log.d("SimpleJump", "[onPause]");
    }
}
