package com.ixdaro.tech.core.api.registry;

import com.ixdaro.tech.core.internal.contributions.IExtendedPluginContribution;
import com.ixdaro.tech.core.internal.contributions.IPluginContribution;
import com.ixdaro.tech.core.internal.contributions.IPluginValueContribution;
import com.ixdaro.tech.core.internal.contributions.IRegistryContributor;
import com.ixdaro.tech.core.internal.contributions.ITypeContribution;
import com.ixdaro.tech.core.internal.registry.impl.ExtendedPlugin;
import com.ixdaro.tech.core.internal.registry.impl.Plugin;

import java.lang.reflect.InvocationTargetException;
import java.util.Collection;
import java.util.HashMap;
import java.util.Map;

/**
 * The registry of plugins, extended plugins and implementation types, filled from {@link
 * IRegistryContributor contributors} by {@link #initialize(Collection)}.
 *
 * <p>A plugin is looked up by the interface of its values. An interface that received nothing has
 * an empty plugin.
 */
public final class Registry {

  /** The current content, replaced as a whole by {@link #initialize(Collection)}. */
  private static volatile Content content = new Content();

  private Registry() {}

  /**
   * Replaces the content of the registry by what the given contributors contribute: first the
   * plugins, extended plugins and types of all contributors, then the plugin values (each added to
   * the plugin of its interface, a {@link Plugin} being made for an interface that has none).
   *
   * @param contributors the contributors, in order
   */
  public static synchronized void initialize(
      final Collection<? extends IRegistryContributor> contributors) {
    final Content next = new Content();
    for (final IRegistryContributor contributor : contributors) {
      for (final IPluginContribution c : contributor.getPluginContributions()) {
        next.plugins.put(c.getInterface(), (IPlugin<?>) instantiate(c.getPluginClass()));
      }
      for (final IExtendedPluginContribution c : contributor.getExtendedPluginContributions()) {
        next.extendedPlugins.put(
            c.getInterface(), (IExtendedPlugin<?>) instantiate(c.getPluginClass()));
      }
      for (final ITypeContribution c : contributor.getTypeContributions()) {
        next.types.put(c.getInterface(), c.getImplementationClass());
      }
    }
    for (final IRegistryContributor contributor : contributors) {
      for (final IPluginValueContribution c : contributor.getPluginValueContributions()) {
        @SuppressWarnings("unchecked")
        final Plugin<Object> plugin =
            (Plugin<Object>) next.plugins.computeIfAbsent(c.getInterface(), k -> new Plugin<>());
        plugin.add(instantiate(c.getValueClass()));
      }
    }
    content = next;
  }

  /**
   * @param intf the interface of the values
   * @param <T> the interface of the values
   * @return the plugin of this interface, empty when nothing was contributed for it
   */
  @SuppressWarnings("unchecked")
  public static <T> IPlugin<T> getPlugin(final Class<T> intf) {
    final IPlugin<?> plugin = content.plugins.get(intf);
    return plugin == null ? new Plugin<>() : (IPlugin<T>) plugin;
  }

  /**
   * @param intf the interface of the value
   * @param key the key of the value
   * @param <T> the interface of the value
   * @return the value under this key in the plugin of the interface, or {@code null}
   */
  public static <T> T getPluginValue(final Class<T> intf, final String key) {
    return getPlugin(intf).valueOf(key);
  }

  /**
   * @param intf the interface of the created values
   * @param <T> the interface of the created values
   * @return the extended plugin of this interface, empty when nothing was contributed for it
   */
  @SuppressWarnings("unchecked")
  public static <T> IExtendedPlugin<T> getExtendedPlugin(final Class<T> intf) {
    final IExtendedPlugin<?> plugin = content.extendedPlugins.get(intf);
    return plugin == null ? new ExtendedPlugin<>() : (IExtendedPlugin<T>) plugin;
  }

  /**
   * Creates a new instance of the implementation contributed for an interface.
   *
   * @param intf the interface
   * @param <T> the interface
   * @return a new instance of the contributed implementation
   * @throws IllegalStateException when no implementation was contributed for the interface
   */
  public static <T> T create(final Class<T> intf) {
    final Class<?> type = content.types.get(intf);
    if (type == null) {
      throw new IllegalStateException("No type contributed to the registry for " + intf.getName());
    }
    return intf.cast(instantiate(type));
  }

  private static Object instantiate(final Class<?> type) {
    try {
      return type.getDeclaredConstructor().newInstance();
    } catch (InvocationTargetException e) {
      throw new IllegalStateException("Cannot instantiate " + type.getName(), e.getCause());
    } catch (ReflectiveOperationException e) {
      throw new IllegalStateException("Cannot instantiate " + type.getName(), e);
    }
  }

  /** What the contributors gave. */
  private static final class Content {
    private final Map<Class<?>, IPlugin<?>> plugins = new HashMap<>();
    private final Map<Class<?>, IExtendedPlugin<?>> extendedPlugins = new HashMap<>();
    private final Map<Class<?>, Class<?>> types = new HashMap<>();
  }
}
