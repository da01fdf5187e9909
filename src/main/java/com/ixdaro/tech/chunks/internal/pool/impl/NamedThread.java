/*
 * Worker thread for a ForkJoinPool that applies a given name when it starts, carries a single
 * per-thread fence object and keeps two arrays of vector allocators, one for direct and one for
 * transient allocations, each indexed by the id of the allocation settings. Both arrays start at
 * four slots and grow on demand when a larger id is stored. When the worker terminates, every
 * non-null allocator held in either array is released before the superclass termination hook runs.
 */
package com.ixdaro.tech.chunks.internal.pool.impl;

import com.ixdaro.tech.chunks.api.IAllocationSettings;
import com.ixdaro.tech.chunks.api.vectors.IVectorAllocator;
import com.ixdaro.tech.chunks.internal.thread.IThreadWithChunkAllocator;

import java.util.Arrays;
import java.util.Objects;
import java.util.concurrent.ForkJoinPool;
import java.util.concurrent.ForkJoinWorkerThread;
import java.util.stream.Stream;

/**
 * Hold a name and thread-local {@link IVectorAllocator vector allocators}, indexed by the id of their
 * {@link IAllocationSettings allocation settings}, for both direct and transient allocations.
 */
public class NamedThread extends ForkJoinWorkerThread implements IThreadWithChunkAllocator {

    /** The name of this worker thread */
    private final String name;

    /**
     * Per-thread fence: it holds at most one non-null value at a time and is cleared by setting
     * null.
     */
    private Object fence;


    private IVectorAllocator[] directVectorAllocators = new IVectorAllocator[4];
    private IVectorAllocator[] transientVectorAllocators = new IVectorAllocator[4];

    public NamedThread(final ForkJoinPool pool, final String name) {
        super(pool);
        this.name = name;
    }

    @Override
    protected void onStart() {
        super.onStart();
        // Applies the stored name once the worker begins running, right after the superclass
        // start-up hook.
        setName(this.name);
    }

    public Object getLocalFence() {
        return this.fence;
    }

    public void setLocalFence(final Object f) {
        assert Thread.currentThread() == this : "Trying to set the local fence from a different thread!";
        // Replacing one non-null fence with another is refused. Passing null always clears the
        // fence, and setting a fence when none is held always succeeds.
        if (f != null && this.fence != null) {
            throw new IllegalStateException("This thread already has a fence!");
        }
        this.fence = f;
    }

    @Override
    public IVectorAllocator getVectorAllocator(final IAllocationSettings allocationSettings, boolean isTransient) {
        final int id = allocationSettings.getId();
        final IVectorAllocator[] vectorAllocators = getVectorAllocators(isTransient);
        // An id past the end of the array means nothing was ever stored for it, so null is
        // returned instead of an index error.
        if (id >= vectorAllocators.length) {
            return null;
        }
        return vectorAllocators[id];
    }

    private IVectorAllocator[] getVectorAllocators(boolean isTransient) {
        return isTransient ? transientVectorAllocators : directVectorAllocators;
    }

    @Override
    public void setVectorAllocator(final IAllocationSettings allocationSettings, final IVectorAllocator allocator, boolean isTransient) {
        final int id = allocationSettings.getId();
        IVectorAllocator[] vectorAllocators = getVectorAllocators(isTransient);
        int length = vectorAllocators.length;
        if (id >= length) {
            // The new length is the larger of id + 1 and double the old length. From 4 slots, id 9
            // gives 10 and id 5 gives 8.
            vectorAllocators = Arrays.copyOf(vectorAllocators,
                    Math.max(id + 1, length << 1)); // grow by a 2x factor at least
            // The copy must be stored back in the field, or the allocator would be written into an
            // array the thread no longer holds.
            setVectorAllocators(vectorAllocators, isTransient);
        }
        vectorAllocators[id] = allocator;
    }

    private void setVectorAllocators(IVectorAllocator[] vectorAllocators, boolean isTransient) {
        if (isTransient) {
            this.transientVectorAllocators = vectorAllocators;
        } else {
            this.directVectorAllocators = vectorAllocators;
        }
    }

    @Override
    protected void onTermination(Throwable exception) {
        // releases the thread local allocators as they are not needed anymore
        releaseAllocators();
        super.onTermination(exception);
    }

    private void releaseAllocators() {
        // Null slots are skipped, since only the slots that were set hold an allocator.
        Stream.concat(Arrays.stream(directVectorAllocators), Arrays.stream(transientVectorAllocators))
                .filter(Objects::nonNull)
                .forEach(IVectorAllocator::release);
    }
}
