package com.garlalin.doctor.tool;

import android.content.Context;

import com.garlalin.doctor.easeui.EaseCommonUtils;
import com.hyphenate.chat.EMMessage;

/**
 * Names kept for their callers: the network check is SystemUtil's and the message summary is
 * EaseCommonUtils'.
 */
public class CommonUtils {

	public static boolean isNetWorkConnected(Context context) {
		return SystemUtil.isNetWorkConnected(context);
	}

	/**
	 * One-line summary of a message for a conversation row.
	 */
	public static String getMessageDigest(EMMessage message, Context context) {
		return EaseCommonUtils.getMessageDigest(message, context);
	}
}
