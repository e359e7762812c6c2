package cdata.jdbc.onedrive;

import GarnoTec.qfc;
import GarnoTec.zfc;

import java.sql.SQLException;
import java.sql.Statement;

public class OneDriveStatement extends zfc implements Statement {

  public OneDriveStatement(qfc connection, int resultSetType, int resultSetConcurrency, int resultSetHoldability) throws SQLException {
    // Result set type, concurrency and holdability pass unchanged to the superclass constructor.
    super(connection, 2, resultSetType, resultSetConcurrency, resultSetHoldability);
  }

}
