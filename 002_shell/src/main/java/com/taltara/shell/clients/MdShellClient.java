/*
 * Dumps a project's dataset metadata to local JSON files. dumpMetadataLocal formats the current
 * time as a dump id, creates destinationDir/projectId/dumpId/ plus a folder named after the
 * dataset type with "s" appended, and then calls dumpMetadataObjects. That method fetches every
 * dataset of the project, replaces its version with the ETag read from the object client, and
 * wraps it with that ETag, its request URI and a UTC timestamp. Each wrapper is saved as a file
 * named after the dataset and is also returned. Both md clients come from the constructor and are
 * shared by every call.
 */
package com.taltara.shell.clients;

import com.taltara.service.md.client.MdDatasetClient;
import com.taltara.service.md.client.MdObjectClient;
import com.taltara.service.md.rest.dto.MdObjectDumpDTO;
import com.taltara.service.md.rest.dto.dataset.DatasetDTO;
import com.taltara.service.md.rest.dto.dataset.DatasetsDTO;
import com.taltara.service.metadata.rest.dto.dataset.MetadataObject;
import com.taltara.service.metadata.util.FileTools;
import com.fasterxml.jackson.databind.util.StdDateFormat;

import java.io.File;
import java.io.IOException;
import java.net.URI;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;
import java.util.Locale;
import java.util.TimeZone;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.util.Assert;

/**
 * Wrapper for MdClient for shell usability
 */
public class MdShellClient {

    private static final Logger logger = LoggerFactory.getLogger(MdShellClient.class);

    private MdDatasetClient mdDatasetClient;
    private MdObjectClient mdObjectClient;

    public MdShellClient(MdDatasetClient mdDatasetClient, MdObjectClient mdObjectClient){
        this.mdDatasetClient = mdDatasetClient;
        this.mdObjectClient = mdObjectClient;
    }

    /**
     * The folder type is always DATASET, whatever mdObjectType holds; mdObjectType is only passed
     * on to the ETag lookup.
     */
    public String dumpMetadataLocal(String projectId, String mdObjectType, String destinationDir)
            throws IOException {

        Assert.hasText(projectId);
        Assert.hasText(destinationDir);

        // The same formatted date is both the dump folder name and the return value, so a caller
        // can use it to find the files it just wrote.
        String dumpDate = FileTools.DUMP_ID_FORMAT.format(new Date());
        String dirStructure = createDirectoryStructure(projectId, destinationDir, dumpDate, MetadataObject.Type.DATASET);

        dumpMetadataObjects(projectId, mdObjectType, dirStructure);

        return dumpDate;
    }

    /**
     * The returned wrappers follow the order in which getDatasets yields the datasets; a project
     * with no datasets gives an empty list and writes no files.
     */
    public List<MdObjectDumpDTO> dumpMetadataObjects(String projectId, String mdObjectType, String dirStructure)
            throws IOException {

        Assert.hasText(projectId);
        Assert.hasText(dirStructure);

        List<MdObjectDumpDTO> dumpList = new ArrayList<>();
        // fetch all metadata objects
        DatasetsDTO metadataObjects = mdDatasetClient.getDatasets(projectId);

        for (DatasetDTO metadataObject: metadataObjects){
            // The ETag must be fetched before wrapping, because wrapMetadataObject calls toString
            // on the version; a null value from the lookup would throw there.
            Long etag = mdObjectClient.headETagLongValue(projectId, mdObjectType, metadataObject.getId());
            metadataObject.setVersion(etag);
            URI uri = mdDatasetClient.getRequestUri(projectId, metadataObject.getId());
            MdObjectDumpDTO objectDump = wrapMetadataObject(metadataObject, uri.toString());
            dumpList.add(objectDump);

            // The file name is the dataset name as it is, with no extension added at this step.
            Path path = Paths.get(dirStructure, metadataObject.getName());
            FileTools.saveObjectToJson(objectDump, path.toString());
        }
        return dumpList;
    }

    protected MdObjectDumpDTO wrapMetadataObject(DatasetDTO metadataObject, String endpoint){
        return new MdObjectDumpDTO()
                .withETag(metadataObject.getVersion().toString())
                .withUrl(endpoint)
                .withDumpedAt(getCurrentTimeInIso8601())
                .withContent(metadataObject);
    }

    /**
     * Formats the current instant as ISO 8601 in the UTC zone; only the locale follows the JVM
     * default.
     */
    protected String getCurrentTimeInIso8601(){
        return StdDateFormat.getISO8601Format(TimeZone.getTimeZone("UTC"), Locale.getDefault()).format(new Date());
    }

    /**
     * For destinationDir "out", projectId "p1" and dumpId "d1", the path is out/p1/d1/ followed by
     * the type's string form with an "s" appended.
     */
    protected String createDirectoryStructure(String projectId, String destinationDir, String dumpId, MetadataObject.Type objectType){
        Path dirStructure = Paths.get(destinationDir, projectId, dumpId, objectType + "s");
        File directory = new File(dirStructure.toString());
        // mkdirs returns false both when the folder already exists and when it cannot be created;
        // in either case the path is still returned and nothing is logged.
        if (directory.mkdirs()) {
            logger.info("action=create_{}_dump_folder location={} status=success", objectType, directory.toString());
        }
        return dirStructure.toString();
    }
}
