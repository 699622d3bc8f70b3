/*
 * Implements the shell's "import" command, which copies datasets and metadata objects from a
 * source project, on the same or another server, into a local dump of the currently open
 * destination project. importCmd turns the option flags into a type map, and importProject then
 * checks service compatibility and source integrity, dumps the destination project if needed, and
 * then dumps the source project. It then filters and prefixes what it loaded, copies CSV data,
 * saves the result into the destination dump and reopens it. All steps share the mutable
 * ShellContext, which the login, open and dump sub-commands repoint at the source or destination,
 * so the order of calls matters.
 */
package com.taltara.shell.commands;

import com.taltara.common.rest.util.UriTool;
import com.taltara.service.authn.client.AuthnClient;
import com.taltara.service.authn.client.UserCredentialsCanRestClient;
import com.taltara.service.md.client.MdObjectClient;
import com.taltara.service.md.rest.dto.MdObjectDTO;
import com.taltara.service.md.rest.dto.dataset.DatasetDTO;
import com.taltara.service.metadata.client.IDatasetClient;
import com.taltara.service.metadata.rest.dto.dataset.DatasetDwhTypeDTO;
import com.taltara.service.metadata.rest.dto.dataset.IDatasetDTO;
import com.taltara.service.metadata.rest.dto.dataset.IDatasets;
import com.taltara.service.project.client.ProjectClient;
import com.taltara.service.project.rest.dto.ProjectServices;
import com.taltara.service.project.rest.dto.Role;
import com.taltara.shell.ExecutionType;
import com.taltara.shell.client.AbstractShellClient;
import com.taltara.shell.client.DwhShellClient;
import com.taltara.shell.client.MdShellClient;
import com.taltara.shell.client.PrefixLinkReplacer;
import com.taltara.shell.commands.project.OpenProjectCommand;
import com.taltara.shell.config.ShellContext;
import com.taltara.shell.exception.ShellExceptionHandler;

import java.io.File;
import java.io.IOException;
import java.nio.file.FileSystemException;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import org.apache.commons.io.FileUtils;
import org.apache.commons.io.FilenameUtils;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.slf4j.MDC;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.beans.factory.annotation.Qualifier;
import org.springframework.beans.factory.annotation.Value;
import org.springframework.http.client.ClientHttpRequestFactory;
import org.springframework.http.client.SimpleClientHttpRequestFactory;
import org.springframework.shell.core.CommandMarker;
import org.springframework.shell.core.annotation.CliAvailabilityIndicator;
import org.springframework.shell.core.annotation.CliCommand;
import org.springframework.shell.core.annotation.CliOption;
import org.springframework.stereotype.Component;

@Component
public class ImportCommand implements CommandMarker {

    /**
     * Every message here, progress and summary included, is logged at error level, so it shows
     * under any log threshold that still prints errors.
     */
    static final Logger logger = LoggerFactory.getLogger(ImportCommand.class);

    /**
     * Service name from configuration, passed to both the authentication client and the REST
     * client built for the source server.
     */
    @Value("${service.name}")
    private String serviceName;

    /**
     * The shell context
     */
    private ShellContext context;

    /**
     * Non-caching factory injected by qualifier; only getSourceProjectClient uses it, while the
     * sub-commands get their own SimpleClientHttpRequestFactory.
     */
    private ClientHttpRequestFactory requestFactory;

    /**
     * These sub-command instances share this command's context, so each login, open or dump they
     * perform changes the shell's current server, project and dump for every later step.
     */
    private DumpProjectCommand dumpProjectCommand;
    private LoginCommand loginCommand;
    private OpenProjectCommand openProjectCommand;
    private OpenDumpCommand openDumpCommand;
    private DumpCsvCommand dumpCsvCommand;

    /**
     * Builds private instances of the sub-commands instead of injecting them, so import can chain
     * login, open and dump without going through the shell.
     */
    @Autowired
    public ImportCommand(ShellContext context, @Qualifier("nonCachingHttpClientRequestFactory") ClientHttpRequestFactory requestFactory) {
        this.context = context;
        this.dumpProjectCommand = new DumpProjectCommand(context);
        this.loginCommand = new LoginCommand(context, new SimpleClientHttpRequestFactory());
        this.openProjectCommand = new OpenProjectCommand(context, new SimpleClientHttpRequestFactory());
        this.openDumpCommand = new OpenDumpCommand(context);
        this.dumpCsvCommand = new DumpCsvCommand(context);
        this.requestFactory = requestFactory;
    }

    /**
     * Requires a connected server, a logged-in user and an open project, because the open project
     * becomes the import destination.
     */
    @CliAvailabilityIndicator({"import"})
    public boolean isCommandAvailable() {
        return context.getConnectedServer() != null &&
            context.getLoggedUser() != null &&
            context.getCurrentProject() != null;
    }

    @CliCommand(value = "import", help = "Import specific parts of a project to another project.")
    public void importCmd(
            @CliOption(key = {"server"}, mandatory = false,
                    help = "Target hostname of the server from which the project will be imported.")
            final String server,

            @CliOption(key = {"project"}, mandatory = true,
                    help = "ID of a project from which the files will be imported.")
            final String sourceProjectId,

            @CliOption(key = {"dashboards"}, mandatory = false, specifiedDefaultValue = "true", unspecifiedDefaultValue = "false",
                    help = "Import dashboards of the specified project.")
            final boolean dashboards,

            @CliOption(key = {"dataPermissions"}, mandatory = false, specifiedDefaultValue = "true", unspecifiedDefaultValue = "false",
                    help = "Import dataPermissions of the specified project.")
            final boolean dataPermissions,

            @CliOption(key = {"datasets"}, mandatory = false, specifiedDefaultValue = "true", unspecifiedDefaultValue = "false",
                    help = "Import datasets of the specified project.")
            final boolean datasets,

            @CliOption(key = {"exports"}, mandatory = false, specifiedDefaultValue = "true", unspecifiedDefaultValue = "false",
                    help = "Import exports of the specified project.")
            final boolean exports,

            @CliOption(key = {"indicators"}, mandatory = false, specifiedDefaultValue = "true", unspecifiedDefaultValue = "false",
                    help = "Import indicators of the specified project.")
            final boolean indicators,

            @CliOption(key = {"indicatorDrills"}, mandatory = false, specifiedDefaultValue = "true", unspecifiedDefaultValue = "false",
                    help = "Import indicator drills of the specified project.")
            final boolean indicatorDrills,

            @CliOption(key = {"markers"}, mandatory = false, specifiedDefaultValue = "true", unspecifiedDefaultValue = "false",
                    help = "Import markers of the specified project.")
            final boolean markers,

            @CliOption(key = {"markerSelectors"}, mandatory = false, specifiedDefaultValue = "true", unspecifiedDefaultValue = "false",
                    help = "Import marker selectors of the specified project.")
            final boolean markerSelectors,

            @CliOption(key = {"metrics"}, mandatory = false, specifiedDefaultValue = "true", unspecifiedDefaultValue = "false",
                    help = "Import metrics of the specified project.")
            final boolean metrics,

            @CliOption(key = {"views"}, mandatory = false, specifiedDefaultValue = "true", unspecifiedDefaultValue = "false",
                    help = "Import views of the specified project.")
            final boolean views,

            @CliOption(key = {"prefix"}, mandatory = false,
                    help = "Prefix which will be added to the name of all imported objects.")
            final String prefix,

            @CliOption(key = {"execution"}, mandatory = false,
                    unspecifiedDefaultValue = "async",
                    help = "Project data import execution type. Allowed values=[\"async\", \"sync\"]")
            final String execution,

            @CliOption(key = {"force"}, mandatory = false, specifiedDefaultValue = "true", unspecifiedDefaultValue = "false",
                    help = "Force import when there are DWH model/data violations in source project.")
            final boolean force
    ) {
        try {
            // Tags the log lines of this import with a random request id in the SLF4J mapped
            // diagnostic context.
            MDC.put("requestId", UriTool.randomId());

            String sourceServer;
            // Without --server the source is looked up on the server the shell is already
            // connected to.
            if (server != null) {
                sourceServer = server;
            } else {
                sourceServer = context.getConnectedServer();
            }

            // All ten keys are always present, and the helpers below unbox them, so they rely on
            // every key being here; insertion order follows the option list.
            Map<String, Boolean> importArguments = new LinkedHashMap<>();
            importArguments.put("dashboards", dashboards);
            importArguments.put("dataPermissions", dataPermissions);
            importArguments.put("datasets", datasets);
            importArguments.put("exports", exports);
            importArguments.put("indicators", indicators);
            importArguments.put("indicatorDrills", indicatorDrills);
            importArguments.put("markers", markers);
            importArguments.put("markerSelectors", markerSelectors);
            importArguments.put("metrics", metrics);
            importArguments.put("views", views);
            // With no flag set, an empty map is passed, and the helpers read an empty map as
            // "import every type".
            if (!importArguments.containsValue(true)) {
                importProject(sourceServer, sourceProjectId, new LinkedHashMap<>(), prefix, execution, force);
            } else {
                importProject(sourceServer, sourceProjectId, importArguments, prefix, execution, force);
            }
        } catch (Exception ex) {
            // Any failure, including the IOException from the compatibility check, goes to the
            // shared handler, which is told whether the shell should exit on error.
            ShellExceptionHandler.handle(ex, context.isExitOnError());
        }
    }

    /**
     * Expects the shell to be logged in with a destination project open; leaves the destination
     * project and its dump reopened on success. An empty typesToImport means all types.
     */
    protected void importProject
            (
                    String sourceServer,
                    String sourceProjectId,
                    Map<String, Boolean> typesToImport,
                    String prefix,
                    String execution,
                    boolean force
            ) throws IOException {

        // check source and destination compatibility
        importCompatibilityCheck(sourceServer, sourceProjectId, context.getConnectedServer(),
                context.getCurrentProject(), typesToImport);

        // if there are no types to import, or datasets are included in the import
        if ((Boolean.TRUE.equals(typesToImport.get("datasets")) || !typesToImport.containsValue(true))) {
            // validate source project integrity
            ProjectClient sourceProjectClient = getSourceProjectClient(sourceServer);
            // The caller's role in the source project is read from the source server, since the
            // source may be on a different server than the destination.
            Role roleInProject = sourceProjectClient.getMembershipInProject(sourceProjectId).getRole();
            if (!roleInProject.equals(Role.VIEWER) && !roleInProject.equals(Role.DUMP_DATA)) { // skip validation for VIEWER & DUMP_DATA roles
                // The integrity check runs against the source server's REST client, not the
                // destination context's client.
                DwhShellClient dwhShellClient = new DwhShellClient(sourceProjectClient.getCanRestClient());
                Map<String, Integer> violationTypes = dwhShellClient.checkProjectIntegrity(sourceProjectId);
                boolean shouldProceed = importValidationCheck(violationTypes, force);
                // Returning here happens before any dump or login switch, so an aborted import
                // leaves the shell context untouched.
                if (!shouldProceed) return;
            }
        }

        // Reports only the start of the import; the full summary is logged by formatImportMessage.
        logger.error("Importing project {} from server {}...\n", sourceProjectId, sourceServer);

        // save destination project info
        boolean firstImport = context.getCurrentDump() == null;
        if (firstImport) {
            // auto-dump destination project if no dump exists (~ first import)
            dumpProjectCommand.dumpProject(null, true, false, execution, false, true);
        }
        // Destination paths, ids and the shell client are captured now because dumpSourceProject
        // repoints the context at the source project.
        boolean importDatasets = shouldImportDatasets(typesToImport);
        boolean importMdObjects = shouldImportMdObjects(typesToImport);
        File destinationDataDirectory = context.getDataDumpPath().toFile();
        String destinationServer = context.getConnectedServer();
        String destinationProjectId = context.getCurrentProject();
        String destinationProjectTitle = context.getProjectTitle();
        String destinationDumpId = context.getCurrentDump();
        // The captured client resolves dataset paths through the context, so it reads the source
        // dump at the first call below and the destination dump after the reopen.
        AbstractShellClient shellClient = context.getShellClient();

        // dump src project
        dumpSourceProject(sourceServer, sourceProjectId, execution);
        // Read right after the source dump, while the context still points at the source project
        // and its new dump.
        String sourceProjectTitle = context.getProjectTitle();
        String sourceDumpId = context.getCurrentDump();
        File sourceDataDirectory = context.getDataDumpPath().toFile();

        // 1. mark MetaData to import, process URIs for import
        IDatasets<IDatasetDTO> sourceDatasets = new IDatasets<>();
        // Only datasets are read from the source here; filtering against the destination happens
        // after the destination dump is reopened.
        if (importDatasets) {
            File sourceDatasetsPath = shellClient.getCurrentDatasetsPath(context);
            sourceDatasets = shellClient.loadDatasetsFromPath(sourceDatasetsPath);
        }
        List<MdObjectDTO> sourceMdObjects = new ArrayList<>();
        List<MdObjectDTO> destinationMdObjects = new ArrayList<>();
        if (importMdObjects) {
            // add prefixes and origins pointing to the source objects
            File sourceMetadataPath = context.getMetadataDumpPath().toFile();
            // Relies on the captured client being an MdShellClient; the loader receives the type
            // flags to choose which object kinds to read.
            sourceMdObjects = ((MdShellClient) shellClient).loadMdObjectsFromPath(sourceMetadataPath, typesToImport);
            // processMdObjects edits and returns the same list, so sourceMdObjects and
            // destinationMdObjects refer to one list of already prefixed objects.
            destinationMdObjects = processMdObjects(prefix, sourceServer, sourceMdObjects);
        }

        // 2. open the destination project dump in shell
        openDestinationProjectDump(destinationServer, destinationProjectId, destinationDumpId);

        // 3. resolve destination dataset and metadata paths
        File destinationDatasetsPath = shellClient.getCurrentDatasetsPath(context);
        File destinationMetadataPath = context.getMetadataDumpPath().toFile();

        // 4. remove already existing datasets, add origin to new datasets
        IDatasets<IDatasetDTO> destinationDatasets = new IDatasets<>();
        List<File> destinationCsvs = new ArrayList<>();
        // Without a prefix, datasets that already exist by name in the destination are dropped
        // here, so only new ones are dumped and saved.
        if (importDatasets) {
            destinationDatasets = shellClient.loadDatasetsFromPath(destinationDatasetsPath);
            destinationDatasets = processDatasets(prefix, sourceServer, sourceProjectId, sourceDatasets, destinationDatasets);

            // 5. dump source project data for the datasets to import
            dumpSourceData(sourceServer, sourceProjectId, sourceDumpId, destinationDatasets, execution);
            // Copies everything in the source data directory into the destination data directory.
            FileUtils.copyDirectory(sourceDataDirectory, destinationDataDirectory);
            // The count comes from every file now in the destination data directory, including
            // files that were there before this copy, listed under their names before prefixing.
            File[] destinationDataDirectoryFiles = destinationDataDirectory.listFiles();
            if (destinationDataDirectoryFiles != null) {
                destinationCsvs = Arrays.asList(destinationDataDirectoryFiles);
            }

            // 6. add prefixes to CSV files if they are defined
            if (prefix != null) {
                // On the first import the copied CSV files are renamed in place; on later imports
                // prefixed copies are made next to the originals.
                addPrefixToCsvFiles(destinationDataDirectory, prefix, !firstImport);
                // Datasets are renamed only after the source data dump, which needed the source
                // names to find the data.
                destinationDatasets = addPrefixToDatasets(destinationDatasets, prefix);
            }

            // save datasets
            shellClient.saveDatasetsToPath(destinationDatasets, destinationDatasetsPath);
        }

        // Written to the destination metadata path captured before the data dump switched the
        // context back to the source.
        if (importMdObjects) {
            // save imported metadata objects
            ((MdShellClient) shellClient).saveMdObjectsToPath(sourceMdObjects, destinationMetadataPath);
        }

        // reopen the destination project (to reload datasets as a result of import)
        openDestinationProjectDump(destinationServer, destinationProjectId, destinationDumpId);

        // destinationDatasets at this point holds only the datasets selected for import, so the
        // summary counts imported datasets, not the whole destination.
        formatImportMessage(sourceProjectId, sourceProjectTitle, sourceServer,
                destinationProjectId, destinationProjectTitle, destinationServer,
                destinationDatasets, destinationMdObjects, destinationCsvs);
    }

    /**
     * Each call builds a fresh authenticated client for the source server, using the shell's
     * current user name and password and the non-caching request factory.
     */
    private ProjectClient getSourceProjectClient(String sourceServer) throws IOException {
        return new ProjectClient(
                new UserCredentialsCanRestClient(
                        new AuthnClient(serviceName, sourceServer, this.requestFactory),
                        serviceName, sourceServer, context.getLoggedUser(), context.getUserPassword(), this.requestFactory
                )
        );
    }

    /**
     * Returns true when there are no violations; otherwise returns force. Example: violations
     * {"x"=2} without --force logs the failure and hints, then returns false, which ends the
     * import.
     */
    private boolean importValidationCheck(Map<String, Integer> violationTypes, boolean force) {
        if (violationTypes.size() > 0) {
            logger.error("FAIL\n");
            logger.error("There are DWH model/data integrity violations in the source project:");
            logger.error(violationTypes.toString() + "\n");
            if (!force) {
                logger.error("For a more verbose output, open the source project and use validate command.");
                logger.error("If you want to proceed with the import anyway, use the --force argument.\n");
            }
            return force;
        } else {
            logger.error("OK\n");
            return true;
        }
    }

    /**
     * Only logs; the addMetadata hint appears when anything was imported, and the pushProject hint
     * only when datasets were.
     */
    private void formatImportMessage(String sourceProjectId, String sourceProjectTitle,
                                     String sourceServer, String destinationProjectId,
                                     String destinationProjectTitle, String destinationServer,
                                     IDatasets<IDatasetDTO> destinationDatasets, List<MdObjectDTO> destinationMdObjects,
                                     List<File> destinationCsvs) {
        logger.error("\nImport finished!");
        logger.error("Source project: {} ({}, {}) ", sourceProjectId, sourceProjectTitle, sourceServer);
        logger.error("Destination project: {} ({}, {})", destinationProjectId, destinationProjectTitle, destinationServer);
        logger.error("Imported datasets: {}", destinationDatasets.size());
        logger.error("Imported CSV files: {}", destinationCsvs.size());
        logger.error("Other imported metadata objects: {}", destinationMdObjects.size());
        logger.error("\nTo view detailed imported content, use status command.");
        logger.error("Now you can make changes, or import another project.");
        if (destinationDatasets.size() > 0 || destinationMdObjects.size() > 0) {
            logger.error("When you're done, use addMetadata command to add the metadata to the project.");
        }
        if (destinationDatasets.size() > 0) {
            logger.error("To push the data to the project, use pushProject command.");
        }
        logger.error("");
    }

    /**
     * Throws IOException, handled by importCmd, before anything is dumped. Source and destination
     * service maps are both fetched so their metadata service types can be compared.
     */
    private void importCompatibilityCheck
            (
                    String sourceServer,
                    String sourceProjectId,
                    String destinationServer,
                    String destinationProjectId,
                    Map<String, Boolean> typesToImport
            ) throws IOException {

        ProjectClient destinationProjectClient = new ProjectClient(context.getCanRestClient());
        ProjectClient sourceProjectClient = destinationProjectClient;
        // Plain string comparison: the same host written differently gets a separate authenticated
        // client, which is still correct, only redundant.
        if (!sourceServer.equals(destinationServer)) {
            sourceProjectClient = getSourceProjectClient(sourceServer);
        }
        ProjectServices sourceProjectServices = sourceProjectClient.getProject(sourceProjectId).getServices();
        ProjectServices destinationProjectServices = destinationProjectClient.getProject(destinationProjectId).getServices();

        // check if source metadata service is compatible with destination metadata service
        if (!compatibleMetadataServices(sourceProjectServices, destinationProjectServices)) {
            throw new IOException("Source project and destination project use different types of metadata services. " +
                    "Only imports from a project with the same type of service are allowed.");

        }

        // check for compatibility of object types
        if (!compatibleObjectTypes(sourceProjectServices, destinationProjectServices, typesToImport)) {
            throw new IOException("Source project and destination project use 'metadata' service type. " +
                    "Only 'datasets' import is allowed.");
        }
    }

    /**
     * Example: source services {md} and destination {md} pass; source {md} and destination
     * {metadata} fail, as does a pair where neither has either key.
     */
    private boolean compatibleMetadataServices(ProjectServices sourceProjectServices, ProjectServices destinationProjectServices) {
        // true only if both source and destination services use the same type of metadata service
        return (sourceProjectServices.containsKey("metadata") && destinationProjectServices.containsKey("metadata")
                || sourceProjectServices.containsKey("md") && destinationProjectServices.containsKey("md"));
    }

    /**
     * Example: if either project has the "metadata" service, importing only datasets passes, but
     * any other flag fails. An empty map (no flags given) also fails there, because
     * shouldImportMdObjects treats it as importing everything.
     */
    private boolean compatibleObjectTypes(ProjectServices sourceProjectServices,
                                          ProjectServices destinationProjectServices,
                                          Map<String, Boolean> typesToImport) {

        // true if neither source nor destination project uses the 'metadata' service - any metadata types are allowed in this case
        // also true if the 'metadata' service is used and only datasets are imported
        return !(sourceProjectServices.containsKey("metadata") || destinationProjectServices.containsKey("metadata")) ||
                !shouldImportMdObjects(typesToImport);
    }

    /**
     * True for an empty map, or if any non-dataset flag is set; each get is unboxed, so a
     * non-empty map missing one of these keys would throw a NullPointerException.
     */
    private boolean shouldImportMdObjects(Map<String, Boolean> typesToImport) {
        return typesToImport.size() == 0 ||
                typesToImport.get("dashboards") ||
                typesToImport.get("dataPermissions") ||
                typesToImport.get("exports") ||
                typesToImport.get("indicators") ||
                typesToImport.get("indicatorDrills") ||
                typesToImport.get("markers") ||
                typesToImport.get("markerSelectors") ||
                typesToImport.get("metrics") ||
                typesToImport.get("views");
    }

    /**
     * True for an empty map or when the datasets flag is set; like the method above, it needs the
     * key present in a non-empty map.
     */
    private boolean shouldImportDatasets(Map<String, Boolean> typesToImport) {
        return typesToImport.size() == 0 || typesToImport.get("datasets");
    }

    /**
     * Uses whatever dataset client the context holds at call time; server and project are passed
     * explicitly, so the URI names the source even while the destination is open.
     */
    private String getAbsoluteDatasetURI(String server, String projectId, String datasetName) {
        IDatasetClient datasetClient = context.getDatasetClient();
        return datasetClient.getAbsoluteDatasetURI(server, projectId, datasetName);
    }

    /**
     * Builds the object's relative URI from the project, the plural type name and the object name,
     * then concatenates the server string directly in front of it.
     */
    private String getAbsoluteObjectURI(String server, String projectId, MdObjectDTO mdObject) {

        String mdObjectType = mdObject.getType().toStringPlural();
        String mdObjectName = mdObject.getName();

        IDatasetClient datasetClient = context.getDatasetClient();
        // The cast requires the context's dataset client to be an MdObjectClient, which holds only
        // for projects on the md service.
        String relativeURI = ((MdObjectClient) datasetClient).objectNameToUri(projectId, mdObjectType, mdObjectName).toString();

        return server + relativeURI;
    }

    /**
     * Logs in to the source server with the current credentials, opens the source project and
     * creates a new dump of it, leaving the context pointing at that source dump.
     */
    private void dumpSourceProject(String sourceServer, String sourceProjectId, String execution) {
        this.loginCommand.loginCmd(context.getLoggedUser(), context.getUserPassword(), sourceServer);
        this.openProjectCommand.openProjectCmd(sourceProjectId);
        this.dumpProjectCommand.dumpProject(null, true, false, execution, false, false);
    }

    /**
     * Reopens the source project and the dump made by dumpSourceProject, so the data lands in that
     * dump's data directory, which importProject then copies.
     */
    private void dumpSourceData
            (
                    String sourceServer,
                    String sourceProjectId,
                    String sourceDumpId,
                    IDatasets<IDatasetDTO> destinationDatasets,
                    String execution
            ) throws IOException {
        this.loginCommand.loginCmd(context.getLoggedUser(), context.getUserPassword(), sourceServer);
        this.openProjectCommand.openProjectCmd(sourceProjectId);
        this.openDumpCommand.openDumpCmd(context.getShellDirectory(), sourceDumpId);

        IDatasets<IDatasetDTO> dwhDatasets = new IDatasets<>();
        for (IDatasetDTO dataset : destinationDatasets) {
            // Only datasets whose reference type is "dwh" get CSV data dumped; other dataset types
            // are imported as metadata only.
            if (dataset.getRef().getType().equals("dwh")) dwhDatasets.add(dataset);
        }

        DwhShellClient dwhShellClient = new DwhShellClient(context.getCanRestClient());
        // The execution string ("async" by default) is converted to an ExecutionType by the DWH
        // client.
        ExecutionType executionType = dwhShellClient.convertExecutionType(execution);

        this.dumpCsvCommand.dumpData(context, dwhDatasets, executionType);
    }

    /**
     * Logs in to the destination server again, then opens its project and the saved dump, so later
     * context-based lookups resolve against the destination.
     */
    private void openDestinationProjectDump(String destinationServer, String destinationProjectId, String destinationDumpId) {
        this.loginCommand.loginCmd(context.getLoggedUser(), context.getUserPassword(), destinationServer);
        this.openProjectCommand.openProjectCmd(destinationProjectId);
        this.openDumpCommand.openDumpCmd(context.getShellDirectory(), destinationDumpId);
    }

    /**
     * Called while the context still points at the source project, so the origin is built from the
     * source project id held by the context.
     */
    private List<MdObjectDTO> processMdObjects(String prefix, String sourceServer,
                                               List<MdObjectDTO> sourceMdObjects) throws IOException {

        AbstractShellClient shellClient = context.getShellClient();

        for (MdObjectDTO mdObject : sourceMdObjects) {
            // add origin pointing to the source object, by its source name (before any prefix)
            String origin = getAbsoluteObjectURI(sourceServer, context.getCurrentProject(), mdObject);
            mdObject.setOrigin(origin);

            // add prefix
            if (prefix != null) {
                // Links are rewritten with the object's unprefixed name before the rename on the
                // next line, so the replacer sees the source name.
                mdObject = ((MdShellClient) shellClient).replaceURILinks(mdObject, new PrefixLinkReplacer(prefix, mdObject.getName()));
                mdObject.setName(prefix + mdObject.getName());
            }
        }

        return sourceMdObjects;
    }

    /**
     * Example without prefix: source {A, B} and destination {A} import only B, and A keeps its
     * destination copy. With prefix "p_" both A and B are imported, because no name collision
     * check is made.
     */
    private IDatasets<IDatasetDTO> processDatasets(String prefix, String sourceServer, String sourceProjectId,
                                                   IDatasets<IDatasetDTO> sourceDatasets, IDatasets<IDatasetDTO> destinationDatasets) {

        AbstractShellClient shellClient = context.getShellClient();

        IDatasets<IDatasetDTO> datasetsToImport = new IDatasets<>();
        for (IDatasetDTO sourceDataset : sourceDatasets) {

            // The type is set before the name lookup and the origin update, so every dataset added
            // to the result already has its type set when needed.
            sourceDataset = setIDatasetType(sourceDataset, shellClient);

            if (prefix == null) {
                IDatasetDTO destinationDataset = destinationDatasets.getDatasetByName(sourceDataset.getName());

                // dataset already exists in the destination project
                if (destinationDataset != null) {
                    // A name match with a different origin only logs a warning; the source dataset
                    // is still skipped, and with no origin on the source dataset there is not even
                    // a warning.
                    if (sourceDataset.getOrigin() != null) {
                        // if the dataset already exists, and the destination dataset has a different origin than the source dataset
                        if (!sourceDataset.getOrigin().equals(destinationDataset.getOrigin())) {
                            logger.error("Warning: source dataset={} and destination dataset={} have the same name, but different origin.",
                                    sourceDataset.getName(), destinationDataset.getName());
                        }
                    }
                } else { // dataset doesn't yet exist in the destination project
                    // if dataset origin is not pointing to a URI of one of the datasets in the source project
                    if (sourceDataset.getOrigin() == null) {
                        // set origin
                        sourceDataset.setOrigin(getAbsoluteDatasetURI(sourceServer, sourceProjectId, sourceDataset.getName()));
                    }
                    // mark dataset to import
                    datasetsToImport.add(sourceDataset);
                }
            } else {
                // With a prefix every dataset is imported; an existing origin is kept so repeated
                // imports still point at the first source.
                if (sourceDataset.getOrigin() == null) {
                    sourceDataset.setOrigin(getAbsoluteDatasetURI(sourceServer, sourceProjectId, sourceDataset.getName()));
                }
                datasetsToImport.add(sourceDataset);
            }
        }
        return datasetsToImport;
    }

    /**
     * Every entry of the directory is renamed or copied, whatever its extension; a null listing
     * (not a directory or an I/O error) does nothing.
     */
    private void addPrefixToCsvFiles(File dataDumpDirectory, String prefix, boolean makeCopies) throws IOException {
        File[] files = dataDumpDirectory.listFiles();
        // Add prefix to CSV files
        if (files != null) {
            for (File csvFile : files) {
                // Example: "/dump/data/sales.csv" with prefix "p_" gives base path "/dump/data/"
                // and new file "/dump/data/p_sales.csv".
                String basePath = FilenameUtils.getFullPath(csvFile.getPath());
                String newFilename = prefix + FilenameUtils.getName(csvFile.toString());
                if (makeCopies) {  // make copy of the CSV file and rename it
                    File newFile = new File(basePath + newFilename);
                    FileUtils.copyFile(csvFile, newFile);
                    // The copy is checked afterwards by existence; a missing result raises
                    // FileSystemException and aborts the import.
                    if (!newFile.exists())
                        throw new FileSystemException("Failed to copy CSV file " + csvFile.getPath());
                } else { // rename the original CSV file
                    // renameTo reports failure only through its return value, so a false result is
                    // turned into an exception here.
                    boolean csvSuccess = csvFile.renameTo(new File(basePath + newFilename));
                    if (!csvSuccess) throw new FileSystemException("Failed to rename CSV file " + csvFile.getPath());
                }
            }
        }
    }

    /**
     * Edits the datasets in place. Example: dataset "sales" with DWH table "sales_t" and prefix
     * "p_" becomes "p_sales" with table "p_sales_t"; non-DWH references only get the renamed
     * dataset.
     */
    private IDatasets<IDatasetDTO> addPrefixToDatasets(IDatasets<IDatasetDTO> datasets, String prefix) {
        for (IDatasetDTO dataset : datasets) {
            dataset.setName(prefix + dataset.getName());
            // Both DWH reference classes, the metadata-service one and the md-service one, are
            // handled, so the table name gets the same prefix as the CSV files for either service
            // type.
            if (dataset.getRef() instanceof DatasetDwhTypeDTO) {
                String table = ((DatasetDwhTypeDTO) dataset.getRef()).getTable();
                ((DatasetDwhTypeDTO) dataset.getRef()).setTable(prefix + table);
            } else if (dataset.getRef() instanceof com.taltara.service.md.rest.dto.dataset.DatasetDwhTypeDTO) {
                String table = ((com.taltara.service.md.rest.dto.dataset.DatasetDwhTypeDTO) dataset.getRef()).getTable();
                ((com.taltara.service.md.rest.dto.dataset.DatasetDwhTypeDTO) dataset.getRef()).setTable(prefix + table);
            }
        }
        return datasets;
    }

    /**
     * Sets the dataset type to DATASET when the shell client is an MdShellClient.
     */
    private IDatasetDTO setIDatasetType(IDatasetDTO dataset, AbstractShellClient shellClient) {
        // The cast assumes datasets loaded through an MdShellClient are DatasetDTO instances; any
        // other dataset class would raise a ClassCastException here.
        if (shellClient instanceof MdShellClient) {
            ((DatasetDTO) dataset).setType(MdObjectDTO.Type.DATASET);
        }
        return dataset;
    }
}
