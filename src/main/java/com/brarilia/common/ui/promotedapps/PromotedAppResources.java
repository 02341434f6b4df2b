/*
 * Lists the five promotable apps, each with its package name and the string and icon resources
 * used to build a list item for it. The fragment turns each entry into an item, in the order
 * declared here, unless the entry's package matches the running app.
 */
package com.brarilia.common.ui.promotedapps;

import com.brarilia.common.R;

public enum PromotedAppResources {
    ANTIVIRUS("com.brarilia.android", R.string.promo_av_title, R.string.promo_av_desc, R.mipmap.ic_antivirus),
    OPTIMIZER("com.brarilia.optimizer", R.string.promo_optimizer_title, R.string.promo_optimizer_desc, R.mipmap.ic_optimizer),
    PHANTOM_VPN("com.brarilia.vpn", R.string.promo_vpn_title, R.string.promo_vpn_desc, R.mipmap.ic_vpn),
    PASSWORD_MGR("com.brarilia.passwordmanager", R.string.promo_pwm_title, R.string.promo_pwm_desc, R.mipmap.ic_pwm),
    QR_SCANNER("com.brarilia.qrcodescanner", R.string.promo_qr_title, R.string.promo_qr_desc, R.mipmap.ic_qr_scanner);

    private String packageName;
    private int titleResId;
    private int descResId;
    private int iconResId;

    PromotedAppResources(String packageName, int titleResId, int descResId, int iconResId) {
        this.packageName = packageName;
        this.titleResId = titleResId;
        this.descResId = descResId;
        this.iconResId = iconResId;
    }

    public String getPackageName() {
        return packageName;
    }

    public int getTitleResId() {
        return titleResId;
    }

    public int getDescResId() {
        return descResId;
    }

    public int getIconResId() {
        return iconResId;
    }
}
