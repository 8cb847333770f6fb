/*
 * Stand-in for the outside communication library's CloudConnectorException: an error the Cloud-Connector answers.
 */
package com.vd.communication.exception;

public class CloudConnectorException extends Exception {

	public CloudConnectorException(final String message) {
		super(message);
	}

}
