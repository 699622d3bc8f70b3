/*
 * Generates a new dataset metadata object from a CSV file and saves it as JSON under the dump's
 * datasets directory. createMetadataCmd accepts only the dataset type and validates subtype, file
 * and geometry through checkDatasetParameters. It then resolves the CSV first inside the dump and
 * then as a file-system path. Finally it asks the MdShellClient to generate the dataset for the
 * current project with the given primary key and CSV format characters. Validation problems print
 * a highlighted message and end the command, while an unknown subtype and other failures raise
 * exceptions that ShellExceptionHandler receives.
 */
package com.taltara.shell.commands.dump;

import com.taltara.common.util.UriTool;
import com.taltara.service.md.rest.dto.MdObjectTypeEnum;
import com.taltara.service.md.rest.dto.dataset.DatasetDTO;
import com.taltara.service.md.rest.dto.dataset.DatasetDwhTypeDTO;
import com.taltara.shell.DumpUtils;
import com.taltara.shell.client.MdShellClient;
import com.taltara.shell.config.BannerProvider;
import com.taltara.shell.config.ShellContext;
import com.taltara.shell.exception.ShellExceptionHandler;

import java.io.File;
import java.nio.file.Path;
import java.nio.file.Paths;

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

@Component
public class CreateMetadataCommand implements CommandMarker {

    final static Logger logger = LoggerFactory.getLogger(CreateMetadataCommand.class);

    @Value("${service.name}")
    private String serviceName;
    private final ShellContext context;

    @Autowired
    public CreateMetadataCommand(final ShellContext context) {
        this.context = context;
    }

    /**
     * This indicator method is necessary to implement, in order to prevent users from
     * performing actions if they haven't yet opened a dump.
     *
     * @return if this command is currently available
     */
    @CliAvailabilityIndicator("createMetadata")
    public boolean isCommandAvailable() {
        return context.isOpenDump();
    }

    @CliCommand(value = "createMetadata", help = "Create new metadata object.")
    public void createMetadataCmd(
            //@formatter:off
            @CliOption(key = "objectName", mandatory = true,
                    help = "Name of the object to create.")
            final String objectName,
            @CliOption(key = "type", mandatory = true,
                    help = "Type of the object to create. Supported types=[dataset]")
            final String objectType,
            @CliOption(key = "subtype", mandatory = true,
                    help = "Subtype of a dataset (only when creating a dataset). Available subtypes=[basic, geometryPoint, geometryPolygon].")
            final String subtype,
            @CliOption(key = "file", mandatory = true,
                    help = "Path to the CSV file (located either in dump, or anywhere in the file system). Required only for dataset type.")
            final String file,
            @CliOption(key = "primaryKey", mandatory = true,
                    help = "Name of the CSV column that will be marked as primary key. Required only for dataset type.")
            final String primaryKey,
            @CliOption(key = "geometry", mandatory = false,
                    help = "Name of the geometry key. Required only for geometryPolygon subtype.")
            final String geometry,
            @CliOption(key = "csvSeparator", mandatory = false,
                    help = "Specifies the CSV column separator character. Defaults to ','.", unspecifiedDefaultValue = ",")
            final Character csvSeparator,
            @CliOption(key = "csvQuote", mandatory = false,
                    help = "Specifies the CSV quote character. Defaults to '\"'.", unspecifiedDefaultValue = "\"")
            final Character csvQuote,
            @CliOption(key = "csvEscape", mandatory = false,
                    help = "Specifies the CSV escape character. Defaults to '\\'", unspecifiedDefaultValue = "\\")
            final Character csvEscape
            //@formatter:on
    ) throws Exception {

        try {
            MDC.put("requestId", UriTool.randomId());

            // The type is compared case-sensitively with the enum's string form; any other value,
            // including other metadata types, only prints an unsupported-type message.
            if (objectType.equals(MdObjectTypeEnum.DATASET.toString())) {
                // Returning from inside the try ends the command after the validation message, and
                // nothing is generated or written.
                if (!checkDatasetParameters(subtype, file, geometry)) {
                    return;
                }

                // The dump is searched first so that the name of a CSV already in the dump works;
                // if nothing is found, or the found file is missing or unreadable, the argument is
                // resolved as a file-system path.
                File csvFile = DumpUtils.findDataInDump(context, file);
                if (csvFile == null || !(csvFile.exists() && csvFile.canRead())) {
                    csvFile = DumpUtils.getCsvFileFromPath(file);
                }

                String datasetName = DumpUtils.appendExtension(objectName, ".json");
                // The target is <metadata dump>/datasets/<name>.json; for objectName "cities" this
                // is datasets/cities.json, while the server client receives the raw objectName.
                Path datasetPath = Paths.get(context.getMetadataDumpPath().toString(), "datasets", datasetName);
                MdShellClient shellClient = (MdShellClient) context.getShellClient();
                // Geometry may be null here for subtypes other than geometryPolygon; separator,
                // quote and escape default to comma, double quote and backslash when not given.
                DatasetDTO generatedDataset = shellClient.generateDataset(context.getCurrentProject(), objectName, subtype, primaryKey, geometry, csvFile, csvSeparator, csvQuote, csvEscape);

                DumpUtils.saveObjectToJson(generatedDataset, datasetPath.toString());

                // Reached only after the save returns without an exception; the printed name has
                // the .json extension removed again.
                logger.error("Dataset name {} of subtype {} generated successfully and saved as new\n", FilenameUtils.removeExtension(datasetName), subtype);
            } else {
                logger.error("Unknown or unsupported object type={}\n", objectType);
            }

        } catch (Exception ex) {
            ShellExceptionHandler.handle(ex, context);
        }
    }

    /**
     * Returns false after printing a message for a missing subtype, a missing file, or a
     * geometryPolygon subtype without geometry, and returns true otherwise; an unrecognised
     * subtype throws instead, so callers see both outcomes. The null checks come first, so
     * fromValue is never given a null subtype.
     */
    protected boolean checkDatasetParameters(String subtype, String file, String geometry) {
        if (subtype == null) {
            logger.error(BannerProvider.ANSI_MAGENTA + "You should specify option (--subtype) when creating a dataset" + BannerProvider.ANSI_RESET);
            return false;
        }
        if (file == null) {
            logger.error(BannerProvider.ANSI_MAGENTA + "You should specify option (--file) when creating a dataset" + BannerProvider.ANSI_RESET);
            return false;
        }
        try {
            // Called only to validate the subtype; the returned value is discarded, and the
            // rethrown exception names the offending subtype.
            DatasetDwhTypeDTO.Subtype.fromValue(subtype);
        } catch (IllegalArgumentException ex) {
            throw new IllegalArgumentException("Unknown dataset subtype=" + subtype);
        }
        // The geometry requirement applies only when the subtype string exactly matches the
        // geometryPolygon constant's toString.
        if (subtype.equals(DatasetDwhTypeDTO.Subtype.GEOMETRY_POLYGON.toString())) {
            if (geometry == null) {
                logger.error(BannerProvider.ANSI_MAGENTA + "You should specify option (--geometry) when creating a dataset of geometryPolygon subtype" + BannerProvider.ANSI_RESET);
                return false;
            }
        }
        return true;
    }
}
