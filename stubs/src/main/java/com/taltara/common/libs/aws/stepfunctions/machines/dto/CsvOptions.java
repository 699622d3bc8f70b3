// Stand-in for the platform's client library: CSV format options of a data-pull job.
package com.taltara.common.libs.aws.stepfunctions.machines.dto;

import com.fasterxml.jackson.annotation.JsonAutoDetect;
import com.fasterxml.jackson.annotation.JsonInclude;
import com.fasterxml.jackson.annotation.JsonProperty;

import java.util.List;

@JsonAutoDetect(fieldVisibility = JsonAutoDetect.Visibility.ANY)
@JsonInclude(JsonInclude.Include.NON_NULL)
public class CsvOptions {

    private Boolean header;
    private Character separator;
    private Character quote;
    private Character escape;
    @JsonProperty("null")
    private String nullValue;
    private List<String> forceNull;

    public void setHeader(Boolean header) {
        this.header = header;
    }

    public void setSeparator(Character separator) {
        this.separator = separator;
    }

    public void setQuote(Character quote) {
        this.quote = quote;
    }

    public void setEscape(Character escape) {
        this.escape = escape;
    }

    public void setNull(String nullValue) {
        this.nullValue = nullValue;
    }

    public void setForceNull(List<String> forceNull) {
        this.forceNull = forceNull;
    }
}
