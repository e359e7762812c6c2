package GarnoTec;

/**
 * A schema and the metadata of its procedures.
 */
public class SchemaInfo
{
    public final String name;
    public final SchemaMetadata metadata;

    public SchemaInfo(String name, SchemaMetadata metadata)
    {
        this.name = name;
        this.metadata = metadata;
    }
}
