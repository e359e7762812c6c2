/*
 * Keeps, in input order, the rows that pass every filter, and exposes them together with the given
 * column names.
 */
package GarnoTec;

import java.util.ArrayList;
import java.util.List;

/**
 * A query result over a list: the rows that pass every filter.
 */
final class ListResultSet implements QueryResult
{
    private final String[] columns;
    private final List<DataRow> rows = new ArrayList<DataRow>();

    public ListResultSet(String[] columns, List<DataRow> rows, ColumnFilter[] filters)
    {
        this.columns = columns;
        for (DataRow row : rows)
        {
            boolean matches = true;
            for (ColumnFilter filter : filters)
            {
                // After one filter fails, && skips the remaining matches calls; an empty filter
                // array keeps every row.
                matches = matches && filter.matches(row);
            }
            if (matches)
            {
                this.rows.add(row);
            }
        }
    }

    @Override
    public String[] getColumns()
    {
        return columns;
    }

    @Override
    public List<DataRow> getRows()
    {
        // Returns the internal list itself, so a caller that changes it changes this result.
        return rows;
    }
}
