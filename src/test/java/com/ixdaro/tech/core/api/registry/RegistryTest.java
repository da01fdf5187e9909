/*
 * Checks the registry lookup of literal types. A value is found by its exact key or by a variable
 * string the type parses, such as a sized array or a date pattern. Asking for a type nobody
 * contributed gives an empty plugin and create fails. Each call to initialize replaces the whole
 * content.
 */
package com.ixdaro.tech.core.api.registry;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.ixdaro.database.api.types.ILiteralType;
import com.ixdaro.database.datastore.private_.contributions.DatastoreRegistryContributor;

import java.util.List;

import org.junit.jupiter.api.Test;

class RegistryTest {

  @Test
  void pluginValuesAreFoundByKeyOrByTheVariableValueThatParsesIt() {
    Registry.initialize(List.of(new DatastoreRegistryContributor()));
    final IPlugin<ILiteralType> types = Registry.getPlugin(ILiteralType.class);

    assertEquals("double", types.valueOf("double").key());
    // "double[10]" is not a key; the array type parses it, and keeps the full string as its
    // parser.
    final ILiteralType sizedArray = types.valueOf("double[10]");
    assertEquals("double[10]", sizedArray.getParser());
    assertTrue(sizedArray.isArray());
    assertEquals("localdate[yyyy]", types.valueOf("localdate[yyyy]").getParser());
    // No type matches "decimal", so the lookup gives null.
    assertNull(types.valueOf("decimal"));

    // Nothing contributed: an empty plugin, and no type to create.
    assertTrue(Registry.getPlugin(Runnable.class).values().isEmpty());
    // With no contribution for Runnable, there is no implementation to create and an
    // IllegalStateException is thrown.
    assertThrows(IllegalStateException.class, () -> Registry.create(Runnable.class));

    // A new initialization replaces the whole content.
    Registry.initialize(List.of());
    assertTrue(Registry.getPlugin(ILiteralType.class).keys().isEmpty());
  }
}
