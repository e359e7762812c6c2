package GarnoTec;

/**
 * The requested resource does not exist, so the query has no rows.
 */
public class NoDataException extends QueryException {

    public NoDataException(String message) {
        super("404", message);
    }
}
