/*
 * Writes a JDBC result set to a caller-supplied output stream as UTF-8 CSV, acting as a Spring
 * ResultSetExtractor. When extractData is called with the open result set, the column labels
 * become the header row and each row is printed in RFC 4180 quoting.
 */
package com.taltara.shell.client.jdbc;

import com.taltara.shell.exception.JdbcShellClientException;

import java.io.BufferedOutputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.io.OutputStreamWriter;
import java.nio.charset.Charset;
import java.sql.ResultSet;
import java.sql.SQLException;

import org.apache.commons.csv.CSVFormat;
import org.apache.commons.csv.CSVPrinter;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.jdbc.core.ResultSetExtractor;

/**
 * Streams output data results directly from the result set, without allocating big data into memory.
 */
public class StreamingCsvResultSetExtractor implements ResultSetExtractor<Void> {

    private static final Logger logger = LoggerFactory.getLogger(StreamingCsvResultSetExtractor.class);

    private final OutputStream outputStream;
    /**
     * The platform line separator replaces RFC 4180's CRLF, so records end in LF on most systems
     * other than Windows.
     */
    private final String newline = System.lineSeparator();

    public StreamingCsvResultSetExtractor(OutputStream outputStream) {
        this.outputStream = outputStream;
    }

    @Override
    public Void extractData(ResultSet resultSet) throws SQLException {
        // Closing the writer at the end of the try flushes the buffered data and also closes the
        // caller's output stream.
        try (OutputStreamWriter writer = new OutputStreamWriter(
                new BufferedOutputStream(outputStream), Charset.forName("UTF-8"))) {
            CSVFormat csvFormat = CSVFormat.RFC4180.withHeader(resultSet).withRecordSeparator(newline);
            // The printer itself is not closed; its output reaches the stream through the writer's
            // close.
            CSVPrinter printer = new CSVPrinter(writer, csvFormat);
            printer.printRecords(resultSet);
        } catch (IOException ex) {
            logger.error("Failed to stream result set to CSV file. Reason={}", ex.getMessage(), ex);
            // Only IOExceptions are wrapped here; SQLExceptions thrown while reading rows
            // propagate unchanged.
            throw new JdbcShellClientException("Failed to stream result set to CSV file. Reason=" + ex.getMessage());
        }
        // The result type is Void, so null is the only possible return value.
        return null;
    }
}
