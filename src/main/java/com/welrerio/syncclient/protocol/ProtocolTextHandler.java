/*
 * Turns a protocol result code into a typed exception, logging the payload first.
 */
package com.welrerio.syncclient.protocol;

import com.welrerio.syncclient.QLog;
import com.welrerio.syncclient.exception.AuthorizeException;
import com.welrerio.syncclient.exception.BadDataRequestException;
import com.welrerio.syncclient.exception.BadRequestFormatException;
import com.welrerio.syncclient.exception.BadResponseFormatException;
import com.welrerio.syncclient.exception.CommonErrorException;

public class ProtocolTextHandler {
	private static final String TAG = "ProtocolTextHandler";
	
	private int code;
	private String data;
	
	public ProtocolTextHandler(int code, String data){
		this.code = code;
		this.data = data;
	}
	
	/**
	 * Always throws. The codes -1, -2 and -3 map to ticket, data and format errors, and every
	 * other code, including 0, becomes a CommonErrorException carrying the code and data, so call
	 * this only once the response is known to have failed.
	 */
	public void handle() throws AuthorizeException, BadDataRequestException, BadRequestFormatException, BadResponseFormatException, CommonErrorException{
		QLog.log(TAG, data);
		if(code==-1){
			throw new AuthorizeException("Invalid Ticket");
		}else if(code==-2){
			throw new BadDataRequestException("bad data given to server");
		}else if(code==-3){
			throw new BadRequestFormatException("bad format given to server");
		}else{
			throw new CommonErrorException(code, data);
		}
	}
	
}
