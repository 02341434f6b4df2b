/*
 * Collects the fields that describe a device so the JSON:API library can serialize them as a
 * "devices" resource. Values are set one at a time through setters, and nothing in this class
 * reads them back. Field names are used as the keys, except where SerialName gives a snake_case
 * key.
 */
package com.brarilia.common.unifiedapi.Models;

import com.brarilia.common.GSONModel;
import com.brarilia.common.authentication.oauth2.model.Partner;
import com.gustavofao.jsonapi.Annotations.SerialName;
import com.gustavofao.jsonapi.Annotations.Type;
import com.gustavofao.jsonapi.Models.Resource;

/**
 * JSON:API resource of type "devices", as UnifiedApiManager registers this device. The device type
 * (phone or tablet) goes out as "device_type", since JSON:API reserves "type".
 */
@Type("devices")
public class Device extends Resource implements GSONModel {
    private String name;
    private String os;
    private String country;
    private String brand;
    private String model;
    /**
     * Sent as hardware_id instead of the field name.
     */
    @SerialName("hardware_id")
    private String hardwareId;
    @SerialName("device_type")
    private String deviceType;
    private Partner partner;

    public void setName(String name) {
        this.name = name;
    }

    public void setOs(String os) {
        this.os = os;
    }

    public void setCountry(String country) {
        this.country = country;
    }

    public void setBrand(String brand) {
        this.brand = brand;
    }

    public void setModel(String model) {
        this.model = model;
    }

    public void setHardwareId(String hardwareId) {
        this.hardwareId = hardwareId;
    }

    /**
     * Despite its name, this only sets deviceType, which goes out as device_type.
     */
    public void setType(String deviceType) {
        this.deviceType = deviceType;
    }

    public void setPartner(Partner partner) {
        this.partner = partner;
    }
}
