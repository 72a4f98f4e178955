/*
 * Turns Chinese text into pinyin tokens through HanziToPinyin and uses those tokens to build
 * comma-separated search index strings and to highlight keyword matches in Android Spannable text.
 * getPinYin splits a string into tokens: one per Chinese character, plus runs of other characters
 * that are split at spaces and wherever letters meet digits. The index and full-pinyin builders
 * then expand those tokens into every combination of readings. The title highlight path runs
 * doTitleHighlight, then getFullPinyin, then setTitleHighlight, which calls getHighlightPosition
 * (and getPinyinPosition for non-Chinese keywords) in a loop and styles through setColorToString;
 * a four-int array carries the search position, match start, length and match kind between these
 * calls. The highlight methods cast their text to Spannable, so callers must pass a Spannable.
 */
package com.welrerio.richmessage.ui.highlight;

import android.content.Context;
import android.content.res.Resources;
import android.graphics.Typeface;
import android.text.Spannable;
import android.text.SpannableStringBuilder;
import android.text.style.BackgroundColorSpan;
import android.text.style.CharacterStyle;
import android.text.style.ForegroundColorSpan;
import android.text.style.StyleSpan;

import com.welrerio.qsc.utils.pinyin.HanziToPinyin;
import com.welrerio.richmessage.R;
import com.welrerio.richmessage.util.ThemeManager;

import java.util.ArrayList;
import java.util.LinkedList;
import java.util.List;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

public class PinYinUtil {
    public static final String KEY_KEYWORDS = "key_keywords";

    /**
     * Color resource used whenever the theme reports 0 for the highlight color.
     */
    public static final int DEFAULT_DISPLAY_COLOR = R.color.color_searchresult_highlight_blue;

    /**
     * True only for the basic CJK Unified Ideographs block; extension blocks and CJK punctuation
     * count as non-Chinese, so they fall into the symbol and run handling elsewhere.
     */
    public static boolean isChinese(char  c) {
        Character.UnicodeBlock ub = Character.UnicodeBlock.of(c);
        return ub == Character.UnicodeBlock.CJK_UNIFIED_IDEOGRAPHS;
    }
    public static List<String> getPinYin(char ch){
        return toPinYin(ch);
    }
    /**
     * Tokenizes hz left to right: each Chinese character yields its readings, a space ends the
     * current run, and a switch between letter and digit splits it; any other character, symbols
     * included, extends the current run. For example "ab12 cd" gives ["ab","12","cd"], while "a-b"
     * stays one token.
     */
    public static List<String> getPinYin(String hz){
        LinkedList<String> ret =new LinkedList<String>();
        int start=-1;
        String pinyinStr = "" ;
        // Counts polyphonic characters across the whole string; from the third one on, only the
        // first reading is kept, which limits the combinations built later to at most four.
        int conflictCount = 0;
        int i=0;
        for(;i<hz.length();){
            char ch=hz.charAt(i);
            if(isChinese(ch)){
                // A Chinese character closes any open run, so the run is emitted before the
                // character's readings.
                if(start!=-1){
                    String temp = hz.substring(start,i);
                    if(temp.length() > 0) {
                        ret.add(temp);
                    }
                    start=-1;
                }
                List<String> py = getPinYin(ch);
                if(py != null) {
                    pinyinStr ="";
                    if(1 < py.size()){
                        conflictCount++;
                    }
                    if( 2 < conflictCount ) {
                        //too many polyphones, keep only the first reading
                        pinyinStr = py.get(0);
                    } else if ( 1 < py.size()) {
                        // Two readings are stored in one token as "second,first"; the index
                        // builders split the token on the comma to get the alternatives.
                        pinyinStr += py.get(1);
                        pinyinStr += ",";
                        pinyinStr += py.get(0);
                    } else {
                        pinyinStr = py.get(0);
                    }

                    if(pinyinStr.length() > 0) {
                        ret.add(pinyinStr);
                    }
                }
                i++;
            }else if(Character.isSpaceChar(ch)){

                if(start!=-1){
                    String temp = hz.substring(start,i);
                    if(temp.length() > 0) {
                        ret.add(temp);
                    }
                    start=-1;
                }
                i++;

            }else if( (i > 0) && (Character.isDigit(ch) && isEnglishLetter(hz.charAt(i-1)) || isEnglishLetter(ch) && Character.isDigit(hz.charAt(i-1))) && start!=-1){

                //split where letters and digits meet
                if(start!=-1){
                    // This branch only fires while a run is open, and it does not advance i: after
                    // the run is closed, the next pass reaches the final branch and opens a new
                    // run at the same character.
                    String temp = hz.substring(start,i);
                    if(temp.length() > 0) {
                        ret.add(temp);
                    }
                    start=-1;
                }
            }
            else{
                if(start==-1){
                    start=i;
                }
                i++;
            }

        }
        // Emits the run that is still open at the end of the string.
        if(start!=-1){
            String temp = hz.substring(start,i);
            if(temp.length() > 0) {
                ret.add(temp);
            }
        }
        return ret;

    }

    /**
     * get the all possible pinyin content of a string and join the result with comma.
     */
    public static String getIndexPinyinContent(String source) {
        // Tokens are processed from last to first, and each reading is prepended to every suffix
        // built so far; each new suffix, in both full and first-letter form, is written out at
        // once. The result therefore lists every suffix combination and ends with a comma: for
        // ["ab","cd"] it returns "cd,c,abcd,ac,".
        List<String> pinyinList = getPinYin(source);
        StringBuilder sb = new StringBuilder();

        LinkedList<String> fullPinyin = new LinkedList<String>();
        LinkedList<String> fullPinyinSwap = new LinkedList<String>();

        LinkedList<String> firstChar = new LinkedList<String>();
        LinkedList<String> firstCharSwap = new LinkedList<String>();

        fullPinyin.add("");
        firstChar.add("");
        for (int i = pinyinList.size() - 1; i >= 0; i--) {
            String pinyinStr = pinyinList.get(i);
            String pinyinTemp[] = pinyinStr.split(",");

            //get full pinyin of each chinese character
            for (int n = 0; n < fullPinyin.size(); n++) {
                for (int m = 0; m < pinyinTemp.length; m++) {
                    String temp = pinyinTemp[m] + fullPinyin.get(n);
                    fullPinyinSwap.add(temp);
                    sb.append(temp);
                    sb.append(',');
                }
            }
            fullPinyin.clear();
            fullPinyin = fullPinyinSwap;
            fullPinyinSwap = new LinkedList<String>();

            //get first pinyin character of each chinese character
            for (int n = 0; n < firstChar.size(); n++) {
                for (int m = 0; m < pinyinTemp.length; m++) {
                    // Guards charAt(0), because split can yield empty pieces for a token that
                    // contains a leading or doubled comma.
                    if (0 != pinyinTemp[m].length()) {
                        String temp = pinyinTemp[m].charAt(0) + firstChar.get(n);
                        firstCharSwap.add(temp);
                        sb.append(temp);
                        sb.append(',');
                    }
                }
            }
            firstChar.clear();
            firstChar = firstCharSwap;
            firstCharSwap = new LinkedList<String>();
        }
        return sb.toString();
    }

    /**
     * Builds every combination of readings as one comma-terminated string per combination, again
     * working from the last token backward. ["ab","cd"] yields ["ab,cd,"], and a token "x,y" among
     * them doubles the list. A source with no tokens returns a single empty string.
     */
    public static List<String> getFullPinyin(String source) {
        List<String> pinyinList = getPinYin(source);

        LinkedList<String> fullPinyin = new LinkedList<String>();
        LinkedList<String> fullPinyinSwap = new LinkedList<String>();

        fullPinyin.add("");
        for (int i = pinyinList.size() - 1; i >= 0; i--) {
            String pinyinStr = pinyinList.get(i);
            String[] pinyinTemp = pinyinStr.split(",");

            //get full pinyin of each chinese character
            for (int n = 0; n < fullPinyin.size(); n++) {
                for (int m = 0; m < pinyinTemp.length; m++) {
                    String temp = pinyinTemp[m] + "," + fullPinyin.get(n);
                    fullPinyinSwap.add(temp);
                }
            }
            fullPinyin.clear();
            fullPinyin = fullPinyinSwap;
            fullPinyinSwap = new LinkedList<String>();
        }
        return fullPinyin;
    }

    //convert a Chinese character to its pinyin readings, or null if it has none
    public static List<String> toPinYin(char ch){
        HanziToPinyin.Token token = null;
        LinkedList<String> pinyinList = new LinkedList<String>();
        boolean isExist = false;
        token = HanziToPinyin.getInstance().getToken(ch);
        for ( int j = 0; j < token.target.length; j ++){
            if( token.target[j] != null ){
                isExist = true;
                pinyinList.add(token.target[j]);
            }
        }

        if (!isExist) {
            pinyinList = null;
        }

        return pinyinList;
    }
    private static boolean isEnglishLetter(char ch) {
        return (ch >= 'a' && ch <= 'z') || (ch >= 'A' && ch <= 'Z');
    }

    public static boolean isEnglishLetterOrDigit(char ch) {
        return (ch >= 'a' && ch <= 'z') || (ch >= 'A' && ch <= 'Z') || (ch >= '0' && ch <= '9');
    }

    //check whether the character at pos is the begin of a word
    private static boolean isEnglishLetterDigitChg(String sb, int pos) {
        // True when pos is past 0 and the characters at pos and pos-1 are not both digits and not
        // both ASCII letters. In "ab1 c", positions 2, 3 and 4 qualify but position 1 does not.
        return ( pos > 0 && (!(Character.isDigit(sb.charAt(pos)) &&  Character.isDigit(sb.charAt(pos-1)))) && (!( isEnglishLetter(sb.charAt(pos)) && isEnglishLetter(sb.charAt(pos-1)) )) );
    }

    /**
     * Marks every literal, case-insensitive occurrence of each keyword with a yellow background
     * span and reports whether any occurrence was found; unlike the other highlight methods, it
     * ignores word starts.
     */
    public static boolean doHighlight(SpannableStringBuilder span, ArrayList<String> keywords) {
        boolean hasKeyword = false;
        for (String keyword : keywords) {
            Pattern p = null;
            // The keyword is matched as literal text, ignoring case.
            p = Pattern.compile(Pattern.quote(keyword), Pattern.CASE_INSENSITIVE);
            Matcher m = p.matcher(span);
            while (m.find()) {
                hasKeyword = true;
                CharacterStyle backgroundStyle = new BackgroundColorSpan(0xffffff00);
                span.setSpan(backgroundStyle, m.start(), m.end(),
                        Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
            }
        }
        return hasKeyword;
    }

    /**
     * Searches the lowercased text, so matching ignores case, and colors and bolds only
     * occurrences that start at index 0 or at a word start as defined by isEnglishLetterDigitChg.
     * With "Abc abc" and keyword "bc" nothing is marked, while keyword "abc" marks both words.
     */
    public static void doHighlight(CharSequence s, List<String> keywords, Context context) {
        String temp = s.toString();
        temp = temp.toLowerCase();
        if( !temp.isEmpty() ) {
            int pos;
            int hightLightColor = ThemeManager.getInstance().getThemeColor("search_result_highlight");
            // A theme color of 0 is treated as unset and is replaced by the resource color.
            if( 0 == hightLightColor){
                hightLightColor = context.getResources().getColor(DEFAULT_DISPLAY_COLOR);
            }
            for (String keyword : keywords) {
                //get all the keyword position, and set it into result
                pos = temp.indexOf(keyword.toLowerCase());
                while ( pos >= 0 ) {
                    // make sure this is a new word begin
                    if( 0 == pos || isEnglishLetterDigitChg(temp, pos) ) {
                        Spannable str = (Spannable) s;
                        str.setSpan(new ForegroundColorSpan(hightLightColor), pos, pos + keyword.length(), Spannable.SPAN_EXCLUSIVE_INCLUSIVE );
                        str.setSpan(new StyleSpan(Typeface.BOLD), pos, pos + keyword.length(), Spannable.SPAN_EXCLUSIVE_INCLUSIVE );
                    }
                    // Resumes after the current occurrence, so occurrences that overlap it are not
                    // visited.
                    pos = temp.indexOf(keyword.toLowerCase(), pos + keyword.length());
                }
            }
        }
    }

    /**
     * Replaces every character that is not an ASCII letter, digit or Chinese character with
     * exactly one space, so positions in the tokenized text line up with the original. Each
     * reading combination from getFullPinyin is then split into a token list and highlighted
     * separately, which may apply the same spans more than once.
     */
    public static void doTitleHighlight(CharSequence s, List<String> keywords, Context context) {
        String temp = s.toString();
        temp = temp.toLowerCase();
        if( temp.isEmpty()){
            return;
        }
        List<String> list = null;
        //replace symbols with spaces
        StringBuilder sb = new StringBuilder();
        for ( int i = 0; i < temp.length(); i ++){
            if(PinYinUtil.isEnglishLetterOrDigit(temp.charAt(i)) || PinYinUtil.isChinese(temp.charAt(i))){
                sb.append(temp.charAt(i));
            }else{
                sb.append(" ");
            }
        }
        list = getFullPinyin(sb.toString());

        LinkedList<String> listTemp = new LinkedList<String>();
        Resources resources = context.getResources();
        for (int i = 0; i < list.size(); i++)
        {
            String pinyin = list.get(i);
            String[] pinyinArray = pinyin.split(",");
            listTemp.clear();
            for( int k = 0; k < pinyinArray.length; k++) {
                // Dropping empty pieces matters because getPinyinPosition reads charAt(0) of every
                // token; a title with no tokens yields one empty combination and therefore an
                // empty list.
                if(null != pinyinArray[k] && 0 != pinyinArray[k].length() ) {
                    listTemp.add(pinyinArray[k]);
                }
            }
            setTitleHighlight(s, listTemp, keywords, resources);
        }
    }

    /**
     * For each keyword, restarts at pos[0] = 0 and keeps calling getHighlightPosition until it
     * returns -1, styling each match it finds. Matches starting on a letter or digit go through
     * setColorToString, which picks the exact range by match kind. Other starts get pos[2]
     * characters styled directly, where pos[2] counts matched tokens and each Chinese character is
     * one token.
     */
    private static void setTitleHighlight(CharSequence s, List<String> list, List<String> keywords, Resources resources) {
        String temp = s.toString();

        temp = temp.toLowerCase();

        int []pos = new int[4];
        int hightLightColor = ThemeManager.getInstance().getThemeColor("search_result_highlight");
        if( 0 == hightLightColor){
            hightLightColor = resources.getColor(DEFAULT_DISPLAY_COLOR);
        }
        for (String keyword : keywords)
        {
            for( int i = 0; i < 4; i++){
                pos[i] = 0;
            }
            //get all the keyword position, and set it into result
            //pos[0]  it keywords index in pinyin
            //pos[1]  the keyword in the title
            //pos[2]  the length of keyword in the title
            //pos[3]  keyword match way. 1.first characters of words  2.prefix of one word  3.across several words

            int flag = getHighlightPosition( list, keyword, temp, pos );

            //a match not starting at a Chinese character covers the keyword length
            if( 0 <= flag){
                if( !PinYinUtil.isChinese(temp.charAt(pos[1])) )  {
                    pos[2] = keyword.length();
                }
            }
            while ( 0 <= flag ) {
                if( PinYinUtil.isEnglishLetterOrDigit(temp.charAt(pos[1])) ){
                    setColorToString( s, pos, keyword, hightLightColor );
                }else{
                    Spannable str = (Spannable) s;
                    str.setSpan(new ForegroundColorSpan(hightLightColor), pos[1], pos[1] + pos[2], Spannable.SPAN_EXCLUSIVE_INCLUSIVE );
                    str.setSpan(new StyleSpan(Typeface.BOLD), pos[1], pos[1] + pos[2], Spannable.SPAN_EXCLUSIVE_INCLUSIVE );

                }

                //update the value for searching next
                if (PinYinUtil.isChinese(keyword.trim().charAt(0))) {
                    // Chinese keywords advance pos[0] as a character index past the match; pinyin
                    // keywords advance it as a token index to the token after the match start, so
                    // a later match may overlap this one.
                    pos[0] = pos[1] + pos[2];
                } else {
                    pos[0]++;
                }
                flag = getHighlightPosition( list, keyword, temp, pos );
                //a match not starting at a Chinese character covers the keyword length
                if( 0 <= flag){
                    if( !PinYinUtil.isChinese(temp.charAt(pos[1])) )  {
                        pos[2] = keyword.length();
                    }
                }
            }
        }
    }

    /**
     * Returns the title index of the next match, or -1, and expects the keyword to contain a
     * non-space character. A keyword whose first non-space character is Chinese is found by
     * indexOf from character index pos[0]. Any other keyword is matched against the token list by
     * getPinyinPosition, and the token index it leaves in pos[0] is then mapped to a character
     * index by walking the title with the same tokenization rules.
     */
    private static int getHighlightPosition( List<String> list, String keyword, String title, int pos[] ){
        int posStep = 0;
        int posReal = 0;
        boolean flag = false;

        int result = -1;

        //the keyword is chinese
        if(PinYinUtil.isChinese(keyword.trim().charAt(0)) ) {
            pos[1] = title.indexOf( keyword, pos[0] );
            pos[2] = keyword.length();
            if( pos[1] >= 0){
                result = pos[1];
            }
        } else{
            int start = getPinyinPosition(list, keyword, pos);
            if( 0 <= start ) {
                // Each Chinese character counts as one token; a letter or digit run counts as one
                // token and ends at a letter/digit switch, after which symbols are skipped. For
                // "ab12 中" and pos[0] = 2, the walk passes "ab" and "12", skips the space and
                // stops at index 5.
                while (posStep < pos[0]) {
                    if (PinYinUtil.isChinese(title.charAt(posReal))) {
                        posStep++;
                        flag = false;
                    } else {
                        while (PinYinUtil.isEnglishLetterOrDigit(title.charAt(posReal))) {
                            flag = true;
                            posReal++;
                            if (PinYinUtil.isEnglishLetterDigitChg(title, posReal)) {
                                break;
                            }
                        }

                        if (flag) {
                            posStep++;
                        }
                        //skip symbol
                        while (!PinYinUtil.isChinese(title.charAt(posReal))
                                && !PinYinUtil.isEnglishLetterOrDigit(title.charAt(posReal))) {
                            posReal++;
                            flag = false;
                        }
                        continue;
                    }
                    posReal++;
                }
                //skip leading symbols
                if (!PinYinUtil.isChinese(title.charAt(posReal)) && !PinYinUtil.isEnglishLetterOrDigit(title.charAt(posReal))) {
                    while (!PinYinUtil.isChinese(title.charAt(posReal))
                            && !PinYinUtil.isEnglishLetterOrDigit(title.charAt(posReal))
                            && posReal < title.length()) {
                        posReal++;
                    }
                }

                pos[1] = posReal;
                result = posReal;
            }
        }// end of else

        return result;
    }

    /**
     * Scans tokens from pos[0] and stops at the first start token where one of three tests passes.
     * It records the start in pos[0], the number of tokens covered in pos[2] and the kind in
     * pos[3], and returns the start or -1. With tokens ["mo","lan"], "ml" is kind 1 over two
     * tokens, "la" is kind 2 on the second token, and "mol" is kind 3 over two tokens.
     */
    private static int getPinyinPosition(List<String> list, String keyword, int pos[]){

        int posStep = pos[0];
        int keyStep = 0;
        int keyLen  = keyword.length();

        int result = -1;
        //find the keyword begin position in the pinyin list
        while( posStep < list.size() ) {

            // Kind 1: the keyword's characters equal the first characters of consecutive tokens,
            // one token per character; it is tried first, so any single-letter keyword that
            // matches a token's first letter is kind 1.
            while (keyStep < keyLen && posStep + keyStep < list.size()
                    && keyword.charAt(keyStep) == list.get(posStep + keyStep).charAt(0)) {
                keyStep++;
            }
            //if the keyword is matched, jump out of loop
            if( keyStep == keyword.length() ){
                pos[2] = keyStep;
                pos[0] = posStep;
                pos[3] = 1;
                result = posStep;
                break;
            }
            keyStep = 0;
            //if  the current pinyin string is longer than keyword
            if( keyLen < list.get(posStep).length() ) {
                //deal with the prefix
                if( list.get(posStep).startsWith(keyword) ){
                    // Kind 2: a single token that is longer than the keyword begins with it.
                    pos[2] = 1;
                    pos[0] = posStep;
                    pos[3] = 2;
                    result = posStep;
                    break;
                }
            }
            //if  the current pinyin string is not longer than keyword
            else{
                //deal with the prefix
                if ( keyword.startsWith(list.get(posStep)) ){
                    // Kind 3: the keyword begins with this token. Following tokens are joined on
                    // until the text is at least as long as the keyword, and the match holds if
                    // the joined text begins with the keyword. A keyword equal to one token also
                    // ends up here.
                    int tempPosStep = posStep;
                    String temp = list.get(tempPosStep);
                    while( keyLen > temp.length() && tempPosStep + 1 < list.size()) {
                        tempPosStep++;
                        temp += list.get(tempPosStep);
                    }
                    if( temp.startsWith(keyword) ) {
                        pos[2] = tempPosStep - posStep + 1 ;
                        pos[0] = posStep;
                        pos[3] = 3;
                        result = posStep;
                        break;
                    }
                }
            }
            posStep++;
        }
        return result;
    }

    private static void setColorToString( CharSequence s, int[] pos, String keyword, int color ){
        int i,j;
        boolean flag = true;
        String temp = s.toString();
        temp = temp.toLowerCase();
        Spannable str = (Spannable) s;

        // Nothing is styled unless pos[1] is a word start, or if no match kind was recorded.
        if( 0 != pos[1] && !isEnglishLetterDigitChg(temp, pos[1])){
            return;
        }
        if( 0 == pos[3] ){
            return;
        }
        //first character match way: highlight the first letter of each word
        if( 1 == pos[3] ) {
            // Kind 1 marks the first letter or digit of each run delimited by other characters and
            // stops after pos[2] marks; for "mo lan" with pos[2] = 2 it marks 'm' and 'l'.
            for (i = pos[1], j = 0; i < temp.length() && j < pos[2]; i++) {
                if (flag && PinYinUtil.isEnglishLetterOrDigit(temp.charAt(i))) {
                    str.setSpan(new ForegroundColorSpan(color), i, i + 1, Spannable.SPAN_EXCLUSIVE_INCLUSIVE );
                    str.setSpan(new StyleSpan(Typeface.BOLD), i, i + 1, Spannable.SPAN_EXCLUSIVE_INCLUSIVE );
                    flag = false;
                    j++;
                }
                if (!PinYinUtil.isEnglishLetterOrDigit(temp.charAt(i))) {
                    flag = true;
                }
            }
        }
        //prefix or multi-word match way
        else {
            if( 2 == pos[3] ){
                // Kind 2 styles exactly the keyword's length from the match start.
                pos[2] = keyword.length();
            }
            if( 3 == pos[3] ){
                // Kind 3 widens the range until it holds as many letters and digits as the
                // keyword, so symbols in between are covered: "ab-cd" with keyword "abc" styles
                // "ab-c".
                for (i = pos[1], j = 0; i < temp.length() && j < keyword.length(); i++) {
                    if (PinYinUtil.isEnglishLetterOrDigit(temp.charAt(i))) {
                        j++;
                    }
                }
                pos[2] = i - pos[1];
            }
            str.setSpan(new ForegroundColorSpan(color), pos[1], pos[1] + pos[2], Spannable.SPAN_EXCLUSIVE_INCLUSIVE );
            str.setSpan(new StyleSpan(Typeface.BOLD), pos[1], pos[1] + pos[2], Spannable.SPAN_EXCLUSIVE_INCLUSIVE );
        }
    }
}
