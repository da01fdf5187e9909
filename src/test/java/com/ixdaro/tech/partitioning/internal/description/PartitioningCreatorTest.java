/*
 * Checks partitionings built from descriptions over the format "trades", whose fields id, desk,
 * date and book have indexes 0 to 3. It covers constant, modulo, value, cartesian, multiple-field
 * modulo, adaptive and hierarchical partitionings and the partition ids they give to records. It
 * also covers the greatest common partitioning of two partitionings and which one implies the
 * other, cartesian sub-partitions, and translating a partitioning to new field indexes. The last
 * test rejects unknown fields, unknown functions and a zero modulus.
 */
package com.ixdaro.tech.partitioning.internal.description;

import static org.junit.jupiter.api.Assertions.assertArrayEquals;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertInstanceOf;
import static org.junit.jupiter.api.Assertions.assertNotEquals;
import static org.junit.jupiter.api.Assertions.assertSame;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.ixdaro.tech.chunks.api.arrays.IPositionalReader;
import com.ixdaro.tech.core.api.exceptions.ConfigurationException;
import com.ixdaro.tech.core.internal.trove.impl.QIntIntHashMap;
import com.ixdaro.tech.dictionaries.internal.impl.ChristmasDictionary;
import com.ixdaro.tech.partitioning.api.AdaptivePartitioningDescription;
import com.ixdaro.tech.partitioning.api.ConstantPartitioningDescription;
import com.ixdaro.tech.partitioning.api.IPartitioningDescription;
import com.ixdaro.tech.partitioning.api.builder.PartitioningDescriptionBuilder;
import com.ixdaro.tech.partitioning.api.function.impl.ModuloFunctionDescription;
import com.ixdaro.tech.partitioning.internal.IPartitioning;
import com.ixdaro.tech.partitioning.internal.IPartitioningFormat;
import com.ixdaro.tech.partitioning.internal.impl.APartitioningWithCartesianAsSubPartitioning.CartesianSubPartitioning;
import com.ixdaro.tech.partitioning.internal.impl.AdaptivePartitioning;
import com.ixdaro.tech.partitioning.internal.impl.CartesianProductPartitioning;
import com.ixdaro.tech.partitioning.internal.impl.ConstantPartitioning;
import com.ixdaro.tech.partitioning.internal.impl.HierarchicalPartitioning;
import com.ixdaro.tech.partitioning.internal.impl.MultipleFieldsModuloPartitioning;
import com.ixdaro.tech.partitioning.internal.impl.PartitioningUtil;
import com.ixdaro.tech.partitioning.internal.impl.SimplePartitioningFormat;
import com.ixdaro.tech.partitioning.internal.util.PartitioningParser;
import com.ixdaro.tech.partitioning.internal.visitor.SinglePartitioning;
import java.util.List;
import org.junit.jupiter.api.Test;

class PartitioningCreatorTest {

	/**
	 * Field indexes follow the list order: id 0, desk 1, date 2, book 3.
	 */
	private static final IPartitioningFormat FORMAT =
			new SimplePartitioningFormat("trades", List.of("id", "desk", "date", "book"));

	private static IPartitioning create(final String partitioning) {
		// The field-to-dictionary lookup returns null for every field, so partitionings built here
		// get no dictionary.
		return PartitioningCreator.createPartitioning(PartitioningParser.parsePartitioning(partitioning), FORMAT, f -> null);
	}

	private static IPositionalReader record(final int... values) {
		// The reader returns values[position], so each position is a field index of the format.
		return position -> values[position];
	}

	@Test
	void eachDescriptionGivesItsPartitioningAndRecordsTheirFunctionsPartition() {
		assertSame(ConstantPartitioning.INSTANCE,
				PartitioningCreator.createPartitioning(ConstantPartitioningDescription.INSTANCE, FORMAT, f -> null));

		final IPartitioning modulo = create("modulo4(id)");
		assertInstanceOf(SinglePartitioning.class, modulo);
		// 7 % 4 = 3, and modulo 4 has four partitions.
		assertEquals(3, modulo.getPartitionId(record(7, 0, 0, 0)));
		assertEquals(4, modulo.getCardinality());

		final IPartitioning value = create("value(desk)");
		// Partitioning by value uses the desk value 12 as the partition id, and the partition maps
		// field 1 back to 12.
		assertEquals(12, value.getPartitionId(record(0, 12, 0, 0)));
		assertTrue(value.isPartitionedByValue(1));
		assertEquals(12, value.getPartitionedByValueMap(12).get(1));

		// Cartesian: the first field's coordinate is the lowest digit, 5 % 2 + 2 * (3 % 3) = 1.
		final IPartitioning cartesian = create("modulo3(date) | modulo2(id)");
		assertInstanceOf(CartesianProductPartitioning.class, cartesian);
		// The fields come out sorted as {0, 2} even though date is listed first.
		assertArrayEquals(new int[] {0, 2}, cartesian.getPartitioningFields());
		assertEquals(1, cartesian.getPartitionId(record(5, 0, 3, 0)));
		// 3 partitions on date times 2 on id gives 6.
		assertEquals(6, cartesian.getCardinality());

		final IPartitioning multi = create("value(desk) | modulo4(id, book)");
		assertInstanceOf(MultipleFieldsModuloPartitioning.class, multi);
		// date is not a partitioning field, so changing it from 0 to 1 leaves the partition
		// unchanged, and the desk value 2 can be read back from the partition.
		final int p = multi.getPartitionId(record(5, 2, 0, 9));
		assertEquals(p, multi.getPartitionId(record(5, 2, 1, 9)));
		assertEquals(2, multi.getPartitionedByValueMap(p).get(1));

		final IPartitioning adaptive = PartitioningCreator.createPartitioning(
				new AdaptivePartitioningDescription(List.of("book")), FORMAT, f -> null);
		assertInstanceOf(AdaptivePartitioning.class, adaptive);
		// The adaptive description names book, which is field 3.
		assertArrayEquals(new int[] {3}, adaptive.getPartitioningFields());
	}

	@Test
	void hierarchicalPartitioningSplitsOnlyTheRecordsOfItsSpecialValue() {
		// The lookup hands this dictionary to every field, so the hierarchical partitioning
		// resolves desk values through it.
		final ChristmasDictionary<Object> desks = new ChristmasDictionary<>();
		final IPartitioningDescription description = new PartitioningDescriptionBuilder()
				.setNodeField("desk")
				.addSpecialRule("A", "id", new ModuloFunctionDescription(2))
				.build();
		final IPartitioning hierarchical = PartitioningCreator.createPartitioning(description, FORMAT, f -> desks);
		assertInstanceOf(HierarchicalPartitioning.class, hierarchical);
		final int deskA = desks.getPosition("A");
		// otherDesk is any position other than A's, standing for some other desk.
		final int otherDesk = deskA + 1;

		// Records of desk A are split by id modulo 2, so ids 5 and 4 land in different partitions,
		// while records of another desk stay together.
		assertNotEquals(hierarchical.getPartitionId(record(5, deskA, 0, 0)), hierarchical.getPartitionId(record(4, deskA, 0, 0)));
		assertEquals(hierarchical.getPartitionId(record(5, otherDesk, 0, 0)), hierarchical.getPartitionId(record(4, otherDesk, 0, 0)));
		assertEquals(otherDesk, hierarchical.getPartitionedByValueMap(2).get(1));
		assertTrue(hierarchical.isPartitionedByValue(1));
		// desk (field 1) is partitioned by value, but id (field 0) is not.
		assertFalse(hierarchical.isPartitionedByValue(0));
	}

	@Test
	void greatestCommonPartitioningAndCartesianSubPartitions() {
		final IPartitioning byId8 = create("modulo8(id) | value(desk)");
		final IPartitioning byId4 = create("modulo4(id)");
		// Over fields id and desk the common partitioning is modulo 4 on id: 4 divides 8, and desk
		// does not appear in the second partitioning.
		final IPartitioning common = PartitioningUtil.getGreatestCommonPartitioning(List.of(byId8, byId4), new int[] {0, 1});
		assertInstanceOf(SinglePartitioning.class, common);
		assertEquals(4, common.getCardinality());
		assertTrue(common.isImpliedBy(byId8, PartitioningUtil.createIdentityMapping(new int[] {0, 1})));
		// Knowing the modulo 4 partition does not determine the modulo 8 one, so the implication
		// holds one way only.
		assertFalse(byId8.isImpliedBy(common, PartitioningUtil.createIdentityMapping(new int[] {0})));
		// The partition 6 of modulo 8 on id lies in the partition 2 of modulo 4.
		final int byId8Partition = byId8.getPartitionId(record(14, 0, 0, 0));
		// The common partition id is derived from byId8's partition id alone, with no record: 14 %
		// 8 = 6 and 6 % 4 = 2.
		assertEquals(2, common.getPartitionId(byId8, PartitioningUtil.createIdentityMapping(new int[] {0, 1}), byId8Partition));

		final IPartitioning coprime = create("modulo3(id)");
		// Moduli 4 and 3 share no factor, so the only common partitioning is the constant one.
		assertSame(ConstantPartitioning.INSTANCE,
				PartitioningUtil.getGreatestCommonPartitioning(List.of(byId4, coprime), new int[] {0}));

		final CartesianSubPartitioning sub = PartitioningUtil.createCartesianPartition(
				List.of("date", "id"),
				PartitioningParser.parsePartitioning("modulo3(date) | modulo2(id)").getPartitioningFunctions(),
				FORMAT,
				CartesianSubPartitioning::new);
		assertArrayEquals(new int[] {0, 2}, sub.getPartitioningFields());
		// The sub-partition lists its functions in field order, so id comes before date whatever
		// the input order was.
		assertEquals("modulo2(id) | modulo3(date)", sub.toHumanString(FORMAT::getFieldName));
	}

	@Test
	void translatedPartitioningKeepsThePartitionIdsGivenOnUse() {
		final IPartitioning byDeskAndBook = create("value(desk) | value(book)");
		// Partition ids for value partitionings are handed out as records arrive: this call takes
		// one for desk 5 and book 1, and the next call takes the one after.
		byDeskAndBook.getPartitionId(record(0, 5, 0, 1));
		final int id = byDeskAndBook.getPartitionId(record(0, 3, 0, 2));

		// desk and book become the fields 0 and 1.
		final IPartitioning translated = byDeskAndBook.translate(new QIntIntHashMap(new int[] {1, 3}, new int[] {0, 1}));
		assertEquals(id, translated.getMaxPartitionId());
		// The translated partitioning reads a two-field record in which desk is 3 and book is 2,
		// and gives the same id as before.
		assertEquals(id, translated.getPartitionId(record(3, 2)));
	}

	@Test
	void unknownFieldsAndFunctionsAreRejected() {
		final IPartitioningDescription description = PartitioningParser.parsePartitioning("modulo4(price)");
		// The parser accepts the unknown field price, and the validator rejects it against FORMAT.
		assertThrows(ConfigurationException.class, () -> PartitioningValidator.validate(description, FORMAT));
		assertThrows(ConfigurationException.class, () -> PartitioningParser.parsePartitioning("square(id)"));
		// The parser itself rejects an unknown function name and a modulus of 0.
		assertThrows(ConfigurationException.class, () -> PartitioningParser.parsePartitioning("modulo0(id)"));
	}
}
