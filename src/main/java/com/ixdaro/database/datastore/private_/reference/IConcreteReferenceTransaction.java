package com.ixdaro.database.datastore.private_.reference;

import com.ixdaro.tech.mvcc.internal.ITransaction;
import com.ixdaro.tech.records.api.IRecordReader;

/**
 * A {@link IConcreteReference} which is also an {@link ITransaction}.
 */
public interface IConcreteReferenceTransaction extends ITransaction, IConcreteReference {

  /**
   * Registers the changes to the owner after the fact.
   *
   * @param ownerRecord the inserted/updated owner
   * @param ownerRow    the position of {@code ownerRecord}
   */
  void ownerUpdated(IRecordReader ownerRecord, int ownerRow);

}
