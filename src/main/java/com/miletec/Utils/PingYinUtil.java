package com.miletec.Utils;

import net.sourceforge.pinyin4j.PinyinHelper;
import net.sourceforge.pinyin4j.format.HanyuPinyinCaseType;
import net.sourceforge.pinyin4j.format.HanyuPinyinOutputFormat;
import net.sourceforge.pinyin4j.format.HanyuPinyinToneType;
import net.sourceforge.pinyin4j.format.HanyuPinyinVCharType;
import net.sourceforge.pinyin4j.format.exception.BadHanyuPinyinOutputFormatCombination;

public class PingYinUtil {
	/**
	 * Turns each Chinese character into its lower-case pinyin without tones (the first reading of
	 * a character with several), for example "张三a" gives "zhangsana". Other characters are kept
	 * as they are.
	 */
	public static String getPingYin(String inputString) {
		// null gives an empty string instead of an exception.
		if (inputString == null) {
			return "";
		}
		HanyuPinyinOutputFormat format = new HanyuPinyinOutputFormat();
		format.setCaseType(HanyuPinyinCaseType.LOWERCASE);
		format.setToneType(HanyuPinyinToneType.WITHOUT_TONE);
		// WITH_V writes ü as v, for example 女 gives "nv".
		format.setVCharType(HanyuPinyinVCharType.WITH_V);
		StringBuilder output = new StringBuilder();
		for (char c : inputString.toCharArray()) {
			String[] temp = null;
			// Only the range U+4E00 to U+9FA5 is converted. Every other character, including
			// ideographs outside it, is appended unchanged.
			if (c >= '\u4e00' && c <= '\u9fa5') {
				try {
					temp = PinyinHelper.toHanyuPinyinStringArray(c, format);
				} catch (BadHanyuPinyinOutputFormatCombination e) {
					e.printStackTrace();
				}
			}
			if (temp != null && temp.length > 0) {
				output.append(temp[0]);
			} else {
				output.append(c);
			}
		}
		return output.toString();
	}
}
