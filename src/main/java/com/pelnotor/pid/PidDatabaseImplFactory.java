/*
 * Produces a PidDatabaseImpl, which may be any subclass.
 */
package com.pelnotor.pid;

public interface PidDatabaseImplFactory
{
	public PidDatabaseImpl createPidDatabaseImpl();
}
