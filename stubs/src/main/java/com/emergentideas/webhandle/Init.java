/* Stand-in for webhandle's @Init: the host calls such a method with the request's Location once a resource is made. */
package com.emergentideas.webhandle;

import java.lang.annotation.ElementType;
import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;
import java.lang.annotation.Target;

@Retention(RetentionPolicy.RUNTIME)
@Target(ElementType.METHOD)
public @interface Init {
}
