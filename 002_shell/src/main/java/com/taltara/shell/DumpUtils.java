/*
 * Static helpers for a shell's local dump: a dump directory holds a metadata folder with one
 * subdirectory per object type, a data folder of CSV files and a dumpMetadata.json file that maps
 * file names to MD5 checksums. One shared Jackson mapper and one Bean Validation validator turn
 * JSON files into wrapper (MdObjectDumpDTO), bare object or dump-metadata DTOs, and back. Scans of
 * the metadata and data folders compare each file's current MD5 with the stored list, or the
 * stored version with the server's ETag, to find new, locally changed or server-changed files.
 * Other helpers write JSON and CSV files, build checksum and size listings, and read and update a
 * properties-format config file.
 */
package com.taltara.shell;

import com.taltara.service.md.client.MdObjectClient;
import com.taltara.service.md.rest.dto.MdObjectDTO;
import com.taltara.service.md.rest.dto.MdObjectDumpDTO;
import com.taltara.service.md.rest.dto.MdObjectType;
import com.taltara.service.md.rest.dto.MdObjectTypeEnum;
import com.taltara.service.md.rest.dto.MdObjectsList;
import com.taltara.service.md.util.UriUtils;
import com.taltara.service.md.util.MdObjectMapper;
import com.taltara.service.metadata.rest.dto.MetadataObjectType;
import com.taltara.service.md.util.CanPrettyPrinter;
import com.taltara.service.project.rest.dto.MetadataServiceType;
import com.taltara.shell.client.AbstractShellClient;
import com.taltara.shell.client.MdShellClient;
import com.taltara.shell.config.ShellConfig;
import com.taltara.shell.config.ShellContext;
import com.taltara.shell.dto.DumpMetadataDTO;
import com.taltara.shell.exception.TaltaRaShellException;
import com.taltara.shell.exception.DumpFileReadException;
import com.taltara.shell.exception.DumpFileWriteException;
import com.taltara.shell.exception.MetadataObjectSyntaxException;
import com.taltara.shell.exception.ValidationViolationException;
import com.fasterxml.jackson.core.JsonProcessingException;
import com.fasterxml.jackson.databind.JsonNode;
import com.fasterxml.jackson.databind.ObjectMapper;
import com.fasterxml.jackson.databind.ObjectWriter;

import java.io.BufferedReader;
import java.io.BufferedWriter;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.FileReader;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.io.OutputStreamWriter;
import java.io.Writer;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.text.DateFormat;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Date;
import java.util.HashMap;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.Properties;
import java.util.Set;
import java.util.regex.Pattern;
import java.util.stream.Collectors;
import java.util.stream.Stream;

import jakarta.validation.ConstraintViolation;
import jakarta.validation.Validation;
import jakarta.validation.Validator;
import jakarta.validation.ValidatorFactory;

import org.apache.commons.codec.digest.DigestUtils;
import org.apache.commons.io.FileUtils;
import org.apache.commons.io.FilenameUtils;
import org.hibernate.validator.HibernateValidator;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.core.io.FileSystemResource;
import org.springframework.http.HttpStatus;
import org.springframework.shell.support.util.OsUtils;
import org.springframework.web.client.HttpClientErrorException;

/**
 * Holds no instance state; every method shares the static mapper, validator and date formatters
 * declared below.
 */
public class DumpUtils {

    private static final Logger logger = LoggerFactory.getLogger(DumpUtils.class);

    /**
     * The trailing Z is a quoted literal, so it is written and expected as text and is not read as
     * a zone; formatting and parsing use the JVM default time zone.
     */
    public static final DateFormat ISO_8601_FORMAT = new SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ss'Z'");
    /**
     * Layout of dump directory names; DUMP_ID_PATTERN accepts names in this layout and
     * parseTimeFromDumpId reads them back.
     */
    public static final DateFormat DUMP_ID_FORMAT = new SimpleDateFormat("yyyy-MM-dd_HH-mm-ss");

    /**
     * matches() must cover the whole name: six digit groups joined by '-', '-', '_', '-', '-'.
     * Each group may have any number of digits, zero included.
     */
    public static final Pattern DUMP_ID_PATTERN = Pattern.compile("\\d*-\\d*-\\d*_\\d*-\\d*-\\d*");
    /**
     * Base name of letters, digits, '_' or '-' and a lower-case .csv suffix; "my data.csv" (space)
     * and "x.CSV" are both rejected.
     */
    public static final Pattern CSV_PATTERN = Pattern.compile("[a-zA-Z0-9_-]+\\.csv");
    public static final Pattern JSON_PATTERN = Pattern.compile("[a-zA-Z0-9_-]+\\.json");

    /**
     * Shared by every read and write here, so files are parsed and pretty-printed the same way
     * throughout.
     */
    private static ObjectMapper mapper = new MdObjectMapper();
    /**
     * Built once at class load through initValidator and then reused by isValidMdObjectDump and
     * validateMdObjectDump.
     */
    private static Validator validator = initValidator();

    public static Validator initValidator() {
        // Selects Hibernate Validator as the provider explicitly rather than relying on provider
        // discovery.
        ValidatorFactory factory = Validation.byProvider(HibernateValidator.class)
                .configure().buildValidatorFactory();
        return factory.getValidator();
    }

    public static boolean isMappableToMd(File file) {
        // The first read is only a parse probe; its result is discarded.
        try {
            // check if we can reconstruct dumped JSON back to JAVA format
            mapper.readValue(file, MdObjectDumpDTO.class);
            // Once the file parses as a wrapper, wrapper validation alone decides the answer and
            // the bare MdObjectDTO fallback below is not tried.
            if (isValidMdObjectDump(file)) {
                return true;
            } else {
                return false;
            }
        } catch (IOException ex1) {
            logger.debug("Mapping of file={} to MdObjectDumpDTO failed, message={}",
                    file.getName(), ex1.getMessage());
            // Reached only when the wrapper parse fails; a file holding a bare object with no
            // wrapper still counts as mappable.
            try {
                // try to map JSON to JAVA MdObject only
                mapper.readValue(file, MdObjectDTO.class);
                return true;
            } catch (IOException ex2) {
                logger.debug("Mapping of file={} to MdObjectDTO failed, message={}",
                        file.getName(), ex2.getMessage());
            }
            return false;
        }
    }

    /**
     * Any exception, whether from reading, parsing or validation, yields false rather than
     * propagating.
     */
    public static boolean isValidMdObjectDump(File file) {
        try {
            MdObjectDumpDTO mdObjectDump = mapper.readValue(file, MdObjectDumpDTO.class);
            // Swaps in an empty content object so that the content read from the file plays no
            // part here; only the wrapper's own fields are checked. validateMdObjectDump validates
            // the wrapper as read.
            mdObjectDump.setContent(new MdObjectDTO());
            Set<ConstraintViolation<MdObjectDumpDTO>> violations = validator.validate(mdObjectDump);
            if (violations.size() > 0) {
                logger.debug("File={} contains following validation violations={}", file.getName(),
                        violations.toString());
                return false;
            } else {
                return true;
            }
        } catch (Exception ex) {
            return false;
        }
    }

    /**
     * Generic counterpart of the two typed loaders below: a parse or mapping error becomes
     * DumpFileReadException naming the path and the target type, while other I/O errors are
     * rethrown unchanged.
     */
    public static <T> T loadFileAsClass(File file, Class<T> clazz) throws IOException {
        try {
            return mapper.readValue(file, clazz);
        } catch (IOException ex) {
            if (ex instanceof JsonProcessingException) {
                throw new DumpFileReadException(file.getAbsolutePath(), clazz.getSimpleName(),
                        ex.getMessage());
            } else {
                throw ex;
            }
        }
    }

    public static MdObjectDumpDTO loadFileAsMdObjectDump(File file) throws IOException {
        try {
            return mapper.readValue(file, MdObjectDumpDTO.class);
        } catch (IOException ex) {
            if (ex instanceof JsonProcessingException) {
                throw new DumpFileReadException(file.getAbsolutePath(), MdObjectDumpDTO.class.getSimpleName(),
                        ex.getMessage());
            } else {
                throw ex;
            }
        }
    }

    /**
     * Resolves the path with FileSystemResource and rejects files that are missing or unreadable
     * with a message that names the path.
     */
    public static File getCsvFileFromPath(String path) throws FileNotFoundException {
        File csvFile = new FileSystemResource(path).getFile();
        if (csvFile == null || !csvFile.exists() || !csvFile.canRead()) {
            throw new FileNotFoundException("Cannot find CSV file on path=" + path + ".");
        } else {
            return csvFile;
        }
    }

    /**
     * Returns at most the first lines lines, each followed by the platform line separator; a
     * shorter file yields all of its lines, and lines of 0 or less yields an empty string.
     */
    public static String loadCsvLines(File csvFile, int lines) throws IOException {
        StringBuilder output = new StringBuilder();
        try (BufferedReader br = new BufferedReader(new FileReader(csvFile))) {
            for (int i = 0; i < lines; i++) {
                String line = br.readLine();
                // After end of file readLine keeps returning null, so the remaining iterations add
                // nothing.
                if (line != null) {
                    output.append(line);
                    output.append(OsUtils.LINE_SEPARATOR);
                }
            }
        }
        return output.toString();
    }

    /**
     * Same error handling as loadFileAsClass, fixed to the dumpMetadata.json DTO.
     */
    public static DumpMetadataDTO loadFileAsDumpMetadataFile(File file) throws IOException {
        try {
            return mapper.readValue(file, DumpMetadataDTO.class);
        } catch (IOException ex) {
            if (ex instanceof JsonProcessingException) {
                throw new DumpFileReadException(file.getAbsolutePath(), DumpMetadataDTO.class.getSimpleName(),
                        ex.getMessage());
            } else {
                throw ex;
            }
        }
    }

    /**
     * True only when the file was modified strictly after date; an equal timestamp counts as
     * unmodified.
     */
    public static boolean modifiedSinceDate(File file, Date date) {
        Date lastModified = new Date(file.lastModified());
        return date.compareTo(lastModified) < 0;
    }

    /**
     * Compares the dump time stored inside the wrapper with the file's modification time; a
     * dumpTime that does not match ISO_8601_FORMAT throws ParseException.
     */
    public static boolean modifiedSinceDumpDate(File file) throws ParseException, IOException {
        MdObjectDumpDTO mdObjectDump = loadFileAsMdObjectDump(file);
        Date dumpTime = parseTimeFromIso8601(mdObjectDump.getDumpTime());
        Date lastModified = new Date(file.lastModified());
        return dumpTime.compareTo(lastModified) < 0;
    }

    /**
     * Decides whether a dump file differs from its state at dump time. It merges metadata and data
     * checksums keyed by bare file name and compares the stored MD5 with a fresh one.
     * dumpMetadataFile is read again on every call.
     */
    public static boolean modifiedSinceDumpMd5(File file, File dumpMetadataFile) throws IOException {
        DumpMetadataDTO dumpMetadata = loadFileAsDumpMetadataFile(dumpMetadataFile);
        Map<String, String> md5List = new LinkedHashMap<>();
        if (dumpMetadata.getMetadataContent() != null) {
            md5List.putAll(dumpMetadata.getMetadataContent());
        }
        if (dumpMetadata.getDataContent() != null) {
            // Data entries go in after metadata entries, so a data entry replaces a metadata entry
            // with the same file name.
            md5List.putAll(dumpMetadata.getDataContent());
        }
        // With no checksums stored at all, every file is treated as modified.
        if (md5List.size() == 0) {
            return true; // md5List of dump is empty
        }
        if (!md5List.containsKey(file.getName())) { // md5List of the dump doesn't contain a file
            // if it's a valid json file it means it hasn't been edited
            if (FilenameUtils.isExtension(file.getName().toLowerCase(), "json")) {
                return !isValidMdObjectDump(file);
            }
            return true;
        }
        // check if MD5 of file differs from the MD5 list of dump.
        String currentMd5 = calculateMD5(file);
        String dumpMd5 = md5List.get(file.getName());
        return !dumpMd5.equals(currentMd5);
    }

    /**
     * Hex MD5 of the whole file; a read failure, including a directory passed as file, becomes an
     * unchecked TaltaRaShellException.
     */
    public static String calculateMD5(File file) {
        try (FileInputStream inputStream = new FileInputStream(file)) {
            return DigestUtils.md5Hex(inputStream);
        } catch (IOException ex) {
            throw new TaltaRaShellException("Failed to calculate MD5 checksum of file=" + file.getAbsolutePath());
        }
    }

    /**
     * Returns CSV-named files in the data directory whose names are absent from the dataContent
     * section of dumpMetadata.json, which must sit in the data directory's parent.
     */
    public static List<File> findNewDataInDump(File dataDumpDirectory) throws IOException {
        List<File> newData = new ArrayList<>();
        if (!dataDumpDirectory.exists()) {
            throw new FileNotFoundException("Directory=" + dataDumpDirectory.getAbsolutePath() + " not found.");
        }
        File dumpMetadataFile = Paths.get(dataDumpDirectory.getParent(), "dumpMetadata.json")
                .toFile();
        // Throws if dumpMetadata.json is missing or cannot be parsed; the data directory's
        // existence was checked above.
        DumpMetadataDTO dumpMetadata = DumpUtils.loadFileAsDumpMetadataFile(dumpMetadataFile);
        Map<String, String> data = new LinkedHashMap<>();
        // Without a dataContent section the map stays empty, so every CSV-named file is reported
        // as new.
        if (dumpMetadata.getDataContent() != null) {
            data = dumpMetadata.getDataContent();
        }

        File[] dataFiles = dataDumpDirectory.listFiles();
        if (dataFiles != null) {
            for (File dataFile : dataFiles) {
                // Files whose names do not match CSV_PATTERN are ignored, listed or not.
                if (DumpUtils.isValidCsvFilename(dataFile)) {
                    // A listed name is dropped from the loaded map; listed files are never
                    // reported as new.
                    if (data.containsKey(dataFile.getName())) {
                        data.remove(dataFile.getName());
                    } else {
                        newData.add(dataFile);
                    }
                }
            }
        }
        return newData;
    }

    /**
     * Lists CSV-named files of the data directory whose MD5 no longer matches the dump's stored
     * list, or that are missing from it.
     */
    public static List<File> findModifiedDataInDump(ShellContext context, File dataDumpDirectory) throws IOException {
        List<File> modifiedData = new ArrayList<>();
        File dumpMetadataFile = context.getDumpMetadataFile();
        if (!dataDumpDirectory.exists()) {
            throw new FileNotFoundException("Directory=" + dataDumpDirectory + " not found.");
        }
        if (!dumpMetadataFile.exists()) {
            throw new FileNotFoundException("File=" + dumpMetadataFile + " not found.");
        }

        // listFiles returns null on an I/O error, which is treated like an empty directory.
        File[] dataFiles = dataDumpDirectory.listFiles();
        if (dataFiles != null) {
            for (File dataFile : dataFiles) {
                // The checksum test runs before the name test, so every entry is hashed and the
                // dump metadata reloaded for each one.
                if (DumpUtils.modifiedSinceDumpMd5(dataFile, dumpMetadataFile)) {
                    if (DumpUtils.isValidCsvFilename(dataFile)) {
                        modifiedData.add(dataFile); // only files with valid CSV names are included
                    }
                }
            }
        }
        return modifiedData;
    }

    /**
     * Looks up one object's file by name across all type subdirectories. It returns a file only
     * when it parses and validates as a wrapper; it throws when the only match cannot be parsed at
     * all, and returns null otherwise, including when no metadata dump path is set.
     */
    public static File findMetadataInDump(ShellContext context, String objectName) throws FileNotFoundException {
        // Callers may pass the name with or without .json; "sales" and "sales.json" both look for
        // "sales.json".
        objectName = appendExtension(objectName, ".json");
        Path metadataDumpDirectoryPath = context.getMetadataDumpPath();
        if (metadataDumpDirectoryPath != null) {
            File metadataDumpDirectory = metadataDumpDirectoryPath.toFile();
            // Narrows the files in two steps: first those that parse as wrapper or bare object,
            // then those that also validate as wrappers.
            List<File> allMetadataFiles = DumpUtils.findAllMetadataInDump(metadataDumpDirectory);
            List<File> mappableMetadataFiles = DumpUtils.filterUnmappableMetadataFiles(allMetadataFiles);
            List<File> wrappedMetadataFiles = DumpUtils.filterUnwrappedMetadataFiles(mappableMetadataFiles);

            for (File searchedFile : wrappedMetadataFiles) {
                // Subdirectories are scanned in listFiles order, so when two types hold the same
                // file name the first one found wins.
                if (searchedFile.getName().equals(objectName)) {
                    return searchedFile;
                }
            }
            // check if there are unmappable files with given name (for better error handling)
            List<File> unmappableMetadataFiles = DumpUtils.filterMappableMetadataFiles(allMetadataFiles);
            for (File searchedFile : unmappableMetadataFiles) {
                if (searchedFile.getName().equals(objectName)) {
                    // we found file with correct name but it can't be mapped to JAVA, so there is syntax error
                    throw new MetadataObjectSyntaxException("Object " + objectName + " was found in dump " +
                            context.getProjectPath() + ", but contains syntax errors and/or constraint violations");
                }
            }
        }
        return null;
    }

    /**
     * Returns the data file whose name equals csvName plus .csv when missing, or null when there
     * is no match, no data dump path or the directory cannot be listed.
     */
    public static File findDataInDump(ShellContext context, String csvName) {
        csvName = appendExtension(csvName, ".csv");
        Path dataDumpDirectoryPath = context.getDataDumpPath();
        File foundFile = null;
        if (dataDumpDirectoryPath != null) {
            File[] allDataFiles = dataDumpDirectoryPath.toFile().listFiles();
            if (allDataFiles != null) {
                for (File searchedFile : allDataFiles) {
                    if (searchedFile.getName().equals(csvName)) {
                        foundFile = searchedFile;
                        return foundFile;
                    }
                }
            }
        }
        return foundFile;
    }

    /**
     * Maps each local valid wrapper file whose stored version differs from the server's ETag to
     * that ETag, or to -1 when the server no longer has the object; unchanged objects are left
     * out.
     */
    public static Map<File, Long> findModifiedMetadataOnServer(ShellContext context, File metadataDumpDirectory) throws IOException {
        Map<File, Long> modifiedOnServer = new HashMap<>();
        if (!metadataDumpDirectory.exists()) {
            throw new FileNotFoundException("Directory=" + metadataDumpDirectory.getAbsolutePath() + " not found.");
        }
        File[] subdirectories = metadataDumpDirectory.listFiles();
        if (subdirectories != null) {
            for (File metadataType : subdirectories) {
                // Files directly under the metadata folder are skipped; only type subdirectories
                // are scanned.
                if (metadataType.isDirectory()) {
                    File[] files = metadataType.listFiles();
                    if (files != null) {
                        for (File metadataObject : files) {
                            // Only files that parse and validate as wrappers are checked, since
                            // the version and URL come from the wrapper; this makes one HEAD
                            // request per file.
                            if (isMappableToMd(metadataObject) && isValidMdObjectDump(metadataObject)) {
                                Long version = DumpUtils.wasModifiedOnServer(context, metadataObject);
                                if (version != null) {
                                    modifiedOnServer.put(metadataObject, version);
                                }
                            }
                        }
                    }
                }
            }
        }
        return modifiedOnServer;
    }

    /**
     * Returns the server ETag when it differs from the wrapper's version, -1 when the server
     * answers 404, and null when the two match. The version must be a decimal number string, or
     * Long.parseLong throws NumberFormatException.
     */
    protected static Long wasModifiedOnServer(ShellContext context, File metadataObject) throws IOException {
        MdObjectDumpDTO objectDump = loadFileAsMdObjectDump(metadataObject);
        MdObjectDTO object = objectDump.getContent();
        // Plural type name used as the path segment of the HEAD request, the same form used for
        // type subdirectory names.
        String objectType = object.getType().toStringPlural();
        Long localETag = Long.parseLong(objectDump.getVersion());

        Long serverETag;
        try {
            MdObjectClient mdObjectClient = new MdObjectClient(context.getCanRestClient());
            serverETag = mdObjectClient.headETagLongValue(context.getCurrentProject(), objectType, object.getId());
        } catch (HttpClientErrorException ex) {
            // Only 404 is turned into a value; every other client error reaches the caller.
            if (ex.getStatusCode().equals(HttpStatus.NOT_FOUND)) {
                // Obj. has been deleted. At this point we don't really know
                // why so we strip the exception and just return -1
                return -1L;
            } else {
                throw ex;
            }
        }
        // Equality of the boxed values, not identity; e.g. local 5 and server 7 return 7, local 7
        // and server 7 return null.
        if (!localETag.equals(serverETag)) {
            return serverETag;
        } else {
            return null;
        }
    }

    /**
     * Flattens one level: the files of every type subdirectory, with no check on type names or
     * contents.
     */
    public static List<File> findAllMetadataInDump(File metadataDumpDirectory) throws FileNotFoundException {
        List<File> metadataFiles = new ArrayList<>();
        if (!metadataDumpDirectory.exists()) {
            throw new FileNotFoundException("Directory=" + metadataDumpDirectory.getAbsolutePath() + " not found.");
        }
        File[] subdirectories = metadataDumpDirectory.listFiles();
        if (subdirectories != null) {
            for (File metadataType : subdirectories) {
                // For an entry that is a plain file listFiles returns null, so files at the top
                // level are skipped.
                File[] files = metadataType.listFiles();
                if (files != null) {
                    Collections.addAll(metadataFiles, files);
                }
            }
        }
        return metadataFiles;
    }

    /**
     * Unlike the other lookups, a missing directory raises a plain IOException here, not
     * FileNotFoundException.
     */
    public static List<File> findAllDataInDump(File dataDumpDirectory) throws IOException {
        List<File> dataFiles = new ArrayList<>();
        if (!dataDumpDirectory.exists()) {
            throw new IOException("Error reading directory=" + dataDumpDirectory + " (it doesn't exist)");
        }
        File[] files = dataDumpDirectory.listFiles();
        if (files != null) {
            Collections.addAll(dataFiles, files);
        }
        return dataFiles;
    }

    /**
     * Collects JSON-named metadata files in known type subdirectories that parse as wrapper or
     * bare object and whose MD5 differs from the dump's stored list or is absent from it.
     */
    public static List<File> findModifiedMetadataInDump(ShellContext context, File metadataDumpDirectory) throws IOException {
        List<File> modifiedMetadata = new ArrayList<>();
        File dumpMetadataFile = context.getDumpMetadataFile();
        if (!metadataDumpDirectory.exists()) {
            throw new FileNotFoundException("Directory=" + metadataDumpDirectory + " not found.");
        }
        if (!dumpMetadataFile.exists()) {
            throw new FileNotFoundException("File=" + dumpMetadataFile + " not found.");
        }
        MetadataServiceType serviceType = null;
        AbstractShellClient shellClient = context.getShellClient();
        // Only an MdShellClient selects the MD type list; any other client leaves serviceType
        // null.
        if (shellClient instanceof MdShellClient) {
            serviceType = MetadataServiceType.MD;
        }

        File[] subdirectories = metadataDumpDirectory.listFiles();
        if (subdirectories != null) {
            for (File metadataType : subdirectories) {
                // If the shell client is not an MdShellClient, serviceType stays null and isValidType
                // falls back to the metadata type list.
                if (metadataType.isDirectory() && DumpUtils.isValidType(serviceType, metadataType.getName())) {
                    File[] files = metadataType.listFiles();
                    if (files != null) {
                        for (File metadataFile : files) {
                            // The parse check runs first, so files that cannot be parsed are never
                            // reported even when their checksum changed.
                            if (isMappableToMd(metadataFile) && modifiedSinceDumpMd5(metadataFile, dumpMetadataFile)) {
                                if (isValidJsonFilename(metadataFile)) {
                                    modifiedMetadata.add(metadataFile);
                                }
                            }
                        }
                    }
                }
            }
        }
        return modifiedMetadata;
    }

    /**
     * Rewrites the object into newName in the same directory with its name set to newName without
     * extension and its "links" property removed; the old file stays in place. Example: newName
     * "sales" gives object name "sales" and file "sales.json".
     */
    public static File renameLocalObject(File oldFile, String newName) throws IOException {
        // oldFile must be a wrapper; a parse error raises DumpFileReadException.
        MdObjectDumpDTO localMdObjectDump = loadFileAsMdObjectDump(oldFile);
        MdObjectDTO localMdObject = localMdObjectDump.getContent();

        // change the name of the object, remove links and save local object
        String newObjectName = FilenameUtils.removeExtension(newName);
        localMdObject.setName(newObjectName);
        Map<String, Object> additionalProperties = localMdObject.getAdditionalProperties();
        additionalProperties.remove("links");
        localMdObject.setAdditionalProperties(additionalProperties);
        localMdObjectDump.setContent(localMdObject);

        String parentDir = FilenameUtils.getFullPath(oldFile.getAbsolutePath());
        File newFile = Paths.get(parentDir, newName).toFile();
        // saveObjectToJson appends .json when missing, so the file written can differ from newFile
        // when newName lacks the extension.
        saveObjectToJson(localMdObjectDump, newFile.getPath());
        return newFile;
    }

    /**
     * Keeps the files that are not valid wrappers, that is bare objects and files that cannot be
     * parsed, despite the method name.
     */
    public static List<File> filterWrappedMetadataFiles(List<File> metadataFiles) {
        return metadataFiles.stream()
                .filter(file -> !isValidMdObjectDump(file))
                .collect(Collectors.toList());
    }

    /**
     * Keeps only the files that parse and validate as wrappers, despite the method name.
     */
    public static List<File> filterUnwrappedMetadataFiles(List<File> metadataFiles) {
        return metadataFiles.stream()
                .filter(DumpUtils::isValidMdObjectDump)
                .collect(Collectors.toList());
    }

    /**
     * Keeps the files that parse as a valid wrapper or as a bare object, despite the method name.
     */
    public static List<File> filterUnmappableMetadataFiles(List<File> metadataFiles) {
        return metadataFiles.stream()
                .filter(DumpUtils::isMappableToMd)
                .collect(Collectors.toList());
    }

    /**
     * Keeps the files that parse neither way, despite the method name.
     */
    public static List<File> filterMappableMetadataFiles(List<File> metadataFiles) {
        return metadataFiles.stream()
                .filter(file -> !isMappableToMd(file))
                .collect(Collectors.toList());
    }

    /**
     * Returns the files whose names are not among the metadataContent keys of the context's
     * dumpMetadata.json; dataContent is not consulted.
     */
    public static List<File> filterFilesPresentInMd5List(ShellContext context, List<File> files) throws IOException {
        List<File> filesNotPresentInMd5List = new ArrayList<>();
        DumpMetadataDTO dumpMetadataDTO = DumpUtils.loadFileAsDumpMetadataFile(context.getDumpMetadataFile());
        Map<String, String> dumpContent = dumpMetadataDTO.getMetadataContent();
        if (dumpContent != null) {
            for (File file : files) {
                if (!dumpContent.containsKey(file.getName())) {
                    filesNotPresentInMd5List.add(file);
                }
            }
            return filesNotPresentInMd5List;
        } else {
            // Without a metadataContent section the input list itself is returned, not a new list.
            return files;
        }
    }

    /**
     * Counts files per type subdirectory of dumpDirectory/metadata; e.g. three files under
     * metadata/views give "views" → 3.
     */
    public static HashMap<String, Integer> getMetadataObjectsDumpList(File dumpDirectory) throws FileNotFoundException {
        File metadataDumpDirectory = Paths.get(dumpDirectory.getAbsolutePath(), "metadata")
                .toFile();
        HashMap<String, Integer> objects = new HashMap<>();

        if (!metadataDumpDirectory.exists()) {
            throw new FileNotFoundException("Directory=" + metadataDumpDirectory + " not found.");
        }
        File[] subdirectories = metadataDumpDirectory.listFiles();
        if (subdirectories != null) {
            for (File metadataType : subdirectories) {
                File[] files = metadataType.listFiles();
                // A subdirectory with no files gets no entry at all rather than a count of 0.
                if (files != null && metadataType.isDirectory()) {
                    for (int i = 0; i < files.length; i++) {
                        if (objects.containsKey(metadataType.getName())) {
                            Integer objectCount = objects.get(metadataType.getName());
                            objectCount++;
                            objects.put(metadataType.getName(), objectCount);
                        } else {
                            objects.put(metadataType.getName(), 1);
                        }
                    }
                }
            }
        }
        return objects;
    }

    /**
     * File name → MD5 for every file in every type subdirectory of dumpDirectory/metadata, in
     * listing order.
     */
    public static LinkedHashMap<String, String> getMetadataObjectsMD5List(File dumpDirectory) throws FileNotFoundException {
        File metadataDumpDirectory = Paths.get(dumpDirectory.getAbsolutePath(), "metadata")
                .toFile();
        LinkedHashMap<String, String> objects = new LinkedHashMap<>();
        if (!metadataDumpDirectory.exists()) {
            throw new FileNotFoundException("Directory=" + metadataDumpDirectory.getAbsolutePath() + " not found.");
        }

        File[] subdirectories = metadataDumpDirectory.listFiles();
        if (subdirectories != null) {
            for (File metadataType : subdirectories) {
                File[] files = metadataType.listFiles();
                if (files != null && metadataType.isDirectory()) {
                    for (File object : files) {
                        String md5 = DumpUtils.calculateMD5(object);
                        // Keys are bare file names, so the same name in two type subdirectories
                        // keeps only the later checksum.
                        objects.put(object.getName(), md5);
                    }
                }
            }
        }
        return objects;
    }

    /**
     * File name → MD5 for every entry of dumpDirectory/data, whatever its name; an entry that
     * cannot be read as a file makes calculateMD5 throw.
     */
    public static LinkedHashMap<String, String> getDataFilesMD5List(File dumpDirectory) throws FileNotFoundException {
        File dataDumpDirectory = Paths.get(dumpDirectory.getAbsolutePath(), "data")
                .toFile();
        LinkedHashMap<String, String> data = new LinkedHashMap<>();

        if (!dataDumpDirectory.exists()) {
            throw new FileNotFoundException("Directory=" + dataDumpDirectory + " not found.");
        }
        File[] files = dataDumpDirectory.listFiles();
        if (files != null) {
            for (File csvFile : files) {
                String md5 = DumpUtils.calculateMD5(csvFile);
                data.put(csvFile.getName(), md5);
            }
        }
        return data;
    }

    /**
     * File name → human-readable size of each entry of dumpDirectory/data; e.g. 2048 bytes show as
     * "2 KB".
     */
    public static HashMap<String, String> getDataDumpList(File dumpDirectory) throws FileNotFoundException {
        File dataDumpDirectory = Paths.get(dumpDirectory.getAbsolutePath(), "data")
                .toFile();
        HashMap<String, String> csvFiles = new HashMap<>();

        if (!dataDumpDirectory.exists()) {
            throw new FileNotFoundException("Directory=" + dataDumpDirectory + " not found.");
        }
        File[] files = dataDumpDirectory.listFiles();
        if (files != null) {
            for (File csvFile : files) {
                String readableFileSize = FileUtils.byteCountToDisplaySize(csvFile.length());
                csvFiles.put(csvFile.getName(), readableFileSize);
            }
        }
        return csvFiles;
    }

    /**
     * Pretty-prints the object as UTF-8 JSON at path, adding .json when missing, and overwrites
     * any existing file.
     */
    public static void saveObjectToJson(Object object, String path) throws IOException {
        path = appendExtension(path, ".json");
        // pretty printer configured for CA
        CanPrettyPrinter canPrettyPrinter = new CanPrettyPrinter();
        // The file is opened, and so truncated, before serialization; a serialization error is
        // reported as DumpFileWriteException, other I/O errors pass through.
        try (Writer writer = new BufferedWriter(new OutputStreamWriter(
                new FileOutputStream(path), "UTF-8"))) {
            ObjectWriter ow = mapper.writer().with(canPrettyPrinter);
            writer.write(ow.writeValueAsString(object));
        } catch (IOException ex) {
            if (ex instanceof JsonProcessingException) {
                throw new DumpFileWriteException("Cannot write file to path=" + path);
            } else {
                throw ex;
            }
        }
    }

    public static void saveStringToJson(String content, String path) throws IOException {
        path = appendExtension(path, ".json");
        // pretty printer configured for CA
        CanPrettyPrinter canPrettyPrinter = new CanPrettyPrinter();
        try {
            // The string is parsed and rewritten so the file gets the same pretty-printed layout
            // as saved objects. Invalid JSON ends in DumpFileWriteException before the file is
            // opened, so an existing file keeps its content.
            Object json = mapper.readValue(content, Object.class); // converts json string to Java object
            ObjectWriter ow = mapper.writer().with(canPrettyPrinter);
            // The printer is attached twice; the second with() on the same instance makes no
            // difference to the output.
            String text = ow.with(canPrettyPrinter).writeValueAsString(json);
            try (Writer writer = new BufferedWriter(new OutputStreamWriter(
                    new FileOutputStream(path), "UTF-8"))) {
                writer.write(text);
            }
        } catch (IOException ex) {
            if (ex instanceof JsonProcessingException) {
                throw new DumpFileWriteException("Cannot write file to path=" + path);
            } else {
                throw ex;
            }
        }
    }

    /**
     * Writes or appends UTF-8 text to path plus .csv when missing; any I/O error becomes an
     * unchecked DumpFileWriteException, so callers see no checked exception.
     */
    public static void saveStringToCsv(String content, String path, boolean append) {
        path = appendExtension(path, ".csv");
        try (Writer writer = new BufferedWriter(new OutputStreamWriter(
                new FileOutputStream(path, append), "UTF-8"))) {
            writer.write(content);
        } catch (IOException ex) {
            throw new DumpFileWriteException("Cannot write file to path=" + path);
        }
    }

    /**
     * Copies the stream into path plus .csv when missing, overwriting the file, in chunks of up to
     * 8 KiB. The input stream is read to its end but not closed; closing it stays with the caller.
     */
    public static void saveInputStreamToCsv(InputStream csvInputStream, String path) throws IOException {
        path = appendExtension(path, ".csv");
        File csvFile = new File(path);
        try (OutputStream outputStream = new FileOutputStream(csvFile)) {
            int read;
            byte[] buffer = new byte[8 * 1024];
            while ((read = csvInputStream.read(buffer)) != -1) {
                outputStream.write(buffer, 0, read);
            }
        }
    }

    /**
     * Counts lines through Files.lines, which decodes UTF-8; bytes that are not valid UTF-8 make
     * the count throw UncheckedIOException.
     */
    public static long getLineCount(File file) throws IOException {
        // try-with-resources closes the stream, which releases the file handle that Files.lines
        // holds open.
        try (Stream<String> lines = Files.lines(file.toPath())) {
            return lines.count();
        }
    }

    /**
     * Checks a directory name against the MD type list when serviceType is MD, and against the
     * metadata type list for anything else, null included.
     */
    protected static boolean isValidType(MetadataServiceType serviceType, String directoryName) {
        if (serviceType == MetadataServiceType.MD) {
            return MdObjectType.isValidMdType(directoryName);
        } else {
            return MetadataObjectType.isValidMetadataType(directoryName);
        }
    }

    /**
     * A dump directory is any directory whose whole name matches DUMP_ID_PATTERN; its contents are
     * not checked.
     */
    public static boolean isValidDumpDirectory(File directory) {
        return directory.isDirectory() && DUMP_ID_PATTERN.matcher(directory.getName()).matches();
    }

    public static boolean isValidCsvFilename(File file) {
        return CSV_PATTERN.matcher(file.getName()).matches();
    }

    /**
     * Same rule as isValidCsvFilename with a lower-case .json suffix.
     */
    public static boolean isValidJsonFilename(File file) {
        return JSON_PATTERN.matcher(file.getName()).matches();
    }

    /**
     * Case-sensitive suffix check: "a.json" is unchanged, while "a" and "a.JSON" become "a.json"
     * and "a.JSON.json".
     */
    public static String appendExtension(String name, String extension) {
        if (!name.endsWith(extension)) {
            name = name + extension;
        }
        return name;
    }

    /**
     * Uses the shared ISO_8601_FORMAT instance; wrapMdObject writes dump times with it and
     * modifiedSinceDumpDate reads them back.
     */
    public static String formatTimeToIso8601(Date date) {
        return ISO_8601_FORMAT.format(date);
    }

    public static Date parseTimeFromIso8601(String date) throws ParseException {
        return ISO_8601_FORMAT.parse(date);
    }

    /**
     * Turns a dump directory name in the DUMP_ID_FORMAT layout back into a Date, throwing
     * ParseException on any other name.
     */
    public static Date parseTimeFromDumpId(String date) throws ParseException {
        return DUMP_ID_FORMAT.parse(date);
    }

    /**
     * Empties every type subdirectory of the metadata dump; the subdirectories themselves stay.
     */
    public static void cleanMetadataDirectories(File metadataDumpDirectory) throws IOException {
        // A missing or unreadable directory yields null and the call does nothing.
        File[] subdirectories = metadataDumpDirectory.listFiles();
        if (subdirectories != null) {
            for (File metadataType : subdirectories) {
                if (metadataType.isDirectory()) {
                    // Top-level files are left in place; only subdirectory contents are deleted,
                    // recursively.
                    FileUtils.cleanDirectory(metadataType);
                }
            }
        }
    }

    /**
     * The config file written by the setup command, or null when there is none.
     */
    public static File fetchConfigFile() {
        File configFile = Paths.get(System.getProperty("user.home"), ".cleverMaps", "config.txt").toFile();
        // isFile rejects directories, so a directory at that path also yields null.
        return configFile.isFile() ? configFile : null;
    }

    /**
     * Files of one type subdirectory (plural type name) of the metadata dump; empty when the
     * subdirectory is missing.
     */
    public static List<File> findAllMetadataOfTypeInDump(File metadataDumpDirectory, String objectType) {
        List<File> metadataFiles = new ArrayList<>();
        // The type name is used directly as the subdirectory name; listFiles returns null for a
        // missing path, leaving the list empty.
        File[] files = Paths.get(metadataDumpDirectory.getAbsolutePath(), objectType).toFile().listFiles();
        if (files != null) {
            Collections.addAll(metadataFiles, files);
        }
        return metadataFiles;
    }

    /**
     * Server objects of the current project that have no file in the dump. A dump file matches an
     * object when it lies in the object's type subdirectory and is named after the object.
     */
    public static List<MdObjectDTO> findAllMissingFilesInDump(ShellContext context, List<File> metadataFiles) throws IOException {
        Set<String> dumpedObjects = new HashSet<>();
        for (File metadataFile : metadataFiles) {
            // Key is "type/name"; e.g. metadata/views/sales.json becomes "views/sales", which
            // matches a server view named "sales".
            dumpedObjects.add(metadataFile.getParentFile().getName() + "/" + removeExtension(metadataFile.getName(), ".json"));
        }

        List<MdObjectDTO> missingObjects = new ArrayList<>();
        // Fetches the full object list of the project from the server in one call, then walks it
        // by type.
        MdObjectsList objectsList = context.getShellClient().getObjectsList(context);
        // Only types in MdObjectType.getList() are compared; server objects of other types are
        // never reported.
        for (String objectType : MdObjectType.getList()) {
            for (MdObjectDTO mdObject : objectsList.getObjectsList(objectType)) {
                if (!dumpedObjects.contains(objectType + "/" + mdObject.getName())) {
                    missingObjects.add(mdObject);
                }
            }
        }
        return missingObjects;
    }

    /**
     * Names of the dumped datasets with at least one calculated property, i.e. an item of
     * ref.properties that has a "calculated" field. Wrapped and unwrapped files are both read.
     */
    public static List<String> findDatasetsWithCalculated(File metadataDumpDirectory) throws IOException {
        List<String> datasetsWithCalculated = new ArrayList<>();
        for (File datasetFile : findAllMetadataOfTypeInDump(metadataDumpDirectory, "datasets")) {
            // Parse errors from readTree propagate; a file that is not JSON stops the whole scan.
            JsonNode dataset = mapper.readTree(datasetFile);
            // A wrapper keeps the dataset under "content", while a bare dataset file is the object
            // itself, so both layouts reach the same node.
            if (dataset.has("content")) {
                dataset = dataset.get("content");
            }
            // path() yields a missing node instead of null, so a dataset without ref or properties
            // simply contributes no iterations.
            for (JsonNode property : dataset.path("ref").path("properties")) {
                if (property.has("calculated")) {
                    datasetsWithCalculated.add(dataset.path("name").asText());
                    // One match is enough; break avoids adding the same dataset name twice.
                    break;
                }
            }
        }
        return datasetsWithCalculated;
    }

    /**
     * Wrapped dump files of the given types; files that are not valid dump wrappers are skipped.
     */
    public static List<MdObjectDumpDTO> loadMdObjectTypeDumps(File metadataDumpDirectory, List<MdObjectTypeEnum> objectTypes) throws IOException {
        List<MdObjectDumpDTO> mdObjectDumps = new ArrayList<>();
        for (MdObjectTypeEnum objectType : objectTypes) {
            for (File file : findAllMetadataOfTypeInDump(metadataDumpDirectory, objectType.toStringPlural())) {
                // Each matching file is parsed twice: once to validate and once to load.
                if (isValidMdObjectDump(file)) {
                    mdObjectDumps.add(loadFileAsMdObjectDump(file));
                }
            }
        }
        return mdObjectDumps;
    }

    /**
     * Objects of the types whose flag is true, unwrapped when they are dumps. Datasets are left out,
     * they are loaded on their own. A non-empty name list keeps only the named objects.
     */
    public static List<MdObjectDTO> loadMdObjectsFromPath(File metadataDumpDirectory, Map<String, Boolean> typesToLoad, List<String> namesToLoad) throws IOException {
        List<MdObjectDTO> mdObjects = new ArrayList<>();
        for (String objectType : MdObjectType.getList()) {
            // Boolean.TRUE.equals treats both a missing key and an explicit false as "do not
            // load".
            if (objectType.equals("datasets") || !Boolean.TRUE.equals(typesToLoad.get(objectType))) {
                continue;
            }
            for (File file : findAllMetadataOfTypeInDump(metadataDumpDirectory, objectType)) {
                MdObjectDTO mdObject;
                // Wrapped files are unwrapped so the object carries the stored version; any other
                // file must parse as a bare MdObjectDTO or DumpFileReadException is thrown.
                if (isValidMdObjectDump(file)) {
                    mdObject = unwrapMdObject(loadFileAsMdObjectDump(file));
                } else {
                    mdObject = loadFileAsClass(file, MdObjectDTO.class);
                }
                // The name filter is applied after parsing, so every file of a selected type is
                // read even when only a few names are wanted.
                if (namesToLoad.isEmpty() || namesToLoad.contains(mdObject.getName())) {
                    mdObjects.add(mdObject);
                }
            }
        }
        return mdObjects;
    }

    /**
     * Reads the config file (java.util.Properties format) into the config. Keys absent from the
     * file leave their fields null; without a file the config stays empty.
     */
    public static void loadProperties(ShellConfig config, File configFile) throws IOException {
        if (configFile == null) {
            return;
        }
        Properties properties = new Properties();
        try (InputStream inputStream = new FileInputStream(configFile)) {
            properties.load(inputStream);
        }
        config.setAccessToken(properties.getProperty("accessToken"));
        config.setServer(properties.getProperty("server"));
        config.setProxyHost(properties.getProperty("proxyHost"));
        // The port is set only when present; a non-numeric value makes Integer.parseInt throw
        // NumberFormatException.
        if (properties.getProperty("proxyPort") != null) {
            config.setProxyPort(Integer.parseInt(properties.getProperty("proxyPort")));
        }
        config.setDumpDirectory(properties.getProperty("dumpDirectory"));
        config.setS3AccessKeyId(properties.getProperty("s3AccessKeyId"));
        config.setS3SecretAccessKey(properties.getProperty("s3SecretAccessKey"));
    }

    /**
     * Updates the config file from the config: a null value (option not given) keeps the stored
     * one, an empty value (option given without a value) removes it. A proxy port of 0 counts as
     * not given.
     */
    public static void saveProperties(ShellConfig config, File configFile) throws IOException {
        Properties properties = new Properties();
        // The existing file is loaded first so keys that are not updated keep their stored values;
        // the file must already exist or FileNotFoundException is thrown.
        try (InputStream inputStream = new FileInputStream(configFile)) {
            properties.load(inputStream);
        }
        updateProperty(properties, "accessToken", config.getAccessToken());
        updateProperty(properties, "server", config.getServer());
        updateProperty(properties, "proxyHost", config.getProxyHost());
        if (config.getProxyPort() != null && config.getProxyPort() != 0) {
            updateProperty(properties, "proxyPort", config.getProxyPort().toString());
        }
        updateProperty(properties, "dumpDirectory", config.getDumpDirectory());
        updateProperty(properties, "s3AccessKeyId", config.getS3AccessKeyId());
        updateProperty(properties, "s3SecretAccessKey", config.getS3SecretAccessKey());
        try (OutputStream outputStream = new FileOutputStream(configFile)) {
            // Rewrites the whole file; Properties.store with a null comment still writes its
            // timestamp comment line.
            properties.store(outputStream, null);
        }
    }

    /**
     * Example: null leaves "server" as stored, "" removes it, and "host" replaces it.
     */
    private static void updateProperty(Properties properties, String key, String value) {
        if (value == null) {
            return;
        }
        if (value.isEmpty()) {
            properties.remove(key);
        } else {
            properties.setProperty(key, value);
        }
    }

    /**
     * Case-sensitive suffix check; a name without the extension is returned unchanged.
     */
    public static String removeExtension(String name, String extension) {
        if (name.endsWith(extension)) {
            // Example: removeExtension("sales.json", ".json") returns "sales", while "sales.JSON"
            // stays as it is.
            name = name.substring(0, name.length() - extension.length());
        }
        return name;
    }

    /**
     * Writes the text as it is, without parsing it as JSON, so text with conflict markers can be
     * saved.
     */
    public static void saveStringToJsonUnchecked(String content, String path) throws IOException {
        // Creates or overwrites the file at path plus .json when missing; unlike saveStringToJson,
        // I/O errors are not converted.
        path = appendExtension(path, ".json");
        try (Writer writer = new BufferedWriter(new OutputStreamWriter(
                new FileOutputStream(path), "UTF-8"))) {
            writer.write(content);
        }
    }

    /**
     * The object held in the dump wrapper, carrying the wrapper's version.
     */
    public static MdObjectDTO unwrapMdObject(MdObjectDumpDTO mdObjectDump) {
        MdObjectDTO mdObject = mdObjectDump.getContent();
        // The wrapper stores the version as text; a non-numeric version throws
        // NumberFormatException, and a null version leaves the object's own version in place.
        if (mdObjectDump.getVersion() != null) {
            mdObject.setVersion(Long.parseLong(mdObjectDump.getVersion()));
        }
        return mdObject;
    }

    /**
     * Parse errors propagate as JsonProcessingException; a wrapper that violates its constraints
     * throws ValidationViolationException naming the file.
     */
    public static void validateMdObjectDump(File file) throws IOException {
        // Validates the wrapper exactly as read, content included, unlike isValidMdObjectDump,
        // which swaps in an empty content object first.
        MdObjectDumpDTO mdObjectDump = mapper.readValue(file, MdObjectDumpDTO.class);
        Set<ConstraintViolation<MdObjectDumpDTO>> violations = validator.validate(mdObjectDump);
        if (!violations.isEmpty()) {
            throw new ValidationViolationException(violations, file.getName());
        }
    }

    /**
     * Wraps the object for the dump: its URL in the project, the dump time and its version.
     */
    public static MdObjectDumpDTO wrapMdObject(String projectId, MdObjectDTO mdObject) {
        MdObjectDumpDTO mdObjectDump = new MdObjectDumpDTO();
        // The URL is built from the project id, the plural type name and the object id, the same
        // values wasModifiedOnServer later uses to query the ETag.
        mdObjectDump.setUrl(UriUtils.objectIdToURI(projectId, mdObject.getType().toStringPlural(), mdObject.getId()).toString());
        mdObjectDump.setDumpTime(formatTimeToIso8601(new Date()));
        // A null version is stored as null rather than as the string "null".
        mdObjectDump.setVersion(Objects.toString(mdObject.getVersion(), null));
        mdObjectDump.setContent(mdObject);
        return mdObjectDump;
    }
}
