package com.ixdaro.tech.core.api.query;

/** Something queries can be run on. */
public interface IQueryable {}
