package com.welrerio.richmessage.model;

import com.welrerio.richmessage.ContentRestrictionException;

/**
 * Limits that an MMS and its parts must keep.
 */
public interface ContentRestriction {
    void checkMessageSize(int messageSize, int increaseSize) throws ContentRestrictionException;

    void checkImageContentType(String contentType) throws ContentRestrictionException;

    void checkAudioContentType(String contentType) throws ContentRestrictionException;

    void checkVideoContentType(String contentType) throws ContentRestrictionException;
}
