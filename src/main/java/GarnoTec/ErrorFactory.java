package GarnoTec;

/**
 * Creates the errors of a query.
 */
final class ErrorFactory {

    private ErrorFactory() {
    }

    /**
     * The message may hold {n} placeholders for the arguments.
     */
    public static QueryException create(String code, String message, Object[] args) {
        return new QueryException(code, TextUtil.format(message, args));
    }
}
