/*
 * Kinds of query a started event can report: MDX or UNKNOWN.
 */
package com.ixdaro.tech.observability.internal.query;

public enum QueryType {
  MDX,
  UNKNOWN
}
