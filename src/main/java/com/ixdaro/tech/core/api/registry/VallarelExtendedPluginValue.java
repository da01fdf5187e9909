package com.ixdaro.tech.core.api.registry;

import java.lang.annotation.Documented;
import java.lang.annotation.ElementType;
import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;
import java.lang.annotation.Target;

/** Marks a class as a value of the extended plugin of {@link #intf()}, under {@link #key()}. */
@Documented
@Retention(RetentionPolicy.RUNTIME)
@Target(ElementType.TYPE)
public @interface VallarelExtendedPluginValue {

  /**
   * @return the interface of the extended plugin
   */
  Class<?> intf();

  /**
   * @return the key of the value
   */
  String key();
}
