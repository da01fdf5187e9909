package com.ixdaro.tech.core.api.security;

/** The identity of the user running an operation. */
public interface ISecurityDetails {

  /** @return the name of the user */
  String getUserName();
}
