/*
 * Builds HTML strings that colour the part of a contact's name, and the part of its number, that
 * matches a typed search key. onLoadDataItem runs both calculations on the fields (name, number,
 * saveText as the key, matchKey, type, index, size, mIsT9Encoding), turns them into Spanned text
 * with Html.fromHtml and wraps them in a HighlightObject. onUpdateView is then handed that object
 * and writes it into the two TextViews, or falls back to the plain fields when it gets null. The
 * name calculation walks the fragments that T9PinyinHelper.generateNameTokens returns, either
 * forwards or backwards depending on the type code. It copies the text between fragments
 * HTML-escaped and wraps the matched fragments, or their first characters, in font tags.
 */
package com.welrerio.richmessage.ui.highlight;

import android.text.Html;
import android.text.Spanned;
import android.text.TextUtils;
import android.util.Log;
import android.widget.TextView;

import java.util.ArrayList;

/**
 * Loader token that builds the highlighted name and number of a T9 search result.
 */
public class T9HighlighRequestToken extends T9LoaderRequestToken {
    
    static final boolean DEBUG = true;
    /**
     * Target of onUpdateView for the name; numberView below receives the number the same way.
     */
    TextView nameView;
    TextView numberView;
    /**
     * Plain name text: it is the source for the name highlight and is also shown unchanged when no
     * highlight object is available.
     */
    String name;
    String number;
    /**
     * Passed as match_key: the number calculation searches it for the typed key, and name types
     * 100, 300 and 400 require it to start with that key.
     */
    String matchKey;
    /**
     * The typed key, passed as input_key to both calculations; the name walks compare it against
     * fragment tokens and shorten a local copy as fragments consume it.
     */
    String saveText;
    /**
     * Passed to both calculations, but only name types 100 and 300 read it, as the count of
     * leading fragments to skip before highlighting starts.
     */
    int index;
    /**
     * Read by name types 200, 400 and 500 as the number of leading fragments to work on; 200 and
     * 500 return no highlight when it exceeds the fragment count.
     */
    int size;
    /**
     * Selects the strategy: the name calculation handles 100, 200, 300, 400 and 500, and the
     * number calculation only acts on 1000.
     */
    int type;
    /**
     * When true, name types 200 and 500 pass every token through T9PinyinHelper.encodingPinyinToT9
     * before comparing it with the key, so a key of keypad digits can match.
     */
    boolean mIsT9Encoding;
    
    /**
     * Applied to nameView on every update before the text is set; the highlight colour itself
     * comes from the font tags inside the Spanned text.
     */
    int mDefaultTextColor;
    
    @Override
    public void onUpdateView(Object item) {
        // Anything that is not a HighlightObject, including the null that onLoadDataItem returns
        // after a failure, takes the plain-text path below.
        HighlightObject it = (item != null && item instanceof HighlightObject) ? (HighlightObject) item : null;
        // The colour is reset before both branches, so the plain and the highlighted case start
        // from the same base colour.
        nameView.setTextColor(mDefaultTextColor);
        
        // Plain fallback: shows the raw name and number with no spans.
        if (it == null) {
            nameView.setText(name);
            numberView.setText(number);
            return;
        }
        
        nameView.setText(it.name);
        numberView.setText(it.number);
    }
    
    @Override
    public Object onLoadDataItem(){
        // Stays null if either calculation throws, which sends onUpdateView down its plain-text
        // path.
        HighlightObject i = null;
        // Hex colour written into every font tag that the calculations emit.
        String color = "#7cfc00";
        try { 
            // The name is computed first; if it throws, the number is never computed and the whole
            // item falls back to plain text.
            String recNamecolor = calculateNameHighLightText(name, saveText, matchKey, type, index, size, mIsT9Encoding, color); 
            String recNumbercolor = calculateNumberHighLightText(number, saveText, matchKey, type, index, size, color);
            // Both results are HTML strings, so Html.fromHtml turns the font tags into colour
            // spans and the escaped entities back into ordinary characters.
            i = new HighlightObject(Html.fromHtml(recNamecolor), Html.fromHtml(recNumbercolor));
        } catch (Exception ex) {
        }
        
        // Any exception from the calculations is swallowed above, so callers only ever see a
        // HighlightObject or null.
        return i;
    }
    
    @Override
    public String toString() {
        // Debug description listing the fields that drive the highlight.
        return "token :" + name + " num:" + number + " saveText:" + saveText + " match:" + matchKey;
    }
    
    /**
     * Returns all[start, end), or null when all is empty or start > end; appendValid and
     * preappendValid ignore the null. For example, start 3 and end 3 give "", which is also
     * ignored. An end past the length throws, and onLoadDataItem catches that.
     */
    private String getStringSection(String all, int start, int end) {
        String ret = null;
        log(" getStringSection  :" + all + " start:" + start + " end:" + end);
        if (!TextUtils.isEmpty(all) && (start <= end)) {
            ret = all.substring(start, end);
            log("getStringSection return:" + ret);
        }
        return ret;
    }
    
    /**
     * Appends add HTML-escaped, so name text between or after fragments cannot be read as markup;
     * a null or empty add leaves builder unchanged.
     */
    private StringBuilder appendValid(StringBuilder builder, String add) {
        log("appendValid :" + builder.toString() + "  will append:" + add);
        if (!TextUtils.isEmpty(add)) {
            builder.append(TextUtils.htmlEncode(add));
        }
        return builder;
    }
    
    /**
     * Wraps the whole of add in one font tag; the name walks use it for Hanzi fragments, which are
     * highlighted as a unit.
     */
    private StringBuilder appendColor(StringBuilder builder, String add, String color) {
        if (!TextUtils.isEmpty(add)) {
            builder.append("<font color=\"" + color + "\">" + TextUtils.htmlEncode(add) + "</font>");
        }
        log("appendColor hanzi:" + builder.toString());
        return builder;
    }
    
    /**
     * Colours only add[0, splitPoint) and appends the rest plain, both escaped. For example,
     * "Smith" with splitPoint 2 gives the coloured font tag around "Sm" followed by "ith".
     * splitPoint must lie within add.
     */
    private StringBuilder appendColor(StringBuilder builder, String add, String color, int splitPoint) {
        if (!TextUtils.isEmpty(add)) {
            String prefix = TextUtils.htmlEncode(add.substring(0, splitPoint));
            String following = TextUtils.htmlEncode(add.substring(splitPoint, add.length()));
            builder.append("<font color=\"" + color + "\">" + prefix + "</font>").append(following);
        }
        log("appendColor eng:" + builder.toString() );
        return builder;
    }
    
    /**
     * Reverse-building counterpart of appendValid: it returns a new builder with the escaped add
     * in front of builder_text. builder_text is already HTML and is not escaped again.
     */
    private StringBuilder preappendValid(String builder_text, String add) {
        log("preappendValid :" + builder_text + "  will append:" + add);
        StringBuilder builder = null;
        if (!TextUtils.isEmpty(add)) {
            builder = (new StringBuilder(TextUtils.htmlEncode(add))).append(builder_text);
        } else {
            builder = new StringBuilder(builder_text);
        }
        return builder;
    }
    
    /**
     * Reverse counterpart of the split appendColor: it puts the coloured prefix of add and its
     * plain remainder in front of builder_text, which is kept as it is.
     */
    private StringBuilder preappendColor(String builder_text, String add, String color, int splitPoint) {
        StringBuilder builder = null;
        if (!TextUtils.isEmpty(add)) {
            String prefix = TextUtils.htmlEncode(add.substring(0, splitPoint));
            String following = TextUtils.htmlEncode(add.substring(splitPoint, add.length()));
            builder = (new StringBuilder("<font color=\"" + color + "\">" + prefix + "</font>").append(following))
                    .append(builder_text);
        } else {
            builder = new StringBuilder(builder_text);
        }
        log("appendColor eng:" + builder_text);
        return builder;
    }
    
    /**
     * Builds the HTML text of the name with the part that matches input_key highlighted in the given color.
     * Returns the text unchanged if nothing could be highlighted.
     */
    public String calculateNameHighLightText(String textForHighLight, String input_key, String match_key, int type, int index,
            int size, boolean isT9Encodinging, String color) throws RuntimeException {
        log(new StringBuilder("setHighLightText :").append(textForHighLight).append(" input:").append(input_key)
                .append(" match:").append(match_key).append(" type:").append(type).append(" index:")
                .append(index).append(" size:").append(size).append("encoding: ").append(isT9Encodinging).toString());
        // With missing input or a negative type there is nothing to match, so the text comes back
        // only escaped, or null if it was null.
        if (textForHighLight == null || input_key == null || match_key == null || type < 0) {
            return textForHighLight == null ? null : TextUtils.htmlEncode(textForHighLight);
        }
        
        log(" I think it has high light text , now go on");
        
        // Default result: for an unknown type code, or when a type's gate fails, the caller gets
        // the whole name escaped with no highlight.
        String ret = TextUtils.htmlEncode(textForHighLight);
        StringBuilder builder = new StringBuilder();
        // source stays fixed, while key and lookup are local copies that the "key longer than
        // token" cases shorten as fragments consume them.
        String source = textForHighLight;
        String key = input_key;
        String lookup = match_key;
        // Counts fragments that produced more than one pinyin token; after two of them,
        // getHanyuPinyinTokens is called with false.
        int current_duoyin_count = 0;
        // Becomes true once the key has been used up by a match, which stops the fragment loop and
        // leaves the rest to be copied plain.
        boolean isFinal = false;
        // Type 200: a forward walk over the fragments, matching the key against full fragment
        // tokens, possibly across several fragments.
        if (type == 200) {
            ArrayList<T9PinyinHelper.NameFragment> name_split = T9PinyinHelper.generateNameTokens(textForHighLight);
            
            // When size exceeds the number of fragments, nothing is built and ret stays the
            // escaped full text.
            if (size <= name_split.size()) {
                
                // Every fragment takes part, starting with the first one.
                if (size == name_split.size()) { // build the all of name.
                    // End of the source text already emitted; the gap from here to the next
                    // fragment's start is copied plain.
                    int pointer_position = 0;
                    
                    for (T9PinyinHelper.NameFragment fragment : name_split) {
                        // Copies the separator text between the previous fragment and this one,
                        // escaped.
                        builder = appendValid(builder, getStringSection(source, pointer_position, fragment.start));
                        
                        log(new StringBuilder(" every is:").append(builder).append(" fragment:").append(fragment)
                                .append(" isFinal:").append(isFinal).append(" key:").append(key)
                                .append(" lookup").append(lookup).toString());
                        // Hanzi fragment: it is compared through its pinyin tokens, and a match
                        // colours the whole fragment.
                        if (fragment.isHanzi && !isFinal) {
                            String[] tokens = T9PinyinHelper.getHanyuPinyinTokens(fragment,
                                    current_duoyin_count < 2);
                            if (tokens != null) {
                                for (String token : tokens) {
                                    log(new StringBuilder(" each token is :").append(token).toString());
                                }
                                // A fragment with several readings counts toward the limit passed
                                // to getHanyuPinyinTokens on later fragments.
                                if (tokens.length > 1) {
                                    current_duoyin_count++;
                                }
                                // Only the first matching reading of a fragment is used; later
                                // readings are skipped by the break below.
                                boolean matchOneItem = false;
                                for (String token : tokens) {
                                    if (isT9Encodinging) {
                                        token = T9PinyinHelper.encodingPinyinToT9(token);
                                    }
                                    log(new StringBuilder("size  ==  name_split.size(): ").append(token)
                                            .append(" matched:").append(matchOneItem).append(" key:").append(key)
                                            .toString());
                                    if (matchOneItem) {
                                        break;
                                    }
                                    if (token != null) {
                                        int tlen = token.length();
                                        int klen = key.length();
                                        if (!isFinal && !matchOneItem) {
                                            // Three relations are tested. If key equals token, or
                                            // key is a prefix of token, the fragment is coloured
                                            // and the search ends. If token is a prefix of key,
                                            // the fragment is coloured and the key is shortened so
                                            // the next fragment can match the remainder.
                                            if (klen == tlen && TextUtils.equals(key, token)) {
                                                log(new StringBuilder(" 1step . tlen:").append(tlen).append(" keylen:")
                                                        .append(klen).toString());
                                                builder = appendColor(builder, fragment.source, color);
                                                isFinal = true;
                                                matchOneItem = true;
                                            } else if (klen < tlen && token.startsWith(key)) {
                                                log(new StringBuilder(" 2step . tlen:").append(tlen).append(" keylen:")
                                                        .append(klen).toString());
                                                builder = appendColor(builder, fragment.source, color);
                                                isFinal = true;
                                                matchOneItem = true;
                                            } else if (klen > tlen && key.startsWith(token)) {
                                                log(new StringBuilder(" 3step . tlen:").append(tlen).append(" keylen:")
                                                        .append(klen).toString());
                                                // here , the key is longer then token (pinyin)
                                                // we should substring the key (duo yin:) to continue search
                                                builder = appendColor(builder, fragment.source, color);
                                                // Drops the consumed part from key and lookup. For
                                                // example, key "zhangsan" and token "zhang" leave
                                                // key "san" for the next fragment; isFinal stays
                                                // false so the loop continues.
                                                key = key.substring(tlen, klen);
                                                lookup = lookup.substring(tlen, lookup.length());
                                                matchOneItem = true;
                                                log(new StringBuilder(" after 3step , key:").append(key).append(" lookup:")
                                                        .append(lookup).toString());
                                            }
                                        }
                                    }
                                }
                            }
                        } else if (!fragment.isHanzi && !isFinal) {
                            // Non-Hanzi fragment: it is compared by its token, and only as many
                            // characters of fragment.source as the key covers are coloured.
                            String token = fragment.token;
                            if (isT9Encodinging) {
                                token = T9PinyinHelper.encodingPinyinToT9(token);
                            }
                            if (token != null) {
                                // here we need to check if these three pointer's relationship
                                int tlen = 0;
                                if (!isFinal) {
                                    tlen = token.length();
                                    int klen = key.length();
                                    // For example, if the token is "6453" and the key is "64",
                                    // klen < tlen and the token starts with the key, so the first
                                    // 2 characters of fragment.source are coloured and the walk
                                    // ends. With key "6453" the first 4 characters are coloured.
                                    if (klen == tlen && TextUtils.equals(key, token)) {
                                        log(new StringBuilder(" 1step eng. tlen:").append(tlen).append(" keylen:")
                                                .append(klen).toString());
                                        builder = appendColor(builder, fragment.source, color, tlen);
                                        isFinal = true;
                                    } else if (klen < tlen && token.startsWith(key)) {
                                        log(new StringBuilder(" 2step eng. tlen:").append(tlen).append(" keylen:")
                                                .append(klen).toString());
                                        // Just substring the token to key's length
                                        builder = appendColor(builder, fragment.source, color, klen);
                                        isFinal = true;
                                    } else if (klen > tlen && key.startsWith(token)) {
                                        log(new StringBuilder(" 3step eng . tlen:").append(tlen).append(" keylen:")
                                                .append(klen).toString());
                                        // here , the key is longer then token (pinyin)
                                        // we should substring the key (duo yin:) to continue search
                                        builder = appendColor(builder, fragment.source, color, tlen);
                                        // The key outran this fragment: all tlen characters are
                                        // coloured, and the remainder of key and lookup carries on
                                        // to the next fragment.
                                        key = key.substring(tlen, klen);
                                        lookup = lookup.substring(tlen, lookup.length());
                                        log(new StringBuilder(" after 3step , key:").append(key).append(" lookup:")
                                                .append(lookup).toString());
                                    }
                                }
                            }
                        }
                        // Advances past this fragment even when it did not match, so the next gap
                        // starts at its end.
                        pointer_position = fragment.end;
                        
                        // Once the key is consumed, no later fragment is examined; the tail copy
                        // below emits the rest.
                        if (isFinal) {
                            log(new StringBuilder(" out of break").append(pointer_position).append(" last fg:")
                                    .append(fragment).toString());
                            break;
                        }
                    }
                    // the remaining will append to them
                    log(new StringBuilder(" this is the last appendValid :").append(builder).append(" pointer:")
                            .append(pointer_position).toString());
                    // Copies everything after the last handled fragment, escaped; for an empty
                    // list or no match this is the whole name from pointer 0.
                    builder = appendValid(builder, getStringSection(source, pointer_position, source.length()));
                } else if (size < name_split.size()) {// end the size == name_split.size()
                    int pointer_position = 0;
                    // Skips the first (fragment count - size) fragments. pointer_position stays 0,
                    // so their text is emitted plain inside the first gap. For example, with 3
                    // fragments and size 2, the walk starts at the second fragment, and the first
                    // one is copied unhighlighted.
                    int needIgnore = name_split.size() - size;
                    for (T9PinyinHelper.NameFragment fragment : name_split) {
                        
                        if (needIgnore != 0) {
                            needIgnore--;
                            continue;
                        }
                        
                        // For the first fragment that is not skipped, this gap runs from 0 and so
                        // includes all skipped fragments.
                        builder = appendValid(builder, getStringSection(source, pointer_position, fragment.start));
                        
                        log(new StringBuilder(" every is:").append(builder).append(" fragment:").append(fragment)
                                .append(" isFinal:").append(isFinal).append(" key:").append(key)
                                .append(" lookup").append(lookup).toString());
                        // Same Hanzi reading match as in the full-size case above.
                        if (fragment.isHanzi && !isFinal) {
                            String[] tokens = T9PinyinHelper.getHanyuPinyinTokens(fragment,
                                    current_duoyin_count < 2);
                            if (tokens != null) {
                                if (tokens.length > 1) {
                                    current_duoyin_count++;
                                }
                                boolean matchOneItem = false;
                                for (String token : tokens) {
                                    if (isT9Encodinging) {
                                        token = T9PinyinHelper.encodingPinyinToT9(token);
                                    }
                                    
                                    log(new StringBuilder("size less then name_split.size(): ").append(token)
                                            .append(" matched:").append(matchOneItem).append(" key:").append(key)
                                            .toString());
                                    if (matchOneItem) {
                                        break;
                                    }
                                    // here we need to check if these three pointer's relationship
                                    int tlen = 0;
                                    tlen = token.length();
                                    int klen = key.length();
                                    
                                    if (!isFinal && !matchOneItem) {
                                        // Equal or key-prefix ends the search with the fragment
                                        // coloured; token-prefix colours it and shortens the key
                                        // for the next fragment.
                                        if (klen == tlen && TextUtils.equals(key, token)) {
                                            log(new StringBuilder(" 1step . tlen:").append(tlen).append(" keylen:")
                                                    .append(klen).toString());
                                            builder = appendColor(builder, fragment.source, color);
                                            isFinal = true;
                                            matchOneItem = true;
                                        } else if (klen < tlen && token.startsWith(key)) {
                                            log(new StringBuilder(" 2step . tlen:").append(tlen).append(" keylen:")
                                                    .append(klen).toString());
                                            builder = appendColor(builder, fragment.source, color);
                                            isFinal = true;
                                            matchOneItem = true;
                                        } else if (klen > tlen && key.startsWith(token)) {
                                            log(new StringBuilder(" 3step . tlen:").append(tlen).append(" keylen:")
                                                    .append(klen).toString());
                                            // here , the key is longer then token (pinyin)
                                            // we should substring the key (duo yin:) to continue search
                                            builder = appendColor(builder, fragment.source, color);
                                            key = key.substring(tlen, klen);
                                            lookup = lookup.substring(tlen, lookup.length());
                                            matchOneItem = true;
                                            log(new StringBuilder(" after 3step , key:").append(key).append(" lookup:")
                                                    .append(lookup).toString());
                                        }
                                    }
                                }
                            }
                        } else if (!fragment.isHanzi && !isFinal) {
                            // here on English part
                            String token = fragment.token;
                            if (isT9Encodinging) {
                                token = T9PinyinHelper.encodingPinyinToT9(token);
                            }
                            if (token != null) {
                                // here we need to check if these three pointer's relationship
                                int tlen = 0;
                                if (!isFinal) {
                                    tlen = token.length();
                                    int klen = key.length();
                                    if (klen == tlen && TextUtils.equals(key, token)) {
                                        log(new StringBuilder(" 1step eng. tlen:").append(tlen).append(" keylen:")
                                                .append(klen).toString());
                                        builder = appendColor(builder, fragment.source, color, tlen);
                                        isFinal = true;
                                    } else if (klen < tlen && token.startsWith(key)) {
                                        log(new StringBuilder(" 2step eng. tlen:").append(tlen).append(" keylen:")
                                                .append(klen).toString());
                                        // Just substring the token to key's length
                                        builder = appendColor(builder, fragment.source, color, klen);
                                        isFinal = true;
                                    } else if (klen > tlen && key.startsWith(token)) {
                                        log(new StringBuilder(" 3step eng . tlen:").append(tlen).append(" keylen:")
                                                .append(klen).toString());
                                        // here , the key is longer then token (pinyin)
                                        // we should substring the key (duo yin:) to continue search
                                        builder = appendColor(builder, fragment.source, color, tlen);
                                        key = key.substring(tlen, klen);
                                        lookup = lookup.substring(tlen, lookup.length());
                                        log(new StringBuilder(" after 3step , key:").append(key).append(" lookup:")
                                                .append(lookup).toString());
                                    }
                                }
                            }
                        }
                        // The gap before the next fragment starts after this one.
                        pointer_position = fragment.end;
                        
                        if (isFinal) {
                            log(new StringBuilder(" out of break").append(pointer_position).append(" last fg:")
                                    .append(fragment).toString());
                            break;
                        }
                    }
                    // the remaining will append to them
                    log(new StringBuilder(" this is the last appendValid :").append(builder).append(" pointer:")
                            .append(pointer_position).toString());
                    // Emits the escaped remainder after the last fragment handled.
                    builder = appendValid(builder, getStringSection(source, pointer_position, source.length()));
                }
                
                log(new StringBuilder("FULLNAME ----> $$$$$$$$$$$$$$$$  : ").append(builder).toString());
                // Only here does ret change for type 200; the size gate above can leave it at the
                // escaped default.
                ret = builder.toString();
            }
        } else if (type == 100) {
            // Type 100: each fragment stands for one key character, so the key is only tested as a
            // prefix of lookup and is then used only for its length.
            if (lookup.startsWith(key)) { // this is a valid one
                // Number of fragments still to colour: one per key character.
                int total_key_len = key.length();
                // should match first , for some items will not contain the input key.
                ArrayList<T9PinyinHelper.NameFragment> name_split = T9PinyinHelper.generateNameTokens(textForHighLight);
                // Skips index leading fragments; pointer_position stays 0, so their text is copied
                // plain in the first gap.
                int offset = index;
                int pointer_position = 0;
                
                for (T9PinyinHelper.NameFragment fragment : name_split) {
                    
                    if (offset > 0) { // skip the previous
                        offset--;
                        continue;
                    }
                    
                    // Copies the separator text before this fragment, escaped.
                    builder = appendValid(builder, getStringSection(source, pointer_position, fragment.start));
                    log(new StringBuilder(" every is:").append(builder).append(" fragment:").append(fragment)
                            .append(" isFinal:").append(isFinal).append(" key:").append(key).append(" lookup:")
                            .append(lookup).toString());
                    // A Hanzi fragment is coloured whole and uses up one key character.
                    if (fragment.isHanzi && total_key_len > 0) { // here the first word (char) is chinese
                        builder = appendColor(builder, fragment.source, color);
                        total_key_len--;
                        log(new StringBuilder(" after 3step , key:").append(key).toString());
                    } else if (!fragment.isHanzi && total_key_len > 0) {
                        // A non-Hanzi fragment gets only its first character coloured. For
                        // example, if a name splits into "John" and "Smith", a 2-character key
                        // colours the "J" and the "S".
                        String token = fragment.source;
                        if (token != null) {
                            // highlight the first letter only
                            builder = appendColor(builder, token, color, 1);
                            total_key_len--;
                        }
                    }
                    
                    // The next gap starts after this fragment.
                    pointer_position = fragment.end;
                    
                    // Stops once one fragment per key character has been coloured; the tail below
                    // copies the rest.
                    if (total_key_len == 0) {
                        log(new StringBuilder(" out of break").append(pointer_position).append(" last fg:")
                                .append(fragment).toString());
                        break;
                    }
                }
                // the remaining will append to them
                log(new StringBuilder(" this is the last appendValid :").append(builder).append(" pointer:")
                        .append(pointer_position).toString());
                // Emits the escaped remainder of the name after the last coloured fragment.
                builder = appendValid(builder, getStringSection(source, pointer_position, source.length()));
                log(new StringBuilder(" CAPITAL ----> $$$$$$$$$$$$$$$$  : ").append(builder).toString());
                ret = builder.toString();
            }
        } else if (type == 300) {
        	log("type:T9Header.TYPE_HANZI_NAME");
        	// Type 300 works like type 100, but the gate lower-cases match_key before the prefix
        	// test and uses the original input_key.
        	if(textForHighLight!=null&&input_key!=null&&match_key!=null&&match_key.toLowerCase().startsWith(input_key))
        	{

                // One fragment is coloured per input character; these are Hanzi whole or the first
                // letter otherwise.
                int total_key_len = input_key.length();
                // should match first , for some items will not contain the input key.
                ArrayList<T9PinyinHelper.NameFragment> name_split = T9PinyinHelper.generateNameTokens(textForHighLight);
                // Leading fragments to skip; they are emitted plain in the first gap because
                // pointer_position stays 0.
                int offset = index;
                int pointer_position = 0;
                
                for (T9PinyinHelper.NameFragment fragment : name_split) {
                    
                	if (offset > 0) { // skip the previous
                		offset--;
                		continue;
                	}
                    
                    // Separator text before this fragment, escaped.
                    builder = appendValid(builder, getStringSection(source, pointer_position, fragment.start));
                    log(new StringBuilder(" every is:").append(builder).append(" fragment:").append(fragment)
                            .append(" isFinal:").append(isFinal).append(" key:").append(key).append(" lookup:")
                            .append(lookup).toString());
                    // A Hanzi fragment is coloured whole and consumes one input character.
                    if (fragment.isHanzi && total_key_len > 0) { // here the first word (char) is chinese
                        builder = appendColor(builder, fragment.source, color);
                        total_key_len--;
                        log(new StringBuilder(" after 3step , key:").append(key).toString());
                    } else if (!fragment.isHanzi && total_key_len > 0) {
                        // A non-Hanzi fragment has only its first character coloured.
                        String token = fragment.source;
                        if (token != null) {
                            // highlight the first letter only
                            builder = appendColor(builder, token, color, 1);
                            total_key_len--;
                        }
                    }
                    
                    pointer_position = fragment.end;
                    
                    // All input characters are accounted for; the remaining text is appended plain
                    // below.
                    if (total_key_len == 0) {
                        log(new StringBuilder(" out of break").append(pointer_position).append(" last fg:")
                                .append(fragment).toString());
                        break;
                    }
                }
                // the remaining will append to them
                log(new StringBuilder(" this is the last appendValid :").append(builder).append(" pointer:")
                        .append(pointer_position).toString());
                // Escaped remainder after the last fragment handled.
                builder = appendValid(builder, getStringSection(source, pointer_position, source.length()));
                log(new StringBuilder(" SEGMENTEDNAME ----> $$$$$$$$$$$$$$$$  : ").append(builder).toString());
                ret = builder.toString();
            
        	}
        } else if (type == 400) {
            // Type 400: the result is built backwards from fragment size-1, colouring first
            // letters of non-Hanzi fragments, one per key character.
            if (lookup.startsWith(key)) { // this is a valid one
                int total_key_len = key.length();
                // should match first , for some items will not contain the input key.
                ArrayList<T9PinyinHelper.NameFragment> name_split = T9PinyinHelper.generateNameTokens(textForHighLight);
                // The backward walk starts at the end, so the first gap is the text after fragment
                // size-1, including any fragments beyond size.
                int pointer_position = source.length();
                // Walks fragments size-1 down to 0; size must not exceed the fragment count, or
                // get throws and the item falls back to plain text.
                for (int z = size; z > 0; z--) {
                    T9PinyinHelper.NameFragment fragment = name_split.get(z - 1);

                    // Puts the text between this fragment's end and the part already built in
                    // front, escaped.
                    builder = preappendValid(builder.toString(), getStringSection(source, fragment.end, pointer_position));
                    log(new StringBuilder(" every  is:").append(builder).append("  fragment:").append(fragment)
                            .append("   isFinal:").append(isFinal).append("   key:").append(key)
                            .append("   lookup:").append(lookup).toString());

                    // Only non-Hanzi fragments are coloured here, one first letter per key
                    // character.
                    if (!fragment.isHanzi && total_key_len > 0) {
                        String token = fragment.source;
                        if (token != null) {
                            // highlight the first letter only
                            builder = preappendColor(builder.toString(), token, color, 1);
                            total_key_len--;
                        }
                    }

                    // The next gap, further left, ends where this fragment starts.
                    pointer_position = fragment.start;
                    // For example, a 1-character key with fragments "Ann" and "Lee" and size 2
                    // colours the "L", stops here, and the head copy below puts "Ann " in front.
                    if (total_key_len == 0) {
                        log(new StringBuilder(" out of break:  ").append(pointer_position).append(" last fg: ")
                                .append(fragment).toString());
                        break;
                    }
                }
                // the remaining will append to them
                log(new StringBuilder("  this is the last appendValid :  ").append(builder).append("  pointer: ")
                        .append(pointer_position).toString());
                // Prepends the untouched start of the name, from 0 to the last fragment handled,
                // escaped.
                builder = preappendValid(builder.toString(), getStringSection(source, 0, pointer_position));
                log(new StringBuilder(" CAPITAL ----> $$$$$$$$$$$$$$$$  : ").append(builder).toString());
                ret = builder.toString();
            }
        } else if (type == 500) {
            // Type 500: a reverse form of type 200's non-Hanzi matching, comparing the key first
            // with the token of fragment size-1.
            ArrayList<T9PinyinHelper.NameFragment> name_split = T9PinyinHelper.generateNameTokens(textForHighLight);
            
            // A size larger than the fragment count leaves ret as the escaped full text.
            if (size <= name_split.size()) {
                
                if (size == name_split.size()) { // build the all of name.
                    
                    // Building starts from the end of the name and prepends pieces leftwards.
                    int pointer_position = source.length();
                    for (int z = size; z > 0; z--) { // reverse
                        T9PinyinHelper.NameFragment fragment = name_split.get(z - 1);
                        // Text after this fragment, up to what is already built, goes in front
                        // escaped; for the first fragment this is the tail of the name.
                        builder = preappendValid(builder.toString(), getStringSection(source, fragment.end, pointer_position));
                        // Moved before the match, because preappendColor takes its text from
                        // fragment.source and does not need pointer_position.
                        pointer_position = fragment.start;
                        log(new StringBuilder(" equal every is: ").append(builder).append(" fragment: ")
                                .append(fragment).append(" isFinal: ").append(isFinal).append("  key : ").append(key)
                                .append("  lookup:").append(lookup).toString());

                        // Only non-Hanzi fragments are compared; T9 encoding applies as in type
                        // 200.
                        if (!fragment.isHanzi && !isFinal) {
                            String token = fragment.token;
                            if (isT9Encodinging) {
                                token = T9PinyinHelper.encodingPinyinToT9(token);
                            }
                            if (token != null) {
                                // here we need to check if these three pointer's relationship
                                int tlen = 0;
                                if (!isFinal) {
                                    tlen = token.length();
                                    int klen = key.length();
                                    // If key equals token, all tlen characters are coloured; if
                                    // key is a shorter prefix, klen characters are; either way the
                                    // walk ends. If token is a prefix of key, tlen characters are
                                    // coloured and the remainder is matched against the fragment
                                    // to the left.
                                    if (klen == tlen && TextUtils.equals(key, token)) {
                                        log(new StringBuilder("1step eng. tlen:").append(tlen).append("keylen : ")
                                                .append(klen).toString());
                                        builder = preappendColor(builder.toString(), fragment.source, color, tlen);
                                        isFinal = true;
                                    } else if (klen < tlen && token.startsWith(key)) {
                                        log(new StringBuilder("2step eng. tlen:").append(tlen).append("key len:").append(klen)
                                                .toString());
                                        // Just substring the token to key's length
                                        builder = preappendColor(builder.toString(), fragment.source, color, klen);
                                        isFinal = true;
                                    } else if (klen > tlen && key.startsWith(token)) {
                                        log(new StringBuilder("3step eng . tlen:").append(tlen).append("keylen:").append(klen)
                                                .toString());
                                        // here , the key is longer then token (pinyin)
                                        // we should substring the key (duo yin:) to continue search
                                        builder = preappendColor(builder.toString(), fragment.source, color, tlen);
                                        // The leftover key is then compared with the next fragment
                                        // to the left, not the right, because the walk runs
                                        // backwards.
                                        key = key.substring(tlen, klen);
                                        lookup = lookup.substring(tlen, lookup.length());
                                        log(new StringBuilder("after 3step , key:").append(key).append("lookup:")
                                                .append(lookup).toString());
                                    }
                                }
                            }
                        }
                        
                        // A full match stops the walk; the untouched head of the name is prepended
                        // below.
                        if (isFinal) {
                            log(new StringBuilder(" out of break : ").append(pointer_position).append("last fg: ")
                                    .append(fragment).toString());
                            break;
                        }
                    }
                    // the remaining will append to them
                    log(new StringBuilder("this is the last preappendValid : ").append(builder).append("  pointer : ")
                            .append(pointer_position).toString());
                    // Prepends source[0, pointer_position), escaped, which is everything left of
                    // the last fragment handled.
                    builder = preappendValid(builder.toString(), getStringSection(source, 0, pointer_position));
                } else if (size < name_split.size()) {// end the size == name_split.size()
                    // Only the first size fragments are walked, from right to left; the fragments
                    // after them fall into the first gap and are copied plain.
                    int pointer_position = source.length();
                    for (int z = size; z > 0; z--) {
                        
                        T9PinyinHelper.NameFragment fragment = name_split.get(z - 1);
                        
                        // Gap between this fragment's end and the already built part, escaped and
                        // prepended.
                        builder = preappendValid(builder.toString(), getStringSection(source, fragment.end,
                                pointer_position));
                        pointer_position = fragment.start;
                        log(new StringBuilder(" less every is :").append(builder).append(" fragment :").append(fragment)
                                .append(" isFinal :").append(isFinal).append(" key :").append(key).append(" lookup")
                                .append(lookup).toString());

                        if (!fragment.isHanzi && !isFinal) {
                            String token = fragment.token;
                            if (isT9Encodinging) {
                                token = T9PinyinHelper.encodingPinyinToT9(token);
                            }
                            if (token != null) {
                                // here we need to check if these three pointer's relationship
                                int tlen = 0;
                                if (!isFinal) {
                                    tlen = token.length();
                                    int klen = key.length();
                                    // Same three prefix relations as in the full-size reverse
                                    // walk.
                                    if (klen == tlen && TextUtils.equals(key, token)) {
                                        log(new StringBuilder(" 1step eng. tlen:").append(tlen).append(" keylen :   ")
                                                .append(klen).toString());
                                        builder = preappendColor(builder.toString(), fragment.source, color, tlen);
                                        isFinal = true;
                                    } else if (klen < tlen && token.startsWith(key)) {
                                        log(new StringBuilder(" 2step eng. tlen:").append(tlen).append(" keylen : ")
                                                .append(klen).toString());
                                        // Just substring the token to key's length
                                        builder = preappendColor(builder.toString(), fragment.source, color, klen);
                                        isFinal = true;
                                    } else if (klen > tlen && key.startsWith(token)) {
                                        log(new StringBuilder(" 3step eng . tlen:").append(tlen).append(" keylen:")
                                                .append(klen).toString());
                                        // here , the key is longer then token (pinyin)
                                        // we should substring the key (duo yin:) to continue search
                                        builder = preappendColor(builder.toString(), fragment.source, color, tlen);
                                        key = key.substring(tlen, klen);
                                        lookup = lookup.substring(tlen, lookup.length());
                                        log(new StringBuilder("  after 3step , key: ").append(key).append("  lookup: ")
                                                .append(lookup).toString());
                                    }
                                }
                            }
                        }
                        
                        // Ends the reverse walk once the key is consumed.
                        if (isFinal) {
                            log(new StringBuilder(" out of break: ").append(pointer_position).append(" last fg : ")
                                    .append(fragment).toString());
                            break;
                        }
                    }
                    // the remaining will append to them
                    log(new StringBuilder(" this is the last appendValid : ").append(builder).append(" pointer: ")
                            .append(pointer_position).toString());
                    // Prepends the untouched head of the name.
                    builder = preappendValid(builder.toString(), getStringSection(source, 0, pointer_position));
                    
                }
                log(new StringBuilder("FULLNAME reverse ----> $$$$$$$$$$$$$$$$  : ").append(builder).toString());
                // Only here does ret change for type 500.
                ret = builder.toString();
            }
        }
        
        // Either the escaped default or the HTML built by the branch that ran.
        return ret;
    }
    
    /*
     * Highlights _offset number characters beginning at the number character with position start;
     * the other characters are copied unchanged.
     */
    public StringBuilder appendNumberColor(StringBuilder builder, String add, String color, int start, int _offset) {
        // Copies add character by character, counting only accepted characters. The one at count
        // start and the next _offset-1 accepted ones each get their own font tag. A zero or
        // negative _offset, or an empty add, leaves builder unchanged.
        if (!TextUtils.isEmpty(add) && _offset > 0) {
            log("string:" + add + " start:" + start + "  offset:" + _offset);
            char[] chars = add.toCharArray();
            int index = 0;
            boolean highlight_start = false;
            int offset = _offset;
            for (char c : chars) {
                // Accepted characters are those isValidNumber accepts, plus an isPlus character
                // seen before any accepted character; all others are copied without advancing
                // index.
                if (T9PinyinHelper.isValidNumber(c) || (index == 0 && T9PinyinHelper.isPlus(c))) {
                    // Highlighting begins at the accepted character whose count equals start.
                    if (index == start && !highlight_start && offset > 0) {
                        highlight_start = true;
                        builder.append("<font color=\"" + color + "\">" + c + "</font>");
                        offset--;
                    } else if (highlight_start && offset > 0) {
                        // Continues colouring until _offset accepted characters are coloured;
                        // separators in between are still copied plain. For example, in "138-1234"
                        // with start 2 and offset 3, "8", "1" and "2" are coloured and "-" is not.
                        builder.append("<font color=\"" + color + "\">" + c + "</font>");
                        offset--;
                    } else {
                        // Accepted characters outside the coloured run are copied plain.
                        builder.append("" + c);
                    }
                    // index counts only accepted characters, so positions line up with a match key
                    // that leaves out separators.
                    index++;
                } else {
                    builder.append("" + c);
                }
            }
        }
        log("appendColor [start - offset]:" + builder.toString());
        return builder;
    }

    /**
     * Builds the HTML text of the number with the part that matches input_key highlighted in the given color.
     */
    public String calculateNumberHighLightText(String textForHighLight, String input_key, String match_key, int type, int index,
            int size, String color) {
        log("setHighLightText :" + textForHighLight + " input:" + input_key + " match:" + match_key + " type:" + type
                + " index:" + index + " size:" + size);
        // Only type 1000 is handled, and only when match_key contains the key; otherwise the text
        // is returned as it is, without escaping.
        if (type != 1000 || textForHighLight == null || input_key == null || match_key == null
                || type < 0 || !match_key.contains(input_key)) {
            return textForHighLight;
        }
        
        String ret = textForHighLight;
        StringBuilder builder = new StringBuilder();
        String source = textForHighLight;
        String lookup = match_key;
        // start is where the key sits in match_key, and match is its length. For example,
        // match_key "13812345678" and key "1234" give start 3 and match 4, so the 4th to 7th
        // accepted characters of the text are coloured.
        int match = input_key.length();
        int start = lookup.indexOf(input_key);
        
        // Relies on match_key positions matching the count of accepted characters in the text,
        // which appendNumberColor keeps.
        builder = appendNumberColor(builder, source, color, start, match);
        log("NUMBER ----> $$$$$$$$$$$$$$$$  : " + builder);
        ret = builder.toString();

        return ret;
    }

    /*
     * Highlights _offset email characters beginning at the email character with position start;
     * the other characters are copied unchanged.
     */
    public StringBuilder appendEmailColor(StringBuilder builder, String add, String color, int start, int _offset) {
        // Same counting scheme as appendNumberColor, with a different set of accepted characters.
        if (!TextUtils.isEmpty(add) && _offset > 0) {
            log("string:" + add + " start:" + start + "  offset:" + _offset);
            char[] chars = add.toCharArray();
            int index = 0;
            boolean highlight_start = false;
            
            int offset = _offset;
            for (char c : chars) {
                // Accepted characters are those isValidNumber or isValidLetter accept, plus an
                // isAt character once at least one accepted character has been seen.
                if (T9PinyinHelper.isValidNumber(c) || (index != 0 && T9PinyinHelper.isAt(c))
                        || T9PinyinHelper.isValidLetter(c)) {
                    // Colouring starts at the accepted character at count start.
                    if (index == start && !highlight_start && offset > 0) {
                        highlight_start = true;
                        builder.append("<font color=\"" + color + "\">" + c + "</font>");
                        offset--;
                    } else if (highlight_start && offset > 0) {
                        // Colours each further accepted character until _offset are done.
                        builder.append("<font color=\"" + color + "\">" + c + "</font>");
                        offset--;
                    } else {
                        builder.append("" + c);
                    }
                    // Only accepted characters advance index; others are copied plain.
                    index++;
                } else {
                    builder.append("" + c);
                }
            }
        }
        log("appendColor [start - offset]:" + builder.toString());
        return builder;
    }

    /**
     * Builds the HTML text of the email address with the part that matches input_key highlighted in the given color.
     */
    public String calculateEmailHighLightText(String textForHighLight, String input_key, String match_key, int type, int index,
            int size, String color) {
        log("setHighLightText :" + textForHighLight + " input:" + input_key + " match:" + match_key + " type:" + type
                + " index:" + index + " size:" + size);
        // Only type 2000 is handled, and only when match_key contains the key; otherwise the text
        // comes back unchanged.
        if (type != 2000 || textForHighLight == null || input_key == null || match_key == null
                || type < 0 || !match_key.contains(input_key)) {
            return textForHighLight;
        }
        
        String ret = textForHighLight;
        StringBuilder builder = new StringBuilder();
        String source = textForHighLight;
        int match = input_key.length();
        // Unlike the number case, the start is found in the displayed text itself. If the key is
        // absent there, start is -1, which index never equals, so the text is copied with nothing
        // coloured.
        int start = source.indexOf(input_key);
        
        // Colours match accepted characters from start onwards.
        builder = appendEmailColor(builder, source, color, start, match);
        log("Email ----> $$$$$$$$$$$$$$$$  : " + builder);
        ret = builder.toString();

        return ret;
    }
    
    /**
     * Every trace message goes to the debug log under one tag.
     */
    private void log(String log) {
        Log.d("HighlighRequestToken", log);
    }
    
    /**
     * Carries the two Spanned results from onLoadDataItem to onUpdateView; as an inner class, each
     * instance also holds a reference to its token.
     */
    private final class HighlightObject {
        private Spanned name;
        private Spanned number;
        
        HighlightObject(Spanned name, Spanned number) {
            this.name = name;
            this.number = number;
        }
    }
}
