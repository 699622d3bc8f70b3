package com.taltara.shell.commands;

import com.taltara.common.rest.util.UriTool;
import com.taltara.shell.FileTools;
import com.taltara.shell.client.AbstractShellClient;
import com.taltara.shell.config.ShellContext;
import com.taltara.shell.exception.ShellExceptionHandler;

import java.io.File;
import java.io.IOException;
import java.util.List;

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

/**
 * Shell command that uploads metadata objects from the current dump to the current project. It is
 * offered only while a dump is selected.
 */
@Component
public class AddCommand implements CommandMarker {

	static final Logger logger = LoggerFactory.getLogger(AddCommand.class);

	@Value("${service.name}")
	private String serviceName;

	private ShellContext context;

	@Autowired
	public AddCommand(ShellContext context) {
		this.context = context;
	}

	@CliAvailabilityIndicator("add")
    public boolean isCommandAvailable() {
        // Every branch of addCmd reads dump paths from the context, so the command stays hidden
        // until a dump is set.
        return context.getCurrentDump() != null;
    }

	@CliCommand(value = "add", help = "Add new metadata object from a dump directory to the server.")
	public void addCmd(
			@CliOption(key = "object", mandatory = false, help = 
				"Name of the new metadata object located in current dump to be added (with or without \".json\" extension).")
			final String inputName) {
		try {
			// Gives every log line of this invocation one shared fresh request id.
			MDC.put("requestId", UriTool.randomId());
			
			final File metadataDumpDirectory = context.getMetadataDumpPath().toFile();
			final List<File> metadataFiles = FileTools.findMetadataInDump(metadataDumpDirectory);
			final List<File> newFiles = FileTools.filterNewMetadataFiles(metadataFiles);
			String objectName = inputName;
			File foundFile = null;
			
			// if "object" param is not given, add all new objects
			if (objectName == null) {
				if (newFiles.size() > 0) {
					addAllNewFiles(newFiles);
				} else {
					System.out.println("There are no new objects to add\n");
					System.out.println("No new objects were uploaded to the server\n");
				}
				
			// if "object" param was given, add only the given object if it's found in dump and it's new
			} else {
				// Normalizes the name so "foo" and "foo.json" both match a dump file name exactly.
				objectName = FileTools.appendExtension(objectName, ".json");
				
				// check if searched object exists in dump
				for (File searchedFile: metadataFiles) {
					// Only the file name is compared. If several dump files share a name, the last
					// one in the list wins.
					if (searchedFile.getName().equals(objectName)) foundFile = searchedFile;
				}
				if (foundFile == null) {
					System.out.println("Object " + 
								FilenameUtils.removeExtension(objectName) + 
								" could not be found in dump " +
								context.getCurrentDump() + "\n"
					);
					System.out.println("No new objects were uploaded to the server\n");
					
				// if the object was found, check if it's new
				} else {
					// Only files in the new list are uploaded. A file that exists in the dump but
					// is not new is reported as already wrapped.
					if (newFiles.contains(foundFile)) {
						addOneNewFile(foundFile);
					} else if (metadataFiles.contains(foundFile)) {
						System.out.println("Object " + 
								objectName + 
								" was found in dump " +
								context.getCurrentDump() + 
								", but it's not new (it's already wrapped)\n"
						);
						System.out.println("No new objects were uploaded to the server\n");
					}
				}
			}
			
		} catch (Exception ex) {
			// Any failure, including an IOException from an upload, is handed to the shell handler
			// and does not propagate.
			ShellExceptionHandler.handle(ex);
		}
	}

	/**
	 * Upload one new file from dump to the server and add it to the list of checksums.
	 * 
	 * @param foundFile the file to be uploaded
	 * @throws IOException
	 */
	protected void addOneNewFile(File foundFile) throws IOException {
		logger.error("Adding new object {} to the server...\n", foundFile.getName());
		
		// upload object
		AbstractShellClient shellClient = context.getShellClient();
		// The upload runs before the checksum is recorded. If the upload throws, no checksum entry
		// is added for the file.
		shellClient.addObject(context.getCurrentProject(), foundFile);
		
		// add checksum
		final File dumpMetadataFile = context.getDumpMetadataFilePath().toFile();
		shellClient.addChecksumListElement(dumpMetadataFile, foundFile);
		
		logger.error("Object {} successfully uploaded to project {}\n", foundFile.getName(), context.getCurrentProject());
	}

	/**
	 * Upload all new files from dump to the server.
	 * 
	 * @param newFiles the files to be uploaded.
	 * @throws IOException
	 */
	protected void addAllNewFiles(List<File> newFiles) throws IOException {
		logger.error("Adding all new objects to the server...\n");
		
		AbstractShellClient shellClient = context.getShellClient();
		final File dumpMetadataFile = context.getDumpMetadataFilePath().toFile();
		// Uploads run in list order, each followed by its checksum. The first IOException stops
		// the loop, and objects already uploaded stay on the server.
		for (File foundFile: newFiles) {
			logger.error("Uploading object {}", foundFile.getName());
			shellClient.addObject(context.getCurrentProject(), foundFile);
			shellClient.addChecksumListElement(dumpMetadataFile, foundFile);
		}
		
		// The verb agrees with the count: 1 gives "1 new object has been", 3 gives "3 new objects
		// have been".
		logger.error("\n{} new {} successfully uploaded to project {}\n", 
				newFiles.size(), 
				(newFiles.size() == 1 ? "object has been" : "objects have been"), 
				context.getCurrentProject()
		);
	}
	
}
