/*
 * Source-only marker annotation for methods, constructors and types; it is dropped at compile time
 * and cannot be read at runtime.
 */
package com.gardatia.emm.framework.flux;

import java.lang.annotation.ElementType;
import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;
import java.lang.annotation.Target;

@Retention(RetentionPolicy.SOURCE)
@Target({ElementType.METHOD, ElementType.CONSTRUCTOR, ElementType.TYPE})
public @interface Dispatchable {

}
