/*
 * Pairs a raw contact id with a character key. Equality and hashing use only the key characters,
 * so entries from different contacts with the same key are equal. The array is stored and returned
 * by reference, not copied.
 */
package com.welrerio.contacts.manage.merge;

public class KeyValues {
	private char[] mValue;
	private long mId;

	public KeyValues(long contactsId, char[] value) {
		mId = contactsId;
		mValue = value;
	}

	@Override
	public boolean equals(Object o) {
		int len = 0;
		if (!(o instanceof KeyValues)) {
			return false;
		} else {
			len = this.mValue.length;
			if (len != ((KeyValues) o).mValue.length) {
				return false;
			}
			for (int i = 0; i < len; i++) {
				if (mValue[i] != ((KeyValues) o).mValue[i]) {
					return false;
				}
			}
		}
		return true;
	}

	@Override
	public int hashCode() {
		return new String(mValue).hashCode();
	}

	public long id() {
		return mId;
	}

	@Override
	public String toString() {
		StringBuilder sb = new StringBuilder();
		sb.append("id = ");
		sb.append(mId);
		sb.append(", ");
		sb.append("value = ");
		sb.append(new String(mValue));
		return sb.toString();
	}

	public char[] value() {
		return mValue;
	}
}
