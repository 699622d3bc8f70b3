// Stand-in for the platform's client library: asks a validate job to check the data (no options).
package com.taltara.common.libs.aws.stepfunctions.machines.dto;

import com.fasterxml.jackson.annotation.JsonAutoDetect;

@JsonAutoDetect
public class DataValidator {
}
