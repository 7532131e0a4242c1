/*
 * Wraps android.util.Log so that each call is forwarded only when a global switch is on and a
 * static level threshold admits that severity.
 */
package com.alvoza.helper.utils.filelogger;

import android.util.Log;

public class LogUtils
{
	/**
	 * This is off by default, so nothing reaches Logcat until setIsLogged(true) is called.
	 */
	private static boolean	isLogged	= false;
	/**
	 * Each method needs LOG_PRINT to be above its own rank; at 4, d, i, w and e pass while v
	 * (which needs above 4) is dropped.
	 */
	private static int		LOG_PRINT	= 4;	// 0:none, 1:e, 2:w, 3:i, 4:d, 5:v

	public static void d(String tag, String msg)
	{
		if (isLogged && LOG_PRINT > 3)
		{
			Log.d(tag, msg);
		}
	}

	public static void e(String tag, String msg)
	{
		if (isLogged && LOG_PRINT > 0)
		{
			Log.e(tag, msg);
		}
	}

	public static void i(String tag, String msg)
	{
		if (isLogged && LOG_PRINT > 2)
		{
			Log.i(tag, msg);
		}
	}

	public static void v(String tag, String msg)
	{
		if (isLogged && LOG_PRINT > 4)
		{
			Log.v(tag, msg);
		}
	}

	public static void w(String tag, String msg)
	{
		if (isLogged && LOG_PRINT > 1)
		{
			Log.w(tag, msg);
		}
	}

	public static void d(String tag, String msg, Throwable tr)
	{
		if (isLogged && LOG_PRINT > 3)
		{
			Log.d(tag, msg, tr);
		}
	}

	public static void e(String tag, String msg, Throwable tr)
	{
		if (isLogged && LOG_PRINT > 0)
		{
			Log.e(tag, msg, tr);
		}
	}

	public static void i(String tag, String msg, Throwable tr)
	{
		if (isLogged && LOG_PRINT > 2)
		{
			Log.i(tag, msg, tr);
		}
	}

	public static void v(String tag, String msg, Throwable tr)
	{
		if (isLogged && LOG_PRINT > 4)
		{
			Log.v(tag, msg, tr);
		}
	}

	public static void w(String tag, String msg, Throwable tr)
	{
		if (isLogged && LOG_PRINT > 1)
		{
			Log.w(tag, msg, tr);
		}
	}

	/**
	 * Flips the switch for every method at once; the level threshold stays fixed.
	 */
	public static void setIsLogged(boolean isLogged)
	{
		LogUtils.isLogged = isLogged;
	}
}
