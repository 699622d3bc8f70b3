/*
 * Implements the dataset client interface by routing every call to one of two underlying clients
 * according to the project's configured services. Each delegating method first resolves the target
 * client through getDatasetClient, which looks up the project and checks whether its service map
 * holds the MD service key. Projects with that key go to the md client and all others to the
 * metadata client. getMetadataServiceType applies the same test and reports which service type was
 * chosen.
 */
package com.taltara.service.md.clientfactory;

import com.taltara.service.md.client.MdDatasetClient;
import com.taltara.service.metadata.client.IDatasetClient;
import com.taltara.service.metadata.client.MetadataDatasetClient;
import com.taltara.service.metadata.rest.dto.dataset.IDatasetDTO;
import com.taltara.service.metadata.rest.dto.dataset.IDatasets;
import com.taltara.service.project.client.ProjectClient;
import com.taltara.service.project.rest.dto.MetadataServiceType;
import com.taltara.service.project.rest.dto.ProjectServices;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.beans.factory.annotation.Autowired;

public class DatasetClientFacade implements IDatasetClient {
    private final static Logger logger = LoggerFactory.getLogger(DatasetClientFacade.class);

    /**
     * Set once through the constructor, whose injection annotation lets the container supply all
     * three clients.
     */
    private MetadataDatasetClient metadataClient;
    private MdDatasetClient mdClient;
    private ProjectClient projectClient;

    @Autowired
    public DatasetClientFacade(MetadataDatasetClient metadataClient, MdDatasetClient mdClient, ProjectClient projectClient) {
        this.metadataClient = metadataClient;
        this.mdClient = mdClient;
        this.projectClient = projectClient;
    }

    /**
     * Projects that have the MD service get the md client, all others the metadata client.
     */
    public IDatasetClient getDatasetClient(String projectId) {
        // The project is fetched again on every call and nothing is cached, so one facade call
        // costs a project lookup plus the delegated call. The key compared is the enum constant's
        // string form.
        if (projectClient.getProject(projectId).getServices().containsKey(MetadataServiceType.MD.toString())) {
            return mdClient;
        } else {
            return metadataClient;
        }
    }

    /**
     * Uses the same containsKey test as getDatasetClient, so changing one without the other would
     * make the reported type disagree with the client actually used.
     */
    public String getMetadataServiceType(String projectId) {
        ProjectServices services = projectClient.getProject(projectId).getServices();
        if (services.containsKey(MetadataServiceType.MD.toString())) {
            return MetadataServiceType.MD.toString();
        } else {
            return MetadataServiceType.METADATA.toString();
        }
    }

    @Override
    public IDatasetDTO getDatasetByName(String projectId, String datasetName) {
        // The same projectId picks the client and is then passed on to it. The four methods below
        // follow this same pattern.
        return getDatasetClient(projectId).getDatasetByName(projectId, datasetName);
    }

    @Override
    public IDatasets getDatasets(String projectId) {
        return getDatasetClient(projectId).getDatasets(projectId);
    }

    @Override
    public IDatasets getDatasetsByType(String projectId, Class datasetType) {
        return getDatasetClient(projectId).getDatasetsByType(projectId, datasetType);
    }

    @Override
    public IDatasets getNativeDatasets(String projectId) {
        return getDatasetClient(projectId).getNativeDatasets(projectId);
    }

    @Override
    public String getAbsoluteDatasetURI(String projectId, String datasetName) {
        return getDatasetClient(projectId).getAbsoluteDatasetURI(projectId, datasetName);
    }
}
