package GarnoTec;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.TreeSet;

/**
 * Builds the query options of a request from the selected columns.
 */
public class QueryBuilder {

    protected final Criteria criteria;
    /**
     * The fields the driver reads from every row of the table, asked for beside the selected ones.
     */
    protected String[] readFields = new String[0];
    private final Set<String> excluded = new TreeSet<String>(String.CASE_INSENSITIVE_ORDER);
    private boolean enabled = true;

    public QueryBuilder(Criteria criteria) {
        this.criteria = criteria;
    }

    /**
     * Leaves the field out of the $select.
     */
    public void exclude(String field) {
        excluded.add(field);
    }

    public void setEnabled(boolean enabled) {
        this.enabled = enabled;
    }

    /**
     * The $select value for the selected columns, the WHERE columns and the read fields: the
     * source field of each column is the part before its first "_" (folder_childCount comes from
     * folder). Empty when all are selected.
     */
    public String getSelect() {
        return buildSelect(criteria);
    }

    public String buildSelect(Criteria selection) {
        List<String> columns = new ArrayList<String>(Arrays.asList(selection.getColumns()));
        for (ColumnFilter condition : selection.getExpression().getConditions()) {
            columns.add(condition.getColumn());
        }
        columns.addAll(Arrays.asList(readFields));
        // Lower-cased field to the field first named, in first-named order.
        Map<String, String> fields = new LinkedHashMap<String, String>();
        for (String column : columns) {
            if ("*".equals(column)) {
                return "";
            }
            String field = column.split("_")[0];
            if (!excluded.contains(field)) {
                fields.putIfAbsent(field.toLowerCase(), field);
            }
        }
        return String.join(",", fields.values());
    }
}
