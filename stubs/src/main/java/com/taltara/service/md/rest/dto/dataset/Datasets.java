// Stand-in for the platform's client library: a list of datasets.
package com.taltara.service.md.rest.dto.dataset;

import java.util.ArrayList;

public class Datasets<T> extends ArrayList<T> {
}
