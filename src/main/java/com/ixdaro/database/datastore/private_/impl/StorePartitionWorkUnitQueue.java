package com.ixdaro.database.datastore.private_.impl;

import com.ixdaro.database.datastore.private_.IStorePartitionVersion;
import com.ixdaro.database.datastore.private_.IStorePartitionWorkUnit;
import com.ixdaro.database.datastore.private_.IStorePartitionWorkUnit.WorkType;
import com.ixdaro.database.datastore.private_.query.ICompiledQuery;
import com.ixdaro.tech.core.internal.util.UnsafeUtil;
import com.ixdaro.tech.records.api.IRecordReader;

import java.util.Collections;
import java.util.Iterator;
import java.util.NoSuchElementException;
import java.util.Optional;
import java.util.concurrent.CountedCompleter;

/**
 * Abstraction of a work queue of {@link IStorePartitionWorkUnit}. For an explanation of what is a
 * work unit, see the base interface {@link IStorePartitionWorkUnit}.
 *
 * <p>This queue allows several threads to write concurrently, but only one reader thread which is
 * the <i>consumer</i> of these work units.
 *
 * <p>Concurrent writing is done by CAS without locking.
 *
 * <p>Writers are responsible for generating a new {@link IStorePartitionWorkUnit} starting with a
 * {@linkplain #offer(Object, WorkType) record operation}, and keeps appending operations to that
 * work unit until it is {@linkplain IStorePartitionWorkUnit#isReadOnly() marked read only}, in
 * which case they start a new work unit. A work unit marked read only is guaranteed to not receive
 * any further appended operation.
 *
 * <p>The consumer is therefore free to process work units marked read only by traversing the
 * linked structure.
 */
public class StorePartitionWorkUnitQueue {

  /** Batch size of work units. */
  protected final int batchSize;

  /** Iterator to reuse. */
  protected final StorePartitionWorkUnitIterator iterator = new StorePartitionWorkUnitIterator();

  /** Link list head. */
  protected volatile Node head;

  /** Offset of the {@link #head} field. */
  protected static final long HEAD_OFFSET =
      UnsafeUtil.getFieldOffset(StorePartitionWorkUnitQueue.class, "head");

  /**
   * Create an instance of {@link StorePartitionWorkUnitQueue}.
   *
   * @param workUnitSize The size of the work units
   */
  public StorePartitionWorkUnitQueue(final int workUnitSize) {
    super();
    this.batchSize = workUnitSize;
  }

  /**
   * Tries to set the {@link #head} to a new Node value.
   *
   * @param instance Instance of the {@link StorePartitionWorkUnitQueue}.
   * @param expect Expected value of the head.
   * @param update New value to set.
   * @return true iff successful.
   */
  protected static boolean compareAndSetHead(
      final StorePartitionWorkUnitQueue instance,
      final Node expect,
      final Node update) {
    // The CAS goes through the field offset of the volatile head, so the update is atomic with
    // respect to every other writer and the consumer.
    return UnsafeUtil.compareAndSwapObject(instance, HEAD_OFFSET, expect, update);
  }

  /**
   * Generates a <b>thread-safe</b> {@link WorkType#ADD} work unit. Tries to append to head first,
   * if it fails creates a new work unit then :<br>
   * The header might be <i>null</i> in cas of an empty queue.
   *
   * @param recordReader The data to add.
   * @return <code>true</code> if a new work unit was put on top of an existing head,
   *     <code>false</code> otherwise.
   */
  public boolean add(final IRecordReader recordReader) {
    return offer(recordReader, WorkType.ADD);
  }

  /**
   * Generates a <b>thread-safe</b> {@link WorkType#REMOVE} work unit. Tries to append to head
   * first, if it fails creates a new work unit then :<br>
   * The header might be <i>null</i> in cas of an empty queue.
   *
   * @param recordReader The data to remove.
   * @return <code>true</code> if a new work unit was put on top of an existing head,
   *     <code>false</code> otherwise.
   */
  public boolean remove(final IRecordReader recordReader) {
    return offer(recordReader, WorkType.REMOVE);
  }

  /**
   * Generates a <b>thread-safe</b> {@link WorkType#REMOVE_WHERE} work unit and appends it to the
   * current head or adds it to the current queue
   *
   * @param query The condition to match.
   * @return <code>true</code> if a new work unit was put on top of an existing head,
   *     <code>false</code> if the operation was appended to the head or the queue was empty.
   */
  public boolean removeWhere(final ICompiledQuery query) {
    return offer(query, WorkType.REMOVE_WHERE);
  }

  public boolean updateWhere(
      final StorePartitionUpdateWhereUnit.UpdateWhereExecutionInfo updateWhereExecutionInfo) {
    return offer(updateWhereExecutionInfo, WorkType.UPDATE_WHERE);
  }

  /**
   * Appends a "revert" operation to the queue.
   *
   * @param targetVersion The target version.
   * @return <code>true</code> if a new work unit was put on top of an existing head,
   *     <code>false</code> otherwise.
   */
  public boolean revertToVersion(final IStorePartitionVersion targetVersion) {
    // A null target is passed on as an empty Optional. Otherwise only the target's records version
    // is queued.
    return offer(
        targetVersion == null ? Optional.empty() : Optional.of(targetVersion.getRecords()),
        WorkType.REVERT_TO_VERSION);
  }

  /**
   * <b>Thread safe.</b> Adds a {@link WorkType#NOTIFIES} operation to the queue.
   *
   * @param completer The task to complete after the notification is finished.
   * @return <code>true</code> if a new work unit was put on top of an existing head,
   *     <code>false</code> otherwise.
   */
  public boolean notifies(final CountedCompleter<?> completer) {
    assert completer != null;
    return offer(completer, WorkType.NOTIFIES);
  }

  /**
   * Generates a <b>thread-safe</b> work unit and appends it to the current head or adds a new work
   * unit based on what the {@code workType} is.
   *
   * @param data The data to append to the head or the new work unit generated.
   * @param workType The type of the operation.
   * @return <code>true</code> if a new work unit was put on top of an existing head,
   *     <code>false</code> if the operation was appended to the head or the queue was empty.
   */
  protected boolean offer(final Object data, final WorkType workType) {
    while (true) {
      // Read the head
      final Node currentHead = this.head;

      if (currentHead == null) {
        // We are in the case of an empty queue
        final Node newHead = createNewNode(data, workType, null);
        // If this CAS loses, the new node is dropped and the loop retries. The data went only into
        // the dropped unit, so it is never recorded twice.
        if (compareAndSetHead(this, null, newHead)) {
          // We successfully added a head to an empty queue.
          return false;
        }
      } else if (currentHead.unit.consume(data, workType)) {
        // We successfully appended the data to the head work unit.
        return false;
      } else {
        // The head work unit refused the data.
        // Create a new node that will now be the head
        final Node newHead = createNewNode(data, workType, currentHead);
        // Attempt to append the work unit at the head of the queue
        if (compareAndSetHead(this, currentHead, newHead)) {
          // Set the previous head to read only and return
          currentHead.unit.markReadOnly();
          // The old head is marked read only only after the new head is published. Between the two
          // steps a consumer can see a non-read-only node below the head, which is why drain and
          // recycle spin.
          return true;
        }
      }
    }
  }

  /**
   * Consumes work units from this queue. Non thread-safe: should only be called from one single
   * <i>consumer</i> thread.
   *
   * @param consumer The consumer which consumes work units.
   * @see #drain()
   */
  void consume(final IWorkUnitConsumer consumer) {
    // The iterator is a single reused instance, so it stays valid only until the next drain.
    // Calling this method from one thread at a time keeps it valid.
    final Iterator<IStorePartitionWorkUnit> it = drain();

    while (it.hasNext()) {
      IStorePartitionWorkUnit unit = it.next();
      try {
        // A failure does not stop the loop: the same unit is passed again together with the
        // throwable.
        consumer.process(unit, null);
      } catch (Throwable t) {
        consumer.process(unit, t);
      }
    }
  }

  /**
   * Returns an iterator that iterates on complete {@linkplain IStorePartitionWorkUnit work units}.
   *
   * <ul>
   *   <li>Read the head HEAD. If it is null return an empty iterator.
   *   <li>Read the head HEAD's unit. If the head's unit is marked read only, remove HEAD and
   *       return an iterator on the whole list.
   *   <li>Otherwise attempt to replace HEAD by a copy without successors, if it fails retry.
   *   <li>HEAD.next now contains the list to be iterated. Active wait until it is marked read only
   *       and return an iterator on it.
   * </ul>
   *
   * <p>Note: the wait for HEAD.next to be marked read only only happens if the writer that put
   * HEAD in the queue has not yet marked its predecessor as read only.
   *
   * @return An iterator on the available work units, oldest first
   */
  protected Iterator<IStorePartitionWorkUnit> drain() {
    Node h;
    while (true) {
      h = this.head;
      if (h == null) {
        // Nothing to iterate on
        return Collections.emptyIterator();
      }

      // A read-only head will receive no more writes, so the whole list can be detached at once.
      if (h.unit.isReadOnly()) {
        // We can iterate immediately on the complete linked list
        if (!compareAndSetHead(this, h, null)) {
          // The head was changed in-between. Retry.
          continue;
        } else {
          // The complete list is now detached from the queue and can be iterated over
          return this.iterator.recycle(h);
        }
      }

      if (h.next == null) {
        // The list is empty. Nothing to iterate over
        return Collections.emptyIterator();
      }
      // Replace the head by a copy without successors; the successors will be iterated over.
      if (!compareAndSetHead(this, h, new Node(h.unit, null))) {
        // The head was changed in-between. Retry.
        continue;
      }
      break;
    }

    // Wait for the producer to mark the node as read only
    final Node next = h.next;
    while (!next.unit.isReadOnly()) {
      Thread.yield();
    }

    // Linked list is now iterable from 'next' root node
    return this.iterator.recycle(next);
  }

  /**
   * Iterator for {@link StorePartitionWorkUnitQueue#drain()}. Retrieved work units are returned
   * in the order they were added.
   */
  protected static class StorePartitionWorkUnitIterator
      implements Iterator<IStorePartitionWorkUnit> {

    /** Next node to return, or null when the iteration is over. */
    protected Node nextToReturn;

    /**
     * Recycles this iterator.
     *
     * @param tail The {@link Node} at the end of the iteration to be done.
     * @return <code>this</code>.
     */
    public Iterator<IStorePartitionWorkUnit> recycle(Node tail) {

      // The list runs newest to oldest through next. This pass builds prev links backwards, so
      // iteration can start at the oldest node. Example: nodes C to B to A give nextToReturn A,
      // then B, then C.
      Node n = tail;
      Node previous = null;
      // traverse the linked list from the newest node to the oldest one
      // and set the 'previous' link node after node
      while (true) {
        if (!n.unit.isReadOnly()) {
          // Wait for the node to be marked read only
          Thread.yield();
          continue;
        }
        // the prev node of any node of the list should be set once only
        assert n.prev == null : "The previous node should only be set once";
        if (previous != null) {
          // sets 'previous' as the prev node of 'n'
          n.prev = previous;
        }

        previous = n;

        n = n.next;
        if (n == null) {
          this.nextToReturn = previous;
          return this;
        }
      }
    }

    @Override
    public boolean hasNext() {
      return this.nextToReturn != null;
    }

    @Override
    public IStorePartitionWorkUnit next() {
      final Node next = this.nextToReturn;
      if (next == null) {
        throw new NoSuchElementException();
      }
      this.nextToReturn = this.nextToReturn.prev;
      return next.unit;
    }
  }

  /**
   * Consumer for this queue.
   *
   * @see #consume(IWorkUnitConsumer)
   */
  protected interface IWorkUnitConsumer {

    /**
     * Processes a work unit.
     * @param workUnit The work unit to process.
     * @param exception The exception thrown when consuming the work unit, or
     * <code>null</code> if no exception was thrown.
     */
    public void process(
        final IStorePartitionWorkUnit workUnit, final Throwable exception);
  }

  /**
   * <b>Thread safe.</b> Sets {@linkplain #head} as Read Only and return it. If the head work unit
   * accepts a no-op, nothing is marked and <code>null</code> is returned.
   *
   * @return The Read Only work unit at the {@linkplain #head} or <code>null</code>
   */
  public IStorePartitionWorkUnit markHeadAsReadOnly() {
    Node currentHead;
    Node newHead;

    do {
      currentHead = this.head;
      // A head that accepts the no-op is still writable, so null means nothing was sealed.
      if (currentHead == null || currentHead.unit.consume(null, WorkType.NOOP)) {
        // The queue is empty, or the head work unit accepted the no-op
        return null;
      }
      // Put a no-op unit on top of the current head
      newHead = createNewNode(null, WorkType.NOOP, currentHead);
    } while (!compareAndSetHead(this, currentHead, newHead));

    currentHead.unit.markReadOnly();

    return currentHead.unit;
  }

  /**
   * Returns the number of work units in this linked list.
   *
   * <p>Non-atomic: Meant to be used for debugging purposes only.
   *
   * @return The number of work units.
   */
  public int size() {
    Node h = this.head;
    if (h == null) {
      // Nothing to iterate on
      return 0;
    }
    int count = 0;

    // The head work unit is counted only if it is read only
    Node n = h;
    // The head is still open to appends unless it is read only. Every node below it has been, or
    // is about to be, marked read only, so all of them count.
    if (h.unit.isReadOnly()) {
      count++;
    }

    while ((n = n.next) != null) {
      count++;
    }
    return count;
  }

  /**
   * Creates a new Node instance with a child node.
   *
   * @param data The data to append to the {@link IStorePartitionWorkUnit} of the node.
   * @param unitType The type of the unit to create.
   * @param next The following Node.
   * @return The new Node instance.
   */
  protected Node createNewNode(final Object data, final WorkType unitType, final Node next) {
    // The new unit gets its first operation before the node exists. A unit created for a type
    // therefore always holds at least that operation.
    final IStorePartitionWorkUnit unit = createUnit(unitType);
    unit.consume(data, unitType);

    return new Node(unit, next);
  }

  /**
   * Node class for the {@link StorePartitionWorkUnitQueue}. <br>
   * Wraps a {@link IStorePartitionWorkUnit} to list them in a double linked list.
   */
  protected static class Node {

    /** The work unit of the node. */
    protected final IStorePartitionWorkUnit unit;

    /** The next component of node in the linked list. */
    protected final Node next;

    /** The previous node of this node in the linked list. Used by the work unit iterator. */
    protected Node prev;

    /** Create an instance of {@link Node}. */
    public Node(final IStorePartitionWorkUnit unit, final Node next) {
      super();
      this.unit = unit;
      this.next = next;
    }

    @Override
    public String toString() {
      return "Node [unit=" + this.unit + "]";
    }
  }

  /** Empties the queue. */
  public void clear() {
    Node h;
    do {
      // The loop retries until it sees an empty queue or swaps the observed head for null. Units
      // that were dropped are never processed.
      h = this.head;
    } while (h != null && !compareAndSetHead(this, h, null));
  }

  /**
   * Returns <code>true</code> iff this list can have work to do. Has no counterparty warranty for
   * concurrent call, as it navigates in the list.
   *
   * @return <code>true</code> iff this list can have work to do.
   */
  public boolean hasWork() {
    final Node h = this.head;
    if (h == null) {
      // Empty list
      return false;
    }
    // This uses the same rule as drain: there is work if the head is sealed or anything lies below
    // it.
    return h.unit.isReadOnly() || (h.next != null);
  }

  /**
   * Creates an {@link IStorePartitionWorkUnit} given the {@link WorkType} .
   *
   * @param type The type of work to do.
   * @return The adequate {@link IStorePartitionWorkUnit} implementation.
   */
  protected IStorePartitionWorkUnit createUnit(final WorkType type) {
    return switch (type) {
      // batchSize is used only by the add, remove and remove-where units. The other units take no
      // size.
      case ADD -> new StorePartitionRecordAddUnit(this.batchSize);
      case REMOVE -> new StorePartitionRecordRemoveUnit(this.batchSize);
      case REMOVE_WHERE -> new StorePartitionRemoveWhereUnit(this.batchSize);
      case UPDATE_WHERE -> new StorePartitionUpdateWhereUnit();
      case REVERT_TO_VERSION -> new StorePartitionRevertToVersionUnit();
      case NOTIFIES -> new StorePartitionNotifyingUnit();
      // Every NOOP node shares this single instance.
      case NOOP -> NoopUnit.INSTANCE;
    };
  }
}
