package com.ixdaro.tech.observability.internal.query;

/** A pair of attribute and value describing a single metadatum for a given query. */
public record QueryEventMetadatum(String name, String value) {}
