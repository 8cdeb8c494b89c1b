package com.brirador.utils.format;

import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.TimeZone;

public class Dates {
	/**
	 * The current time as a FIX UTCTimestamp, yyyyMMdd-HH:mm:ss in UTC (as in SendingTime).
	 */
	public static String getFixUtcTimestamp() {
		SimpleDateFormat format = new SimpleDateFormat("yyyyMMdd-HH:mm:ss");
		format.setTimeZone(TimeZone.getTimeZone("UTC"));
		return format.format(new Date());
	}
}
