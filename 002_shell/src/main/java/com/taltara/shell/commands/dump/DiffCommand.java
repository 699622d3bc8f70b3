/*
 * Prints a line-by-line comparison of local metadata objects with their versions in the project.
 * It compares one named object, or, when no name is given, all wrapped modified objects as the
 * help states. The comparison text is built by a DiffClient created from the shared context. The
 * command only wraps that call with ANSI console setup and error handling, and formatDiff returns
 * the same text to other callers without either.
 */
package com.taltara.shell.commands.dump;

import com.taltara.common.util.UriTool;
import com.taltara.shell.client.DiffClient;
import com.taltara.shell.config.ShellContext;
import com.taltara.shell.exception.ShellExceptionHandler;

import java.io.IOException;

import org.fusesource.jansi.AnsiConsole;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.slf4j.MDC;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.shell.core.CommandMarker;
import org.springframework.shell.core.annotation.CliAvailabilityIndicator;
import org.springframework.shell.core.annotation.CliCommand;
import org.springframework.shell.core.annotation.CliOption;
import org.springframework.stereotype.Component;

@Component
public class DiffCommand implements CommandMarker {

    static final Logger logger = LoggerFactory.getLogger(DiffCommand.class);

    private final ShellContext context;

    private final DiffClient diffClient;

    @Autowired
    public DiffCommand(final ShellContext context) {
        this.context = context;
        diffClient = new DiffClient(context);
    }

    /**
     * This indicator method is necessary to implement, in order to prevent users from
     * performing actions if they haven't yet opened a dump.
     *
     * @return if this command is currently available
     */
    @CliAvailabilityIndicator("diff")
    public boolean isCommandAvailable() {
        return context.isOpenDump();
    }

    @CliCommand(value = "diff", help = "Compare local metadata objects with those in project line by line. " +
            "If the --objectName parameter is not specified, all wrapped modified objects are compared.")
    public void diffCmd(
            //@formatter:off
            @CliOption(key = "objectName", mandatory = false,
                    help = "Name of a single object to compare (with or without .json extension)") final String objectName
            //@formatter:on
    ) throws Exception {

        try {
            MDC.put("requestId", UriTool.randomId());

            // Installs Jansi's ANSI-aware System.out and System.err so colour codes in the diff
            // render on consoles that need it; the finally block uninstalls them even when
            // formatting throws.
            AnsiConsole.systemInstall();

            logger.error(diffClient.formatDiff(objectName));

        } catch (Exception ex) {
            ShellExceptionHandler.handle(ex, context);
        } finally {
            AnsiConsole.systemUninstall();
        }
    }

    /**
     * Passes the name, including null, straight to DiffClient, and an IOException reaches the
     * caller instead of the exception handler.
     */
    public String formatDiff(String inputName) throws IOException {
        return diffClient.formatDiff(inputName);
    }
}
