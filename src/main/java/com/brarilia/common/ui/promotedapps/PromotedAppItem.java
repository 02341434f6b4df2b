package com.brarilia.common.ui.promotedapps;

/**
 * One promoted app: its package name, title, description and icon resource.
 */
public class PromotedAppItem {
    private final String packageName;
    private final String title;
    private final String description;
    private final int iconResId;

    public PromotedAppItem(String packageName, String title, String description, int iconResId) {
        this.packageName = packageName;
        this.title = title;
        this.description = description;
        this.iconResId = iconResId;
    }

    public String getPackageName() {
        return packageName;
    }

    public String getTitle() {
        return title;
    }

    public String getDescription() {
        return description;
    }

    public int getIconResId() {
        return iconResId;
    }
}
