package com.ixdaro.tech.chunks.internal.memory.impl;

import com.ixdaro.tech.chunks.internal.memory.IActiveCollector;
import com.ixdaro.tech.chunks.internal.memory.IFence;
import com.ixdaro.tech.chunks.internal.pool.impl.NamedThread;
import com.ixdaro.tech.core.api.properties.IxdaRoProperty;
import com.ixdaro.tech.core.api.properties.PropertyRegistry;
import com.ixdaro.tech.core.internal.util.UnsafeUtil;

import java.lang.ref.PhantomReference;
import java.lang.ref.ReferenceQueue;
import java.util.List;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.ScheduledExecutorService;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.TimeoutException;
import java.util.logging.Level;
import java.util.logging.Logger;

/**
 * Handler of the memory usage in the Active collected support.
 * <p>
 * You can explain to the collector which objects are linked to a fence by calling
 * {@link #register(Runnable)}, with the payload being something which can free the memory. The
 * release of the memory will be done on a separate (single) thread, asynchronously. You can
 * protect some parts of the code from this release by acquiring the fence. There is currently only
 * one fence common to all user threads, which is renewed at a fixed frequency.
 * <p>
 * At last, the collector is autonomous but you can trigger and control it using the
 * {@link #start()} and {@link #stop()} methods.
 */
public class ActiveCollector implements IActiveCollector {
  /**
   * Single shared collector. Loading this class builds it, and building it starts both background
   * threads.
   */
  public static final IActiveCollector INSTANCE = new ActiveCollector();
  /** Default cleaner when freeing memory on heap. Should not do anything. */
  public static final Runnable EMPTY_CLEANER = new EmptyRunnable();

  public static final Logger LOGGER = Logger.getLogger(ActiveCollector.class.getName());
  protected static final boolean ON = true;

  protected static final int DEFAULT_FENCE_RENEWING_FREQUENCY = 100;
  protected final int fenceRenewingFrequency =
      PropertyRegistry.getInteger(
          IxdaRoProperty.FENCE_RENEWING_FREQUENCY_PROPERTY, DEFAULT_FENCE_RENEWING_FREQUENCY);

  protected final ReferenceQueue<IFence> refQ = new ReferenceQueue<>();

  protected volatile ScheduledExecutorService fenceRenewerExecutor = null;

  protected ExecutorService fenceCollector = null;

  protected final Object fenceRenewingLock = new Object();

  protected boolean stopped = true;

  protected volatile Fence currentFence;
  protected volatile PhantomFence tail;

  /**
   * The first fence is acquired here so that it stays held until the first renewal. Collection
   * starts from its phantom reference.
   */
  private ActiveCollector() {
    currentFence = new Fence(refQ);
    currentFence.acquire();
    tail = currentFence.ref;

    start();
  }

  /**
   * Forces the loading and initialisation of the collector class.
   *
   * @param actuallyNeedsFencing
   *            if the collector is needed at all
   */
  public static void needsFencing(boolean actuallyNeedsFencing) {
    // This does nothing by default. Code is just here to load and initialise the Activecollector
    // class.
  }

  @Override
  public void register(Runnable r) {
    // Renewing first attaches r to a fence created after every fence already handed out. Holding
    // the lock keeps the scheduled renewer from swapping the fence between the two steps.
    synchronized (fenceRenewingLock) {
      renewFence();
      currentFence.register(r);
    }
  }

  @Override
  public Object acquireFence() {
    // Read the volatile field once, so the fence acquired is the same one returned even if a
    // renewal runs meanwhile.
    IFence f = currentFence;
    f.acquire();
    return f;
  }

  @Override
  public void releaseFence(Object f) {
    // Keeps f reachable at least until here, so its phantom reference cannot be enqueued before
    // release is called.
    Blackhole.consume(f);
    if (f instanceof IFence) {
      ((IFence) f).release();
    } else {
      throw new IllegalArgumentException(
          "The fence " + f + " was not acquired via acquireFence.");
    }
  }

  /**
   * The order matters. The new fence is acquired before it is published. The old fence is linked
   * to it before the old one is released, so the chain from tail is never broken. The collector
   * holds each fence from its creation until the next renewal.
   */
  protected void renewFence() {
    synchronized (fenceRenewingLock) {
      Fence oldFence = currentFence;
      Fence newFence = new Fence(refQ);
      newFence.acquire();
      oldFence.setNext(newFence);
      currentFence = newFence;
      oldFence.release();
    }
  }

  /**
   * Returns null when this NamedThread already holds a fence, so only the outermost caller
   * releases it. Other threads acquire a fresh fence on every call.
   */
  public static Object acquireFastFence() {
    Thread t = Thread.currentThread();
    if (t instanceof NamedThread) {
      NamedThread namedThread = (NamedThread) t;
      Object currentFence = namedThread.getLocalFence();
      if (currentFence != null) {
        // The current thread already has a fence
        return null;
      } else {
        Object newFence = INSTANCE.acquireFence();
        namedThread.setLocalFence(newFence);
        return newFence;
      }
    } else {
      return INSTANCE.acquireFence();
    }
  }

  public static void releaseFastFence(Object fence) {
    // A null fence means a nested call, so there is nothing to release; the outer holder still
    // owns the thread-local fence.
    if (fence != null) {
      Thread t = Thread.currentThread();
      if (t instanceof NamedThread) {
        NamedThread namedThread = (NamedThread) t;
        assert namedThread.getLocalFence() == fence
            : "Trying to fast release a fence that is not the one of the current thread! "
                + namedThread.getLocalFence()
                + " - "
                + fence;
        namedThread.setLocalFence(null);
      }
      INSTANCE.releaseFence(fence);
    } else {
      assert Thread.currentThread() instanceof NamedThread
              && ((NamedThread) Thread.currentThread()).getLocalFence() != null
          : "An unexpected part of the code released the fence while it was still needed!"
              + ((NamedThread) Thread.currentThread()).getLocalFence();
    }
  }

  /**
   * Each wait lasts at most 1 s. A null result returns to the caller, which checks for
   * interruption at least once per second.
   */
  protected void collectAvailableFences(final ReferenceQueue<IFence> queue)
      throws InterruptedException {
    PhantomFence f;
    while ((f = (PhantomFence) queue.remove(1000)) != null) {
      // Drain every enqueued reference in one pass. The walk from tail below handles all ready
      // fences, whatever their queue order.
      do {
        // First of all, we remove the reference from the reference queue
        f.clear();
        // But we do not stop there, we keep trying to pull out all references ready for collection
      } while ((f = (PhantomFence) queue.poll()) != null);
      int collected = 0;
      int failures = 0;
      // When we have a collectible fence, we know that we have to start just after the previously
      // collected
      PhantomFence nextTail = tail;
      // Stops at the first fence that is not yet collectible, so fences are collected strictly in
      // chain order. A failing cleaner is counted and skipped; it never halts the walk.
      while (nextTail.isCollectible()) {
        try {
          nextTail.collect();
        } catch (Throwable e) {
          LOGGER.log(Level.SEVERE, "An exception occurred during the off-heap cleaning, we might leak!", e);
          failures++;
        }
        nextTail = nextTail.nextPhantom;
        collected++;
      }
      // Only the collector thread writes tail; other threads read it to see how far collection has
      // reached.
      tail = nextTail;
      logFenceCollectionInformation(nextTail, collected, failures);
    }
  }

  private void logFenceCollectionInformation(PhantomFence currentTail, int collected, int failures) {
    final Level level = Level.FINE;
    if (LOGGER.isLoggable(level)) {
      // Starts at 1 because the loop stops before counting the current fence.
      int alive = 1;
      int awaitingCollection = 0;
      PhantomFence nextTail = currentTail;
      while (nextTail != currentFence.ref) {
        if (nextTail.isCollectible()) {
          awaitingCollection++;
        }
        alive++;
        nextTail = nextTail.nextPhantom;
      }
      LOGGER.log(level,
          "ActiveCollector.collectAvailableFences" + "()" + " Collected: "
              + collected + ", awaiting collection: " + awaitingCollection + ", alive: " + alive
              + "." + (failures != 0 ? (" Failures: " + failures) : ""));
    }
  }

  /**
   * Starts the background tasks corresponding to fence renewal and freed memory handling.
   *
   * @throws IllegalStateException
   *             if the executors are already initialized and running.
   */
  @Override
  public synchronized void start() {
    // start is not idempotent, while stop is.
    if (!stopped) {
      throw new IllegalStateException("Cannot call the start method twice!");
    }
    stopped = false;

    this.fenceRenewerExecutor =
        Executors.newSingleThreadScheduledExecutor(
            r -> {
              Thread t = new Thread(r, "av-fence-renewer");
              t.setDaemon(true);
              return t;
            });
    // The first renewal comes one full period after start. The period is in milliseconds, 100 by
    // default.
    fenceRenewerExecutor.scheduleAtFixedRate(
        this::renewFence,
        fenceRenewingFrequency,
        fenceRenewingFrequency,
        TimeUnit.MILLISECONDS);

    if (ON) {
      this.fenceCollector =
          Executors.newSingleThreadExecutor(
              r -> {
                Thread t = new Thread(r, "av-active-collector");
                // Maximum priority so that freeing memory keeps pace with fence renewal.
                t.setPriority(Thread.MAX_PRIORITY);
                t.setDaemon(true);
                return t;
              });
      fenceCollector.submit(
          () -> {
            final ReferenceQueue<IFence> queue = refQ;
            // Only an interrupt ends this loop; any other Throwable is logged and collection
            // resumes.
            while (!Thread.currentThread().isInterrupted()) {
              try {
                collectAvailableFences(queue);
              } catch (InterruptedException e) {
                LOGGER.info("Thread " + this + " is interrupted!");
                // Restore the interrupted status
                Thread.currentThread().interrupt();
                break;
              } catch (Throwable e) {
                LOGGER.log(Level.SEVERE, "An exception occurred during the off-heap cleaning, we might leak!", e);
              }
            }
          });
    }
  }

  /**
   * Stops the background tasks.
   */
  @Override
  public synchronized void stop() {
    if (stopped) {
      return;
    }
    stopped = true;
    // Waits at most 1 s for the renewer. The collector is then interrupted without waiting, so
    // pending fences may remain uncollected.
    fenceRenewerExecutor.shutdown();
    try {
      fenceRenewerExecutor.awaitTermination(1, TimeUnit.SECONDS);
    } catch (InterruptedException e) {
      Thread.currentThread().interrupt();
      LOGGER.log(Level.WARNING, "Fence renewer failed to shutdown", e);
      fenceRenewerExecutor.shutdownNow();
    }
    fenceCollector.shutdownNow();
    fenceRenewerExecutor = null;
    fenceCollector = null;
  }

  /**
   * Stops the background tasks and waits for all fences to be attempted for collection.
   *
   * @throws TimeoutException
   *             if too long for the fences to be attempted for collection.
   */
  public synchronized void stopAndAwaitCollection(long timeout, TimeUnit unit)
      throws InterruptedException, TimeoutException {
    if (stopped) {
      return;
    }
    final long start = System.nanoTime();
    stopped = true;
    fenceRenewerExecutor.shutdown();
    try {
      fenceRenewerExecutor.awaitTermination(1, TimeUnit.SECONDS);
    } catch (InterruptedException e) {
      Thread.currentThread().interrupt();
      LOGGER.log(Level.WARNING, "Fence renewer failed to shutdown", e);
      fenceRenewerExecutor.shutdownNow();
    }
    // A final renewal releases the last fence handed out, so every fence before the new current
    // one can become collectible.
    renewFence();
    long nanoTimeout = unit.toNanos(timeout);
    boolean timedOut = false;
    // When tail reaches the current fence's reference, every earlier fence has been collected.
    while (tail != currentFence.ref) {
      // The timeout counts from method entry, so it includes the up-to-1 s wait for the renewer.
      if (System.nanoTime() - start >= nanoTimeout) {
        timedOut = true;
        break;
      }
      // Force a GC so that the released fences get enqueued for collection.
      System.gc();
      // Polls every 100 ms, so the timeout may be overshot by up to one sleep.
      try {
        Thread.sleep(100);
      } catch (InterruptedException e) {
        fenceCollector.shutdownNow();
        throw e;
      }
    }
    fenceCollector.shutdownNow();
    fenceRenewerExecutor = null;
    fenceCollector = null;
    currentFence = null;
    if (timedOut) {
      throw new TimeoutException();
    }
  }

  /** Helper class to consume objects so that they stay reachable. */
  protected static class Blackhole {
    /**
     * Volatile, so the store below cannot be dropped.
     */
    static volatile Object external;

    private Blackhole() {}

    /**
     * Consume objects.
     *
     * @param o
     *            object to consume.
     */
    public static void consume(Object o) {
      // Needs to use o somehow
      long objectHeader = UnsafeUtil.getLongVolatile(o, 0L);
      // Use the object value to not allow the reference to be garbage collected before
      if (objectHeader == 0L) {
        // Only a zero header read reaches this store. Because the read's result is used, the read
        // cannot be removed, and o stays reachable up to it.
        external = new PhantomReference<Object>(o, null);
      }
    }
  }

  static class EmptyRunnable implements Runnable {
    @Override
    public void run() {
      // Do nothing.
    }
  }

  public static Runnable merge(final Runnable... runnables) {
    assert runnables != null;
    // The array is captured, not copied. Runnables run in order, and one throwing stops the ones
    // after it.
    return () -> {
      for (Runnable r : runnables) {
        r.run();
      }
    };
  }

  public static Runnable merge(final List<Runnable> runnables) {
    assert runnables != null;
    // The list is captured, not copied, so changes to it before the call are seen when it runs.
    return () -> runnables.forEach(Runnable::run);
  }

}
