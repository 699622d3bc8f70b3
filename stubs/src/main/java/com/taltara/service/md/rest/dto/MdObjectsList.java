// Stand-in for the platform's client library: a project's metadata objects grouped by plural type name.
package com.taltara.service.md.rest.dto;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

public class MdObjectsList {

    private final Map<String, List<MdObjectDTO>> objectsByType = new LinkedHashMap<>();

    public MdObjectsList withAttributeStyles(List<MdObjectDTO> objects) {
        return with(MdObjectTypeEnum.ATTRIBUTE_STYLE, objects);
    }

    public MdObjectsList withDashboards(List<MdObjectDTO> objects) {
        return with(MdObjectTypeEnum.DASHBOARD, objects);
    }

    public MdObjectsList withDataPermissions(List<MdObjectDTO> objects) {
        return with(MdObjectTypeEnum.DATA_PERMISSION, objects);
    }

    public MdObjectsList withDatasets(List<MdObjectDTO> objects) {
        return with(MdObjectTypeEnum.DATASET, objects);
    }

    public MdObjectsList withExports(List<MdObjectDTO> objects) {
        return with(MdObjectTypeEnum.EXPORT, objects);
    }

    public MdObjectsList withIndicatorDrills(List<MdObjectDTO> objects) {
        return with(MdObjectTypeEnum.INDICATOR_DRILL, objects);
    }

    public MdObjectsList withIndicators(List<MdObjectDTO> objects) {
        return with(MdObjectTypeEnum.INDICATOR, objects);
    }

    public MdObjectsList withMaps(List<MdObjectDTO> objects) {
        return with(MdObjectTypeEnum.MAP, objects);
    }

    public MdObjectsList withMarkers(List<MdObjectDTO> objects) {
        return with(MdObjectTypeEnum.MARKER, objects);
    }

    public MdObjectsList withMarkerSelectors(List<MdObjectDTO> objects) {
        return with(MdObjectTypeEnum.MARKER_SELECTOR, objects);
    }

    public MdObjectsList withMetrics(List<MdObjectDTO> objects) {
        return with(MdObjectTypeEnum.METRIC, objects);
    }

    public MdObjectsList withProjectSettings(List<MdObjectDTO> objects) {
        return with(MdObjectTypeEnum.PROJECT_SETTINGS, objects);
    }

    public MdObjectsList withViews(List<MdObjectDTO> objects) {
        return with(MdObjectTypeEnum.VIEW, objects);
    }

    private MdObjectsList with(MdObjectTypeEnum type, List<MdObjectDTO> objects) {
        objectsByType.put(type.toStringPlural(), objects);
        return this;
    }

    /** The objects of a plural type; an empty list when the type was not set. */
    public List<MdObjectDTO> getObjectsList(String pluralType) {
        return objectsByType.getOrDefault(pluralType, new ArrayList<>());
    }

    /** The object of that type with that name, or null. */
    public MdObjectDTO getObjectOfType(String pluralType, String name) {
        for (MdObjectDTO object : getObjectsList(pluralType)) {
            if (name.equals(object.getName())) {
                return object;
            }
        }
        return null;
    }

    /** Objects of this list that the other list does not have (same type and name). */
    public MdObjectsList getAddedObjects(MdObjectsList other) {
        return select(other, false);
    }

    /** Objects of this list that the other list has too (same type and name); this list's objects. */
    public MdObjectsList getCommonObjects(MdObjectsList other) {
        return select(other, true);
    }

    /** Objects of the other list that this list does not have. */
    public MdObjectsList getDeletedObjects(MdObjectsList other) {
        return other.select(this, false);
    }

    private MdObjectsList select(MdObjectsList other, boolean inOther) {
        MdObjectsList result = new MdObjectsList();
        for (Map.Entry<String, List<MdObjectDTO>> entry : objectsByType.entrySet()) {
            List<MdObjectDTO> selected = new ArrayList<>();
            for (MdObjectDTO object : entry.getValue()) {
                if ((other.getObjectOfType(entry.getKey(), object.getName()) != null) == inOther) {
                    selected.add(object);
                }
            }
            result.objectsByType.put(entry.getKey(), selected);
        }
        return result;
    }

    public int size() {
        int size = 0;
        for (List<MdObjectDTO> objects : objectsByType.values()) {
            size += objects.size();
        }
        return size;
    }

    public boolean isEmpty() {
        return size() == 0;
    }
}
