/*
 * Updates objects in the opened dump from the server, either one named object or all objects, and
 * then records the dump time in the dump's metadata file. The work is delegated to the
 * AbstractShellClient held by the shared context. The force flag is passed through unchanged, and
 * per the option's help it decides whether local changes are overwritten. Errors are handed to
 * ShellExceptionHandler.
 */
package com.taltara.shell.commands.dump;

import com.taltara.common.util.UriTool;
import com.taltara.shell.client.AbstractShellClient;
import com.taltara.shell.config.ShellContext;
import com.taltara.shell.exception.ShellExceptionHandler;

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
public class FetchCommand implements CommandMarker {

    static final Logger logger = LoggerFactory.getLogger(FetchCommand.class);

    private final ShellContext context;

    @Autowired
    public FetchCommand(final ShellContext context) {
        this.context = context;
    }

    /**
     * This indicator method is necessary to implement, in order to prevent users from
     * performing actions if they haven't yet opened a dump.
     *
     * @return if this command is currently available
     */
    @CliAvailabilityIndicator("fetch")
    public boolean isCommandAvailable() {
        return context.isOpenDump();
    }

    @CliCommand(value = "fetch", help = "Fetch objects that have changed on server and update objects in dump.")
    public void fetchCmd(
            //@formatter:off
            @CliOption(key = "force", mandatory = false, specifiedDefaultValue = "true",
                    unspecifiedDefaultValue = "false",
                    help = "Overwrite all local changes.") final boolean force,
            @CliOption(key = "objectName", mandatory = false,
                    help = "Name of the object to fetch (with or without \".json\" extension).") final String objectName
            //@formatter:on
    ) throws Exception {

        try {
            MDC.put("requestId", UriTool.randomId());

            AbstractShellClient shellClient = context.getShellClient();

            // A non-null name selects the single-object fetch; per the option's help the name may
            // carry the .json extension or not.
            if (objectName != null) {
                shellClient.fetchSingleObject(context, objectName, force);
            } else {
                shellClient.fetchAllObjects(context, force);
            }
            // Runs only after either fetch returns without an exception; a failed fetch leaves the
            // recorded dump time unchanged.
            shellClient.updateDumpTimeInMetadataDumpFile(context);
        } catch (Exception ex) {
            ShellExceptionHandler.handle(ex, context);
        }
    }
}
