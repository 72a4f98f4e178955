/*
 * Plain holder that pairs a brief text with its snapshot string.
 */
package com.welrerio.syncclient.task;

public class BriefToken {
    public String brief;
    public String snapshot;
}
