/*
 * Supplies the text to share for a given SocialShare.
 */
package com.brarilia.common.ui.dialogs;

public interface SocialShareResolver {
    String getShareText(SocialShare socialShare);
}
