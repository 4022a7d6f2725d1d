package com.example.probazadirectu;

import android.content.Context;
import android.widget.TextClock;

import java.util.Calendar;
import java.util.GregorianCalendar;
import java.util.Locale;
import java.util.TimeZone;

/**
 * Shows the Croatian day name on one line and the month name with the day number below it.
 */
public class HrTextClock extends TextClock {
    public HrTextClock(Context context){
        super(context);
        setLocaleDateFormat();
    }

    private void setLocaleDateFormat(){
        // The names are fixed when the view is built and are not updated when the day changes.
        Locale currentLocale = new Locale("hr");
        Calendar cal = GregorianCalendar.getInstance(TimeZone.getDefault(), currentLocale);
        String dayName = cal.getDisplayName(Calendar.DAY_OF_WEEK,Calendar.LONG,currentLocale);
        String monthName = cal.getDisplayName(Calendar.MONTH,Calendar.LONG,currentLocale);
        // The names are quoted so TextClock prints them literally and does not read their letters
        // as pattern characters.
        setFormat12Hour("'"+dayName+"'\n'"+monthName+"' dd");
        setFormat24Hour("'"+dayName+"'\n'"+monthName+"' dd");
    }
}
