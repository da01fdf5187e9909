package com.ixdaro.database.internal.query;

import com.ixdaro.database.api.query.IQueryResultFormat;
import com.ixdaro.tech.core.internal.util.ArrayUtil;
import com.ixdaro.tech.dictionaries.api.IDictionary;
import com.ixdaro.tech.dictionaries.api.IDictionaryProvider;
import com.ixdaro.tech.records.api.IRecordFormat;

import jakarta.annotation.Nullable;

import java.util.Map;
import java.util.Optional;
import java.util.stream.IntStream;

import lombok.AccessLevel;
import lombok.AllArgsConstructor;
import lombok.EqualsAndHashCode;
import lombok.Getter;
import lombok.ToString;

/**
 * The representation of a query result.<br>
 * This is a container for the query result information to be transmitted between formats, allowing
 * to create correct internal objects.
 *
 * <p>This class can be built and used from dictionarized version of the results to provide a final
 * plain version.
 */
@ToString
@AllArgsConstructor(access = AccessLevel.PROTECTED)
@EqualsAndHashCode
public class QueryResultFormat implements IQueryResultFormat {

  /** Returns the plain version of the format. */
  @Getter private final IRecordFormat plainRecordFormat;

  /** Returns the dictionarised version of the format. */
  @Getter private final IRecordFormat dictionarizedRecordFormat;

  /** Returns a map of fields to dictionaries. */
  @Getter private final Map<String, IDictionary<Object>> dictionaries;

  /**
   * Creates a new {@link QueryResultFormat} from a plain format.
   *
   * @param plainRecordFormat the plain format.
   * @param dictionaries the dictionaries to dictionarize with.
   * @return the newly created format.
   */
  public static QueryResultFormat fromPlainFormat(
      IRecordFormat plainRecordFormat, Map<String, IDictionary<Object>> dictionaries) {
    // The dictionarized format is derived from the plain one with the same dictionaries map. Both
    // formats therefore keep the same field names and positions.
    return new QueryResultFormat(
        plainRecordFormat, toDictionarizedFormat(plainRecordFormat, dictionaries), dictionaries);
  }

  protected static IRecordFormat toDictionarizedFormat(
      IRecordFormat plainRecordFormat, Map<String, IDictionary<Object>> dictionaries) {
    return IRecordFormat.dictionarize(
        plainRecordFormat, new QueryResultDictionaryProvider(plainRecordFormat, dictionaries));
  }

  /**
   * Creates a new {@link QueryResultFormat} from a dictionarized format.
   *
   * @param dictionarizedRecordFormat the dictionarized format.
   * @param dictionaries the dictionaries to dictionarize with.
   * @return the newly created format.
   */
  public static QueryResultFormat fromDictionarizedFormat(
      IRecordFormat dictionarizedRecordFormat, Map<String, IDictionary<Object>> dictionaries) {
    // The plain format is derived from the dictionarized one with the same dictionaries map,
    // keeping both in step.
    return new QueryResultFormat(
        toPlainFormat(dictionarizedRecordFormat, dictionaries), dictionarizedRecordFormat, dictionaries);
  }

  protected static IRecordFormat toPlainFormat(
      IRecordFormat dictionarizedRecordFormat, Map<String, IDictionary<Object>> dictionaries) {
    return IRecordFormat.undictionarize(
        dictionarizedRecordFormat,
        new QueryResultDictionaryProvider(dictionarizedRecordFormat, dictionaries));
  }

  /**
   * Returns the dictionary associated with the field.
   *
   * @param selectedField the field.
   * @return the dictionary.
   */
  @Override
  public Optional<IDictionary<Object>> getDictionary(String selectedField) {
    // Empty when the field has no entry in the dictionaries map.
    return Optional.ofNullable(dictionaries.get(selectedField));
  }

  /**
   * Resolves each field's dictionary once by name into a positional array. Fields with no entry
   * get null, which getDictionary returns as is.
   */
  private static class QueryResultDictionaryProvider implements IDictionaryProvider {
    private final IDictionary<Object>[] dictionaries;

    private QueryResultDictionaryProvider(
        IRecordFormat format, Map<String, IDictionary<Object>> dictionaries) {
      this.dictionaries = ArrayUtil.genericArray(IDictionary.class, format.getFieldCount());
      // Index i holds the dictionary registered under the name of field i in the given format.
      IntStream.range(0, format.getFieldCount())
          .forEach(index -> this.dictionaries[index] = dictionaries.get(format.getFieldName(index)));
    }

    @Override
    @Nullable
    public IDictionary<?> getDictionary(final int fieldIndex) {
      return this.dictionaries[fieldIndex];
    }
  }
}
