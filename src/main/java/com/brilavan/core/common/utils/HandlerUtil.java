/*
 * Gives the Handler on the main looper, through which the loaders post their results.
 */
package com.brilavan.core.common.utils;

import android.os.Handler;
import android.os.Looper;

public class HandlerUtil {

	public static Handler getHandler() {
		return new Handler(Looper.getMainLooper());
	}
}
