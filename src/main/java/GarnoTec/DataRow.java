package GarnoTec;

import java.util.LinkedHashMap;

/**
 * One row of a query: column names ignore case and keep their insertion order.
 */
public class DataRow {

    /**
     * Lower-cased name to the name as first set.
     */
    private final LinkedHashMap<String, String> names = new LinkedHashMap<String, String>();
    private final LinkedHashMap<String, String> values = new LinkedHashMap<String, String>();

    public String get(String column) {
        return values.get(column.toLowerCase());
    }

    /**
     * A column set again keeps its first name and position.
     */
    public void set(String column, String value) {
        String key = column.toLowerCase();
        names.putIfAbsent(key, column);
        values.put(key, value);
    }

    /**
     * The column names in the order they were first set.
     */
    public String[] getColumns() {
        return names.values().toArray(new String[0]);
    }

    public DataRow copy() {
        DataRow row = new DataRow();
        row.names.putAll(names);
        row.values.putAll(values);
        return row;
    }
}
