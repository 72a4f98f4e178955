/*
 * Writes the lookup rows for a contact's name alone, leaving the number column null. beforeInsert
 * adds a single NameParser after the shared weight setup, and insert takes the first result map
 * from it, whose keys are pinyin strings and whose values are typed tokens. Rows are gathered into
 * mValuesList in this order: full and reverse full names, then name segments, then partial and
 * reverse partial names. They are then sorted with ContentComparator and written in one bulkInsert
 * to the lookup path under QProvider.Q_URI.
 */
package com.welrerio.qsc.service;

import android.content.ContentValues;
import android.content.Context;
import android.net.Uri;

import com.welrerio.qsc.parser.CommonTypeToken;
import com.welrerio.qsc.parser.NameParser;
import com.welrerio.qsc.parser.NameTypeToken;
import com.welrerio.qsc.parser.Parser;
import com.welrerio.qsc.provider.QProvider;
import com.welrerio.qsc.utils.ContentComparator;
import com.welrerio.qsc.utils.pinyin.PinyinHelper;

import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.Iterator;
import java.util.Map;

/**
 * @hide
 * Implement the Insert algorithm based on name .
 * <p/>
 * @see Inserter
 * @see NumberInserter
 *
 */
public final class NameInserter extends Inserter {
    public NameInserter(Context context, ContactInfo info) {
        super(context, info);
    }

    @Override
    public void beforeInsert() {
        log("before Insert .......");
        // Runs first, so the digest and merged weights are in place before the parser is added;
        // insert finds this parser again through Parser.find.
        super.beforeInsert();

        // add one parser .
        mParserList.add(new NameParser(mContactInfo.name));
    }

    @Override
	public void insert() {
    	log(" Now ..... Insert .......");
        ContactInfo info = mContactInfo;
		String name = info.name;
		Long version = info.version;
		Long raw_contact_id = info.id;
		Long mContactId = info.contact_id;
        String lookup = info.lookup;
        int visible_in_group = info.visible_in_group ? 1 : 0;
        String name_digest = info.name_digest;

        // Segments are computed up front and used in both branches below, so a name that yields no
        // tokens still gets its segment rows.
        ArrayList<String> segmentedName = PinyinHelper.segmentNameStringByHanzi(name);

        Parser nameParser = Parser.find(mParserList, Parser.PARSER_NAME);
		// Only the first result map from the parser is used.
		HashMap<String, CommonTypeToken> nameMap =
                nameParser.getResult().get(0);
        String nameAlphabetSort = "";

        // the sort key of the first name token is the default one.
        if ( nameMap.size() > 0 ) {
          // HashMap iteration order is unspecified, so the default sort key is that of whichever
          // token the map yields first. The same key also labels every segment row.
          Iterator<Map.Entry<String, CommonTypeToken>> iterator = nameMap.entrySet().iterator();
          Map.Entry<String, CommonTypeToken> entry = iterator.next();
          CommonTypeToken firstToken = entry.getValue();
          nameAlphabetSort = firstToken.getAlphabetSortKey();
        }

		// With no tokens, only segment rows are written, all using the empty default sort key.
		if ( nameMap == null || nameMap.size() == 0 ) {
            // If the name can not be parsed , only the segments are inserted.
            insertNameSegment(info, null, null, segmentedName, nameAlphabetSort);
		} else {
            Iterator<Map.Entry<String, CommonTypeToken>> iterator = nameMap.entrySet().iterator();
            while( iterator.hasNext() ) {
                Map.Entry<String, CommonTypeToken> entry = iterator.next();
                String eachNamePinyin = entry.getKey();
                CommonTypeToken token = entry.getValue();
                if (token == null) continue;

                // The first pass takes only full and reverse full names, and both must be
                // NameTypeToken instances or the cast fails. key holds the pinyin encoded by
                // encodingPinyinToQ, name_key holds the pinyin itself, and str_index and str_size
                // come from the token.
                if(token.getType() == CommonTypeToken.FULL_NAME_TYPE ||
                   token.getType() == CommonTypeToken.REVERSE_FULL_NAME_TYPE) {
                    //insert name info .
                    NameTypeToken ntoken = (NameTypeToken)token;
                    // Unlike segment rows and NumberInserter rows, these carry no is_sim column.
                    ContentValues full_insertValues = new ContentValues();
                    full_insertValues.put("raw_contact_id", raw_contact_id);
                    full_insertValues.put("contact_id", mContactId);
                    full_insertValues.putNull("number");
                    full_insertValues.put("name", name);
                    full_insertValues.put("version", version);
                    full_insertValues.put("key",
                    	     PinyinHelper.encodingPinyinToQ(eachNamePinyin));
                    full_insertValues.put("name_key", eachNamePinyin);
                    full_insertValues.put("type", ntoken.getType());
                    full_insertValues.put("str_index", ntoken.getIndex());
                    full_insertValues.put("str_size", ntoken.getSize());
                    full_insertValues.put("lookup", lookup);
                    full_insertValues.put("search_type", 0);
                    putWeightValues(full_insertValues);
                    full_insertValues.put("visible_in_group", visible_in_group);
                    full_insertValues.put("name_digest", name_digest);
                    full_insertValues.put("alphabet_sort", ntoken.getAlphabetSortKey());
                    // Each row goes straight into mValuesList, which afterInsert empties after the
                    // write.
                    mValuesList.add(full_insertValues);
                }
            }

            // segment name .
            insertNameSegment(info, null, null, segmentedName, nameAlphabetSort);

            // insert other items .
            iterator = nameMap.entrySet().iterator();
            // The second pass walks the same map again for partial and reverse partial names, so
            // before sorting these rows follow the full names and the segments. Other token types
            // get no row.
            while( iterator.hasNext() ) {
                Map.Entry<String, CommonTypeToken> entry = iterator.next();
                String eachNamePinyin = entry.getKey();
                CommonTypeToken token = entry.getValue();
                if (token == null) continue;
                if( token.getType() == CommonTypeToken.PARTIAL_NAME_TYPE ||
                	token.getType() == CommonTypeToken.REVERSE_PARTIAL_NAME_TYPE) {
            		// insert other items .
            		NameTypeToken ntoken = (NameTypeToken)token;
            		ContentValues capital_insertValues = new ContentValues();
            		capital_insertValues.put("raw_contact_id", raw_contact_id);
                    capital_insertValues.put("contact_id", mContactId);
            		capital_insertValues.putNull("number");
            		capital_insertValues.put("name", name);
            		capital_insertValues.put("version", version);
            		capital_insertValues.put("key",
            				PinyinHelper.encodingPinyinToQ(eachNamePinyin));
                    capital_insertValues.put("name_key", eachNamePinyin);
            		capital_insertValues.put("type", ntoken.getType());
            		capital_insertValues.put("str_index", ntoken.getIndex());
            		capital_insertValues.put("str_size", ntoken.getSize());
            		capital_insertValues.put("lookup", lookup);
                    capital_insertValues.put("search_type", 0);
            		putWeightValues(capital_insertValues);
                    capital_insertValues.put("visible_in_group", visible_in_group);
                    capital_insertValues.put("name_digest", name_digest);
                    capital_insertValues.put("alphabet_sort", ntoken.getAlphabetSortKey());
            		mValuesList.add(capital_insertValues);
                }
            }
		}

		// Bulk Insert segmentNameString
		if ( mValuesList.size() > 0 ) {
            // Here , we should sort the values before insert them into the table.
            Collections.sort(mValuesList, new ContentComparator());

            // The list was sorted in place just above, so bulkInsert receives the
            // ContentComparator order, not the order of the passes.
            ContentValues [] values= mValuesList.toArray(new ContentValues[mValuesList.size()]);
            // bulk insert all the values .
            if ( values != null )
		      mContext.getContentResolver().bulkInsert(Uri.withAppendedPath(QProvider.Q_URI, "lookup"), values);
        }
    }

    @Override
    public void afterInsert() {
        super.afterInsert();
    }
}
