/*
 * Runs a restricted SELECT against OneDrive data and returns it as a scrollable CachedRowSet.
 * executeQuery checks the statement is open, closes the previous result, and parses the SQL into a
 * table, a column list and equality conditions. mysql.proc is answered from the connection's data
 * source; any other table goes through fetchRows, which reads page after page and filters the
 * rows. toRowSet copies the result into VARCHAR columns, and the row set becomes the statement's
 * current result. Updates are refused, most JDBC settings throw SQLFeatureNotSupportedException,
 * and after close the methods that call checkOpen throw.
 */
package GarnoTec;

import java.sql.Connection;
import java.sql.ResultSet;
import java.sql.ResultSetMetaData;
import java.sql.SQLException;
import java.sql.SQLFeatureNotSupportedException;
import java.sql.SQLWarning;
import java.sql.Statement;
import java.sql.Types;
import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;

import javax.sql.rowset.CachedRowSet;
import javax.sql.rowset.RowSetMetaDataImpl;
import javax.sql.rowset.RowSetProvider;

import net.sf.jsqlparser.JSQLParserException;
import net.sf.jsqlparser.expression.Expression;
import net.sf.jsqlparser.expression.LongValue;
import net.sf.jsqlparser.expression.StringValue;
import net.sf.jsqlparser.expression.operators.conditional.AndExpression;
import net.sf.jsqlparser.expression.operators.relational.EqualsTo;
import net.sf.jsqlparser.parser.CCJSqlParserUtil;
import net.sf.jsqlparser.schema.Column;
import net.sf.jsqlparser.schema.Table;
import net.sf.jsqlparser.statement.select.AllColumns;
import net.sf.jsqlparser.statement.select.PlainSelect;
import net.sf.jsqlparser.statement.select.SelectItem;

/**
 * The statement of a OneDrive connection. It takes SELECT cols FROM table [WHERE c = v AND ...]:
 * mysql.proc lists the procedures, any other table is read page by page through OneDriveQuery.
 * The rows come back as a CachedRowSet.
 */
public class StatementBase implements Statement {

    /**
     * Supplies the data source for mysql.proc, the properties for page reads, and the value
     * getConnection returns.
     */
    private final OneDriveConnection connection;
    private final int resultSetType;
    private final int resultSetConcurrency;
    private final int resultSetHoldability;
    /**
     * The current result; each executeQuery replaces it, and getMoreResults and close close it.
     */
    private ResultSet resultSet;
    private int fetchSize;
    private boolean closed;
    private boolean poolable;

    /**
     * @param kind the kind of statement; OneDriveStatement passes 2
     */
    public StatementBase(OneDriveConnection connection, int kind, int type, int concurrency, int holdability) {
        this.connection = connection;
        this.resultSetType = type;
        this.resultSetConcurrency = concurrency;
        this.resultSetHoldability = holdability;
    }

    @Override
    public ResultSet executeQuery(String sql) throws SQLException {
        checkOpen();
        // Closed before parsing, so a failing query also leaves getResultSet returning null.
        closeResultSet();
        Query query = parse(sql);
        Table table = query.getTable();
        // Empty when the statement has no WHERE.
        ColumnFilter[] conditions = query.getCriteria().getExpression().getConditions();
        QueryResult result;
        try {
            // parse has removed quotes, so `MySQL`.`Proc` also selects the procedure list.
            if ("mysql".equalsIgnoreCase(table.getSchemaName()) && "proc".equalsIgnoreCase(table.getName())) {
                result = new ProcedureRowSource(connection.getDataSource(), conditions).fetchProcedures();
                String[] columns = query.getCriteria().getColumns();
                if (!"*".equals(columns[0])) {
                    // The rows passed the filters already; this keeps the columns asked for.
                    result = new ListResultSet(columns, result.getRows(), new ColumnFilter[0]);
                }
            } else {
                result = fetchRows(query);
            }
        } catch (QueryException exc) {
            // The QueryException's code becomes the SQLState, e.g. "404" from a failed page
            // request.
            throw new SQLException(exc.getMessage(), exc.getCode(), exc);
        } catch (Exception exc) {
            throw new SQLException(TextUtil.getMessage(exc), exc);
        }
        // Reached only on success; any exception above leaves resultSet null.
        resultSet = toRowSet(result);
        return resultSet;
    }

    /**
     * Reads every page of the query: each page runs in a fresh OneDriveQuery, and the links it
     * queues are read in turn until none is left. A page whose resource does not exist adds no
     * rows.
     */
    private QueryResult fetchRows(Query query) throws QueryException {
        QueryContext context = new QueryContext();
        PageProvider pages = new PageProvider();
        // These keys are read by the page readers: "properties" when a page starts and
        // "pageprovider" when a next link is queued.
        context.set("query", query);
        context.set("pageprovider", pages);
        context.set("properties", connection.getProperties());
        String next;
        // The first pass runs without "rows@next", so it reads the request URL or the table's
        // default path.
        do {
            try {
                new OneDriveQuery().initialize(context);
            } catch (NoDataException exc) {
                // no rows on this page
            }
            // Example: page 1 queues link A, so the second pass reads A. Once no link is queued,
            // next is null and the loop ends.
            next = pages.nextPage();
            context.set("rows@next", next);
        } while (next != null);

        String[] columns = query.getCriteria().getColumns();
        // parse allows "*" only alone, so a length of 1 is the only case to test.
        if (columns.length == 1 && "*".equals(columns[0])) {
            // Lower-cased name to the name first seen, in first-seen order.
            LinkedHashMap<String, String> names = new LinkedHashMap<String, String>();
            for (DataRow row : context.getRows()) {
                for (String column : row.getColumns()) {
                    if (!column.startsWith("meta:")) {
                        // Example: rows with "Name" and then "name" yield a single column "Name";
                        // "meta:nextpage" is skipped.
                        names.putIfAbsent(column.toLowerCase(), column);
                    }
                }
            }
            // No rows give zero columns, which toRowSet accepts.
            columns = names.values().toArray(new String[0]);
        }

        // id and driveid went into the request path; the other conditions filter here.
        List<ColumnFilter> filters = new ArrayList<ColumnFilter>();
        // Matching ignores case, so "ID = 'x'" is also left out of the filters.
        for (ColumnFilter condition : query.getCriteria().getExpression().getConditions()) {
            if (!"id".equalsIgnoreCase(condition.getColumn()) && !"driveid".equalsIgnoreCase(condition.getColumn())) {
                filters.add(condition);
            }
        }
        return new ListResultSet(columns, context.getRows(), filters.toArray(new ColumnFilter[0]));
    }

    /**
     * Parses SELECT cols FROM table [WHERE c = v AND ...]; any other statement is refused.
     */
    private static Query parse(String sql) throws SQLException {
        net.sf.jsqlparser.statement.Statement statement;
        try {
            // Syntax errors become SQLException with the parser error as cause.
            statement = CCJSqlParserUtil.parse(sql);
        } catch (JSQLParserException exc) {
            throw new SQLException("Cannot parse the SQL statement: " + sql, exc);
        }
        // Unions, subqueries in FROM and non-SELECT statements are refused here.
        if (!(statement instanceof PlainSelect) || !(((PlainSelect) statement).getFromItem() instanceof Table)) {
            throw new SQLException("Only SELECT cols FROM table [WHERE column = value AND ...] is supported: " + sql);
        }
        PlainSelect select = (PlainSelect) statement;
        // Any clause beyond the columns, the table and the WHERE (a join, ORDER BY, LIMIT, ...)
        // makes the statement differ from the one rebuilt from those three parts.
        PlainSelect taken = new PlainSelect();
        taken.setSelectItems(select.getSelectItems());
        taken.setFromItem(select.getFromItem());
        taken.setWhere(select.getWhere());
        // Example: "SELECT id FROM files ORDER BY id" is rebuilt as "SELECT id FROM files", and
        // the mismatch refuses the statement.
        if (!taken.toString().equals(select.toString())) {
            throw new SQLException("Only SELECT cols FROM table [WHERE column = value AND ...] is supported: " + sql);
        }

        List<String> columns = new ArrayList<String>();
        for (SelectItem<?> item : select.getSelectItems()) {
            // "*" is kept as a marker; an alias such as "name AS n" or an expression such as
            // COUNT(*) is refused below.
            if (item.getExpression() instanceof AllColumns) {
                columns.add("*");
            } else if (item.getExpression() instanceof Column && item.getAlias() == null) {
                columns.add(((Column) item.getExpression()).getUnquotedColumnName());
            } else {
                throw new SQLException("Only columns or * can be selected: " + item);
            }
        }
        // Example: "SELECT *, id FROM files" is refused.
        if (columns.size() > 1 && columns.contains("*")) {
            throw new SQLException("* cannot be selected with other columns: " + sql);
        }

        List<ColumnFilter> conditions = new ArrayList<ColumnFilter>();
        if (select.getWhere() != null) {
            readConditions(select.getWhere(), conditions);
        }
        Table table = (Table) select.getFromItem();
        // Unquoted names let "files" and "FILES" reach the same lookups.
        Table unquoted = new Table(table.getUnquotedSchemaName(), table.getUnquotedName());
        CriteriaExpression expression = new CriteriaExpression(conditions.toArray(new ColumnFilter[0]));
        return new Query(unquoted, new Criteria(columns.toArray(new String[0]), expression));
    }

    private static void readConditions(Expression where, List<ColumnFilter> conditions) throws SQLException {
        // Left before right, so the conditions keep their order in the SQL text.
        if (where instanceof AndExpression) {
            readConditions(((AndExpression) where).getLeftExpression(), conditions);
            readConditions(((AndExpression) where).getRightExpression(), conditions);
            return;
        }
        // Only column = literal is accepted. Example: id = 'abc' gives ("id", "abc") and size = 10
        // gives ("size", "10"). OR, <, 'abc' = id and column = column all fall through to the
        // error.
        if (where instanceof EqualsTo && ((EqualsTo) where).getLeftExpression() instanceof Column) {
            String column = ((Column) ((EqualsTo) where).getLeftExpression()).getUnquotedColumnName();
            Expression value = ((EqualsTo) where).getRightExpression();
            if (value instanceof StringValue) {
                conditions.add(new ColumnFilter(column, ((StringValue) value).getValue()));
                return;
            }
            if (value instanceof LongValue) {
                conditions.add(new ColumnFilter(column, ((LongValue) value).getStringValue()));
                return;
            }
        }
        throw new SQLException("Only column = value conditions joined by AND are supported: " + where);
    }

    /**
     * The rows in their order as a CachedRowSet of VARCHAR columns.
     */
    private static ResultSet toRowSet(QueryResult result) throws SQLException {
        String[] columns = result.getColumns();
        RowSetMetaDataImpl metaData = new RowSetMetaDataImpl();
        // RowSetMetaDataImpl refuses a count of 0, which it starts with: no rows of SELECT * have no columns.
        if (columns.length > 0) {
            // setColumnName and the other setters below need the count set first; columns are
            // numbered from 1.
            metaData.setColumnCount(columns.length);
        }
        for (int i = 0; i < columns.length; i++) {
            metaData.setColumnName(i + 1, columns[i]);
            metaData.setColumnLabel(i + 1, columns[i]);
            // Every column is VARCHAR, matching the string values the rows hold.
            metaData.setColumnType(i + 1, Types.VARCHAR);
            metaData.setColumnTypeName(i + 1, "VARCHAR");
            metaData.setNullable(i + 1, ResultSetMetaData.columnNullable);
        }
        CachedRowSet rowSet = RowSetProvider.newFactory().createCachedRowSet();
        rowSet.setMetaData(metaData);
        for (DataRow row : result.getRows()) {
            rowSet.moveToInsertRow();
            for (int i = 0; i < columns.length; i++) {
                // Columns are read from each row by name, in the result's column order.
                rowSet.updateString(i + 1, row.get(columns[i]));
            }
            // insertRow puts the row before the cursor: moving past the end first keeps the order.
            rowSet.insertRow();
            // Leaving the insert row first is needed before afterLast can move the cursor.
            rowSet.moveToCurrentRow();
            rowSet.afterLast();
        }
        // The caller's first next() then lands on the first row.
        rowSet.beforeFirst();
        return rowSet;
    }

    private void checkOpen() throws SQLException {
        if (closed) {
            throw new SQLException("The statement is closed.");
        }
    }

    private void closeResultSet() throws SQLException {
        if (resultSet != null) {
            resultSet.close();
            // Cleared so that a second closeResultSet or close does nothing.
            resultSet = null;
        }
    }

    @Override
    public boolean execute(String sql) throws SQLException {
        // Always true, because every accepted statement yields a result set; a rejected statement
        // throws instead.
        executeQuery(sql);
        return true;
    }

    @Override
    public boolean execute(String sql, int autoGeneratedKeys) throws SQLException {
        // The key and column arguments are ignored; the SQL runs as by execute(sql).
        return execute(sql);
    }

    @Override
    public boolean execute(String sql, int[] columnIndexes) throws SQLException {
        return execute(sql);
    }

    @Override
    public boolean execute(String sql, String[] columnNames) throws SQLException {
        return execute(sql);
    }

    @Override
    public ResultSet getResultSet() throws SQLException {
        checkOpen();
        return resultSet;
    }

    @Override
    public int getUpdateCount() throws SQLException {
        checkOpen();
        // -1 tells JDBC callers that the current result is not an update count.
        return -1;
    }

    @Override
    public boolean getMoreResults() throws SQLException {
        checkOpen();
        // A statement has at most one result, so moving on closes it and reports none.
        closeResultSet();
        return false;
    }

    @Override
    public boolean getMoreResults(int current) throws SQLException {
        return getMoreResults();
    }

    @Override
    public int executeUpdate(String sql) throws SQLException {
        // A plain SQLException, not SQLFeatureNotSupportedException, refuses every update.
        throw new SQLException("OneDrive tables are read-only: no statement can change them.");
    }

    @Override
    public int executeUpdate(String sql, int autoGeneratedKeys) throws SQLException {
        return executeUpdate(sql);
    }

    @Override
    public int executeUpdate(String sql, int[] columnIndexes) throws SQLException {
        return executeUpdate(sql);
    }

    @Override
    public int executeUpdate(String sql, String[] columnNames) throws SQLException {
        return executeUpdate(sql);
    }

    @Override
    public void addBatch(String sql) throws SQLException {
        // All three batch methods refuse, so no batch can be built.
        throw new SQLFeatureNotSupportedException("Batches are not supported.");
    }

    @Override
    public void clearBatch() throws SQLException {
        throw new SQLFeatureNotSupportedException("Batches are not supported.");
    }

    @Override
    public int[] executeBatch() throws SQLException {
        throw new SQLFeatureNotSupportedException("Batches are not supported.");
    }

    @Override
    public ResultSet getGeneratedKeys() throws SQLException {
        throw new SQLFeatureNotSupportedException("No statement generates keys.");
    }

    @Override
    public void close() throws SQLException {
        // Calling close again only repeats these steps; isClosed, unlike most methods, still works
        // afterwards.
        closeResultSet();
        closed = true;
    }

    @Override
    public boolean isClosed() {
        return closed;
    }

    @Override
    public Connection getConnection() throws SQLException {
        checkOpen();
        return connection;
    }

    @Override
    public int getMaxFieldSize() {
        // 0 is the JDBC value for no limit, matching the refusal in setMaxFieldSize.
        return 0;
    }

    @Override
    public void setMaxFieldSize(int max) throws SQLException {
        throw new SQLFeatureNotSupportedException("A maximum field size is not supported.");
    }

    @Override
    public int getMaxRows() {
        // 0 means no row limit; setMaxRows refuses any value.
        return 0;
    }

    @Override
    public void setMaxRows(int max) throws SQLException {
        throw new SQLFeatureNotSupportedException("A maximum row count is not supported.");
    }

    @Override
    public void setEscapeProcessing(boolean enable) throws SQLException {
        throw new SQLFeatureNotSupportedException("Escape processing is not supported.");
    }

    @Override
    public int getQueryTimeout() {
        // 0 means no timeout; setQueryTimeout refuses any value.
        return 0;
    }

    @Override
    public void setQueryTimeout(int seconds) throws SQLException {
        throw new SQLFeatureNotSupportedException("A query timeout is not supported.");
    }

    @Override
    public void cancel() throws SQLException {
        throw new SQLFeatureNotSupportedException("Cancel is not supported.");
    }

    @Override
    public SQLWarning getWarnings() {
        // No warnings are ever kept, so clearWarnings has nothing to clear.
        return null;
    }

    @Override
    public void clearWarnings() {
    }

    @Override
    public void setCursorName(String name) throws SQLException {
        throw new SQLFeatureNotSupportedException("Named cursors are not supported.");
    }

    @Override
    public void setFetchDirection(int direction) throws SQLException {
        // FETCH_FORWARD is accepted and has no effect; any other direction throws.
        if (direction != ResultSet.FETCH_FORWARD) {
            throw new SQLFeatureNotSupportedException("Only FETCH_FORWARD is supported.");
        }
    }

    @Override
    public int getFetchDirection() {
        return ResultSet.FETCH_FORWARD;
    }

    /**
     * The fetch size is a hint only: every row is read before the result is returned.
     */
    @Override
    public void setFetchSize(int rows) {
        // Any value is stored as given, negative ones included, and getFetchSize returns it.
        fetchSize = rows;
    }

    @Override
    public int getFetchSize() {
        return fetchSize;
    }

    @Override
    public int getResultSetConcurrency() {
        // These getters return the values passed to the constructor.
        return resultSetConcurrency;
    }

    @Override
    public int getResultSetType() {
        return resultSetType;
    }

    @Override
    public int getResultSetHoldability() {
        return resultSetHoldability;
    }

    @Override
    public void setPoolable(boolean poolable) {
        this.poolable = poolable;
    }

    @Override
    public boolean isPoolable() {
        return poolable;
    }

    @Override
    public void closeOnCompletion() throws SQLException {
        throw new SQLFeatureNotSupportedException("Close on completion is not supported.");
    }

    @Override
    public boolean isCloseOnCompletion() {
        return false;
    }

    @Override
    public <T> T unwrap(Class<T> iface) throws SQLException {
        // Only this object itself is returned. Example: unwrap(Statement.class) returns this, and
        // any interface it does not implement throws.
        if (iface.isInstance(this)) {
            return iface.cast(this);
        }
        throw new SQLException("Not a wrapper of " + iface.getName());
    }

    @Override
    public boolean isWrapperFor(Class<?> iface) {
        // True exactly when unwrap would succeed.
        return iface.isInstance(this);
    }
}
