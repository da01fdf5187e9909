package com.ixdaro.database.sql.internal.query;

import com.ixdaro.database.sql.internal.query.resolution.SqlResultModel;

import jakarta.annotation.Nullable;

import lombok.Value;

/**
 * A query ready to run with named parameters, and how its result is read.
 */
@Value
public class ComputedQueryWithNamedParameters {

  @Nullable SqlResultModel resultModel;
  ExecutableQueryWithNamedParameters query;
}
