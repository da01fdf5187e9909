package com.ixdaro.tech.observability.internal.metrics;

/** Exports the metrics of a component to the metrics system. */
public interface IMetricExporter {

	/** Registers the meters of the component. */
	void initializeMeters();
}
