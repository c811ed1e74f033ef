package com.pelnotor.pid;

import com.pelnotor.utility.DESCodec;

import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.StringTokenizer;

import org.apache.commons.codec.binary.Base64;
import org.apache.log4j.Logger;

/**
 * Singleton class, representing the license information for the PositiveID installation.
 * To update the current license, retrieve the instance and call decodeLicense() with
 * the new license, decoding it in the process.
 *
 */
public final class PidLicense
{
	/* Private variables */
	private static PidLicense instance = null;
	
	private Date _expireDate;
	private String _licenseNumber, _clientName;
	private int _maxUsers, _maxDevices;
	private int[] _validModules;
	private boolean _licenseValid;
	
	/**
	 * Key to decrypt the license.
	 */
	private static final String SECRET_KEY = "LICENSE_SECRET_PLACEHOLDER";
	
	/**
	 * Logging infrastructure.
	 */
	private static final Logger logger = Logger.getLogger(PidLicense.class);
	
	/**
	 * Constructor
	 */
	private PidLicense()
	{
		reset();
	}
	
	/**
	 * Return retrieved instance
	 */
	public static PidLicense getInstance()
	{
		if (instance == null)
		{
			instance = new PidLicense();
		}
		return instance;
	}
	
	/**
	 * Reinitialize the object. 
	 */
	private void reset()
	{
		_expireDate = null;
		_licenseNumber = "";
		_clientName = "";
		_maxUsers = 5;
		_maxDevices = 0;
		_validModules = new int[0];
		_licenseValid = false;
	}
	
	/**
	 * Retrieve the license's serial number.
	 * 
	 * @return	The serial number, or the empty string if it hasn't been initialized yet.
	 */
	public String getLicenseNumber()
	{
		return _licenseNumber;
	}
	
	/**
	 * Retrieve the license's client name.
	 * 
	 * @return	The client name, or the empty string if it hasn't been initialized yet.
	 */
	public String getClientName()
	{
		return _clientName;
	}
	
	/**
	 * Retrieves the license's maximum number of allowed users.
	 * 
	 * @return	The maximum number of allowed users, or 5 if it hasn't been initialized yet.
	 */
	public int getMaxUsers()
	{
		return _maxUsers;
	}
	
	/**
	 * Retrieves the license's maximum number of allowed devices.
	 * 
	 * @return	The maximum number of allowed devices, or 0 if it hasn't been initialized yet.
	 */
	public int getMaxDevices()
	{
		return _maxDevices;
	}
	
	/**
	 * Retrieves the valid modules for this license.
	 * 
	 * @return	The valid modules for this license, or an empty array if it hasn't been
	 * 			initialized yet.
	 */
	public int[] getValidModules()
	{
		return _validModules;
	}
	
	/**
	 * Retrieves the license's expiration date
	 * 
	 * @return	The license's expiration date, or null if it hasn't been initialized yet.
	 */
	public Date getExpiryDate()
	{
		return _expireDate;
	}
	
	/**
	 * Determines whether this is a valid license or not.
	 * 
	 * @return	True if the license is valid, false otherwise.
	 */
	public boolean isValid()
	{
		return _licenseValid;
	}
	
	/**
	 * Function used to decode a given license, and update this object to reflect the given properties.
	 * If the license decoding process failed for any reason, an exception will be logged and what
	 * data that was retrieved will be reset to default values.
	 * 
	 * @param licenseKey
	 * 		The encrypted license key to update to and decode.
	 */
	public void decodeLicense(String licenseKey)
	{
		this.reset();
	
		try
		{
			// Decrypt the license
			String clearLicense = new String(
				DESCodec.decrypt(Base64.decodeBase64(licenseKey.getBytes("UTF8")), SECRET_KEY),
				"8859_1"
			);
		
			// parse the license
			StringTokenizer tok = new StringTokenizer(clearLicense, ":");
			
			// Get the expiration date
			String dateString = tok.nextToken();
			SimpleDateFormat sdf =  new SimpleDateFormat("MMddyy");
			_expireDate = sdf.parse(dateString);
	
			// Determine the number of modules
			int numModules = Integer.parseInt(tok.nextToken());
			
			// Get list of valid modules
			_validModules = new int[numModules];
			for (int i = 0; i < numModules; i++)
			{
				_validModules[i] = Integer.parseInt(tok.nextToken());
			}
	
			// Get serial number, client name, and users
			_licenseNumber = tok.nextToken();
			_clientName = tok.nextToken();
			_maxUsers = Integer.parseInt(tok.nextToken());
			_maxDevices = Integer.parseInt(tok.nextToken());
			
			// If license expired, reset users and devices
			if (_expireDate.getTime() < (new Date()).getTime())
			{
				_maxUsers = 5;
				_maxDevices = 0;
			}
			else
			{
				_licenseValid = true;
			}
		}
		catch (Exception e)
		{
			// Log the exception. If an exception occurs, default values
			// will be used.
			logger.error("PositiveID: PositiveID license validation failed.", e);
			reset();
		}
	}
}
