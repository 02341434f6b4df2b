/*
 * JSON:API resource model for a "users" record, read and written through plain getters and
 * setters. Fields without a SerialName annotation use their own Java name as the JSON key, and
 * annotated fields use the snake_case key given. The only logic is in the two Boolean getters,
 * which turn an absent value into false. The partner field holds a nested "partners" resource
 * rather than a plain string attribute.
 */
package com.brarilia.common.unifiedapi.Models;

import com.brarilia.common.GSONModel;
import com.brarilia.common.authentication.oauth2.model.Partner;
import com.gustavofao.jsonapi.Annotations.SerialName;
import com.gustavofao.jsonapi.Annotations.Type;
import com.gustavofao.jsonapi.Models.Resource;

/**
 * The "users" type name must match the type string in the JSON:API documents this model is mapped
 * to and from.
 */
@Type("users")
public class User extends Resource implements GSONModel {
    private String email;
    private String password;
    private String phone;
    private String language;
    private String country;
    private String key;
    private String state;
    private String optin;
    /**
     * Typed as the Partner resource, so it carries a whole "partners" object with its own id
     * rather than a string; it stays null when the document gives no partner.
     */
    private Partner partner;
    /**
     * Each annotated field below maps a snake_case JSON key to a camelCase field, so "first_name"
     * fills firstName. Renaming a field is safe here, but changing an annotation string changes
     * the wire key.
     */
    @SerialName("first_name")
    private String firstName;
    @SerialName("last_name")
    private String lastName;
    @SerialName("crm_id")
    private Integer crmId;
    @SerialName("status_tfa")
    private String statusTfa;
    @SerialName("phone_tfa")
    private String phoneTfa;
    /**
     * Stored as a nullable Boolean so that a missing "is_new" key stays distinguishable as null
     * inside the object, even though getNew hides that difference.
     */
    @SerialName("is_new")
    private Boolean isNew;
    @SerialName("is_beta")
    private Boolean isBeta;
    @SerialName("fb_id")
    private Integer fbId;

    @SerialName("profile_image_large")
    private String profileImageLarge;
    @SerialName("profile_image_full")
    private String profileImageFull;
    @SerialName("profile_image_medium")
    private String profileImageMedium;
    @SerialName("profile_image_small")
    private String profileImageSmall;

    public String getEmail() {
        return email;
    }

    public void setEmail(String email) {
        this.email = email;
    }

    public String getPassword() {
        return password;
    }

    public void setPassword(String password) {
        this.password = password;
    }

    public String getPhone() {
        return phone;
    }

    public void setPhone(String phone) {
        this.phone = phone;
    }

    public String getLanguage() {
        return language;
    }

    public void setLanguage(String language) {
        this.language = language;
    }

    public String getCountry() {
        return country;
    }

    public void setCountry(String country) {
        this.country = country;
    }

    public String getKey() {
        return key;
    }

    public void setKey(String key) {
        this.key = key;
    }

    public String getState() {
        return state;
    }

    public void setState(String state) {
        this.state = state;
    }

    public String getOptin() {
        return optin;
    }

    public void setOptin(String optin) {
        this.optin = optin;
    }

    public Partner getPartner() {
        return partner;
    }

    public void setPartner(Partner partner) {
        this.partner = partner;
    }

    public String getFirstName() {
        return firstName;
    }

    public void setFirstName(String firstName) {
        this.firstName = firstName;
    }

    public String getLastName() {
        return lastName;
    }

    public void setLastName(String lastName) {
        this.lastName = lastName;
    }

    public Integer getCrmId() {
        return crmId;
    }

    public void setCrmId(Integer crmId) {
        this.crmId = crmId;
    }

    public String getStatusTfa() {
        return statusTfa;
    }

    public void setStatusTfa(String statusTfa) {
        this.statusTfa = statusTfa;
    }

    public String getPhoneTfa() {
        return phoneTfa;
    }

    public void setPhoneTfa(String phoneTfa) {
        this.phoneTfa = phoneTfa;
    }

    /**
     * Never returns null: an unset or missing "is_new" value reads as false, so a caller can unbox
     * the result directly without a null check.
     */
    public Boolean getNew() {
        if (isNew == null) {
            return false;
        }
        return isNew;
    }

    /**
     * Accepts null, which clears the flag back to "absent"; getNew will then report false again.
     */
    public void setNew(Boolean aNew) {
        isNew = aNew;
    }

    /**
     * Never returns null, with the same rule as getNew: a missing "is_beta" value reads as false.
     */
    public Boolean getBeta() {
        if (isBeta == null) {
            return false;
        }
        return isBeta;
    }

    /**
     * Passing null clears the stored value, and getBeta then reports false.
     */
    public void setBeta(Boolean beta) {
        isBeta = beta;
    }

    public Integer getFbId() {
        return fbId;
    }

    public void setFbId(Integer fbId) {
        this.fbId = fbId;
    }

    public String getProfileImageLarge() {
        return profileImageLarge;
    }

    public void setProfileImageLarge(String profileImageLarge) {
        this.profileImageLarge = profileImageLarge;
    }

    public String getProfileImageFull() {
        return profileImageFull;
    }

    public void setProfileImageFull(String profileImageFull) {
        this.profileImageFull = profileImageFull;
    }

    public String getProfileImageMedium() {
        return profileImageMedium;
    }

    public void setProfileImageMedium(String profileImageMedium) {
        this.profileImageMedium = profileImageMedium;
    }

    public String getProfileImageSmall() {
        return profileImageSmall;
    }

    public void setProfileImageSmall(String profileImageSmall) {
        this.profileImageSmall = profileImageSmall;
    }
}
