/*
 * Builds search-index rows for a contact that has both phone numbers and email addresses, writes
 * them to the provider's lookup table, and copies some of them to its t9lookup table. beforeInsert
 * adds a name, an email and a number parser. insert checks that both parsed emails and parsed
 * numbers exist, then queues every number (type 0) and email address (type 1) in the shared
 * CommonCommunicateMgr singleton. It drains that queue, building a contact-point row and the name
 * rows for each bean. The rows are sorted and bulk-inserted, then the full-name, partial-name and
 * number rows are copied to t9lookup. The singleton is reset before queuing and again at the end.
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
import com.welrerio.qsc.parser.NumberParser;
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

public final class EmailNumberInserter extends Inserter{

	public EmailNumberInserter(Context context, ContactInfo _info) {
		super(context, _info);
	}
	
	/**
	 * The base setup runs first; the number parser is the third parser and must be present, or
	 * insert throws.
	 */
	@Override
	public void beforeInsert() {
		log("before Insert ...........");
		super.beforeInsert();
		
		mParserList.add(new NameParser(mContactInfo.name));
		mParserList.add(new EmailParser(mContactInfo.emailSet));
		mParserList.add(new NumberParser(mContactInfo.numberSet));
	}
	
	/**
	 * Unlike the email-only variant, this method throws instead of returning when either kind of
	 * contact point is missing.
	 */
	@Override
	public void insert() throws InsertException {
		log("Now Insert ...........");
		
		String name = mContactInfo.name; 						//Raw contact name
		Long version = mContactInfo.version;					//Version
		Long raw_contact_id = mContactInfo.id;				//Raw_contact_id
		Long contact_id = mContactInfo.contact_id;			//Contact_id
		int numbertype = mContactInfo.numberType;
		String lookup = mContactInfo.lookup;
		int visible = mContactInfo.visible_in_group == true ? 1 : 0;
		String digest = mContactInfo.name_digest;
		ArrayList<String> segmentedName = PinyinHelper.segmentNameStringByHanzi(name);
		
		Parser emailParser = Parser.find(mParserList, Parser.PARSER_EMAIL);
		Parser nameParser = Parser.find(mParserList, Parser.PARSER_NAME);
		Parser numberParser = Parser.find(mParserList, Parser.PARSER_NUMBER);
		
		// All three parsers are needed, so a missing one stops the method before any shared state
		// is touched.
		if(emailParser == null || nameParser == null || numberParser == null){
			throw new InsertException("parser should not be null");
		}
		ArrayList<HashMap<String, CommonTypeToken>> emailMapList = emailParser.getResult();
		// Only the first map of the name parser and the first map of the number parser are used.
		HashMap<String, CommonTypeToken> nameMap = nameParser.getResult().get(0);
		HashMap<String, CommonTypeToken> numberMap = numberParser.getResult().get(0);
		
		HashSet<String> emailSet = emailParser.getHashSet();
		HashSet<String> numberSet = numberParser.getHashSet();
		
		///////*************** check the emailMapList's validation !!! **************///////////////
		boolean hasEmailValidValue = false;
		// One non-empty email map is enough; for example, maps of sizes 0 and 3 pass the check,
		// while maps that are all empty or null fail it.
		for (HashMap<String,CommonTypeToken> emailMap : emailMapList) {
			if(emailMap != null && emailMap.size() > 0){
				hasEmailValidValue = true;
			}
		}
		
		if(!hasEmailValidValue){
			log("Exception .... T_T .. : email set is empty , this may be caused by invalid email address");
			// Both validity checks run before the shared manager is reset, so a failure here
			// leaves its queue as it was.
			throw new InsertException("email set is empty , this may be caused by invalid email address", InsertException.CODE_EMAIL_EMPTY);
		}
		
		//////************* check the number set's validation !!!! ****************//////////
		if(numberMap == null || numberMap.size() == 0){
			// A null or empty number map means that no number survived parsing.
			log("Exception .... T_T .. : number set is empty , this may be caused by invalid number");
			throw new InsertException("number set is empty , this may be caused by invalid number", InsertException.CODE_NUMBER_EMPTY);
		}
		
		log("emailMapList size:" + emailMapList.size() + "     ^^^^    " + "nameMap size:" + nameMap.size()
				+ "   ^^^^  " + "numberMap size:" + numberMap.size());
		
		// The manager is a process-wide singleton, so it is cleared first to keep beans left from
		// an earlier contact out of this run.
		CommonCommunicateMgr.getInstance().reset();
		
		// Type 0 marks a number and type 1 marks an email address; the loop below branches on this
		// flag.
		for(String number : numberSet){
			CommonCommunicateMgr.getInstance().add(new CommonCommunicateMgr.ComBean(number, 0));
		}
		
		for(String emailSource : emailSet){
			CommonCommunicateMgr.getInstance().add(new CommonCommunicateMgr.ComBean(emailSource, 1));
		}
		
		/* store the alphabet_sort of display name, which will be used to sort the contacts */
		String defaultAlphabetSortKey = "";
		
		// Uses the sort key of the first entry in HashMap iteration order; an empty name map
		// leaves it as "".
		if(nameMap.size() > 0){
			Iterator<Map.Entry<String, CommonTypeToken>> it = nameMap.entrySet().iterator();
			Map.Entry<String, CommonTypeToken> entry = it.next();
			CommonTypeToken firstToken = entry.getValue();
			defaultAlphabetSortKey = firstToken.getAlphabetSortKey();
		}
		
		// The loop ends only when get() returns null, so it depends on the manager handing out
		// each queued bean and then reporting empty.
		while(true){
			CommonCommunicateMgr.ComBean bean = CommonCommunicateMgr.getInstance().get();
			
			if(bean == null){
				//end of the whole processing
				break;
			}
			
			// An email bean adds one row for each parsed token whose source is this address,
			// searched across every email map.
			if(bean.mType == 1 && TextUtils.isEmpty(bean.mSource) == false){
				for (HashMap<String,CommonTypeToken> emailMap : emailMapList) {
					Iterator<Map.Entry<String, CommonTypeToken>> Emailiterator = emailMap.entrySet().iterator();
					while (Emailiterator.hasNext()) {  
					    Map.Entry<String, CommonTypeToken> Emailentry = Emailiterator.next(); 
					    String email = Emailentry.getKey();
					    EmailTypeToken emailTypeToken = (EmailTypeToken)Emailentry.getValue();
					    
					    log("each email is:" + email + " typetoken :" + emailTypeToken);
					    
					    // Tokens from other addresses are skipped, and so are all tokens when the
					    // name map is empty.
					    if(TextUtils.isEmpty(email) || !TextUtils.equals(emailTypeToken.getEmailSource(), bean.mSource) || nameMap == null || nameMap.size() == 0){
					    	continue;
					    }
					    
					    ContentValues insertValues = new ContentValues();
						insertValues.put("raw_contact_id", raw_contact_id);
						insertValues.put("contact_id", contact_id);
						insertValues.put("email", bean.mSource);
						insertValues.put("name", name);
						// The number column is set to null explicitly, so email rows and number
						// rows carry the same set of columns.
						insertValues.putNull("number");
						insertValues.put("version", version);
						insertValues.put("key", email);
						insertValues.put("name_key", email);
						insertValues.put("type", CommonTypeToken.EMAIL_TYPE);
						insertValues.put("str_index", emailTypeToken.getSubType());
						insertValues.put("str_size", -1);
						insertValues.put("is_sim", numbertype);
						insertValues.put("lookup", lookup);
						insertValues.put("search_type", 0);
						putWeightValues(insertValues);
						insertValues.put("visible_in_group", visible);
						insertValues.put("name_digest", digest);
						insertValues.put("alphabet_sort", defaultAlphabetSortKey);
						mValuesList.add(insertValues);
					}
				}
			}
			
			///////////// insert the number!!!!! //////////////
			if(bean.mType == 0 && TextUtils.isEmpty(bean.mSource) == false){
				// A number bean adds one row keyed by its translated form.
				String number = bean.mSource;
				// With an empty name map, no number row is built, although the name loops below
				// still run over the empty map.
				if(nameMap == null || nameMap.size() == 0){
					//maybe some numbers were not inserted!!!
				}else{
					ContentValues insertValues = new ContentValues();
					insertValues.put("raw_contact_id", raw_contact_id);
					insertValues.put("contact_id", contact_id);
					insertValues.put("number", number);
					insertValues.put("name", name);
					insertValues.putNull("email");
					insertValues.put("version", version);
					// The translated number goes into both key columns, while the number column
					// keeps the raw string.
					String normalizedNumber = translateNumber(number);
					insertValues.put("key", normalizedNumber);
					insertValues.put("name_key", normalizedNumber);
					insertValues.put("type", CommonTypeToken.NUMBER_TYPE);
					// Number rows have no position inside the name, so both index columns are -1.
					insertValues.put("str_index", -1);
					insertValues.put("str_size", -1);
					insertValues.put("is_sim", numbertype);
					insertValues.put("lookup", lookup);
					insertValues.put("search_type", 0);
					putWeightValues(insertValues);
					insertValues.put("visible_in_group", visible);
					insertValues.put("name_digest", digest);
					insertValues.put("alphabet_sort", defaultAlphabetSortKey);
					mValuesList.add(insertValues);
				}
			}
			
			// Full-name rows are added once for each bean, whatever its type, so two numbers and
			// one address give three copies, each tagged with its own source.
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
					full_insertValues.put("name", name);
					// Only the column that matches the bean's source gets a value; the other
					// column is set to null.
					if(bean.mType == 1){
						full_insertValues.putNull("number");
						full_insertValues.put("email", bean.mSource);
					}else{
						full_insertValues.put("number", bean.mSource);
						full_insertValues.putNull("email");
					}
					full_insertValues.put("version", version);
					full_insertValues.put("key", PinyinHelper.encodingPinyinToQ(key));	//with spaces , like xia4 tian2
					full_insertValues.put("name_key", key);		//without spaces , like xiatian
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
			
			// The iterator is recreated because the previous one has been exhausted; this pass
			// handles the partial-name types.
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
					capital_insertValues.put("name", name);
					if(bean.mType == 1){
						capital_insertValues.putNull("number");
						capital_insertValues.put("email", bean.mSource);
					}else{
						capital_insertValues.put("number", bean.mSource);
						capital_insertValues.putNull("email");
					}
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
			
			//Insert separately chinese characters and english words!!!
			if(bean.mType == 1){
				// An email address goes in the email argument and the number argument is null; for
				// a number bean the roles swap below.
				insertNameSegment(mContactInfo, null, bean.mSource, segmentedName, defaultAlphabetSortKey);
			}else{
				insertNameSegment(mContactInfo, bean.mSource, null, segmentedName, defaultAlphabetSortKey);
			}
		}
		
		// The T9 copy runs only after the lookup insert and only when rows exist, because it reads
		// the same mValuesList.
		if(mValuesList.size() > 0){
			Collections.sort(mValuesList, new ContentComparator());

			ContentValues[] valuesArray = mValuesList.toArray(new ContentValues[mValuesList.size()]);
			if(valuesArray != null){
				mContext.getContentResolver().bulkInsert(
						Uri.withAppendedPath(QProvider.Q_URI, "lookup"), valuesArray);
			}
			
			//////copy mValuesList's items which contain full name, capital and number to T9 table!!!!!////
			insertToT9Lookup();
		}
		
		// The queue is cleared again once the run finishes, so the singleton keeps no beans from
		// this contact.
		CommonCommunicateMgr.getInstance().reset();
	}
	
	/**
	 * 
	 * copy mValuesList's items which contain full name, capital and number to T9 table!!!!! 
	 */
	private void insertToT9Lookup(){
		// Picks rows from mValuesList by type and bulk-inserts them into t9lookup; the picked
		// ContentValues objects are the same objects already sent to lookup.
		ArrayList<ContentValues> t9lookupValueList = new ArrayList<ContentValues>();
		
		for(ContentValues cv : mValuesList){
			// Every row built in insert sets type, so unboxing the Integer is sound for those
			// rows.
			int type = cv.getAsInteger("type");
			switch(type){
				// The three cases fall through to one branch; reverse name types, email rows and
				// any other type are not copied to t9lookup.
				case CommonTypeToken.PARTIAL_NAME_TYPE:
				case CommonTypeToken.FULL_NAME_TYPE:
				case CommonTypeToken.NUMBER_TYPE:{
					t9lookupValueList.add(cv);
				}
				break;
				
				default:
					break;
			}
		}
		
		// The array keeps its own references, so clearing the list afterwards does not affect the
		// insert.
		ContentValues[] t9lookupValuesArray = t9lookupValueList.toArray(new ContentValues[t9lookupValueList.size()]);
		t9lookupValueList.clear();
		if(t9lookupValuesArray != null){
			mContext.getContentResolver().bulkInsert(
					Uri.withAppendedPath(QProvider.Q_URI, "t9lookup"), t9lookupValuesArray);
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
