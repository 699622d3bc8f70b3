/*
 * Implements the importProject shell command, which copies selected metadata objects, datasets and
 * CSV data from another project or from a local dump into the working dump of the project
 * currently open in the shell. Everything runs through one shared ShellContext: the login,
 * open-project, open-dump and dump-project commands built here all switch that context between the
 * source and destination, and each step reads paths and ids from whichever side is open at that
 * moment. For a server import, importProject captures the destination's ids and paths first, then
 * switches to the source to dump and load it, then filters and renames the source objects against
 * the destination, and finally writes them into the destination dump. For a dump import,
 * importDump copies files out of the local dump directory into the current dump's folders. On any
 * exception the context is restored from a copy taken at the start of the command.
 */
package com.taltara.shell.commands.project;

import com.taltara.common.client.BearerTokenCanRestClient;
import com.taltara.common.client.CanRestClient;
import com.taltara.common.util.UriTool;
import com.taltara.service.authn.client.GeneratedTokenClient;
import com.taltara.service.md.client.MdDatasetClient;
import com.taltara.service.md.rest.dto.MdObjectDTO;
import com.taltara.service.md.rest.dto.MdObjectDumpDTO;
import com.taltara.service.md.rest.dto.MdObjectTypeEnum;
import com.taltara.service.md.rest.dto.MdObjectsDTO;
import com.taltara.service.md.rest.dto.MdObjectsList;
import com.taltara.service.md.rest.dto.dataset.DatasetDTO;
import com.taltara.service.md.rest.dto.dataset.DatasetDwhTypeDTO;
import com.taltara.service.md.rest.dto.dataset.Datasets;
import com.taltara.service.md.rest.dto.dataset.DwhAbstractProperty;
import com.taltara.service.md.rest.dto.dataset.DwhForeignKeyDTO;
import com.taltara.service.project.client.ProjectClient;
import com.taltara.service.project.rest.dto.Role;
import com.taltara.shell.FileTools;
import com.taltara.shell.client.DwhShellClient;
import com.taltara.shell.client.MdShellClient;
import com.taltara.shell.client.PrefixLinkReplacer;
import com.taltara.shell.client.factory.ShellAuthnClientFactory;
import com.taltara.shell.client.factory.ShellClientType;
import com.taltara.shell.commands.connected.OpenProjectCommand;
import com.taltara.shell.commands.login.LoginCommand;
import com.taltara.shell.config.BannerProvider;
import com.taltara.shell.config.ShellContext;
import com.taltara.shell.dto.DumpMetadataDTO;
import com.taltara.shell.exception.ShellExceptionHandler;

import java.io.File;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.nio.file.FileSystemException;
import java.nio.file.Paths;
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
import org.springframework.beans.factory.annotation.Value;
import org.springframework.shell.core.CommandMarker;
import org.springframework.shell.core.annotation.CliAvailabilityIndicator;
import org.springframework.shell.core.annotation.CliCommand;
import org.springframework.shell.core.annotation.CliOption;
import org.springframework.stereotype.Component;
import org.springframework.util.StringUtils;

@Component
public class ImportCommand implements CommandMarker {

    final static Logger logger = LoggerFactory.getLogger(ImportCommand.class);

    @Value("${service.name}")
    private String serviceName;

    /**
     * Shared with the four helper commands built in the constructor, so every login or project
     * switch they perform changes what this class reads from it afterwards.
     */
    private ShellContext context;

    private DumpProjectCommand dumpProjectCommand;
    private LoginCommand loginCommand;
    private OpenProjectCommand openProjectCommand;
    private OpenDumpCommand openDumpCommand;

    @Autowired
    public ImportCommand(ShellContext context) {
        this.context = context;
        // Each helper command gets the same context instance, which is why their side effects
        // (server, project, dump) show up in later context getters here.
        this.dumpProjectCommand = new DumpProjectCommand(context);
        this.loginCommand = new LoginCommand(context);
        this.openProjectCommand = new OpenProjectCommand(context);
        this.openDumpCommand = new OpenDumpCommand(context);
    }

    @CliAvailabilityIndicator("importProject")
    public boolean isCommandAvailable() {
        // The command is offered only while a server is connected, a user email is known and a
        // project is open; that open project becomes the import destination.
        return context.getConnectedServer() != null
                && context.getUserEmail() != null
                && context.getCurrentProject() != null;
    }

    @CliCommand(value = "importProject", help = "Import specific parts of a project to another project.")
    public void importCmd(
            @CliOption(key = {"project"}, mandatory = false,
                    help = "Project ID of the project from which files will be imported.") String project,
            @CliOption(key = {"server"}, mandatory = false, specifiedDefaultValue = "https://secure.example",
                    help = "Hostname of the server from which the project will be imported. " +
                            "Defaults to https://secure.example.") String server,
            @CliOption(key = {"dump"}, mandatory = false,
                    help = "ID of a project dump which will be imported. E.g. 2019-01-01_12-00-00.") String dump,
            @CliOption(key = {"dashboards"}, mandatory = false, specifiedDefaultValue = "true", unspecifiedDefaultValue = "false",
                    help = "Import dashboards of the specified project.") boolean dashboards,
            @CliOption(key = {"dataPermissions"}, mandatory = false, specifiedDefaultValue = "true", unspecifiedDefaultValue = "false",
                    help = "Import dataPermissions of the specified project.") boolean dataPermissions,
            @CliOption(key = {"datasets"}, mandatory = false, specifiedDefaultValue = "true", unspecifiedDefaultValue = "false",
                    help = "Import datasets of the specified project.") boolean datasets,
            @CliOption(key = {"exports"}, mandatory = false, specifiedDefaultValue = "true", unspecifiedDefaultValue = "false",
                    help = "Import exports of the specified project.") boolean exports,
            @CliOption(key = {"indicators"}, mandatory = false, specifiedDefaultValue = "true", unspecifiedDefaultValue = "false",
                    help = "Import indicators of the specified project.") boolean indicators,
            @CliOption(key = {"indicatorDrills"}, mandatory = false, specifiedDefaultValue = "true", unspecifiedDefaultValue = "false",
                    help = "Import indicator drills of the specified project.") boolean indicatorDrills,
            @CliOption(key = {"markers"}, mandatory = false, specifiedDefaultValue = "true", unspecifiedDefaultValue = "false",
                    help = "Import markers of the specified project.") boolean markers,
            @CliOption(key = {"markerSelectors"}, mandatory = false, specifiedDefaultValue = "true", unspecifiedDefaultValue = "false",
                    help = "Import marker selectors of the specified project.") boolean markerSelectors,
            @CliOption(key = {"metrics"}, mandatory = false, specifiedDefaultValue = "true", unspecifiedDefaultValue = "false",
                    help = "Import metrics of the specified project.") boolean metrics,
            @CliOption(key = {"projectSettings"}, mandatory = false, specifiedDefaultValue = "true", unspecifiedDefaultValue = "false",
                    help = "Import specified project's settings.") boolean projectSettings,
            @CliOption(key = {"shares"}, mandatory = false, specifiedDefaultValue = "true", unspecifiedDefaultValue = "false",
                    help = "Import shares of the specified project.") boolean shares,
            @CliOption(key = {"views"}, mandatory = false, specifiedDefaultValue = "true", unspecifiedDefaultValue = "false",
                    help = "Import views of the specified project.") boolean views,
            @CliOption(key = {"prefix"}, mandatory = false, help = "Prefix which will be added to the name of all imported objects.") String prefix,
            @CliOption(key = {"force"}, mandatory = false, specifiedDefaultValue = "true", unspecifiedDefaultValue = "false",
                    help = "Force import when there are DWH model/data violations in source project, or the source project is not empty.") boolean force,
            @CliOption(key = {"skipData"}, mandatory = false, specifiedDefaultValue = "true", unspecifiedDefaultValue = "false",
                    help = "Skip DWH data import.") boolean skipData,
            @CliOption(key = {"cascadeFrom"}, mandatory = false,
                    help = "Cascade import object and all objects it references.") String cascadeFrom
    ) throws Exception {
        // Taken before anything changes. It is applied only in the catch block below, so a
        // successful run leaves the context wherever the import left it.
        ShellContext backup = createContextCopy();
        try {
            MDC.put("requestId", UriTool.randomId());
            // Insertion order follows the option order. Once built, the map either holds all
            // twelve keys or, after the next check, none.
            Map<String, Boolean> importArguments = new LinkedHashMap<>();
            importArguments.put("dashboards",dashboards);
            importArguments.put("dataPermissions",dataPermissions);
            importArguments.put("datasets",datasets);
            importArguments.put("exports",exports);
            importArguments.put("indicators",indicators);
            importArguments.put("indicatorDrills", indicatorDrills);
            importArguments.put("markers",markers);
            importArguments.put("markerSelectors", markerSelectors);
            importArguments.put("metrics", metrics);
            importArguments.put("shares", shares);
            importArguments.put("projectSettings", projectSettings);
            importArguments.put("views", views);

            // With no type flag set, the map is emptied, and every later check treats an empty map
            // as "import everything". Example: no flags gives all twelve false, so the map becomes
            // empty; --metrics alone keeps all twelve keys with only metrics true.
            if(!importArguments.containsValue(true))
                importArguments = new LinkedHashMap<>();

            if (!checkImportParameters(server,project,dump))
                return;

            // The presence of --dump decides the mode. checkImportParameters has already
            // guaranteed that exactly one of server and dump is set.
            if (dump == null)
                importProject(server, project, importArguments, prefix, force, skipData, cascadeFrom);
            else {
                importDump(project, dump, importArguments, prefix, force, skipData);
            }

        } catch (Exception ex) {
            // Restores the twelve settings saved by createContextCopy before the handler runs, so
            // a failure partway through does not leave the shell on the source project.
            restoreContext(backup);
            ShellExceptionHandler.handle(ex, context);
        }
    }

    /**
     * Copies files from dumpDirectory/<sourceProject>/<sourceDump> into the current dump. Metadata
     * goes into the metadata folders by plural type, and CSVs go into the data folder. Nothing is
     * sent to a server here, apart from the emptiness check and the initial dump of the
     * destination.
     */
    protected void importDump(String sourceProjectId, String sourceDumpId, Map<String, Boolean> typesToImport,
                              String prefix, boolean force, boolean skipData) throws Exception {

        // A missing --project means the dump belongs to the currently open project.
        if (sourceProjectId == null)
            sourceProjectId = context.getCurrentProject();

        MdShellClient shellClient = (MdShellClient)context.getShellClient();
        // Stops early if the destination already has metadata objects, unless force is set.
        boolean shouldProceed = checkEmptyProject(context.getCurrentProject(), shellClient, force);
        if (!shouldProceed)
            return;

        logger.error("Importing local dump {} of project {}...\n", sourceDumpId, sourceProjectId);

        File sourceProjectDirectory = Paths.get(context.getDumpDirectory(), sourceProjectId).toFile();
        File sourceDumpDirectory = Paths.get(context.getDumpDirectory(), sourceProjectId, sourceDumpId).toFile();
        // Both the project folder and the dump folder under it must exist and be readable.
        // Otherwise FileNotFoundException reaches importCmd's handler.
        if (sourceProjectDirectory == null || !sourceProjectDirectory.exists() || !sourceProjectDirectory.canRead())
            throw new FileNotFoundException("Source project directory=" + sourceProjectDirectory + " not found.");
        if (sourceDumpDirectory == null || !sourceDumpDirectory.exists() || !sourceDumpDirectory.canRead())
            throw new FileNotFoundException("Source dump directory=" + sourceDumpDirectory + " not found.");

        // Without an open dump there are no destination metadata and data paths to copy into, so a
        // dump of the destination project is created first.
        if (context.getCurrentDump() == null)
            this.dumpProjectCommand.dumpProject(null,true, false, false, true, force);

        File sourceMetadataDumpDirectory = Paths.get(context.getDumpDirectory(), sourceProjectId, sourceDumpId, "metadata").toFile();
        List<File> metadataFiles = FileTools.findAllMetadataInDump(sourceMetadataDumpDirectory);
        // Only the files kept by this filter are processed. Each one is read as an MdObjectDumpDTO
        // and converted to a plain MdObjectDTO by the shell client before its type is checked.
        List<File> wrappedMetadataFiles = FileTools.filterUnwrappedMetadataFiles(metadataFiles);

        int importedObjects = 0;

        for (File file : wrappedMetadataFiles) {

            MdObjectDumpDTO object = FileTools.loadFileAsMdObjectDump(file);
            MdObjectDTO unwrappedObject = shellClient.unwrapMdObject(object);
            // The type's plural form is the map key. Example: a metric is looked up under
            // "metrics". The name is prefixed only for objects that pass this filter.
            if (typesToImport.size() == 0 || typesToImport.get(unwrappedObject.getType().toStringPlural())) {
                String objectName = unwrappedObject.getName();

                if (prefix != null) {
                    objectName = prefix + objectName;
                    unwrappedObject.setName(objectName);
                }

                // The target path is <metadata dump path>/<plural type>/<name>.json and uses the
                // already prefixed name. Example: with prefix "a_", metric "revenue" lands in the
                // metrics folder as a_revenue with the .json extension.
                File unwrappedObjectFile = createUnwrappedObjectFile(unwrappedObject);

                FileTools.saveObjectToJson(unwrappedObject, unwrappedObjectFile.getAbsolutePath());

                logger.error("Imported object " + file.getName());

                // Counts only the objects written, not every file scanned, and feeds the summary.
                importedObjects++;
            }
        }

        logger.error("");
        int importedCsvs = 0;

        // CSVs are copied only when data is not skipped and datasets are selected, either
        // explicitly or through an empty map.
        if (!skipData) {
            File sourceDataDumpDirectory = Paths.get(context.getDumpDirectory(), sourceProjectId, sourceDumpId, "data").toFile();
            List<File> csvFiles = FileTools.findAllDataInDump(sourceDataDumpDirectory);
            if (typesToImport.size() == 0 || typesToImport.get("datasets")) {
                for (File file : csvFiles) {
                    // Keeps the source file name, so a CSV with the same name in the destination
                    // data folder is overwritten by FileUtils.copyFile. No prefix is applied to
                    // CSVs in this mode.
                    File newCsvFile = Paths.get(context.getDataDumpPath().toString(), file.getName()).toFile();
                    FileUtils.copyFile(file, newCsvFile);

                    importedCsvs++;
                    logger.error("Imported csv file " + file.getName());
                }

                logger.error("");
            }
        }

        // Read only to show the source project title in the summary.
        File dumpMetadataFile = Paths.get(context.getDumpDirectory(), sourceProjectId, sourceDumpId, "dumpMetadata.json").toFile();
        DumpMetadataDTO dumpMetadata = FileTools.loadFileAsClass(dumpMetadataFile, DumpMetadataDTO.class);

        printImportDumpMessage(sourceDumpId, sourceProjectId, dumpMetadata.getProjectTitle(),
                context.getCurrentDump(), context.getCurrentProject(), context.getProjectTitle(),
                importedObjects, importedCsvs);
    }

    /**
     * Accepts exactly one of --server and --dump, and --project is not required. Examples: server
     * only passes; project only fails the second test because both are null; server plus dump
     * fails. The first message is shown only when all three are missing.
     */
    protected boolean checkImportParameters(String server, String project, String dump) {

        if (server == null && project == null && dump == null){
            System.out.println(BannerProvider.ANSI_MAGENTA +
                    "You should specify option --project with either --server or --dump option following" +
                    BannerProvider.ANSI_RESET);
            return false;
        }

        if (server != null && dump != null || server == null && dump == null) {
            System.out.println(BannerProvider.ANSI_MAGENTA + "Either --server or --dump option must be specified");
            System.out.println("Use --server option to import a project from a server");
            System.out.println("Use --dump option to import a local dump of a project" + BannerProvider.ANSI_RESET);
            return false;
        }

        return true;
    }

    /**
     * Asks the shell client for the metadata objects of the project the context currently points
     * at. An empty list passes. A non-empty list returns the force flag, and the how-to hints are
     * printed only when force is off.
     */
    protected boolean checkEmptyProject(String projectId, MdShellClient shellClient, boolean force) {
        System.out.printf("Checking if the project " + projectId + " is empty... ");
        MdObjectsList objectsList = shellClient.getObjectsList(context);

        if (!objectsList.isEmpty()) {
            logger.error("FAIL\n");

            if (!force) {
                logger.error("The project already contains " + objectsList.size() + " metadata objects.");
                logger.error("To avoid conflicts, the destination project should be empty. To do that, use " +
                        "truncateProject command.");
                logger.error("If you want to proceed with the import anyway, use the --force argument.\n");
            }
            return force;
        }

        logger.error("OK\n");
        return true;
    }

    /**
     * Builds the destination path from the current dump's metadata path, so it must be called
     * while the destination dump is open.
     */
    protected File createUnwrappedObjectFile(MdObjectDTO unwrappedObject) {
        return Paths.get(context.getMetadataDumpPath().toString(), unwrappedObject.getType().toStringPlural(),
                FileTools.appendExtension(unwrappedObject.getName(), ".json")).toFile();
    }

    /**
     * The order of steps matters because the context is switched several times: destination values
     * are captured first, the source is then dumped and read, and the results are written to paths
     * captured while the destination was open. The final reopen leaves the shell on the
     * destination dump.
     */
    protected void importProject(String sourceServer, String sourceProjectId, Map<String, Boolean> typesToImport,
                                 String prefix, boolean force, boolean skipData, String cascadeFrom) throws Exception {

        // Returns without importing when the source has integrity violations and force is off.
        if (!validationCheck(sourceServer, sourceProjectId, typesToImport, force))
            return;

        logger.error("Importing project {} from server {}...\n", sourceProjectId, sourceServer);

        // If the destination has no dump yet, one is created so the metadata and data paths below
        // exist.
        boolean firstImport = context.getCurrentDump() == null;
        if (firstImport)
            this.dumpProjectCommand.dumpProject(null,true, false, false, true, force);

        boolean importDatasets = shouldImportDatasets(typesToImport);
        boolean importMdObjects = shouldImportMdObjects(typesToImport);

        // Captured now because later steps open the source project, after which
        // context.getDataDumpPath would point at the source dump.
        File destinationDataDirectory = context.getDataDumpPath().toFile();

        // These destination values are needed to switch back after the source has been opened.
        String destinationServer = context.getConnectedServer();
        String destinationProjectId = context.getCurrentProject();
        String destinationProjectTitle = context.getProjectTitle();
        String destinationDumpId = context.getCurrentDump();
        MdShellClient shellClient = (MdShellClient)context.getShellClient();

        List<MdObjectDTO> destinationMdObjects;
        List<DatasetDTO> destinationDatasets = new Datasets<>();
        List<File> destinationCsvs = new ArrayList<>();
        List<String> objectsToImport = new ArrayList<>();

        //get a list of object names and uris to import
        if (StringUtils.hasText(cascadeFrom)) {
            // The cascade tree must be read from the source, so the source project is opened
            // first, on the source server. Datasets are included unless --datasets is given with a
            // false value alongside other flags.
            loginUsingClient(context, sourceServer);
            // The project is opened only after logging into the source server. The destination
            // login afterwards makes the openProjectCmd below target the destination again.
            openProjectCommand.openProjectCmd(sourceProjectId);
            Boolean datasetsParam = typesToImport.get("datasets");
            boolean includeDatasets = datasetsParam == null || datasetsParam.booleanValue() || typesToImport.isEmpty();
            objectsToImport = shellClient.getObjectsTree(context, cascadeFrom, includeDatasets);
            loginUsingClient(context, destinationServer);
        }

        //open the destination project
        openProjectCommand.openProjectCmd(destinationProjectId);
        // Reopens a destination dump after the possible cascade switch, so getMetadataDumpPath in
        // the next step refers to the destination.
        openDumpCommand.openDumpCmd(null, null);

        //load the destination project metadata objects and datasets
        destinationMdObjects = new MdObjectsDTO();
        // These destination objects are used only for the name check in processMdObjects. They are
        // not written back.
        if (importMdObjects)
            destinationMdObjects = shellClient.loadMdObjectsFromPath(context.getMetadataDumpPath().toFile(), typesToImport, objectsToImport);

        //dump the source project
        dumpSourceProject(sourceServer, sourceProjectId, force);

        // After dumpSourceProject the context describes the fresh source dump, so its title, dump
        // id and data folder are read here.
        String sourceProjectTitle = context.getProjectTitle();
        String sourceDumpId = context.getCurrentDump();
        File sourceDataDirectory = context.getDataDumpPath().toFile();

        //load the source project metadata objects and datasets
        List<DatasetDTO> sourceDatasets = new Datasets<>();
        if (importDatasets) {
            File sourceDatasetsPath = shellClient.getCurrentDatasetsPath(context);
            // The source dataset definitions are loaded from the source dump, limited by
            // objectsToImport.
            sourceDatasets = shellClient.loadDatasetsFromPath(sourceDatasetsPath, objectsToImport);
        }

        List<MdObjectDTO> sourceMdObjects = new MdObjectsDTO();
        if (importMdObjects) {
            // processMdObjects returns only the kept source objects, with origins set and optional
            // prefixes applied. That list then replaces destinationMdObjects and is what gets
            // saved.
            sourceMdObjects = shellClient.loadMdObjectsFromPath(context.getMetadataDumpPath().toFile(), typesToImport, objectsToImport);
            //merge the list of metadata objects to import with the list at destination
            destinationMdObjects = processMdObjects(prefix, sourceServer, sourceMdObjects, destinationMdObjects, shellClient);
        }

        //dump the data of datasets which will be imported
        openDestinationProjectDump(destinationServer, destinationProjectId, destinationDumpId);
        // Taken while the destination dump is open, because dumpSourceData below switches the
        // context back to the source before these paths are used.
        File destinationDatasetsPath = shellClient.getCurrentDatasetsPath(context);
        File destinationMetadataPath = context.getMetadataDumpPath().toFile();

        if (importDatasets) {
            // processDatasets keeps only source datasets: without a prefix it drops those whose
            // name already exists at the destination, and with a prefix it keeps them all.
            destinationDatasets = shellClient.loadDatasetsFromPath(destinationDatasetsPath, objectsToImport);
            //merge the list of datasets to import with the list at destination
            destinationDatasets = processDatasets(prefix, sourceServer, sourceProjectId, sourceDatasets, destinationDatasets);

            if (!skipData) {
                // Fills the source dump's data folder with data for the DWH datasets in the import
                // list, using the source login.
                dumpSourceData(sourceServer, sourceProjectId, sourceDumpId, destinationDatasets, force);

                // listFiles returns null if the folder does not exist, and the list then stays
                // empty. The files are listed before any prefix renaming, and the list is used
                // only for the summary count.
                File[] sourceDataDirectoryFiles = sourceDataDirectory.listFiles();
                if (sourceDataDirectoryFiles != null)
                    destinationCsvs = Arrays.asList(sourceDataDirectoryFiles);
            }
            //if a prefix is defined, add it to the names of datasets and files
            if (prefix != null) {
                // The data files of the source dump are renamed in place, so only the prefixed
                // files are copied to the destination. Example: prefix "a_" turns orders.csv into
                // a_orders.csv.
                addPrefixToCsvFiles(sourceDataDirectory, prefix, false);
                // Dataset names, foreign keys and geometry receive the same prefix as the CSV
                // files, so references between the renamed datasets still match.
                destinationDatasets = addPrefixToDatasets(destinationDatasets, prefix);
            }
            // Copies the whole source data folder, including any files it already held, into the
            // destination data folder, merging with existing files there.
            FileUtils.copyDirectory(sourceDataDirectory, destinationDataDirectory);

            shellClient.saveDatasetsToPath(destinationDatasets, destinationDatasetsPath);
        }

        // Writes to the destination metadata path captured earlier, not to the source path the
        // context may currently hold.
        if (importMdObjects)
            shellClient.saveMdObjectsToPath(destinationMdObjects, destinationMetadataPath);

        // dumpSourceData may have left the context on the source, so the destination dump is
        // reopened before the summary.
        openDestinationProjectDump(destinationServer, destinationProjectId, destinationDumpId);

        printImportServerMessage(sourceProjectId, sourceProjectTitle, sourceServer,
                destinationProjectId, destinationProjectTitle, destinationServer,
                destinationDatasets, destinationMdObjects, destinationCsvs);
    }

    /**
     * Looks up the user's role in the source project. VIEWER and DUMP_DATA roles skip the
     * integrity check and pass. Otherwise a DWH integrity check runs on the source, and
     * printValidationCheck decides the outcome with the force flag.
     */
    private boolean validationCheck(String sourceServer, String sourceProjectId, Map<String, Boolean> typesToImport,
                           boolean force) throws IOException {

        if (typesToImport.get("datasets") != null || !typesToImport.containsValue(true)) {
            ProjectClient sourceProjectClient = getSourceProjectClient(sourceServer);
            Role roleInProject = sourceProjectClient.getMembershipInProject(sourceProjectId).getRole();
            if (roleInProject.equals(Role.VIEWER) || roleInProject.equals(Role.DUMP_DATA))
                return true;

            // Built on the project client's REST client with the context's proxy settings. A
            // second client for the same server is passed to the check itself.
            DwhShellClient dwhShellClient = new DwhShellClient(sourceProjectClient.getCanRestClient(),
                    context.getProxyHost(), context.getProxyPort());

            CanRestClient sourceRestClient = getCanRestClient(sourceServer);
            // The result maps a violation type to a count. An empty map means no violations.
            Map<String, Integer> violationTypes = dwhShellClient.simpleProjectIntegrityCheck(sourceRestClient, sourceProjectId);

            return printValidationCheck(violationTypes, force);
        }

        return true;
    }

    private ProjectClient getSourceProjectClient(String sourceServer) {
        return new ProjectClient(getCanRestClient(sourceServer));
    }

    /**
     * Builds a client for another server without leaving the shell on it: the context is pointed
     * at that server only while the factory creates the client, then the saved settings are put
     * back.
     */
    private CanRestClient getCanRestClient(String sourceServer) {
        ShellAuthnClientFactory clientFactory = new ShellAuthnClientFactory(context);
        ShellContext backup = createContextCopy();
        // The factory reads its target from the context, so both the authentication server and the
        // connected server are set to the source first.
        context.setAuthnServer(sourceServer);
        context.setConnectedServer(sourceServer);

        CanRestClient client;
        // The new client uses the same kind of authentication as the current one: a generated
        // access token, a bearer token, or user credentials as the fallback.
        if (context.getCanRestClient() instanceof GeneratedTokenClient)
            client = clientFactory.getClient(ShellClientType.ACCESS_TOKEN);
        else if (context.getCanRestClient() instanceof  BearerTokenCanRestClient)
            client = clientFactory.getClient(ShellClientType.BEARER_TOKEN);
        else
            client = clientFactory.getClient(ShellClientType.USER_CREDENTIALS);

        restoreContext(backup);
        return client;
    }

    /**
     * Any entry in the map counts as a failure. The result is then the force flag, and the hints
     * are printed only when force is off.
     */
    private boolean printValidationCheck(Map<String, Integer> violationTypes, boolean force){
        if (violationTypes.size() > 0){
            logger.error("FAIL\n");
            logger.error("There are DWH model/data integrity violations in the source project:");

            logger.error(violationTypes.toString() + "\n");
            if (!force) {
                logger.error("For a verbose output, open the source project and use validate command.");
                logger.error("If you want to proceed with the import anyway, use the --force argument.\n");
            }

            return force;
        }
        logger.error("OK\n");
        return true;
    }

    private void printImportServerMessage(String sourceProjectId, String sourceProjectTitle, String sourceServer,
                           String destinationProjectId, String destinationProjectTitle, String destinationServer,
                           List<DatasetDTO> destinationDatasets, List<MdObjectDTO> destinationMdObjects, List<File> destinationCsvs) {

        logger.error("\nImport finished!");
        logger.error("Source project: {} ({})", sourceProjectId, sourceProjectTitle);
        logger.error("Source server: {}", sourceServer);
        logger.error("Destination project: {} ({})", destinationProjectId, destinationProjectTitle);
        logger.error("Destination server: {}", destinationServer);
        logger.error("Imported datasets: {}", destinationDatasets.size());
        logger.error("Imported metadata objects: {}", destinationMdObjects.size());
        logger.error("Imported CSV files: {}", destinationCsvs.size());
        logger.error("\nTo view detailed imported content, use status command.");
        logger.error("Now you can make changes, or import another project.");
        // Hints are tied to what was imported: addMetadata when there is any metadata or dataset,
        // and pushProject only when there are datasets.
        if (destinationDatasets.size() > 0 || destinationMdObjects.size() > 0)
            logger.error("When you're done, use addMetadata command to add the metadata to the project.");

        if (destinationDatasets.size() > 0)
            logger.error("To push the data to the project, use pushProject command.");
        logger.error("");
    }

    private void printImportDumpMessage(String sourceDumpId, String sourceProjectId, String sourceProjectTitle,
                                       String destinationDumpId, String destinationProjectId, String destinationProjectTitle,
                                       int importedObjects, int importedCsvs) {

        logger.error("\nImport finished!");
        logger.error("Source project: {} ({})", sourceProjectId, sourceProjectTitle);
        logger.error("Source dump: {}", sourceDumpId);
        logger.error("Destination project: {} ({})", destinationProjectId, destinationProjectTitle);
        logger.error("Destination dump: {}", destinationDumpId);
        logger.error("Imported metadata objects: {}", importedObjects);
        logger.error("Imported CSV files: {}", importedCsvs);
        logger.error("\nTo view detailed imported content, use status command.");
        logger.error("When you're done, use addMetadata command to add the metadata to the project.");
        logger.error("To push the data to the project, use pushProject command.");

        logger.error("");
    }

    /**
     * Without an empty map, returns true if any of the ten non-dataset object flags checked here
     * is set; "datasets" and "shares" are not among them. It relies on the map holding every
     * checked key whenever it is non-empty, as importCmd builds it, because a missing key would
     * fail on unboxing.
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
                typesToImport.get("projectSettings") ||
                typesToImport.get("views");
    }

    private boolean shouldImportDatasets(Map<String, Boolean> typesToImport) {
        // An empty map means all types, which includes datasets.
        return typesToImport.isEmpty() || typesToImport.get("datasets");
    }

    private String getAbsoluteDatasetURI(String server, String projectId, String datasetName) {
        MdDatasetClient datasetClient = context.getDatasetClient();
        return datasetClient.getAbsoluteDatasetURI(server, projectId, datasetName);
    }

    /**
     * The relative URI comes from the dataset client for the project, plural type and name, and
     * the server string is put in front of it by plain concatenation.
     */
    private String getAbsoluteObjectURI(String server, String projectId, MdObjectDTO mdObject) {
        String mdObjectType = mdObject.getType().toStringPlural();
        String mdObjectName = mdObject.getName();
        MdDatasetClient datasetClient = context.getDatasetClient();
        String relativeURI = datasetClient.objectNameToUri(projectId, mdObjectType, mdObjectName).toString();

        return server + relativeURI;
    }

    /**
     * Leaves the context logged into the source server with a new dump of the source project open.
     * importProject then reads that dump's id and paths from the context.
     */
    private void dumpSourceProject(String sourceServer, String sourceProjectId, boolean force) throws Exception {
        loginUsingClient(context, sourceServer);
        openProjectCommand.openProjectCmd(sourceProjectId);
        dumpProjectCommand.dumpProject(null, true, false, false, false, force);
    }

    private void dumpSourceData(String sourceServer, String sourceProjectId, String sourceDumpId,
                                List<DatasetDTO> destinationDatasets, boolean force) throws Exception {
        loginUsingClient(context, sourceServer);
        openProjectCommand.openProjectCmd(sourceProjectId);
        // Opens the source dump by the id captured in importProject, so the data is dumped next to
        // that dump's metadata.
        openDumpCommand.openDumpCmd(sourceDumpId, context.getDumpDirectory());

        Datasets<DatasetDTO> dwhDatasets = new Datasets<>();

        // Only datasets whose ref type is exactly "dwh" have their data dumped. Other datasets are
        // still imported, but without data.
        for (DatasetDTO dataset:destinationDatasets) {
            if (dataset.getRef().getType().equals("dwh"))
                dwhDatasets.add(dataset);
        }

        DwhShellClient dwhShellClient = new DwhShellClient(context.getCanRestClient(),
                        context.getProxyHost(), context.getProxyPort());

        dwhShellClient.dumpData(context, dwhDatasets, force);
    }

    /**
     * Logs into the destination server and reopens the destination project and dump by the ids
     * captured before the switches, so the metadata, data and dataset paths point at the
     * destination again.
     */
    private void openDestinationProjectDump(String destinationServer, String destinationProjectId, String destinationDumpId) throws Exception{
        loginUsingClient(context, destinationServer);
        openProjectCommand.openProjectCmd(destinationProjectId);
        openDumpCommand.openDumpCmd(destinationDumpId, context.getDumpDirectory());
    }

    /**
     * Every login goes to the given server, with the token or credentials the context holds.
     */
    private void loginUsingClient(ShellContext context, String server) throws Exception {

        // An access token takes precedence over a bearer token, and credentials are used only when
        // neither is set. Proxy settings are passed only in the credentials branch.
        if (context.getAccessToken() != null)
            loginCommand.loginCmd(null, null, server,
                    null, null, context.getDumpDirectory(), null, context.getAccessToken(), null, null);
        else if (context.getBearerToken() != null)
            loginCommand.loginCmd(null, null, server,
                    null, null, context.getDumpDirectory(), context.getBearerToken(), null, null, null);
        else
            loginCommand.loginCmd(context.getUserEmail(), context.getUserPassword(), server,
                    context.getProxyHost(), context.getProxyPort(), context.getDumpDirectory(),
                    null, null, null, null);
    }

    /**
     * Builds the list of source objects to write into the destination. With a prefix, every object
     * is kept, its links are rewritten by PrefixLinkReplacer and its name is prefixed. Without a
     * prefix, objects whose name already exists at the destination are dropped. Example: with
     * prefix "a_", "sales" becomes "a_sales"; without a prefix, "sales" is skipped if the
     * destination has "sales".
     */
    private List<MdObjectDTO> processMdObjects(
            String prefix, String sourceServer, List<MdObjectDTO> sourceMdObjects,
            List<MdObjectDTO> destinationMdObjects, MdShellClient shellClient) throws IOException {

        MdObjectsDTO mdObjectsToImport = new MdObjectsDTO();
        for (MdObjectDTO mdObject : sourceMdObjects) {
            // At this point the current project is the source, so the origin points to the object
            // on the source server, by its source name (before any prefix).
            mdObject.setOrigin(getAbsoluteObjectURI(sourceServer, context.getCurrentProject(), mdObject));
            // The origin is set before renaming, so it keeps the source name.
            if (prefix != null) {
                PrefixLinkReplacer prefixLinkReplacer = new PrefixLinkReplacer(prefix, mdObject.getName());
                mdObject = shellClient.replaceURILinks(mdObject, prefixLinkReplacer);
                mdObject.setName(prefix + mdObject.getName());
            } else
                if (containsName(destinationMdObjects, mdObject.getName()))
                    continue;

            mdObjectsToImport.add(mdObject);
        }
        return mdObjectsToImport;
    }

    /**
     * Exact, case-sensitive match on names.
     */
    private boolean containsName(final List<MdObjectDTO> list, final String name) {
        return list.stream().anyMatch(o -> o.getName().equals(name));
    }

    /**
     * Returns only source datasets, each marked with type DATASET and given an origin from the
     * source server and project when it has none. Without a prefix, a name clash with the
     * destination drops the source dataset and only logs a warning when the two origins differ.
     * With a prefix, nothing is dropped.
     */
    private List<DatasetDTO> processDatasets(
            String prefix, String sourceServer, String sourceProjectId,
            List<DatasetDTO> sourceDatasets, List<DatasetDTO> destinationDatasets) {

        Datasets<DatasetDTO> datasetsToImport = new Datasets<>();
        for (DatasetDTO sourceDataset : sourceDatasets) {
            sourceDataset.setType(MdObjectTypeEnum.DATASET);
            if (prefix == null) {
                DatasetDTO destinationDataset = null;
                // The loop does not stop early, so with duplicate destination names the last match
                // is the one compared.
                for (DatasetDTO dataset : destinationDatasets) {
                    if (dataset.getName().equals(sourceDataset.getName())) {
                        destinationDataset = dataset;
                    }
                }
                if (destinationDataset != null) {
                    // A source dataset without an origin is never warned about, and it is still
                    // skipped.
                    if (sourceDataset.getOrigin() != null && !sourceDataset.getOrigin().equals(destinationDataset.getOrigin()))
                        logger.error("Warning: source dataset={} and destination dataset={} have the same name, but different origin.",
                                sourceDataset.getName(), destinationDataset.getName());
                    continue;
                }
                if (sourceDataset.getOrigin() == null)
                    sourceDataset.setOrigin(getAbsoluteDatasetURI(sourceServer, sourceProjectId, sourceDataset.getName()));
                datasetsToImport.add(sourceDataset);
            } else {
                if (sourceDataset.getOrigin() == null)
                    sourceDataset.setOrigin(getAbsoluteDatasetURI(sourceServer, sourceProjectId, sourceDataset.getName()));
                datasetsToImport.add(sourceDataset);
            }
        }
        return datasetsToImport;
    }

    /**
     * Walks only the top level of the folder, and every entry, including any subfolder, gets the
     * prefix in the same parent folder. Example: with prefix "a_", data/orders.csv becomes
     * data/a_orders.csv. A missing folder does nothing, and a failed copy or rename throws
     * FileSystemException.
     */
    private void addPrefixToCsvFiles(File dataDumpDirectory, String prefix, boolean makeCopies) throws IOException {
        File[] files = dataDumpDirectory.listFiles();
        if (files != null)
            for (File csvFile : files ) {
                String basePath = FilenameUtils.getFullPath(csvFile.getPath());

                String newFilename = prefix + FilenameUtils.getName(csvFile.toString());
                if (makeCopies) {
                    File newFile = new File(basePath + newFilename);
                    FileUtils.copyFile(csvFile, newFile);

                    if (!newFile.exists())
                        throw new FileSystemException("Failed to copy CSV file " + csvFile.getPath());
                }
                else {
                    if (!csvFile.renameTo(new File(basePath + newFilename)))
                        throw new FileSystemException("Failed to rename CSV file " + csvFile.getPath());
                }
            }
    }

    /**
     * Changes the datasets in place and returns the same list. Only DWH refs also get their
     * foreign keys and geometry prefixed. Example: with prefix "a_", dataset "orders" with foreign
     * key "customers" becomes "a_orders" with foreign key "a_customers".
     */
    private List<DatasetDTO> addPrefixToDatasets(List<DatasetDTO> datasets, String prefix) {
        for (DatasetDTO dataset : datasets) {
            dataset.setName(prefix + dataset.getName());
            if (dataset.getRef() instanceof DatasetDwhTypeDTO) {
                prefixForeignKeys(dataset, prefix);

                String geometry = ((DatasetDwhTypeDTO) dataset.getRef()).getGeometry();
                if (geometry != null)
                    ((DatasetDwhTypeDTO) dataset.getRef()).setGeometry(prefix + geometry);
            }
        }

        return datasets;
    }

    /**
     * Casts the ref without checking, so it must only be called for datasets whose ref is a
     * DatasetDwhTypeDTO, as addPrefixToDatasets ensures. Only foreign-key properties are changed.
     */
    public void prefixForeignKeys(DatasetDTO datasetDTO, String prefix){

        List<DwhAbstractProperty> datasetProperties = ((DatasetDwhTypeDTO)datasetDTO.getRef()).getProperties();

        for (DwhAbstractProperty property : datasetProperties) {
            if (property instanceof DwhForeignKeyDTO) {
                String foreignKey = ((DwhForeignKeyDTO) property).getForeignKey();
                ((DwhForeignKeyDTO) property).setForeignKey(prefix + foreignKey);
            }
        }
    }

    /**
     * Copies only these twelve settings into a separate ShellContext; restoreContext writes back
     * the same twelve.
     */
    private ShellContext createContextCopy(){
        ShellContext backup = new ShellContext();
        backup.setUserEmail(context.getUserEmail());
        backup.setUserPassword(context.getUserPassword());
        backup.setConnectedServer(context.getConnectedServer());
        backup.setProxyHost(context.getProxyHost());
        backup.setProxyPort(context.getProxyPort());
        backup.setDumpDirectory(context.getDumpDirectory());
        backup.setCurrentDump(context.getCurrentDump());
        backup.setCurrentProject(context.getCurrentProject());
        backup.setProjectTitle(context.getProjectTitle());
        backup.setExitOnError(context.isExitOnError());
        backup.setIncompatibleVersion(context.isIncompatibleVersion());
        backup.setCanRestClient(context.getCanRestClient());
        return backup;
    }

    /**
     * The counterpart of createContextCopy. It is used after a failed import and after building a
     * client for another server.
     */
    private void restoreContext(ShellContext backup){
        context.setUserEmail(backup.getUserEmail());
        context.setUserPassword(backup.getUserPassword());
        context.setConnectedServer(backup.getConnectedServer());
        context.setDumpDirectory(backup.getDumpDirectory());
        context.setProxyHost(backup.getProxyHost());
        context.setProxyPort(backup.getProxyPort());
        context.setCurrentDump(backup.getCurrentDump());
        context.setCurrentProject(backup.getCurrentProject());
        context.setProjectTitle(backup.getProjectTitle());
        context.setExitOnError(backup.isExitOnError());
        context.setIncompatibleVersion(backup.isIncompatibleVersion());
        context.setCanRestClient(backup.getCanRestClient());
    }
}
