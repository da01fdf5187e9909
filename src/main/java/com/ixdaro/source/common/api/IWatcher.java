package com.ixdaro.source.common.api;

import java.nio.file.Path;
import java.nio.file.WatchEvent;
import java.util.List;

/** Reacts to the changes of the files of a watched directory. */
public interface IWatcher {

  /**
   * @param base the watched directory
   * @param events the changes in it
   */
  void process(Path base, List<WatchEvent<?>> events);
}
