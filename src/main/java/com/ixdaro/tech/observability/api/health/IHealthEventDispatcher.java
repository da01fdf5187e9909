package com.ixdaro.tech.observability.api.health;

import com.ixdaro.tech.core.api.registry.Registry;
import com.ixdaro.tech.observability.internal.IEventDispatcher;

import java.util.Set;
import java.util.function.Supplier;
import java.util.logging.Level;

/** Dispatches health events to the registered handlers. */
public interface IHealthEventDispatcher extends IEventDispatcher<IHealthEvent, IHealthEventHandler> {

	/** @return the dispatcher of the application, created from the registry on first use */
	static IHealthEventDispatcher get() {
		return Holder.get();
	}

	/**
	 * Dispatches an event with the application dispatcher.
	 *
	 * @param event the event
	 */
	static void onEvent(final IHealthEvent event) {
		get().dispatch(event);
	}

	/**
	 * Dispatches an event created only if some handler may want it.
	 *
	 * @param level level of the event to create
	 * @param tags tags of the event to create
	 * @param eventSupplier creates the event
	 */
	static void onEvent(final Level level, final Set<String> tags, final Supplier<? extends IHealthEvent> eventSupplier) {
		get().dispatch(eventSupplier::get);
	}

	/** Lazy holder of the registry dispatcher. */
	final class Holder {
		private static volatile IHealthEventDispatcher instance;

		private Holder() {
		}

		static IHealthEventDispatcher get() {
			IHealthEventDispatcher result = instance;
			if (result == null) {
				synchronized (Holder.class) {
					result = instance;
					if (result == null) {
						instance = result = Registry.create(IHealthEventDispatcher.class);
					}
				}
			}
			return result;
		}
	}
}
