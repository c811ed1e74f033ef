/*
 * Represents a user by numeric ID and username and manages that user's rows in the USERDEVICES
 * link table. Each database method opens its own connection from the shared configuration, runs
 * one query or update, logs any exception instead of throwing it, and closes the connection in a
 * finally block. Equality and hash codes depend on both ID and username.
 */
package com.pelnotor.pid;

import java.sql.Connection;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.util.HashSet;
import java.util.Set;

import org.apache.commons.dbutils.DbUtils;
import org.apache.commons.dbutils.QueryRunner;
import org.apache.commons.dbutils.ResultSetHandler;
import org.apache.log4j.Logger;

public class UserImpl {

	protected int _id;
	protected String _username;
	protected PidConfiguration configuration = PidConfiguration.getInstance();
	
	private static final Logger logger = Logger.getLogger(UserImpl.class);
	
	public UserImpl(int id, String username) {
		_id = id;
		_username = username;
	}
	
	public int getID() {
		return _id;
	}
	
	public String getUsername() {
		return _username;
	}
	
	public Set<DeviceImpl> getDevices() {
		QueryRunner run = new QueryRunner();
		ResultSetHandler h = new ResultSetHandler() {
			public Object handle(ResultSet rs) throws SQLException {
				// Each DEVICEID row becomes a DeviceImpl loaded through a new database object with
				// getDevice(id, false).
				PidDatabaseImpl database = configuration.createPidDatabaseImpl();
				Set<DeviceImpl> result = new HashSet<DeviceImpl>();
				while (rs.next()) {
					result.add(database.getDevice(rs.getInt("DEVICEID"), false));
				}
				return result;
			}
		};
		Connection conn = null;
		try {
			conn = configuration.createConnection();
			Set<DeviceImpl> result = (Set<DeviceImpl>) run.query(conn, "SELECT DEVICEID FROM USERDEVICES WHERE USERID = ?", _id, h);
			return result;
		}  catch (Exception e) {
			logger.warn("PositiveID: Error retrieving associated devices.", e);
		} finally {
			DbUtils.closeQuietly(conn);
		}
		// Reached only after an exception, so callers get null on failure and a possibly empty set
		// on success.
		return null;
	}
	
	public void associateDevice(DeviceImpl device) {
		QueryRunner run = new QueryRunner();
		Connection conn = null;
		try {
			conn = configuration.createConnection();
			// Failures are logged and swallowed, so the caller cannot tell whether the row was
			// added.
			run.update(conn, "INSERT INTO USERDEVICES (USERID, DEVICEID) VALUES (?, ?)", _id, device.getID());
		} catch (Exception e) {
			logger.warn("PositiveID: Error associating device.", e);
		} finally {
			DbUtils.closeQuietly(conn);
		}
	}
	
	public void disassociateDevice(DeviceImpl device) {
		QueryRunner run = new QueryRunner();
		Connection conn = null;
		try {
			conn = configuration.createConnection();
			// Removes only the row pairing this user with that device; if none matches, nothing
			// changes and nothing is logged.
			run.update(conn, "DELETE FROM USERDEVICES WHERE USERID = ? AND DEVICEID = ?", _id, device.getID());
		} catch (Exception e) {
			logger.warn("PositiveID: Error disassociating device.", e);
		} finally {
			DbUtils.closeQuietly(conn);
		}
	}
	
	@Override
	public int hashCode() {
		final int PRIME = 31;
		int result = 1;
		// Example: ID 7 with a null username gives 31*1+7=38, then 31*38+0=1178.
		result = PRIME * result + _id;
		result = PRIME * result + ((_username == null) ? 0 : _username.hashCode());
		return result;
	}
	
	@Override
	public boolean equals(Object obj) {
		if (this == obj)
			return true;
		if (obj == null)
			return false;
		if (getClass() != obj.getClass())
			return false;
		final UserImpl other = (UserImpl) obj;
		if (_id != other._id)
			return false;
		if (_username == null) {
			if (other._username != null)
				return false;
		} else if (!_username.equals(other._username))
			return false;
		return true;
	}

}
