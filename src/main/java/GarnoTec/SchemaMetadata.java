package GarnoTec;

/**
 * Lists the procedures of a schema and their parameters.
 */
public interface SchemaMetadata
{
    ProcedureInfo[] getProcedures(String catalog, String procedurePattern) throws Exception;

    ProcedureParameter[] getProcedureParameters(String catalog, String schema, String procedure) throws Exception;
}
