package com.brarilia.common.id.models;

import com.brarilia.common.GSONModel;
import com.google.gson.annotations.SerializedName;

/**
 * Request body of a UID update: the new hashed device id.
 */
public class UidUpdatePayload implements GSONModel
{
    @SerializedName("uid")
    private final String mUid;

    public UidUpdatePayload(String uid)
    {
        mUid = uid;
    }
}
