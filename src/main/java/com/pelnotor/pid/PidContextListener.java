package com.pelnotor.pid;

import javax.servlet.ServletContextEvent;
import javax.servlet.ServletContextListener;

import org.apache.log4j.Logger;

/**
 * Starts PositiveID in a servlet container: sets whether the service is enabled from the context
 * parameter "enabled" and opens the database; closes the database when the container stops.
 *
 */
public class PidContextListener implements ServletContextListener {
	
	private static final Logger logger = Logger.getLogger(PidContextListener.class);
	
	public void contextInitialized(ServletContextEvent event) {
		PidConfiguration configuration = PidConfiguration.getInstance();
		configuration.setEnabled(Boolean.parseBoolean(event.getServletContext().getInitParameter("enabled")));
		if (!configuration.createPidDatabaseImpl().open())
			logger.error("PositiveID: Opening the database failed.");
	}
	
	public void contextDestroyed(ServletContextEvent event) {
		PidConfiguration.getInstance().createPidDatabaseImpl().close();
	}
}
