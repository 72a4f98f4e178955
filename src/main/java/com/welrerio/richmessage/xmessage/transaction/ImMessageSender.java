/*
 * Sends one IM payload to every destination on a background thread. For each address it inserts a
 * row into the IM outbox through ImTransportUtils, then passes that row's Uri to the shared
 * ImTransport. It also logs an analytics event. The constructor fixes the payload, and mSendImFile
 * chooses the file or the text branch for all destinations alike.
 */
package com.welrerio.richmessage.xmessage.transaction;

import android.content.Context;
import android.net.Uri;
import android.provider.Settings;
import android.util.Log;

import com.welrerio.richmessage.mms.MmsException;
import com.welrerio.richmessage.providers.TelephonyConstant;
import com.welrerio.richmessage.transaction.MessageSender;
import com.welrerio.richmessage.xmessage.ImTransport;
import com.welrerio.richmessage.xmessage.ImTransportUtils;
import com.umeng.analytics.MobclickAgent;

public class ImMessageSender implements MessageSender {
	private static final String TAG = "ImMessageSender";
	
	protected final Context mContext;
	protected final String[] mDests;
	protected String mMsgText;
	protected String mMimeType;
	protected String mImMediaFilePath;
	protected String mImInfoFilePath;
	protected final boolean mSendImFile;
	
	protected ImTransport mImTransport;
	
	public ImMessageSender(Context context, String[] dests, String msgText,
			String mimeType,String imMediaFilePath, String imInfoFilePath, boolean sendImFile) {
		mContext = context;
		mDests = dests;
		mMsgText = msgText;
		mMimeType = mimeType;
		mImMediaFilePath = imMediaFilePath;
		mImInfoFilePath = imInfoFilePath;
		mSendImFile = sendImFile;
		// The transport is fetched once per sender and reused for every destination in the loop.
		mImTransport = ImTransport.getInstance(mContext);
	}

	/***** send specific IM message ******************************************************/
	
	@Override
	public boolean sendMessage(long token) throws MmsException {
		// The sends run on a new thread, so sendMessage returns without waiting for them; the
		// token argument is not used in this body.
		new Thread(new Runnable() {
			public void run() {
				Uri imUri;
				for(int i = 0; i < mDests.length; i++){
					if(mSendImFile){
						// The path is fixed for the whole loop, so a null path makes run return on
						// the first pass and no destination gets an outbox row.
						if (mImMediaFilePath == null) {
							Log.e(TAG, "filePath is null");
							return;
						}
						
						String miniType = mMimeType;
						// The outbox row is inserted before sending because the transport is
						// handed the row's Uri, not the raw address or path.
						imUri = ImTransportUtils.addImSendFileUri(mContext,TelephonyConstant.IM.Outbox.CONTENT_URI,  mDests[i], mImMediaFilePath, miniType);
						mImTransport.sendFile(imUri);
						
						Log.e(TAG, "sendIM() sendFile address: " + imUri);
						Log.e(TAG, "sendIM() sendFile done");
						MobclickAgent.onEvent(mContext, "send im file");
					} else{
						String content = mMsgText;
						imUri = ImTransportUtils.addImSendTextUri(mContext,TelephonyConstant.IM.Outbox.CONTENT_URI,  content, mDests[i],mMimeType);
						mImTransport.sendText(imUri);
						
						Log.d(TAG, "sendIM() sendText address: " + mDests[i]);
						Log.d(TAG, "sendIM() sendText content = " + content);
						Log.d(TAG, "sendIM() sendText imUri = " + imUri);
						Log.d(TAG, "sendIM() sendText done");
						MobclickAgent.onEvent(mContext, "send im text");
					} 
				}
			}
		}).start();
		
		// This is returned as soon as the thread starts, so it does not report whether any send
		// succeeded.
		return true;
	}

	@Override
	public boolean isRadioOff() {
		// A missing airplane-mode setting defaults to 0, which reads as radio on.
		return Settings.System.getInt(mContext.getContentResolver(),
				Settings.System.AIRPLANE_MODE_ON, 0) > 0;
	}
}
