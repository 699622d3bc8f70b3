// Stand-in for the platform's client library: a dataset of either metadata service (md or the legacy one).
package com.taltara.service.metadata.rest.dto.dataset;

public interface IDatasetDTO {
}
