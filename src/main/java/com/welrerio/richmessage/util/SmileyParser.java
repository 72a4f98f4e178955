/*
 * Replaces emoticon text sequences with inline images in Android text. The constructor reads three
 * smiley-text string arrays from resources and pairs each text, by index, with a drawable ID from
 * the matching RES_IDS table, which the nested Smileys classes fill. It then compiles one
 * alternation regex over every text. Both span methods scan input with that regex and attach an
 * ImageSpan per match, at resource size or decoded at half size, and store the last match end in
 * an instance field that getMatcherEndPosition reads. init must run before getInstance returns a
 * non-null parser.
 */
package com.welrerio.richmessage.util;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.text.Spannable;
import android.text.SpannableStringBuilder;
import android.text.TextUtils;
import android.text.style.ImageSpan;

import com.welrerio.richmessage.R;
import com.welrerio.syncclient.utils.StreamUtils;

import java.io.InputStream;
import java.util.HashMap;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

public class SmileyParser {
    
    /**
     * Resource IDs of the three text arrays, exposed for callers; the constructor reads the same
     * arrays directly through R.
     */
    public static final int DEFAULT_SMILEY_TEXTS = R.array.default_smiley_texts;
    public static final int SMILEY_01_TEXTS = R.array.smiley_01_texts;
    public static final int SMILEY_02_TEXTS = R.array.smiley_02_texts;
    
    /**
     * Kept so the resources can be read and each ImageSpan can be built when spans are added, not
     * only during construction.
     */
    private final Context mContext;
    private final String[] mSmileyTexts;
    private final String[] mSmiley01Texts;
    private final String[] mSmiley02Texts;
    /**
     * Maps each smiley text to its drawable ID. A text that appears in more than one array keeps
     * the ID from the array loaded last, since later puts overwrite earlier ones.
     */
    private final HashMap<String, Integer> mSmileyToRes;
    /**
     * One regex matching any known smiley text, shared by every parse call on this instance.
     */
    private final Pattern mPattern;

    /**
     * Index i here must pair with entry i of the default text array; buildSmileyToRes checks that
     * both lengths are equal before pairing them.
     */
    public static final int[] DEFAULT_SMILEY_RES_IDS = {
        Smileys.getSmileyResource(Smileys.HAPPY),
        Smileys.getSmileyResource(Smileys.LAUGHING),
        Smileys.getSmileyResource(Smileys.TONGUE_STICKING_OUT),
        Smileys.getSmileyResource(Smileys.LAUGH_OUT_LOUD),
        Smileys.getSmileyResource(Smileys.SURPRISED),
        Smileys.getSmileyResource(Smileys.SAD),
        Smileys.getSmileyResource(Smileys.CONFUSED),
        Smileys.getSmileyResource(Smileys.SWEATING),
        Smileys.getSmileyResource(Smileys.CRYING),
        Smileys.getSmileyResource(Smileys.PANICKED),
        Smileys.getSmileyResource(Smileys.BIG_EYES),
        Smileys.getSmileyResource(Smileys.KISSING),
        Smileys.getSmileyResource(Smileys.MONEY_MOUTH),
        Smileys.getSmileyResource(Smileys.HEART),
        Smileys.getSmileyResource(Smileys.LIPS_ARE_SEALED),
        Smileys.getSmileyResource(Smileys.EMBARRASSED),
        Smileys.getSmileyResource(Smileys.ANGRY),
        Smileys.getSmileyResource(Smileys.MAD),
        Smileys.getSmileyResource(Smileys.AGGRIEVED),
        Smileys.getSmileyResource(Smileys.DISDAINING),
        Smileys.getSmileyResource(Smileys.SLUGGISH),
    };
    
    public static final int[] SMILEY_01_RES_IDS = {
        Smileys_01.getSmileyResource(Smileys_01.LAUGHING),
        Smileys_01.getSmileyResource(Smileys_01.KISS),
        Smileys_01.getSmileyResource(Smileys_01.HUG),
        Smileys_01.getSmileyResource(Smileys_01.LAUGH),
        Smileys_01.getSmileyResource(Smileys_01.LOVE),
        Smileys_01.getSmileyResource(Smileys_01.GIGGLE),
        Smileys_01.getSmileyResource(Smileys_01.HEART),
        Smileys_01.getSmileyResource(Smileys_01.CRANK),
        Smileys_01.getSmileyResource(Smileys_01.ANGER),
        Smileys_01.getSmileyResource(Smileys_01.CRAZY),
        Smileys_01.getSmileyResource(Smileys_01.PITIFUL),
        Smileys_01.getSmileyResource(Smileys_01.DECLINE),
        Smileys_01.getSmileyResource(Smileys_01.TEARS),
        Smileys_01.getSmileyResource(Smileys_01.NOSE),
        Smileys_01.getSmileyResource(Smileys_01.DESPISE),
        Smileys_01.getSmileyResource(Smileys_01.HUM),
        Smileys_01.getSmileyResource(Smileys_01.LEFT_HUM),
        Smileys_01.getSmileyResource(Smileys_01.RIGHT_HUM),
        Smileys_01.getSmileyResource(Smileys_01.BLACK_LINE),
        Smileys_01.getSmileyResource(Smileys_01.CARE),
        Smileys_01.getSmileyResource(Smileys_01.KU),
    };
    
    public static final int[] SMILEY_02_RES_IDS = {
        Smileys_02.getSmileyResource(Smileys_02.MONKEY),
        Smileys_02.getSmileyResource(Smileys_02.OCTOPUS),
        Smileys_02.getSmileyResource(Smileys_02.PIG),
        Smileys_02.getSmileyResource(Smileys_02.EXTRATERRESTRIAL),
        Smileys_02.getSmileyResource(Smileys_02.ROCKET),
        Smileys_02.getSmileyResource(Smileys_02.BULB),
        Smileys_02.getSmileyResource(Smileys_02.LOVERS),
        Smileys_02.getSmileyResource(Smileys_02.REVOLVER),
        Smileys_02.getSmileyResource(Smileys_02.RUNNING),
        Smileys_02.getSmileyResource(Smileys_02.WALKING),
        Smileys_02.getSmileyResource(Smileys_02.GHOST),
        Smileys_02.getSmileyResource(Smileys_02.SKULL),
        Smileys_02.getSmileyResource(Smileys_02.DEVIL),
        Smileys_02.getSmileyResource(Smileys_02.BICYCLE),
        Smileys_02.getSmileyResource(Smileys_02.MEN_FLAG),
        Smileys_02.getSmileyResource(Smileys_02.WOMEN_FLAG),
        Smileys_02.getSmileyResource(Smileys_02.INJECTION),
        Smileys_02.getSmileyResource(Smileys_02.SLEEPING),
        Smileys_02.getSmileyResource(Smileys_02.HIGH_HEELED),
        Smileys_02.getSmileyResource(Smileys_02.ATM),
        Smileys_02.getSmileyResource(Smileys_02.HIGH_RISE),
    };
    
    /**
     * End offset of the most recent match from either span method. It stays -1 until some match is
     * found and is not reset by later calls that find none, so it can describe an earlier text.
     */
    private int mMatcherEndPosition = -1;

    /**
     * The text arrays must be loaded before buildSmileyToRes and buildPattern run, because both
     * methods iterate over them.
     */
    private SmileyParser(Context context) {
        mContext = context;
        mSmileyTexts = mContext.getResources().getStringArray(R.array.default_smiley_texts);
        mSmiley01Texts = mContext.getResources().getStringArray(R.array.smiley_01_texts);
        mSmiley02Texts = mContext.getResources().getStringArray(R.array.smiley_02_texts);
        mSmileyToRes = buildSmileyToRes();
        mPattern = buildPattern();
    }

    /**
     * The length checks run before any put so that a mismatch fails at construction with
     * IllegalStateException rather than pairing texts with the wrong images.
     */
    private HashMap<String, Integer> buildSmileyToRes() {
        if (DEFAULT_SMILEY_RES_IDS.length != mSmileyTexts.length) {
            // Throw an exception if someone updated DEFAULT_SMILEY_RES_IDS
            // and failed to update the smiley text array
            throw new IllegalStateException("Smiley resource ID/text mismatch");
        }
        // For example, 21 IDs paired against 20 texts would throw here instead of leaving one
        // image without a text.
        if (SMILEY_01_RES_IDS.length != mSmiley01Texts.length) {
            throw new IllegalStateException("Smiley01 resource ID/text mismatch");
        }
        if (SMILEY_01_RES_IDS.length != mSmiley02Texts.length) {
            throw new IllegalStateException("Smiley02 resource ID/text mismatch");
        }

        // Filled in array order: default, then 01, then 02. A text listed in two arrays therefore
        // resolves to the 02 or 01 image over the default one.
        HashMap<String, Integer> smileyToRes = new HashMap<String, Integer>();
        for (int i = 0; i < mSmileyTexts.length; i++) {
            smileyToRes.put(mSmileyTexts[i], DEFAULT_SMILEY_RES_IDS[i]);
        }
        for (int i = 0; i < mSmiley01Texts.length; i++) {
            smileyToRes.put(mSmiley01Texts[i], SMILEY_01_RES_IDS[i]);
        }
        for (int i = 0; i < mSmiley02Texts.length; i++) {
            smileyToRes.put(mSmiley02Texts[i], SMILEY_02_RES_IDS[i]);
        }

        return smileyToRes;
    }

    /**
     * Builds the regular expression we use to find smileys in {@link #addSmileySpans}.
     */
    private Pattern buildPattern() {
        // Regex alternation takes the first branch that matches, so if text "a" is quoted before
        // text "ab", the input "ab" matches only "a". Array order decides which of two overlapping
        // texts wins.
        StringBuilder patternString = new StringBuilder();

        // Build a regex that looks like (:-)|:-(|...), but escaping the smilies properly so they will be interpreted literally by the regex matcher.
        patternString.append('(');
        for (String s : mSmileyTexts) {
            patternString.append(Pattern.quote(s));
            patternString.append('|');
        }
        for (String s : mSmiley01Texts) {
            patternString.append(Pattern.quote(s));
            patternString.append('|');
        }
        for (String s : mSmiley02Texts) {
            patternString.append(Pattern.quote(s));
            patternString.append('|');
        }
        // Replace the extra '|' with a ')'
        patternString.replace(patternString.length() - 1, patternString.length(), ")");

        // The trailing '|' was swapped for ')' before compiling. If all three arrays were empty,
        // the '(' would be the character swapped, leaving ")" as the pattern.
        return Pattern.compile(patternString.toString());
    }

    /**
     * Adds ImageSpans to a CharSequence that replace textual emoticons such
     * as :-) with a graphical version.
     *
     * @param text A CharSequence possibly containing emoticons
     * @return A CharSequence annotated with ImageSpans covering any
     *         recognized emoticons.
     */
    public SpannableStringBuilder addSmileySpans(CharSequence text) {
        // Null or empty input yields an empty builder, so callers always get a non-null result.
        if(TextUtils.isEmpty(text)){
            return new SpannableStringBuilder("");
        }
        
        // The builder copies the text so spans can be attached. The matcher runs on the original
        // text, and its offsets apply to the copy because both hold the same characters.
        SpannableStringBuilder builder = new SpannableStringBuilder(text);
        Matcher matcher = mPattern.matcher(text);
        while (matcher.find()) {
            // Updated on every match, so once the loop ends it holds the end of the last one. A
            // match covering offsets 3 to 6 leaves 6 here.
            setMatcherEndPosition(matcher.end());
            
            // The group is always one of the texts the pattern was built from, so the lookup finds
            // an entry in the map.
            int resId = mSmileyToRes.get(matcher.group());
            // SPAN_EXCLUSIVE_EXCLUSIVE keeps text inserted at either edge of a smiley outside the
            // image.
            builder.setSpan(new ImageSpan(mContext, resId),
                    matcher.start(),
                    matcher.end(),
                    Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
        }

        return builder;
    }
    
    /**
     * Works the same way as addSmileySpans, but each image comes from a bitmap decoded at half
     * size instead of the drawable at its resource size.
     */
    public SpannableStringBuilder addSmallSmileySpans(CharSequence text) {
        if(TextUtils.isEmpty(text)){
            return new SpannableStringBuilder("");
        }
        
        SpannableStringBuilder builder = new SpannableStringBuilder(text);
        Matcher matcher = mPattern.matcher(text);
        while (matcher.find()) {
            setMatcherEndPosition(matcher.end());
            
            int resId = mSmileyToRes.get(matcher.group());
            // A new bitmap is decoded for every match, even when the same smiley repeats in the
            // text.
            builder.setSpan(new ImageSpan(mContext, getSpanBitmap(resId)),
                    matcher.start(),
                    matcher.end(),
                    Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
        }

        return builder;
    }
    
    // Decodes the smiley at half size
    private Bitmap getSpanBitmap(int id){
        // Opens the drawable's raw bytes, so the resource must be an image file that BitmapFactory
        // can read.
        InputStream is = mContext.getResources().openRawResource(id);
        BitmapFactory.Options options = new BitmapFactory.Options();
        // Sample size 2 halves each dimension, so a 40×40 image decodes to 20×20, a quarter of the
        // pixels.
        options.inSampleSize = 2;
        options.inJustDecodeBounds = false;
        Bitmap bm;
        try {
            bm = BitmapFactory.decodeStream(is, null, options);
        } finally {
            // The finally block closes the stream even if decoding throws.
            StreamUtils.close(is);
        }
        return bm;
    }
    
    private void setMatcherEndPosition(int endPosition){
        this.mMatcherEndPosition = endPosition;
    }
    
    /**
     * Returns -1 until a span method has found a match; after that, the end offset of the last
     * match from the latest call that matched.
     */
    public int getMatcherEndPosition(){
        return this.mMatcherEndPosition;
    }
    
    /**
     * Runs a fresh matcher and touches no stored state. It returns the offset of the first smiley,
     * or -1 when the text is null, empty or has no smiley.
     */
    public int getMatcherStartPosition(CharSequence text){
        int startPosition = -1;
        
        if(!TextUtils.isEmpty(text)){
            Matcher matcher = mPattern.matcher(text);
            if(matcher.find()){
                startPosition = matcher.start();
            }
        }
        
        return startPosition;
    }
    
    /**
     * Index constants for the default set. Each value is a position in sIconIds, from 0 to 20.
     */
    public static class Smileys {

        public static int HAPPY = 0;
        public static int LAUGHING = 1;
        public static int TONGUE_STICKING_OUT = 2;
        public static int LAUGH_OUT_LOUD = 3;
        public static int SURPRISED = 4;
        public static int SAD = 5;
        public static int CONFUSED = 6;
        public static int SWEATING = 7;
        public static int CRYING = 8;
        public static int PANICKED = 9;
        public static int BIG_EYES = 10;
        public static int KISSING = 11;
        public static int MONEY_MOUTH = 12;
        public static int HEART = 13;
        public static int LIPS_ARE_SEALED = 14;
        public static int EMBARRASSED = 15;
        public static int ANGRY = 16;
        public static int MAD = 17;
        public static int AGGRIEVED = 18;
        public static int DISDAINING = 19;
        public static int SLUGGISH = 20;

        /**
         * Position n must be the image for the constant whose value is n; reordering the entries
         * changes which image each name resolves to.
         */
        private static final int[] sIconIds = {
                R.drawable.emoticon_00,
                R.drawable.emoticon_01,
                R.drawable.emoticon_02,
                R.drawable.emoticon_03,
                R.drawable.emoticon_04,
                R.drawable.emoticon_05,
                R.drawable.emoticon_06,
                R.drawable.emoticon_07,
                R.drawable.emoticon_08,
                R.drawable.emoticon_09,
                R.drawable.emoticon_10,
                R.drawable.emoticon_11,
                R.drawable.emoticon_12,
                R.drawable.emoticon_13,
                R.drawable.emoticon_14,
                R.drawable.emoticon_15,
                R.drawable.emoticon_16,
                R.drawable.emoticon_17,
                R.drawable.emoticon_18,
                R.drawable.emoticon_19,
                R.drawable.emoticon_20,
        };

        /**
         * Get the resource ID for the given smiley ID.
         */
        public static int getSmileyResource(int which) {
            // Only indices 0 through 20 are valid; any other index throws
            // ArrayIndexOutOfBoundsException, and during static setup of the RES_IDS tables that
            // failure would stop the outer class from loading.
            return sIconIds[which];
        }
    }
    
    /**
     * Index constants for the 01 set, laid out the same way as Smileys, with values 0 to 20 into
     * this class's own sIconIds.
     */
    public static class Smileys_01 {

        public static int LAUGHING = 0;
        public static int KISS = 1;
        public static int HUG = 2;
        public static int LAUGH = 3;
        public static int LOVE = 4;
        public static int GIGGLE = 5;
        public static int HEART = 6;
        public static int CRANK = 7;
        public static int ANGER = 8;
        public static int CRAZY = 9;
        public static int PITIFUL = 10;
        public static int DECLINE = 11;
        public static int TEARS = 12;
        public static int NOSE = 13;
        public static int DESPISE = 14;
        public static int HUM = 15;
        public static int LEFT_HUM = 16;
        public static int RIGHT_HUM = 17;
        public static int BLACK_LINE = 18;
        public static int CARE = 19;
        public static int KU = 20;

        /**
         * The entry order follows the constant values above; SMILEY_01_RES_IDS reads through these
         * constants to stay aligned with the 01 text array.
         */
        private static final int[] sIconIds = {	R.drawable.emoticon_01_00,   
                																R.drawable.emoticon_01_01,
                																R.drawable.emoticon_01_02,
                																R.drawable.emoticon_01_03,
                																R.drawable.emoticon_01_04,
                																R.drawable.emoticon_01_05,
                																R.drawable.emoticon_01_06,
                																R.drawable.emoticon_01_07,
                																R.drawable.emoticon_01_08,
                																R.drawable.emoticon_01_09,
                																R.drawable.emoticon_01_10,
                																R.drawable.emoticon_01_11,
                																R.drawable.emoticon_01_12,
                																R.drawable.emoticon_01_13,
                																R.drawable.emoticon_01_14,    
                																R.drawable.emoticon_01_15,    
                																R.drawable.emoticon_01_16,    
                																R.drawable.emoticon_01_17,    
                																R.drawable.emoticon_01_18,    
                																R.drawable.emoticon_01_19,    
                																R.drawable.emoticon_01_20,  
        };

        /**
         * Get the resource ID for the given smiley ID.
         */
        public static int getSmileyResource(int which) {
            return sIconIds[which];
        }
    }
    
    /**
     * Index constants for the 02 set, using the same 0 to 20 layout as the other two sets.
     */
    public static class Smileys_02 {

        public static int MONKEY = 0;
        public static int OCTOPUS = 1;
        public static int PIG = 2;
        public static int EXTRATERRESTRIAL = 3;
        public static int ROCKET = 4;
        public static int BULB = 5;
        public static int LOVERS = 6;
        public static int REVOLVER = 7;
        public static int RUNNING = 8;
        public static int WALKING = 9;
        public static int GHOST = 10;
        public static int SKULL = 11;
        public static int DEVIL = 12;
        public static int BICYCLE = 13;
        public static int MEN_FLAG = 14;
        public static int WOMEN_FLAG = 15;
        public static int INJECTION = 16;
        public static int SLEEPING = 17;
        public static int HIGH_HEELED = 18;
        public static int ATM = 19;
        public static int HIGH_RISE = 20;

        /**
         * The entry order follows the constant values above, in the same way as the other two
         * image tables.
         */
        private static final int[] sIconIds = {	R.drawable.emoticon_02_00,
                																R.drawable.emoticon_02_01,
                																R.drawable.emoticon_02_02,
                																R.drawable.emoticon_02_03,
                																R.drawable.emoticon_02_04,
                																R.drawable.emoticon_02_05,
                																R.drawable.emoticon_02_06,
                																R.drawable.emoticon_02_07,
                																R.drawable.emoticon_02_08,
                																R.drawable.emoticon_02_09,
                																R.drawable.emoticon_02_10,
                																R.drawable.emoticon_02_11,
                																R.drawable.emoticon_02_12,
                																R.drawable.emoticon_02_13,
                																R.drawable.emoticon_02_14,
                																R.drawable.emoticon_02_15,
                																R.drawable.emoticon_02_16,
                																R.drawable.emoticon_02_17,
                																R.drawable.emoticon_02_18,
                																R.drawable.emoticon_02_19,
                																R.drawable.emoticon_02_20,
        };

        /**
         * Get the resource ID for the given smiley ID.
         */
        public static int getSmileyResource(int which) {
            return sIconIds[which];
        }
    }
    
    /**
     * Null until init runs; each later init call replaces it with a parser built from the new
     * context.
     */
    private static SmileyParser sInstance;

    /**
     * Returns the parser from the latest init call, or null if init has not been called yet.
     */
    public static SmileyParser getInstance() {
        return sInstance;
    }

    /**
     * Builds the parser from the context's resources, so the length checks and the regex compile
     * happen here and any mismatch throws from this call.
     */
    public static void init(Context context) {
        sInstance = new SmileyParser(context);
    }
}
