/*
 * Turns database-change messages into contact-processing tokens and runs them one at a time on a
 * worker thread. handleMessage parses each message, keeps only changes to the contacts database's
 * raw_contacts table, and queues a token. The QSchedule worker, started by the constructor, takes
 * tokens oldest first under the mSync lock and runs each one outside the lock. Callers change the
 * queue only under mSync and then notify it, so a waiting worker re-checks the queue.
 */
package com.welrerio.qsc.service;

import android.content.Context;
import android.text.TextUtils;

import com.welrerio.qsc.LogTag;

import java.util.LinkedList;
import java.util.StringTokenizer;

public class QHook {
    /**
     * Tokens are added at the head and removed from the tail, so the worker handles them in
     * arrival order.
     */
    private LinkedList<DataToken> mQueue = new LinkedList<DataToken>();
    
    private Thread mThread = null;
    
    private Object mSync = new Object();
    
    private boolean mDestroy = false;
    
    /**
     * While this is true the worker leaves queued tokens in place and waits. The setter does not
     * notify mSync, so after the flag is cleared a waiting worker resumes only when
     * aWakeQueryQueue, AddToQueue or clearQueue notifies.
     */
    private boolean mShouldWaitSyncComplete = false ; 
    
    void setShouldWaitSyncComplete(boolean waitSync)
    {
        mShouldWaitSyncComplete = waitSync ; 
    }
    
    boolean getShouldWaitSyncComplete()
    {
        return mShouldWaitSyncComplete ; 
    }
    private Context mContext = null;
    
    QHook(Context context) {
        mContext = context ; 
        mThread = new QSchedule() ; 
        mThread.start() ; 
    }
    
    private static void log(String msg)
    {
        LogTag.log("QHook",msg);    
    }
    
    // Message format: dbPath$table$rowids$operation
    public void handleMessage(String insertMsg) {
        // StringTokenizer skips empty tokens, so "a$$b$c$1" still yields four tokens; a message
        // with any other token count is ignored.
        StringTokenizer str = new StringTokenizer(insertMsg, "$") ;
        if(str.countTokens() == 4)
        {
            String dbName = str.nextToken() ; 
            String tableName = str.nextToken() ; 
            String RowID = str.nextToken() ; 
            // A fourth token that is not an integer makes parseInt throw NumberFormatException out
            // of this method.
            int type = Integer.parseInt(str.nextToken()) ;
            if(TextUtils.equals(dbName, "/data/data/com.android.providers.contacts/databases/contacts2.db")
                && TextUtils.equals(tableName, "raw_contacts")){
                // A row id of "0" with operation 1 means delete all, as in
                // "...contacts2.db$raw_contacts$0$1": pending tokens are dropped and one
                // delete-all token (null args) is queued. A row id of "0" with any other operation
                // goes to DataToken.obtain like any other row id.
                if(TextUtils.equals(RowID, "0") && type == 1)
                {
                    clearQueue();
                    AddToQueue(new SingleDataToken(mContext, null)); 
                    
                }else if(!TextUtils.isEmpty(RowID))
                {
                    DataToken mToken = DataToken.obtain(mContext, RowID) ; 
                    if( mToken != null)
                    {
                        AddToQueue(mToken) ;
                    }
                }
            }
        }
    }
    
    
    private void AddToQueue(DataToken token) {
        synchronized(mSync){
            mQueue.addFirst(token) ; 
            mSync.notifyAll();
        }
    }
    
    public void clearQueue() {
        log("clear the queue to let full update do this or received delete all intent . ");
        synchronized(mSync){
            if(mQueue != null)
            {
                int size = mQueue.size() ; 
                log(" | | | | | | | | clear the queue to 0 , before size:" + size);
                mQueue.clear() ; 
                
            }
            mSync.notifyAll() ;
        }
    }

    
    public void aWakeQueryQueue()
    {
        synchronized(mSync){
            mSync.notifyAll() ;
        }
    }
    
    private class QSchedule extends Thread{
        QSchedule() {
            super() ; 
        }
        
        @Override
        public void run() {
            while(!mDestroy)
            {
                DataToken p = null ; 
                synchronized (mSync) {
                    if(!mQueue.isEmpty() && !mShouldWaitSyncComplete)
                    {
                        p = mQueue.removeLast() ; 
                    }else
                    {
                        try {
                            if(mShouldWaitSyncComplete)
                            {
                            }
                            mSync.wait() ; 
                        } catch (InterruptedException e) {
                           
                        }
                    }
                }
                // The token runs outside the lock, so handleMessage can keep queueing while it
                // works.
                if(p != null)
                    p.run() ; 
                
                try {
                    sleep(100);
                } catch (Exception e) {
                }
                QService.doSleep(400);
            }
        }
    }
}
