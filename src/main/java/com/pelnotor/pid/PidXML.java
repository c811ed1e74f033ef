package com.pelnotor.pid;

import com.megginson.sax.XMLWriter;
import com.pelnotor.utility.SessionID;

import java.io.IOException;
import java.io.InputStream;
import java.io.PrintWriter;
import java.net.URLDecoder;
import java.util.Map;

import javax.servlet.ServletException;
import javax.servlet.http.HttpServlet;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

import org.apache.log4j.Logger;
import org.xml.sax.SAXException;

public final class PidXML extends HttpServlet
{
	// Actions
	private static final String PID_ACTION_REGISTER = "register";
	private static final String PID_ACTION_AUTHENTICATE = "authenticate";
	
	// Errors
	private static final String PID_ERROR_DISABLED = "PID_ERROR_DISABLED";
	private static final String PID_ERROR_XML = "PID_ERROR_XML";
	private static final String PID_ERROR_ACTION = "PID_ERROR_ACTION";
	private static final String PID_ERROR_DEVICE_NOT_REGISTERED = "PID_ERROR_DEVICE_NOT_REGISTERED";
	private static final String PID_ERROR_NO_REGISTRATION_KEY = "PID_ERROR_NO_REGISTRATION_KEY";
	private static final String PID_ERROR_NO_DEVICE_ID = "PID_ERROR_NO_DEVICE_ID";
	private static final String PID_ERROR_NO_SUBDEVICES = "PID_ERROR_NO_SUBDEVICES";
	private static final String PID_ERROR_NO_SUBDEVICE_ID = "PID_ERROR_NO_SUBDEVICE_ID";
	private static final String PID_ERROR_NO_SUBDEVICE_KEY = "PID_ERROR_NO_SUBDEVICE_KEY";
	
	// Private data
	private PidConfiguration configuration = PidConfiguration.getInstance();
	
	// Logging infrastructure
	private static final Logger logger = Logger.getLogger(PidXML.class);
	
	protected void doGet(HttpServletRequest request, HttpServletResponse response)
		throws ServletException, IOException
	{
		processRequest(request, response);
	}
	
	protected void doPost(HttpServletRequest request, HttpServletResponse response)
		throws ServletException, IOException
	{
		processRequest(request, response);
	}
	
	private void processRequest(HttpServletRequest request, HttpServletResponse response)
		throws ServletException, IOException
	{
		// Set request and response charset encoding and headers
		request.setCharacterEncoding("UTF-8");
		response.setContentType("text/xml");
		response.setCharacterEncoding("UTF-8");
		response.setHeader("Cache-Control","no-store");
		response.setHeader("Pragma","no-cache");
		response.setDateHeader("Expires", 0);
		
		// Prepare the response writer
		PrintWriter out = response.getWriter();
		XMLWriter writer = new XMLWriter(out);
		
		try
		{
			writer.startDocument();
			writer.startElement("PIDResponse");
			if (!configuration.isEnabled())
			{
				error(writer, PID_ERROR_DISABLED);
			}
			else
			{
				
				// Initialize the request parser
				RequestParser parser = new RequestParser();
				
				// Parse the request data
				String xmlData = null;
				try
				{
					String queryString = request.getQueryString();
					// Retrieve the raw XML, whether is was retrieved through GET or POST
					if (queryString == null)
					{
						// Read to the end, as the content length is -1 when chunked or not given
						InputStream is = request.getInputStream();
						byte[] xmlBuffer = is.readAllBytes();
						is.close();
						xmlData = new String(xmlBuffer, "UTF-8");
					}
					else
					{
						// Allow either xml or the entire query string to be
						// used as the actual data; only the raw query string
						// still needs URL decoding
						xmlData = request.getParameter("xml");
						if (xmlData == null)
						{
							xmlData = URLDecoder.decode(queryString, "UTF-8");
						}
					}
					
					// Parse the XML data
					parser.parse(xmlData);
				}
				catch (Exception e)
				{
					// On error, just set the xmlData to null
					xmlData = null;
					error(writer, PID_ERROR_XML);
				}
				
				// Process the request
				if (xmlData != null)
				{
					// Retrieve the source IP, HTTP headers will take precedence (for proxies)
					String source = request.getHeader("X-Forwarded-For");
					if (source == null || source.length() == 0)
					{
						source = request.getRemoteAddr();
					}
					
					// Process the request
					String action = parser.getAction();
					if (action.equalsIgnoreCase(PID_ACTION_REGISTER))
					{
						register(source, parser, writer);
					}
					else if (action.equalsIgnoreCase(PID_ACTION_AUTHENTICATE))
					{
						authenticate(source, parser, writer);
					}
					else
					{
						error(writer, PID_ERROR_ACTION);
					}
				}
			}
			writer.endElement("PIDResponse");
			writer.endDocument();
		}
		catch (SAXException se)
		{
			// Ignore this error
		}
		
		// Flush and close the output stream
		out.flush();
		out.close();
	}
	
	// Error function
	private void error (XMLWriter writer, String error) throws SAXException
	{
		writer.dataElement("Result", "FAIL");
		if (error != null && error.length() > 0)
		{
			writer.dataElement("Error", error);
			logger.info("PositiveID: Authentication failed, error: " + error + ".");
		}
	}

	// Register action
	private void register(String source, RequestParser parser, XMLWriter writer) throws SAXException
	{
		// Get the request headers
		String registrationKey = parser.getRegistrationKey();

		// Get sub devices
		Map<String, SubDevice> subDevices = parser.getSubDevices();
		
		// Check the request headers are valid
		if (registrationKey == null || registrationKey.length() == 0)
		{
			error(writer, PID_ERROR_NO_REGISTRATION_KEY);
		}
		else if (subDevices == null || subDevices.size() == 0)
		{
			error(writer, PID_ERROR_NO_SUBDEVICES);
		}
		else
		{
			// Check the sub-device headers as well
			for (SubDevice d: subDevices.values())
			{
				String subDeviceID = d.getName();
				String subDeviceKey = d.getKey();
				if (subDeviceID == null || subDeviceID.length() == 0)
				{
					error(writer, PID_ERROR_NO_SUBDEVICE_ID);
					return;
				}
				if (subDeviceKey == null || subDeviceKey.length() == 0)
				{
					error(writer, PID_ERROR_NO_SUBDEVICE_KEY);
					return;
				}
			}
			
			// All headers are valid, try to register the device
			PidDatabaseImpl database = configuration.createPidDatabaseImpl();
			
			// Get device, and register sub devices if we have one
			DeviceImpl device = database.getDevice(registrationKey);
			if (device != null)
			{
				// A device whose sub devices were not stored keeps its key and is not registered
				if (!device.setSubDevices(subDevices))
				{
					error(writer, null);
					return;
				}

				// Discard the registration key
				device.removeRegistrationKey();
				
				// Registration succeeded for given device
				writer.dataElement("Result", "PASS");
				writer.dataElement("DeviceID", String.valueOf(device.getID()));
				logger.info(String.format("PositiveID: Registration successful for device %d.", device.getID()));
			}
			else
			{
				// Device was not found, so do not register
				error(writer, null);
				logger.info("PositiveID: Registration failed for device, error: No such device.");
			}
		}
	}
	
	// Authenticate action
	private void authenticate(String source, RequestParser parser, XMLWriter writer) throws SAXException
	{
		// Authentication failure by default
		String sessionID = "";
		boolean result = false;

		try
		{
			// Get the device ID
			int deviceID;
			try
			{
				deviceID = Integer.valueOf(parser.getDeviceID());
			}
			catch (Exception e)
			{
				// Catch invalid numbers as well as no device ID
				error(writer, PID_ERROR_NO_DEVICE_ID);
				return;
			}

			// Get sub devices that are being authenticated
			Map<String, SubDevice> subDevices = parser.getSubDevices();
			if (subDevices == null || subDevices.size() == 0)
			{
				error(writer, PID_ERROR_NO_SUBDEVICES);
				return;
			}
			
			// Get device
			PidDatabaseImpl database = configuration.createPidDatabaseImpl();
			DeviceImpl device = database.getDevice(deviceID, true);
			
			// Get stored sub devices
			Map<String, SubDevice> storedSubDevices = null;
			if (device != null)
			{
				storedSubDevices = device.getSubDevices();
			}
			
			// Check to make sure the device is registered
			if (storedSubDevices == null)
			{
				error(writer, PID_ERROR_DEVICE_NOT_REGISTERED);
				return;
			}
			else
			{
				// Check to make sure the sub-devices match
				DevicePolicyImpl policy = configuration.createDevicePolicyImpl();
				if (policy == null || policy.check(subDevices, storedSubDevices))
				{
					// Sub-devices match, check if all sub-devices have correct keys
					int verified = 0;
					result = true;
					for (SubDevice subDevice: subDevices.values())
					{
						SubDevice storedSubDevice = storedSubDevices.get(subDevice.getName());
						if (storedSubDevice == null)
						{
							// Without a policy, every sub-device must be registered
							if (policy == null)
							{
								result = false;
								break;
							}
						}
						else if (!subDevice.getKey().equals(storedSubDevice.getKey()))
						{
							result = false;
							break;
						}
						else
						{
							verified++;
						}
					}
					
					// At least one sub-device key must have been verified
					if (verified == 0)
					{
						result = false;
					}
				}
				
				// If authentication succeeded
				if (result)
				{
					sessionID = SessionID.generate(source + parser.getDeviceID());
					device.setLastAuth(System.currentTimeMillis(), source, sessionID);
				}
			}
		}
		catch (Exception e)
		{
			logger.warn("PositiveID: Error authenticating device.", e);
			result = false;
		}
		
		// Send result back to user
		if (result)
		{
			writer.dataElement("Result", "PASS");
			writer.dataElement("SessionID", sessionID);
			logger.info(String.format("PositiveID: Authentication successful for device %s.",  parser.getDeviceID()));
		}
		else
		{
			error(writer, null);
			logger.info(String.format("PositiveID: Authentication failed for device %s.", parser.getDeviceID()));
		}
	}
}
