package com.taltara.shell.commands;

import com.taltara.common.rest.util.UriTool;
import com.taltara.service.metadata.rest.dto.FileList;
import com.taltara.shell.FileTools;
import com.taltara.shell.client.AbstractShellClient;
import com.taltara.shell.config.ShellContext;
import com.taltara.shell.exception.ShellExceptionHandler;

import java.io.File;
import java.io.IOException;
import java.nio.file.Paths;

import org.apache.commons.io.FilenameUtils;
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
import org.springframework.util.FileSystemUtils;

/**
 * Shell command that deletes one metadata object from the current dump and from the server
 * project.
 */
@Component
public class RemoveCommand implements CommandMarker {
	
	static final Logger logger = LoggerFactory.getLogger(RemoveCommand.class);

	@Value("${service.name}")
	private String serviceName;

	private ShellContext context;

	@Autowired
	public RemoveCommand(ShellContext context) {
		this.context = context;
	}
	
	@CliAvailabilityIndicator("remove")
    public boolean isCommandAvailable() {
        // The object list is fetched from the server, so a connection, a logged-in user and a
        // project are all required.
        return context.getConnectedServer() != null
        		&& context.getLoggedUser() != null
        		&& context.getCurrentProject() != null;
    }

	@CliCommand(value = "remove", help = "Remove metadata object from the server and current dump.")
	public void removeCmd(
			@CliOption(key = "object", mandatory = true, help = 
				"Name of the metadata object to be removed from the server and the current dump (with or without \".json\" extension).")
			final String inputName) {
		try {
			// Gives every log line of this invocation one shared fresh request id.
			MDC.put("requestId", UriTool.randomId());
			
			removeObject(inputName);
			
		} catch (Exception ex) {
			ShellExceptionHandler.handle(ex);
		}
	}

	/**
	 * Remove an object from the server (REST) and locally
	 * 
	 * @param objectName The object name to be removed
	 * @throws IOException
	 */
	protected void removeObject(String objectName) throws IOException {
		logger.error("Removing object {} from project {}...\n", objectName, context.getCurrentProject());
		
		AbstractShellClient shellClient = context.getShellClient();
		FileList fileList = shellClient.getObjectsList(context.getCurrentProject());
		// Strips any extension so "foo" and "foo.json" look up the same server name.
		objectName = FilenameUtils.removeExtension(objectName);
		// A non-null result is the object's type. It is used as the dump subdirectory name and
		// passed to the server call.
		String type = fileList.contains(objectName);
		
		if (type != null) {
			// The extension is added back because dump files and the remote call use the ".json"
			// name.
			objectName = FileTools.appendExtension(objectName, ".json");
			// The remote removal runs first, so if it throws, the local file is kept. A missing or
			// undeletable local file then only prints a message.
			removeObjectRemotely(shellClient, objectName, type);
			removeObjectLocally(objectName, type);
			
			logger.error("Object {} removed successfully from the server\n", FilenameUtils.removeExtension(objectName));
		} else {
			logger.error("Object {} not found on the server", objectName);
			logger.error("No objects were removed\n");
		}
	}

	/**
	 * Remove an object from the current dump.
	 * 
	 * @param objectName The object name to be removed
	 * @param type Object type
	 * @throws IOException
	 */
	protected void removeObjectLocally(String objectName, String type) throws IOException {
		// The path is built as dump path / type / name. For example, type "dataset" and
		// "sales.json" give dump/dataset/sales.json.
		File fileToDelete = Paths.get(context.getMetadataDumpPath().toString(), type, objectName).toFile();
		
		if (fileToDelete.exists()) {
			// Success is judged by exists() afterwards rather than by the return value.
			FileSystemUtils.deleteRecursively(fileToDelete);
			if (!fileToDelete.exists()) {
				System.out.println("File " + fileToDelete + " was deleted locally");
			} else {
				System.out.println("Failed to delete file " + fileToDelete + " locally");						
			}				
		} else {
			System.out.println("File " + fileToDelete.getAbsolutePath() + " could not be found in dump " +
					context.getCurrentDump() + " and it was not deleted locally");
		}
	}

	/**
	 * Remove an object from the server.
	 * 
	 * @param shellClient
	 * @param objectName The object name to be removed
	 * @param type Object type
	 * @throws IOException
	 */
	protected void removeObjectRemotely(AbstractShellClient shellClient, String objectName, String type)
			throws IOException {
		shellClient.removeObject(context.getCurrentProject(), type, objectName);
	}	
}
