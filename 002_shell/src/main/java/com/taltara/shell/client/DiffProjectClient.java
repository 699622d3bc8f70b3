/*
 * Computes JSON Patch differences between the metadata objects of two projects and applies such
 * differences to a local metadata dump. createDiff loads both projects' object lists by switching
 * the shared context's current project, splits the objects into added, common and deleted sets,
 * and generateDiffs turns each object pair into a patch after replacing project ids in links and
 * clearing generated fields. applyDiff then writes added objects as new dump files and patches
 * existing dump files for modified objects. For deleted objects it returns removeMetadata commands
 * instead of removing anything itself. After createDiff the context is left pointing at the
 * destination project.
 */
package com.taltara.shell.client;

import com.taltara.service.md.rest.dto.MdObjectDTO;
import com.taltara.service.md.rest.dto.MdObjectDumpDTO;
import com.taltara.service.md.rest.dto.MdObjectType;
import com.taltara.service.md.rest.dto.MdObjectsList;
import com.taltara.service.md.util.AdditionalPropsAllowingMdObjectMapper;
import com.taltara.service.project.client.ProjectClient;
import com.taltara.service.project.rest.dto.ProjectDTO;
import com.taltara.shell.DumpUtils;
import com.taltara.shell.config.ShellContext;
import com.taltara.shell.dto.DiffDTO;
import com.taltara.shell.dto.DiffListDTO;
import com.taltara.shell.exception.JsonSyntaxException;
import com.fasterxml.jackson.core.JsonProcessingException;
import com.fasterxml.jackson.databind.JsonNode;
import com.fasterxml.jackson.databind.ObjectMapper;
import com.flipkart.zjsonpatch.JsonDiff;
import com.flipkart.zjsonpatch.JsonPatch;

import java.io.IOException;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.http.HttpStatus;
import org.springframework.web.client.HttpClientErrorException;

public class DiffProjectClient
{
    static final Logger logger = LoggerFactory.getLogger(DiffProjectClient.class);

    /**
     * One mapper serves every serialization here and also reads patched JSON back into
     * MdObjectDTO, so both sides of a diff are rendered the same way.
     */
    private final ObjectMapper mapper = new AdditionalPropsAllowingMdObjectMapper();
    private final ShellContext context;

    public DiffProjectClient(ShellContext context)
    {
        this.context = context;
    }

    /**
     * Only object types named in objectTypes produce diffs; an empty list yields three empty
     * lists. Project lookups run first, so an unknown id fails before any objects are fetched.
     */
    public DiffListDTO createDiff(String sourceProject, String destinationProject, List<String> objectTypes) throws IOException
    {
        ProjectClient projectClient = new ProjectClient(context.getCanRestClient());
        ProjectDTO sourceProjectDTO = getProjectById(projectClient, sourceProject);
        ProjectDTO destinationProjectDTO = getProjectById(projectClient, destinationProject);
        logger.error("Generating diff between projects \"" + sourceProjectDTO.getTitle() + "\" and \"" + destinationProjectDTO.getTitle() + "\"...\n");

        // The context's shell client must be an MdShellClient, otherwise this cast throws
        // ClassCastException.
        MdShellClient mdShellClient = (MdShellClient) context.getShellClient();

        // getObjectsList is given the context, so the current project must be set right before
        // each fetch; swapping these steps would fetch the wrong project.
        context.setCurrentProject(sourceProject);
        MdObjectsList sourceObjects = mdShellClient.getObjectsList(context);
        logger.error("Fetched " + sourceObjects.size() + " objects from source project (" + sourceProjectDTO.getTitle() + ")");

        context.setCurrentProject(destinationProject);
        MdObjectsList destinationObjects = mdShellClient.getObjectsList(context);
        logger.error("Fetched " + destinationObjects.size() + " objects from destination project (" + destinationProjectDTO.getTitle() + ")\n");

        // The three sets decide the operation: generateDiffs looks up non-DELETE objects in the
        // source list and non-ADD objects in the destination list, so added objects must exist in
        // the source and deleted ones in the destination.
        MdObjectsList addedObjects = sourceObjects.getAddedObjects(destinationObjects);
        MdObjectsList commonObjects = sourceObjects.getCommonObjects(destinationObjects);
        MdObjectsList deletedObjects = sourceObjects.getDeletedObjects(destinationObjects);

        List<DiffDTO> addDiffs = generateDiffs(sourceProject, destinationProject, objectTypes, addedObjects, sourceObjects, destinationObjects, DiffDTO.Operation.ADD);
        logger.error("Added objects: " + addDiffs.size());
        List<DiffDTO> modifyDiffs = generateDiffs(sourceProject, destinationProject, objectTypes, commonObjects, sourceObjects, destinationObjects, DiffDTO.Operation.MODIFY);
        logger.error("Modified objects: " + modifyDiffs.size());

        List<DiffDTO> deleteDiffs = generateDiffs(sourceProject, destinationProject, objectTypes, deletedObjects, sourceObjects, destinationObjects, DiffDTO.Operation.DELETE);
        logger.error("Deleted objects: " + deleteDiffs.size());

        return new DiffListDTO().withAdded(addDiffs).withModified(modifyDiffs).withDeleted(deleteDiffs);
    }

    private List<DiffDTO> generateDiffs(String sourceProject, String destinationProject, List<String> objectTypes, MdObjectsList objectsToDiff, MdObjectsList sourceList, MdObjectsList destinationList, DiffDTO.Operation operation) throws IOException
    {
        List<DiffDTO> diffs = new ArrayList<>();

        // Iterating MdObjectType.getList() rather than objectTypes fixes the output order to that
        // list, ignores requested types absent from it, and keeps duplicates in objectTypes from
        // producing duplicate diffs.
        for (String objectType : MdObjectType.getList())
        {
            if (!objectTypes.contains(objectType))
            {
                continue;
            }

            for (MdObjectDTO mdObject : objectsToDiff.getObjectsList(objectType))
            {
                MdObjectDTO sourceObject;
                if (operation != DiffDTO.Operation.DELETE)
                {
                    // The object from objectsToDiff serves only for its name; the full object is
                    // taken from the complete project list.
                    sourceObject = sourceList.getObjectOfType(objectType, mdObject.getName());
                    //replace specific project ID with $projectId
                    sourceObject = ReferenceReplaceUtils.replaceReferencesInMdObject(sourceObject, new SpecificProjectIdLinkReplacer(sourceProject));
                }
                else
                {
                    //don't have object in source (created empty instead)
                    sourceObject = new MdObjectDTO();
                }

                MdObjectDTO destinationObject;
                // For ADD the destination side is an empty MdObjectDTO, so the patch has to build
                // the whole source object.
                if (operation != DiffDTO.Operation.ADD)
                {
                    destinationObject = destinationList.getObjectOfType(objectType, mdObject.getName());
                    //replace specific project ID with $projectId
                    destinationObject = ReferenceReplaceUtils.replaceReferencesInMdObject(destinationObject, new SpecificProjectIdLinkReplacer(destinationProject));
                }
                else
                {
                    //don't have object in destination (created empty instead)
                    destinationObject = new MdObjectDTO();
                }

                //generated fields (ids etc.) are not compared
                removeGeneratedFields(sourceObject);
                // Both sides are stripped the same way before serializing, so differences in id,
                // version, accessInfo or links never appear in a patch.
                JsonNode sourceNode = createJsonNode(sourceObject);

                removeGeneratedFields(destinationObject);
                JsonNode destinationNode = createJsonNode(destinationObject);

                // The patch turns the destination node into the source node; for DELETE the source
                // is empty, so the patch removes the destination object's content.
                JsonNode diffNode = JsonDiff.asJson(destinationNode, sourceNode);
                // An empty patch means the two objects match after normalization, so unchanged
                // common objects are left out of the MODIFY list.
                if (diffNode.size() > 0)
                {
                    diffs.add(new DiffDTO().withObjectName(mdObject.getName()).withObjectType(objectType).withOperation(operation).withDiff(diffNode));
                }
            }
        }

        return diffs;
    }

    /**
     * Writing to text and reading it back gives a JsonNode shaped exactly as the mapper serializes
     * the object; a serialization failure becomes JsonSyntaxException carrying the object name and
     * "diff".
     */
    private JsonNode createJsonNode(MdObjectDTO mdObject)
    {
        try
        {
            return mapper.readValue(mapper.writeValueAsString(mdObject), JsonNode.class);
        }
        catch (JsonProcessingException ex)
        {
            throw new JsonSyntaxException(mdObject.getName(), "diff", ex);
        }
    }

    /**
     * Mutates the given object in place rather than returning a copy.
     */
    private void removeGeneratedFields(MdObjectDTO mdObject)
    {
        //object ids are not part of the diff
        mdObject.setId(null);

        mdObject.setVersion(null);
        mdObject.setAccessInfo(null);
        Map<String, Object> additionalProperties = mdObject.getAdditionalProperties();

        //links are not part of the diff
        additionalProperties.remove("links");

        mdObject.setAdditionalProperties(additionalProperties);
    }

    /**
     * Any client-side HTTP error from the lookup is rethrown as NOT_FOUND with the project id and
     * connected server, and the original status is dropped.
     */
    private ProjectDTO getProjectById(ProjectClient projectClient, String projectId)
    {
        try
        {
            return projectClient.getProject(projectId);
        }
        catch (HttpClientErrorException ex)
        {
            throw new HttpClientErrorException(HttpStatus.NOT_FOUND, "Project id=" + projectId + " not found on server=" + context.getConnectedServer());
        }
    }

    /**
     * Added, modified and deleted entries are handled in that order. A failure part way through
     * leaves files written so far in place.
     */
    public String applyDiff(DiffListDTO diffs) throws IOException
    {
        //newly added objects are created by patching an empty object
        for (DiffDTO diff : diffs.getAdded())
        {
            Path path = createObjectPath(diff.getObjectName(), diff.getObjectType());
            JsonNode emptyMdObjectNode = createJsonNode(new MdObjectDTO());
            // ADD patches were computed against an empty MdObjectDTO, so applying one to a freshly
            // serialized empty object rebuilds the source object. The bare node is saved, not a
            // dump wrapper.
            JsonNode appliedMdObjectNode = JsonPatch.apply(diff.getDiff(), emptyMdObjectNode);
            DumpUtils.saveObjectToJson(appliedMdObjectNode, path.toString());
        }

        for (DiffDTO diff : diffs.getModified())
        {
            Path path = createObjectPath(diff.getObjectName(), diff.getObjectType());
            // MODIFY patches need the object's existing dump file; a missing file throws
            // IOException and stops the remaining modifications and deletions.
            if (!path.toFile().exists())
            {
                throw new IOException("Cannot find object=" + path.toFile().getName() + " in dump to apply the diff on. Please make a dump first using 'dumpProject --skipData'.");
            }

            MdObjectDumpDTO mdObjectDump = DumpUtils.loadFileAsMdObjectDump(path.toFile());
            JsonNode mdObjectNode = createJsonNode(mdObjectDump.getContent());
            JsonNode appliedMdObjectNode = JsonPatch.apply(diff.getDiff(), mdObjectNode);
            // The patched node is read back into MdObjectDTO so it can replace the content inside
            // the existing dump wrapper, keeping the wrapper's other fields.
            MdObjectDTO appliedObject = mapper.readValue(appliedMdObjectNode.toString(), MdObjectDTO.class);
            mdObjectDump.setContent(appliedObject);
            DumpUtils.saveObjectToJson(mdObjectDump, path.toString());
        }

        StringBuilder removeMetadataOutput = new StringBuilder();
        for (DiffDTO diff : diffs.getDeleted())
        {
            // For a deleted object "sales" this adds the line "removeMetadata --objectName sales";
            // with no deletions the method returns an empty string.
            removeMetadataOutput.append("removeMetadata --objectName ").append(diff.getObjectName()).append("\n");
        }

        return removeMetadataOutput.toString();
    }

    private Path createObjectPath(String objectName, String objectType)
    {
        String fileName = DumpUtils.appendExtension(objectName,".json");
        return Paths.get(context.getMetadataDumpPath().toString(), objectType, fileName);
    }
}
