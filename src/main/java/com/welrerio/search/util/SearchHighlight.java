/*
 * Picks a short text fragment around the strongest cluster of query matches in a list of candidate
 * contents. With highlight_algorithm 0, the keywords are joined and tokenized by the index's
 * default analyzer, and getMaxMatchedFragments finds the longest run of document tokens that match
 * consecutive query tokens. Otherwise getBestFragmentsFastly counts raw substring hits that lie
 * within 20 characters of each other. Both cut from up to fragmentLength characters before the
 * first match to 40 characters beyond the last match position, prefix "..." when the start is
 * trimmed, and collapse whitespace. The analyzer path passes its match state through fields of the
 * shared INSTANCE.
 */
package com.welrerio.search.util;

import com.welrerio.search.adapt.index.SearchIndexConfig;

import java.io.IOException;
import java.io.StringReader;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import org.apache.lucene.analysis.Analyzer;
import org.apache.lucene.analysis.Token;
import org.apache.lucene.analysis.TokenStream;
import org.apache.lucene.analysis.tokenattributes.OffsetAttribute;
import org.apache.lucene.analysis.tokenattributes.TermAttribute;

public class SearchHighlight {

    public static final int DEFAULT_MAX_CHARS_TO_ANALYZE = 51200;

    public static final int DEFAULT_FRAGMENTS_SIZE_BEFORE = 5;

    /**
     * Number of characters kept after the last matched position in both algorithms.
     */
    public static final int DEFAULT_FRAGMENTS_SIZE_AFTER = 40;

    public static final int INVALID_INDEX = -1;

    public static final SearchHighlight INSTANCE = new SearchHighlight();

    /**
     * Only this many leading characters of each content are tokenized. The constructor sets it to
     * 1024, so the analyzer path cannot find matches beyond that.
     */
    private int maxDocCharsToAnalyze = DEFAULT_MAX_CHARS_TO_ANALYZE;

    /**
     * Rebuilt on each analyzer-path call and read by getTokenIndex and getMaxMatchedFragments.
     */
    private ArrayList<String> _queryTokens = null;

    private ArrayList<Token> _queryTokens_old = null;

    /**
     * These three fields hold the best run found so far across contents: its tokens, its length
     * and which content it came from.
     */
    private ArrayList<Token> _matchedTokens = new ArrayList<Token>();

    private int _curMatchScore = 0;

    private int _curContentIndex = INVALID_INDEX;

    private SearchHighlight() {
        setMaxDocCharsToAnalyze(1024);
    }

    /**
     * Linear scan for an exact term match, so a term repeated in the query resolves to its first
     * position.
     */
    private int getTokenIndex(String tstr) {
        int index = INVALID_INDEX;
        for (int i = 0; i < _queryTokens.size(); i++) {
            String t = _queryTokens.get(i);
            if (tstr.equals(t)) {
                index = i;
                break;
            }
        }
        return index;
    }

    private void getMaxMatchedFragments(String docText, int contentIdx) throws Exception {
        Analyzer analyzer = SearchIndexConfig.getDefaultAnalyzer();
        TokenStream stream;
        // Long documents are cut to maxDocCharsToAnalyze before tokenizing, so token offsets
        // always refer to the start of the text.
        if (docText.length() > maxDocCharsToAnalyze) {
            stream = analyzer.tokenStream("word_content",
                    new StringReader(docText.substring(0, maxDocCharsToAnalyze)));
        } else {
            stream = analyzer.tokenStream("word_content", new StringReader(docText));
        }
        TermAttribute termAtt = stream.addAttribute(TermAttribute.class);
        OffsetAttribute offsetAtt = stream.addAttribute(OffsetAttribute.class);

        try {
            while (stream.incrementToken()) {
                String symbol = termAtt.term();
                int idx = getTokenIndex(symbol);
                if (idx == INVALID_INDEX) {
                    continue;
                }
                // 如果后续token个数小于当前最大匹配度，直接跳过后续分析
                if(_queryTokens.size() - idx <= _curMatchScore) {
                    continue;
                }
                // Counts consecutive matches, e.g. with query tokens [a, b, c] and document tokens
                // "a b y": a starts at idx 0, b matches and count becomes 2, y fails against c,
                // and the loop breaks with count 2.
                int count = 1;
                ArrayList<Token> t = new ArrayList<Token>();
                t.add(new Token(symbol, offsetAtt.startOffset(), offsetAtt.endOffset()));
                for (; stream.incrementToken(); count++) {
                    String a = termAtt.term();
                    if (idx + count >= _queryTokens.size()) {
                        break;
                    }
                    String b = _queryTokens.get(idx + count);
                    // A document token only needs to contain the next query token as a substring,
                    // e.g. "running" continues a run expecting "run".
                    if (a.indexOf(b) != INVALID_INDEX) {
                        t.add(new Token(symbol, offsetAtt.startOffset(), offsetAtt.endOffset()));
                    } else {
                        break;
                    }
                }
                // The comparison is strict, so on equal scores the earlier run, and so the earlier
                // content, is kept.
                if (count > _curMatchScore) {
                    _curMatchScore = count;
                    _matchedTokens = t;
                    _curContentIndex = contentIdx;
                }
            }
        } catch (IOException e) {
            LoggerFactory.logger.error(getClass(), e);
        }
    }

    /**
     * Get proper search result surrounding fragment according to the search query within candidate content
     * list
     * 
     * @param contents
     *            candidate content list
     * @param keywordsArg
     *            search query token list
     * @param fragmentLength
     *            number of characters kept before the first match
     * @param highlight_algorithm
     *            0 for the analyzer based algorithm, otherwise the plain text match
     * @return surrounding fragment
     */
    public String getBestFragments(List<String> contents, List<String> keywordsArg, int fragmentLength,
            int highlight_algorithm) {
        // Keywords are joined with spaces until the string reaches 30 characters, e.g. "hello",
        // "world", "searching", "highlight" give lengths 6, 12, 22 and 32, and anything after
        // "highlight" is dropped.
        if (highlight_algorithm == 0) {
            StringBuilder queryStr = new StringBuilder();
            for (String str : keywordsArg) {
                queryStr.append(str);
                queryStr.append(" ");

                if (queryStr.length() >= 30) {
                    break;
                }
            }
            return getBestFragments(contents, queryStr.toString(), fragmentLength);
        }
        return getBestFragmentsFastly(contents, keywordsArg, fragmentLength);
    }

    /**
     * The Integer arguments are unboxed, so passing null for either throws NullPointerException.
     */
    public static String getBestFragmentsForUi(List<String> contents, List<String> keywordsArg,
            Integer fragmentLength, Integer highlight_algorithm) {
        return INSTANCE.getBestFragments(contents, keywordsArg, fragmentLength, highlight_algorithm);
    }

    public String getBestFragmentsFastly(List<String> contents, List<String> keywordsArg, int fragmentLength) {
        // A null or empty content list or keyword list gives an empty fragment.
        if (contents != null && contents.size() > 0 && keywordsArg != null && keywordsArg.size() > 0) {
            int maxMatchCount = 0;
            int maxContentIndex = 0;
            int maxStartPosition = 0;
            int maxEndPosition = 0;

            ArrayList<Integer> matchedPosArray = new ArrayList<Integer>();
            for (int j = 0; j < contents.size(); j++) {
                matchedPosArray.clear();

                String oneContent = contents.get(j);
                if (oneContent == null) {
                    continue;
                }
                // Only the content is lowercased, so a keyword containing uppercase letters cannot
                // match.
                oneContent = oneContent.toLowerCase();

                for (String str : keywordsArg) {
                    if (str.isEmpty()) {
                        continue;
                    }
                    int pos = oneContent.indexOf(str);
                    while (pos >= 0) {
                        matchedPosArray.add(pos);

                        // The next search starts after the whole hit, so the occurrences found do
                        // not overlap, e.g. "aa" in "aaa" is found only at 0.
                        pos = oneContent.indexOf(str, pos + str.length());
                    }
                }

                if (matchedPosArray.size() == 0) {
                    continue;
                } else {
                    Integer[] matchedPos = matchedPosArray.toArray(new Integer[0]);
                    // Hits of all keywords are merged into one sorted list, so the count below
                    // measures hit density, not distinct keywords.
                    Arrays.sort(matchedPos);

                    for (int i = 0; i < matchedPos.length; i++) {
                        int count = 1;
                        // Counts the hits that start less than 20 characters after hit i, e.g. for
                        // positions 3, 10, 25 and 30 the best is 2, from 3 to 10, and later
                        // windows that only tie do not replace it.
                        for (int k = i + 1; k < matchedPos.length && matchedPos[k] < matchedPos[i] + 20; k++) {
                            count++;
                        }

                        if (count > maxMatchCount) {
                            maxMatchCount = count;
                            maxContentIndex = j;
                            maxStartPosition = matchedPos[i];
                            maxEndPosition = matchedPos[i + count - 1];
                        }
                    }
                    // Scanning stops at the first content whose best window holds at least as many
                    // hits as there are keywords.
                    if (maxMatchCount >= keywordsArg.size()) {
                        break;
                    }
                }
            }

            // If nothing matched, the fragment is taken from the start of the first content, or is
            // empty if that content is null.
            if (contents.get(maxContentIndex) == null) {
                return "";
            }
            int contentSize = contents.get(maxContentIndex).length();
            int highLightBeginning = 0;
            // The end is the start of the last hit plus 40, capped at the content length, so it
            // never runs past the string.
            int highLightEnd = maxEndPosition + DEFAULT_FRAGMENTS_SIZE_AFTER > contentSize ? contentSize
                        : maxEndPosition + DEFAULT_FRAGMENTS_SIZE_AFTER;
            String retString = "";
            // The start is trimmed only when the first hit lies more than fragmentLength
            // characters in; otherwise the fragment begins at 0 with no "...".
            if (maxStartPosition > fragmentLength) {
                highLightBeginning = maxStartPosition - fragmentLength;
                retString = retString + "...";
            }

            retString = retString + contents.get(maxContentIndex).substring(highLightBeginning, highLightEnd);

            retString = retString.replace("\n", "");
            // Newlines are removed before runs of whitespace collapse to single spaces, so line
            // breaks join adjacent words without a space.
            retString = retString.replaceAll("\\s+", " ");

            return retString;
        } else {
            return "";
        }
    }

    private String getBestFragments(List<String> contents, String query, int fragmentLength) {
        String retString = "";

        // An empty query still gets past this check and yields no tokens.
        if (contents == null || contents.size() == 0 || query == null) {
            return retString;
        }

        try {
            query = query.toLowerCase();
            int count = 0;
            Analyzer analyzer = SearchIndexConfig.getDefaultAnalyzer();

            // analyze to get token
            TokenStream stream = analyzer.tokenStream("word_content", new StringReader(query));

            _queryTokens = new ArrayList<String>();

            TermAttribute termAtt = stream.addAttribute(TermAttribute.class);
            try {
                while (stream.incrementToken()) {
                    termAtt = stream.getAttribute(TermAttribute.class);
                    LoggerFactory.logger.error(this.getClass(), "_queryTokens", termAtt.toString());
                    _queryTokens.add(termAtt.term());
                    count++;
                }
            } catch (IOException e) {
                LoggerFactory.logger.error(this.getClass(), e);
            }

            // The score and content index are reset on each call, while _matchedTokens is replaced
            // only when a run beats the score.
            _curMatchScore = 0;
            _curContentIndex = INVALID_INDEX;
            for (int i = 0; i < contents.size(); i++) {
                if (contents.get(i) != null && contents.get(i).length() != 0) {
                    getMaxMatchedFragments(contents.get(i).toLowerCase(), i);
                } else {
                    continue;
                }

                // 查询串中的词组全部命中
                if (_curMatchScore == _queryTokens.size()) {
                    _curContentIndex = i;
                    break;
                }
            }
            // With no match at all, the first non-empty content is returned whole, untrimmed and
            // with whitespace kept as it is.
            if (_curMatchScore == 0)
            {
                for (String content : contents) {
                    if (StringUtil.isNotEmpty(content)) {
                        return content;
                    }
                }
                return retString;
            }
            // Offsets come from the lowercased text, so they index into the original content only
            // as long as lowercasing keeps its length.
            int startOffset = _matchedTokens.get(0).startOffset();
            int endOffset = _matchedTokens.get(_matchedTokens.size() - 1).endOffset();
            int contentSize = contents.get(_curContentIndex).length();
            int beiginning = 0;
            int end = ((endOffset + DEFAULT_FRAGMENTS_SIZE_AFTER) > contentSize) ? contentSize
                    : (endOffset + DEFAULT_FRAGMENTS_SIZE_AFTER);
            if (startOffset > fragmentLength) {
                beiginning = startOffset - fragmentLength;
                retString = retString + "...";
            }

            retString = retString + contents.get(_curContentIndex).substring(beiginning, end);

            retString = retString.replace("\n", "");
            retString = retString.replaceAll("\\s+", " ");
        } catch (Exception e) {
            return "";
        }
        return retString;
    }

    public int getMaxDocCharsToAnalyze() {
        return maxDocCharsToAnalyze;
    }

    public void setMaxDocCharsToAnalyze(int maxDocCharsToAnalyze) {
        this.maxDocCharsToAnalyze = maxDocCharsToAnalyze;
    }

}
