/*
 * Looks up the contacts behind call, SMS and MMS events and hands each contact found to a weight
 * processor. A start intent carries, in its type, a ';'-separated list of '$'-separated items.
 * onStart posts that list to a handler on a background HandlerThread, where genWeightBeans and
 * parseBean turn it into WeightBeans and search resolves each bean to a contact. The contact's
 * existing weight rows then decide between a normal and a restore processor, and messages are
 * handled one at a time on that thread.
 */
package com.welrerio.qsc.service;

import android.app.Service;
import android.content.ContentUris;
import android.content.Context;
import android.content.Intent;
import android.database.Cursor;
import android.net.Uri;
import android.os.Handler;
import android.os.HandlerThread;
import android.os.IBinder;
import android.os.Looper;
import android.os.Message;
import android.os.Process;
import android.provider.ContactsContract;
import android.text.TextUtils;

import com.welrerio.qsc.LogTag;
import com.welrerio.qsc.utils.RawWeightUtils;

import java.util.ArrayList;
import java.util.regex.PatternSyntaxException;

public class WService extends Service {
    
    private static final String TAG = "WService";
    
    private static final int EVENT_PROCESS_WEIGHT = 100;
    
    private static final Uri CONTENT_CONVERSATIONS_URI = Uri.parse("content://mms-sms/conversations");
    
    private static final String SEMICOLON = ";";
    
    /**
     * String.split takes a regex, in which a bare '$' anchors the end of input, so the dollar is
     * escaped.
     */
    private static final String DOLLAR = "\\$";
    
    /**
     * These are the type names accepted in an item's first field; TranslateTypes maps them to
     * WeightInfo constants.
     */
    private static final String CALL_TYPE_STRING = "calls";
    private static final String SMS_TYPE_STRING = "sms";
    private static final String MMS_TYPE_STRING = "pdu";
    
    private static final String RECIPIENT_IDS = "recipient_ids";
    
    private static final String ADDRESS = "address";
    
    /**
     * An item must split into exactly this many parts; other items are skipped.
     */
    private static final int ITEM_COUNT = 5;
    
    private Looper mServiceLooper;
    private ServiceHandler mServiceHandler;
    private Context mContext;
    
    private static void log(String msg)
    {
        LogTag.log(TAG,msg);    
    }
    
    
    /**
     * Returns null rather than an empty list when nothing parses. For example,
     * "sms$100$2000$42$7;bad" gives one bean, and "bad" alone gives null.
     */
    private final ArrayList<WeightBean> genWeightBeans(String _types){
        String types = _types;
        String[] typesArray = null;
        try{
            typesArray = types.split(SEMICOLON);
        }catch(PatternSyntaxException e){
            e.printStackTrace();
            typesArray = new String[]{types};
        }
        log("typesArray is:" + typesArray);
        if(typesArray != null){
            for(String t : typesArray){
                log("each type is :" + t);
            }
        }
        if((typesArray == null) || (typesArray.length == 0)){
            return null;
        }
        ArrayList<WeightBean> beanList = null;
        for(String s : typesArray){
            WeightBean bean = parseBean(s);
            if(bean != null){
                if(beanList == null){
                    beanList = new ArrayList<WeightBean>();
                }
                beanList.add(bean);
            }
        }
        if(beanList == null || beanList.size() == 0){
            return null;
        }
        return beanList;
    }
    
    // Item format: type$number$time$id$...
    private WeightBean parseBean(String s){
        String item = s;
        WeightBean result = null;
        String[] itemArray = null;
        try{
            // Any item that does not split into five parts, or whose time or id is not a number,
            // gives null. "sms$100$2000$42$7" gives type SMS, number "100", time 2000 and id 42,
            // while "pdu$100$2000$42$7" takes id 7. A trailing '$' leaves four parts, because
            // split drops trailing empty strings.
            itemArray = item.split(DOLLAR);
            log("The item Array 's count is:" + itemArray.length + " while item is :" + item);
            log("string is :" + itemArray[0]);
            if(itemArray.length == ITEM_COUNT){
                int t = TranslateTypes(itemArray[0]);
                String num = itemArray[1];
                long time = Long.parseLong(itemArray[2]);
                // an MMS is looked up by its thread, the last item; other kinds keep their row id
                long id = Long.parseLong(itemArray[t == WeightInfo.MMS_TYPE ? 4 : 3]);
                result = new WeightBean(t, num, time, id);
            }
        }catch(PatternSyntaxException e){
            e.printStackTrace();
        }catch(Exception ex){
            ex.printStackTrace();
        }
        return result;
    }
    
    /**
     * Unknown type strings fall back to CALL_TYPE, so an unrecognised kind is handled as a call.
     */
    private static int TranslateTypes(String _type){
        String type = _type;
        int result = WeightInfo.CALL_TYPE;
        if(TextUtils.equals(type, CALL_TYPE_STRING)){
            result = WeightInfo.CALL_TYPE;
        }else if(TextUtils.equals(type, SMS_TYPE_STRING)){
            result = WeightInfo.SMS_TYPE;
        }else if(TextUtils.equals(type, MMS_TYPE_STRING)){
            result = WeightInfo.MMS_TYPE;
        }
        return result;
    }
    
   /**
    * Holds one parsed event; mContactBean stays null until search finds a matching contact.
    */
   class WeightBean{
       public WeightBean(int type , String number , long time , long id) {
           mType = type ; 
           mNumber = number ; 
           mTime = time ; 
           mId = id ; 
           mContactBean = null ; 
       }
       
       public String toString(){
           return "[weight bean]:"+mType+" number:"+mNumber+" time:"+mTime+" "+mContactBean;
       }
       
       public int mType;
       public long mTime;
       public String mNumber;
       public long mId;
       public ContactBean mContactBean;
       /**
        * For an MMS the number comes from the thread's recipients; other kinds use the parsed
        * number. An empty number leaves mContactBean unchanged. Otherwise the finally block runs
        * even after the catch returns, so mContactBean is set to the result, which is null when
        * the lookup failed or found no row.
        */
       public void search(){
           String num = null;
           if(WeightBean.this.mType == WeightInfo.MMS_TYPE){
               num = queryMMSAddressByThreadId(WeightBean.this.mId);
           }else{
               num = WeightBean.this.mNumber;
           }
           Cursor cursor = null;
           ContactBean result = null;
           log("queryInPhone with number:"+num);
           if(!TextUtils.isEmpty(num))
           {
               try {
                   String PHONES_PROJECTION[] = new String[] {    
                           "_id", "display_name" };    
                   cursor = WService.this.getContentResolver().        
                       query(Uri.withAppendedPath(ContactsContract.PhoneLookup.CONTENT_FILTER_URI, Uri.encode(num)),PHONES_PROJECTION,null ,null,null);      
                   
                   // Only the first matching row is used: its _id becomes mPersonId and its
                   // display_name becomes the name.
                   if(cursor != null && cursor.moveToFirst() )  {  
                       log("cusor has the value");
                       result = new ContactBean() ; 
                       result.mNumber = num ;  
                       result.mPersonId = cursor.getLong(0) ;
                       result.mName = cursor.getString(1) ; 
                   }    
               } catch (Exception e) {
                   return ; 
               }finally{
                   if(cursor != null)
                   {
                       try {
                           cursor.close();
                       } catch (Exception e) {
                           e.printStackTrace();
                       }
                   }
                   
                   WeightBean.this.mContactBean = result;
               }
           }
       }
       
       /**
        * Returns the thread's single recipient address, or null when the id is negative, the
        * thread has no recipient ids, the thread has several recipients, or a query throws.
        */
       private String queryMMSAddressByThreadId(long thread_id){
           Cursor cursor = null ; 
           String recipient_ids = null ; 
           try {
               if(thread_id >= 0){
                   Uri uri_address = Uri.withAppendedPath(ContentUris.withAppendedId(CONTENT_CONVERSATIONS_URI, thread_id), "recipients") ; 
                   cursor = WService.this.getContentResolver().query(uri_address,null,null,null,null) ;
                   if(cursor != null && cursor.moveToFirst()){
                       recipient_ids = cursor.getString(cursor.getColumnIndexOrThrow(RECIPIENT_IDS)) ;
                   }
                   if(cursor != null)
                   {
                       cursor.close() ; 
                       cursor = null ; 
                   }
                   if(!TextUtils.isEmpty(recipient_ids))
                   {
                       // recipient_ids is space-separated, so "3 9" becomes "3,9" and the query
                       // reads "_id in (3,9)".
                       recipient_ids = recipient_ids.replace(" ", ",");
                       cursor = mContext.getContentResolver().query(Uri.parse("content://mms-sms/canonical-addresses"),
                               null,  
                               "_id in (" + recipient_ids + ")", null, null);
                       StringBuilder sb = new StringBuilder();     
                       while (cursor != null && cursor.moveToNext()) {  
                           String address = cursor.getString(cursor.getColumnIndexOrThrow(ADDRESS));  
                           sb.append(address + ",");
                       }   
                       if (cursor != null) {  
                           cursor.close();  
                       }  
                       // Only a single recipient address is returned
                       if (sb.length() > 0) {  
                           String result = sb.deleteCharAt(sb.length() - 1).toString() ; 
                           // Two or more addresses are joined with commas, as in "a,b", and are
                           // rejected. An address that itself contains a comma is rejected the
                           // same way.
                           if(result.contains(","))result = null ;
                           return result ; 
                       }  
                   }
                   
               }
           } catch (Exception ex) {
               ex.printStackTrace() ; 
           }
           
           return null ;
       }
   }
   /**
    * Result of a phone lookup: the number searched, the contact's display name and the lookup
    * row's _id.
    */
   class ContactBean{
       public String mNumber ;
       public String mName ; 
       public Long mPersonId ;
       
       public String toString() {
           return "[contact bean] :"+mName+" num:"+mNumber+" personId:"+mPersonId ;
       }
   }
    
    public WService() {
        super();
    }
    
    @Override
    public void onCreate() {
        mContext = this ; 
        // All weight work runs on this background-priority thread, off the main thread, one
        // message at a time.
        HandlerThread thread = new HandlerThread(TAG, Process.THREAD_PRIORITY_BACKGROUND);
        thread.start();

        mServiceLooper = thread.getLooper();
        mServiceHandler = new ServiceHandler(mServiceLooper);

    }
    
    @Override
    public void onStart(Intent intent, int startId) {
        // A null intent is ignored.
        if(intent != null){
            String magic_word = intent.getStringExtra("magic") ; 
            log("WService , intent magic word:"+magic_word);
            if(TextUtils.equals(magic_word, "magic_weight"))
            {
                // The payload arrives as the intent type, which is how QReceiver sets it. A
                // missing magic word or an empty type posts nothing.
                String types = intent.getType() ; 
                if(mServiceHandler != null && !TextUtils.isEmpty(types))
                {
                    mServiceHandler.sendMessageDelayed(Message.obtain(mServiceHandler, EVENT_PROCESS_WEIGHT, types), 20) ; 
                }
            }
        }
    }
    
    @Override
    public void onDestroy() {
        // Quitting the looper ends the thread and drops any messages still pending.
        mServiceLooper.quit();
    }

    @Override
    public IBinder onBind(Intent intent) {
        return null;
    }

    private final class ServiceHandler extends Handler {
        public ServiceHandler(Looper looper) {
            super(looper);
        }
        
        @Override
        public void handleMessage(Message msg) {
            if(msg != null){
                switch(msg.what){
                    case EVENT_PROCESS_WEIGHT:
                        try{
                            String types = (String)msg.obj;
                            ArrayList<WeightBean> beanList = genWeightBeans(types);
                            log("bean list is:" + beanList);
                            if(beanList != null){
                                // The catch sits outside the loop, so an exception for one bean
                                // leaves the rest of this message's beans unprocessed.
                                for(WeightBean b : beanList){
                                    log("before search  bean is:" + b);
                                    b.search();
                                    ContactBean cb = b.mContactBean;
                                    if(cb != null){
                                        log("after search  bean is:" + b);
                                        ArrayList<WeightInfo> rawInfoList = RawWeightUtils.getWeightInfoByPersonID(mContext, cb.mPersonId);
                                        WeightProcesser processer = null;
                                        // A contact that already has weight rows goes to
                                        // NormalWeightProcesser; a null or empty list selects
                                        // RestoreWeightProcesser.
                                        if((rawInfoList != null) && (rawInfoList.size() > 0)){
                                            processer = new WeightProcesser.NormalWeightProcesser(mContext, rawInfoList, b);
                                        }else{
                                            processer = new WeightProcesser.RestoreWeightProcesser(mContext, rawInfoList, b);
                                        }
                                        processer.process();
                                        processer.clear();
                                        // The pause follows only contacts that were processed;
                                        // beans with no contact are passed over without it.
                                        QService.doSleep();
                                    }
                                }
                                beanList.clear();
                            }
                        }catch(Exception e){
                            e.printStackTrace();
                        }
                        break;
                    default:
                        break;
                }
            }
        }
    }    
}
