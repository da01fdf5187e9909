/*
 * Checks memory statistic trees built from the Structure record through a shared collector. A
 * block seen earlier by the same collector is not counted again. Retained off-heap and on-heap
 * sizes add up over the children, and adding a statistic as a child sets its parent. Typed
 * attributes convert only to their own kind. Attributes and children can still be added after the
 * build, and checkType rejects an IMemoryStatistic that does not belong to this family.
 */
package com.ixdaro.tech.observability.internal.memory;

import static org.junit.jupiter.api.Assertions.assertArrayEquals;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertSame;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.ixdaro.tech.observability.api.memory.IMemoryStatistic;
import com.ixdaro.tech.observability.api.memory.IStatisticAttribute;
import com.ixdaro.tech.observability.internal.memory.attributes.IntegerStatisticAttribute;

import java.lang.reflect.Proxy;
import java.util.Collection;
import java.util.List;
import java.util.Map;

import org.junit.jupiter.api.Test;

class AMemoryStatisticTest {

	/** A structure made of two blocks, one of them shared with another structure. */
	private record Structure(long ownBlock, long sharedBlock) implements IInternalMemoryMonitored {
		@Override
		public AMemoryStatistic getMemoryStatistic(final IMemoryCollector collector) {
			final AMemoryStatisticBuilder<DefaultMemoryStatistic> builder = new DefaultMemoryStatistic.Builder()
					.withName("Structure").withCreatorClasses(Structure.class).withAttribute("block", this.ownBlock)
					.withChild(new DefaultMemoryStatistic.Builder().withMemoryFootPrint(100, 10).build());
			if (collector.canVisit(this.sharedBlock)) {
				builder.withChild(new DefaultMemoryStatistic.Builder().withMemoryFootPrint(1000, 1).build());
			}
			return builder.build();
		}
	}

	@Test
	void sharedBlocksAreCountedOnceAndSizesAddUp() {
		// The same collector serves both structures, so their common block 7 is counted once.
		final IInternalMemoryMonitored.IMemoryCollector collector = IInternalMemoryMonitored.newCollector();
		final AMemoryStatistic first = new Structure(1, 7).getMemoryStatistic(collector);
		final AMemoryStatistic second = new Structure(2, 7).getMemoryStatistic(collector);
		final AMemoryStatistic root = new DefaultMemoryStatistic.Builder().withName("Root")
				.withChildren(List.of(first, second)).withAttribute("fields", new String[] { "a", "b" }).build();

		// The first argument of withMemoryFootPrint is off-heap: 100 + 1000 from first plus 100
		// from second gives 1200. On heap, 10 + 1 + 10 gives 21.
		assertEquals(1200, root.getRetainedOffHeap());
		assertEquals(21, root.getRetainedOnHeap());
		assertEquals(2, first.getChildren().size());
		assertEquals(1, second.getChildren().size());
		assertSame(root, first.getParent());
		// Both children are named "Structure", and the lookup returns first.
		assertSame(first, root.getChildByName("Structure"));
		assertEquals(2L, second.getAttribute("block").asLong());
		assertArrayEquals(new String[] { "a", "b" }, root.getAttribute("fields").asStringArray());
		// A string-array attribute cannot be read as an int.
		assertThrows(UnsupportedOperationException.class, () -> root.getAttribute("fields").asInt());
	}

	@Test
	void callersAddAttributesAndChildrenAfterTheBuild() {
		// The no-argument overload still counts shared block 9, so this statistic gets three
		// children and 100 + 1000 off-heap before the append below.
		final AMemoryStatistic stat = new Structure(3, 9).getMemoryStatistic();
		final Map<String, IStatisticAttribute> attributes = stat.getAttributes();
		// The attribute map returned is modifiable, and a value put into it can be read back
		// through getAttribute.
		attributes.put("partitionId", new IntegerStatisticAttribute(4));
		stat.append(new DefaultMemoryStatistic.Builder().withName("Dictionary").withMemoryFootPrint(5, 5).build());

		assertEquals(4, stat.getAttribute("partitionId").asInt());
		// The appended child adds 5 off-heap: 100 + 1000 + 5 = 1105.
		assertEquals(1105, stat.getRetainedOffHeap());
		final Collection<? extends IMemoryStatistic> children = stat.getChildren();
		assertEquals(3, children.size());
		assertTrue(stat.getAttributes().containsKey(AMemoryStatistic.CREATOR_CLASSES_ATTRIBUTE));
		assertFalse(stat.getAttributes().containsKey("missing"));
		// The proxy returns null for every method, giving an IMemoryStatistic outside this family.
		final IMemoryStatistic foreign = (IMemoryStatistic) Proxy.newProxyInstance(getClass().getClassLoader(),
				new Class<?>[] { IMemoryStatistic.class }, (proxy, method, args) -> null);
		assertThrows(IllegalArgumentException.class, () -> AMemoryStatistic.checkType(foreign));
	}
}
