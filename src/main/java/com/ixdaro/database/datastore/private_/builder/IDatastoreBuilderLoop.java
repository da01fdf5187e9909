package com.ixdaro.database.datastore.private_.builder;

import com.ixdaro.database.internal.setting.CreationContext;
import com.ixdaro.tech.mvcc.api.policy.IEpochManagementPolicy;
import com.ixdaro.tech.mvcc.api.security.IBranchPermissionsManager;
import com.ixdaro.tech.mvcc.internal.IAdvancedEpochManager;

/**
 * Loop of setters shared by datastore builders.
 *
 * @param <O> The type of builder returned to continue the loop
 */
public interface IDatastoreBuilderLoop<O> {

  /**
   * @param epochManagementPolicy The epoch management policy
   * @return This builder to continue the loop
   * @see IDatastoreBuilderLoop
   */
  O setEpochManagementPolicy(IEpochManagementPolicy epochManagementPolicy);

  /**
   * @param epochManager The epoch manager
   * @return This builder to continue the loop
   * @see IDatastoreBuilderLoop
   */
  O setEpochManager(IAdvancedEpochManager epochManager);

  /**
   * @param branchPermissionsManager What to call to check security permissions.
   * @return This builder to continue the loop
   * @see IDatastoreBuilderLoop
   */
  O setBranchPermissionsManager(IBranchPermissionsManager branchPermissionsManager);

  /**
   * @param creationContext The creation context
   * @return This builder to continue the loop
   * @see IDatastoreBuilderLoop
   */
  O setCreationContext(CreationContext creationContext);
}
