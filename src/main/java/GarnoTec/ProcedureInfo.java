/*
 * Pairs a procedure name with its remarks text; both are set once in the constructor and never
 * change.
 */
package GarnoTec;

/**
 * A procedure: its name and description.
 */
public class ProcedureInfo
{
    private final String name;
    private final String remarks;

    public ProcedureInfo(String name, String remarks)
    {
        this.name = name;
        this.remarks = remarks;
    }

    public String getName()
    {
        return name;
    }

    public String getRemarks()
    {
        return remarks;
    }
}
