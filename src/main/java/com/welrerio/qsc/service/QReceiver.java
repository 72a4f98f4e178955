/*
 * Forwards broadcasts to the two services as startService intents and uses the intent type to name
 * the event. Database-change and weight broadcasts carry their payload in the "value" extra and
 * are dropped when it is empty. Sync begin and end go to QService, and the start-up broadcast
 * starts both services.
 */
package com.welrerio.qsc.service;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.text.TextUtils;

import com.welrerio.qsc.LogTag;

public class QReceiver extends BroadcastReceiver {
    private static final String TAG = "QSC";
    
    private static void log(String msg)
    {
        LogTag.log(TAG,msg);    
    }
    
    private static final String VALUE = "value" ;
    
    private static final String SQLITE_CHANGE_ACTION = "com.welrerio.richmessage.SQLITE_CHANGE" ;
    /**
     * The public type constants hold the same strings as the actions, so a forwarded intent's type
     * equals the broadcast action it came from.
     */
    public static final String TYPE_SQLITE_CHANGE = SQLITE_CHANGE_ACTION ; 

    private static final String ACTION_SYNC_START = "art.sync.BATCH_DATA_ACTION_BEGIN";
    private static final String ACTION_SYNC_END = "art.sync.BATCH_DATA_ACTION_END";
    public static final String TYPE_SYNC_START = ACTION_SYNC_START;
    public static final String TYPE_SYNC_END = ACTION_SYNC_END;

    @Override
    public void onReceive(Context context, Intent intent) {
        // A null action matches no branch, because each comparison calls equals on a constant.
        String action = intent.getAction() ; 
        try {
            if(SQLITE_CHANGE_ACTION.equals(action))
            {
                
                String values =	intent.getStringExtra(VALUE);
                log("receiver values:"+values);
                if(!TextUtils.isEmpty(values))
                {
                    // The payload is forwarded under an extra whose key is the type string itself.
                    context.startService(new Intent(context, QService.class).setType(TYPE_SQLITE_CHANGE).putExtra(TYPE_SQLITE_CHANGE, values)) ;
                }
            }else if(ACTION_SYNC_START.equals(action))
            {
                context.startService(new Intent(context, QService.class).setType(ACTION_SYNC_START)) ; 
            }else if(ACTION_SYNC_END.equals(action))
            {
                log("oms.android.sync.SyncIntent.INTENT_BATCH_DATA_ACTION_END received");
                context.startService(new Intent(context, QService.class).setType(ACTION_SYNC_END)) ; 
            }
            else if("com.welrerio.richmessage.action.START_UP".equals(action))
            {
                context.startService(new Intent(context, QService.class)) ; 
                context.startService(new Intent(context, WService.class)) ;
            }
            else if("com.welrerio.richmessage.contacts.weight".equals(action))
            {
                String values =	intent.getStringExtra(VALUE);
                log("receiver values:"+values);
                // WService reads this payload from the intent type and acts only when the "magic"
                // extra equals "magic_weight", so both must be set.
                if(!TextUtils.isEmpty(values)){
                    Intent start = new Intent(context, WService.class) ;
                    start.putExtra("magic", "magic_weight");
					start.setType(values);
					context.startService(start) ;
				}
			} 
        } catch (RuntimeException e) {
            LogTag.logg(TAG, "start service failed for action " + action + ": " + e);
        }
    }

  
    
}
