package GarnoTec;

/**
 * Writes log lines to standard error.
 */
class Logger
{
    public void log(int level, String source, String message)
    {
        System.err.println("[" + level + "] " + source + ": " + message);
    }
}
