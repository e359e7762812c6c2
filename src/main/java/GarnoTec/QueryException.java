package GarnoTec;

/**
 * A query failed; code is the service's or the driver's error code.
 */
public class QueryException extends Exception {

    private final String code;

    public QueryException(String code, String message) {
        super(message);
        this.code = code;
    }

    public String getCode() {
        return code;
    }
}
