// Stand-in for com.gustavofao.jsonapi.Models.Resource of the JSON:API converter (not served by
// Maven Central): base class of the resource models, holding the resource's id and type.
package com.gustavofao.jsonapi.Models;

import com.gustavofao.jsonapi.Annotations.Type;

public class Resource {
    private String id;
    // Set by the converter for resources whose type has no registered class.
    private String type;

    public String getId() {
        return id;
    }

    public void setId(String id) {
        this.id = id;
    }

    /**
     * The class's @Type value, or the type read from JSON for a resource of an unregistered type.
     */
    public String getType() {
        if (type != null) {
            return type;
        }
        Type annotation = getClass().getAnnotation(Type.class);
        return annotation == null ? null : annotation.value();
    }
}
