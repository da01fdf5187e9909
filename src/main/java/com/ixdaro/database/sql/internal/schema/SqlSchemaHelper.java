package com.ixdaro.database.sql.internal.schema;

import com.ixdaro.database.sql.internal.query.resolution.SqlResolvedSelectionField;
import com.ixdaro.database.sql.internal.query.resolution.SqlResultModel;
import com.ixdaro.tech.chunks.api.types.IFieldType;
import com.ixdaro.tech.records.api.IRecordFormat;
import com.ixdaro.tech.records.internal.impl.RecordFormat;

import java.util.List;

/**
 * Formats of the records read from the results of SQL queries.
 */
public final class SqlSchemaHelper {

  private SqlSchemaHelper() {}

  /**
   * @param fieldTypes the types of the selected fields, in order
   * @param resultModel the model of the result
   * @return the format of the records of the selected fields, with plain (not dictionarized)
   *     values, named by their aliases
   */
  public static IRecordFormat getPlainRecordFormat(
      final List<IFieldType> fieldTypes, final SqlResultModel resultModel) {
    final int size = fieldTypes.size();
    final String[] names = new String[size];
    final Object[] defaultValues = new Object[size];
    final Class<?>[] classes = new Class<?>[size];
    final int[] types = new int[size];
    final List<SqlResolvedSelectionField> fields = resultModel.getSelectionFields();
    for (int i = 0; i < size; i++) {
      final IFieldType type = fieldTypes.get(i);
      names[i] = fields.get(i).getFieldAlias();
      defaultValues[i] = type.getDefaultValue();
      classes[i] = type.getDataClass();
      types[i] = type.getUndictionarizedDataType();
    }
    return new RecordFormat(names, defaultValues, classes, types);
  }
}
