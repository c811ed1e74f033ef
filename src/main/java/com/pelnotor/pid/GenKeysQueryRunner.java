package com.pelnotor.pid;

import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.sql.Statement;

import org.apache.commons.dbutils.QueryRunner;
import org.apache.commons.dbutils.ResultSetHandler;

/**
 * An extension of {@link QueryRunner} that returns the generated keys from insert update statements.
 *
 */
public class GenKeysQueryRunner extends QueryRunner {
	
	/* (non-Javadoc)
	 * @see org.apache.commons.dbutils.QueryRunner#prepareStatement(java.sql.Connection, java.lang.String)
	 */
	@Override
	protected PreparedStatement prepareStatement(Connection conn, String sql)
			throws SQLException {
		// Every statement this runner prepares requests generated keys, including those prepared
		// by the inherited query and update methods.
		return conn.prepareStatement(sql, Statement.RETURN_GENERATED_KEYS);
	}
	
	/**
	 * Executes an insert query that will return generated keys.
	 * @param conn The Connection to use to run the query.  The caller is responsible
	 * for closing this Connection.
	 * @param sql The SQL statement to execute.
	 * @param param The single replacement parameter.
	 * @param rsh The handler used to create the result object from the {@link ResultSet} of auto-generated keys.
	 * @return The object returned by the handler.
	 * @throws SQLException if a database access error occurs.
	 */
	public Object insert(Connection conn, String sql, Object param, ResultSetHandler rsh) throws SQLException {
		// A null param becomes a one-element array holding null, not an empty parameter list.
		return insert(conn, sql, new Object[] { param }, rsh);
	}
	
	/**
	 * Executes an insert query that will return generated keys.
	 * @param conn The Connection to use to run the query.  The caller is responsible
	 * for closing this Connection.
	 * @param sql The SQL statement to execute.
	 * @param params An array of query replacement parameters.
	 * @param rsh The handler used to create the result object from the {@link ResultSet} of auto-generated keys.
	 * @return The object returned by the handler.
	 * @throws SQLException if a database access error occurs.
	 */
	public Object insert(Connection conn, String sql, Object[] params, ResultSetHandler rsh) throws SQLException {
		PreparedStatement stmt = null;
		ResultSet rs = null;
		Object result = null;
		try {
		    stmt = prepareStatement(conn, sql);
		    fillStatement(stmt, params);
		    // The update count is ignored. Only the generated keys reach the handler.
		    stmt.executeUpdate();
		    rs = wrap(stmt.getGeneratedKeys());
		    result = rsh.handle(rs);
	
		} catch (SQLException e) {
		    // rethrow always throws a SQLException carrying the SQL and parameters, so the return
		    // below is reached only on success.
		    this.rethrow(e, sql, params);
	
		} finally {
		    // The nested finally closes the statement even when closing the result set throws. The
		    // connection is left open for the caller.
		    try {
		        close(rs);
	
		    } finally {
		        close(stmt);
		    }
		}

		return result;
    }
}
