/*
 * Provides the "validate" shell command, which asks the DWH service to check a project's data
 * model and data integrity and prints every violation it reports. The command takes the project
 * from --project or else from the context's current project, builds a DwhShellClient from the
 * context, then runs the model check and the data check as two separate requests unless skipped.
 * Each check prints a header and one line per violation message, or a single line saying there are
 * none. The command is offered only while a server, a user email and a current project are set.
 */
package com.taltara.shell.commands.project;

import com.taltara.common.libs.aws.stepfunctions.machines.dto.ValidateResponse;
import com.taltara.common.libs.aws.stepfunctions.machines.dto.Violation;
import com.taltara.common.util.UriTool;
import com.taltara.shell.client.DwhShellClient;
import com.taltara.shell.config.ShellContext;
import com.taltara.shell.exception.ShellExceptionHandler;

import java.io.IOException;
import java.util.List;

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
public class ValidateCommand implements CommandMarker {

    static final Logger logger = LoggerFactory.getLogger(ValidateCommand.class);

    /**
     * Shared shell state supplying the REST client, proxy settings and the default project.
     */
    private final ShellContext context;

    @Autowired
    public ValidateCommand(ShellContext context) {
        this.context = context;
    }

    @CliAvailabilityIndicator(value = {"validate"})
    public boolean isCommandAvailable() {
        // Spring Shell offers "validate" only when all three context values are non-null.
        return context.getConnectedServer() != null &&
                context.getUserEmail() != null &&
                context.getCurrentProject() != null;
    }

    @CliCommand(value = "validate", help = "Validate the project's data model and data integrity.")
    public void validateCmd(
            @CliOption(key = {"project"}, mandatory = false, help = "Project ID of other project which will be validated.")
            final String projectId,
            @CliOption(key = {"skipModel"}, mandatory = false, specifiedDefaultValue = "true",
                    unspecifiedDefaultValue = "false", help = "Skip DWH model validation.")
            final boolean skipModel,
            @CliOption(key = {"skipData"}, mandatory = false, specifiedDefaultValue = "true",
                    unspecifiedDefaultValue = "false", help = "Skip DWH data validation.")
            final boolean skipData
    ) throws Exception {
        // Exceptions from either validation request go to ShellExceptionHandler rather than
        // propagating out of the command.
        try {
            MDC.put("requestId", UriTool.randomId());
            String project = projectId;
            if (project == null) {
                project = context.getCurrentProject();  // use default project if no project was specified via --project switch
            }
            logger.error("Validating DWH model/data integrity of project {}...\n", project);
            DwhShellClient dwhShellClient = new DwhShellClient(context.getCanRestClient(),
                    context.getProxyHost(), context.getProxyPort());
            // The model check always runs before the data check; with both --skipModel and
            // --skipData only the opening message prints.
            if (!skipModel) {
                printModelViolations(project, dwhShellClient);
            }
            if (!skipData) {
                printDataViolations(project, dwhShellClient);
            }
        } catch (Exception ex) {
            ShellExceptionHandler.handle(ex, context);
        }
    }

    /**
     * Differs from printDataViolations only in the two boolean flags sent (false, true here) and
     * in the wording of its output.
     */
    protected void printModelViolations(String projectId, DwhShellClient dwhShellClient) throws IOException {
        ValidateResponse validateResponse = dwhShellClient.validateProjectIntegrity(context.getCanRestClient(),
                projectId, false, true);
        List<Violation> modelViolations = validateResponse.getViolations();
        if (!modelViolations.isEmpty()) {
            logger.error("There are following DWH model violations in project {}:", projectId);
            for (Violation violation : modelViolations) {
                logger.error(violation.getMessage());
            }
            // A blank line separates the violation list from any output that follows.
            logger.error("");
        } else {
            logger.error("There are no DWH model violations in project {}\n", projectId);
        }
    }

    /**
     * Sends the flags in the opposite order (true, false) to request the data check.
     */
    protected void printDataViolations(String projectId, DwhShellClient dwhShellClient) throws IOException {
        ValidateResponse validateResponse = dwhShellClient.validateProjectIntegrity(context.getCanRestClient(),
                projectId, true, false);
        List<Violation> dataViolations = validateResponse.getViolations();
        if (!dataViolations.isEmpty()) {
            logger.error("There are following DWH data violations in project {}:", projectId);
            for (Violation violation : dataViolations) {
                logger.error(violation.getMessage());
            }
            logger.error("");
        } else {
            logger.error("There are no DWH data violations in project {}\n", projectId);
        }
    }
}
