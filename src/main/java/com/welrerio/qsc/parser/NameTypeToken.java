/*
 * Name token recording an index, a size and an optional alphabet sort key, with subclasses for
 * full and partial name matches. Each subclass stores the forward type code; when built with
 * reverse true, getType reports the matching reverse code instead, and the stored type code stays
 * unchanged.
 */
package com.welrerio.qsc.parser;

public class NameTypeToken extends CommonTypeToken {
	private int mIndex;
	private int mSize;
	protected boolean mReverse = false;
	private String mAlphabetSortKey;

	public int getIndex() {
		return mIndex;
	}

	public int getSize() {
		return mSize;
	}

	/**
	 * Gives the reverse flag as 1 or 0 instead of a boolean.
	 */
	public int getReverse() {
		return mReverse ? 1 : 0;
	}

	@Override
	public String getAlphabetSortKey() {
		// Falls back to the base empty string when no key was given, so callers never get null.
		return null == mAlphabetSortKey ? super.getAlphabetSortKey()
				: mAlphabetSortKey;
	}

	public NameTypeToken(int _type, int _index, int _size,
			String alphaSortKey) {
		super(_type);
		mIndex = _index;
		mSize = _size;
		mAlphabetSortKey = alphaSortKey;
	}

	public static class FullNameTypeToken extends NameTypeToken {

		public FullNameTypeToken(int _index, int _size, String alphaSortKey,
				boolean reverse) {
			super(FULL_NAME_TYPE, _index, _size, alphaSortKey);
			mReverse = reverse;
		}

		public FullNameTypeToken(int _index, int _size, String alphaSortKey) {
			super(FULL_NAME_TYPE, _index, _size, alphaSortKey);
		}

		/**
		 * A reversed full name reports 500 instead of 200; the three-argument constructor leaves
		 * mReverse false.
		 */
		@Override
		public int getType() {
			return mReverse ? REVERSE_FULL_NAME_TYPE : super.getType();
		}
	}

	public static class PartialNameTypeToken extends NameTypeToken {
		public PartialNameTypeToken(int _index, int _size,
				String alphaSortKey, boolean reverse) {
			super(PARTIAL_NAME_TYPE, _index, _size, alphaSortKey);
			mReverse = reverse;
		}

		public PartialNameTypeToken(int _index, int _size, String alphaSortKey) {
			super(PARTIAL_NAME_TYPE, _index, _size, alphaSortKey);
		}

		/**
		 * A reversed partial name reports 400 instead of 100.
		 */
		@Override
		public int getType() {
			return mReverse ? REVERSE_PARTIAL_NAME_TYPE : super.getType();
		}
	}
}
