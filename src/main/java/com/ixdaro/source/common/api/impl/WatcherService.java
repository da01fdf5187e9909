/*
 * Dispatches file system change events to the watchers registered on each watched directory.
 * register and registerAll attach a watcher to one directory or a whole tree through the delegate
 * watch service and record it in the key-to-watchers registry. The first registration submits a
 * polling loop to a single-thread executor, and that loop hands each signalled key's events to its
 * non-paused watchers. The registry is guarded by this object's monitor, while the paused set is a
 * synchronized set read without that lock. close stops the loop, closes the delegate service and
 * shuts down the executor.
 */
package com.ixdaro.source.common.api.impl;

import com.ixdaro.source.common.api.IWatcher;
import com.ixdaro.source.common.api.IWatcherService;
import com.ixdaro.tech.core.api.exceptions.IxdaRoRuntimeException;

import io.opentelemetry.context.Context;

import java.io.IOException;
import java.nio.file.ClosedWatchServiceException;
import java.nio.file.FileSystems;
import java.nio.file.FileVisitOption;
import java.nio.file.FileVisitResult;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.SimpleFileVisitor;
import java.nio.file.StandardWatchEventKinds;
import java.nio.file.WatchEvent;
import java.nio.file.WatchKey;
import java.nio.file.WatchService;
import java.nio.file.attribute.BasicFileAttributes;
import java.util.Collection;
import java.util.Collections;
import java.util.HashSet;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.atomic.AtomicLong;
import java.util.logging.Level;
import java.util.logging.Logger;

/** Creates a helper so that watchers are grouped by path in the watch service polling */
public final class WatcherService implements IWatcherService {

  private static final Logger LOGGER = Logger.getLogger(WatcherService.class.getName());

  /** Sequence to create names. */
  private static final AtomicLong SEQ = new AtomicLong();

  /**
   * Wrapping makes each submitted task run with the OpenTelemetry context that was current when it
   * was submitted, so the polling loop keeps the context of the first register call.
   */
  private final ExecutorService executorService = Context.taskWrapping(Executors.newSingleThreadExecutor());

  /** Delegated watch service. */
  private final WatchService watchService;

  /**
   * Watchers callbacks for each {@link WatchKey} returned by {@link Path#register} of the delegate
   * {@link WatchService}.
   */
  private final Map<WatchKey, List<IWatcher>> registry;

  /**
   * Null until the first registration and reset to null by close; its name also serves as this
   * service's toString.
   */
  WatcherThread watcherThread;

  private boolean followSymbolicLinks;

  /**
   * Watchers in this set stay registered but are skipped when events arrive; those events are
   * still consumed, so a resumed watcher never sees them.
   */
  private final Set<IWatcher> pausedWatchers;

  /** Creates a watcher service with the default {@link WatchService}. */
  @SuppressWarnings("resource")
  public WatcherService() {
    this(getDefaultService());
  }

  /**
   * Creates an instance.
   *
   * @param watchService delegate watch service for {@link Path#register}.
   */
  public WatcherService(final WatchService watchService) {
    this.watchService = watchService;
    // register, unregister and the event loop access this map only under this object's monitor.
    this.registry = new LinkedHashMap<>();
    this.followSymbolicLinks = false;
    this.pausedWatchers = Collections.synchronizedSet(new HashSet<>());
  }

  /**
   * Builds the default {@link WatchService} from the default file system.
   *
   * @return the default watch service.
   */
  private static WatchService getDefaultService() {
    try {
      return FileSystems.getDefault().newWatchService();
    } catch (final IOException e) {
      throw new UnsupportedOperationException("Could not instantiate watch service.", e);
    }
  }

  @Override
  public void registerAll(final IWatcher watcher, final Path path) {
    try {
      // Only directories are registered, the root included, because a watch key reports changes to
      // a directory's direct entries only; walking root with one subdirectory sub registers root
      // and root/sub, giving two keys.
      final SimpleFileVisitor<Path> fileVisitor = new SimpleFileVisitor<>() {
        @Override
        public FileVisitResult preVisitDirectory(final Path dir, final BasicFileAttributes attrs)
          throws IOException {

          WatcherService.this.register(watcher, dir);
          return FileVisitResult.CONTINUE;
        }
      };

      if (followSymbolicLinks) {
        // Following links needs an explicit depth, so the walk stops 150 levels below path; the
        // plain walk below neither follows links nor limits depth.
        Files.walkFileTree(path, Collections.singleton(FileVisitOption.FOLLOW_LINKS), 150,
          fileVisitor);
      } else {
        Files.walkFileTree(path, fileVisitor);
      }
    } catch (IOException e) {
      throw new IxdaRoRuntimeException(
        "Failed registering path " + path + " for watcher " + watcher, e);
    }
  }

  @Override
  public synchronized WatchKey register(final IWatcher watcher, final Path path) {
    try {
      LOGGER.log(Level.FINE, "Registering " + watcher + " for path " + path);

      // Registering a directory already registered with the same watch service returns the
      // existing key, so a second watcher on that directory joins the same registry list.
      final WatchKey key = path.register(
        watchService,
        StandardWatchEventKinds.ENTRY_CREATE,
        StandardWatchEventKinds.ENTRY_MODIFY,
        StandardWatchEventKinds.ENTRY_DELETE);

      final List<IWatcher> watchers = this.registry.computeIfAbsent(key, __ -> new CopyOnWriteArrayList<>());
      if (!watchers.contains(watcher)) {
        watchers.add(watcher);
      }

      // The loop starts lazily and runs on the executor's single thread; WatcherThread is
      // submitted there as a Runnable, so it is never started as a thread of its own.
      if (this.watcherThread == null) {
        this.watcherThread = new WatcherThread();
        this.executorService.submit(this.watcherThread);
      }

      return key;
    } catch (IOException e) {
      throw new IxdaRoRuntimeException("Failed registering path " + path + " for watcher " + watcher, e);
    }
  }

  @Override
  public synchronized void unregister(IWatcher watcher) {
    final Iterator<Map.Entry<WatchKey, List<IWatcher>>> iterator = registry.entrySet().iterator();

    while (iterator.hasNext()) {
      Map.Entry<WatchKey, List<IWatcher>> watchEntry = iterator.next();
      List<IWatcher> watchers = watchEntry.getValue();
      // A key is cancelled only when its last watcher leaves, so other watchers on the same
      // directory keep receiving events.
      if (watchers.remove(watcher) && watchers.isEmpty()) {
        iterator.remove();
        final WatchKey key = watchEntry.getKey();
        key.cancel();
      }
    }
  }

  public Map<WatchKey, List<IWatcher>> getRegistry() {
    return registry;
  }

  public void setFollowSymbolicLinks(boolean followSymbolicLinks) {
    this.followSymbolicLinks = followSymbolicLinks;
  }

  private boolean eventLoop() {

    try {
      // Wait up to 60 seconds for a signalled watch key
      WatchKey key = this.watchService.poll(60L, TimeUnit.SECONDS);

      // A null key means the 60-second poll timed out, and returning true makes the loop poll
      // again.
      if (key != null) {
        Path base = (Path) key.watchable();
        List<WatchEvent<?>> events = key.pollEvents();
        Collection<IWatcher> watchers;

        // The list is a CopyOnWriteArrayList, so iterating it outside the lock stays consistent
        // while register or unregister change it.
        synchronized (this) {
          watchers = registry.get(key);
        }

        if (watchers != null && !watchers.isEmpty()) {
          for (IWatcher watcher : watchers) {
            // A failing watcher is logged and does not stop delivery to the others.
            try {
              if (!pausedWatchers.contains(watcher)) {
                watcher.process(base, events);
              } else {
                LOGGER.log(Level.FINE, "Paused watcher for base path " + base + " found. Skipping.");
              }
            } catch (Exception ex) {
              LOGGER.log(Level.SEVERE, "Watcher process throws exception: " + this + " for " + base, ex);
            }
          }

          // Resetting re-arms the key so later events are queued again; this happens only when the
          // key had watchers.
          key.reset();
          return true;
        } else {
          LOGGER.log(Level.FINE, "No watcher is registered for " + key.watchable() + ". Skipping.");
          return true;
        }
      } else {
        LOGGER.log(Level.FINE, "Watcher loop complete without event: " + this);

        return true;
      }
    } catch (ClosedWatchServiceException e) {
      // close makes a blocked poll throw this exception, and returning false ends the run loop.
      LOGGER.log(Level.FINE, "Watcher service was closed when WatchService while waiting: " + this);
      return false;
    } catch (InterruptedException e) {
      LOGGER.log(Level.WARNING, "Watcher service interrupted: " + this, e);
      // Restores the interrupt flag that the exception cleared.
      Thread.currentThread().interrupt();
      return false;
    } catch (Throwable t) {
      LOGGER.log(Level.SEVERE, "Watcher process throws exception: ", t);
      return false;
    }
  }

  @Override
  public void pauseWatcher(IWatcher watcher) {
    this.pausedWatchers.add(watcher);
  }

  @Override
  public void resumeWatcher(IWatcher watcher) {
    this.pausedWatchers.remove(watcher);
  }

  @Override
  public boolean isWatcherPaused(IWatcher watcher) {
    return this.pausedWatchers.contains(watcher);
  }

  @Override
  public synchronized void close() throws IOException {
    if (watcherThread != null) {
      // terminate only sets a flag that is checked between polls; closing the watch service below
      // is what wakes a pending poll.
      this.watcherThread.terminate();
      this.watcherThread = null;
    }

    this.watchService.close();
    this.executorService.shutdown();
  }

  @Override
  public String toString() {
    // it has to work before starting a thread
    if (this.watcherThread != null) {
      return this.watcherThread.getName();
    }

    // Before the loop starts, this shows the number the next WatcherThread will take if no other
    // service creates one first: with the counter at 0 it reads watcher-service-0, and that thread
    // then takes this name as the counter moves to 1.
    return "watcher-service-" + SEQ.get();
  }

  public Set<IWatcher> getPausedTopics() {
    // Returns the live synchronized set, so iterating it requires synchronizing on the set.
    return this.pausedWatchers;
  }

  protected class WatcherThread extends Thread {

    protected volatile boolean done = false;

    public WatcherThread() {
      super("watcher-service-" + SEQ.getAndIncrement());
      this.setDaemon(true);
    }

    @Override
    public void run() {
      // Stops after terminate or once a pass returns false; a pass can block in poll for up to 60
      // seconds, so terminate alone may take that long to take effect.
      while (!this.done && eventLoop()) {
      }
    }

    public void terminate() {
      this.done = true;
    }
  }
}
