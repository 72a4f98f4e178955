/*
 * Holds shared integer type codes, bit flags and masks, plus a holder for a pair of ids and a list
 * of such pairs. The type codes 100 to 2000 have the same values as the token type codes in
 * CommonTypeToken. The five bit flags each take a separate bit, so they can be OR-ed into one int.
 * TwinIDList.containFirst scans its pairs in order and compares only the rcid side.
 */
package com.welrerio.qsc;

import java.util.ArrayList;

public class Constant {

	public static final int TYPE_PARTIAL_NAME = 100;
	public static final int TYPE_FULL_NAME = 200;
	public static final int TYPE_HANZI_NAME = 300;
	public static final int TYPE_REVERSE_PARTIAL_NAME = 400;
	public static final int TYPE_REVERSE_FULL_NAME = 500;
	public static final int TYPE_NUMBER = 1000;
	public static final int TYPE_EMAIL = 2000;

	/**
	 * The flags are 1, 2, 4, 8 and 16 for partial name, full name, number, Hanzi and email, so
	 * full name plus number is 2 | 4 = 6.
	 */
	public static final int FULL_NAME_BIT = (0x1) << 1;
	public static final int PARTIAL_NAME_BIT = 0x1;
	public static final int HANZI_NAME_BIT = 0x1 << 3;
	public static final int EMAIL_BIT = 0x1 << 4;
	public static final int NUMBER_BIT = 0x1 << 2;
	
	public static final int LIST_MASK = 0xfff0000;
	public static final int ORDER_MASK = 0xF000;
	public static final int NUMBER_MASK = 0x1 << 8;
	public static final int MODE_MASK = 0xFF;
	public static final int FULL_VALUE = 0xfff;
	
	public static final int PERCENT = 100;
	
	public static final String MAGIC = "magic";
	public static final String MAGIC_WEIGHT = "magic_weight";
	
    public static final int STEP_1 = 1;
    public static final int STEP_2 = 2;
    public static final int STEP_3 = 3;
    public static final int STEP_4 = 4;
	
    public static final int TOTAL_STEP = STEP_4;
    
    /**
     * The -1 initial values are always replaced in the constructor, which may store null in either
     * field.
     */
    public static class TwinID{
		public Long rcid = -1l;
		public Long cid = -1l;
		
		public TwinID(Long _rcid, Long _cid){
			rcid = _rcid;
			cid = _cid;
		}
	}
	
	public static class TwinIDList extends ArrayList<TwinID>{

		public static TwinIDList obtain(){
			return new TwinIDList();
		}
		
		/**
		 * Returns true at the first pair whose rcid equals id, including when both are null; cid
		 * is never checked, and an empty list gives false.
		 */
		public boolean containFirst(Long id){
			if(size()>0){
				for(TwinID tid:this)
				{
					// Compares by value rather than with ==, because == on Long objects can be
					// false for equal values outside the small boxed cache.
					if(tid.rcid == null ? id == null : tid.rcid.equals(id))
						return true;
				}
			}
			return false;
		}
		
	}
}
