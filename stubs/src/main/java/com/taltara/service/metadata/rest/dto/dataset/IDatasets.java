// Stand-in for the platform's client library: a list of datasets of either metadata service (md or the legacy one).
package com.taltara.service.metadata.rest.dto.dataset;

public interface IDatasets {
}
