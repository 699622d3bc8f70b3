/*
 * Provides the truncateProject shell command, which asks the job service to delete all metadata
 * and data of the currently selected project. It uses the same availability rule as the other
 * project commands: connected server, known user and a selected project. Each run tags its logs
 * with a new request id and builds a new JobShellClient. The work is delegated to that client with
 * the shared ShellContext, from which it can take the server and project. Any exception goes to
 * ShellExceptionHandler.
 */
package com.taltara.shell.commands.project;

import com.taltara.common.util.UriTool;
import com.taltara.shell.client.JobShellClient;
import com.taltara.shell.config.ShellContext;
import com.taltara.shell.exception.ShellExceptionHandler;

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
public class TruncateProjectCommand implements CommandMarker {

    final static Logger logger = LoggerFactory.getLogger(TruncateProjectCommand.class);

    @Value("${service.name}")
    private String serviceName;

    private ShellContext context;

    @Autowired
    public TruncateProjectCommand(ShellContext context) {
        this.context = context;
    }

    @CliAvailabilityIndicator({"truncateProject"})
    public boolean isCommandAvailable() {
        // The command is offered only when all three context values are non-null.
        return context.getConnectedServer() != null && context.getUserEmail() != null && context.getCurrentProject() != null;
    }

    @CliCommand(value = "truncateProject", help = "Deletes all metadata and data from the project.")
    public void truncateProjectCmd() throws Exception {
        try {
            // A new random requestId per run keeps this truncate's log lines separate from earlier
            // commands.
            MDC.put("requestId", UriTool.randomId());

            // A new client is created on every call, and the command itself keeps no client state
            // between runs.
            JobShellClient jobClient = new JobShellClient();
            jobClient.truncateProject(context);

        } catch (Exception ex) {
            // Errors from the remote truncate are handled with the context.
            ShellExceptionHandler.handle(ex, context);
        }
    }
}
