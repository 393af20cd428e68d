/*
 * Turns dates into display text relative to now and converts to and from the yyyy-MM-dd HH:mm:ss
 * form. formatRelativeTime picks a label by elapsed time and by local boundaries: start of the
 * year, today, yesterday and the day before.
 */
package com.dalvinor.momentslibrary.utils;

import android.content.Context;

import com.dalvinor.momentslibrary.R;

import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.Date;

public class DateUtil {
	/**
	 * SimpleDateFormat keeps mutable state, so these shared instances are used by one thread at a
	 * time: the methods that use them hold the class's lock (the feed's replies and its store's
	 * thread parse and format at once).
	 */
	private static final SimpleDateFormat DATE_FORMAT = new SimpleDateFormat("yyyy-MM-dd");
	private static final SimpleDateFormat TIME_FORMAT = new SimpleDateFormat("HH:mm");
	private static final SimpleDateFormat DATE_TIME_FORMAT = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss");

	/**
	 * 格式化显示时间
	 */
	public static synchronized String formatRelativeTime(Context context, Date dt) {
		String str = "";
		if (dt == null) {
			return str;
		}
		
		try {
			long millisInDay = 60 * 60 * 1000 * 24;
			Date dtNow = new Date();
	        SimpleDateFormat sdfYear = new SimpleDateFormat("yyyy");
	        SimpleDateFormat sdfDay = new SimpleDateFormat("yyyy-MM-dd");
	        // Formatting now with a coarser pattern and parsing it back truncates to local
	        // midnight of 1 January and of today.
	        Date dtYearBegin = new Date(sdfYear.parse(sdfYear.format(dtNow)).getTime());
			Date dtDayBegin=new Date(sdfDay.parse(sdfDay.format(dtNow)).getTime());
			// Yesterday and the day before are found by stepping back whole 24-hour spans from
			// today's midnight.
			Date dtYesBegin= new Date(dtDayBegin.getTime() - millisInDay);
			Date dtBfYesBegin = new Date(dtDayBegin.getTime() - millisInDay - millisInDay);
			
			if (dt == null) {
				return str;
			}
			SimpleDateFormat sdf;
			double timespan;
			long millis = dtNow.getTime() - dt.getTime();
		    // Dates later than now print as month-day and time.
		    if (millis < 0) {
		        sdf = new SimpleDateFormat("MM-dd HH:mm");
		        str = sdf.format(dt);
		    } else if (dt.before(dtYearBegin) || millis < 0) {
		        sdf = new SimpleDateFormat("yyyy-MM-dd HH:mm");
		        str = sdf.format(dt);
		    } else if (millis < 60 * 1000) { // one minute
		    	str = context.getString(R.string.justnow);
		    } else if (millis < 60 * 60 * 1000) { // one hour
		    	// Long division already drops the remainder, so ceil changes nothing: 150,000 ms
		    	// gives 2.
		    	timespan = millis / (60 * 1000);
		    	str = (int) Math.ceil(timespan) + context.getString(R.string.minute_later);
		    } else if (millis < millisInDay && dt.after(dtDayBegin)) { // one day
		    	timespan = millis / (60 * 60 *1000);
		    	str = (int) Math.ceil(timespan) + context.getString(R.string.hour_later);
		    } else if(dt.after(dtDayBegin)){
		    	sdf = TIME_FORMAT;
		    	str = sdf.format(dt);
		    }else if(dt.after(dtBfYesBegin) && dt.before(dtYesBegin)){
		    	sdf = new SimpleDateFormat("HH:mm");
		    	str = context.getString(R.string.beforeYesterday)+" "+sdf.format(dt);
		    }else if(dt.after(dtYesBegin) && dt.before(dtDayBegin)){
		    	sdf = new SimpleDateFormat("HH:mm");
		    	str = context.getString(R.string.yesterday)+" "+sdf.format(dt);
		    } else {
		    	sdf = new SimpleDateFormat("MM-dd HH:mm");
		    	str = sdf.format(dt);
		    }
		    
		} catch (Exception ex) {
			ex.printStackTrace();
		}
		return str;
	}

	public static synchronized String formatDateTime(Date date) {
		return DATE_TIME_FORMAT.format(date);
	}

	/**
	 * Returns null for text not matching the pattern.
	 */
	public static synchronized Date parseDateTime(String date) {
		try {
			return DATE_TIME_FORMAT.parse(date);
		} catch (ParseException e) {
			e.printStackTrace();
			return null;
		}
	}
}
