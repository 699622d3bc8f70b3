package com.taltara.shell.commands.connected;

import com.taltara.common.util.UriTool;
import com.taltara.service.project.client.ProjectClient;
import com.taltara.service.project.exception.OrganizationNotFoundException;
import com.taltara.service.project.exception.ProjectException;
import com.taltara.service.project.rest.dto.ProjectDTO;
import com.taltara.service.project.rest.dto.organization.OrganizationDTO;
import com.taltara.shell.commands.project.OpenDumpCommand;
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
import org.springframework.web.client.HttpClientErrorException;

/**
 * Open a specific project on server in the shell session.
 */
@Component
public class OpenProjectCommand implements CommandMarker {
    static final Logger logger = LoggerFactory.getLogger(OpenProjectCommand.class);
    
    protected ProjectClient projectClient;
    private final ShellContext context;
    
    @Autowired
    public OpenProjectCommand(ShellContext context) {
        this.context = context;
    }
    
    @CliAvailabilityIndicator("openProject")
    public boolean isCommandAvailable() {
        return context.getConnectedServer() != null && context.getUserEmail() != null;
    }
    
    @CliCommand(value = "openProject", help = "Open a project and set as current. If there exists dump for "
             + "this project it will also be opened.")
    public void openProjectCmd(
            @CliOption(key = {"project"}, mandatory = true, help = "Project ID of project to be opened.") 
                    final String projectId) throws Exception {
        // put request id code to logging
        try {
            MDC.put("requestId", UriTool.randomId());
            
            // open project
            ProjectDTO projectDTO = openProject(projectId);
            // Fetched after the project, so an unknown project fails before this second request. A
            // null result is printed as "no organization".
            OrganizationDTO orgDTO = getOrganization(projectId);
            
            StringBuilder output = new StringBuilder();
            output.append("Project ");
            output.append(projectId);
            output.append(" successfully opened\n");
            output.append("\tProject title: ");
            output.append(projectDTO.getTitle());
            output.append("\n");
            output.append("\tOrganization: ");
            output.append(orgDTO != null ? orgDTO.getTitle() : "no organization");
            output.append("\n");
            addProjectAndDataModelLink(projectDTO, output);
            
            logger.error(output.toString());
            
            // close dump in current project if there is any open
            if (context.getCurrentProject() != null) {
                context.setOpenDump(false);
            }
            
            // set working project and set its title
            context.setCurrentProject(projectId);
            context.setProjectTitle(projectDTO.getTitle());
            
            // open dump
            logger.error("Opening dump...");
            // The dump is opened only when a dump metadata file exists. Otherwise the user is
            // pointed to dumpProject.
            if (context.hasDumpMetadataFile()) {  
                new OpenDumpCommand(context).openDumpCmd();
            } else {
                logger.error("You don't have dump to open for this project. Use dumpProject to create one.\n");
            }

        } catch (Exception ex) {
            // Every failure, including an unknown project, is reported through
            // ShellExceptionHandler instead of propagating to the shell.
            ShellExceptionHandler.handle(ex, context);
        }
    }
    
    /**
     * Gets project by given project ID.
     *
     * @param projectId project ID of opened project
     * @return ProjectDTO of opened project
     */
    protected ProjectDTO openProject(String projectId) throws ProjectException {
        // A new client is built from the context's current REST client on each call.
        projectClient = new ProjectClient(context.getCanRestClient());
        return projectClient.getProject(projectId);
    }
    
    /**
     * Gets organization of the given project.
     *
     * @param projectId project ID of opened project
     * @return OrganizationDTO of opened project, or null when the project has no organization
     */
    protected OrganizationDTO getOrganization(String projectId) throws HttpClientErrorException {
        try {
            // Only OrganizationNotFoundException is turned into null. Every other error propagates
            // to openProjectCmd's handler.
            projectClient = new ProjectClient(context.getCanRestClient());
            return projectClient.getOrganizationForProject(projectId);
        }
        catch (OrganizationNotFoundException ex) {
            return null;
        }
    }
    
    /**
     * Add link to the project and link to its data model.
     *
     * @param projectDTO ProjectDTO
     * @param output StringBuilder
     */
    private void addProjectAndDataModelLink(ProjectDTO projectDTO, StringBuilder output) {
        // Both links share the connected server as base. Project "p1" gives
        // "<server>/#/projectList/project/p1" and "<server>/#/p1/dataModel".
        String projectLink = context.getConnectedServer() + "/#/projectList/project/" + projectDTO.getId();
        String dataModelLink = context.getConnectedServer() + "/#/" + projectDTO.getId() + "/dataModel";
        output.append("\tProject link: ");
        output.append(projectLink);
        output.append("\n");
        output.append("\tData model link: ");
        output.append(dataModelLink);
        output.append("\n");
    }
}
