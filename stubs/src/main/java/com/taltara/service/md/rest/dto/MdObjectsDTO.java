// Stand-in for the platform's client library: a list of metadata objects as the md service returns it.
package com.taltara.service.md.rest.dto;

import java.util.ArrayList;

public class MdObjectsDTO extends ArrayList<MdObjectDTO> {
}
