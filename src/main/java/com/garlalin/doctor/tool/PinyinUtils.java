package com.garlalin.doctor.tool;

import net.sourceforge.pinyin4j.PinyinHelper;
import net.sourceforge.pinyin4j.format.HanyuPinyinCaseType;
import net.sourceforge.pinyin4j.format.HanyuPinyinOutputFormat;
import net.sourceforge.pinyin4j.format.HanyuPinyinToneType;
import net.sourceforge.pinyin4j.format.HanyuPinyinVCharType;
import net.sourceforge.pinyin4j.format.exception.BadHanyuPinyinOutputFormatCombination;

/**
 * Pinyin of Chinese text through pinyin4j, whose phrase dictionary gives the reading in context
 * (银行 is "yinhang"). Other characters are kept.
 */
public class PinyinUtils {

	private static HanyuPinyinOutputFormat format() {
		HanyuPinyinOutputFormat format = new HanyuPinyinOutputFormat();
		format.setCaseType(HanyuPinyinCaseType.LOWERCASE);
		format.setToneType(HanyuPinyinToneType.WITHOUT_TONE);
		format.setVCharType(HanyuPinyinVCharType.WITH_V);
		return format;
	}

	private static String toPinyin(String text, String separator) {
		try {
			return PinyinHelper.toHanYuPinyinString(text, format(), separator, true);
		} catch (BadHanyuPinyinOutputFormatCombination e) {
			return text;
		}
	}

	private static boolean isChinese(char c) {
		return c >= '\u4e00' && c <= '\u9fa5';
	}

	/**
	 * Full pinyin without tones or separators: "中国银行" gives "zhongguoyinhang".
	 */
	public static String getPingYin(String text) {
		if (text == null) {
			return null;
		}
		return toPinyin(text, "");
	}

	/**
	 * The first letter of each syllable: "中国银行" gives "zgyh"; other characters are kept.
	 */
	public static String getPinYinHeadChar(String text) {
		if (text == null) {
			return null;
		}
		StringBuilder sb = new StringBuilder();
		int i = 0;
		while (i < text.length()) {
			int end = i;
			while (end < text.length() && isChinese(text.charAt(end))) {
				end++;
			}
			if (end == i) {
				sb.append(text.charAt(i));
				i++;
				continue;
			}
			// A run of Chinese characters is read as a whole, so phrases get their reading.
			for (String syllable : toPinyin(text.substring(i, end), " ").split(" ")) {
				if (syllable.length() > 0) {
					sb.append(syllable.charAt(0));
				}
			}
			i = end;
		}
		return sb.toString();
	}
}
