package GarnoTec;

/**
 * An input parameter of a procedure.
 */
public class ProcedureParameter
{
    private final String name;

    public ProcedureParameter(String name)
    {
        this.name = name;
    }

    public String getName()
    {
        return name;
    }
}
