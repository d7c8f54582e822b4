/*
 * Small date helpers: shifting a Date by whole days and formatting today as year-month-day text.
 */
package com.valdelio.ebooksystem_spread_zhucijingjiang.utils;

import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.Date;
import java.util.Locale;

public class DateUtil {

    public static Date getDateWithOffsetDay(Date date, int offDay) {
        Calendar cal = Calendar.getInstance();
        cal.setTime(date);
        // Calendar is lenient by default, so overflow rolls into the next month: day 30 of a
        // 31-day month plus 3 gives day 2 of the following month, and negative offsets go back.
        cal.set(Calendar.DATE, cal.get(Calendar.DATE) + offDay);
        return cal.getTime();
    }

    public static String getYearMonthDay(){
		// Uses the default time zone; DeviceUtil compares this text to tell whether something was
		// already done today.
		SimpleDateFormat formatter = new SimpleDateFormat("yyyy-MM-dd", Locale.CHINA);
		return formatter.format(new Date());
	}
}
