/*
 * Maps the numeric codes of an init response to constants: backup codes 0 to 3 and restore codes
 * 10 to 13. genFromCode scans every constant and returns NA for an unlisted code; for example, 5
 * gives NA and 11 gives RESTORE_PART.
 */
package com.welrerio.syncclient.task;

public enum EnumInitResponseCode {

	NA(-1),
	
	BACKUP_FULL(0),

	BACKUP_PART(1),

	BACKUP_NOT_NECESSARY(2),
			
	BACKUP_CLIENT_ERROR(3),
	
	RESTORE_FULL(10),

	RESTORE_PART(11),

	RESTORE_NOT_NECESSARY(12),
			
	RESTORE_CLIENT_ERROR(13);

	private int code;

	EnumInitResponseCode(int code) {
		this.code = code;
	}

	public int getCode() {
		return this.code;
	}

	public static EnumInitResponseCode genFromCode(int code) {
		for (EnumInitResponseCode c : values()) {
			if (c.getCode() == code) {
				return c;
			}
		}
		return NA;
	}

}
