/*
 * Holds one column and value pair and tests a row against it.
 */
package GarnoTec;

/**
 * A column = value condition; the column name ignores case.
 */
public class ColumnFilter {

    private final String column;
    private final String value;

    public ColumnFilter(String column, String value) {
        this.column = column;
        this.value = value;
    }

    public String getColumn() {
        return column;
    }

    public String getValue() {
        return value;
    }

    /**
     * The row looks the column up ignoring case, but the value must match exactly; a null value
     * matches a row whose column is absent or null.
     */
    public boolean matches(DataRow row) {
        String actual = row.get(column);
        return actual == null ? value == null : actual.equals(value);
    }
}
