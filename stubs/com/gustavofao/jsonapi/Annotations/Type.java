// Stand-in for com.gustavofao.jsonapi.Annotations.Type of the JSON:API converter (not served by
// Maven Central): the JSON:API "type" of a resource class.
package com.gustavofao.jsonapi.Annotations;

import java.lang.annotation.ElementType;
import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;
import java.lang.annotation.Target;

@Retention(RetentionPolicy.RUNTIME)
@Target(ElementType.TYPE)
public @interface Type {
    String value();
}
