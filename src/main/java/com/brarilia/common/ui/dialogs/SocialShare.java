package com.brarilia.common.ui.dialogs;

/**
 * The places a user can share the app to.
 */
public enum SocialShare {
    FACEBOOK, TWITTER, EMAIL, SMS
}
