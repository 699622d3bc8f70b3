/*
 * Creates a project on the connected server, then opens it and records it as the shell's current
 * project. The command is offered only once a server is connected and a user email is known. It
 * tags logging with a random request id and creates the project through a ProjectClient built from
 * the context's REST client. It then passes the new id to an OpenProjectCommand that shares the
 * same ShellContext, and sends any exception to the shell exception handler.
 */
package com.taltara.shell.commands.connected;

import com.taltara.common.util.UriTool;
import com.taltara.service.project.client.ProjectClient;
import com.taltara.service.project.rest.dto.ProjectDTO;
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

/**
 * Command for creating a new project. After the project is created, it is automatically opened by calling {@link OpenProjectCommand}.
 *
 */

@Component
public class CreateProjectCommand implements CommandMarker {
    static final org.slf4j.Logger logger = LoggerFactory.getLogger(CreateProjectCommand.class);

    protected ProjectClient projectClient;

    private ShellContext context;

    private OpenProjectCommand openProjectCommand;


    @Autowired
    public CreateProjectCommand(ShellContext context) {
        this.context = context;
        // Built here with the same context, so opening the new project reads and updates the same
        // shell state.
        openProjectCommand = new OpenProjectCommand(context);
    }

    @CliAvailabilityIndicator(value = "createProject")
    public boolean isCommandAvailable() {
        // Both values must be non-null; if either is null the shell reports the command as
        // unavailable.
        return context.getConnectedServer() != null && context.getUserEmail() != null;
    }

    @CliCommand(value = "createProject", help = "Creates a new project and opens it.")
    public void createProjectCmd(
            @CliOption(key = "title", mandatory = true, help = "Title of the project. Use quotes (\"sample project\") if " +
                    "the title contains spaces.") String title,
            @CliOption(key = "description", mandatory = false, help = "Description of the project. Use quotes " +
                    "(\"sample description\") if the description contains spaces.") String description
            ) throws Exception {
        try {
            // A fresh random id under the MDC key requestId groups the log lines written during
            // this one command.
            MDC.put("requestId", UriTool.randomId());

            String newProjectId = createProject(title, description);
            openProjectCommand.openProjectCmd(newProjectId);
            // A failure in createProject skips both opening and this update, so the current
            // project stays as it was.
            context.setCurrentProject(newProjectId);
        }
        catch (Exception ex) {
            // Exceptions are handled here, so the shell receives none from this command.
            ShellExceptionHandler.handle(ex, context);
        }
    }

    /**
     * Wrapper method for {@link ProjectClient#createProject(String, String)}.
     * @param title Title of the created project.
     * @param description Description of the created project.
     * @return ID of the created project.
     */
    protected String createProject(String title, String description) {
        // A new client is built on each call from the context's REST client at call time.
        projectClient = new ProjectClient(context.getCanRestClient());

        ProjectDTO project = projectClient.createProject(title, description);
        System.out.println("Created project " + project.getId());
        return project.getId();
    }
}
