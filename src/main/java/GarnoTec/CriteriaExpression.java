package GarnoTec;

/**
 * The WHERE clause of a query: column = value conditions joined by AND.
 */
public class CriteriaExpression {

    private final ColumnFilter[] conditions;

    public CriteriaExpression(ColumnFilter[] conditions) {
        this.conditions = conditions;
    }

    public ColumnFilter[] getConditions() {
        return conditions;
    }
}
