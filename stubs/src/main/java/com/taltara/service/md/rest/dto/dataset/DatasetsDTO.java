// Stand-in for the platform's client library: the datasets of a project as a metadata service returns them.
package com.taltara.service.md.rest.dto.dataset;

import com.taltara.service.metadata.rest.dto.dataset.IDatasets;

import java.util.ArrayList;

public class DatasetsDTO extends ArrayList<DatasetDTO> implements IDatasets {
}
