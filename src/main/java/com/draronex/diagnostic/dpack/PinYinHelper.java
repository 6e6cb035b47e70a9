/*
 * Thin static wrappers over the Pinyin library, plus a helper that reduces text to the uppercase
 * first letter of each pinyin piece.
 */
package com.draronex.diagnostic.dpack;

import android.text.TextUtils;

import com.github.promeg.pinyinhelper.Pinyin;

public class PinYinHelper {

    public static String toPinyin(char input) {
        return Pinyin.toPinyin(input);
    }

    public static String toPinyin(String input,String tone) {
        return Pinyin.toPinyin(input,tone);
    }

    public static String toPinyinFirstLetter(String input) {
        String result = toPinyin(input,"\\|");
        if (TextUtils.isEmpty(result))
            return result;

        // Text is joined with backslash-bar and split on the bar alone, so each piece still begins
        // with its syllable; two syllables give two initials.
        String[] result_Array = result.split("\\|");
        String initials = "";
        for (String str : result_Array) {
            initials += str.substring(0, 1).toUpperCase();
        }
        return initials;
    }

}
