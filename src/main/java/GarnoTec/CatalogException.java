package GarnoTec;

/**
 * Raised when a script catalog cannot be read.
 */
public class CatalogException extends Exception
{
}
