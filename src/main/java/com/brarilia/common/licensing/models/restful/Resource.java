/*
 * Holds one JSON:API resource as Gson reads it, with the attributes and relationships nested as
 * objects of their own; each field stays null when its key is missing. The fields are
 * package-private, so classes in this package can set them directly as well as through the
 * setters.
 */
package com.brarilia.common.licensing.models.restful;

import com.brarilia.common.GSONModel;
import com.google.gson.annotations.SerializedName;

/**
 * A JSON:API resource object: id, type, attributes and relationships.
 */
public class Resource implements GSONModel
{
    @SerializedName("id")
    String id;
    @SerializedName("type")
    String type;
    @SerializedName("attributes")
    Attributes attributes;
    @SerializedName("relationships")
    Relationships relationships;

    public String getId() {
        return id;
    }

    public void setId(String id) {
        this.id = id;
    }

    public String getType() {
        return type;
    }

    public void setType(String type) {
        this.type = type;
    }

    public Attributes getAttributes() {
        return attributes;
    }

    public void setAttributes(Attributes attributes) {
        this.attributes = attributes;
    }

    public Relationships getRelationships() {
        return relationships;
    }

    public void setRelationships(Relationships relationships) {
        this.relationships = relationships;
    }
}
