/*
 * Shell command that deletes a project on the connected server, offered only while a server and
 * user email are set in the context. Each run tags its log output with a random request id. It
 * then readies the context's client according to its type, confirms the project can be fetched,
 * and only then deletes it. Any exception is passed to the shell's exception handler instead of
 * escaping the command.
 */
package com.taltara.shell.commands.connected;

import com.taltara.common.client.CanRestClient;
import com.taltara.common.util.UriTool;
import com.taltara.service.authn.client.GeneratedTokenClient;
import com.taltara.service.authn.client.UserCredentialsCanRestClient;
import com.taltara.service.project.client.ProjectClient;
import com.taltara.shell.config.ShellContext;
import com.taltara.shell.exception.ShellExceptionHandler;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.slf4j.MDC;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.beans.factory.annotation.Value;
import org.springframework.http.HttpStatus;
import org.springframework.shell.core.CommandMarker;
import org.springframework.shell.core.annotation.CliAvailabilityIndicator;
import org.springframework.shell.core.annotation.CliCommand;
import org.springframework.shell.core.annotation.CliOption;
import org.springframework.stereotype.Component;
import org.springframework.web.client.HttpClientErrorException;

@Component
public class DeleteProjectCommand implements CommandMarker {
    static final Logger logger = LoggerFactory.getLogger(DeleteProjectCommand.class);
    @Value("${service.name}")
    private String serviceName;

    private ShellContext context;

    @Autowired
    public DeleteProjectCommand(ShellContext context) {
        this.context = context;
    }

    @CliAvailabilityIndicator(value = "deleteProject")
    public boolean isCommandAvailable() {
        // Both values are required, even when the session uses a token client.
        return context.getConnectedServer() != null && context.getUserEmail() != null;
    }

    @CliCommand(value = "deleteProject", help = "Delete a project.")
    public void deleteCmd(
            @CliOption(key = "project",
                    mandatory = true,
                    help = "ID of the project to be deleted.") final String projectId) throws Exception {

        try {
            MDC.put("requestId", UriTool.randomId());
            logger.error("Deleting project {}...", projectId);
            deleteProject(projectId);
            logger.error("\nProject deleted successfully\n");
        } catch (Exception ex) {
            // This also catches the NOT_FOUND exception built in deleteProject, so the command
            // itself never throws.
            ShellExceptionHandler.handle(ex, context);
        }
    }

    protected void deleteProject(String projectId) {
        try {
            CanRestClient canRestClient = context.getCanRestClient();
            // User-credential clients get a new token on every call, and generated-token clients
            // re-authenticate with the context's access token. Bearer-token clients are used
            // unchanged.
            if (canRestClient instanceof UserCredentialsCanRestClient) {
                // always refresh the access token for this kind of client
                ((UserCredentialsCanRestClient) canRestClient).refreshAccessToken();
            } else if (canRestClient instanceof GeneratedTokenClient) {
                ((GeneratedTokenClient) canRestClient).authenticate(context.getAccessToken());
            }
            ProjectClient projectClient = new ProjectClient(canRestClient);
            // test if project id exist
            projectClient.getProject(projectId);
            // Deletion runs only if the lookup above returned without throwing.
            projectClient.deleteProject(projectId);
        } catch (HttpClientErrorException ex) {
            // Any 4xx error from the lookup or the delete, such as a 403, becomes NOT_FOUND naming
            // the id and server. Server-side errors are not HttpClientErrorException and pass
            // through unchanged.
            throw new HttpClientErrorException(HttpStatus.NOT_FOUND, "Project" + " id=" + projectId + " not found on server="
                    + context.getConnectedServer());
        }
    }

}
