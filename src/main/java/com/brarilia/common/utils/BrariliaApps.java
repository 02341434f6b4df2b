package com.brarilia.common.utils;

/**
 * Package names of the Brarilia apps, for package lookups such as GeneralUtility.isPackageInstalled.
 */
public class BrariliaApps {
    public static final String LAUNCHER = "com.brarilia.launcher";
    public static final String OPTIMIZER = "com.brarilia.optimizer";
    public static final String PASSWORD_MGR = "com.brarilia.passwordmanager";
    public static final String QR_SCANNER = "com.brarilia.qrcodescanner";
    public static final String PHANTOM_VPN = "com.brarilia.vpn";
    public static final String ANTIVIRUS = "com.brarilia.android";
}
