/*
 * Stand-in for the outside communication library's TransformationResult: a target and its generated content.
 */
package com.vd.communication.data;

import java.io.Serializable;
import java.net.URI;

public class TransformationResult implements Serializable {

	private final URI target;
	private final byte[] content;

	public TransformationResult(final URI target, final byte[] content) {
		this.target = target;
		this.content = content;
	}

	public URI getTarget() {
		return this.target;
	}

	public byte[] getContent() {
		return this.content;
	}

}
