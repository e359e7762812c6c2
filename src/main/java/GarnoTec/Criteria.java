package GarnoTec;

/**
 * The selected columns of a query ("*" for all) and its WHERE clause.
 */
public class Criteria {

    private final String[] columns;
    private final CriteriaExpression expression;

    public Criteria(String[] columns, CriteriaExpression expression) {
        this.columns = columns;
        this.expression = expression;
    }

    public String[] getColumns() {
        return columns;
    }

    public CriteriaExpression getExpression() {
        return expression;
    }
}
