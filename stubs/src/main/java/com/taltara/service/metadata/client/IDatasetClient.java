// Stand-in for the platform's client library: dataset calls both metadata services (md and the legacy one) answer.
package com.taltara.service.metadata.client;

import com.taltara.service.metadata.rest.dto.dataset.IDatasetDTO;
import com.taltara.service.metadata.rest.dto.dataset.IDatasets;

public interface IDatasetClient {

    IDatasetDTO getDatasetByName(String projectId, String datasetName);

    IDatasets getDatasets(String projectId);

    /** Datasets whose ref is of the given class, e.g. DatasetDwhTypeDTO.class. */
    IDatasets getDatasetsByType(String projectId, Class datasetType);

    /** Datasets made in the project itself (no origin in another project). */
    IDatasets getNativeDatasets(String projectId);

    /** Absolute URI by which other projects refer to the dataset. */
    String getAbsoluteDatasetURI(String projectId, String datasetName);
}
