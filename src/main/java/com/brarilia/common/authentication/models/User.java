/*
 * Holds the user block of a legacy login response. Gson fills the fields by reflection from the
 * JSON keys, so there are no setters, and any key missing from the reply leaves its field null.
 */
package com.brarilia.common.authentication.models;

import com.brarilia.common.GSONModel;
import com.google.gson.annotations.SerializedName;

/**
 * The user as the legacy backend returns it in a login response.
 */
public class User implements GSONModel {
    /**
     * Gson matches on the annotation strings, not the field names, so renaming a field is harmless
     * but editing a key breaks parsing.
     */
    @SerializedName("email")
    private String email;
    @SerializedName("first_name")
    private String firstName;
    @SerializedName("last_name")
    private String lastName;
    @SerializedName("image_url")
    private String imageUrl;

    public String getEmail() {
        return email;
    }

    public String getFirstName() {
        return firstName;
    }

    public String getLastName() {
        return lastName;
    }

    public String getImageUrl() {
        return imageUrl;
    }
}
