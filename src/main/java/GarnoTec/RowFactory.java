/*
 * Gives each caller a new DataRow; the private constructor prevents instances.
 */
package GarnoTec;

/**
 * Creates rows.
 */
final class RowFactory {

    private RowFactory() {
    }

    public static DataRow create() {
        return new DataRow();
    }
}
