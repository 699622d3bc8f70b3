/*
 * Implements the shell's "status" command, which reports how the files of the current project dump
 * differ from their recorded state. The dump folder is walked two levels deep: each subfolder is
 * treated as a metadata type, and each entry inside it as a metadata object. FileTools does the
 * checks on each file: it finds new files, finds locally modified files and, when asked, finds
 * files changed on the server through the context's REST client. New files are dropped from the
 * modified lists, and files changed both locally and on the server are listed as possible
 * conflicts. Any exception is logged with a random request id held in the MDC.
 */
package com.taltara.shell.commands.metadata;

import com.taltara.common.rest.util.UriTool;
import com.taltara.service.metadata.util.FileTools;
import com.taltara.shell.config.ShellContext;

import java.io.File;
import java.io.IOException;
import java.text.ParseException;
import java.util.ArrayList;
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
public class StatusMetadataCommand implements CommandMarker {

  static final Logger logger = LoggerFactory.getLogger(StatusMetadataCommand.class);

  @Value("${service.name}")
  private String serviceName;

  /**
   * Supplies the dump path, the project and dump names and the REST client used by the methods
   * below.
   */
  private ShellContext context;

  @Autowired
  public StatusMetadataCommand(ShellContext context) {
    this.context = context;
  }

  /**
   * Spring Shell consults this before offering "status", so the command cannot run until the
   * context holds a current dump.
   */
  @CliAvailabilityIndicator("status")
  public boolean isCommandAvailable() {
    return (context.getCurrentDump() != null); // status is available only after a dump action
  }


  /**
   * Both options arrive as strings. A bare flag takes specifiedDefaultValue "true", and an absent
   * flag takes "false". Every later check compares these text values with equals.
   */
  @CliCommand(value = "status", help = "Compare ETags of local files and files on the server.")
  public void statusCmd(
      @CliOption(key = "local", mandatory = false, specifiedDefaultValue = "true", unspecifiedDefaultValue = "false", help = "Compare .json updatedAt timestamp with file lastModified timestamp, to find out whether the file has been locally modified since the dump.") final String local,
      @CliOption(key = "server", mandatory = false, specifiedDefaultValue = "true", unspecifiedDefaultValue = "false", help = "Compare .json eTag value of local files with eTag value of files on the server, to find out whether the file has been modified and pushed to server by another user.") final String server) {
    try {
      // Tags this run with a random id so that the failure log lines at the end can quote it back
      // to the user.
      MDC.put("requestId", UriTool.randomId());
      System.out.println("*****");
      System.out.println("Status command in this version is not working properly!");
      System.out.println("It can still be used to list all files, it just labels them as new.");
      System.out.println("*****");
      // With neither flag set, no folder is scanned at all.
      if (local.equals("false") && server.equals("false")) {
        System.out.println("Please specify either --local or --server argument, or both");
      } else {
        File projectDump = context.getDumpPath().toFile();
        List<File> newFiles = FileTools.findNewFilesInProject(projectDump);
        // The local scan runs even without --local. Only the printing of its results depends on
        // that flag.
        List<File> locallyModified = findLocallyModified(projectDump);
        // The server is asked only when --server is given.
        List<File> modifiedOnServer = server.equals("true") ? findModifiedOnServer(projectDump) : new ArrayList<>();
        System.out.println("\t");
        // New files are reported separately, so drop them from the modified lists
        for (File file : newFiles) {
          if (locallyModified.contains(file)) {
            locallyModified.remove(file);
          }
          if (modifiedOnServer.contains(file)) {
            modifiedOnServer.remove(file);
          }
        }
        // This check ignores the local flag, so an unrequested non-empty list of locally modified
        // files still suppresses the "up to date" message.
        if (locallyModified.size() == 0 && modifiedOnServer.size() == 0 && newFiles.size() == 0) {
          System.out.println(
              "All files in project " + context.getCurrentProject() + " dump " + context
                  .getCurrentDump() + " are up to date");
        } else {
          // When only --server is set, neither branch here prints anything, even if locally
          // modified files were found.
          if (locallyModified.size() == 0 && local.equals("true")) {
            System.out.println(
                "No files in project " + context.getCurrentProject() + " dump " + context
                    .getCurrentDump() + " were locally modified");
          } else {
            if (local.equals("true")) {
              System.out.println(locallyModified.size() + (locallyModified.size() == 1 ? " file"
                  : " files") + " in project " + context.getCurrentProject() + " dump " + context
                  .getCurrentDump() + (locallyModified.size() == 1 ? " was" : " were")
                  + " locally modified:");
              for (File file : locallyModified) {
                System.out.println("\t" + file.getPath());
              }
              System.out.println("\t");
            }
          }
          if (modifiedOnServer.size() == 0 && server.equals("true")) {
            System.out.println(
                "No files in project " + context.getCurrentProject() + " dump " + context
                    .getCurrentDump() + " were modified on the server");
          } else {
            if (server.equals("true")) {
              System.out.println(modifiedOnServer.size() + (modifiedOnServer.size() == 1 ? " file"
                  : " files") + " in project " + context.getCurrentProject() + " dump " + context
                  .getCurrentDump() + (modifiedOnServer.size() == 1 ? " was" : " were")
                  + " modified on the server:");
              for (File file : modifiedOnServer) {
                System.out.println("\t" + file.getPath());
              }
              System.out.println("\t");
            }
          }
          // Conflicts are the intersection of the two lists. For example, local [b, c] and server
          // [c, d] give [c].
          if (locallyModified.size() > 0 && modifiedOnServer.size() > 0) {
            List<File> conflictFiles = new ArrayList<>();
            // Files modified both locally and on the server may conflict
            for (File file : locallyModified) {
              if (modifiedOnServer.contains(file)) {
                conflictFiles.add(file);
              }
            }
            if (conflictFiles.size() > 0) {
              System.out.println(
                  "These files might have been updated on the server by another user:\n");
              for (File file : conflictFiles) {
                // Unlike the other listings, conflicts show only the file name, not its path.
                System.out.println("\t" + file.getName());
              }
              System.out.println("\nConsider doing a new dump before pushing your changes\n");
            }
          }
          if (newFiles.size() > 0) {
            System.out.println(newFiles.size() + " new" + (newFiles.size() == 1 ? " file was"
                : " files were") + " detected: ");
            for (File file : newFiles) {
              System.out.println("\t" + file.getPath());
            }
          }
        }
      }
    } catch (Exception ex) {
      logger.error("Error message={}", ex.getMessage());
      logger.error("Execution failed. Please contact support for assistance with requestId={}",
          MDC.get("requestId"));
    }
  }

  /**
   * Visits each top-level subfolder of the dump and asks FileTools about every entry inside it. A
   * plain file at the top level is printed as uncategorized and otherwise skipped. Output order
   * follows listFiles, which guarantees no order.
   */
  protected List<File> findLocallyModified(File projectDumpFolder)
      throws IOException, ParseException {
    List<File> locallyModified = new ArrayList<>();
    try {
      for (File metadataType : projectDumpFolder.listFiles()) {
        if (metadataType.isFile() == false) {
          // Entries here may be files or folders, and both kinds are passed to the check.
          for (File metadataObject : metadataType.listFiles()) {
            if (FileTools.locallyModified(metadataObject)) {
              locallyModified.add(metadataObject);
            }
          }
        } else {
          System.out.println("\tUncategorized file found:\n\t" + metadataType.getAbsolutePath());
        }
      }
      return locallyModified;
    } catch (ParseException ex) {
      // The rewrapped exception names the dump folder and keeps the original error offset.
      throw new ParseException("Could not parse directory " + projectDumpFolder.getName(),
          ex.getErrorOffset());
    } catch (IOException ex) {
      // The new message names only the dump folder. The original exception is not attached as a
      // cause.
      throw new IOException("Could not read metadata object in " + projectDumpFolder.getName());
    }
  }

  /**
   * Uses the same walk as findLocallyModified, but top-level plain files are skipped without a
   * message. Each object needs its own check against the server through the context's REST client,
   * so the cost grows with the number of objects in the dump.
   */
  protected List<File> findModifiedOnServer(File projectDumpFolder)
      throws IOException, ParseException {
    List<File> modifiedOnServer = new ArrayList<>();
    try {
      for (File metadataType : projectDumpFolder.listFiles()) {
        if (metadataType.isFile() == false) {
          for (File metadataObject : metadataType.listFiles()) {
            if (FileTools.modifiedOnServer(context.getCanRestClient(), metadataObject)) {
              modifiedOnServer.add(metadataObject);
            }
          }
        }
      }
      return modifiedOnServer;
    } catch (ParseException ex) {
      throw new ParseException("Could not parse directory " + projectDumpFolder.getName(),
          ex.getErrorOffset());
    } catch (IOException ex) {
      throw new IOException("Could not read metadata object in " + projectDumpFolder.getName());
    }
  }

}
