/*
 * Reads table structure from a relational database to build dataset-generation requests, and dumps
 * table contents to CSV files. Each constructor opens two access paths to the same URL. One is a
 * single JDBC connection that jOOQ uses, with the Postgres dialect, for metadata and SQL
 * rendering. The other is a Spring JdbcTemplate over a DriverManagerDataSource, which executes the
 * rendered SQL. The schema is resolved once at construction and scopes every later table lookup
 * and query, and closeConnection releases the held connection.
 */
package com.taltara.shell.client.jdbc;

import com.taltara.service.md.rest.dto.ColumnDTO;
import com.taltara.service.md.rest.dto.GenerateDatasetRequestDTO;
import com.taltara.shell.commands.project.ImportDatabaseCommand;
import com.taltara.shell.exception.JdbcShellClientException;

import java.io.FileOutputStream;
import java.io.IOException;
import java.sql.Connection;
import java.sql.DriverManager;
import java.sql.ResultSetMetaData;
import java.sql.SQLException;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.jooq.DSLContext;
import org.jooq.ForeignKey;
import org.jooq.SQLDialect;
import org.jooq.Schema;
import org.jooq.SelectQuery;
import org.jooq.Table;
import org.jooq.TableField;
import org.jooq.impl.DSL;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.jdbc.core.JdbcTemplate;
import org.springframework.jdbc.datasource.DriverManagerDataSource;

public class JdbcShellClient {
    private static final Logger logger = LoggerFactory.getLogger(ImportDatabaseCommand.class);
    /**
     * Executes the rendered SQL strings. DriverManagerDataSource opens a fresh connection for each
     * query, so closeConnection does not touch these.
     */
    private final JdbcTemplate jdbcTemplate;
    private final DSLContext dsl;
    /**
     * Stays open for the object's lifetime; every jOOQ metadata call goes through it until
     * closeConnection.
     */
    private final Connection connection;
    private final Schema schema;

    /**
     * Resolves the schema named public, which must exist exactly once. A failure to connect is
     * rethrown as JdbcShellClientException carrying only the driver's message.
     */
    public JdbcShellClient(String url, String user, String password) {
        DriverManagerDataSource dataSource = new DriverManagerDataSource();
        dataSource.setUrl(url);
        dataSource.setUsername(user);
        dataSource.setPassword(password);
        jdbcTemplate = new JdbcTemplate(dataSource);
        try {
            connection = DriverManager.getConnection(url, user, password);
            dsl = DSL.using(connection, SQLDialect.POSTGRES);
        } catch (SQLException e) {
            throw new JdbcShellClientException("Failed to create database connection: " + e.getMessage());
        }
        schema = getSchema(null);
        logger.error("Connection to database " + url + " successfully opened\n");
    }

    /**
     * The schema name is set on the data source behind JdbcTemplate and is also resolved by exact
     * name for the jOOQ lookups. The jOOQ connection itself is opened without it.
     */
    public JdbcShellClient(String url, String schema, String user, String password) {
        DriverManagerDataSource dataSource = new DriverManagerDataSource();
        dataSource.setUrl(url);
        dataSource.setSchema(schema);
        dataSource.setUsername(user);
        dataSource.setPassword(password);
        jdbcTemplate = new JdbcTemplate(dataSource);
        try {
            connection = DriverManager.getConnection(url, user, password);
            dsl = DSL.using(connection, SQLDialect.POSTGRES);
        } catch (SQLException e) {
            throw new JdbcShellClientException("Failed to create database connection: " + e.getMessage());
        }
        this.schema = getSchema(schema);
        logger.error("Connection to database " + url + " successfully opened\n");
    }

    /**
     * A null name looks up "public" and requires exactly one match. Any other name is compared
     * case-sensitively against every schema, and the first equal one wins.
     */
    private Schema getSchema(String schemaName) {
        if (schemaName == null) {
            List<Schema> publicSchemas = dsl.meta().getSchemas("public");
            if (publicSchemas.size() == 1) {
                return publicSchemas.get(0);
            } else {
                if (publicSchemas.isEmpty()) {
                    throw new JdbcShellClientException("Database contains no public schema.");
                } else {
                    throw new JdbcShellClientException("Database contains more than one public schema.");
                }
            }
        } else {
            for (Schema schema : dsl.meta().getSchemas()) {
                if (schema.getName().equals(schemaName)) {
                    return schema;
                }
            }
        }
        // Schema with given name was not found
        throw new JdbcShellClientException("Schema name=" + schemaName + " not found.");
    }

    public List<Table<?>> getAllTables() {
        return dsl.meta(schema).getTables();
    }

    /**
     * Each name must match exactly one table in the resolved schema. The first missing or
     * ambiguous name throws, so no partial list is returned. The result order follows tableNames.
     */
    public List<Table<?>> getTables(List<String> tableNames) {
        List<Table<?>> tables = new ArrayList<>();
        for (String tableName : tableNames) {
            List<Table<?>> tablesByName = dsl.meta(schema).getTables(tableName);
            if (tablesByName.size() == 1) {
                tables.add(tablesByName.get(0));
            } else {
                if (tablesByName.isEmpty()) {
                    throw new JdbcShellClientException("Table name=" + tableName + " not found.");
                } else {
                    throw new JdbcShellClientException("There are multiple tables with name=" + tableName + ".");
                }
            }
        }
        return tables;
    }

    /**
     * For each table, runs a one-row SELECT * only to read the result set metadata. Columns come
     * out in the database's order with 1-based indexes, even for an empty table, because the
     * extractor receives the ResultSet whether or not it has rows. For example, columns id and
     * region_id, where region_id references regions, yield (1, id, null) and (2, region_id,
     * "regions").
     */
    public List<GenerateDatasetRequestDTO> generateDatasetRequests(List<Table<?>> tables) {

        List<GenerateDatasetRequestDTO> requests = new ArrayList<>();

        for (Table table : tables) {
            String query = prepareSelectQuery(table.getName(), true);
            Map<String, String> foreignKeys = getForeignKeys(table);
            List<ColumnDTO> columns = new ArrayList<>();

            // The lambda's return value is discarded; columns is filled as a side effect.
            jdbcTemplate.query(query, resultSet -> {
                for (int i = 1; i <= resultSet.getMetaData().getColumnCount(); i++) {
                    columns.add(createColumn(i, foreignKeys, resultSet.getMetaData()));
                }
                return columns;
            });

            GenerateDatasetRequestDTO request = new GenerateDatasetRequestDTO();
            request.setTableName(table.getName());
            request.setColumns(columns);
            request.setPrimaryKey(getPrimaryKey(table));
            requests.add(request);
        }

        return requests;
    }

    private String prepareSelectQuery(String tableName, boolean limit) {
        SelectQuery<org.jooq.Record> select = dsl.selectQuery();
        select.addSelect(DSL.field("*"));
        // DSL.name quotes schema and table as identifiers, so names with capitals or spaces keep
        // their exact spelling.
        select.addFrom(DSL.table(DSL.name(schema.getName(), tableName)));
        if (limit) {
            // inline renders the literal 1 into the SQL rather than a bind placeholder, because
            // JdbcTemplate runs the string without any bind values.
            select.addLimit(DSL.inline(1));
        }
        return select.getSQL();
    }

    /**
     * Returns null when there is no primary key or it has no fields. A composite key throws,
     * because the request holds a single column name.
     */
    private String getPrimaryKey(Table table) {
        if (table.getPrimaryKey() == null) {
            return null;
        } else {
            List<TableField> tableFields = table.getPrimaryKey().getFields();
            if (tableFields.isEmpty()) {
                return null;
            } else {
                if (tableFields.size() == 1) {
                    return tableFields.get(0).getName();
                }
                throw new JdbcShellClientException("Table name=" + table.getName() + " contains multiple primary keys.");
            }
        }
    }

    /**
     * Maps each referencing column name to its referenced table name, e.g. region_id to regions.
     * Only single-column keys are accepted. A column that appears in two foreign keys throws
     * rather than keeping either one.
     */
    private Map<String, String> getForeignKeys(Table table) {
        List<ForeignKey> foreignKeys = table.getReferences();
        Map<String, String> foreignKeysMap = new HashMap<>();

        for (ForeignKey foreignKey : foreignKeys) {
            if (foreignKey.getFields().size() > 1) {
                throw new JdbcShellClientException("Foreign key name=" + foreignKey.getName() + " refers to more than one table. Each foreign key can refer to a maximum of one table.");
            }
            TableField tableField = (TableField) foreignKey.getFields().get(0);
            String referencingColumnName = tableField.getName();
            String referencedTableName = foreignKey.getKey().getTable().getName();
            if (foreignKeysMap.containsKey(referencingColumnName)) {
                throw new JdbcShellClientException("Multiple foreign keys on column name=" + referencingColumnName + ". Each column can contain a maximum of one foreign key.");
            }
            foreignKeysMap.put(referencingColumnName, referencedTableName);
        }
        return foreignKeysMap;
    }

    /**
     * index is 1-based, as in JDBC. The foreign key is looked up by the metadata column name, so
     * it is null for any column not in the map.
     */
    private ColumnDTO createColumn(int index, Map<String, String> foreignKeys, ResultSetMetaData metadata) throws SQLException {
        return new ColumnDTO()
                .withIndex(index)
                .withName(metadata.getColumnName(index))
                .withTypeClass(metadata.getColumnClassName(index))
                .withForeignKey(foreignKeys.get(metadata.getColumnName(index)));
    }

    /**
     * Reads the whole table with no limit. FileOutputStream truncates an existing file at path,
     * and try-with-resources closes the stream even when the query fails.
     */
    public void dumpDataToCsv(String tableName, String path) throws IOException {
        String query = prepareSelectQuery(tableName, false);

        try (FileOutputStream outputStream = new FileOutputStream(path)) {
            jdbcTemplate.query(query, new StreamingCsvResultSetExtractor(outputStream));
        }
    }

    /**
     * A second call does nothing, because the isClosed check then fails. The JdbcTemplate side is
     * unaffected, and a failure while closing is rethrown as JdbcShellClientException.
     */
    public void closeConnection() {
        try {
            if (connection != null && !connection.isClosed()) {
                connection.close();
                logger.info("Database connection closed successfully");
            }
        } catch (SQLException ex) {
            throw new JdbcShellClientException("An error occurred when closing the database connection: " + ex.getMessage());
        }
    }
}
