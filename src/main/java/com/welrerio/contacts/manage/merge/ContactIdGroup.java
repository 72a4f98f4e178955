/*
 * A HashSet of raw contact ids that can test for overlap with another group and move all of its
 * ids into another group, emptying itself.
 */
package com.welrerio.contacts.manage.merge;

import java.util.HashSet;

public class ContactIdGroup extends HashSet<Long>{

    private static final long serialVersionUID = 1L;

    public boolean hasSameContactId(ContactIdGroup group){
        for (Long rawId : this) {
            if(group.contains(rawId)){
                return true;
            }
        }
        return false;
    }

    public void moveTo(ContactIdGroup dstGroup){
        dstGroup.addAll(this);
        this.clear();
    }

}
