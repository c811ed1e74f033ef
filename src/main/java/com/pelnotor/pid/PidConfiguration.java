package com.pelnotor.pid;

import java.sql.Connection;
import java.sql.DriverManager;
import java.sql.SQLException;

/**
 * Class use to define configurable items of the PositiveID framework.
 *
 */
public final class PidConfiguration {
	/**
	 * Created on the first call. Every DeviceImpl captures this instance at construction, so
	 * setters affect all of them.
	 */
	private static PidConfiguration instance = null;
	
	private boolean _enabled;
	private String _jdbcURL;
	private PidDatabaseImplFactory _databaseFactory;
	private DevicePolicyImplFactory _policyFactory;
	
	private PidConfiguration() {
		this._enabled = false;
		// The default is an embedded Derby database named pid.
		this._jdbcURL = "jdbc:derby:pid;";
		// The policy factory is left null, so createDevicePolicyImpl returns null until
		// setDevicePolicyFactory is called.
		this._databaseFactory = new DefaultPidDatabaseImplFactory();
	}
	
	/**
	 * Returns the singleton instance used to configure PositiveID.
	 * @return the PositiveID configuration object    
	 */
	public static synchronized PidConfiguration getInstance() {
		if (instance == null)			
			instance = new PidConfiguration();

		return instance;
	}
	
	/**
	 * Indicates whether management of biometric devices through PositiveID's
	 * SCIM services are enabled.  Defaults to false.
	 * @return true if management of biometric devices through PositiveID's
	 * SCIM services are enabled; otherwise false.
	 */
	public boolean isEnabled() {
		return _enabled;
	}
	
	/**
	 * Sets whether management of biometric devices through PositiveID's
	 * SCIM services are enabled.
	 * @param enabled true if management of biometric devices through PositiveID's
	 * SCIM services are enabled; otherwise false.
	 */
	public void setEnabled(boolean enabled) {
		this._enabled = enabled;
	}
	
	/**
	 * Gets the JDBC connection string to use to connect to PositiveID's database through
	 * the Apache Database Utilities QueryRunner class.
	 * @return the JDBC connection string to use to connect to the PositiveID
	 * database.
	 */
	public String getJdbcURL() {
		return this._jdbcURL;
	}
	
	/**
	 * Sets the JDBC connection string to use to connect to PositiveID's database through
	 * the Apache Database Utilities QueryRunner class.
	 * @param jdbcURL the JDBC connection string to use to connect to PositiveID's
	 * database.
	 */
	public void setJdbcURL(String jdbcURL) {
		this._jdbcURL = jdbcURL;
	}
	
	/**
	 * Gets the database implementation factory used by the configuration
	 * object to create new PositiveID database objects.  
	 * @return the PID database factory instance.  The default implementation
	 * only produces instances of {@link PidDatabaseImpl}.  Override the PID
	 * database factory implementation through {@link #setPidDatabaseImplFactory(PidDatabaseImplFactory)}.
	 */
	public PidDatabaseImplFactory getPidDatabaseImplFactory() {
		return this._databaseFactory;
	}
	
	/**
	 * Sets the database implementation factory used by the configuration
	 * object to create new PositiveID database objects.  
	 * @param factory the PID database factory instance to use.
	 */
	public void setPidDatabaseImplFactory(PidDatabaseImplFactory factory) {
		this._databaseFactory = factory;
	}
	
	/**
	 * Gets the device policy implementation factory used by the configuration
	 * object to create new PositiveID device policy objects.  
	 * @return the PID device policy factory instance.  The default implementation
	 * does not produce objects unless {@link #setDevicePolicyFactory(DevicePolicyImplFactory)}
	 * has been called.
	 */
	public DevicePolicyImplFactory getDevicePolicyFactory() {
		return this._policyFactory;
	}
	
	/**
	 * Sets the device policy implementation factory used by the configuration
	 * object to create new PositiveID device policy objects.  
	 * @param factory the PID device policy factory instance to use.
	 */
	public void setDevicePolicyFactory(DevicePolicyImplFactory factory) {
		this._policyFactory = factory;
	}
	
	public Connection createConnection() throws SQLException {
		// Opens a new connection on every call, which the caller must close. The URL is read at
		// call time, so setJdbcURL affects only later connections.
		return DriverManager.getConnection(this._jdbcURL);
	}
	
	public PidDatabaseImpl createPidDatabaseImpl() {
		// Throws NullPointerException if the database factory has been set to null.
		return this._databaseFactory.createPidDatabaseImpl();
	}
	
	public DevicePolicyImpl createDevicePolicyImpl() {
		// Returns null when no policy factory is set, so callers must check before use.
		return this._policyFactory != null ? this._policyFactory.createPolicyImpl() : null;
	}
}
