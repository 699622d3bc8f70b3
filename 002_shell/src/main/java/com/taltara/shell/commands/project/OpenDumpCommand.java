/*
 * Provides the openDump shell command, which marks an existing local dump of the current project
 * as opened in the shared ShellContext. It first builds the shell directory through
 * DumpProjectCommand. It then requires both the project's subdirectory there and a dump metadata
 * file known to the context. On success it sets the open-dump flag, reads the metadata and logs
 * the project name, dump time and project path. Otherwise it throws FileNotFoundException, which
 * the command method passes to ShellExceptionHandler.
 */
package com.taltara.shell.commands.project;

import com.taltara.common.util.UriTool;
import com.taltara.shell.DumpUtils;
import com.taltara.shell.config.ShellContext;
import com.taltara.shell.dto.DumpMetadataDTO;
import com.taltara.shell.exception.ShellExceptionHandler;

import java.io.File;
import java.io.FileNotFoundException;
import java.nio.file.Paths;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.slf4j.MDC;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.beans.factory.annotation.Value;
import org.springframework.shell.core.CommandMarker;
import org.springframework.shell.core.annotation.CliAvailabilityIndicator;
import org.springframework.shell.core.annotation.CliCommand;
import org.springframework.stereotype.Component;

@Component
public class OpenDumpCommand implements CommandMarker {

    final static Logger logger = LoggerFactory.getLogger(OpenDumpCommand.class);

    @Value("${service.name}")
    private String serviceName;

    private final ShellContext context;

    @Autowired
    public OpenDumpCommand(ShellContext context) {
        this.context = context;
    }

    @CliAvailabilityIndicator({"openDump"})
    public boolean isCommandAvailable() {
        // All three must be non-null, so the command stays hidden until a server is connected, a
        // user is known and a project is selected.
        return context.getConnectedServer() != null && context.getUserEmail() != null && context.getCurrentProject() != null;
    }

    @CliCommand(value = "openDump", help = "Open project dump.")
    public void openDumpCmd() throws Exception {
        try {
            // Puts a fresh random id under requestId in the logging context, so log lines from
            // this invocation can be grouped.
            MDC.put("requestId", UriTool.randomId());

            File shellDirectory = DumpProjectCommand.createShellDirectory(context);
            openMetadataDump(shellDirectory);
        } catch (Exception ex) {
            // Any failure, including the FileNotFoundException from openMetadataDump, is handed to
            // ShellExceptionHandler together with the context.
            ShellExceptionHandler.handle(ex, context);
        }
    }

    protected void openMetadataDump(File shellDirectory) throws Exception {
        // Resolves shellDirectory/<currentProject>; for example, a shell directory /home/u/.shell
        // and project demo give /home/u/.shell/demo.
        File projectDirectory = Paths.get(shellDirectory.getAbsolutePath(), context.getCurrentProject()).toFile();
        // If either the directory or the metadata file is missing, the dump is not opened and the
        // flag is left untouched.
        if (projectDirectory.exists() && context.hasDumpMetadataFile()) {
            // Mark dump as opened
            context.setOpenDump(true);

            // Reads the metadata file recorded in the context, only to report when the dump was
            // last written.
            DumpMetadataDTO dumpMetadata = DumpUtils.loadFileAsDumpMetadataFile(context.getDumpMetadataFile());
            logger.error("Dump of project " + context.getCurrentProject() + " opened.");
            logger.error("Last update to dump was " + dumpMetadata.getDumpTime());
            logger.error("Full path: " + context.getProjectPath());
        } else {
            // The message names the project and the context's dump directory, not the computed
            // project path.
            throw new FileNotFoundException("Dump of project=" + context.getCurrentProject() + " not found in directory " + context.getDumpDirectory() + ".");
        }
    }
}
