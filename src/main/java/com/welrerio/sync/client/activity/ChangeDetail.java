/*
 * Turns a serialized change request into a list of ChangeItem rows for phones, the name and
 * emails, each paired with an account field key. The constructor parses the string once.
 * getChangeItemList appends phone, then name, then email items to the same itemList, so a second
 * call appends the items again. New phones and emails get fresh numbered keys from AccountInfo,
 * while updated ones keep the key found by matching their original value.
 */
package com.welrerio.sync.client.activity;

import android.content.Context;
import android.text.TextUtils;

import com.welrerio.common.account.AccountInfo;
import com.welrerio.pim.jcontact.JContact;
import com.welrerio.sync.changerequest.ChangeRequest;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class ChangeDetail {

	/**
	 * An index of 0 yields "email_address", and 3 yields "email_3_address". The phone format works
	 * the same way before the type prefix: "telephone_number" or "2_telephone_number".
	 */
	private static final String EMAIL_TYPE_FORMAT_STR = "email_%saddress";
	private static final String PHONE_TYPE_FORMAT_STR = "%stelephone_number";
	
	private Context mContext;
	private String mAccountJson;
    private ChangeRequest changeRequest;
    private List<ChangeItem> itemList;
    

    public ChangeDetail(String changes, Context c, String accountJson){
    	mContext = c;
        changeRequest = ChangeRequest.parse(changes);
        itemList = new ArrayList<ChangeItem>();
        mAccountJson = accountJson;
    }
    
    private void checkAndAddEmailItem(){
        List<JContact.TypedEntity> newDeviceEmails = changeRequest.getChangedEmail(ChangeRequest.MODE_ADDED);
        // Emails from getChangedEmail(MODE_ADDED) get fresh account type indexes and no original value.
        if (newDeviceEmails != null){
        	List<Integer> handledTypeList = new ArrayList<Integer>();
			// Traced from a starting index of 0: the first email uses 0 ("email_address"); for the
			// second, 0 is taken so the index becomes 1, then is moved to 2 ("email_2_address");
			// for the third, 2 is taken so it becomes 3.
			int currentEmailTypeIndex = AccountInfo.generateAvailableAccountEmailTypeIndex(mContext, mAccountJson);
        	for(JContact.TypedEntity d : newDeviceEmails){
				
				if (handledTypeList.contains(currentEmailTypeIndex)){
					currentEmailTypeIndex++;
				}
				
				/**
				 * Index 1 is never used for a new email; it is moved on to 2.
				 */
				if ( currentEmailTypeIndex == 1 ) {
					currentEmailTypeIndex = 2;
				}

				handledTypeList.add(currentEmailTypeIndex);
				
				String accModify = String.format(EMAIL_TYPE_FORMAT_STR, currentEmailTypeIndex ==  0 ? "" : currentEmailTypeIndex + "_");
				itemList.add(new ChangeItem(d.getValue(), "", accModify, ChangeItem.ADD_CHANGE,
						ChangeItem.FIELD_EMAIL));

            }
        }

        List<JContact.TypedEntity> upDatedEmails = changeRequest.getChangedEmail(ChangeRequest.MODE_UPDATED);
        if (upDatedEmails != null){
        	for(JContact.TypedEntity d : upDatedEmails){
        		// An updated email is listed only when its original value is non-empty. Its
        		// account key is looked up by that original value.
        		String storedValue = changeRequest.getUpdatedEmailOriginalValue(d.getType());
        		if (!TextUtils.isEmpty(storedValue)){        			
        								        			        		
        			String accountEmailTypeStr = AccountInfo.getAccountEmailTypeByValue(
        					AccountInfo.EMAIL_MATCHER.get(d.getType()), storedValue, mAccountJson, mContext);
        			itemList.add(new ChangeItem(d.getValue(), storedValue, accountEmailTypeStr, ChangeItem.UPDATE_CHANGE,
        					ChangeItem.FIELD_EMAIL));
        			
        		}
        	}
        }
    }
    
    private void checkAndAddNameItem(){
        // An updated name takes precedence, and an added name is checked only when no updated name
        // exists. An updated name with an empty original value adds nothing.
        String changedName = changeRequest.getChangedName(ChangeRequest.MODE_UPDATED);
		if (!TextUtils.isEmpty(changedName)){			
			String storedValue = changeRequest.getUpdateNameOriginalValue();
			if (!TextUtils.isEmpty(storedValue)){      			   			        			        		
        			        					        			        		
        			itemList.add(new ChangeItem(changedName, storedValue, "display_name",
        					ChangeItem.UPDATE_CHANGE, ChangeItem.FIELD_NAME));
        	}	
		}else{
			changedName = changeRequest.getChangedName(ChangeRequest.MODE_ADDED);
			if (!TextUtils.isEmpty(changedName)){
				itemList.add(new ChangeItem( changedName, "", "display_name",
    					ChangeItem.ADD_CHANGE, ChangeItem.FIELD_NAME ));
			}
		}
    }
    
    private void checkAndAddPhoneItem(){
    	List<JContact.TypedEntity> insertedPhones = changeRequest.getChangedPhone(ChangeRequest.MODE_ADDED);
    	if(insertedPhones != null){
    		// Keeps the last index used per phone type, so repeats of a type count up from it
    		// instead of asking AccountInfo again. For example, with a start of 0 for a type, the
    		// first phone uses 0 and gets prefix + "telephone_number"; the second gets 1, which is
    		// moved to 2, giving prefix + "2_telephone_number".
    		Map<String, Integer> fullList = new HashMap<String, Integer>();
    		for( JContact.TypedEntity t: insertedPhones ){
    			
    			String phoneType = AccountInfo.PHONE_MATCHER.get(t.getType());
    			
    			String prefix = AccountInfo.getAccuntPhoneTypePrefix(phoneType);
    			
    			int initPhoneTypeIndex;
    			
    			if ( fullList.containsKey(phoneType) ) {
					initPhoneTypeIndex = fullList.get(phoneType) + 1;
				} else {
					initPhoneTypeIndex = AccountInfo.generateAvailableAccountPhoneTypeIndex(phoneType,
							mAccountJson, mContext);
				}
    			
    			if (initPhoneTypeIndex == 1) {
    				initPhoneTypeIndex = 2;
				}
    			
    			fullList.put(phoneType, initPhoneTypeIndex);
    			
    			String right = String.format(PHONE_TYPE_FORMAT_STR, initPhoneTypeIndex == 0 ? "" : initPhoneTypeIndex + "_");
    			String accModify = prefix + right;
    			itemList.add(new ChangeItem(t.getValue(), "", accModify, ChangeItem.ADD_CHANGE,
    					ChangeItem.FIELD_PHONE));
    		}
    	}
    	
        List<JContact.TypedEntity> newDevicePhones = changeRequest.getChangedPhone(ChangeRequest.MODE_UPDATED);
        if (newDevicePhones != null){
        	for(JContact.TypedEntity t : newDevicePhones){
        		// As with emails, an updated phone is listed only when its original value is
        		// non-empty, and its key comes from a lookup by that value.
        		String storedValue = changeRequest.getUpdatePhoneOriginalValue(t.getType());
        		if(!TextUtils.isEmpty(storedValue)){
        			String accountPhoneTypeStr = AccountInfo.getAccountPhoneTypeByValue(
        					AccountInfo.PHONE_MATCHER.get(t.getType()), storedValue, mAccountJson, mContext);
        			
        			itemList.add(new ChangeItem(t.getValue(), storedValue, accountPhoneTypeStr, ChangeItem.UPDATE_CHANGE,
        					ChangeItem.FIELD_PHONE));
        		}
        	}
        }
    }

    public List<ChangeItem> getChangeItemList(){
    	checkAndAddPhoneItem();
    	checkAndAddNameItem();
    	checkAndAddEmailItem();
    	return itemList;
    }
    
    public String getFirstName(){
        return changeRequest.getContactFirstName();
    }
    
    public String getLastName(){
        return changeRequest.getContactLastName();
    }

    public String getMiddleName(){
        return changeRequest.getContactMiddleName();
    }
}
