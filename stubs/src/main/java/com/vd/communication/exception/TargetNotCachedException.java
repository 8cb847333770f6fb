/*
 * Stand-in for the outside communication library's TargetNotCachedException: a target the Cloud-Connector does not hold.
 */
package com.vd.communication.exception;

public class TargetNotCachedException extends CloudConnectorException {

	public TargetNotCachedException(final String message) {
		super(message);
	}

}
