package com.pelnotor.pid;

/**
 * Default implementation of {@link PidDatabaseImplFactory}.
 *
 */
public class DefaultPidDatabaseImplFactory implements PidDatabaseImplFactory {
	public PidDatabaseImpl createPidDatabaseImpl() {
		// A new instance is returned on every call; nothing is shared or cached.
		return new PidDatabaseImpl();
	}
}
