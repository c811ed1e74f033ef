package com.pelnotor.pid;

import com.pelnotor.utility.RegistrationKey;

import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.sql.Statement;
import java.sql.Timestamp;
import java.util.Hashtable;
import java.util.Map;

import org.apache.commons.dbutils.DbUtils;
import org.apache.commons.dbutils.QueryRunner;
import org.apache.commons.dbutils.ResultSetHandler;
import org.apache.commons.dbutils.handlers.ArrayHandler;
import org.apache.log4j.Logger;

/**
 * Represents a device stored in the PositiveID database.
 *
 */
public class DeviceImpl {
	/**
	 * Identifier used to represent the device within the database.
	 */
	protected int _id;
	
	/**
	 * The PositiveID configuration singleton.
	 */
	protected PidConfiguration configuration = PidConfiguration.getInstance();
	
	private static final Logger logger = Logger.getLogger(DeviceImpl.class);
	
	/**
	 * Initializes a new instance of the {@link DeviceImpl} class and associates it with a
	 * particular device ID.
	 * @param id the ID of the device within the PositiveID database.
	 */
	public DeviceImpl(int id) {
		this._id = id;
	}
	
	/**
	 * Returns the ID of the device.
	 * @return the ID of the device.
	 */
	public int getID() {
		return this._id;
	}
	
	/**
	 * Generates a new registration key for the device and stores it in the database.
	 * @return the new registration key or null if an error occurs.
	 */
	public String generateRegistrationKey() {
		QueryRunner run = new QueryRunner();
		
		// A null key from the generator is returned as null before any connection is opened.
		String key = RegistrationKey.generate(this._id);
		if (key == null)
			return null;
		
		Connection conn = null;
		try {
			conn = this.configuration.createConnection();
			// The key is inserted as a new row; nothing here removes earlier keys for this device.
			int count = run.update(conn, "INSERT INTO REGISTRATIONKEYS (DEVICEID, REGKEY) VALUES (?, ?)", 
					new Object[] { this._id, key });
			// An insert count other than 1 is reported as null, not as an exception.
			if (count != 1)
				return null;
		} catch (SQLException e) {
			 logger.error("PositiveID: Error setting registration key.", e);
			 return null;
		} finally {
			DbUtils.closeQuietly(conn);
		}
		
		return key;
	}
	
	/**
	 * Gets the active registration key for the device.
	 * @return either the registration key or null if no key has
	 * been defined or an error occurs.
	 */
	public String getRegistrationKey() {
		QueryRunner run = new QueryRunner();
		
		Connection conn = null;
		try {
			conn = this.configuration.createConnection();
			// ArrayHandler reads only the first row. With no row, the result is null or an empty
			// array. Both give null: the empty case through the catch below.
			Object[] result = run.query(conn, "SELECT REGKEY FROM REGISTRATIONKEYS WHERE DEVICEID = ?", this._id, new ArrayHandler());
			if (result == null)
				return null;
			
			return (String)result[0];
		} catch (Exception e) {
			 logger.warn("PositiveID: Error retrieving registration key.", e);
			 return null;
		} finally {
			DbUtils.closeQuietly(conn);
		}
	}
	
	/**
	 * Removes a registration key from the device.
	 */
	public void removeRegistrationKey() {
		QueryRunner run = new QueryRunner();
		
		Connection conn = null;
		try {
			conn = this.configuration.createConnection();
			// Deletes every key row for this device. Having no row is not an error.
			run.update(conn, "DELETE FROM REGISTRATIONKEYS WHERE DEVICEID = ?", this._id);
		} catch (Exception e) {
			 logger.warn("PositiveID: Error removing registration key.", e);
		} finally {
			DbUtils.closeQuietly(conn);
		}
	}
	
	/**
	 * Stores the sub devices (fingerprints/templates) of the device.
	 * @param subDevices the sub devices to store.
	 * @return true if the operation was successful; otherwise, false.
	 */
	public boolean setSubDevices(Map<String, SubDevice> subDevices) {
		// All inserts share one transaction, so either every sub device and attribute is stored or
		// none is.
		boolean result = true;
		Connection conn = null;
		PreparedStatement subDeviceStat = null;
		PreparedStatement attributeStat = null;
		try {
			conn = this.configuration.createConnection();
			// Auto-commit must be off, or each insert would persist on its own and the rollback
			// below would undo nothing.
			conn.setAutoCommit(false);
			subDeviceStat = conn.prepareStatement("INSERT INTO SUBDEVICES " +
					"(DEVICEID, NAME, HASH) VALUES (?, ?, ?)", 
					Statement.RETURN_GENERATED_KEYS);
			attributeStat = conn.prepareStatement("INSERT INTO ATTRIBUTES " +
					"(SUBDEVICEID, NAME, VALUE) VALUES (?, ?, ?)");
			
            // Each map key becomes the sub device NAME. The generated SUBDEVICEID links its
            // attributes.
            for (String sdName : subDevices.keySet()) {
            	SubDevice sd = subDevices.get(sdName);
            	subDeviceStat.setInt(1, this._id);
            	subDeviceStat.setString(2, sdName);
            	subDeviceStat.setString(3, sd.getKey());
            	int count = subDeviceStat.executeUpdate();
            	ResultSet rs = subDeviceStat.getGeneratedKeys();
            	// A missing generated key stops the loop, because attributes could not be linked
            	// without it.
            	if (count != 1 || rs.next() == false) {
            		DbUtils.close(rs);
            		result = false;
            		break;
            	}
            	
            	long sdID = rs.getLong(1);
            	DbUtils.close(rs);
            	
            	Map<String, String> attrs = sd.getAttributes();
            	for (String attrName : attrs.keySet()) {
            		attributeStat.setLong(1, sdID);
            		attributeStat.setString(2, attrName);
            		attributeStat.setString(3, attrs.get(attrName));
            		count = attributeStat.executeUpdate();
            		// This break leaves only the attribute loop. Later sub devices are still
            		// inserted, but the transaction is rolled back because result is false.
            		if (count != 1) {
                		result = false;
                		break;            			
            		}
            	}
            }
		} catch (Exception e) {
			 logger.warn("PositiveID: Error setting device subdevices.", e);
			 result = false;
		} finally {
			DbUtils.closeQuietly(subDeviceStat);
			DbUtils.closeQuietly(attributeStat);
		}

		// Both calls also close the connection.
		if (result) {
			DbUtils.commitAndCloseQuietly(conn);
		} else {
			DbUtils.rollbackAndCloseQuietly(conn);
		}
		
		return result;
	}
	
	/**
	 * Gets the sub devices (fingerprints/templates) associated with the device.
	 * @return the sub devices or null if an error occurs.
	 */
	public Map<String, SubDevice> getSubDevices() {
		QueryRunner run = new QueryRunner();
		
		// Columns are read by position from SELECT * over the join. The positions therefore depend
		// on the column order of both tables.
		ResultSetHandler h = new ResultSetHandler() {
			public Object handle(ResultSet rs) throws SQLException {
				Hashtable<String, SubDevice> result = new Hashtable<String, SubDevice>();
				
				while (rs.next()) {				
					String name = rs.getString(3);
					// The join yields one row per attribute, or one row without an attribute. A sub
					// device is created from its first row, and later rows only add attributes.
					SubDevice sd = result.get(name);
					if (sd == null) {
						sd = new SubDevice(name, rs.getString(4));
						result.put(name, sd);
					}
					
					String attrName = rs.getString(6);
					if (attrName != null)
						sd.addAttribute(attrName, rs.getString(7));
				}
				
				return result;
			}
		};
		
		Connection conn = null;
		try {
			conn = this.configuration.createConnection();
			// The outer join also returns sub devices without attributes, as one row with null
			// attribute columns. No rows gives an empty map, not null.
			Hashtable<String, SubDevice> result = (Hashtable<String, SubDevice>)run.query(
					conn, "SELECT * FROM SUBDEVICES LEFT OUTER JOIN ATTRIBUTES ON SUBDEVICES.SUBDEVICEID = ATTRIBUTES.SUBDEVICEID WHERE SUBDEVICES.DEVICEID = ?", 
					this._id, 
					h);
			return result;
		} catch (Exception e) {
			logger.error("PositiveID: Retrieving subdevices failed.", e);
			return null;
		} finally {
			DbUtils.closeQuietly(conn);
		}
	}
	
	/**
	 * Sets the most recent authentication details.
	 * @param time the time of the authentication.
	 * @param source the source of the authentication (application, hostname, etc.)
	 * @param sessionID the arbitrary session ID that can be used to reference the session.
	 */
	public void setLastAuth(long time, String source, String sessionID) {
		QueryRunner run = new QueryRunner();
		
		Connection conn = null;
		try {
			conn = this.configuration.createConnection();
			run.update(conn, 
					"UPDATE DEVICES SET LASTAUTHTIME = ?, LASTAUTHSOURCE = ?, LASTAUTHSESSION = ? WHERE DEVICEID = ?", 
					new Object[] { new Timestamp(time), source, sessionID, this._id });
		} catch (Exception e) {
			 logger.warn("PositiveID: Error setting authentication details.", e);
		} finally {
			DbUtils.closeQuietly(conn);
		}
	}
	
	/**
	 * Gets the time of the most recent authentication attempt by the device.
	 * @return the time of the most recent authentication attempt or 0 if no authentication attempts
	 * have been recorded or an error occurs.
	 */
	public long getLastAuthTime() {
		QueryRunner run = new QueryRunner();
		
		Connection conn = null;
		try {
			conn = this.configuration.createConnection();
			Object[] result = run.query(conn, "SELECT LASTAUTHTIME FROM DEVICES WHERE DEVICEID = ?", this._id, new ArrayHandler());
			// A null LASTAUTHTIME or a missing device row fails here and returns 0 through the
			// catch.
			Timestamp time = (Timestamp)result[0];
			
			return time.getTime();
		} catch (Exception e) {
			 logger.warn("PositiveID: Error retrieving last authentication time.", e);
			 return 0L;
		} finally {
			DbUtils.closeQuietly(conn);
		}
	}
	
	/**
	 * Gets the source of the most recent authentication attempt by the device.
	 * @return the source of the most recent authentication attempt or null if no authentication attempts
	 * have been recorded.
	 */
	public String getLastAuthSource() {
		QueryRunner run = new QueryRunner();
		
		Connection conn = null;
		try {
			conn = this.configuration.createConnection();
			// A missing device row fails on result[0] and returns null through the catch.
			Object[] result = run.query(conn, "SELECT LASTAUTHSOURCE FROM DEVICES WHERE DEVICEID = ?", this._id, new ArrayHandler());
			return (String)result[0];
		} catch (Exception e) {
			 logger.warn("PositiveID: Error retrieving last authentication source.", e);
			 return null;
		} finally {
			DbUtils.closeQuietly(conn);
		}
	}
	
	/**
	 * Gets the session ID of the most recent authentication attempt by the device.
	 * @return the session ID or null if no authentication attempts have been recorded or
	 * if a session ID was not provided in the call to {@link #setLastAuth(long, String, String)}.
	 */
	public String getLastAuthSessionID() {
		QueryRunner run = new QueryRunner();
		
		Connection conn = null;
		try {
			conn = this.configuration.createConnection();
			Object[] result = run.query(conn, "SELECT LASTAUTHSESSION FROM DEVICES WHERE DEVICEID = ?", this._id, new ArrayHandler());
			return (String)result[0];
		} catch (Exception e) {
			 logger.warn("PositiveID: Error retrieving last authentication session ID.", e);
			 return null;
		} finally {
			DbUtils.closeQuietly(conn);
		}
	}
	
	/* (non-Javadoc)
	 * @see java.lang.Object#hashCode()
	 */
	@Override
	public int hashCode() {
		final int PRIME = 31;
		int result = 1;
		// Based only on _id, matching equals. For example, id 5 gives 31 * 1 + 5 = 36.
		result = PRIME * result + this._id;
		return result;
	}

	/* (non-Javadoc)
	 * @see java.lang.Object#equals(java.lang.Object)
	 */
	@Override
	public boolean equals(Object obj) {
		if (this == obj) return true;
		if (obj == null) return false;
		// Exact class comparison means a subclass instance with the same id is never equal.
		if (getClass() != obj.getClass()) return false;
		final DeviceImpl other = (DeviceImpl) obj;
		if (this._id != other._id) return false;
		return true;
	}
}
