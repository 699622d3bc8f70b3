// Stand-in for the platform's client library: dataset calls of the md service (/rest/projects/{p}/md/datasets).
package com.taltara.service.md.client;

import com.taltara.common.client.CanRestClient;
import com.taltara.service.md.rest.dto.MdObjectDTO;
import com.taltara.service.md.rest.dto.MdObjectTypeEnum;
import com.taltara.service.md.rest.dto.dataset.DatasetDTO;
import com.taltara.service.md.rest.dto.dataset.DatasetsDTO;
import com.taltara.service.md.util.UriUtils;
import com.taltara.service.metadata.client.IDatasetClient;

public class MdDatasetClient implements IDatasetClient {

    private static final String DATASETS = MdObjectTypeEnum.DATASET.toStringPlural();

    private final CanRestClient canRestClient;
    private final MdObjectClient mdObjectClient;

    public MdDatasetClient(CanRestClient canRestClient) {
        this.canRestClient = canRestClient;
        this.mdObjectClient = new MdObjectClient(canRestClient);
    }

    @Override
    public DatasetDTO getDatasetByName(String projectId, String datasetName) {
        return (DatasetDTO) mdObjectClient.getMdObjectByName(projectId, DATASETS, datasetName);
    }

    @Override
    public DatasetsDTO getDatasets(String projectId) {
        DatasetsDTO datasets = new DatasetsDTO();
        for (MdObjectDTO mdObject : mdObjectClient.getMdObjects(projectId, DATASETS)) {
            datasets.add((DatasetDTO) mdObject);
        }
        return datasets;
    }

    @Override
    public DatasetsDTO getDatasetsByType(String projectId, Class datasetType) {
        DatasetsDTO datasets = getDatasets(projectId);
        datasets.removeIf(dataset -> !datasetType.isInstance(dataset.getRef()));
        return datasets;
    }

    /** Datasets without an origin, i.e. not imported from another project. */
    @Override
    public DatasetsDTO getNativeDatasets(String projectId) {
        DatasetsDTO datasets = getDatasets(projectId);
        datasets.removeIf(dataset -> dataset.getOrigin() != null);
        return datasets;
    }

    @Override
    public String getAbsoluteDatasetURI(String projectId, String datasetName) {
        return getAbsoluteDatasetURI(canRestClient.getServerUrl(), projectId, datasetName);
    }

    /** {server}/rest/projects/{projectId}/md/datasets?name={datasetName} */
    public String getAbsoluteDatasetURI(String server, String projectId, String datasetName) {
        return server + UriUtils.objectNameToUri(projectId, DATASETS, datasetName);
    }
}
