package com.taltara.shell.client;

import com.taltara.service.md.rest.dto.MdObjectDTO;
import com.taltara.service.md.rest.dto.MdObjectDumpDTO;
import com.taltara.service.md.rest.dto.MdObjectTypeEnum;
import com.taltara.service.md.util.AdditionalPropsAllowingMdObjectMapper;
import com.taltara.shell.DumpUtils;
import com.fasterxml.jackson.databind.JsonNode;
import com.fasterxml.jackson.databind.ObjectMapper;
import com.fasterxml.jackson.databind.node.ArrayNode;
import com.fasterxml.jackson.databind.node.TextNode;

import java.io.File;
import java.io.IOException;
import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.regex.Pattern;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.util.StringUtils;

/**
 * Utility for replacing references in mdObjects.
 */
public class ReferenceReplaceUtils {
  private static final Logger logger = LoggerFactory.getLogger(ReferenceReplaceUtils.class);

  private static final List<MdObjectTypeEnum> mdObjectTypesWithReferences = List.of(MdObjectTypeEnum.ATTRIBUTE_STYLE,
          MdObjectTypeEnum.DASHBOARD, MdObjectTypeEnum.DATA_PERMISSION, MdObjectTypeEnum.DATASET,
          MdObjectTypeEnum.EXPORT, MdObjectTypeEnum.INDICATOR, MdObjectTypeEnum.INDICATOR_DRILL, MdObjectTypeEnum.MAP,
          MdObjectTypeEnum.MARKER_SELECTOR, MdObjectTypeEnum.METRIC, MdObjectTypeEnum.PROJECT_SETTINGS,
          MdObjectTypeEnum.VIEW);

  /**
   * Accepts project "$projectId" or a 16-char lowercase id, a letters-only type, then
   * "?name=<name>" or "/<16-char id>". For example,
   * "/rest/projects/$projectId/md/datasets?name=baskets" matches; a trailing slash or query does
   * not.
   */
  private static final Pattern linkPattern = Pattern.compile(
          "^/rest/projects/(\\$projectId|[a-z0-9]{16})/md/([a-zA-Z]+)(\\?name=([a-z][a-z0-9_-]*)|/([a-z0-9]{16}))$"
  );
  /**
   * Exactly two names joined by one dot, for example "baskets.price"; "a.b.c" does not match.
   */
  private static final Pattern propertyIdentifierPattern = Pattern.compile("^[a-z][a-z0-9_-]*\\.[a-z][a-z0-9_-]*$");

  private static final ObjectMapper mapper = new AdditionalPropsAllowingMdObjectMapper();

  /**
   * Tests if string input is link to other object in metadata
   *
   * @param input link
   * @return true if input is link to another object, false otherwise
   */
  public static boolean isLink(String input) {
    return StringUtils.hasText(input) && linkPattern.matcher(input).matches();
  }

  /**
   * Tests if string input is property identifier referencing different object in metadata
   *
   * @param input identifier
   * @return true if input is property identifier, false otherwise
   */
  public static boolean isPropertyIdentifier(String input) {
    return StringUtils.hasText(input) && propertyIdentifierPattern.matcher(input).matches();
  }

  /**
   * Traversal runs on a JSON copy made by createJsonNode, so the passed mdObject is not altered.
   * The result is a newly read DTO.
   */
  public static MdObjectDTO replaceReferencesInMdObject(
          MdObjectDTO mdObject, ReferenceReplacer referenceReplacer
  ) throws IOException {
    JsonNode replacedJsonNode = traverseJsonNode(createJsonNode(mdObject), referenceReplacer);
    return mapper.readValue(replacedJsonNode.toString(), MdObjectDTO.class);
  }


  public static List<MdObjectDumpDTO> replaceNameReferencesInReferencingDumpedMdObjects(
          File metadataDumpPath, MdObjectTypeEnum referencedMdObjectType, String oldName, String newName
  ) throws IOException {
    // prepare list of objects to check for references (only these of them can have them)
    List<MdObjectTypeEnum> typesToLoad = new ArrayList<>();
    // The renamed object's own type is skipped, except DATASET, because datasets can reference
    // other datasets.
    for (MdObjectTypeEnum type : mdObjectTypesWithReferences) {
      // only datasets can have references to... datasets
      if (!referencedMdObjectType.equals(type) || referencedMdObjectType == MdObjectTypeEnum.DATASET) {
        typesToLoad.add(type);
      }
    }

    // load everything
    List<MdObjectDumpDTO> dumpedObjects = DumpUtils.loadMdObjectTypeDumps(metadataDumpPath, typesToLoad);

    List<MdObjectDumpDTO> renamedReferences = new ArrayList<>();
    // iterate to find references
    boolean datasetRenamed = referencedMdObjectType == MdObjectTypeEnum.DATASET;
    for (MdObjectDumpDTO mdObjectDump : dumpedObjects) {
      // Link references, only those to the renamed object's type
      NameLinkReplacer nameLinkReplacer =
              new NameLinkReplacer(referencedMdObjectType.toStringPlural(), oldName, newName);
      // Bare names (foreign keys, geometries) reference datasets only, from other datasets; for
      // the rest the replacer is passed as a plain ReferenceReplacer, which renames links alone.
      boolean bareNames = datasetRenamed && mdObjectDump.getContent().getType() == MdObjectTypeEnum.DATASET;
      // The link pass runs first; the identifier pass then works on its output, so both kinds of
      // reference are renamed.
      MdObjectDTO replaced = replaceReferencesInMdObject(mdObjectDump.getContent(),
              bareNames ? nameLinkReplacer : nameLinkReplacer::replace);

      // identifier references (<dataset name>.<property name>), only when a dataset is renamed
      if (datasetRenamed) {
        NamePropertyIdentifierReplacer namePropertyIdentifierReplacer =
                new NamePropertyIdentifierReplacer(oldName, newName);
        replaced = replaceReferencesInMdObject(replaced, namePropertyIdentifierReplacer);
      }

      // create JsonNode, useful for working with JSONs
      JsonNode original = createJsonNode(mdObjectDump.getContent());
      JsonNode replacedJsonNode = createJsonNode(replaced);

      // compare original with updated one
      if (!original.equals(replacedJsonNode)) {
        // set new mdObject into dump
        mdObjectDump.setContent(replaced);
        renamedReferences.add(mdObjectDump);
      }
    }

    return renamedReferences;
  }

  /**
   * The full object goes only to the log; the thrown IOException carries just the id.
   */
  private static JsonNode createJsonNode(MdObjectDTO mdObject) throws IOException {
    try {
      return mapper.readValue(mapper.writeValueAsString(mdObject), JsonNode.class);
    } catch (Exception ex) {
      logger.warn("Failed to create JsonNode from object={}.", mdObject, ex);
      throw new IOException("Failed to create JsonNode from object=" + mdObject.getId() + ".");
    }
  }

  /**
   * Recursively traverses through JSON to find and replace references using passed {@code referenceReplacer}.
   *
   * @param input         JsonNode to be searched in for references
   * @param referenceReplacer     reference replacer
   * @return JsonNode with replaced references
   */
  private static JsonNode traverseJsonNode(JsonNode input, ReferenceReplacer referenceReplacer) {
    // Edits the node in place and returns the same instance. Checks run in order: containers
    // recurse, links are replaced, then replacer-specific handling applies, so a link is never
    // treated as an identifier.
    Iterator<Map.Entry<String, JsonNode>> fields = input.fields();
    if (input.isObject()) {
      while (fields.hasNext()) {
        Map.Entry<String, JsonNode> field = fields.next();
        JsonNode value = field.getValue();

        if (value.isContainerNode()) {
          traverseJsonNode(value, referenceReplacer);
        } else if (isLink(value.asText())) {
          // In objects, "href" links are left unchanged; array elements have no such exception.
          if (!field.getKey().equals("href")) { // skip hrefs
            field.setValue(new TextNode(referenceReplacer.replace(value.asText())));
          }
        } else if (referenceReplacer instanceof NameLinkReplacer) {
          NameLinkReplacer nameLinkReplacer = (NameLinkReplacer) referenceReplacer;

          // Any scalar value exactly equal to the old name is renamed, whatever its key. For
          // non-text nodes, textValue is null and never matches.
          if (nameLinkReplacer.getOldName().equals(field.getValue().textValue())) {
            field.setValue(new TextNode(nameLinkReplacer.getNewName()));
          }
        } else if (referenceReplacer instanceof PrefixPropertyIdentifierReplacer ||
                referenceReplacer instanceof NamePropertyIdentifierReplacer) {
          // textValue is null for numbers and booleans, which are never identifiers.
          if (field.getValue().textValue() != null && isPropertyIdentifier(field.getValue().textValue())) {
            field.setValue(new TextNode(referenceReplacer.replace(value.asText())));
          }
        }
      }
    }

    if (input.isArray()) {
      ArrayNode array = (ArrayNode) input;

      for (int i = 0; i < array.size(); ++i) {
        JsonNode element = array.get(i);

        if (element.isContainerNode()) {
          traverseJsonNode(element, referenceReplacer);
        } else if (isLink(element.asText())) {
          array.set(i, new TextNode(referenceReplacer.replace(element.asText())));
        } else if (referenceReplacer instanceof NameLinkReplacer) {

          NameLinkReplacer nameLinkReplacer = (NameLinkReplacer) referenceReplacer;

          if (nameLinkReplacer.getOldName().equals(element.textValue())) {
            array.set(i, new TextNode(nameLinkReplacer.getNewName()));
          }
        } else if (referenceReplacer instanceof PrefixPropertyIdentifierReplacer ||
                referenceReplacer instanceof NamePropertyIdentifierReplacer) {
          if (element instanceof TextNode && isPropertyIdentifier(element.textValue())) {
            array.set(i, new TextNode(referenceReplacer.replace(element.asText())));
          }
        }
      }
    }

    return input;
  }
}
