package com.example.probazadirectu;

import android.content.Context;
import android.text.Editable;
import android.text.TextWatcher;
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
        // Each new text, as at midnight, sets the names again for the day it is now.
        addTextChangedListener(new TextWatcher() {
            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {
            }

            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {
            }

            @Override
            public void afterTextChanged(Editable s) {
                setLocaleDateFormat();
            }
        });
    }

    private void setLocaleDateFormat(){
        // The names are those of the day it is when this runs.
        Locale currentLocale = new Locale("hr");
        Calendar cal = GregorianCalendar.getInstance(TimeZone.getDefault(), currentLocale);
        String dayName = cal.getDisplayName(Calendar.DAY_OF_WEEK,Calendar.LONG,currentLocale);
        String monthName = cal.getDisplayName(Calendar.MONTH,Calendar.LONG,currentLocale);
        // The names are quoted so TextClock prints them literally and does not read their letters
        // as pattern characters.
        String format = "'"+dayName+"'\n'"+monthName+"' dd";
        // Setting the same format again would set the text again and call this without end.
        if (format.equals(getFormat12Hour())) return;
        setFormat12Hour(format);
        setFormat24Hour(format);
    }
}
