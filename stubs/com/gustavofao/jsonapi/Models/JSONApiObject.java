// Stand-in for com.gustavofao.jsonapi.Models.JSONApiObject of the JSON:API converter (not served
// by Maven Central): a converted JSON:API document, its primary data and its errors.
package com.gustavofao.jsonapi.Models;

import java.util.List;

public class JSONApiObject {
    private final List<Resource> data;
    private final List<ErrorModel> errors;

    public JSONApiObject(List<Resource> data, List<ErrorModel> errors) {
        this.data = data;
        this.errors = errors;
    }

    /** The primary data: one element for a single resource, empty when the document had none. */
    public List<Resource> getData() {
        return data;
    }

    public boolean hasErrors() {
        return !errors.isEmpty();
    }

    public List<ErrorModel> getErrors() {
        return errors;
    }
}
