/*
 * Declares the RequestUtils class, which has no fields or methods.
 */
package com.welrerio.syncclient.utils;

public class RequestUtils {

}
