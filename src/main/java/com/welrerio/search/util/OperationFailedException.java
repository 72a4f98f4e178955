/*
 * Checked search exception that can carry an error code; the code is null unless the two-argument
 * constructor is used.
 */
package com.welrerio.search.util;

public class OperationFailedException extends BaseSearchException {
    private String _errorCode;

    public OperationFailedException(String message) {
        this(null, message);
    }

    public OperationFailedException(String errorCode, String message) {
        super(message);
        this._errorCode = errorCode;
    }

    public OperationFailedException(Throwable cause) {
        super(cause);
    }

    public String getErrorCode() {
        return _errorCode;
    }
}
