package com.ixdaro.database.datastore.internal.log.impl;

import com.ixdaro.database.api.query.AliasedField;
import com.ixdaro.tech.core.internal.log.IQueryTiming;

import java.util.List;
import java.util.Map;
import java.util.Set;

import lombok.EqualsAndHashCode;
import lombok.Getter;
import lombok.NoArgsConstructor;
import lombok.Setter;
import lombok.ToString;

/**
 * Log class reporting execution time for datastore queries.
 *
 */
@Setter
@Getter
@ToString
@EqualsAndHashCode
public class DatastoreQueryTiming implements IQueryTiming {

  /** type of this log, to be used as classifier by consumer. */
  public static final String TYPE = "Datastore query execution";

  /**
   * Default epochId; the constructor sets it until a caller stores a real epoch id.
   */
  public static final long IN_TRANSACTION_EPOCH_ID = -1;

  protected String type;

  /** Name of the log type used to set the log entry type in logger. */
  public final String logType = "queryTiming";


  /** Additional details. */
  protected Map<String, Object> details = null;

  private String storeName;
  private List<JsonSelectionField> selectedFields;
  private String condition;
  private int resultLimit;
  private long compilationTime;
  protected long executionTime;
  protected boolean autoDetectOuterReference;
  protected Map<String, Set<String>> forcedOuterReferences;
  protected boolean onCurrentThread;
  protected long epochId;
  protected boolean isRealtime;

  /**
   * Default constructor.
   */
  public DatastoreQueryTiming() {
    super();
    // A new instance starts with the sentinel epoch, not realtime, and with TYPE as its type.
    this.epochId = IN_TRANSACTION_EPOCH_ID;
    this.isRealtime = false;
    this.type = TYPE;
  }

  /**
   * Set {@link #setSelectedFields(List)} from direct query.
   *
   * @param fields query selected fields.
   */
  public void setFields(List<AliasedField> fields) {
    // A null list throws NullPointerException. The resulting list is unmodifiable and keeps the
    // input order.
    List<JsonSelectionField> jsonSelectionFields =
        fields.stream().map(JsonSelectionField::new).toList();
    this.setSelectedFields(jsonSelectionFields);
  }

  /**
   * Class used for easy JSON writing.
   *
   */
  @Setter
  @Getter
  @ToString
  @EqualsAndHashCode
  @NoArgsConstructor
  public static class JsonSelectionField {
    private String alias;
    private String fieldPathToString;

    /**
     * Takes the alias and the path's string form when this is built, so later changes to the field
     * do not show up here.
     */
    public JsonSelectionField(final AliasedField field) {
      this.alias = field.getAlias();
      this.fieldPathToString = field.getFieldPath().toString();
    }

  }

}
