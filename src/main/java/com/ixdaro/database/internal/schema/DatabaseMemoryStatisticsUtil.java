package com.ixdaro.database.internal.schema;

import com.ixdaro.database.api.schema.StoreField;
import com.ixdaro.tech.dictionaries.api.IDictionary;
import com.ixdaro.tech.mvcc.api.IEpoch;
import com.ixdaro.tech.observability.api.memory.IStatisticAttribute;
import com.ixdaro.tech.observability.internal.memory.AMemoryStatistic;
import com.ixdaro.tech.observability.internal.memory.DefaultMemoryStatistic;
import com.ixdaro.tech.observability.internal.memory.IMemoryStatisticBuilder;
import com.ixdaro.tech.observability.internal.memory.attributes.StringStatisticAttribute;

import java.util.List;
import java.util.Map;

/** Utility class helping in the manipulation of memory statistics of the database. */
public class DatabaseMemoryStatisticsUtil {

  /**
   * Static helpers only; not instantiable.
   */
  private DatabaseMemoryStatisticsUtil() {}

  /**
   * Appends statistics from a dictionary + some complementary attributes to its parent builder.
   *
   * @param builder builder to which statistics are added.
   * @param field field for which statistics are computed.
   * @param dictionary dictionary for which statistics are computed.
   */
  public static void appendFieldDictionaryStatistics(
      final IMemoryStatisticBuilder builder,
      final StoreField field,
      final IDictionary<?> dictionary) {
    // The dictionary's statistic is added as a child of the builder, then extra attributes are
    // written into it.
    final AMemoryStatistic dicMemoryStatistic =
        AMemoryStatistic.checkType(dictionary.getMemoryStatistic());
    builder.withChild(dicMemoryStatistic);
    // Attributes are put into the map returned by getAttributes after the child was added, so this
    // relies on that map belonging to the statistic itself.
    final Map<String, IStatisticAttribute> attributes = dicMemoryStatistic.getAttributes();
    attributes.put("field", new StringStatisticAttribute(field.getName()));
    attributes.put("storeName", new StringStatisticAttribute(field.getStore()));
    // Example: field "price" in store "Trades" gives "F Trades [price]".
    attributes.put(
        "storageSpecification",
        new StringStatisticAttribute("F " + field.getStore() + " [" + field.getName() + "]"));
  }

  /**
   * Return the statistics for the whole database.
   *
   * @param database {@link IInternalDatabase} for whom the statistics are computed.
   * @param statisticName name of the statistic.
   * @return statistics of the underlying database.
   */
  public static AMemoryStatistic getMemoryStatisticsForDatabase(
      final IInternalDatabase database, final String statisticName) {

    // Epoch and branch attributes come from the master head at the time of the call. The table
    // list comes from that head's schema, and each table's statistic comes from the database by
    // name.
    final IEpoch currentEpoch = database.getVersionAccessor().getMasterHead().getEpoch();
    final List<AMemoryStatistic> tableStats =
        database.getVersionAccessor().getMasterHead().getDatabaseSchema().getTableNames().stream()
            .map(database::getMemoryStatisticForTable)
            .toList();

    /* The statistics are computed on the MasterHead/latest Epoch of the database. */
    return new DefaultMemoryStatistic.Builder()
        .withName(statisticName)
        .withChildren(tableStats)
        .withCurrentDate()
        .withCreatorClasses(database.getClass())
        .withAttribute("epoch", currentEpoch.getId())
        .withAttribute("branch", currentEpoch.getBranch())
        .build();
  }
}
