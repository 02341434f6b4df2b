/*
 * Holds Graph API field names. READ_PERMISSIONS joins them into
 * "id,first_name,last_name,email,birthday", which getUserDetails sends as the fields parameter.
 */
package com.brarilia.common.authentication.facebookconnect;

public class FBFacebookUtils {
    public static final String FB_ID_PARAM = "id";
    public static final String FB_FIRST_NAME_PARAM = "first_name";
    public static final String FB_LAST_NAME_PARAM = "last_name";
    public static final String FB_EMAIL_PARAM = "email";
    public static final String FB_BIRTHDAY_PARAM = "birthday";
    public static final String READ_PERMISSIONS = ""
            + FB_ID_PARAM + ',' + FB_FIRST_NAME_PARAM + ',' + FB_LAST_NAME_PARAM + ',' + FB_EMAIL_PARAM + ',' + FB_BIRTHDAY_PARAM;
}
