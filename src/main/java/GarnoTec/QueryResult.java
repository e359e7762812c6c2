package GarnoTec;

import java.util.List;

/**
 * The columns and rows that a query returns.
 */
interface QueryResult
{
    String[] getColumns();

    List<DataRow> getRows();
}
