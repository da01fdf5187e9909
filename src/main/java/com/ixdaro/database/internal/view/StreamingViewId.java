package com.ixdaro.database.internal.view;

import java.util.concurrent.atomic.AtomicLong;
import java.util.function.LongSupplier;

import lombok.AccessLevel;
import lombok.AllArgsConstructor;
import lombok.EqualsAndHashCode;
import lombok.ToString;

/**
 * Unique id of a stream.
 * Has a value object semantics.
 */
@EqualsAndHashCode
@ToString
@AllArgsConstructor(access = AccessLevel.PRIVATE)
public class StreamingViewId {

    /**
     * This is shared by all instances. The AtomicLong makes concurrent create calls get distinct
     * values.
     */
    private static final LongSupplier idGenerator;

    static {
        final AtomicLong counter = new AtomicLong(0L);
        // The counter starts at 0, so the first id handed out is 1.
        idGenerator = () -> counter.incrementAndGet();
    }

    private final long id;

    /**
     * Creates an instance new unique identifier.
     *
     * @return a new instance of Id
     */
    public static StreamingViewId create() {
        return new StreamingViewId(generateId());
    }

    /**
     * Generates a new ID.
     * The LongSupplier may generate the 0 value in case of long overflow.
     *
     * @return a unique long.
     */
    private static long generateId() {
        final long value = idGenerator.getAsLong();
        // Past Long.MAX_VALUE the counter wraps to negative values and reaches 0 only after 2^64
        // increments. Getting 0 therefore means the next ids would repeat earlier ones.
        if (value == 0L) {
            throw new IllegalStateException("Generator exhausted");
        }
        return value;
    }
}
