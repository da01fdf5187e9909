package com.ixdaro.database.datastore.private_.reference;

import com.ixdaro.tech.mvcc.internal.structure.IVersionTreeRewriting;

/**
 * An {@link IConcreteReferenceVersion} with internal {@link IVersionTreeRewriting} capabilities.
 */
public interface IInternalConcreteReferenceVersion extends
    IConcreteReferenceVersion,
    IVersionTreeRewriting {

  /**
   * @return the base
   */
  IConcreteReferenceBase getBase();

}
