package GarnoTec;

import java.util.LinkedHashSet;
import java.util.Set;
import java.util.TreeSet;

/**
 * Builds the query options of a request from the selected columns.
 */
public class QueryBuilder {

    protected final Criteria criteria;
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
     * The $select value for the selected columns: the source field of each column is the part
     * before its first "_" (folder_childCount comes from folder). Empty when all are selected.
     */
    public String getSelect() {
        return buildSelect(criteria);
    }

    public String buildSelect(Criteria selection) {
        Set<String> fields = new LinkedHashSet<String>();
        for (String column : selection.getColumns()) {
            if ("*".equals(column)) {
                return "";
            }
            String field = column.split("_")[0];
            if (!excluded.contains(field)) {
                fields.add(field);
            }
        }
        return String.join(",", fields);
    }
}
