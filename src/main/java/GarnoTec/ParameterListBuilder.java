/*
 * Joins procedure parameters into a comma-separated list in which each is an IN parameter typed
 * varchar(255).
 */
package GarnoTec;

/**
 * Builds the MySQL-style param_list of a procedure, such as
 * "IN ParentID varchar(255), IN NewName varchar(255)".
 */
final class ParameterListBuilder
{
    private String name;
    private ProcedureParameter[] parameters = new ProcedureParameter[0];

    public void setName(String name)
    {
        this.name = name;
    }

    public void setParameters(ProcedureParameter[] parameters)
    {
        this.parameters = parameters;
    }

    public String build()
    {
        StringBuilder list = new StringBuilder();
        for (ProcedureParameter parameter : parameters)
        {
            // A separator goes before every entry except the first; with the default empty array,
            // build returns an empty string.
            if (list.length() > 0)
            {
                list.append(", ");
            }
            list.append("IN ").append(parameter.getName()).append(" varchar(255)");
        }
        return list.toString();
    }
}
