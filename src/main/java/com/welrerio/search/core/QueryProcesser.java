package com.welrerio.search.core;

import com.welrerio.search.adapt.SearchDocument;
import com.welrerio.search.adapt.SearchException;
import com.welrerio.search.adapt.SearchQuery;
import com.welrerio.search.adapt.index.SearchIndexConfig;

import java.io.IOException;
import java.io.StringReader;
import java.util.ArrayList;
import java.util.List;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.apache.lucene.analysis.KeywordAnalyzer;
import org.apache.lucene.analysis.TokenStream;
import org.apache.lucene.queryParser.ParseException;
import org.apache.lucene.queryParser.QueryParser;
import org.apache.lucene.search.BooleanQuery;
import org.apache.lucene.search.Filter;
import org.apache.lucene.search.QueryWrapperFilter;

/**
 * Splits a raw query such as "type:message folder_id:1 hello world" into field clauses
 * ("key:value" or "key:(a b)"), kept as Lucene syntax, and free text, whose terms are escaped so
 * that user text can't change the query's syntax. All parts must match. "folder_id:N" names the
 * message view N that the search is limited to, and free text that holds no searchable term
 * (punctuation alone) finds nothing.
 */
public class QueryProcesser {

    private static final Pattern CLAUSE = Pattern.compile("^([A-Za-z_]+):(.+)$");

    private static final String TYPE_KEY = "type";

    private static final String FOLDER_KEY = "folder_id";

    /** Matches no document. */
    private static final Filter NONE = new QueryWrapperFilter(new BooleanQuery());

    private QueryProcesser() {
    }

    public static SearchQuery parseQuery(String raw) throws SearchException {
        if (raw == null || raw.trim().length() == 0) {
            throw new SearchException("empty query");
        }
        StringBuilder query = new StringBuilder();
        boolean hasTypeClause = false;
        boolean hasText = false;
        boolean hasTerms = false;
        Filter filter = null;
        for (String token : tokenize(raw)) {
            Matcher m = CLAUSE.matcher(token);
            if (m.matches() && FOLDER_KEY.equalsIgnoreCase(m.group(1))) {
                filter = viewFilter(m.group(2));
            } else if (m.matches()) {
                hasTypeClause |= TYPE_KEY.equalsIgnoreCase(m.group(1));
                query.append(m.group(1).toLowerCase()).append(':').append(m.group(2)).append(' ');
            } else {
                hasText = true;
                if (isSearchable(token)) {
                    hasTerms = true;
                    query.append(QueryParser.escape(token)).append(' ');
                }
            }
        }
        return new SearchQuery(query.toString(), hasTypeClause, hasText && !hasTerms ? NONE : filter, null);
    }

    /**
     * The messages of view N of the message list (MessageViewManager's ids), as the index holds
     * them: the indexer numbers the boxes 1 inbox, 2 outbox (failed sends too), 3 sent, 4 draft;
     * an sms of type 5 or an mms of status 130 failed to send, an mms of status 133 to download.
     * The all-messages view (8) is every folder (no filter); IM and spam messages aren't indexed,
     * so their views find none.
     */
    private static Filter viewFilter(String view) throws SearchException {
        String terms;
        try {
            switch (Integer.parseInt(view)) {
                case 1: terms = "folder_id:1"; break;
                case 2: terms = "folder_id:3"; break;
                case 3: terms = "folder_id:2 -sms_type:5 -st:130"; break;
                case 4: terms = "folder_id:4"; break;
                case 5: terms = "mime:\"" + SearchBuiltinMimes.SIM_SMS.mime + "\""; break;
                case 6: terms = "sms_type:5 st:130"; break;
                case 7: terms = "st:133"; break;
                case 8: return null;
                default: return NONE;
            }
            return new QueryWrapperFilter(new QueryParser(SearchIndexConfig.LUCENE_VERSION, FOLDER_KEY,
                    new KeywordAnalyzer()).parse(terms));
        } catch (NumberFormatException e) {
            throw new SearchException("not a message view: " + view);
        } catch (ParseException e) {
            throw new SearchException(e);
        }
    }

    /**
     * Whether the analyzer keeps a term of text; it drops punctuation.
     */
    private static boolean isSearchable(String text) throws SearchException {
        TokenStream stream = SearchIndexConfig.getDefaultAnalyzer().tokenStream(SearchDocument.CONTENT_FIELD,
                new StringReader(text));
        try {
            stream.reset();
            boolean kept = stream.incrementToken();
            stream.close();
            return kept;
        } catch (IOException e) {
            throw new SearchException(e);
        }
    }

    /**
     * The lower-cased free-text terms of text, for highlighting; clauses and terms that hold
     * nothing searchable are left out.
     */
    public static List<String> extractKeywords(String text) throws SearchException {
        ArrayList<String> keywords = new ArrayList<String>();
        for (String token : tokenize(text)) {
            if (!CLAUSE.matcher(token).matches() && isSearchable(token)) {
                keywords.add(token.toLowerCase());
            }
        }
        return keywords;
    }

    /**
     * Splits on white space outside a clause's parentheses: "mime:(a b) c" gives "mime:(a b)"
     * and "c".
     */
    private static List<String> tokenize(String text) {
        List<String> tokens = new ArrayList<String>();
        StringBuilder token = new StringBuilder();
        int depth = 0;
        for (int i = 0; i < text.length(); i++) {
            char ch = text.charAt(i);
            if (ch == '(' && token.indexOf(":") > 0) {
                depth++;
            } else if (ch == ')' && depth > 0) {
                depth--;
            }
            if (depth == 0 && Character.isWhitespace(ch)) {
                addToken(tokens, token);
            } else {
                token.append(ch);
            }
        }
        addToken(tokens, token);
        return tokens;
    }

    private static void addToken(List<String> tokens, StringBuilder token) {
        if (token.length() > 0) {
            tokens.add(token.toString());
            token.setLength(0);
        }
    }
}
