package com.welrerio.monitor;

public final class R {

    public static final class raw {
        public static final int data = 2131099652;
    }

    public static final class string {
        public static final int app_name = 2131165184;
    }
}
