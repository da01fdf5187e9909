package com.ixdaro.vallarel.application.internal;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.ixdaro.tech.core.internal.contributions.IPluginValueContribution;
import com.ixdaro.vallarel.application.api.directquery.impl.ExternalDatabaseApiFactoryRegistry;
import com.ixdaro.vallarel.application.internal.plugins.Plugin;
import com.ixdaro.vallarel.application.private_.directquery.plugin.DirectQueryPlugin;
import com.ixdaro.vallarel.application.private_.plugins.CorePluginRegistry;

import java.io.ByteArrayOutputStream;
import java.io.PrintStream;
import java.nio.charset.StandardCharsets;
import java.util.Set;
import java.util.stream.Collectors;

import org.junit.jupiter.api.Test;

class VallarelApplicationTest {

  @Test
  void mainInstallsAndPrintsEveryContributedPlugin() {
    final PrintStream stdout = System.out;
    final ByteArrayOutputStream printed = new ByteArrayOutputStream();
    try {
      System.setOut(new PrintStream(printed, true, StandardCharsets.UTF_8));
      VallarelApplication.main(new String[0]);
    } finally {
      System.setOut(stdout);
    }
    final String output = printed.toString(StandardCharsets.UTF_8);

    // Every Plugin contributed by the listed contributors is in the registry and printed.
    final Set<Class<?>> contributed =
        VallarelApplication.CONTRIBUTORS.stream()
            .flatMap(c -> c.getPluginValueContributions().stream())
            .filter(c -> c.getInterface() == Plugin.class)
            .map(IPluginValueContribution::getValueClass)
            .collect(Collectors.toSet());
    assertEquals(
        contributed,
        CorePluginRegistry.plugins().stream().map(Object::getClass).collect(Collectors.toSet()));
    for (final Plugin plugin : CorePluginRegistry.plugins()) {
      assertTrue(output.contains("  " + plugin.key() + "\t" + plugin.getName() + "\n"), output);
    }

    // Each DirectQuery plugin registered a factory, whose API answers to the key it is under.
    final long directQueryPlugins =
        CorePluginRegistry.plugins().stream().filter(p -> p instanceof DirectQueryPlugin).count();
    assertTrue(ExternalDatabaseApiFactoryRegistry.keys().size() >= directQueryPlugins);
    try (VallarelApplication application = VallarelApplication.start()) {
      // The start builds no database.
      assertNull(application.getDataManager().getDatabaseHolder());
      for (final String key : ExternalDatabaseApiFactoryRegistry.keys()) {
        assertTrue(output.contains("DirectQuery keys:\n") && output.contains("\n  " + key + "\n"));
        assertEquals(
            key,
            ExternalDatabaseApiFactoryRegistry.get(key).create(application.getDataManager()).getKey());
      }
    }
  }
}
