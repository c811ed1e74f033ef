/*
 * Stores devices, their registration keys, sub-devices and attributes, and users in a JDBC
 * database reached through the shared PidConfiguration. open() opens the encrypted database, or
 * creates it and its tables if opening fails, and close() sends a shutdown request through the
 * JDBC URL. Every other method takes a fresh connection from createConnection(), runs one
 * statement through Commons DbUtils, and closes the connection in a finally block. Failures are
 * logged rather than thrown, so callers see null, false or nothing at all. DeviceImpl and UserImpl
 * objects are built only through two overridable factory methods.
 */
package com.pelnotor.pid;

import java.math.BigDecimal;
import java.sql.Connection;
import java.sql.DriverManager;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.sql.Statement;
import java.sql.Timestamp;
import java.util.HashSet;
import java.util.Set;

import org.apache.commons.dbutils.DbUtils;
import org.apache.commons.dbutils.QueryRunner;
import org.apache.commons.dbutils.ResultSetHandler;
import org.apache.commons.dbutils.handlers.ArrayHandler;
import org.apache.log4j.Logger;

public class PidDatabaseImpl
{
	/* protected data */
	protected PidConfiguration configuration = PidConfiguration.getInstance();
	
	/* private data */
	private static final String ENCRYPTION_KEY = "encryptionAlgorithm=AES/CBC/NoPadding;encryptionKey=639ca293de2bbff0e4dd0818c5dbea06";
	
	private static final Logger logger = Logger.getLogger(PidDatabaseImpl.class);
	
	/* public functions */
	public boolean open()
	{
		boolean success = false;
		Connection conn = null;
		try
		{
			// The connection is not kept, because the finally block closes it at once, so open()
			// only checks or prepares the database.
			conn = DriverManager.getConnection(configuration.getJdbcURL() + ENCRYPTION_KEY);
			success = true;
		}
		catch (SQLException se)
		{
			
			// Any failure of the first attempt leads here, not just a missing database. The second
			// URL asks for a new encrypted database and then builds the schema on it; if either
			// step fails, the error is logged and open() returns false.
			try
			{
				/* If loading the database with the correct encryption key failed, then try creating a new database. */
				conn = DriverManager.getConnection(configuration.getJdbcURL() + "create=true;dataEncryption=true;" + ENCRYPTION_KEY);
				Statement stat = conn.createStatement();
				createTables(stat);
				stat.close();
				success = true;
			}
			catch (Exception e)
			{
				logger.error("PositiveID: Error creating database.", e);
			}
		}
		finally
		{
			DbUtils.closeQuietly(conn);
		}
		return success;
	}
	
	public void close()
	{
		// Any SQLException from the shutdown request is discarded, so callers cannot tell whether
		// it worked.
		try
		{
			Connection conn = DriverManager.getConnection(configuration.getJdbcURL() + ";shutdown=true");
			conn.close();
		}
		catch (SQLException se)
		{
		}
	}
	
	/* protected functions */
	protected void createTables(Statement stat) throws SQLException
	{
		// Tables are created parents first: DEVICES before the tables whose foreign keys reference
		// it, SUBDEVICES before ATTRIBUTES, and USERS before USERDEVICES. Reordering these calls
		// would make a REFERENCES clause name a table that does not exist yet.
		createVersion(stat);
		createDevices(stat);
		createRegistrationKeys(stat);
		createSubDevices(stat);
		createAttributes(stat);
		createUsers(stat);
	}
	
	protected void createVersion(Statement stat) throws SQLException
	{
		stat.execute(
				"CREATE TABLE VERSION " +
				"(NUMBER SMALLINT)"
		);
		// Seeds VERSION with a single row holding 1000.
		stat.execute(
				"INSERT INTO VERSION VALUES(1000)"
		);
	}
	
	protected void createDevices(Statement stat) throws SQLException
	{
		// All three LASTAUTH columns are NOT NULL, which is why addDevice() inserts placeholder
		// values; DEVICEID is assigned by the database and cannot be supplied.
		stat.execute(
				"CREATE TABLE DEVICES " +
				"(DEVICEID INT NOT NULL GENERATED ALWAYS AS IDENTITY CONSTRAINT DEVICES_PK PRIMARY KEY, " +
				"LASTAUTHTIME TIMESTAMP NOT NULL, " +
				"LASTAUTHSOURCE VARCHAR(15) NOT NULL, " +
				"LASTAUTHSESSION VARCHAR(64) NOT NULL " +
				")"
		);
	}
	
	protected void createRegistrationKeys(Statement stat) throws SQLException
	{
		// DEVICEID is both primary key and foreign key, so a device has at most one registration
		// key, and deleting the device deletes that key.
		stat.execute(
				"CREATE TABLE REGISTRATIONKEYS " +
				"(DEVICEID INT NOT NULL CONSTRAINT REGISTRATIONKEYS_PK PRIMARY KEY CONSTRAINT REGISTRATIONKEYS_FK " +
					"REFERENCES DEVICES ON DELETE CASCADE ON UPDATE RESTRICT, " +
				"REGKEY CHAR(32) " +
				")"
		);
	}
	
	public void createSubDevices(Statement stat) throws SQLException
	{
		stat.execute(
				"CREATE TABLE SUBDEVICES " +
				"(SUBDEVICEID BIGINT NOT NULL GENERATED ALWAYS AS IDENTITY CONSTRAINT SUBDEVICES_PK PRIMARY KEY, " +
				"DEVICEID INT NOT NULL CONSTRAINT SUBDEVICES_FK REFERENCES DEVICES ON DELETE CASCADE ON UPDATE RESTRICT, " +
				"NAME VARCHAR(128) NOT NULL," +
				"HASH CHAR(40) NOT NULL " +
				")"
		);
	}
	
	protected void createAttributes(Statement stat) throws SQLException
	{
		// The composite key allows one VALUE per attribute NAME per sub-device, and a cascade from
		// SUBDEVICES removes the attributes.
		stat.execute(
				"CREATE TABLE ATTRIBUTES " +
				"(" +
					"SUBDEVICEID BIGINT NOT NULL CONSTRAINT ATTRIBUTES_FK REFERENCES SUBDEVICES ON DELETE CASCADE " +
					"ON UPDATE RESTRICT, " +
					"NAME VARCHAR(128) NOT NULL, " +
					"VALUE VARCHAR(128) NOT NULL, " +
					"CONSTRAINT ATTRIBUTES_PK PRIMARY KEY (SUBDEVICEID, NAME) " +
				")"
		);
	}

	protected void createUsers(Statement stat) throws SQLException
	{
		// USERNAME is unique, so addUser() with an existing name fails at the insert and returns
		// null.
		stat.execute(
				"CREATE TABLE USERS " +
				"(USERID INT NOT NULL GENERATED ALWAYS AS IDENTITY CONSTRAINT USERS_PK PRIMARY KEY, " +
				"USERNAME VARCHAR(128) NOT NULL CONSTRAINT USERNAME_UQ UNIQUE" +
				")"
		);
		// Links users and devices many-to-many, and deleting either side removes the link rows.
		stat.execute(
				"CREATE TABLE USERDEVICES " +
				"(USERID INT NOT NULL CONSTRAINT USERDEVICES_USER_FK REFERENCES USERS ON DELETE CASCADE ON UPDATE RESTRICT, " +
				"DEVICEID INT NOT NULL CONSTRAINT USERDEVICES_DEVICE_FK REFERENCES DEVICES ON DELETE CASCADE " +
					"ON UPDATE RESTRICT, " +
				"CONSTRAINT USERDEVICES_PK PRIMARY KEY (USERID, DEVICEID) " +
				")"
		);
	}
	
	public DeviceImpl addDevice()
	{
		/* Create query runner */
		GenKeysQueryRunner run = new GenKeysQueryRunner();
		
		/* Try to add device */
		DeviceImpl result = null;
		Connection conn = null;
		try
		{
			conn = configuration.createConnection();
			
			// The epoch timestamp and empty strings fill the NOT NULL columns. The first column of
			// the returned row is read as a BigDecimal and narrowed to the int device ID.
			Object[] rows = (Object[])run.insert(
				conn,
				"INSERT INTO DEVICES (LASTAUTHTIME, LASTAUTHSOURCE, LASTAUTHSESSION) " +
					"VALUES (?, '', '')",
				new Timestamp(0),
				new ArrayHandler()
			);
			
			/* Instantiate device if add was successful */
			if (rows != null)
			{
				result = createDeviceImpl(((BigDecimal)rows[0]).intValue());
			}
			
		}
		catch (Exception e)
		{
			logger.error("PositiveID: Error adding device.", e);
		}
		finally
		{
			DbUtils.closeQuietly(conn);
		}
		
		return result;
	}
	
	public UserImpl addUser(String username)
	{
		/* Create query runner */
		GenKeysQueryRunner run = new GenKeysQueryRunner();
		
		/* Try to add user */
		UserImpl result = null;
		Connection conn = null;
		try
		{
			conn = configuration.createConnection();
			
			// As in addDevice(), a duplicate or rejected name ends in the catch block, and the
			// method returns null.
			Object[] rows = (Object[])run.insert(
				conn,
				"INSERT INTO USERS (USERNAME) VALUES (?)",
				username,
				new ArrayHandler()
			);
			
			/* Instantiate user if add was successful */
			if (rows != null)
			{
				result = createUserImpl(((BigDecimal)rows[0]).intValue(), username);
			}
			
		}
		catch (Exception e)
		{
			logger.error("PositiveID: Error adding user.", e);
		}
		finally
		{
			DbUtils.closeQuietly(conn);
		}
		
		return result;
	}
	
	public DeviceImpl getDevice(int id, boolean checkExists)
	{
		// With checkExists false, the object is built from the ID alone with no database access,
		// so it may refer to a row that does not exist.
		if (checkExists)
		{
			/* Create query runner */
			QueryRunner run = new QueryRunner();
			
			/* Try to find device */
			Connection conn = null;
			try
			{
				conn = configuration.createConnection();
				
				// COUNT(*) yields one row, read as an Integer, and zero means no such device. The
				// early return still runs the finally block, so the connection is closed.
				Object[] rows = run.query(
					conn,
					"SELECT COUNT(*) FROM DEVICES WHERE DEVICEID = ?",
					id,
					new ArrayHandler()
				);
				
				/* If there's at least one result, then the device exists */
				if ((Integer)rows[0] == 0)
				{
					return null;
				}
			}
			catch (Exception e)
			{
				// A failed check also yields null, so callers cannot tell an error from a missing
				// device.
				logger.warn("PositiveID: Error checking for device existence.", e);
				return null;
			}
			finally
			{
				DbUtils.closeQuietly(conn);
			}
		}
		
		return createDeviceImpl(id);
	}
	
	public DeviceImpl getDevice(String registrationKey)
	{
		/* Create query runner */
		QueryRunner run = new QueryRunner();
		
		/* Try to find device with registration key */
		DeviceImpl result = null;
		Connection conn = null;
		try
		{
			conn = configuration.createConnection();
			
			// REGKEY is not declared unique, so only the first matching row is used. A failure in
			// the query or the cast is logged, and null is returned.
			Object[] rows = run.query(
				conn,
				"SELECT DEVICEID FROM REGISTRATIONKEYS WHERE REGKEY = ?",
				registrationKey,
				new ArrayHandler()
			);
			
			if (rows != null)
			{
				/* Instantiate device if we have one with the registration key */
				result = createDeviceImpl((Integer)rows[0]);
			}
			
		}
		catch (Exception e)
		{
			logger.warn("PositiveID: Error retrieving device.", e);
		}
		finally
		{
			DbUtils.closeQuietly(conn);
		}
		
		return result;
	}
	
	public UserImpl getUser(String username)
	{
		// A null or empty name returns null without opening a connection.
		if (username == null || username.length() == 0)
		{
			return null;
		}
		
		UserImpl result = null;

		/* Create query runner */
		QueryRunner run = new QueryRunner();
		
		/* Try to find user */
		Connection conn = null;
		try
		{
			conn = configuration.createConnection();
			
			Object[] rows = run.query(
				conn,
				"SELECT USERID FROM USERS WHERE USERNAME = ?",
				username,
				new ArrayHandler()
			);
			
			/* If there's at least one result, then instantiate object and return */
			if (rows != null)
			{
				result = createUserImpl((Integer)rows[0], username);
			}
		}
		catch (Exception e)
		{
			logger.warn("PositiveID: Error retrieving user.", e);
		}
		finally
		{
			DbUtils.closeQuietly(conn);
		}
		
		/* All done */
		return result;
	}
	
	public Set<UserImpl> getUsers()
	{
		/* Create query runner and result set handler */
		QueryRunner run = new QueryRunner();
		// Each row becomes a UserImpl through createUserImpl(), so an override of it applies here
		// too.
		ResultSetHandler h = new ResultSetHandler()
		{
			@Override
			public Object handle(ResultSet rs) throws SQLException
			{
				HashSet<UserImpl> result = new HashSet<UserImpl>();
				while (rs.next())
				{
					result.add(createUserImpl(rs.getInt("USERID"), rs.getString("USERNAME")));
				}
				return result;
			}
		};
		
		/* Try to retrieve list of users */
		Connection conn = null;
		try
		{
			conn = configuration.createConnection();
			
			Set<UserImpl> result = (Set<UserImpl>)run.query(
				conn,
				"SELECT USERID,USERNAME FROM USERS",
				h
			);
			
			// A USERS table with no rows gives an empty set, while any failure gives null.
			return result;			
		}
		catch (Exception e)
		{
			logger.warn("PositiveID: Error retrieving users.", e);
			return null;
		}
		finally
		{
			DbUtils.closeQuietly(conn);
		}
	}
	
	public Set<String> getUsernames()
	{
		/* Create query runner and result set handler */
		QueryRunner run = new QueryRunner();
		// Names are unique in USERS, so collecting them into a set loses none.
		ResultSetHandler h = new ResultSetHandler()
		{
			@Override
			public Object handle(ResultSet rs) throws SQLException
			{
				HashSet<String> result = new HashSet<String>();
				while (rs.next())
				{
					result.add(rs.getString("USERNAME"));
				}
				return result;
			}
		};
		
		/* Try to retrieve list of users */
		Connection conn = null;
		try
		{
			conn = configuration.createConnection();
			
			Set<String> result = (Set<String>)run.query(
				conn,
				"SELECT USERNAME FROM USERS",
				h
			);
			
			return result;			
		}
		catch (Exception e)
		{
			logger.warn("PositiveID: Error retrieving users.", e);
			return null;
		}
		finally
		{
			DbUtils.closeQuietly(conn);
		}
	}
	
	public void removeDevice(DeviceImpl device)
	{
		QueryRunner run = new QueryRunner();
		Connection conn = null;
		try
		{
			conn = configuration.createConnection();
			// ON DELETE CASCADE also removes the device's registration key, its sub-devices with
			// their attributes, and its user links. Errors, including a null device, are only
			// logged.
			run.update(
				conn,
				"DELETE FROM DEVICES WHERE DEVICEID = ?",
				device.getID()
			);
		}
		catch (Exception e)
		{
			logger.warn("PositiveID: Error removing device.", e);
		}
		finally
		{
			DbUtils.closeQuietly(conn);
		}
	}
	
	public void removeUser(UserImpl user)
	{
		QueryRunner run = new QueryRunner();
		Connection conn = null;
		try
		{
			conn = configuration.createConnection();
			// Cascades to the user's USERDEVICES rows only, and the devices themselves stay.
			run.update(
				conn,
				"DELETE FROM USERS WHERE USERID = ?",
				user.getID()
			);
		}
		catch (Exception e)
		{
			logger.warn("PositiveID: Error removing user.", e);
		}
		finally
		{
			DbUtils.closeQuietly(conn);
		}
	}	
	
	/* Protected functions */
	protected DeviceImpl createDeviceImpl(int id)
	{
		// Overriding this changes what addDevice() and both getDevice() overloads return.
		return new DeviceImpl(id);
	}
	
	protected UserImpl createUserImpl(int id, String username)
	{
		return new UserImpl(id, username);
	}
}
