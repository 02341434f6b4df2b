/*
 * Keeps the signed-in user's name, email and picture as one JSON string in Settings. Callers chain
 * the setters, persist the result with save and read it back with load, which builds a new object
 * on each call.
 */
package com.brarilia.common.authentication.models;

import com.brarilia.common.GSONModel;
import com.brarilia.common.database.Settings;
import com.google.gson.Gson;
import com.google.gson.annotations.SerializedName;

/**
 * The logged-in user's profile, kept in {@link Settings} as JSON. {@link #load()} returns null
 * until a profile was saved.
 */
public class UserProfile implements GSONModel
{
    @SerializedName("firstName")
    private String firstName;
    @SerializedName("lastName")
    private String lastName;
    @SerializedName("email")
    private String email;
    /**
     * Gson writes a byte array as a JSON array with one number per byte, so a large picture makes
     * the stored string much longer.
     */
    @SerializedName("picture")
    private byte[] picture;

    public static UserProfile load()
    {
        String json = Settings.readUserProfile();
        // A null from Settings means nothing was saved yet, so load returns null instead of an
        // empty profile.
        return json == null ? null : new Gson().fromJson(json, UserProfile.class);
    }

    public void save()
    {
        // This replaces any earlier profile entirely. Gson leaves null fields out by default, so
        // they come back null on load.
        Settings.saveUserProfile(new Gson().toJson(this));
    }

    public UserProfile setFirstName(String firstName)
    {
        this.firstName = firstName;
        return this;
    }

    public UserProfile setLastName(String lastName)
    {
        this.lastName = lastName;
        return this;
    }

    public String getEmail()
    {
        return email;
    }

    public UserProfile setEmail(String email)
    {
        this.email = email;
        return this;
    }

    public UserProfile setPicture(byte[] picture)
    {
        this.picture = picture;
        return this;
    }
}
