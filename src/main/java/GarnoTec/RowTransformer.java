package GarnoTec;

/**
 * Runs a query in a context and reshapes each row it reads.
 */
interface RowTransformer {

    void initialize(QueryContext context) throws QueryException;

    void transformRow(DataRow row) throws QueryException;
}
