/*
 * Shared constants: the millisecond lengths of a day, an hour and a minute derived through
 * TimeUnit (86400000, 3600000 and 60000), and the default server type.
 */
package com.belriza.simplesearchlauncher.utils;

import java.util.concurrent.TimeUnit;

public final class Constants {
	public static final long MILLIS_IN_DAY = TimeUnit.MILLISECONDS.convert(1, TimeUnit.DAYS);
	public static final long MILLIS_IN_HOUR = TimeUnit.MILLISECONDS.convert(1, TimeUnit.HOURS);
	public static final long MILLIS_IN_MINUTE = TimeUnit.MILLISECONDS.convert(1, TimeUnit.MINUTES);
	
	public enum ServerType {
	    PROD, STAGING
	}

    public static final ServerType DEFAULT_SEARCH_SERVER = ServerType.PROD;
}
