/*
 * Holds permission name strings as constants, so code can refer to them by name instead of
 * repeating the literals.
 */
package com.beltatra.activity;

public final class PermissionConstants {
    public static final class AppPermissions {
         public static final String READ = "com.beltatra.banbi.fileprovider.READ";
         public static final String MIPUSH_RECEIVE = "com.beltatra.banbi.permission.MIPUSH_RECEIVE";
         public static final String PROCESS_PUSH_MSG = "com.beltatra.banbi.permission.PROCESS_PUSH_MSG";
         public static final String PUSH_PROVIDER = "com.beltatra.banbi.permission.PUSH_PROVIDER";
         public static final String PUSH_WRITE_PROVIDER = "com.beltatra.banbi.permission.PUSH_WRITE_PROVIDER";
         /**
          * Unlike the other entries, this is a platform permission rather than one prefixed with
          * the app's own package.
          */
         public static final String FLASHLIGHT = "android.permission.FLASHLIGHT";
    }
}
