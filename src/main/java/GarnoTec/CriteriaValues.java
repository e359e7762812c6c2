package GarnoTec;

/**
 * Reads values from the criteria of a query.
 */
final class CriteriaValues {

    private CriteriaValues() {
    }

    /**
     * The value compared with the column, matched ignoring case, or null.
     */
    public static String findValue(CriteriaExpression expression, String column) {
        for (ColumnFilter condition : expression.getConditions()) {
            if (condition.getColumn().equalsIgnoreCase(column)) {
                return condition.getValue();
            }
        }
        return null;
    }
}
