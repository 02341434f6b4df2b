package com.brarilia.common.backend.models;

import android.content.Context;

import com.brarilia.common.GSONModel;
import com.brarilia.common.GeneralPrefs;
import com.brarilia.common.database.Settings;
import com.brarilia.common.id.HardwareIdentifiers;
import com.brarilia.common.utils.DeviceInfo;
import com.google.gson.annotations.SerializedName;

/**
 * What every request to the legacy backend carries: this device (its hardware id and, once the
 * server gave one, the server's device id), the app and partner, and the platform, versions and
 * language. Sent alone, it registers the device anonymously.
 */
public class BasePayload implements GSONModel {
    @SerializedName("uid")
    private String uid;
    @SerializedName("device_id")
    private String deviceId;
    @SerializedName("app_id")
    private String appId;
    @SerializedName("partner")
    private String partner;
    @SerializedName("platform")
    private String platform;
    @SerializedName("os_version")
    private String osVersion;
    @SerializedName("app_version")
    private String appVersion;
    @SerializedName("language")
    private String language;
    @SerializedName("manufacturer")
    private String manufacturer;
    @SerializedName("model")
    private String model;

    public BasePayload(Context context) {
        uid = HardwareIdentifiers.getId(context, HardwareIdentifiers.ID_TYPE.BRARILIA);
        deviceId = Settings.readDeviceId();
        appId = GeneralPrefs.getAppId(context);
        partner = GeneralPrefs.getPartnerId(context);
        platform = DeviceInfo.PLATFORM;
        osVersion = DeviceInfo.getOperatingSystemVersion();
        appVersion = DeviceInfo.getApplicationVersion(context);
        language = DeviceInfo.getLanguageCode(context);
        manufacturer = DeviceInfo.getDeviceManufacturer();
        model = DeviceInfo.getDeviceModel();
    }
}
