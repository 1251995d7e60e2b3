/*
 * Reads one alarm row from the clock app's alarm content provider and turns it into an Item
 * holding id, time, repeat days, enabled flag and message. getAlarmCursorById builds the query
 * with the ALARM_QUERY_COLUMNS projection, and buildModelFromCursor reads that cursor by column
 * position, so the two must agree on column order. DayOfWeek splits the repeat-day integer into
 * per-day 0/1 fields, which the widget uses to colour its day labels.
 */
package com.bribetia.alarmclockwidget;

import android.content.ContentResolver;
import android.database.Cursor;
import android.net.Uri;
import android.provider.BaseColumns;
import android.util.Log;

public class BribetiaAlarmClockModel {
    /**
     * Plain holder for one alarm; its fields are package-private and the widget provider reads
     * them directly.
     */
    static class Item{
        int Id;         //alarm id
        int hour;       //hour of day, 24 hour
        int minutes;    //minutes of hour
        DayOfWeek dayofweek;    //alarm day of a week
        boolean enable;         //alarm enable
        String message;
        
        public Item() {
            super();
        }

        public Item(int id,int h,int m,int d,boolean e,String str) {
            super();
            Id = id;
            hour = h;
            minutes = m;
            // The raw repeat integer is decoded once here; DayOfWeek gives the bit order.
            dayofweek = new DayOfWeek(d);
            enable = e;
            message = str;
        }

        @Override
        public String toString(){
            // Minutes are not zero-padded, so 7:05 prints as 7:5.
            return ">>>"+hour+":"+minutes+">"+dayofweek.toString()+">"+enable;
        }
    }
    
    ///alarm item from alarm cursor .
    Item mAlarmInfo ;
    
    /**
     * Build alarm info. from cursor
     * @param cursor Set your specify cursor into this parameter .
     */
    public void buildModelFromCursor(Cursor cursor){  
        Log.e("Model", ">>>[buildModelFromCursor]");
        // Any exception, including a null cursor failing on moveToNext, returns quietly and leaves
        // mAlarmInfo as it was, which is null for a fresh model, so callers must check it.
        try {
            if (cursor.moveToNext()) {                
                // The log argument itself calls moveToFirst, so the row read below is the cursor's
                // first row.
                Log.e("Model", ">>>[buildModelFromCursor].." + cursor.moveToFirst());
                Log.e("Model", ">>>" + cursor.toString());                
                // Positions 0, 1, 2, 3, 5 and 7 are _id, hour, minutes, daysofweek, enabled and
                // message in the ALARM_QUERY_COLUMNS order; reordering that array breaks these
                // reads.
                int id = cursor.getInt(0);
                int hour = cursor.getInt(1);
                int minute = cursor.getInt(2);
                int days = cursor.getInt(3);
                // Only the value 1 counts as enabled; any other number reads as false.
                boolean enable = cursor.getInt(5) == 1; 
                String message = cursor.getString(7);                
                Log.e("Model", ">>> hour = " + hour + " minutes = " + minute
                        + " dofw = " + days + " enable = " + enable);                
                mAlarmInfo = new Item(id, hour, minute, days, enable, message);
            }else{
                Log.e("Model", "[buildModelFromCursor], cursor query false..");
            }
        } catch (Exception e) {
            return;
        }finally{
            // The cursor is closed whether or not a row was read, so a caller must not reuse it
            // after this call.
            if(cursor!=null){
                cursor.close();
            }
        }
    }
    
    static final class DayOfWeek{
        public int mon;
        public int tue;
        public int wed;
        public int thu;
        public int fri;
        public int sat;
        public int sun;
        
        DayOfWeek(){}
        
        // bit 0 is monday, bit 6 is sunday
        DayOfWeek(int day){
            // The lowest bit is the last character of the binary string. Example: day 5 gives
            // "101", so mon=1, tue=0, wed=1, and the rest stay 0 because the string is only 3
            // long; bits above bit 6 are ignored.
            String binStr = Integer.toBinaryString(day);
            int sLen = binStr.length();
            mon = sLen >= 1 ? Integer.parseInt(String.valueOf(binStr.charAt(sLen-1))) : 0;
            tue = sLen >= 2 ? Integer.parseInt(String.valueOf(binStr.charAt(sLen-2))) : 0;
            wed = sLen >= 3 ? Integer.parseInt(String.valueOf(binStr.charAt(sLen-3))) : 0;
            thu = sLen >= 4 ? Integer.parseInt(String.valueOf(binStr.charAt(sLen-4))) : 0;
            fri = sLen >= 5 ? Integer.parseInt(String.valueOf(binStr.charAt(sLen-5))) : 0;
            sat = sLen >= 6 ? Integer.parseInt(String.valueOf(binStr.charAt(sLen-6))) : 0;
            sun = sLen >= 7 ? Integer.parseInt(String.valueOf(binStr.charAt(sLen-7))) : 0;
        }
        
        @Override
        public String toString(){
           // Prints the days Monday first with a dash for unset days, e.g. day 5 gives
           // "mon/-/wed/-/-/-/-" inside quotes.
           return new StringBuilder()
           .append("\"")
           .append(mon == 1? "mon" : "-").append("/")
           .append(tue == 1? "tue" : "-").append("/")
           .append(wed == 1? "wed" : "-").append("/")
           .append(thu == 1? "thu" : "-").append("/")
           .append(fri == 1? "fri" : "-").append("/")
           .append(sat == 1? "sat" : "-").append("/")
           .append(sun == 1? "sun" : "-")
           .append("\"")
           .toString();
        }
    }

    public static class Columns implements BaseColumns {
        /**
         * The content:// style URL for this table
         */
        public static final Uri CONTENT_URI = Uri
                .parse("content://com.android.deskclock/alarm");

         /* alarm database.*/
        static final String[] ALARM_QUERY_COLUMNS = new String[] {
                "_id", "hour", "minutes", "daysofweek", "alarmtime", "enabled",
                "vibrate", "message", "alert"};
    }
    
    /**
     * get cursor by id 
     */
    public static Cursor  getAlarmCursorById(ContentResolver resolver,int id) {
        // The selection inlines the id with SQLite's == operator; the result may be null when the
        // provider is unavailable, and buildModelFromCursor absorbs that in its catch.
        return resolver.query(BribetiaAlarmClockModel.Columns.CONTENT_URI, 
               BribetiaAlarmClockModel.Columns.ALARM_QUERY_COLUMNS,
              "_id==" + id, null, null);
    } 

}
