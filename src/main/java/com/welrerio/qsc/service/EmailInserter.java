/*
 * Builds search-index rows for one contact's name and email addresses and stores them with one
 * bulk insert into the provider's lookup table. beforeInsert adds a name parser and an email
 * parser to the inherited parser list, and insert fetches them back by kind. For each pair of
 * email map and source address, insert adds email-token rows, then full-name rows, then
 * name-segment rows, then partial-name rows, each tagged with that address. All rows collect in
 * the inherited mValuesList, are sorted with ContentComparator and are sent in a single
 * bulkInsert.
 */
package com.welrerio.qsc.service;

import android.content.ContentValues;
import android.content.Context;
import android.net.Uri;
import android.text.TextUtils;

import com.welrerio.qsc.parser.CommonTypeToken;
import com.welrerio.qsc.parser.EmailParser;
import com.welrerio.qsc.parser.EmailTypeToken;
import com.welrerio.qsc.parser.NameParser;
import com.welrerio.qsc.parser.NameTypeToken;
import com.welrerio.qsc.parser.Parser;
import com.welrerio.qsc.provider.QProvider;
import com.welrerio.qsc.utils.ContentComparator;
import com.welrerio.qsc.utils.pinyin.PinyinHelper;

import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.Map;

public final class EmailInserter extends Inserter{

	public EmailInserter(Context context, ContactInfo _info) {
		super(context, _info);
	}
	
	/**
	 * Runs the base setup before adding the parsers, so insert can find both by kind; if this step
	 * is skipped, insert throws InsertException.
	 */
	@Override
	public void beforeInsert() {
		log("before Insert ...........");
		super.beforeInsert();
		
		mParserList.add(new NameParser(mContactInfo.name));
		mParserList.add(new EmailParser(mContactInfo.emailSet));
	}
	
	/**
	 * Reads every per-contact value once, then builds one ContentValues row per index key; no row
	 * is written to the provider until all loops finish.
	 */
	@Override
	public void insert() {
		log("Now Insert ...........");
		
		String name = mContactInfo.name; 						//Raw contact name
		Long version = mContactInfo.version;					//Version
		Long raw_contact_id = mContactInfo.id;				//Raw_contact_id
		Long contact_id = mContactInfo.contact_id;			//Contact_id
		int numbertype = mContactInfo.numberType;
		String lookup = mContactInfo.lookup;
		// The provider column takes an integer, so true is stored as 1 and false as 0.
		int visible = mContactInfo.visible_in_group == true ? 1 : 0;
		String digest = mContactInfo.name_digest;
		// Segmented once and reused by every insertNameSegment call, since the name does not
		// change between addresses.
		ArrayList<String> segmentedName = PinyinHelper.segmentNameStringByHanzi(name);
		
		Parser emailParser = Parser.find(mParserList, Parser.PARSER_EMAIL);
		Parser nameParser = Parser.find(mParserList, Parser.PARSER_NAME);
		
		// Both parsers are needed to build rows, so a missing one stops the insert before anything
		// is queued.
		if(emailParser == null || nameParser == null){
			throw new InsertException("parser should not be null");
		}
		ArrayList<HashMap<String, CommonTypeToken>> emailMapList = emailParser.getResult();
		// Only the first name map is read; any later maps from the name parser are ignored.
		HashMap<String, CommonTypeToken> nameMap = nameParser.getResult().get(0);
		
		HashSet<String> emailSet = emailParser.getHashSet();
		// With no source addresses the loops below would add nothing, so the method returns before
		// any provider call.
		if(emailSet == null || emailSet.size() == 0){
			return;
		}
		
		log("emailMapList size:" + emailMapList.size() + "     ^^^^    " + "nameMap size:" + nameMap.size());
		
		/* store the alphabet_sort of display name, which will be used to sort the contacts */
		String defaultAlphabetSortKey = "";
		
		// Takes the sort key of whichever entry the HashMap iterator yields first, which need not
		// be the first token parsed; an empty name map leaves the key as "".
		if(nameMap.size() > 0){
			Iterator<Map.Entry<String, CommonTypeToken>> it = nameMap.entrySet().iterator();
			Map.Entry<String, CommonTypeToken> entry = it.next();
			CommonTypeToken firstToken = entry.getValue();
			defaultAlphabetSortKey = firstToken.getAlphabetSortKey();
		}
		
		// Name rows are built inside both loops, so with one email map and two addresses the full
		// and partial name rows are added twice, each copy tagged with one address.
		for (HashMap<String,CommonTypeToken> emailMap : emailMapList) {
			for(String emailSource : emailSet){
				Iterator<Map.Entry<String, CommonTypeToken>> Emailiterator = emailMap.entrySet().iterator();
				while (Emailiterator.hasNext()) {  
				    Map.Entry<String, CommonTypeToken> Emailentry = Emailiterator.next(); 
				    String email = Emailentry.getKey();
				    EmailTypeToken emailTypeToken = (EmailTypeToken)Emailentry.getValue();
				    
				    log("each email is:" + email + " typetoken :" + emailTypeToken);
				    
				    // The token's source must equal the current address, so for addresses a and b
				    // a token parsed from b is skipped while a is processed; nothing is added when
				    // the name map is empty.
				    if(TextUtils.isEmpty(email) || !TextUtils.equals(emailTypeToken.getEmailSource(), emailSource) || nameMap == null || nameMap.size() == 0){
				    	continue;
				    }
				    
				    ContentValues insertValues = new ContentValues();
					insertValues.put("raw_contact_id", raw_contact_id);
					insertValues.put("contact_id", contact_id);
					insertValues.put("email", emailSource);
					insertValues.put("name", name);
					insertValues.put("version", version);
					// Email rows index the parsed token as it stands in both key columns;
					// str_index holds the token's subtype and str_size is -1.
					insertValues.put("key", email);
					insertValues.put("name_key", email);
					insertValues.put("type", CommonTypeToken.EMAIL_TYPE);
					insertValues.put("str_index", emailTypeToken.getSubType());
					insertValues.put("str_size", -1);
					// is_sim receives the contact's number type unchanged.
					insertValues.put("is_sim", numbertype);
					insertValues.put("lookup", lookup);
					insertValues.put("search_type", 0);
					putWeightValues(insertValues);
					insertValues.put("visible_in_group", visible);
					insertValues.put("name_digest", digest);
					insertValues.put("alphabet_sort", defaultAlphabetSortKey);
					mValuesList.add(insertValues);
				}
				
				// No empty-map check is needed here, because iterating an empty name map adds no
				// rows.
				Iterator<Map.Entry<String, CommonTypeToken>> Nameiterator = nameMap.entrySet().iterator();
				while (Nameiterator.hasNext()) {  
					Map.Entry<String, CommonTypeToken> entry = Nameiterator.next();
					String key = entry.getKey();
					CommonTypeToken typetoken = entry.getValue();
					if(typetoken != null && (typetoken.getType() == CommonTypeToken.FULL_NAME_TYPE 
							|| typetoken.getType() == CommonTypeToken.REVERSE_FULL_NAME_TYPE)){
						
						NameTypeToken nameTypeToken = (NameTypeToken)typetoken;
						ContentValues full_insertValues = new ContentValues();
						full_insertValues.put("raw_contact_id", raw_contact_id);
						full_insertValues.put("contact_id", contact_id);
						full_insertValues.put("email", emailSource);
						full_insertValues.put("name", name);
						full_insertValues.put("version", version);
						full_insertValues.put("key", PinyinHelper.encodingPinyinToQ(key));	//with spaces , like xia4 tian2
						full_insertValues.put("name_key", key);				//without spaces , like xiatian
						full_insertValues.put("type", nameTypeToken.getType());
						full_insertValues.put("str_index", nameTypeToken.getIndex());
						full_insertValues.put("str_size", nameTypeToken.getSize());
						full_insertValues.put("is_sim", numbertype);
						full_insertValues.put("lookup", lookup);
						full_insertValues.put("search_type", 0);
						putWeightValues(full_insertValues);
						full_insertValues.put("visible_in_group", visible);
						full_insertValues.put("name_digest", digest);
						full_insertValues.put("alphabet_sort", nameTypeToken.getAlphabetSortKey());

						mValuesList.add(full_insertValues);
					}
				}
				
				//Insert separately chinese characters and english words!!!
				insertNameSegment(mContactInfo, null, emailSource, segmentedName, defaultAlphabetSortKey);
				
				// Partial-name rows follow the segment rows for the same address, using the same
				// column layout as the full-name rows above.
				Nameiterator = nameMap.entrySet().iterator();
				while (Nameiterator.hasNext()) {  
					Map.Entry<String, CommonTypeToken> entry = Nameiterator.next();
					String key = entry.getKey();
					CommonTypeToken typetoken = entry.getValue();
					if(typetoken != null && (typetoken.getType() == CommonTypeToken.PARTIAL_NAME_TYPE 
												|| typetoken.getType() == CommonTypeToken.REVERSE_PARTIAL_NAME_TYPE)){
						NameTypeToken nameTypeToken = (NameTypeToken)typetoken;
						ContentValues capital_insertValues = new ContentValues();
						capital_insertValues.put("raw_contact_id", raw_contact_id);
						capital_insertValues.put("contact_id", contact_id);
						capital_insertValues.put("email", emailSource);
						capital_insertValues.put("name", name);
						capital_insertValues.put("version", version);
						capital_insertValues.put("key", PinyinHelper.encodingPinyinToQ(key));
						capital_insertValues.put("name_key", key);
						capital_insertValues.put("type", nameTypeToken.getType());
						capital_insertValues.put("str_index", nameTypeToken.getIndex());
						capital_insertValues.put("str_size", nameTypeToken.getSize());
						capital_insertValues.put("is_sim", numbertype);
						capital_insertValues.put("lookup", lookup);
						capital_insertValues.put("search_type", 0);
						putWeightValues(capital_insertValues);
						capital_insertValues.put("visible_in_group", visible);
						capital_insertValues.put("name_digest", digest);
						capital_insertValues.put("alphabet_sort", nameTypeToken.getAlphabetSortKey());
						mValuesList.add(capital_insertValues);
					}
				}
			}
		}
		
		// Rows are ordered by ContentComparator before the single bulkInsert; when no rows were
		// built, the provider is not called.
		if(mValuesList.size() > 0){
			Collections.sort(mValuesList, new ContentComparator());

			ContentValues[] valuesArray = mValuesList.toArray(new ContentValues[mValuesList.size()]);
			if(valuesArray != null){
				mContext.getContentResolver().bulkInsert(
						Uri.withAppendedPath(QProvider.Q_URI, "lookup"), valuesArray);
			}
		}
	}
	
	/**
	 * Only delegates to the base cleanup.
	 */
	@Override
	public void afterInsert() {
		super.afterInsert();
	}

}
