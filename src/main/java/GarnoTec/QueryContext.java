package GarnoTec;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;

/**
 * The values shared by the pages of one query ("query", "pageprovider", "properties",
 * "rows@next") and the rows read so far.
 */
public class QueryContext {

    private final HashMap<String, Object> values = new HashMap<String, Object>();
    private final List<DataRow> rows = new ArrayList<DataRow>();
    private DataRow currentRow;

    public Object get(String name) {
        return values.get(name);
    }

    public void set(String name, Object value) {
        values.put(name, value);
    }

    public String getString(String name) {
        Object value = values.get(name);
        return value == null ? null : value.toString();
    }

    /**
     * Starts a new row; addRow adds its current values.
     */
    public DataRow newRow() {
        currentRow = RowFactory.create();
        return currentRow;
    }

    /**
     * Adds a copy of the row from newRow, so that row can be filled again for the next one.
     */
    public void addRow() {
        rows.add(currentRow.copy());
    }

    public List<DataRow> getRows() {
        return rows;
    }
}
