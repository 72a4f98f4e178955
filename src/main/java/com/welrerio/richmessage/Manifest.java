package com.welrerio.richmessage;

public final class Manifest {

    public static final class permission {
        /**
         * Same string as the permission declared for the app; change both together.
         */
        public static final String MAPS_RECEIVE = "com.welrerio.richmessage.permission.MAPS_RECEIVE";

        /** Held only by the maker's apps, which alone may send their internal broadcasts. */
        public static final String BROADCAST = "com.welrerio.permission.BROADCAST";
    }
}
