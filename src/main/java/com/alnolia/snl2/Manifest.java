package com.alnolia.snl2;

/** Automatically generated file. DO NOT MODIFY */
public final class Manifest {
    public static final class permission {
        /**
         * Permission name string for cloud-to-device messages, scoped under the app's package.
         */
        public static final String C2D_MESSAGE="com.alnolia.snl2.permission.C2D_MESSAGE";
    }
}
