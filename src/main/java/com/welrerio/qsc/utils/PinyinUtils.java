/*
 * Builds search keys from a name that may mix Chinese characters with Latin letters and digits.
 * getSearchKey gets the possible readings of each character from PinyinHelper, processTokensList
 * expands them into whole reading sequences, and collateTokenList turns each sequence into map
 * entries: a key of initials (partial name) and a key of joined readings (full name), for the
 * whole sequence and for each suffix of it. When the whole sequence holds no Chinese character,
 * reversed initials and reversed readings are added too. Each key maps to a token giving its type,
 * position and hanzi text, and the first token stored for a key is kept.
 */
package com.welrerio.qsc.utils;

import android.text.TextUtils;
import android.util.Log;

import com.welrerio.qsc.parser.CommonTypeToken;
import com.welrerio.qsc.parser.NameTypeToken;
import com.welrerio.qsc.utils.pinyin.PinyinHelper;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;

public class PinyinUtils {
    /**
     * log() and initialize() write to the log only when this is true.
     */
    private static final boolean DEBUG = false;
    private static final String TAG = "QProvider[QSC]";
    private static final String SPACE = " ";
    /**
     * Marks a token with no usable initial; such tokens add nothing to the initials key.
     */
    private static final char INVALID_CAPITAL = '\0';
    /**
     * Upper bound used by processTokenSet on how many reading sequences it builds for one name.
     */
    private static final int MAX_SEQUENCES = 16;

    private static void log(String s) {
        if (DEBUG) {
            Log.d(TAG, s);
        }
    }

    public static void initialize() {
        if (DEBUG) {
            Log.d(TAG, "Q SERVICE STARTS");
        }
    }

    /**
     * Only the first 32 characters are used. Every character with several readings multiplies the
     * number of token sequences that processTokensList builds, up to MAX_SEQUENCES.
     */
    public static HashMap<String, CommonTypeToken> getSearchKey(String str) {
        String hanzi = str;
        // For example, a 40-character string is cut to its first 32 characters before any reading
        // is looked up.
        if (str.length() > 32) {
            hanzi = str.substring(0, 32);
        }
        HashMap<String, CommonTypeToken> collate_results = new HashMap<String, CommonTypeToken>();
        ArrayList<PinyinHelper.TokensTracer> tokenslist = PinyinHelper.getHanyuPinyinTokensList(hanzi);
        HashSet<ArrayList<TokenTracer>> results = processTokensList(tokenslist);

        // processTokensList gives null when the helper returns no items, and the map then comes
        // back empty.
        if (results != null) {
            for (ArrayList<TokenTracer> list : results) {
                collateTokenList(collate_results, list);
            }
        } else {
            return collate_results;
        }
        return collate_results;
    }

    private static void collateTokenList(HashMap<String, CommonTypeToken> stringMap, ArrayList<TokenTracer> tokenslist) {
        // Works on a copy because each pass removes the first token, which leaves the caller's
        // sequence untouched.
        ArrayList<TokenTracer> collate_tokenslist = (ArrayList<TokenTracer>) tokenslist.clone();
        StringBuilder full_name_key = new StringBuilder();
        StringBuilder partial_name_key = new StringBuilder();
        StringBuilder hanzi_name_key = new StringBuilder();

        boolean got_capital_length = false;
        boolean got_hanzi_name_key = false;
        int captial_len = 0;
        int full_index = 0;
        int partial_index = 0;
        boolean got_reverse = false;
        boolean has_hanzi = false;
        // Each pass builds keys from the current suffix: for tokens A, B, C the passes use ABC,
        // then BC, then C.
        while (collate_tokenslist.size() > 0) {
            for (TokenTracer tt : collate_tokenslist) {
                // Skips tokens that are neither Chinese nor an ASCII letter or digit, such as
                // spaces or punctuation, so they appear in no key.
                if (isIgnorLetter(tt)) continue;
                full_name_key.append(tt.token);
                if (tt.capital != INVALID_CAPITAL) {
                    partial_name_key.append(tt.capital);
                }
                // Filled on the first pass only: each Chinese token's reading and, when the source
                // character is a letter, digit or Chinese character, that character, all separated
                // by spaces.
                if (!got_hanzi_name_key && tt.isHanzi) {
                    hanzi_name_key.append(tt.token);
                    hanzi_name_key.append(SPACE);
                    if (isValidLetter(tt.c) || PinyinHelper.isHanzi(tt.c)) {
                        hanzi_name_key.append(tt.c);
                        hanzi_name_key.append(SPACE);
                    }
                }
                if (tt.isHanzi && (isValidLetter(tt.c) || PinyinHelper.isHanzi(tt.c))) {
                    has_hanzi = true;
                    log(" got hanzi ");
                }
            }
            // Records the length of the first non-empty initials key, normally the whole
            // sequence's, and every partial token from this sequence reuses it.
            if (!got_capital_length && !TextUtils.isEmpty(partial_name_key.toString())) {
                captial_len = partial_name_key.toString().length();
                got_capital_length = true;
            }
            if (!got_hanzi_name_key && hanzi_name_key.length() > 0) {
                // Drops the trailing space left by the last appended item.
                hanzi_name_key.setLength(hanzi_name_key.length() - 1);
                got_hanzi_name_key = true;
            }
            // A key already in the map, possibly from another reading sequence, keeps its first
            // token; partial_index counts only keys this sequence added.
            if (!stringMap.containsKey(partial_name_key.toString()) && !TextUtils.isEmpty(partial_name_key.toString())) {
                stringMap.put(partial_name_key.toString(),
                        new NameTypeToken.PartialNameTypeToken(partial_index, captial_len, hanzi_name_key.toString()));
                partial_index++;
            }
            if (!stringMap.containsKey(full_name_key.toString()) && !TextUtils.isEmpty(full_name_key.toString())) {
                stringMap.put(full_name_key.toString(),
                        new NameTypeToken.FullNameTypeToken(full_index, collate_tokenslist.size(), hanzi_name_key.toString()));
                full_index++;
            }

            if (!got_reverse) {
                if (!has_hanzi) {
                    // reverse() reverses the builder in place; that does no harm only because the
                    // builder is cleared at the end of the pass. Initials "ab" give "ba".
                    String reverseCap = new String(partial_name_key.reverse().toString());
                    log("reverse cap : " + reverseCap);
                    if (!TextUtils.isEmpty(reverseCap) && !stringMap.containsKey(reverseCap)) {
                        log("reverse inserted :" + partial_index);
                        // Added only when this first pass's forward initials were new to the map,
                        // so partial_index is 1; the reverse entry shares index 0 with that key
                        // and carries the extra true flag.
                        if (partial_index == 1) {
                            stringMap.put(reverseCap,
                                    new NameTypeToken.PartialNameTypeToken(partial_index - 1, captial_len, hanzi_name_key.toString(), true));
                        }
                    }

                    int length = collate_tokenslist.size();
                    full_name_key.setLength(0);
                    // Rebuilds the full key with the token order reversed but each token kept as
                    // is: tokens "ab" and "cd" give "cdab".
                    for (int i = length; i > 0; i --) {
                        TokenTracer token_tracer = collate_tokenslist.get(i - 1);
                        if (!isIgnorLetter(token_tracer)) {
                            full_name_key.append(token_tracer.token);
                        }
                    }
                    String reverseFull = new String(full_name_key.toString());
                    log("reverse full : " + reverseFull);
                    if (!TextUtils.isEmpty(reverseFull) && !stringMap.containsKey(reverseFull)) {
                        log("reverse inserted :" + full_index);
                        if (full_index == 1) {
                            stringMap.put(reverseFull,
                                    new NameTypeToken.FullNameTypeToken(full_index - 1, length, hanzi_name_key.toString(), true));
                        }
                    }
                }
                // Set after the first pass whether or not anything was added, so reverse keys only
                // ever come from the whole sequence.
                got_reverse = true;
            }
            // Drops the first token; the loop ends once the suffix is empty.
            collate_tokenslist.remove(0);
            full_name_key.setLength(0);
            partial_name_key.setLength(0);
        }
    }

    private static HashSet<ArrayList<TokenTracer>> processTokensList(ArrayList<PinyinHelper.TokensTracer> tokenslist) {
        HashSet<ArrayList<TokenTracer>> results = null;
        for (PinyinHelper.TokensTracer item : tokenslist) {
            results = processTokenSet(results, item);
        }
        return results;
    }
    /**
     * The first item seeds one list per alternative. Each later item extends every existing list
     * once per alternative, so 2 readings and 3 readings give 6 lists. An item that would take the
     * count past MAX_SEQUENCES extends each list with its first alternative only.
     */
    private static HashSet<ArrayList<TokenTracer>> processTokenSet(HashSet<ArrayList<TokenTracer>> sources, PinyinHelper.TokensTracer item) {
        HashSet<ArrayList<TokenTracer>> results;
        // The first item has no sequences to extend, so each of its alternatives starts a
        // one-token list.
        if (sources == null) {
            ArrayList<TokenTracer> items = generateTokenFromTokens(item);
            results = new HashSet<ArrayList<TokenTracer>>();
            for (TokenTracer i : items) {
                ArrayList<TokenTracer> list_item = new ArrayList<TokenTracer>();
                list_item.add(i);
                results.add(list_item);
            }
        } else {
            ArrayList<TokenTracer> items = generateTokenFromTokens(item);
            if (items == null) {
                // A null item leaves the sequences unchanged.
                results = sources;
            } else {
                results = new HashSet<ArrayList<TokenTracer>>();
                for (ArrayList<TokenTracer> s : sources) {
                    for (TokenTracer i : items) {
                        ArrayList<TokenTracer> i_list = (ArrayList<TokenTracer>)s.clone();
                        i_list.add(i);
                        results.add(i_list);
                        // The product does not change inside the loops: with 8 lists and 3
                        // alternatives, 24 exceeds 16, so each list gets only its first
                        // alternative and 8 lists remain.
                        if (sources.size() * items.size() > MAX_SEQUENCES) {
                            break;
                        }
                    }
                }
            }
        }
        return results;
    }

    private static ArrayList<TokenTracer> generateTokenFromTokens(PinyinHelper.TokensTracer item) {
        if (item == null) {
            return null;
        }
        ArrayList<TokenTracer> array = new ArrayList<TokenTracer>();
        // Only the first item.len strings are used: with len 2 and three strings, the third is
        // skipped.
        int i = item.len;
        for (String s : item.tokens) {
            if (i-- > 0) {
                // Every alternative shares the source character and its Chinese flag.
                array.add(new TokenTracer(item.c, s, item.isHanzi));
            }
        }
        return array;
    }

    private static boolean isIgnorLetter(TokenTracer tt) {
        return (!isValidLetter(tt.c)) && (!tt.isHanzi);
    }

    private static boolean isValidLetter(char c) {
        // Accepts ASCII letters and digits only; other Latin characters, such as accented letters,
        // are not valid.
        return (c != INVALID_CAPITAL) && ((c >= 'a' && c<='z') || (c >= 'A' && c<='Z') || (c >= '0' && c<='9'));
    }

    /**
     * One reading of one character: c is the source character, token the reading, and capital the
     * initial used in the initials key.
     */
    public static class TokenTracer {
        public char c;
        public String token;
        public boolean isHanzi;
        public char capital;

        TokenTracer(char cc, String t, boolean isHanzi) {
            this.c = cc;
            this.token = t;
            this.isHanzi = isHanzi;
            if (!this.isHanzi) {
                // For a non-Chinese character the initial is the character itself, even if it is
                // punctuation; isIgnorLetter keeps such tokens out of the keys.
                this.capital = c;
            } else {
                if (this.token != null && this.token.length() > 0) {
                    this.capital = token.charAt(0);
                    // A reading that starts with anything but an ASCII letter or digit gives no
                    // initial.
                    if (!isValidLetter(this.capital)) {
                        this.capital = INVALID_CAPITAL;
                    }
                } else {
                    this.capital = INVALID_CAPITAL;
                }
            }
        }
        @Override
        public String toString() {
            // Prints "null" for the zero character, which would otherwise show nothing.
            if (this.c == '\0') {
                return " token:" + this.token + " c: null " + " isHanzi:" + this.isHanzi + " capital:" + this.capital;
            } else {
                return " token:" + this.token + " c: " + this.c + " isHanzi:" + this.isHanzi + " capital:" + this.capital;
            }
        }
    }
}
