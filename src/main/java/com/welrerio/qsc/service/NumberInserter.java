/*
 * Writes lookup rows that tie each of a contact's phone numbers to its name. beforeInsert adds a
 * NameParser and a NumberParser, and insert walks the number map. For every non-empty number it
 * adds a NUMBER_TYPE row, then a copy of all name rows carrying that number, so N numbers and M
 * name rows give N times (1 + M) rows. The rows are sorted with ContentComparator and
 * bulk-inserted into the lookup path, then insertToT9Lookup writes a filtered subset to the
 * t9lookup path. A contact without a usable number gets no rows here.
 */
package com.welrerio.qsc.service;

import android.content.ContentValues;
import android.content.Context;
import android.net.Uri;
import android.text.TextUtils;

import com.welrerio.qsc.parser.CommonTypeToken;
import com.welrerio.qsc.parser.NameParser;
import com.welrerio.qsc.parser.NameTypeToken;
import com.welrerio.qsc.parser.NumberParser;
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
 * Implement the Insert algorithm based on the number .
 * <p/>
 * @see Inserter
 * @see NameInserter
 *
 */
public final class NumberInserter extends Inserter {
    public NumberInserter(Context context, ContactInfo info) {
        super(context, info);
    }

    @Override
    public void beforeInsert() {
        log("before Insert .......");
        super.beforeInsert();

        // add two parser .
        mParserList.add(new NameParser(mContactInfo.name));
        // insert retrieves each parser with Parser.find and a type constant, not by position in
        // the list.
        mParserList.add(new NumberParser(mContactInfo.numberSet));
    }

    @Override
	public void insert() {
    	log(" Now ..... Insert .......");
        ContactInfo info = mContactInfo;
		String name = info.name;
		Long version = info.version;
		Long raw_contact_id = info.id;
		Long mContactId = info.contact_id;
		int is_sim = info.numberType;
        String lookup = info.lookup;
        int visible_in_group = info.visible_in_group ? 1 : 0;
        String name_digest = info.name_digest;

        //Only non-empty phone numbers are inserted, each together with the name entries.

        ArrayList<String> segmentedName = PinyinHelper.segmentNameStringByHanzi(name);

        Parser numberParser = Parser.find(mParserList, Parser.PARSER_NUMBER);
        Parser nameParser = Parser.find(mParserList, Parser.PARSER_NAME);

        // Only the first result map of each parser is used, and the keys of numberMap are what the
        // number column stores.
        HashMap<String, CommonTypeToken> numberMap =
           numberParser.getResult().get(0);
		HashMap<String, CommonTypeToken> nameMap =
           nameParser.getResult().get(0);
        String nameAlphabetSort = "";

        // the sort key of the first name token is the default one.
        if ( nameMap.size() > 0 ) {
          // The default sort key comes from whichever name token the HashMap yields first. The
          // number rows and the segment rows use it.
          Iterator<Map.Entry<String, CommonTypeToken>> iterator = nameMap.entrySet().iterator();
          Map.Entry<String, CommonTypeToken> entry = iterator.next();
          CommonTypeToken firstToken = entry.getValue();
          nameAlphabetSort = firstToken.getAlphabetSortKey();
        }

		// insert each number.
        Iterator<Map.Entry<String, CommonTypeToken>> numberIterator = numberMap.entrySet().iterator();
        while( numberIterator.hasNext()) {
          Map.Entry<String, CommonTypeToken> entry = numberIterator.next();
          String number =  entry.getKey();
          log("eache number is :" + number);
          // A number key that is empty gets no rows at all, not even name rows.
          if ( !TextUtils.isEmpty(number)) {
            ContentValues insertValues = new ContentValues();
            insertValues.put("raw_contact_id", raw_contact_id);
            insertValues.put("contact_id", mContactId);
            insertValues.put("number", number);
            insertValues.put("name", name);
            insertValues.put("version", version);
            // key and name_key both hold the number reduced by translateNumber. str_index and
            // str_size are fixed at -1 for number rows, whereas name token rows take their index
            // and size from the token.
            String number_key = translateNumber(number);
            insertValues.put("key", number_key);
            insertValues.put("name_key", number_key);
            insertValues.put("type", CommonTypeToken.NUMBER_TYPE);
            insertValues.put("str_index", -1);
            insertValues.put("str_size", -1);
            insertValues.put("is_sim", is_sim);
            insertValues.put("lookup", lookup);
            insertValues.put("search_type", 0);
            putWeightValues(insertValues);
            insertValues.put("visible_in_group", visible_in_group);
            insertValues.put("name_digest", name_digest);
            insertValues.put("alphabet_sort", nameAlphabetSort);
            mValuesList.add(insertValues);

            // Same split as in NameInserter: with no name tokens, only segments are added, here
            // with the number attached.
            if ( nameMap == null || nameMap.size() == 0 ) {
              // The name can not be parsed , only the segments are inserted.
              insertNameSegment(info, number, null, segmentedName, nameAlphabetSort);
            } else {
              Iterator<Map.Entry<String, CommonTypeToken>> iterator = nameMap.entrySet().iterator();
              while( iterator.hasNext() ) {
                Map.Entry<String, CommonTypeToken> hanziEntry = iterator.next();
                String eachNamePinyin = hanziEntry.getKey();
                CommonTypeToken token = hanziEntry.getValue();
                if (token == null) continue;
                // Full and reverse full name tokens, which must be NameTypeToken instances for the
                // cast, are repeated for this number with is_sim added. key holds the pinyin after
                // encodingPinyinToQ.
                if(token.getType() == CommonTypeToken.FULL_NAME_TYPE ||
                   token.getType() == CommonTypeToken.REVERSE_FULL_NAME_TYPE) {
                    //insert name info .
                    NameTypeToken ntoken = (NameTypeToken)token;
                    ContentValues full_insertValues = new ContentValues();
                    full_insertValues.put("raw_contact_id", raw_contact_id);
                    full_insertValues.put("contact_id", mContactId);
                    full_insertValues.put("number", number);
                    full_insertValues.put("name", name);
                    full_insertValues.put("version", version);
                    full_insertValues.put("key",
                    	     PinyinHelper.encodingPinyinToQ(eachNamePinyin));
                    full_insertValues.put("name_key", eachNamePinyin);

                    full_insertValues.put("type", ntoken.getType());
                    full_insertValues.put("str_index", ntoken.getIndex());
                    full_insertValues.put("str_size", ntoken.getSize());
                    full_insertValues.put("is_sim", is_sim);
                    full_insertValues.put("lookup", lookup);
                    full_insertValues.put("search_type", 0);
                    putWeightValues(full_insertValues);
                    full_insertValues.put("visible_in_group", visible_in_group);
                    full_insertValues.put("name_digest", name_digest);
                    full_insertValues.put("alphabet_sort", ntoken.getAlphabetSortKey());
                    mValuesList.add(full_insertValues);
                }
            }
            // segment name .
            insertNameSegment(info, number, null, segmentedName, nameAlphabetSort);

            // insert other items
            iterator = nameMap.entrySet().iterator();
            // The second pass adds partial and reverse partial names. Within one number the rows
            // run number, full names, segments, then partial names, until the sort below reorders
            // them.
            while( iterator.hasNext() ) {
                Map.Entry<String, CommonTypeToken> hanziEntry = iterator.next();
                String eachNamePinyin = hanziEntry.getKey();
                CommonTypeToken token = hanziEntry.getValue();
                if (token == null) continue;
                if( token.getType() == CommonTypeToken.PARTIAL_NAME_TYPE ||
                	token.getType() == CommonTypeToken.REVERSE_PARTIAL_NAME_TYPE) {
            		// insert other items .
            		NameTypeToken ntoken = (NameTypeToken)token;
            		ContentValues capital_insertValues = new ContentValues();
            		capital_insertValues.put("raw_contact_id", raw_contact_id);
                    capital_insertValues.put("contact_id", mContactId);
                    capital_insertValues.put("number", number);
            		capital_insertValues.put("name", name);
            		capital_insertValues.put("version", version);
            		capital_insertValues.put("key",
            				PinyinHelper.encodingPinyinToQ(eachNamePinyin));
                    capital_insertValues.put("name_key", eachNamePinyin);
            		capital_insertValues.put("type", ntoken.getType());
            		capital_insertValues.put("str_index", ntoken.getIndex());
            		capital_insertValues.put("str_size", ntoken.getSize());
            		capital_insertValues.put("is_sim", is_sim);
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
         }
		}

		// Bulk Insert segmentNameString
		if ( mValuesList.size() > 0 ) {
            // Here , we should sort the values before insert them into the table.
            Collections.sort(mValuesList, new ContentComparator());

            // insertToT9Lookup runs only when rows exist, and it reads mValuesList after the sort,
            // so it sees the sorted order.
            ContentValues [] values = mValuesList.toArray(new ContentValues[mValuesList.size()]);
            if ( values != null )
                 mContext.getContentResolver().bulkInsert(Uri.withAppendedPath(QProvider.Q_URI,"lookup"),values);
            insertToT9Lookup();
        }
    }

    /**
     * Copies references to the rows of type PARTIAL_NAME_TYPE, FULL_NAME_TYPE and NUMBER_TYPE into
     * a second list; reverse name types and segment rows are left out of t9lookup. For example,
     * one number with a name yielding one full, one reverse full, two segment and one partial row
     * gives six lookup rows but three t9lookup rows. Every row built in this class has a type, so
     * the unboxing from getAsInteger does not meet null.
     */
    private void insertToT9Lookup() {
       ArrayList<ContentValues> t9lookupValueList = new ArrayList<ContentValues>();
       for(ContentValues cv : mValuesList) {
         int type = cv.getAsInteger( "type" );
         switch(type) {
         case CommonTypeToken.PARTIAL_NAME_TYPE:
         case CommonTypeToken.FULL_NAME_TYPE:
         case CommonTypeToken.NUMBER_TYPE:
           t9lookupValueList.add(cv);
           break;
         }
       }
       ContentValues [] t9lookupValuesArray = t9lookupValueList.toArray(new ContentValues[t9lookupValueList.size()]);
       // The array already holds the selected rows, so clearing the temporary list does not change
       // what is written.
       t9lookupValueList.clear();
       if ( t9lookupValuesArray != null )
         mContext.getContentResolver().bulkInsert(Uri.withAppendedPath(QProvider.Q_URI,"t9lookup"),t9lookupValuesArray);
    }

    @Override
    public void afterInsert() {
        super.afterInsert();
    }
}
