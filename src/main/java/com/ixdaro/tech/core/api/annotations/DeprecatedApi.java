package com.ixdaro.tech.core.api.annotations;

import java.lang.annotation.Documented;
import java.lang.annotation.ElementType;
import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;
import java.lang.annotation.Target;

/** Marks an API element that is deprecated and will be removed. */
@Documented
@Retention(RetentionPolicy.RUNTIME)
@Target({ElementType.TYPE, ElementType.METHOD, ElementType.FIELD, ElementType.CONSTRUCTOR})
public @interface DeprecatedApi {

  /** @return the version in which the element will be removed */
  String forRemoval();

  /** @return why it is deprecated and what to use instead */
  String rationale();
}
