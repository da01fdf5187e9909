package com.ixdaro.tech.core.api.security;

/** Gives the identity of the current user. */
public interface ISecurityFacade {

  /** @return the security details of the current user, as they are now */
  ISecurityDetails snapshotSecurityDetails();
}
