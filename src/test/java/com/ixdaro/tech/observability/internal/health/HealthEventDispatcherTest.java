/*
 * Checks the health event path. The registry's dispatcher hands both ready events and events built
 * on demand by a supplier to its registered handlers. A logging handler uses its tag acceptor to
 * pick a log level for each event's tags. FetchEvent carries the fixed tags "jdbc" and "fetching"
 * with a level chosen by the caller.
 */
package com.ixdaro.tech.observability.internal.health;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.ixdaro.tech.core.api.registry.Registry;
import com.ixdaro.tech.observability.api.health.IHealthEvent;
import com.ixdaro.tech.observability.api.health.IHealthEventDispatcher;
import com.ixdaro.tech.observability.api.health.IHealthEventHandler;
import com.ixdaro.tech.observability.api.health.ILoggingHealthEventHandler;
import com.ixdaro.tech.observability.api.health.ITagAcceptor;
import com.ixdaro.tech.observability.private_.contributions.MonitoringRegistryContributor;

import java.util.List;
import java.util.Set;
import java.util.concurrent.ArrayBlockingQueue;
import java.util.concurrent.BlockingQueue;
import java.util.concurrent.TimeUnit;
import java.util.logging.Level;

import org.junit.jupiter.api.Test;

class HealthEventDispatcherTest {

	private static final class FetchEvent extends AHealthEvent {
		private final Level level;

		FetchEvent(final Level level) {
			this.level = level;
		}

		@Override
		public Level getLevel() {
			return this.level;
		}

		@Override
		public Set<String> getTags() {
			return Set.of("jdbc", "fetching");
		}
	}

	@Test
	void registryDispatcherHandsEventsToItsHandlers() throws InterruptedException {
		// The registry is initialised before IHealthEventDispatcher.get() is called.
		Registry.initialize(List.of(new MonitoringRegistryContributor()));
		// Events reach the test through this bounded queue. poll with a timeout below waits for
		// delivery without hanging if an event never arrives.
		final BlockingQueue<IHealthEvent> received = new ArrayBlockingQueue<>(4);
		IHealthEventDispatcher.get().addEventHandler((IHealthEventHandler) received::add);
		final FetchEvent event = new FetchEvent(Level.INFO);
		IHealthEventDispatcher.onEvent(event);
		// This overload takes a level and tags and builds the event with the supplier. The
		// delivered event is the supplier's FINE one, not a new event at INFO.
		IHealthEventDispatcher.onEvent(Level.INFO, event.getTags(), () -> new FetchEvent(Level.FINE));

		assertEquals(event, received.poll(5, TimeUnit.SECONDS));
		assertEquals(Level.FINE, received.poll(5, TimeUnit.SECONDS).getLevel());
	}

	@Test
	void loggingHandlerLogsOnlyTheAcceptedTagsAndLevels() {
		// The "jdbc" tag matches the pattern jdbc*, whose threshold is INFO, while "datastore" is
		// accepted down to FINE.
		final ITagAcceptor acceptor = TagAcceptor.createFromStringSpecification("jdbc*=INFO, datastore=FINE");
		final ILoggingHealthEventHandler handler = new ILoggingHealthEventHandler() {
			@Override
			public ITagAcceptor getTagAcceptor() {
				return acceptor;
			}

			@Override
			public void onUnknownEvent(final IHealthEvent event) {
				// ignore
			}
		};
		assertEquals(Level.WARNING, handler.getLogLevel(new FetchEvent(Level.WARNING)));
		// A FINE event is below jdbc*'s INFO threshold, so the handler gives it FINEST, whereas a
		// WARNING event keeps WARNING.
		assertEquals(Level.FINEST, handler.getLogLevel(new FetchEvent(Level.FINE)));
		assertTrue(acceptor.accept(Set.of("datastore"), Level.FINE));
		// "datastores" does not match the entry "datastore", so it is refused even at SEVERE.
		assertTrue(!acceptor.accept(Set.of("datastores"), Level.SEVERE));
	}
}
