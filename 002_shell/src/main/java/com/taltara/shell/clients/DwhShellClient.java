/*
 * Asks the DWH service to prepare CSV dumps for a set of datasets in one call, then downloads each
 * prepared CSV and writes it to a local directory. The datasets are first reduced to a request
 * that lists only their names. The response gives one entry per dataset, and each entry's first
 * link is fetched and saved under the dump path with the dataset's name as the file name. Each
 * dump call builds a new DwhClient on the shared CanRestClient given at construction.
 */
package com.taltara.shell.clients;

import com.taltara.common.rest.client.CanRestClient;
import com.taltara.service.dwh.client.DwhClient;
import com.taltara.service.dwh.rest.dto.DataDumpResponse;
import com.taltara.service.dwh.rest.dto.DumpDatasetContentResponse;
import com.taltara.service.dwh.rest.dto.DumpDatasetRequest;
import com.taltara.service.dwh.rest.dto.DumpDatasetsRequest;
import com.taltara.service.metadata.rest.dto.dataset.DatasetDTO;
import com.taltara.service.metadata.rest.dto.dataset.Datasets;
import com.taltara.service.metadata.util.FileTools;

import java.io.IOException;
import java.nio.file.Paths;
import java.util.List;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.hateoas.Link;

/**
 * Wrapper for DwhClients for shell usability
 */
public class DwhShellClient {

    private static final Logger logger = LoggerFactory.getLogger(DwhShellClient.class);

    private CanRestClient canRestClient;

    public DwhShellClient(CanRestClient canRestClient){
        this.canRestClient = canRestClient;
    }

    /**
     * Each dataset becomes a DumpDatasetRequest that carries only its name, added in the order the
     * Datasets collection iterates; an empty collection gives an empty request.
     */
    protected DumpDatasetsRequest createDumpDatasetsRequest(Datasets dwhDatasets){
        DumpDatasetsRequest datasetsRequest = new DumpDatasetsRequest();
        for(DatasetDTO dataset : dwhDatasets){
            DumpDatasetRequest request = new DumpDatasetRequest();
            request.setDataset(dataset.getName());
            datasetsRequest.add(request);
        }
        return datasetsRequest;
    }

    public void dumpDataLocal(String projectId, String dumpPath, Datasets dwhDatasets) throws IOException{
        DwhClient dwhClient = new DwhClient(canRestClient);

        DumpDatasetsRequest dumpDatasetsRequest = createDumpDatasetsRequest(dwhDatasets);

        // all csv dumps
        DataDumpResponse dumpResponse = dwhClient.dumpAllCsvs(projectId, dumpDatasetsRequest);
        List<DumpDatasetContentResponse> dumpDatasetContentResponses =  dumpResponse.getContent();

        for(DumpDatasetContentResponse response : dumpDatasetContentResponses) {
            logger.error("Dumping DWH data of dataset \"{}\"", response.getDataset());
            // Each content entry must carry at least one link, because only the first link is read
            // and used as the CSV download address.
            String csvDumpLink = response.getLinks().get(0).getHref();
            String csv = dwhClient.getCsv(projectId, csvDumpLink);
            // The target is dumpPath joined with the dataset name, so a dumpPath of "/tmp/d" and a
            // dataset "sales" give "/tmp/d/sales".
            FileTools.saveStringToCsv(csv, Paths.get(dumpPath, response.getDataset()).toString(), false);
        }
    }
}
