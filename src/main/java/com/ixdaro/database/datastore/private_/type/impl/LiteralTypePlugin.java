/*
 * Fills a VariablePlugin registry with the literal types the datastore can store. The constructor
 * adds scalar LiteralType entries for Object, String and the five primitive types, then
 * VariableLiteralType entries for the Date and java.time classes, each keyed by an ILiteralType
 * constant. Last come ArrayVariableLiteralType entries that mirror the scalar ones. Each array
 * entry reuses its scalar's name and number and appends "[]" to the fourth argument.
 */
package com.ixdaro.database.datastore.private_.type.impl;

import com.ixdaro.database.api.types.ILiteralType;
import com.ixdaro.database.api.types.impl.LiteralType;
import com.ixdaro.database.datastore.api.type.impl.ArrayVariableLiteralType;
import com.ixdaro.database.datastore.api.type.impl.VariableLiteralType;
import com.ixdaro.tech.core.internal.registry.impl.VariablePlugin;

import java.time.Instant;
import java.time.LocalDate;
import java.time.LocalDateTime;
import java.time.LocalTime;
import java.time.ZonedDateTime;
import java.util.Date;

/**
 * Plugin which allows access to the TypeRegistry.
 *
 */
public class LiteralTypePlugin extends VariablePlugin<ILiteralType> {

  /** Constructor. Lists all the supported physical types. */
  public LiteralTypePlugin() {
    // Entries are registered through add in the order written, once, when the plugin is built.
    super();
    // OBJECT
    add(
        new LiteralType("Object", 128, false, "Object", /*isPrimitive*/false));
    // The first argument uses the Java class name while the fourth is lowercase, so the two
    // identifiers differ for String.
    add(
        new LiteralType(
            "String", 144, false, "string", /*isPrimitive*/false));
    // primitive type
    add(new LiteralType("boolean", 0, false, "boolean", /*isPrimitive*/true));
    // Primitive scalars pass true for the last flag, unlike Object and String.
    add(new LiteralType("int", 48, false, "int", /*isPrimitive*/true));
    add(
        new LiteralType(
            "long", 64, false, "long", /*isPrimitive*/true));
    add(
        new LiteralType(
            "float", 80, false, "float", /*isPrimitive*/true));
    add(
        new LiteralType(
            "double", 96, false, "double", /*isPrimitive*/true));

    // DATE
    add(new VariableLiteralType<>(Date.class, ILiteralType.DATE));
    // These entries take a Java class and an ILiteralType constant, not a name and a number like
    // the LiteralType entries.
    add(new VariableLiteralType<>(LocalDate.class, ILiteralType.LOCAL_DATE));
    add(new VariableLiteralType<>(LocalTime.class, ILiteralType.LOCAL_TIME));
    add(new VariableLiteralType<>(LocalDateTime.class, ILiteralType.LOCAL_DATE_TIME));
    add(new VariableLiteralType<>(ZonedDateTime.class, ILiteralType.ZONED_DATE_TIME));
    add(new VariableLiteralType<>(Instant.class, ILiteralType.TIMESTAMP));

    // Arrays
    // OBJECT
    add(
        new ArrayVariableLiteralType(
            "Object", 128, /*isArray*/true, "Object[]", /*isPrimitive*/false));
    // The third argument is true for every array entry, where the scalar entries pass false.
    add(
        new ArrayVariableLiteralType(
            "String",
            144,
            /*isArray*/true,
            "string[]",
            /*isPrimitive*/false));
    // primitive type
    add(new ArrayVariableLiteralType("boolean", 0, /*isArray*/true, "boolean[]", /*isPrimitive*/false));
    // Every array entry passes false for the last flag, including those whose element type is
    // primitive.
    add(
        new ArrayVariableLiteralType(
            "int", 48, /*isArray*/true, "int[]", /*isPrimitive*/false));
    add(new ArrayVariableLiteralType("long", 64, /*isArray*/true, "long[]", /*isPrimitive*/false));
    add(
        new ArrayVariableLiteralType("float", 80, /*isArray*/true, "float[]", /*isPrimitive*/false));
    add(new ArrayVariableLiteralType("double", 96, /*isArray*/true, "double[]", /*isPrimitive*/false));
  }
}
