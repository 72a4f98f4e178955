package com.welrerio.richmessage.ui;

import android.content.Context;
import android.text.InputFilter;
import android.text.Spanned;
import android.util.Log;
import android.widget.Toast;

import com.welrerio.richmessage.MmsConfig;
import com.welrerio.richmessage.R;

/**
 * Caps the subject by its byte length in the platform default charset, not by character count.
 */
class SubjectLengthFilter implements InputFilter {
	static final int SUBJECT_MAX_LENGTH = MmsConfig.getMaxSubjectLength();
	private final String TAG = "SubjectLengthFilter";
	private Context _mCtx = null;
	private int _mMax = 0;

	SubjectLengthFilter(Context ctx, int length) {
		super();
		
		if(null == ctx){
			Log.e(TAG,"SubjectLengthFilter()-error: ctx is null");
		}
		_mCtx = ctx;
		_mMax = length;
	}

	@Override
	public CharSequence filter(CharSequence source, int start, int end,
			Spanned dest, int dstart, int dend) {
		
		int incomingCharsNum = 0;
		int leftLen;
		// Bytes left once the replaced range is removed. With max 40, dest 30 bytes and 5 bytes
		// replaced, 40 - 25 = 15.
		leftLen = _mMax
				- (dest.toString().getBytes().length - dest
						.subSequence(dstart, dend).toString().getBytes().length);

		if (leftLen <= 0) {
			if (null != _mCtx) {
				Toast.makeText(_mCtx, R.string.cannot_add_text_to_subject,
						Toast.LENGTH_SHORT).show();
			}

			// Returning "" rejects the whole input.
			return "";
		}

		incomingCharsNum = source.subSequence(start, end).toString().getBytes().length;
		/*
		 * sometimes we paste too much words into the subject editor,
		 * we just handle for one time, so need to calc it.( eg2)
		 */
		if (leftLen < incomingCharsNum) {
			if (null != _mCtx) {
				Toast.makeText(_mCtx, R.string.cannot_add_text_to_subject,
						Toast.LENGTH_SHORT).show();
			}
			
			/*
			 * eg1: 
			 * in case calc and compare useless for a big test, caculate octets by chars
			 * if there is no nonramp char in subject.
			 * Maybe there are some better way to do it.
			 */
			int keepChars = leftLen / 3;
			// The search starts at leftLen / 3 chars, at most 3 bytes each, and grows until the
			// prefix no longer fits. With 10 bytes left and 15 ASCII chars pasted, it keeps 10.
			int sourceLen = end - start;
			for(int i = keepChars; i <= sourceLen; i++){
				if(leftLen < source.subSequence(start, start+i).toString().getBytes().length){
					keepChars = i - 1;
					break;
				}
			}
			if(keepChars < 0)keepChars = 0;
			if(keepChars > 0 && Character.isHighSurrogate(source.charAt(start+keepChars-1)))keepChars--;
			
			/*
			 * eg2:
			 * trucate chars from start to start+keepChars 
			 * when sum length is more than the left length
			 */
			return source.subSequence(start, start+keepChars);			
		}

		// Null accepts the source unchanged.
		return null;
	}

}
