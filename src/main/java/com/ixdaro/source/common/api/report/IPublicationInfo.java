package com.ixdaro.source.common.api.report;

/** Result of a publication. */
public interface IPublicationInfo {
}
