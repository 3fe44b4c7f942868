// Stand-in for the platform's annotation of a property provider method: the object types, comma
// separated, whose properties it serves; the host stand-in reads it at run time.
package com.vmware.vise.data.query;

import java.lang.annotation.ElementType;
import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;
import java.lang.annotation.Target;

@Retention(RetentionPolicy.RUNTIME)
@Target(ElementType.METHOD)
public @interface type {
   String value();
}
