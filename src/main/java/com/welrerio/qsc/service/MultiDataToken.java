/*
 * Carries a batch of operation beans and handles them grouped by kind. process sorts each bean's
 * id into an insert, update or delete list by its mOp, then hands each non-empty list to
 * processInsertContact, processUpdateContact and processDeleteContact, in that order. prepare
 * reports whether there is anything to do. clear empties and nulls the lists, so an instance is
 * processed once.
 */
package com.welrerio.qsc.service;

import android.content.Context;

import java.util.ArrayList;
import java.util.List;

/**
 * @hide
 *
 * MultiDataToken processes a list of insert, update and delete operations.
 * <br/><br/>
 *
 * @see DataToken
 *
 */
public class MultiDataToken extends DataToken {
    private List<DataToken.OperateBean> mBeanList;
    private List<Long> deleteList = new ArrayList<Long>();
    private List<Long> updateList = new ArrayList<Long>();
    private List<Long> insertList = new ArrayList<Long>();

    /**
     * Keeps the caller's list itself, so clear also empties the list the caller passed in.
     */
    MultiDataToken(Context context, String action,
           List<DataToken.OperateBean> beanList) {
        super(context, action);
        mBeanList = beanList;
        if ( beanList != null )
          log("MultiDataToken created :" + action + " list size :" + beanList.size());
        else
          log("MultiDataToken created :" + action + " list size is 0 , it will quit");
    }

    @Override
    public void process() {
        // First, I will separate them into different ArrayList.
        for (DataToken.OperateBean operate : mBeanList) {
            // An id whose beans carry several operations lands in several lists and is processed
            // for each: inserts first, then updates, then deletes. Ids keep their order within a
            // list, and beans with any other operation are ignored.
            switch (operate.mOp) {
                case INSERT:
                    insertList.add(operate.mID);
                    break;
                case UPDATE:
                    updateList.add(operate.mID);
                    break;
                case DELETE:
                    deleteList.add(operate.mID);
                    break;
                default:
                    break;
            }
        }

        // insert contact ;
        if (insertList.size() > 0) {
            Long[] id = insertList.toArray(new Long[insertList.size()]);
            processInsertContact(id);
        }

        // update contact ;
        if (updateList.size() > 0) {
            Long[] id = updateList.toArray(new Long[updateList.size()]);
            processUpdateContact(id);
        }

        // delete contact
        if (deleteList.size() > 0) {
            Long[] id = deleteList.toArray(new Long[deleteList.size()]);
            processDeleteContact(id);
        }
    }

    @Override
    protected boolean prepare() {
       return mBeanList != null && mBeanList.size() > 0;
    }

    @Override
    protected void clear() {
        if ( mBeanList != null) {
            mBeanList.clear();
            mBeanList = null;
        }
        deleteList.clear();
        updateList.clear();
        insertList.clear();
        // The lists are nulled after clearing, so calling process or clear again on this instance
        // fails on a null list.
        insertList = null;
        updateList = null;
        deleteList = null;
        super.clear();
    }

}
