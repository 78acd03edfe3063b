/*
 * Checks the app's helpers for date text, relative time, ID and bank-card strings, pinyin and MD5
 * as plain JUnit, and file splitting under AppTestBase. The Enclosed runner runs each nested class
 * as its own test class, so the two groups can run under different runners.
 */
package com.garlalin.doctor;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import com.garlalin.doctor.tool.DateUtil;
import com.garlalin.doctor.tool.DateUtils;
import com.garlalin.doctor.tool.FileService;
import com.garlalin.doctor.tool.Md5Encrypt;
import com.garlalin.doctor.tool.PinyinUtils;
import com.garlalin.doctor.tool.StringUtils;

import org.junit.Test;
import org.junit.experimental.runners.Enclosed;
import org.junit.runner.RunWith;

import java.io.File;
import java.io.FileOutputStream;
import java.util.List;
import java.util.concurrent.Callable;

/** The utility rules the screens rest on: plain JUnit, and Robolectric where Android is needed. */
@RunWith(Enclosed.class)
public class ToolsTest {

	public static class Plain {

		@Test
		public void datesKeepSecondsAndMillisecondsApart() throws Exception {
			long seconds = 1700000000L;
			// The same instant goes in as milliseconds here and as seconds to stamp2CnYMD and
			// stamp2Time, so a unit mix-up shows as a different date.
			String ms = DateUtil.getCNYearMonthDayHMS(seconds * 1000L);
			assertEquals(ms.substring(0, 11), DateUtil.stamp2CnYMD(seconds));
			assertEquals(DateUtil.getYearMonthDay(seconds * 1000L) + ms.substring(11, 17),
					DateUtil.stamp2Time(String.valueOf(seconds)));
			// Text that is not a number gives an empty string instead of an exception.
			assertEquals("", DateUtil.stamp2Time("abc"));
			assertEquals("01:05", DateUtil.secToTime(65));
			// 3661 s is 1 h 1 min 1 s, so an hour field appears, while 65 s above stays in minutes
			// and seconds.
			assertEquals("01:01:01", DateUtil.secToTime(3661));
			// 61 seconds gives 2 minutes, so a started minute counts as a whole one.
			assertEquals("2分钟", DateUtil.seconds2EveryMinute(61));
			long now = System.currentTimeMillis();
			assertTrue(DateUtil.isYesterday(DateUtil.getYearMonthDay(now - 24 * 3600 * 1000L)));
			assertFalse(DateUtil.isYesterday(DateUtil.getYearMonthDay(now)));
			assertEquals(DateUtil.getYearMonthDay(now).substring(8, 10), DateUtil.getDayMonthYear(now).substring(0, 2));
			assertEquals("刚刚", DateUtils.getDateDiff(now + 60000));
			// 5 minutes and 1 second ago still reads as 5 minutes.
			assertEquals("5分钟前", DateUtils.getDateDiff(now - 5 * 60000 - 1000));
			assertEquals("3天前", DateUtils.getDateDiff(now - 3 * 24 * 3600000L - 1000));
			// A time far back gives the plain year-month-day date instead of a relative one.
			assertEquals(DateUtil.getYearMonthDay(seconds * 1000L), DateUtils.getDateDiff(seconds * 1000L));
		}

		@Test
		public void stringChecks() {
			assertTrue(StringUtils.isEmpty(null) && StringUtils.isEmpty(""));
			// Only null and the empty string count as empty: a blank or "[]" does not.
			assertFalse(StringUtils.isEmpty(" ") || StringUtils.isEmpty("[]"));
			assertTrue(StringUtils.isIdCard("11010519491231002X") && StringUtils.isIdCard("110105491231002"));
			// A wrong check digit fails, and so does month 13.
			assertFalse(StringUtils.isIdCard("110105194912310021") || StringUtils.isIdCard("110105194913310021"));
			// 19 digits become four groups of four and a last group of three.
			assertEquals("6222 0212 3456 7890 123", StringUtils.formBankCard("6222021234567890123"));
			assertEquals("6222021234567890123", StringUtils.removeSpaces("6222 0212 3456 7890 123"));
			assertEquals(2, StringUtils.countStr("1.rec.amr", '.'));
		}

		@Test
		public void pinyinSortKeysAndMd5() {
			assertEquals("zhongguoyinhang", PinyinUtils.getPingYin("中国银行"));
			assertEquals("zsyhABC1", PinyinUtils.getPinYinHeadChar("招商银行ABC1"));
			assertEquals("900150983cd24fb0d6963f7d28e17f72", Md5Encrypt.md5("abc"));
		}
	}

	public static class Files extends AppTestBase {

		@Test
		public void splitBySizeNamesPiecesInOrder() throws Exception {
			File src = new File(app().getCacheDir(), "rec.amr");
			FileOutputStream out = new FileOutputStream(src);
			// 2500 bytes cut at 1000 give pieces of 1000, 1000 and 500.
			out.write(new byte[2500]);
			out.close();
			final File dir = new File(app().getCacheDir(), "voice/7/");
			// A one-element array lets the anonymous callback, which can only capture final
			// locals, hand the list back.
			final List<?>[] names = new List<?>[1];
			FileService.splitBySize(src.getPath(), 1000, dir.getPath() + "/", new FileService.FileCut() {
				public void success(List<String> pieceNames) {
					names[0] = pieceNames;
				}

				public void error() {
				}
			});
			// splitBySize answers through the callback, so the test waits until success has stored
			// the list.
			waitFor(new Callable<Boolean>() {
				public Boolean call() {
					return names[0] != null;
				}
			});
			// Pieces are named with a 1-based index before the source name, listed in order.
			assertArrayEquals(new Object[] { "1.rec.amr", "2.rec.amr", "3.rec.amr" }, names[0].toArray());
			assertEquals(500, new File(dir, "3.rec.amr").length());
			assertEquals(1000, new File(dir, "1.rec.amr").length());
		}
	}
}
