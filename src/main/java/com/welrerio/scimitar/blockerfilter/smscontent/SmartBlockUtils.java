/*
 * Loads SMS filter patterns from an XML asset into a static list and tests message bodies against
 * them. initFilterContent parses filter/SMSFilter.xml through a SAX handler, but only while the
 * list is empty. isMatched then walks the list, decodes each entry with Des3 and tests it as a
 * regular expression. If loading fails, the list stays empty and every check returns false.
 */
package com.welrerio.scimitar.blockerfilter.smscontent;

import android.content.Context;
import android.text.TextUtils;

import com.welrerio.scimitar.blockerfilter.ScimitarLog;
import com.welrerio.scimitar.blockerfilter.Utils;

import java.io.IOException;
import java.io.InputStream;
import java.util.ArrayList;

import javax.xml.parsers.SAXParser;
import javax.xml.parsers.SAXParserFactory;

public class SmartBlockUtils {
	private static final String TAG = "SmartBlockUtils";

	private static ArrayList<String> mSMSFilterContent = new ArrayList<String>();

	/**
	 * Any load or parse error is only logged and leaves the list empty, so the next call tries to
	 * load the asset again.
	 */
	public static void initFilterContent(Context c) {
		try {
			if (mSMSFilterContent.isEmpty() || mSMSFilterContent.size() < 1) {
				InputStream in = c.getAssets().open("filter/SMSFilter.xml");
				try {
					// The static list is replaced only after parse returns, so a failed parse
					// never leaves a partial list.
					mSMSFilterContent = parse(in);
				} finally {
					in.close();
				}
			}
		} catch (IOException e) {
			ScimitarLog.e(TAG, e.toString(), e);
		} catch (Exception e) {
			ScimitarLog.e(TAG, e.toString(), e);
		}
	}

	/**
	 * Streams the XML through XMLPaserHandler and returns the list of entries that the handler
	 * collected.
	 */
	private static ArrayList<String> parse(InputStream input) throws Exception {
		SAXParserFactory factory = SAXParserFactory.newInstance();
		SAXParser saxParser = factory.newSAXParser();
		XMLPaserHandler handler = new XMLPaserHandler();
		saxParser.parse(input, handler);
		return handler.getFilterContent();
	}

	public static final boolean isMatchedAndInitFilterContent(Context context,
			String smsBody) {
		initFilterContent(context);
		return isMatched(context, smsBody);
	}

	/**
	 * Filter patterns are stored 3DES-encrypted; each one is decoded and
	 * matched as a regular expression against the message body.
	 */
	public static final boolean isMatched(Context context, String smsBody) {
		try {
			if (mSMSFilterContent.size() > 0) {
				for (String filterModel : mSMSFilterContent) {
					// An empty or null body skips every pattern, so the method returns false.
					if (!TextUtils.isEmpty(filterModel)
							&& !TextUtils.isEmpty(smsBody)) {
						try {
							String model = Des3.decode(filterModel,
									Utils.Encrypt.md5("com.welrerio.scimitar.blacklist"));
							// String.matches needs the whole body to match: ".*prize.*" matches
							// "You won a prize!", but "prize" alone does not.
							if (smsBody.matches(model)) {
								return true;
							}
						} catch (Exception e) {
							// A pattern that cannot be decoded or compiled is logged and skipped.
							ScimitarLog.e(TAG, e.toString(), e);
						}
					}
				}
			}
		} catch (Exception e) {
			// Any other exception ends the scan and the result is false.
			ScimitarLog.e(TAG, e.toString(), e);
		}
		return false;
	}

}
