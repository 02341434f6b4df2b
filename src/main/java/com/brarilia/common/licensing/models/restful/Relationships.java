/*
 * Holds a resource's linked objects under the JSON keys app, apps, user, device and
 * activation-code. Each getter unwraps its container's data and returns null when that container
 * is missing.
 */
package com.brarilia.common.licensing.models.restful;

import com.brarilia.common.GSONModel;
import com.google.gson.annotations.SerializedName;

import java.util.List;

public class Relationships implements GSONModel
{
    @SerializedName("app")
    private DataContainer app;
    @SerializedName("apps")
    private AppsDataContainer apps;
    @SerializedName("user")
    private DataContainer user;
    @SerializedName("device")
    private DataContainer device;
    @SerializedName("activation-code")
    private DataContainer activationCode;

    public Resource getAppData() {
        return app != null ? app.getData() : null;
    }

    public Resource getUserData() {
        return user != null ? user.getData() : null;
    }

    public Resource getDeviceData() {
        return device != null ? device.getData() : null;
    }

    public Resource getActivationCodeData() {
        return activationCode != null ? activationCode.getData() : null;
    }

    public List<Resource> getAppsData() {
        return apps != null ? apps.getData() : null;
    }

    /**
     * Replaces the whole activation-code container, so getActivationCodeData reads from the new
     * one, or returns null if null is passed.
     */
    public void setActivationCodeData(DataContainer acContainer) {
        this.activationCode = acContainer;
    }
}
