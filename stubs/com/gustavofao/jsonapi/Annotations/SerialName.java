// Stand-in for com.gustavofao.jsonapi.Annotations.SerialName of the JSON:API converter (not served
// by Maven Central): the JSON name of a field, when it differs from the field's own name.
package com.gustavofao.jsonapi.Annotations;

import java.lang.annotation.ElementType;
import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;
import java.lang.annotation.Target;

@Retention(RetentionPolicy.RUNTIME)
@Target(ElementType.FIELD)
public @interface SerialName {
    String value();
}
