package GarnoTec;

/**
 * Handles one value; ValueIndexPair pairs it with an index.
 */
interface ValueHandler {
}
