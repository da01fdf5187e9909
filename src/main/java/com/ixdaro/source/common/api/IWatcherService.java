package com.ixdaro.source.common.api;

import java.io.Closeable;
import java.nio.file.Path;
import java.nio.file.WatchKey;

/** Watches directories and tells the registered watchers about their changes. */
public interface IWatcherService extends Closeable {

  /**
   * Registers the watcher on a directory and all its sub-directories.
   *
   * @param watcher the watcher
   * @param path the root directory
   */
  void registerAll(IWatcher watcher, Path path);

  /**
   * @param watcher the watcher
   * @param path the directory
   * @return the key of the registration
   */
  WatchKey register(IWatcher watcher, Path path);

  /**
   * @param watcher a registered watcher, removed from every directory
   */
  void unregister(IWatcher watcher);

  /**
   * @param watcher a watcher no longer told about changes until resumed
   */
  void pauseWatcher(IWatcher watcher);

  /**
   * @param watcher a paused watcher
   */
  void resumeWatcher(IWatcher watcher);

  /**
   * @param watcher a watcher
   * @return whether it is paused
   */
  boolean isWatcherPaused(IWatcher watcher);
}
