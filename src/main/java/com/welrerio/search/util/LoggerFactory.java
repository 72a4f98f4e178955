/*
 * Holds one global Logger that setLogger swaps for every caller.
 */
package com.welrerio.search.util;

public class LoggerFactory {
 
	
    public static Logger logger = new SystemOutLogger();
    
    public static void setLogger(Logger ll) {
    	logger = ll;
    }
}
