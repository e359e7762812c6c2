package GarnoTec;

/**
 * The schemas of a connection.
 */
public class DataSourceInfo
{
    public final SchemaInfo[] schemas;

    public DataSourceInfo(SchemaInfo[] schemas)
    {
        this.schemas = schemas;
    }
}
