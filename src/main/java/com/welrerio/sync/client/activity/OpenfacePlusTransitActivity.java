package com.welrerio.sync.client.activity;

import android.os.Bundle;

/**
 * All behaviour comes from WelrerioPlusTransitActivity; this only calls through.
 */
public class OpenfacePlusTransitActivity extends WelrerioPlusTransitActivity{

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
    }
}
