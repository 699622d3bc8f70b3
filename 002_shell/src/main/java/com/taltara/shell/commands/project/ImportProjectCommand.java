/*
 * Implements the shell's importProject command, which copies metadata objects, datasets and,
 * optionally, their CSV data from a source project into the local dump of the open destination
 * project, or hands the whole import to a server job. The command first turns its flags into a map
 * of type names to booleans. It then either copies files from an earlier local dump of the source
 * (importDump), or dumps the source from the server into a temp folder and merges it
 * (importProject). Every step works through one shared ShellContext: helper commands switch its
 * dump directory and current project back and forth between source and destination, so the order
 * of open and dump calls matters. If anything throws, the context captured at the start is written
 * back before the error is handled.
 */
package com.taltara.shell.commands.project;

import com.taltara.common.util.UriTool;
import com.taltara.service.md.client.MdDatasetClient;
import com.taltara.service.md.client.MdObjectClient;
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
import com.taltara.service.md.rest.dto.dataset.DwhGeometryDTO;
import com.taltara.service.md.util.UriUtils;
import com.taltara.service.project.client.ProjectClient;
import com.taltara.service.project.rest.dto.Role;
import com.taltara.shell.DumpUtils;
import com.taltara.shell.client.DwhShellClient;
import com.taltara.shell.client.JobShellClient;
import com.taltara.shell.client.MdShellClient;
import com.taltara.shell.client.PrefixNameLinkReplacer;
import com.taltara.shell.client.PrefixPropertyIdentifierReplacer;
import com.taltara.shell.client.ReferenceReplaceUtils;
import com.taltara.shell.commands.connected.OpenProjectCommand;
import com.taltara.shell.config.BannerProvider;
import com.taltara.shell.config.ShellContext;
import com.taltara.shell.dto.DumpMetadataDTO;
import com.taltara.shell.exception.DumpFileWriteException;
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
import java.util.stream.Collectors;

import org.apache.commons.io.FileUtils;
import org.apache.commons.io.FilenameUtils;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.slf4j.MDC;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.shell.core.CommandMarker;
import org.springframework.shell.core.annotation.CliAvailabilityIndicator;
import org.springframework.shell.core.annotation.CliCommand;
import org.springframework.shell.core.annotation.CliOption;
import org.springframework.shell.support.util.OsUtils;
import org.springframework.stereotype.Component;
import org.springframework.util.CollectionUtils;
import org.springframework.util.StringUtils;

/**
 * Holds its own instances of the dump, open-project and open-dump commands, all built on the
 * injected context, plus two directory paths that are set at the start of each run.
 */
@Component
public class ImportProjectCommand implements CommandMarker {

    /**
     * All user-facing progress and summary messages go out at error level through this logger, not
     * only failures.
     */
    final static Logger logger = LoggerFactory.getLogger(ImportProjectCommand.class);

    private final ShellContext context;
    private final DumpProjectCommand dumpProjectCommand;
    private final OpenProjectCommand openProjectCommand;
    private final OpenDumpCommand openDumpCommand;
    /**
     * Per-run paths: tempDirectory is <dump dir>/temp, where the source project is dumped, and
     * workDirectory is the dump directory in force when the command started, where the destination
     * lives. Both are set in importProjectCmd before any helper that reads them runs.
     */
    private String tempDirectory;
    private String workDirectory;

    /**
     * The helper commands are created here rather than injected, and each shares this context. Any
     * project or dump directory they open is therefore visible to this command right after the
     * call.
     */
    @Autowired
    public ImportProjectCommand(ShellContext context) {
        this.context = context;
        this.dumpProjectCommand = new DumpProjectCommand(context);
        this.openProjectCommand = new OpenProjectCommand(context);
        this.openDumpCommand = new OpenDumpCommand(context);
    }

    /**
     * The command is offered only once a server is connected, a user email is known and a project
     * is open, because the import writes into the current project's dump.
     */
    @CliAvailabilityIndicator( {"importProject"} )
    public boolean isCommandAvailable() {
        return context.getConnectedServer() != null &&
               context.getUserEmail() != null &&
               context.getCurrentProject() != null;
    }

    /**
     * Entry point: fills the type map, checks the options, then runs one of three paths: a
     * server-side job, a local-dump import or an import from the server.
     */
    @CliCommand(value = "importProject", help = "Import specific parts of a project to another project.")
    public void importProjectCmd(
            @CliOption(key = "project", help = "Project ID of the project from which files will be imported.") final String project,
            @CliOption(key = "dump", specifiedDefaultValue = "true", unspecifiedDefaultValue = "false", help = "Imports project from local dump.") final boolean dump,
            @CliOption(key = "serverSide", specifiedDefaultValue = "true", unspecifiedDefaultValue = "false", help = "Performs import of specified project on server.") final boolean serverSide,
            @CliOption(key = "attributeStyles", specifiedDefaultValue = "true", unspecifiedDefaultValue = "false", help = "Import attribute styles of the specified project.") final boolean attributeStyles,
            @CliOption(key = "dashboards", specifiedDefaultValue = "true", unspecifiedDefaultValue = "false", help = "Import dashboards of the specified project.") final boolean dashboards,
            @CliOption(key = "dataPermissions", specifiedDefaultValue = "true", unspecifiedDefaultValue = "false", help = "Import dataPermissions of the specified project.") final boolean dataPermissions,
            @CliOption(key = "datasets", specifiedDefaultValue = "true", unspecifiedDefaultValue = "false", help = "Import datasets of the specified project.") final boolean datasets,
            @CliOption(key = "exports", specifiedDefaultValue = "true", unspecifiedDefaultValue = "false", help = "Import exports of the specified project.") final boolean exports,
            @CliOption(key = "indicators", specifiedDefaultValue = "true", unspecifiedDefaultValue = "false", help = "Import indicators of the specified project.") final boolean indicators,
            @CliOption(key = "indicatorDrills", specifiedDefaultValue = "true", unspecifiedDefaultValue = "false", help = "Import indicator drills of the specified project.") final boolean indicatorDrills,
            @CliOption(key = "maps", specifiedDefaultValue = "true", unspecifiedDefaultValue = "false", help = "Import maps of the specified project.") final boolean maps,
            @CliOption(key = "markers", specifiedDefaultValue = "true", unspecifiedDefaultValue = "false", help = "Import markers of the specified project.") final boolean markers,
            @CliOption(key = "markerSelectors", specifiedDefaultValue = "true", unspecifiedDefaultValue = "false", help = "Import marker selectors of the specified project.") final boolean markerSelectors,
            @CliOption(key = "metrics", specifiedDefaultValue = "true", unspecifiedDefaultValue = "false", help = "Import metrics of the specified project.") final boolean metrics,
            @CliOption(key = "projectSettings", specifiedDefaultValue = "true", unspecifiedDefaultValue = "false", help = "Import specified project's settings.") final boolean projectSettings,
            @CliOption(key = "views", specifiedDefaultValue = "true", unspecifiedDefaultValue = "false", help = "Import views of the specified project.") final boolean views,
            @CliOption(key = "prefix", help = "Prefix which will be added to the name of all imported objects.") final String prefix,
            @CliOption(key = "force", specifiedDefaultValue = "true", unspecifiedDefaultValue = "false", help = "Force import when there are DWH model/data violations in source project, or the source project is not empty.") final boolean force,
            @CliOption(key = "skipData", specifiedDefaultValue = "true", unspecifiedDefaultValue = "false", help = "Skip DWH data import.") final boolean skipData,
            @CliOption(key = "cascadeFrom", help = "Cascade import object and all objects it references.") final String cascadeFrom
    ) throws Exception {
        // Taken before any change, so that the catch block can put back the dump directory and
        // current project that the import switches around.
        ShellContext backup = createContextCopy();

        // Both paths come from the dump directory at call time. Later calls change the context's
        // dump directory, so these copies are how the original is recovered. Example: dump dir
        // /work gives tempDirectory /work/temp and workDirectory /work.
        this.tempDirectory = Paths.get(context.getDumpDirectory(), "temp").toString();
        this.workDirectory = context.getDumpDirectory();

        try {
            // Tags the log lines of this run with a fresh request id through the logging MDC.
            MDC.put("requestId", UriTool.randomId());

            // The keys are the plural type names, which importDump looks up with toStringPlural();
            // LinkedHashMap keeps them in this insertion order.
            Map<String, Boolean> importArguments = new LinkedHashMap<>();
            importArguments.put("attributeStyles", attributeStyles);
            importArguments.put("dashboards", dashboards);
            importArguments.put("dataPermissions", dataPermissions);
            importArguments.put("datasets", datasets);
            importArguments.put("exports", exports);
            importArguments.put("indicators", indicators);
            importArguments.put("indicatorDrills", indicatorDrills);
            importArguments.put("maps", maps);
            importArguments.put("markers", markers);
            importArguments.put("markerSelectors", markerSelectors);
            importArguments.put("metrics", metrics);
            importArguments.put("projectSettings", projectSettings);
            importArguments.put("views", views);

            // Giving no type flag at all means import everything: when every value is false, all
            // thirteen keys are set to true.
            if (!importArguments.containsValue(true)) {
                importArguments.put("attributeStyles", true);
                importArguments.put("dashboards", true);
                importArguments.put("dataPermissions", true);
                importArguments.put("datasets", true);
                importArguments.put("exports", true);
                importArguments.put("indicators", true);
                importArguments.put("indicatorDrills", true);
                importArguments.put("maps", true);
                importArguments.put("markers", true);
                importArguments.put("markerSelectors", true);
                importArguments.put("metrics", true);
                importArguments.put("projectSettings", true);
                importArguments.put("views", true);
            }

            // A missing --project, or --serverSide combined with --dump, stops here after the
            // messages are logged; the context has not been changed yet.
            if (!checkImportParameters(project, dump, serverSide)) {
                return;
            }

            // Only projectSettings is dropped, not the whole import, when the destination already
            // has project settings on the server or in its dump and --force is absent. The check
            // runs even for server-side imports and may open the destination dump as a side
            // effect.
            if(importArguments.get("projectSettings") && checkProjectSettingsPresentInProject() && !force) {
                logger.error("Project settings found in current project, not importing projectSettings. Use --force to override." + OsUtils.LINE_SEPARATOR);
                importArguments.put("projectSettings", false);
            }

            // An all-false map is possible here only when projectSettings was the sole requested
            // type and was just dropped above.
            if (!importArguments.containsValue(true)) {
                logger.error("Skipping import project - nothing to import\n");
                return;
            }

            // A server-side import passes the map and options to a job and returns without
            // touching local dumps, so the dump-time update below is skipped.
            if (serverSide) {
                JobShellClient jobShellClient = new JobShellClient();
                jobShellClient.importProjectServerSide(context, project, importArguments, prefix, force, skipData, cascadeFrom);
                return;
            }

            if (dump) {
                importDump(project, importArguments, prefix, force, skipData);
            }
            else {
                importProject(project, importArguments, prefix, force, skipData, cascadeFrom);
            }

            // After a local import, the dump time in the open dump's metadata file is refreshed.
            if (context.isOpenDump()) {
                context.getShellClient().updateDumpTimeInMetadataDumpFile(context);
            }

        } catch (Exception ex) {
            // Restoring first means the handler gets the context as it was before the command, not
            // one left pointing at the source project or the temp directory.
            restoreContext(backup);
            ShellExceptionHandler.handle(ex, context);
        }
    }

    /**
     * Copies a source project's earlier local dump from <dump dir>/<source id> into the
     * destination dump file by file; the source is read only from disk. A prefix changes only each
     * object's name here, while references inside the objects are left as written.
     */
    protected void importDump(String sourceProjectId, Map<String, Boolean> typesToImport, String prefix, boolean force, boolean skipData) throws Exception {
        MdShellClient shellClient = (MdShellClient) context.getShellClient();
        // Stops unless the destination has no metadata objects or force is set.
        boolean shouldProceed = checkEmptyProject(context.getCurrentProject(), shellClient, force);
        if(!shouldProceed) {
            return;
        }

        logger.error("Importing local dump of project {}...\n", sourceProjectId);
        File sourceProjectDirectory = Paths.get(context.getDumpDirectory(), sourceProjectId).toFile();
        // The source directory must exist and be readable, otherwise a FileNotFoundException
        // reaches the catch in importProjectCmd. When it is present, the destination dump is
        // created if there is neither an open dump nor a dump metadata file, and opened otherwise,
        // so getMetadataDumpPath points at the destination below.
        if(sourceProjectDirectory.exists() && sourceProjectDirectory.canRead()) {
            if (!context.isOpenDump() && !context.hasDumpMetadataFile()) {
                dumpProjectCommand.dumpProject(true, false, false, false, force);
            }
            else {
                openDumpCommand.openDumpCmd();
            }
        } else {
            throw new FileNotFoundException("Source project directory=" + sourceProjectDirectory + " not found.");
        }

        File sourceMetadataDumpDirectory = Paths.get(context.getDumpDirectory(), sourceProjectId, "metadata").toFile();
        // All metadata files under the source's metadata folder are listed and then narrowed by
        // DumpUtils; each one is loaded and unwrapped into a plain MdObjectDTO.
        List<File> metadataFiles = DumpUtils.findAllMetadataInDump(sourceMetadataDumpDirectory);
        List<File> wrappedMetadataFiles = DumpUtils.filterUnwrappedMetadataFiles(metadataFiles);
        int importedObjects = 0;
        for (File file : wrappedMetadataFiles) {
            MdObjectDumpDTO object = DumpUtils.loadFileAsMdObjectDump(file);
            MdObjectDTO unwrappedObject = DumpUtils.unwrapMdObject(object);
            // The plural type name selects the flag; for example, a dashboard object reads
            // typesToImport.get("dashboards").
            if (typesToImport.get(unwrappedObject.getType().toStringPlural())) {
                String objectName = unwrappedObject.getName();
                // With prefix "p_", an object named "sales" is written as "p_sales", both as its
                // name and in its file name, because createUnwrappedObjectFile reads the name
                // after it has been set.
                if (prefix != null) {
                    objectName = prefix + objectName;
                    unwrappedObject.setName(objectName);
                }
                File unwrappedObjectFile = createUnwrappedObjectFile(unwrappedObject);
                DumpUtils.saveObjectToJson(unwrappedObject, unwrappedObjectFile.getAbsolutePath());
                logger.error("Imported object " + file.getName());
                importedObjects++;
            }
        }
        logger.error("");
        int importedCsvs = 0;
        // CSV files are copied only when data is not skipped and datasets were requested;
        // otherwise the count stays 0.
        if (!skipData) {
            File sourceDataDumpDirectory = Paths.get(context.getDumpDirectory(), sourceProjectId, "data").toFile();
            List<File> csvFiles = DumpUtils.findAllDataInDump(sourceDataDumpDirectory);

            // only import data if datasets are checked
            if (typesToImport.get("datasets")) {
                for (File file : csvFiles) {
                    // Files keep their source names in the destination data folder, so no prefix
                    // is applied to CSVs here, and FileUtils.copyFile overwrites a file of the
                    // same name.
                    File newCsvFile = Paths.get(context.getDataDumpPath().toString(), file.getName()).toFile();
                    FileUtils.copyFile(file, newCsvFile);
                    importedCsvs++;
                    logger.error("Imported csv file " + file.getName());
                }
                logger.error("");
            }
        }

        // The source title shown in the summary comes from the source dump's dumpMetadata.json,
        // not from the server.
        File dumpMetadataFile = Paths.get(context.getDumpDirectory(), sourceProjectId, "dumpMetadata.json").toFile();
        DumpMetadataDTO dumpMetadata = DumpUtils.loadFileAsClass(dumpMetadataFile, DumpMetadataDTO.class);
        printImportDumpMessage(sourceProjectId, dumpMetadata.getProjectTitle(), context.getCurrentProject(), context.getProjectTitle(), importedObjects, importedCsvs);
    }

    /**
     * Only the option combination is checked: a project id is required, and --serverSide excludes
     * --dump. The messages list the valid combinations.
     */
    protected boolean checkImportParameters(String project, boolean dump, boolean serverSide) {
        if(project == null) {
            logger.error(BannerProvider.ANSI_MAGENTA + "Option --project has to be specified.");
            logger.error("Use --project option to import a project from a server.");
            logger.error("Use --project with --serverSide option to perform import of a project on a server.");
            logger.error("Use --project with --dump option to import dump of a specified project locally." + BannerProvider.ANSI_RESET);
            return false;
        }

        if(serverSide && dump) {
            logger.error(BannerProvider.ANSI_MAGENTA + "You cannot use --serverSide with --dump option." + BannerProvider.ANSI_RESET);
            return false;
        }

        return true;
    }

    /**
     * Returns true when the current project has projectSettings on the server or in its local
     * dump. If no dump is open but a dump metadata file exists, the dump is opened first so its
     * metadata path can be searched. With neither, only the server answer counts.
     */
    private boolean checkProjectSettingsPresentInProject() throws Exception {
        MdObjectClient mdObjectClient = new MdObjectClient(context.getCanRestClient());
        MdObjectsDTO mdObjects = mdObjectClient.getMdObjects(context.getCurrentProject(), "projectSettings");
        // A null server answer and an empty one both count as absent.
        boolean serverProjectSettingPresent = (mdObjects != null && !mdObjects.isEmpty());

        if (!context.isOpenDump()) {
            if (!context.hasDumpMetadataFile()) {
                return serverProjectSettingPresent;
            }
            else {
                this.openDumpCommand.openDumpCmd();
            }
        }

        File metadataDumpDirectory = context.getMetadataDumpPath().toFile();
        List<File> projectSettingsFiles = DumpUtils.findAllMetadataOfTypeInDump(metadataDumpDirectory, "projectSettings");
        boolean dumpProjectSettingsPresent = !projectSettingsFiles.isEmpty();

        return serverProjectSettingPresent || dumpProjectSettingsPresent;
    }

    /**
     * Returns true for an empty destination. For a non-empty one it logs FAIL and returns the
     * force flag, printing guidance only when force is off. Example: 5 existing objects with force
     * false returns false, so importDump stops.
     */
    protected boolean checkEmptyProject(String projectId, MdShellClient shellClient, boolean force) {
        logger.error("Checking if the project " + projectId + " is empty... ");

        MdObjectsList objectsList = shellClient.getObjectsList(context);
        if (!objectsList.isEmpty()) {
            logger.error("FAIL\n");

            if (!force) {
                logger.error("The project already contains " + objectsList.size() + " metadata objects.");
                logger.error("To avoid conflicts, the destination project should be empty. To do that, use truncateProject command.");
                logger.error("If you want to proceed with the import anyway, use the --force argument.\n");
            }
            return force;
        }

        logger.error("OK\n");
        return true;
    }

    /**
     * Creates .json File of the object in the current dump. File path is METADATA_DUMP_PATH/<object's type>/<object's name.json>
     */
    protected File createUnwrappedObjectFile(MdObjectDTO unwrappedObject) {
        return Paths.get(context.getMetadataDumpPath().toString(), unwrappedObject.getType().toStringPlural(), DumpUtils.appendExtension(unwrappedObject.getName(), ".json")).toFile();
    }

    /**
     * Dumps the source project into the temp folder, merges its selected objects and datasets into
     * lists for the destination, then writes them and the source CSVs into the destination dump.
     * The context switches from destination to source in dumpSourceProject, back to destination,
     * to source again for data in dumpSourceData, and finally to destination. Values read from the
     * context are therefore captured between these switches.
     */
    protected void importProject(String sourceProjectId, Map<String, Boolean> typesToImport, String prefix, boolean force, boolean skipData, String cascadeFrom) throws Exception {
        // Integrity violations in the source stop the import unless force is set.
        if(!validationCheck(sourceProjectId, typesToImport, force)) {
            return;
        }

        logger.error("Importing project {}...\n", sourceProjectId);

        // The destination dump must be present before the source is touched, since its metadata is
        // read below.
        if (!context.isOpenDump() && !context.hasDumpMetadataFile()) {
            dumpProjectCommand.dumpProject(true, false, false, false, force);
        } else {
            openDumpCommand.openDumpCmd();
        }

        boolean importDatasets = shouldImportDatasets(typesToImport);
        boolean importMdObjects = shouldImportMdObjects(typesToImport);

        // Captured now, because the context will later point at the source project and the temp
        // directory.
        File destinationDataDirectory = context.getDataDumpPath().toFile();
        String destinationProjectId = context.getCurrentProject();
        String destinationProjectTitle = context.getProjectTitle();

        MdShellClient shellClient = (MdShellClient) context.getShellClient();

        List<String> objectsToImport = new ArrayList<>();
        // With cascadeFrom, the source project is opened briefly to collect the names of that
        // object and everything it references, and the destination is reopened before its dump is
        // read. Without cascadeFrom, the list stays empty.
        if(StringUtils.hasText(cascadeFrom)) {
            openProjectCommand.openProjectCmd(sourceProjectId);

            // import datasets, if datasets import parameter is true/empty or all parameters set to false/empty
            Boolean datasetsParam = typesToImport.get("datasets");
            // includeDatasets is true when the datasets flag is absent, true, or the map is empty;
            // for example, datasets=false with dashboards=true gives false.
            boolean includeDatasets = datasetsParam == null || datasetsParam || typesToImport.isEmpty();
            objectsToImport = shellClient.getObjectsTree(context, cascadeFrom, includeDatasets);

            openProjectCommand.openProjectCmd(destinationProjectId);
        }

        // Starts as an empty list, so the summary still has a size when no metadata objects are
        // imported.
        List<MdObjectDTO> destinationMdObjects = new MdObjectsDTO();
        if (importMdObjects) {
            // Load current dump md objects (current = destination project, opened before import command)
            destinationMdObjects = DumpUtils.loadMdObjectsFromPath(context.getMetadataDumpPath().toFile(), typesToImport, objectsToImport);
        }

        // Load source project objects to import
        dumpSourceProject(sourceProjectId, force);

        // Read after dumpSourceProject, so these are the source's title and its data folder under
        // the temp directory.
        String sourceProjectTitle = context.getProjectTitle();
        File sourceDataDirectory = context.getDataDumpPath().toFile();

        List<DatasetDTO> sourceDatasets = new Datasets();
        // Source datasets are loaded from the source dump and limited to the cascade names when
        // cascadeFrom was used.
        if (importDatasets) {
            File sourceDatasetsPath = shellClient.getCurrentDatasetsPath(context);
            sourceDatasets = shellClient.loadDatasetsFromPath(sourceDatasetsPath, objectsToImport);
        }

        // processMdObjects returns only the objects to write, so from here on destinationMdObjects
        // holds the imported objects, which is what the summary counts. The context still points
        // at the source, so their origin URIs are built with the source project id.
        if (importMdObjects) {
            List<MdObjectDTO> sourceMdObjects = DumpUtils.loadMdObjectsFromPath(context.getMetadataDumpPath().toFile(), typesToImport, objectsToImport);
            destinationMdObjects = processMdObjects(prefix, sourceMdObjects, destinationMdObjects);
        }

        // set dump directory back and open destination project from dump
        openDestinationProjectDump(destinationProjectId);

        // Read after the destination dump is reopened, so these paths belong to the destination;
        // they are kept because dumpSourceData switches the context again.
        File destinationDatasetsPath = shellClient.getCurrentDatasetsPath(context);
        File destinationMetadataPath = context.getMetadataDumpPath().toFile();

        List<DatasetDTO> destinationDatasets = new Datasets();
        List<File> destinationCsvs = new ArrayList<>();

        if (importDatasets) {
            // The loaded destination datasets serve only for name matching in processDatasets,
            // whose result replaces them with the datasets to import.
            destinationDatasets = shellClient.loadDatasetsFromPath(destinationDatasetsPath, objectsToImport);

            destinationDatasets = processDatasets(prefix, sourceProjectId, sourceDatasets, destinationDatasets);

            if (!skipData) {
                // Data is dumped for the datasets to import before any prefix is added, so their
                // names still match the source. This reopens the source in the temp directory,
                // which is why the destination is reopened at the end.
                dumpSourceData(sourceProjectId, destinationDatasets, force);
                File[] sourceDataDirectoryFiles = sourceDataDirectory.listFiles();
                if (sourceDataDirectoryFiles != null) {
                    destinationCsvs = Arrays.asList(sourceDataDirectoryFiles); //destinationCsvs represents only number of imported CSVs later
                }
            }

            // The prefix is added after the data dump and the count. CSV files in the source data
            // folder are renamed, and dataset names, foreign keys and geometries are prefixed,
            // keeping file names and dataset names in step.
            if (prefix != null) {
                addPrefixToCsvFiles(sourceDataDirectory, prefix);
                addPrefixToDatasets(destinationDatasets, prefix);
            }
            // The whole source data folder is copied into the destination data folder captured
            // before the switches. Datasets and metadata objects are then saved to the destination
            // paths.
            FileUtils.copyDirectory(sourceDataDirectory, destinationDataDirectory);
            shellClient.saveDatasetsToPath(destinationDatasets, destinationDatasetsPath);
        }
        if (importMdObjects) {
            shellClient.saveMdObjectsToPath(destinationMdObjects, destinationMetadataPath);
        }

        // Leaves the shell on the destination project in the work directory, undoing the switch
        // made by dumpSourceData.
        openDestinationProjectDump(destinationProjectId);
        printImportServerMessage(sourceProjectId, sourceProjectTitle, destinationProjectId, destinationProjectTitle, destinationDatasets, destinationMdObjects, destinationCsvs);
    }

    /**
     * Runs the DWH integrity check on the source only when datasets are requested and the user's
     * role in the source is neither VIEWER nor DUMP_DATA. In every other case it returns true
     * without a check.
     */
    private boolean validationCheck(String sourceProjectId, Map<String, Boolean> typesToImport, boolean force) throws IOException {
        if (typesToImport.get("datasets")) {
            ProjectClient projectClient = getSourceProjectClient();
            Role roleInProject = projectClient.getMembershipInProject(sourceProjectId).getRole();
            if(!roleInProject.equals(Role.VIEWER) && !roleInProject.equals(Role.DUMP_DATA)) {
                DwhShellClient dwhShellClient = new DwhShellClient(context.getCanRestClient(), context.getProxyHost(), context.getProxyPort());
                Map<String, Integer> violationTypes = dwhShellClient.simpleProjectIntegrityCheck(context.getCanRestClient(), sourceProjectId);

                return printValidationCheck(violationTypes, force);
            }
        }
        return true;
    }

    private ProjectClient getSourceProjectClient() {
        return new ProjectClient(context.getCanRestClient());
    }

    /**
     * Same pattern as checkEmptyProject: an empty violation map logs OK and passes; otherwise the
     * map is logged and the force flag decides.
     */
    private boolean printValidationCheck(Map<String, Integer> violationTypes, boolean force) {
        if(!violationTypes.isEmpty()) {
            logger.error("FAIL\n");
            logger.error("There are DWH model/data integrity violations in the source project:");
            logger.error(violationTypes + "\n");

            if(!force) {
                logger.error("For a verbose output, open the source project and use validate command.");
                logger.error("If you want to proceed with the import anyway, use the --force argument.\n");
            }

            return force;
        }

        logger.error("OK\n");
        return true;
    }

    /**
     * Counts come from the processed lists, so skipped duplicates are not counted. The addMetadata
     * and pushProject hints appear only when something of the matching kind was imported.
     */
    private void printImportServerMessage(String sourceProjectId, String sourceProjectTitle, String destinationProjectId, String destinationProjectTitle, List<DatasetDTO> destinationDatasets, List<MdObjectDTO> destinationMdObjects, List<File> destinationCsvs) {
        logger.error("\nImport finished!");
        logger.error("Source project: {} ({})", sourceProjectId, sourceProjectTitle);
        logger.error("Destination project: {} ({})", destinationProjectId, destinationProjectTitle);
        logger.error("Imported datasets: {}", destinationDatasets.size());
        logger.error("Imported metadata objects: {}", destinationMdObjects.size());
        logger.error("Imported CSV files: {}", destinationCsvs.size());
        logger.error("\nTo view detailed imported content, use status command.");
        logger.error("Now you can make changes, or import another project.");
        if(!destinationDatasets.isEmpty() || !destinationMdObjects.isEmpty()) {
            logger.error("When you're done, use addMetadata command to add the metadata to the project.");
        }
        if(!destinationDatasets.isEmpty()) {
            logger.error("To push the data to the project, use pushProject command.");
        }
        logger.error("");
    }

    /**
     * Unlike the server summary, both follow-up hints are printed whatever the counts.
     */
    private void printImportDumpMessage(String sourceProjectId, String sourceProjectTitle, String destinationProjectId, String destinationProjectTitle, int importedObjects, int importedCsvs) {
        logger.error("\nImport finished!");
        logger.error("Source project: {} ({})", sourceProjectId, sourceProjectTitle);
        logger.error("Destination project: {} ({})", destinationProjectId, destinationProjectTitle);
        logger.error("Imported metadata objects: {}", importedObjects);
        logger.error("Imported CSV files: {}", importedCsvs);
        logger.error("\nTo view detailed imported content, use status command.");
        logger.error("When you're done, use addMetadata command to add the metadata to the project.");
        logger.error("To push the data to the project, use pushProject command.");
        logger.error("");
    }

    /**
     * True when any type other than datasets is selected. Each get is unboxed, so every listed key
     * must be in the map, as importProjectCmd ensures.
     */
    private boolean shouldImportMdObjects(Map<String, Boolean> typesToImport) {
        return  typesToImport.get("attributeStyles") ||
                typesToImport.get("dashboards") ||
                typesToImport.get("dataPermissions") ||
                typesToImport.get("exports") ||
                typesToImport.get("indicators") ||
                typesToImport.get("indicatorDrills") ||
                typesToImport.get("maps") ||
                typesToImport.get("markers") ||
                typesToImport.get("markerSelectors") ||
                typesToImport.get("metrics") ||
                typesToImport.get("projectSettings") ||
                typesToImport.get("views");
    }

    private boolean shouldImportDatasets(Map<String, Boolean> typesToImport) {
        return typesToImport.get("datasets");
    }

    /**
     * The dataset URI comes from the context's dataset client, for the connected server and the
     * given project.
     */
    private String getAbsoluteDatasetURI(String projectId, String datasetName) {
        MdDatasetClient datasetClient = context.getDatasetClient();
        return datasetClient.getAbsoluteDatasetURI(context.getConnectedServer(), projectId, datasetName);
    }

    /**
     * Builds the object URI by appending the relative URI made from project id, plural type and
     * name to the connected server address.
     */
    private String getAbsoluteObjectURI(String projectId, MdObjectDTO mdObject) {
        String mdObjectType = mdObject.getType().toStringPlural();
        String mdObjectName = mdObject.getName();

        String relativeURI = UriUtils.objectNameToUri(projectId, mdObjectType, mdObjectName).toString();
        return context.getConnectedServer() + relativeURI;
    }

    /**
     * Ensures that a folder named after the current project exists under the given directory,
     * points the dump directory at the temp folder, then opens the source project and dumps it
     * there. Afterwards, the context's current project, title and dump paths all refer to the
     * source.
     */
    private void dumpSourceProject(String sourceProjectId, boolean force) throws Exception {
        createTempDirectory(this.workDirectory, context);
        context.setDumpDirectory(this.tempDirectory);

        this.openProjectCommand.openProjectCmd(sourceProjectId);

        this.dumpProjectCommand.dumpProject(true, false, false, true, force);
    }

    /**
     * Only datasets whose ref type is "dwh" have their data dumped; the others are left out of the
     * data dump.
     */
    private void dumpSourceData(String sourceProjectId, List<DatasetDTO> destinationDatasets, boolean force) throws Exception {
        context.setDumpDirectory(this.tempDirectory);

        this.openProjectCommand.openProjectCmd(sourceProjectId);

        Datasets<DatasetDTO> dwhDatasets = new Datasets<>();
        for (DatasetDTO dataset : destinationDatasets) {
            if (dataset.getRef().getType().equals("dwh")) {
                dwhDatasets.add(dataset);
            }
        }

        DwhShellClient dwhShellClient = new DwhShellClient(context.getCanRestClient(), context.getProxyHost(), context.getProxyPort());
        dwhShellClient.dumpData(context, dwhDatasets, force);
    }

    /**
     * Resets the dump directory to the one in force at command start and reopens the destination,
     * so its dump paths apply again.
     */
    private void openDestinationProjectDump(String destinationProjectId) throws Exception {
        context.setDumpDirectory(this.workDirectory);
        this.openProjectCommand.openProjectCmd(destinationProjectId);
    }

    /**
     * With a prefix, every source object is kept: the two replacers rewrite links to other object
     * names and property identifiers inside it, then its name gets the prefix. Without a prefix,
     * an object whose name already exists in the destination list is dropped, and the rest keep
     * their names. Example: prefix "p_" turns "sales" into "p_sales"; with no prefix and an
     * existing "sales", the object is skipped.
     */
    private List<MdObjectDTO> processMdObjects(String prefix, List<MdObjectDTO> sourceMdObjects, List<MdObjectDTO> destinationMdObjects) throws IOException {
        MdObjectsDTO mdObjectsToImport = new MdObjectsDTO();
        for (MdObjectDTO mdObject : sourceMdObjects) {
            if(prefix != null) {
                // The name replacer is given the object's own unprefixed name, and the name itself
                // changes only after both replacements.
                PrefixNameLinkReplacer prefixNameLinkReplacer = new PrefixNameLinkReplacer(prefix, mdObject.getName());
                mdObject = ReferenceReplaceUtils.replaceReferencesInMdObject(mdObject, prefixNameLinkReplacer);

                PrefixPropertyIdentifierReplacer prefixPropertyIdentifierReplacer = new PrefixPropertyIdentifierReplacer(prefix);
                mdObject = ReferenceReplaceUtils.replaceReferencesInMdObject(mdObject, prefixPropertyIdentifierReplacer);

                // The origin is built from the source name, e.g. "sales" rather than "p_sales".
                mdObject.setOrigin(getAbsoluteObjectURI(context.getCurrentProject(), mdObject));
                mdObject.setName(prefix + mdObject.getName());
            }
            else {
                if (!containsName(destinationMdObjects, mdObject.getName())) {
                    mdObject.setOrigin(getAbsoluteObjectURI(context.getCurrentProject(), mdObject)); //set new origin reference
                    mdObjectsToImport.add(mdObject);
                }
                continue;
            }
            mdObjectsToImport.add(mdObject);
        }
        return mdObjectsToImport;
    }

    /**
     * Exact, case-sensitive comparison of names.
     */
    private boolean containsName(List<MdObjectDTO> list, String name) {
        return list.stream().anyMatch(o -> o.getName().equals(name));
    }

    /**
     * Every source dataset is typed as DATASET. Without a prefix, a dataset whose name is already
     * in the destination is not imported; only a warning is logged when both have origins that
     * differ. A new dataset, or any dataset under a prefix, is added and gets an origin URI in the
     * source project if it has none, while an existing origin is kept.
     */
    private List<DatasetDTO> processDatasets(String prefix, String sourceProjectId, List<DatasetDTO> sourceDatasets, List<DatasetDTO> destinationDatasets) {
        Datasets<DatasetDTO> datasetsToImport = new Datasets<>();
        for(DatasetDTO sourceDataset : sourceDatasets) {
            sourceDataset.setType(MdObjectTypeEnum.DATASET);
            if(prefix == null) {
                DatasetDTO destinationDataset = null;
                // The loop does not stop at a match, so with duplicate destination names the last
                // one is compared.
                for(DatasetDTO dataset : destinationDatasets) {
                    if(dataset.getName().equals(sourceDataset.getName())) {
                        destinationDataset = dataset;
                    }
                }
                if(destinationDataset != null) {
                    if (sourceDataset.getOrigin() != null && !sourceDataset.getOrigin().equals(destinationDataset.getOrigin())) {
                        logger.error("Warning: source dataset={} and destination dataset={} have the same name, but different origin.", sourceDataset.getName(), destinationDataset.getName());
                    }
                }
                else {
                    if (sourceDataset.getOrigin() == null) {
                        sourceDataset.setOrigin(getAbsoluteDatasetURI(sourceProjectId, sourceDataset.getName())); //set new origin reference
                    }
                    datasetsToImport.add(sourceDataset);
                }
            }
            else {
                if (sourceDataset.getOrigin() == null) {
                    sourceDataset.setOrigin(getAbsoluteDatasetURI(sourceProjectId, sourceDataset.getName())); //set new origin reference
                }
                datasetsToImport.add(sourceDataset);
            }
        }
        return datasetsToImport;
    }

    /**
     * Renames every file in the folder, not only CSVs, by prefixing its file name in place; for
     * example, prefix "p_" turns data/orders.csv into data/p_orders.csv. A failed rename throws
     * FileSystemException. When the folder cannot be listed, nothing happens.
     */
    private void addPrefixToCsvFiles(File dataDumpDirectory, String prefix) throws IOException {
        File[] files = dataDumpDirectory.listFiles();
        if(files != null) {
            for (File csvFile : files) {
                String basePath = FilenameUtils.getFullPath(csvFile.getPath());
                String newFilename = prefix + FilenameUtils.getName(csvFile.toString());
                if (!csvFile.renameTo(new File(basePath + newFilename)))
                    throw new FileSystemException("Failed to rename CSV file " + csvFile.getPath());
            }
        }
    }

    /**
     * Prefixes dataset names. For DWH datasets, foreign key targets and geometry references are
     * prefixed as well, since the datasets they point to are renamed in the same run.
     */
    private void addPrefixToDatasets(List<DatasetDTO> datasets, String prefix) {
        for (DatasetDTO dataset : datasets) {
            dataset.setName(prefix + dataset.getName()); //set new name with prefix
            if (dataset.getRef() instanceof DatasetDwhTypeDTO) {
                prefixForeignKeys(dataset, prefix); //update FKs referencing prefixed datasets with prefix
                prefixGeometries(dataset, prefix); //update geometries referencing prefixed tables with prefix
            }
        }
    }

    /**
     * Prefixes the dataset-level geometry, each H3 geometry and every geometry property. A null
     * geometry, and a null or empty H3 list, are left unchanged.
     */
    private void prefixGeometries(DatasetDTO datasetDTO, String prefix) {
        String geometry = ((DatasetDwhTypeDTO) datasetDTO.getRef()).getGeometry();
        if (geometry != null) {
            ((DatasetDwhTypeDTO) datasetDTO.getRef()).setGeometry(prefix + geometry);
        }

        List<String> h3Geometries = ((DatasetDwhTypeDTO) datasetDTO.getRef()).getH3Geometries();
        if (!CollectionUtils.isEmpty(h3Geometries)) {
            List<String> newH3Geometries = h3Geometries.stream().map(x -> prefix + x).collect(Collectors.toList());
            ((DatasetDwhTypeDTO) datasetDTO.getRef()).setH3Geometries(newH3Geometries);
        }

        List<DwhAbstractProperty> datasetProperties = ((DatasetDwhTypeDTO) datasetDTO.getRef()).getProperties();
        for(DwhAbstractProperty property : datasetProperties) {
            if(property instanceof DwhGeometryDTO) {
                String geometryDataset = ((DwhGeometryDTO) property).getGeometry();
                ((DwhGeometryDTO) property).setGeometry(prefix + geometryDataset); //set new geometry with prefixed dataset name
            }
        }
    }

    /**
     * Prefixes the target of every foreign key property; for example, a key to "customers" becomes
     * "p_customers".
     */
    private void prefixForeignKeys(DatasetDTO datasetDTO, String prefix) {
        List<DwhAbstractProperty> datasetProperties = ((DatasetDwhTypeDTO) datasetDTO.getRef()).getProperties();
        for(DwhAbstractProperty property : datasetProperties) {
            if(property instanceof DwhForeignKeyDTO) {
                    String foreignKey = ((DwhForeignKeyDTO) property).getForeignKey();
                    ((DwhForeignKeyDTO) property).setForeignKey(prefix + foreignKey); //set new FK with prefixed dataset name
            }
        }
    }

    /**
     * Copies the connection, user, proxy, dump and project fields into a new ShellContext;
     * restoreContext writes the same fields back.
     */
    private ShellContext createContextCopy() {
        ShellContext backup = new ShellContext();
        backup.setUserEmail(context.getUserEmail());
        backup.setUserPassword(context.getUserPassword());
        backup.setConnectedServer(context.getConnectedServer());
        backup.setProxyHost(context.getProxyHost());
        backup.setProxyPort(context.getProxyPort());
        backup.setDumpDirectory(context.getDumpDirectory());
        backup.setOpenDump(context.isOpenDump());
        backup.setCurrentProject(context.getCurrentProject());
        backup.setProjectTitle(context.getProjectTitle());
        backup.setExitOnError(context.isExitOnError());
        backup.setIncompatibleVersion(context.isIncompatibleVersion());
        backup.setCanRestClient(context.getCanRestClient());

        return backup;
    }

    /**
     * Puts back the fields saved by createContextCopy, undoing the dump directory and project
     * switches of a failed import.
     */
    private void restoreContext(ShellContext backup) {
        context.setUserEmail(backup.getUserEmail());
        context.setUserPassword(backup.getUserPassword());
        context.setConnectedServer(backup.getConnectedServer());
        context.setDumpDirectory(backup.getDumpDirectory());
        context.setProxyHost(backup.getProxyHost());
        context.setProxyPort(backup.getProxyPort());
        context.setOpenDump(backup.isOpenDump());
        context.setCurrentProject(backup.getCurrentProject());
        context.setProjectTitle(backup.getProjectTitle());
        context.setExitOnError(backup.isExitOnError());
        context.setIncompatibleVersion(backup.isIncompatibleVersion());
        context.setCanRestClient(backup.getCanRestClient());
    }

    /**
     * Creates the folder <shellDirectory>/<current project id> when it is missing, and leaves an
     * existing folder alone; a failed mkdirs throws DumpFileWriteException. The local variable
     * shadows the field of the same name, and the field is not changed here.
     */
    private void createTempDirectory(String shellDirectory, ShellContext context) {
        File tempDirectory = Paths.get(shellDirectory, context.getCurrentProject()).toFile();
        if(!tempDirectory.exists()) {
            if(!tempDirectory.mkdirs()) {
                throw new DumpFileWriteException("Cannot create temp directory=" + tempDirectory.getAbsolutePath() + ".");
            }
            logger.error("Creating project directory {}", tempDirectory);
        }
    }
}
