package com.ixdaro.tech.mvcc.api.security;

/**
 * The permission contract of the branches of a database.
 */
public interface IBranchPermissionsManager {
}
