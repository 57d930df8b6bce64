/* Stand-in for webhandle's @Wrap: the page goes into the named template as its body. */
package com.emergentideas.webhandle.output;

import java.lang.annotation.ElementType;
import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;
import java.lang.annotation.Target;

@Retention(RetentionPolicy.RUNTIME)
@Target(ElementType.METHOD)
public @interface Wrap {
	String value();
}
