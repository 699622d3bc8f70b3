/*
 * Implements the shell's editProject command, which sends one partial update of a project's title,
 * description, status or owning organization to the server. The command is offered only while the
 * shared ShellContext holds both a connected server and a user email. A run first checks that at
 * least one new value was given and turns the status text into the DTO's enum. It then builds a
 * ProjectClient from the context's REST client, sends a single update and prints one line per
 * changed property. Any exception, including a bad status, is passed to ShellExceptionHandler
 * together with the context.
 */
package com.taltara.shell.commands.connected;

import com.taltara.common.util.UriTool;
import com.taltara.service.project.client.ProjectClient;
import com.taltara.service.project.rest.dto.project.UpdateProjectDTO;
import com.taltara.shell.config.BannerProvider;
import com.taltara.shell.config.ShellContext;
import com.taltara.shell.exception.ShellExceptionHandler;

import java.util.Arrays;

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
public class EditProjectCommand implements CommandMarker {
    static final Logger logger = LoggerFactory.getLogger(EditProjectCommand.class);

    /**
     * Reassigned on every run from the context's current REST client, so it never carries a client
     * over from an earlier connection.
     */
    protected ProjectClient projectClient;
    private ShellContext context;

    @Autowired
    public EditProjectCommand(ShellContext context) {
        this.context = context;
    }

    @CliAvailabilityIndicator("editProject")
    public boolean isCommandAvailable() {
        // Spring Shell calls this to decide whether editProject may run; both values must be
        // non-null.
        return context.getConnectedServer() != null && context.getUserEmail() != null;
    }

    @CliCommand(value = "editProject", help = "Edit project properties.")
    public void editProjectCmd(
            @CliOption(key = "project",
                    mandatory = true,
                    help = "ID of the project to edit.") final String projectId,
            @CliOption(key = "newTitle",
                    mandatory = false,
                    help = "New title of the project. Use quotes (\"sample project\") if the title contains spaces.") final String newTitle,
            @CliOption(key = "newDescription",
                    mandatory = false,
                    help = "New description of the project. Use quotes (\\\"sample description\\\") if the description contains spaces. A description can be formatted by markdown syntax.\"") final String newDescription,
            @CliOption(key = "newStatus",
                    mandatory = false,
                    help = "New status of the project. Allowed values=[\"enabled\", \"disabled\"].") final String newStatus,
            @CliOption(key = "newOrganization",
                    mandatory = false,
                    help = "New ID of the organization which will become the owner of the project.") final String newOrganization
    ) throws Exception {
        try {
            // Tags every log line of this run with a fresh random request id through the SLF4J
            // MDC.
            MDC.put("requestId", UriTool.randomId());

            // With no option given, the method returns before any client is built or any request
            // is sent.
            if ((newTitle == null) && (newDescription == null) && (newStatus == null) && (newOrganization == null)) {
                logger.error(BannerProvider.ANSI_MAGENTA + "You should specify at least one option (--newTitle, --newDescription, --newStatus, --newOrganization) for this command" + BannerProvider.ANSI_RESET);
                return;
            }
            projectClient = new ProjectClient(context.getCanRestClient());
            // Stays null when --newStatus is omitted, and that null is what the DTO receives.
            UpdateProjectDTO.ProjectStatus newProjectStatus = null;
            try {
                if (newStatus != null) {
                    // The input is upper-cased before the enum lookup, so "Disabled" is looked up
                    // as "DISABLED"; valueOf throws for a name with no matching constant.
                    newProjectStatus = UpdateProjectDTO.ProjectStatus.valueOf(newStatus.toUpperCase());
                }
            } catch (Exception ex) {
                // Rewraps the failure with the list of valid constants in lower case; the outer
                // catch passes it to the shell exception handler.
                throw new IllegalArgumentException("Invalid project status=" + newStatus + ". Supported values are=" + Arrays.toString(UpdateProjectDTO.ProjectStatus.values()).toLowerCase());
            }
            // All four values travel in one DTO, and options that were not given are set as null.
            projectClient
                    .updateProject(
                            projectId,
                            new UpdateProjectDTO()
                                    .withTitle(newTitle)
                                    .withDescription(newDescription)
                                    .withStatus(newProjectStatus)
                                    .withOrganizationId(newOrganization)
                    );
            // Echoes the raw inputs, so the status appears as the user typed it, not as the enum
            // constant.
            if (newTitle != null)
                logger.error("Project title changed to \"{}\"", newTitle);
            if (newDescription != null)
                logger.error("Project description changed to \"{}\"", newDescription);
            if (newStatus != null)
                logger.error("Project status changed to \"{}\"", newStatus);
            if (newOrganization != null)
                logger.error("Project organization changed to \"{}\"", newOrganization);
            // Prints a blank separator line after the change summary.
            logger.error("");
        } catch (Exception ex) {
            ShellExceptionHandler.handle(ex, this.context);
        }
    }

}
