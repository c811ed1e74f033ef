package com.pelnotor.pid;

/**
 * A factory method class used by the PositiveID configuration object to
 * generate new {@link DevicePolicyImpl} implementations.
 *
 */
public interface DevicePolicyImplFactory {
	/**
	 * Creates a {@link DevicePolicyImpl} instance
	 * @return a {@link DevicePolicyImpl} instance.
	 */
	public DevicePolicyImpl createPolicyImpl();
}
