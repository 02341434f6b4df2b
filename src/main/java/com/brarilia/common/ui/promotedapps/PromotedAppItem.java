package com.brarilia.common.ui.promotedapps;

import java.io.Serializable;

/**
 * One promoted app: its package name, title, description and icon resource. Serializable, so a
 * custom list survives in BrariliaAppsFragment's arguments.
 */
public class PromotedAppItem implements Serializable {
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
