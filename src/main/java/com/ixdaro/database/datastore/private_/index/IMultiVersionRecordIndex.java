package com.ixdaro.database.datastore.private_.index;

import com.ixdaro.tech.chunks.internal.memory.ICompressible;
import com.ixdaro.tech.dictionaries.avinternal.IWritableDictionary;
import com.ixdaro.tech.mvcc.internal.IDroppableComponent;
import com.ixdaro.tech.mvcc.internal.ITransactionalMultiVersion;
import com.ixdaro.tech.observability.internal.memory.IInternalMemoryMonitored;

import java.util.concurrent.atomic.AtomicLong;
import java.util.function.LongSupplier;

/**
 * A multi-versioned index on a list of record fields.
 *
 */
public interface IMultiVersionRecordIndex extends ITransactionalMultiVersion, IDroppableComponent, IInternalMemoryMonitored, ICompressible {
    /**
     * Static generator for the identifiers of the {@link IMultiVersionRecordIndex indexes}.
     */
    LongSupplier ID_GENERATOR = createIdGenerator();

    /**
     * Creates a new generator for the {@link #getIndexId() index ids}.
     *
     * @return A generator of increasing ids, starting at 1.
     */
    private static LongSupplier createIdGenerator() {
        // The counter is shared by every index, since ID_GENERATOR is initialised once; ids start
        // at 1 because incrementAndGet returns the value after adding to 0.
        final AtomicLong counter = new AtomicLong();
        // incrementAndGet is atomic, so indexes created concurrently never receive the same id.
        return () -> counter.incrementAndGet();
    }

    /**
     * Drops {@link IMultiVersionRecordIndex itself} and all of its content.
     */
    Runnable destroy();

    /**
     * Returns a unique id representing the index.
     * <p>
     * The indexId is generated using the {@link IMultiVersionRecordIndex#ID_GENERATOR ID_GENERATOR}.
     *
     * @return the unique id of the {@link IMultiVersionRecordIndex}.
     */
    long getIndexId();

    /**
     * Returns the positions of the fields this {@link IMultiVersionRecordIndex index} is based upon.
     *
     * @return The field positions.
     */
    int[] getFieldPositions();

    /**
     * Returns the {@link IWritableDictionary dictionary} used by this index.
     *
     * @return The dictionary of this index.
     */
    IWritableDictionary<?> getDictionary();

    /**
     * Drops itself and all of its content.
     */
    void drop();

}
