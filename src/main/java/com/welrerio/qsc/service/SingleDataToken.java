/*
 * A contacts task for one raw contact, or a delete-all task when it is built with empty args.
 * process either deletes all contacts or sends the bean's operation code to the insert, update or
 * delete handler for that single id.
 */
package com.welrerio.qsc.service;

import android.content.Context;
import android.text.TextUtils;

public class SingleDataToken extends DataToken {
    
    private OperateBean mBean ; 
    
    private boolean mDeleteAll = false ; 
    
    public SingleDataToken(Context context, String args)
    {
        super(context,args);
        
        // Only this constructor can mark a delete-all. It leaves mBean null, so non-empty args
        // here give a token whose prepare returns false.
        if(TextUtils.isEmpty(args))
        {
            mDeleteAll = true ; 
            log("SingleDataToken created , this is a DELETE ALL signal") ;
        }
    }

    public SingleDataToken(Context context, String args,OperateBean bean) {
        super(context, args);
        mBean = bean ; 
        mDeleteAll = false ; 
        log("SingleDataToken created :"+args);
    }

    @Override
    protected void process() {
        if(mDeleteAll)
        {
            processDeleteAllContacts() ;
        }else
        {
            Long rcid = mBean.mID ; 
            int op_code = mBean.mOp ; 
            // The handlers take a Long[], so toArray supplies the single id in that form.
            Long[] rcid_array = toArray(rcid) ; 
            // 1: insert, 2: update, 3: delete
            switch(op_code)
            {
                case INSERT:
                    processInsertContact(rcid_array) ; 
                    break ; 
                case UPDATE:
                    processUpdateContact(rcid_array) ;
                    break ; 
                case DELETE:
                    processDeleteContact(rcid_array) ;
                    break ; 
            }
        }
    }

    @Override
    protected boolean prepare() {
        return  mBean != null || mDeleteAll;
    }

    
    protected void clear() {
        mBean = null ; 
        super.clear() ;
    }

}
