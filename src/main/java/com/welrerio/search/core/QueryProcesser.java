package com.welrerio.search.core;

import com.welrerio.search.adapt.SearchException;
import com.welrerio.search.adapt.SearchQuery;

import java.util.ArrayList;
import java.util.List;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.apache.lucene.queryParser.QueryParser;

/**
 * Splits a raw query such as "type:message folder_id:1 hello world" into field clauses
 * ("key:value" or "key:(a b)"), kept as Lucene syntax, and free text, whose terms are escaped so
 * that user text can't change the query's syntax. All parts must match.
 */
public class QueryProcesser {

    private static final Pattern CLAUSE = Pattern.compile("^([A-Za-z_]+):(.+)$");

    private static final String TYPE_KEY = "type";

    private QueryProcesser() {
    }

    public static SearchQuery parseQuery(String raw) throws SearchException {
        if (raw == null || raw.trim().length() == 0) {
            throw new SearchException("empty query");
        }
        StringBuilder query = new StringBuilder();
        boolean hasTypeClause = false;
        for (String token : tokenize(raw)) {
            Matcher m = CLAUSE.matcher(token);
            if (m.matches()) {
                hasTypeClause |= TYPE_KEY.equalsIgnoreCase(m.group(1));
                query.append(m.group(1).toLowerCase()).append(':').append(m.group(2));
            } else {
                query.append(QueryParser.escape(token));
            }
            query.append(' ');
        }
        return new SearchQuery(query.toString(), hasTypeClause, null, null);
    }

    /**
     * The lower-cased free-text terms of text, for highlighting; clauses are left out.
     */
    public static List<String> extractKeywords(String text) throws SearchException {
        ArrayList<String> keywords = new ArrayList<String>();
        for (String token : tokenize(text)) {
            if (!CLAUSE.matcher(token).matches()) {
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
