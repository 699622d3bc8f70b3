/*
 * Connects the shell to the metadata REST service for the current project: it reports which
 * metadata objects exist, dumps every object kind into its own subfolder of the local metadata
 * dump directory, and sends local files back as adds, updates or removals. dumpObjectsLocal drives
 * the dump by calling the per-kind dump methods in turn, then createDumpMetadataFile, which scans
 * files already on disk, so it has to come last. Server-supplied object names go through
 * resolveObjectFile before they become file paths. The only instance state is the MetadataClient
 * built in the constructor, which every call shares.
 */
package com.taltara.shell.client;

import com.taltara.common.rest.client.CanRestClient;
import com.taltara.service.metadata.client.MetadataClient;
import com.taltara.service.metadata.rest.dto.MetadataFileList;
import com.taltara.service.metadata.rest.dto.MetadataObjectType;
import com.taltara.service.metadata.rest.dto.dataset.DatasetDTO;
import com.taltara.service.metadata.rest.dto.dataset.Datasets;
import com.taltara.service.metadata.rest.dto.dataset.IDatasetDTO;
import com.taltara.service.metadata.rest.dto.dataset.IDatasets;
import com.taltara.shell.FileTools;
import com.taltara.shell.config.ShellContext;
import com.taltara.shell.dto.DumpMetadataDTO;
import com.taltara.shell.exception.DumpFileWriteException;

import java.io.File;
import java.io.IOException;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.util.ArrayList;
import java.util.Collections;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import org.apache.commons.io.FileUtils;
import org.apache.commons.io.FilenameUtils;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.http.ResponseEntity;
import org.springframework.util.Assert;

public class MetadataShellClient extends AbstractShellClient {

	static final Logger logger = LoggerFactory.getLogger(MetadataShellClient.class);

	private static final String DATASETS_NAME = "datasets.json";
	private static final String MAP_OPTIONS_NAME = "mapOptions.json";
	/**
	 * Placeholder entry reported for any object kind the server returns nothing for.
	 */
	private static final String NO_FILE = "[no files]";

	private MetadataClient metadataClient;
	
	public MetadataShellClient(CanRestClient canRestClient) {
		this.metadataClient = new MetadataClient(canRestClient);
	}
	
	@Override
	public MetadataFileList getObjectsList(ShellContext context) {
		
		// Five separate requests are made; datasets and map options are single documents, so only
		// whether their body is non-null is used.
		ResponseEntity<MetadataFileList> fcNameList = metadataClient.getFeatureCollectionsList(context.getCurrentProject());
		ResponseEntity<MetadataFileList> uicNameList = metadataClient.getUicomponentsList(context.getCurrentProject());
		ResponseEntity<MetadataFileList> detailNameList = metadataClient.getDetailsList(context.getCurrentProject());
		String datasetResponse = metadataClient.getDatasets(context.getCurrentProject()).getBody();
		String mapOptionsResponse = metadataClient.getMapOptions(context.getCurrentProject()).getBody();
		
		List<String> fcNames = fcNameList.getBody().getFeatureCollections();
		List<String> uiNames = uicNameList.getBody().getUicomponents();
		List<String>  detailNames = detailNameList.getBody().getDetails();
		// One list instance is reused for every missing kind, so all missing kinds in the result
		// point to the same list.
		List<String> emptyResponse = new ArrayList<>(Collections.singletonList(NO_FILE));
		
        // For example, a null feature collection list is reported as ["[no files]"], and a
        // non-null datasets body is reported as ["datasets.json"], whatever its content.
        return new MetadataFileList()
                .withFeatureCollections(fcNames != null ? fcNames : emptyResponse)
                .withUicomponents(uiNames != null ? uiNames : emptyResponse)
                .withDetails(detailNames != null ? detailNames : emptyResponse)
                .withDatasets(datasetResponse != null ? Collections.singletonList(DATASETS_NAME) : emptyResponse)
                .withMapOptions(mapOptionsResponse != null ? Collections.singletonList(MAP_OPTIONS_NAME) : emptyResponse);
	}
	
	@Override
	public void dumpObjectsLocal(ShellContext context) throws IOException {
		// Each kind gets its own subfolder under the metadata dump path, and its dump method
		// writes only into that folder.
		String projectId = context.getCurrentProject();
	    File metadataDumpDirectory = context.getMetadataDumpPath().toFile();
	    
	    File datasets = createMetadataSubfolder(metadataDumpDirectory, "datasets");
		dumpDatasets(projectId, datasets.toString());
		
		File featureCollections = createMetadataSubfolder(metadataDumpDirectory, "featureCollections");
		dumpFeatureCollections(projectId, featureCollections.toString());
		
		File mapOptions = createMetadataSubfolder(metadataDumpDirectory, "mapOptions");
		dumpMapOptions(projectId, mapOptions.toString());
		
		File uiComponents = createMetadataSubfolder(metadataDumpDirectory, "uicomponents");
		dumpUiComponents(projectId, uiComponents.toString());
		
		File details = createMetadataSubfolder(metadataDumpDirectory, "details");
		dumpDetails(projectId, details.toString());

	    // Runs after all the dumps because the map it stores is built from the files just written
	    // under the dump path.
	    createDumpMetadataFile(context);
	}
	
	/**
	 * Loads the existing dump metadata file, replaces its metadata content with the map from
	 * FileTools.getMetadataObjectsMD5List over the whole dump path, and saves it back to the same
	 * file.
	 */
	public void createDumpMetadataFile(ShellContext context) throws IOException {
		File dumpMetadataFile = context.getDumpMetadataFile();
		DumpMetadataDTO dumpMetadata = FileTools.loadFileAsDumpMetadataFile(dumpMetadataFile);
		// Copying into a LinkedHashMap keeps the iteration order of the returned map in the saved
		// JSON.
		Map<String, String> metadataContent = new LinkedHashMap<>();
		metadataContent.putAll(FileTools.getMetadataObjectsMD5List(context.getDumpPath().toFile()));
	    dumpMetadata.setMetadataContent(metadataContent);
	    FileTools.saveObjectToJson(dumpMetadata, dumpMetadataFile.getAbsolutePath());
	}

	public void dumpDatasets(String projectId, String directory) throws IOException {
		// Spring's Assert.hasText throws IllegalArgumentException when the value is null, empty or
		// only whitespace.
		Assert.hasText(projectId);
		Assert.hasText(directory);

		String datasetResponse = metadataClient.getDatasets(projectId).getBody();
		// The response body is written as received, without parsing.
		FileTools.saveStringToJson(datasetResponse, Paths.get(directory, DATASETS_NAME).toString());
	}

	public void dumpFeatureCollections(String projectId, String directory) throws IOException {
		Assert.hasText(projectId);
		Assert.hasText(directory);

		ResponseEntity<MetadataFileList> fcNameList = metadataClient.getFeatureCollectionsList(projectId);
		
		// When the server lists no feature collections, an empty JSON array is written to
		// index.json so the folder still holds a file.
		if(fcNameList.getBody().getFeatureCollections() == null) {
			FileTools.saveStringToJson("[]", Paths.get(directory, "index.json").toString());
		} else {
			for (String fcName : fcNameList.getBody().getFeatureCollections()) {
				ResponseEntity<String> featureCollection = metadataClient.getFeatureCollection(projectId, fcName);
				// Each listed name becomes the file name in the folder, and the body returned for
				// that name is its content.
				FileTools.saveStringToJson(featureCollection.getBody(), resolveObjectFile(directory, fcName));
			}
		}
	}

	public void dumpMapOptions(String projectId, String directory) throws IOException {
		Assert.hasText(projectId);
		Assert.hasText(directory);

		String mapOptions = metadataClient.getMapOptions(projectId).getBody();
		
		// The file ends up at directory/mapOptions.json.
		FileTools.saveStringToJson(mapOptions, directory + File.separator + MAP_OPTIONS_NAME);

		logger.info("action=save_map_option_dump location=" + directory + MAP_OPTIONS_NAME + " status=success");
	}

	public void dumpUiComponents(String projectId, String directory) throws IOException {
		Assert.hasText(projectId);
		Assert.hasText(directory);

		ResponseEntity<MetadataFileList> uicNameList = metadataClient.getUicomponentsList(projectId);
		
		// When no UI components are listed, an empty JSON array goes to views.json instead.
		if(uicNameList.getBody().getUicomponents() == null) {
			FileTools.saveStringToJson("[]", Paths.get(directory, "views.json").toString());
		} else {
			for (String uicName : uicNameList.getBody().getUicomponents()) {
				// An entry named exactly "details" is skipped and gets no file here; details have
				// their own folder, filled by dumpDetails.
				if (!uicName.equals("details")) {
					ResponseEntity<String> uiComponent = metadataClient.getUicomponent(projectId, uicName);
					FileTools.saveStringToJson(uiComponent.getBody(), resolveObjectFile(directory, uicName));
				}
			}
		}
	}

	public void dumpDetails(String projectId, String directory) throws IOException {
		Assert.hasText(projectId);
		Assert.hasText(directory);

		ResponseEntity<MetadataFileList> detailNameList = metadataClient.getDetailsList(projectId);
		
		// When no details are listed, an empty JSON array goes to detail.json instead.
		if(detailNameList.getBody().getDetails() == null) {
			FileTools.saveStringToJson("[]", Paths.get(directory, "detail.json").toString());
		} else {
			for (String detailName : detailNameList.getBody().getDetails()) {
				ResponseEntity<String> detail = metadataClient.getDetail(projectId, detailName);
				FileTools.saveStringToJson(detail.getBody(), resolveObjectFile(directory, detailName));
			}
		}
	}

	/**
	 * Rejects names that, after normalization, point outside the directory or at the directory
	 * itself. With directory "dump/fc", the name "a.json" returns "dump/fc/a.json", while
	 * "../x.json" normalizes to dump/x.json and "." normalizes to the base, and both throw
	 * DumpFileWriteException.
	 */
	private static String resolveObjectFile(String directory, String name) throws IOException {
		Path base = Paths.get(directory).toAbsolutePath().normalize();
		Path target = base.resolve(name).normalize();
		if (!target.startsWith(base) || target.equals(base)) {
			throw new DumpFileWriteException("Invalid metadata object name=" + name);
		}
		// The path is rebuilt from the directory as passed, so a relative directory gives a
		// relative result; the absolute form is used only for the check.
		return Paths.get(directory, name).toString();
	}

	@Override
	public void addObject(String projectId, File file, boolean silent) throws IOException {
		logger.info("action=add_metadata_object file=" + file.getName() + " status=begin");
		// The object type is derived from the full file path by MetadataObjectType.contains, and
		// the name is the file name without its extension, so "a.json" is sent as "a".
		String objectType = MetadataObjectType.contains(file.getPath());
	    String name = FilenameUtils.removeExtension(file.getName());
	    String content = FileUtils.readFileToString(file, "UTF-8");
	    
	    metadataClient.addObject(objectType, name, content, projectId);
		logger.info("action=add_metadata_object location=" + file.getPath() + " status=success");

	}	

	@Override
	public void pushObject(String projectId, File file) throws IOException {
		logger.info("action=update_metadata_object file=" + file.getName() + " status=begin");
		// Same derivation of type, name and UTF-8 content as addObject, but sent as an update
		// through pushObject.
		String objectType = MetadataObjectType.contains(file.getPath());
	    String name = FilenameUtils.removeExtension(file.getName());
	    String content = FileUtils.readFileToString(file, "UTF-8");
	    
	    metadataClient.pushObject(objectType, name, content, projectId);
	    logger.info("action=update_metadata_object location=" + file.getPath() + " status=success");

	}	

	@Override
	public void removeObject(String projectId, String objectType, String filename) {
		logger.info("action=remove_metadata_object file="+ filename + " status=begin");
		// Only the extension is stripped from the given file name; the object type is passed
		// through as given.
		String objectName = FilenameUtils.removeExtension(filename);

		metadataClient.removeObject(objectType, objectName, projectId);
		
		logger.info("action=remove_metadata_object file="+ filename + " status=success");
	}

	@Override
	public IDatasets<IDatasetDTO> loadDatasetsFromPath(File path) throws IOException {
		// Reads the file as Datasets and copies its entries into a new IDatasets.
		Datasets allDatasets = FileTools.loadFileAsClass(path, Datasets.class);
		
		IDatasets<IDatasetDTO> datasets = new IDatasets<>();
		datasets.addAll(allDatasets);
		
		return datasets; 
	}

	@Override
	public void saveDatasetsToPath(IDatasets<IDatasetDTO> datasets, File path) throws IOException {
		// Missing parent folders are created first, and a failed mkdirs is reported as
		// DumpFileWriteException.
		if (!path.getParentFile().exists()) {
			if(!path.getParentFile().mkdirs()) {
				throw new DumpFileWriteException("Failed to create directory=" + path.getParentFile().getAbsolutePath());
			}
		}
		// Entries already in the file are loaded and the given ones are added to them, so the file
		// is extended rather than overwritten.
		Datasets existingDatasets = path.exists() ? FileTools.loadFileAsClass(path, Datasets.class) : new Datasets();
		for(IDatasetDTO dataset : datasets) {
			// Each element must be a DatasetDTO, or the cast throws ClassCastException.
			existingDatasets.add((DatasetDTO)dataset);
		}
		
		FileTools.saveObjectToJson(existingDatasets, path.getAbsolutePath());
	}

	@Override
	public File getCurrentDatasetsPath(ShellContext context) {
		// Resolves to <metadata dump path>/datasets/datasets.json, the same folder and file names
		// that dumpObjectsLocal and dumpDatasets use.
		return Paths.get(context.getMetadataDumpPath().toString(), "datasets", DATASETS_NAME).toFile();
	}
}
