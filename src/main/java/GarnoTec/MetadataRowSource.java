package GarnoTec;

/**
 * Base of the sources of metadata rows, such as the procedure list of mysql.proc.
 */
abstract class MetadataRowSource
{
    protected final Logger logger = new Logger();
    protected final String logSource = getClass().getSimpleName();
    protected final Clock clock = new Clock();
    /**
     * The columns of a procedure row, in their order.
     */
    protected final String[] columnInfo = {"db", "name", "type", "specific_name", "language", "sql_data_access",
        "is_deterministic", "security_type", "param_list", "body", "definer", "created", "modified", "returns",
        "body_utf8", "sql_mode", "comment", "character_set_client", "collation_connection", "database_collation"};
    protected final ColumnFilter[] filters;
    private final DataSourceInfo dataSource;

    protected MetadataRowSource(DataSourceInfo dataSource, ColumnFilter[] filters)
    {
        this.dataSource = dataSource;
        this.filters = filters;
    }

    public DataSourceInfo getDataSource()
    {
        return dataSource;
    }

    public abstract QueryResult fetchProcedures() throws Exception;
}
