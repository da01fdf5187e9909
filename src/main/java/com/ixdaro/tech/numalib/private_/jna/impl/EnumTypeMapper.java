package com.ixdaro.tech.numalib.private_.jna.impl;

import com.ixdaro.tech.numalib.private_.jna.IJnaEnum;
import com.sun.jna.DefaultTypeMapper;

/**
 * Type mapper that associates {@link EnumConverter}.
 *
 * <p>To handle movements of data from Java world to native one in JNA, Java objects needs to be
 * mapped into native types. These mapping are carried out by a type mapper, as the
 * {@link EnumConverter} it hosts. That mapper needs to be provided to each interface you need when
 * initialized them with JNA.
 *
 * @see EnumConverter
 */
public class EnumTypeMapper extends DefaultTypeMapper {

  /** Constructor. */
  public EnumTypeMapper() {
    // Registered under the interface type, so every IJnaEnum implementation goes through the same
    // converter; libraries loaded without this mapper get no enum conversion.
    addTypeConverter(IJnaEnum.class, new EnumConverter());
  }
}
