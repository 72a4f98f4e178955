package com.welrerio.syncclient.utils;

import java.net.URLEncoder;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.TreeSet;

/**
 * Utility tool for tickets.
 * 
 */
public class TicketUtils {

    /**
     * To generate signature of parameters including POST parameters.
     * 
     * @param postParams
     *            the post parameters.
     * @return the signature.
     */
    public static String generateSignature(Map<String, Object> postParams) {

        String signature = null;

        Set<String> allKeySet = new HashSet<String>();
        allKeySet.addAll(postParams.keySet());

        TreeSet<String> sortedParamNames = new TreeSet<String>(allKeySet);
        StringBuilder sb = new StringBuilder();
        sb.append("APP_SECRET_PLACEHOLDER");

        for (String param : sortedParamNames) {
            sb.append(param);
        }
        sb.append("APP_SECRET_PLACEHOLDER");
        signature = MD5Utils.md5Base64(sb.toString().getBytes());

        return signature;
    }

    /**
     * To generate signature of parameters including POST parameters.
     * 
     * @param postParams
     *            the post parameter names.
     * @return the URL encoded signature.
     */
    public static String generateSignature(List<String> postParams) {

        String signature = null;

        if (postParams != null) {

            TreeSet<String> sortedParamNames = new TreeSet<String>(postParams);
            StringBuilder sb = new StringBuilder();
            sb.append("APP_SECRET_PLACEHOLDER");

            for (String param : sortedParamNames) {
                sb.append(param);
            }
            sb.append("APP_SECRET_PLACEHOLDER");
            signature = URLEncoder.encode(MD5Utils.md5Base64(sb.toString().getBytes()));

        } else {

            StringBuilder sb = new StringBuilder();
            sb.append("APP_SECRET_PLACEHOLDER");
            sb.append("APP_SECRET_PLACEHOLDER");
            signature = URLEncoder.encode(MD5Utils.md5Base64(sb.toString().getBytes()));

        }
        return signature;
    }

}
