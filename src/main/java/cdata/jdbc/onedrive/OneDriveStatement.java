/*
 * Gives a JDBC Statement for a OneDriveConnection; everything but construction comes from
 * StatementBase.
 */
package cdata.jdbc.onedrive;

import GarnoTec.OneDriveConnection;
import GarnoTec.StatementBase;

import java.sql.SQLException;
import java.sql.Statement;

public class OneDriveStatement extends StatementBase implements Statement {

  public OneDriveStatement(OneDriveConnection connection, int resultSetType, int resultSetConcurrency, int resultSetHoldability) throws SQLException {
    // Passes the result-set settings on unchanged, after a fixed 2.
    super(connection, 2, resultSetType, resultSetConcurrency, resultSetHoldability);
  }

}
