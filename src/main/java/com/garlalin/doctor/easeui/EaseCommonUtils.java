package com.garlalin.doctor.easeui;

import android.content.Context;

import com.hyphenate.chat.EMMessage;
import com.hyphenate.chat.EMMessageBody;
import com.hyphenate.chat.EMTextMessageBody;
import com.garlalin.doctor.bean.EaseUser;
import com.garlalin.doctor.tool.PinyinUtils;

/**
 * Message summaries and contact initials for the chat lists.
 */
public class EaseCommonUtils {

	/**
	 * One-line preview of a message: the text itself, or a label for media.
	 */
	public static String getMessageDigest(EMMessage message, Context context) {
		if (message == null) {
			return "";
		}
		switch (message.getType()) {
			case TXT:
				EMMessageBody body = message.getBody();
				if (body instanceof EMTextMessageBody) {
					String text = ((EMTextMessageBody) body).getMessage();
					return text == null ? "" : text;
				}
				return "";
			case IMAGE:
				return "[图片]";
			case VOICE:
				return "[语音]";
			case VIDEO:
				return "[视频]";
			case LOCATION:
				return "[位置]";
			case FILE:
				return "[文件]";
			default:
				return "";
		}
	}

	/**
	 * Sets the upper-case first letter of the nick (else the user name); Chinese names give the
	 * first letter of their pinyin, anything outside A-Z gives "#".
	 */
	public static void setUserInitialLetter(EaseUser user) {
		final String defaultLetter = "#";
		String name = user.getNick();
		if (name == null || name.trim().length() == 0) {
			name = user.getUsername();
		}
		String letter = defaultLetter;
		if (name != null && name.trim().length() > 0) {
			String head = PinyinUtils.getPinYinHeadChar(name.trim());
			if (head != null && head.length() > 0) {
				char c = Character.toUpperCase(head.charAt(0));
				if (c >= 'A' && c <= 'Z') {
					letter = String.valueOf(c);
				}
			}
		}
		user.setInitialLetter(letter);
	}
}
