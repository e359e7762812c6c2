/*
 * Builds a procedure metadata result with one row per stored procedure in every schema of the data
 * source, combining each procedure with its parameter list. A failure to list a schema's
 * procedures or a procedure's parameters is logged and skipped, so the rest still appear. Rows are
 * wrapped with the column info and filters into a list result.
 */
package GarnoTec;

import java.util.ArrayList;
import java.util.List;

final class ProcedureRowSource extends MetadataRowSource {

    /**
     * One builder is reused for every procedure; its name and parameters are reset before each row
     * is built, so build must run before the next procedure overwrites them.
     */
    private final ParameterListBuilder paramList = new ParameterListBuilder();

    public ProcedureRowSource(DataSourceInfo dataSource, ColumnFilter[] filters) throws Exception
    {
        super(dataSource, filters);
    }

    @Override
    public QueryResult fetchProcedures() throws Exception
    {
        List<DataRow> results = new ArrayList<DataRow>();

        for (SchemaInfo schema : getDataSource().schemas)
        {
            ProcedureInfo[] procedures = new ProcedureInfo[0];

            try
            {
                // If listing fails, the empty array stays and the schema adds no rows.
                procedures = schema.metadata.getProcedures(null, null);
            }
            catch (Exception exc)
            {
                if (logger != null)
                {
                    logger.log(0, logSource, TextUtil.getMessage(exc));
                }
            }

            for (ProcedureInfo procedure : procedures)
            {
                ProcedureParameter[] params = new ProcedureParameter[0];

                try
                {
                    // A failed parameter lookup still lists the procedure, with no parameters.
                    params = schema.metadata.getProcedureParameters(null, null, procedure.getName());
                }
                catch (Exception exc)
                {
                    if (logger != null)
                    {
                        logger.log(0, logSource, TextUtil.getMessage(exc));
                    }
                }

                this.paramList.setName(procedure.getName());
                this.paramList.setParameters(params);

                results.add(buildProcedureRow(schema, procedure, paramList));
            }
        }

        return new ListResultSet(this.columnInfo, results, filters);
    }

    /**
     * Apart from schema, name, parameter list and remarks, every column holds a fixed value;
     * created and modified both take the time of this call.
     */
    private DataRow buildProcedureRow(SchemaInfo schema, ProcedureInfo procedure, ParameterListBuilder paramList) throws QueryException
    {
        DataRow root = RowFactory.create();

        root.set("db", schema.name);
        root.set("name", procedure.getName());
        root.set("type", "PROCEDURE");
        root.set("specific_name", procedure.getName());
        root.set("language", "SQL");
        root.set("sql_data_access", "READS_SQL_DATA");
        root.set("is_deterministic", "NO");
        root.set("security_type", "DEFINER");
        root.set("param_list", paramList.build());
        root.set("body", "BEGIN \r\n END");
        root.set("definer", "admin@localhost");
        root.set("created", clock.formatNow("yyyy-MM-dd HH:mm:ss"));
        root.set("modified", clock.formatNow("yyyy-MM-dd HH:mm:ss"));
        root.set("returns", "");
        root.set("body_utf8", "BEGIN \r\n END");
        root.set("sql_mode", "STRICT_TRANS_TABLES,NO_AUTO_CREATE_USER,NO_ENGINE_SUBSTITUTION");
        root.set("comment", procedure.getRemarks());
        root.set("character_set_client", "utf8");
        root.set("collation_connection", "utf8_general_ci");
        root.set("database_collation", "utf8_general_ci");

        return root;
    }
}
