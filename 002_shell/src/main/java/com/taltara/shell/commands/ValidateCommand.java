/*
 * Implements the "validate" shell command, which asks the DWH service to check a project's model
 * and data integrity and writes any reported violations through the logger. validateCmd resolves
 * the project (the option value, or else the context's current project) and then runs the model
 * check before the data check. Each check builds its own DwhClient on the context's REST client
 * and makes a separate validateProjectIntegrity call. The skip flags can turn off either check,
 * and any exception is passed to ShellExceptionHandler.
 */
package com.taltara.shell.commands;

import com.taltara.common.rest.util.UriTool;
import com.taltara.service.dwh.client.DwhClient;
import com.taltara.service.dwh.rest.dto.DwhValidateResponse;
import com.taltara.service.dwh.rest.dto.DwhValidateViolation;
import com.taltara.shell.config.ShellContext;
import com.taltara.shell.exception.ShellExceptionHandler;

import java.util.List;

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
public class ValidateCommand implements CommandMarker {

    static final Logger logger = LoggerFactory.getLogger(ValidateCommand.class);
    @Value("${service.name}")
    private String serviceName;

    private ShellContext context;

    @Autowired
    public ValidateCommand(ShellContext context) {
        this.context = context;
    }

    /**
     * All three context values must be set, including a current project even when --project is
     * given.
     */
    @CliAvailabilityIndicator({ "validate" })
    public boolean isCommandAvailable() {
        return context.getConnectedServer() != null && context.getLoggedUser() != null && context.getCurrentProject() != null;
    }

    @CliCommand(value = { "validate" }, help = "Validate project's DWH data integrity.")
    public void validateCmd(
            @CliOption(key = { "project" },
                    mandatory = false, help = "ProjectId of TaltaRa project which will be validated.") String projectId,
            @CliOption(key = { "skipModel" },
                    mandatory = false,
                    specifiedDefaultValue = "true",
                    unspecifiedDefaultValue = "false",
                    help = "Skip DWH model validation.") boolean skipModel,
            @CliOption(key = { "skipData" },
                    mandatory = false,
                    specifiedDefaultValue = "true",
                    unspecifiedDefaultValue = "false",
                    help = "Skip DWH data validation.") boolean skipData
    ) {

        try {

            MDC.put("requestId", UriTool.randomId());
            // A null option means the user gave no --project, so the current project is validated.
            String project = projectId;

            if (project == null) {
                project = context.getCurrentProject();
            }

            // Every message of this command, including normal progress, is written at error level.
            logger.error("Validating DWH data integrity of project {}...\n", project);

            if (!skipModel) {
                printModelViolations(project);
            }
            if (!skipData) {
                printDataViolations(project);
            }

        } catch (Exception ex) {
            ShellExceptionHandler.handle(ex, context.isExitOnError());
        }
    }

    /**
     * The two boolean arguments are the reverse of those passed in printDataViolations.
     */
    protected void printModelViolations(String projectId) {
        DwhClient dwhClient = new DwhClient(context.getCanRestClient());
        DwhValidateResponse validateResponse = dwhClient.validateProjectIntegrity(projectId, false, true);
        List<DwhValidateViolation> modelViolations = validateResponse.getViolations();
        // Prints a heading, one line per violation message and then an empty line as a separator;
        // with no violations it prints a single line saying so.
        if (modelViolations.size() > 0) {
            logger.error("There are following DWH model violations in project {}:", projectId);
            for (DwhValidateViolation violation : modelViolations) {
                logger.error(violation.getMessage());
            }
            logger.error("");
        } else {
            logger.error("There are no DWH model violations in project {}\n", projectId);
        }
    }

    /**
     * Mirrors printModelViolations apart from the swapped booleans and the word "data" in its
     * messages.
     */
    protected void printDataViolations(String projectId) {
        DwhClient dwhClient = new DwhClient(context.getCanRestClient());
        DwhValidateResponse validateResponse = dwhClient.validateProjectIntegrity(projectId, true, false);
        List<DwhValidateViolation> dataViolations = validateResponse.getViolations();
        if (dataViolations.size() > 0) {
            logger.error("There are following DWH data violations in project {}:", projectId);
            for (DwhValidateViolation violation : dataViolations) {
                logger.error(violation.getMessage());
            }
            logger.error("");
        } else {
            logger.error("There are no DWH data violations in project {}\n", projectId);
        }
    }
}
