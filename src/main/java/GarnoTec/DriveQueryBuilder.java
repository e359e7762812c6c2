package GarnoTec;

import java.util.Arrays;
import java.util.HashMap;

/**
 * The query builder of the drive tables: it also reads the item id and the owner from the
 * criteria.
 */
public class DriveQueryBuilder extends QueryBuilder {

    /**
     * The criteria values by lower-cased column name.
     */
    public final HashMap<String, String> whereValues = new HashMap<String, String>();

    public DriveQueryBuilder(QueryContext context, CriteriaExpression expression) {
        super(((Query) context.get("query")).getCriteria());
        // The driver makes ResourceType and puts DriveId into the path: Graph knows neither.
        exclude("ResourceType");
        exclude("DriveId");
        String table = ((Query) context.get("query")).getTable().getName();
        if ("drives".equalsIgnoreCase(table)) {
            readFields = new String[] {"driveType"};
        } else if (Arrays.asList("files", "folders", "sharedresources").contains(table.toLowerCase())) {
            readFields = new String[] {"id", "folder", "parentReference", "shared"};
        }
        for (ColumnFilter condition : expression.getConditions()) {
            whereValues.put(condition.getColumn().toLowerCase(), condition.getValue());
        }
    }

    public String getId() {
        return whereValues.get("id");
    }

    /**
     * The owner filter of a table or resource type: owner_user_id for drives, createdby_user_id
     * for the others.
     */
    public String getValue(String tableOrType) {
        return whereValues.get("drives".equalsIgnoreCase(tableOrType) ? "owner_user_id" : "createdby_user_id");
    }
}
