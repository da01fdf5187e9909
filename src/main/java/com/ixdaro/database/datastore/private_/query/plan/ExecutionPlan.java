package com.ixdaro.database.datastore.private_.query.plan;

import com.ixdaro.database.datastore.private_.query.impl.ACompiledTask;

import java.util.List;

/**
 * Describes the execution plan of a query.
 *
 */
public record ExecutionPlan(List<ACompiledTask> executionTasks) {
}
