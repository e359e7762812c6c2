package GarnoTec;

import net.sf.jsqlparser.schema.Table;

/**
 * A parsed SELECT: its table and its criteria.
 */
public class Query {

    private final Table table;
    private final Criteria criteria;

    public Query(Table table, Criteria criteria) {
        this.table = table;
        this.criteria = criteria;
    }

    /**
     * The table, its name unquoted.
     */
    public Table getTable() {
        return table;
    }

    public Criteria getCriteria() {
        return criteria;
    }
}
