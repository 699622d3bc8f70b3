/*
 * Implements a shell command that fetches projects from the project service and prints them as a
 * bordered text table, optionally filtered by share type, organization or both. listProjectsCmd
 * validates the share option, builds a new ProjectClient from the context's REST client and passes
 * it to listProjects. listProjects picks the query, logs a header line, sorts by title and hands
 * the list to the short or the verbose table formatter. For every project, each formatter makes
 * two more client calls, for the organization title and the user's role, and turns forbidden or
 * missing answers into placeholder text. Exceptions raised while the command runs go to
 * ShellExceptionHandler instead of propagating.
 */
package com.taltara.shell.commands.connected;

import com.taltara.common.util.UriTool;
import com.taltara.service.project.client.ProjectClient;
import com.taltara.service.project.exception.OrganizationNotFoundException;
import com.taltara.service.project.exception.ProjectException;
import com.taltara.service.project.rest.dto.ProjectDTO;
import com.taltara.service.project.rest.dto.ProjectShare;
import com.taltara.shell.config.ShellContext;
import com.taltara.shell.exception.ShellExceptionHandler;
import com.fasterxml.jackson.databind.util.ISO8601DateFormat;
import com.inamik.text.tables.GridTable;
import com.inamik.text.tables.SimpleTable;
import com.inamik.text.tables.grid.Border;
import com.inamik.text.tables.grid.Util;

import java.util.Comparator;
import java.util.List;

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

/**
 * List projects according to the given parameters.
 */
@Component
public class ListProjectsCommand implements CommandMarker
{    
    static final Logger logger = LoggerFactory.getLogger(ListProjectsCommand.class);
       
    /**
     * When the property is absent, the default expression yields null, and listProjectsCmd then
     * skips the matching log line.
     */
    @Value("${can.service.project.serverUrl:#{null}}")
    private final String projectServerUrl = null;
    
    @Value("${can.service.authn.serverUrl:#{null}}")
    private final String authnServerUrl = null;
    
    /**
     * Replaced with a new client on every command run, so no client state carries over between
     * invocations.
     */
    protected ProjectClient projectClient;
    private final ShellContext context;
    
    @Autowired
    public ListProjectsCommand(ShellContext context) {
        this.context = context;
    }
    
    @CliAvailabilityIndicator("listProjects")
    public boolean isCommandAvailable() {
        // Both a connected server and a user email must be set in the shared context before the
        // shell offers this command.
        return context.getConnectedServer() != null && context.getUserEmail() != null;
    }
    
    @CliCommand(value = "listProjects", help = "List all projects available to you on the server.")
    public void listProjectsCmd(
            @CliOption(key = {"verbose"}, 
                       mandatory = false,
                       specifiedDefaultValue = "true",
                       unspecifiedDefaultValue = "false", 
                       help = "Specifies if the output should be more verbose.") 
                    final boolean verbose,
            @CliOption(key = {"share"},
                       mandatory = false, 
                       help = "List projects by share type. "
                               + "Allowed values=[\"demo\", \"dimension\", \"template\"].") 
                    final String share,
            @CliOption(key = {"organization"}, 
                       mandatory = false, 
                       help = "List projects by organization (organization ID)."
                               ) 
                    final String organization
            )  throws Exception {
        // log request id code
        try {
            // Puts a fresh random id into the logging context so every log line written during
            // this command carries the same request id.
            MDC.put("requestId", UriTool.randomId());
            
            // log authentication server
            if (this.authnServerUrl != null) {
                logger.error("\nObtaining refresh token from " + authnServerUrl);
            }
            
            // log project server
            if (this.projectServerUrl != null) {
                logger.error("Obtaining projects from " + projectServerUrl + "\n");
            }
            
            // parameter checking
            if (share != null) {    // catch wrong value entered for --share
                try {
                    // The return value is discarded; the call only checks that the string names a
                    // known share type.
                    ProjectShare.fromValue(share);
                } catch (IllegalArgumentException ex) {
                    // This rethrown exception is caught by the outer catch below, so the user sees
                    // the list of allowed values through the shell's exception handler.
                    throw new IllegalArgumentException("Invalid \'share\' parameter=" + share
                            + ". Supported values are: [\"demo\", \"dimension\", \"template\"]");
                }
            }
            
            // The client is built from whatever REST client the context holds at call time, which
            // reflects the current connection and login.
            projectClient = new ProjectClient(context.getCanRestClient());
            // The returned table string is ignored here because listProjects has already printed
            // it.
            listProjects(projectClient, verbose, share, organization);

        } catch (Exception ex) {
            ShellExceptionHandler.handle(ex, context);
        }
    }

    /**
     * Picks the query from which filters are present: share plus organization uses the combined
     * query, organization alone or share alone uses the single-filter query, and neither fetches
     * all projects. Returns the printed table text, or an empty string when there are no projects.
     */
    public String listProjects(ProjectClient projectClient, Boolean verbose, String share,
            String organization) {
        GridTable gridTable = null;
        String stringTable = null;
        List<ProjectDTO> projects;
        if (share != null && organization != null) {
            projects = projectClient.getProjectsByShareAndOrganization(share, organization);
        } else if (organization != null) {
            projects = projectClient.getProjectsByOrganization(organization);
        } else if (share != null) {
            // Only this branch converts the share text to the enum; the combined query above takes
            // the raw string.
            projects = projectClient.getProjectsByShare(ProjectShare.fromValue(share));
        } else {
            projects = projectClient.getProjects();
        }
        
        StringBuilder stringBuilder = new StringBuilder();
        
        // With share "demo", organization "org1" and no results, the message reads "There are no
        // demo projects in organization org1 available to " followed by the user's email.
        if (projects.size() == 0) {
            stringBuilder.append("There are no");
            stringBuilder.append(share != null ? " " + share : "");
            stringBuilder.append(" projects");
            stringBuilder.append(organization != null ? " in organization " + organization : "");
            stringBuilder.append(" available to ");
            stringBuilder.append(context.getUserEmail());
            stringBuilder.append("\n");
            
            logger.error(stringBuilder.toString());
        } else {
            stringBuilder.append("Listing available");
            stringBuilder.append(share != null ? " " + share : "");
            stringBuilder.append(" projects");
            stringBuilder.append(organization != null ? " in organization " + organization : "");
            stringBuilder.append(" for ");
            stringBuilder.append(context.getUserEmail());
            stringBuilder.append("...\n");
            
            logger.error(stringBuilder.toString());
            // Sorts the client's list in place, so that list must be modifiable and every title
            // non-null.
            projects.sort(new ProjectTitleComparator());

            if (verbose) {
                gridTable = formatVerboseProjectsGridTable(projectClient, projects);
            } else {
                gridTable = formatProjectsGridTable(projectClient, projects);
            }
            
            stringTable = Util.asString(gridTable);
            // The table is written straight to standard output as well as returned to the caller.
            System.out.println(stringTable);
        }

        // gridTable stays null only on the empty-result path, which is why that case returns an
        // empty string.
        return gridTable == null ? "" : stringTable;

    }
    
    /**
     * Builds a five-column table with a header row. Each project costs two more client requests,
     * so ten projects mean twenty extra calls. A ProjectException other than 403 from either
     * lookup stops the whole table.
     */
    public GridTable formatProjectsGridTable(ProjectClient projectClient, List<ProjectDTO> projects) {
        final SimpleTable projectsTable = SimpleTable.of().nextRow()
                .nextCell().addLine(whitespaceWrap("Project ID"))
                .nextCell().addLine(whitespaceWrap("Project title"))
                .nextCell().addLine(whitespaceWrap("Organization"))
                .nextCell().addLine(whitespaceWrap("Role"))
                .nextCell().addLine(whitespaceWrap("Share"));
        
        for (ProjectDTO project : projects) {
            projectsTable.nextRow()
                    .nextCell()
                    .addLine(whitespaceWrap(project.getId()))
                    .nextCell()
                    .addLine(whitespaceWrap(project.getTitle()))
                    .nextCell()
                    .addLine(whitespaceWrap(getProjectOrganizationTitle(projectClient, project.getId())))
                    .nextCell()
                    .addLine(whitespaceWrap(getProjectRole(projectClient, project.getId())))
                    .nextCell()
                    .addLine(whitespaceWrap(project.getShare().toString()).toLowerCase());
        }
        GridTable gridTable = projectsTable.toGrid();
        // Draws single-line borders around every cell of the grid.
        gridTable = Border.of(Border.Chars.SINGLE_LINE).apply(gridTable);
        return gridTable;
    }

    /**
     * Same flow as the short table with four more columns: a trimmed description, the status, and
     * the creation and modification times in ISO 8601 form. Status and share must be non-null
     * because toString is called on them.
     */
    public GridTable formatVerboseProjectsGridTable(ProjectClient projectClient, List<ProjectDTO> projects) {
        final SimpleTable projectsTable = SimpleTable.of().nextRow()
                .nextCell().addLine(whitespaceWrap("Project ID"))
                .nextCell().addLine(whitespaceWrap("Project title"))
                .nextCell().addLine(whitespaceWrap("Organization"))
                .nextCell().addLine(whitespaceWrap("Role"))
                .nextCell().addLine(whitespaceWrap("Description"))
                .nextCell().addLine(whitespaceWrap("Status"))
                .nextCell().addLine(whitespaceWrap("Created at"))
                .nextCell().addLine(whitespaceWrap("Modified at"))
                .nextCell().addLine(whitespaceWrap("Share"));
        
        for (ProjectDTO project : projects) {
            projectsTable.nextRow()
                    .nextCell()
                    .addLine(whitespaceWrap(project.getId()))
                    .nextCell()
                    .addLine(whitespaceWrap(project.getTitle()))
                    .nextCell()
                    .addLine(whitespaceWrap(getProjectOrganizationTitle(projectClient, project.getId())))
                    .nextCell()
                    .addLine(whitespaceWrap(getProjectRole(projectClient, project.getId())))
                    .nextCell()
                    .addLine(whitespaceWrap(processDescription(project)))
                    .nextCell()
                    .addLine(whitespaceWrap(project.getStatus().toString().toLowerCase()))
                    .nextCell()
                    .addLine(whitespaceWrap(new ISO8601DateFormat()
                            .format(project.getCreatedAt())))
                    .nextCell()
                    .addLine(whitespaceWrap(new ISO8601DateFormat()
                            .format(project.getModifiedAt())))
                    .nextCell()
                    .addLine(whitespaceWrap(project.getShare().toString().toLowerCase()));

        }
        GridTable gridTable = projectsTable.toGrid();
        gridTable = Border.of(Border.Chars.SINGLE_LINE).apply(gridTable);
        return gridTable;
    }
    
    /**
     * Surround string with whitespace char on left and right side.
     * 
     * @param text String to surround.
     * @return String surrounded by whitespace on left and right.
     */
    private String whitespaceWrap(String text) {
        // Because text is a String, the char plus String is joined as a string; a null text
        // becomes " null ".
        return ' ' + text + ' ';
    }  
    
    /**
     * Limit project description to 64 character length,
     * appending "..." when it is cut.
     * 
     * @param project ProjectDTO for which to process description.
     * @return String -- processed description.
     */
    private String processDescription(ProjectDTO project) {
        // A null description is shown as an empty cell rather than failing on length().
        String desc = project.getDescription() == null ? "" : project.getDescription();
        final int lengthLimit = 64;
        
        // A 100-character description becomes its first 64 characters plus "...", 67 in all; one
        // of exactly 64 characters is left as is.
        if(desc.length() > lengthLimit) {  
            desc = desc.substring(0, lengthLimit);
            desc = desc + "...";
        }
        return desc;
    }
    
    /**
     * Comparator class used for sorting project list by title.
     */
    static class ProjectTitleComparator implements Comparator<ProjectDTO> {
        @Override
        public int compare(ProjectDTO project1, ProjectDTO project2) {
            // Compares titles ignoring case, so "alpha" and "Alpha" are equal and keep their input
            // order, since List.sort is stable.
            return project1.getTitle().compareToIgnoreCase(project2.getTitle());
        }
    }
    
    /**
     * Returns user's role for this project.
     * 
     */
    private String getProjectRole(ProjectClient projectClient, String projectId) {
        try {
            return projectClient.getMembershipInProject(projectId).getRole()
                    .toString().toLowerCase();
        } catch (ProjectException ex) {
            // A 403 from the membership lookup shows "disabled" in the role column; any other
            // status is rethrown and aborts the listing.
            if (HttpStatus.FORBIDDEN.equals(ex.getStatus())) {
                return "disabled";
            }
            throw ex;
        }
    }
    
    /**
     * Returns organization's title that the project belongs to.
     * 
     * @param projectClient client used to query the project service
     * @param projectId ID of the project
     * @return organization title, or a placeholder text when it is missing or not accessible
     */
    private String getProjectOrganizationTitle(ProjectClient projectClient, 
            String projectId) {
        String title;
        try {
            title = projectClient.getOrganizationForProject(projectId).getTitle();
        } catch (OrganizationNotFoundException ex) {
            // A project with no organization is a normal case here and gets placeholder text
            // instead of failing the row.
            return "no organization";
        } catch (ProjectException ex) {
            if (HttpStatus.FORBIDDEN.equals(ex.getStatus())) {
                // Access denied to the organization shows a placeholder; every other project error
                // is rethrown to the caller.
                return "forbidden access";
            }
            throw ex;
        }
        return title;
    }
    
}
