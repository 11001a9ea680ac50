/*
 * Turns text into one row per character, holding that character's lower-case pinyin readings
 * without tones, or the character itself when it has no reading. Readings are in pinyin4j's order
 * with repeats removed, so the first entry is the main reading.
 */
package com.valmefen.gyoa.android;

import net.sourceforge.pinyin4j.PinyinHelper;
import net.sourceforge.pinyin4j.format.HanyuPinyinCaseType;
import net.sourceforge.pinyin4j.format.HanyuPinyinOutputFormat;
import net.sourceforge.pinyin4j.format.HanyuPinyinToneType;
import net.sourceforge.pinyin4j.format.HanyuPinyinVCharType;

import java.util.LinkedHashSet;

/**
 * Every reading of each character of a text, in lower case with no tones.
 */
public class PinyingUtil {
	/**
	 * One row a character: its distinct readings, or the character itself where it has none.
	 * Null for an empty text.
	 */
	public static String[][] stringToPinyinArray(String text) {
		if (text == null || text.length() == 0) {
			return null;
		}
		// One format serves every character: lower case, tones dropped, and ü written as v.
		HanyuPinyinOutputFormat format = new HanyuPinyinOutputFormat();
		format.setCaseType(HanyuPinyinCaseType.LOWERCASE);
		format.setToneType(HanyuPinyinToneType.WITHOUT_TONE);
		format.setVCharType(HanyuPinyinVCharType.WITH_V);
		String[][] rows = new String[text.length()][];
		for (int i = 0; i < text.length(); i++) {
			char c = text.charAt(i);
			String[] readings = null;
			try {
				// pinyin4j returns null for a character with no Chinese reading, and it throws on
				// a format it can't produce. Both cases fall through to the check below with
				// readings still null or empty.
				readings = PinyinHelper.toHanyuPinyinStringArray(c, format);
			} catch (Exception e) {
				e.printStackTrace();
			}
			if (readings == null || readings.length == 0) {
				// The character stands as its own reading, lower-cased, so "A" gives the row
				// {"a"}, and a digit stays as it is.
				rows[i] = new String[] { String.valueOf(c).toLowerCase() };
			} else {
				// Dropping tones can make two readings equal, so zhong1 and zhong4 both become
				// "zhong". The LinkedHashSet keeps one copy of each while keeping pinyin4j's
				// order.
				rows[i] = new LinkedHashSet<String>(java.util.Arrays.asList(readings)).toArray(new String[0]);
			}
		}
		return rows;
	}
}
