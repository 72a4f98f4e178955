/*
 * Extraction error type that passes its no-argument and message constructors straight to
 * BaseSearchException.
 */
package com.welrerio.search.core.extractors;

import com.welrerio.search.util.BaseSearchException;

public class SearchExtractException extends BaseSearchException{
    public SearchExtractException(){
        super();  
    }
    public SearchExtractException(String msg){
        super(msg);
    }
}
