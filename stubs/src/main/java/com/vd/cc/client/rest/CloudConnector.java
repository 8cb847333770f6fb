/*
 * Stand-in for the outside REST client of the Cloud-Connector, which cannot be had here. Each call
 * is one HTTP POST below the base URI, its arguments and answer in Java serialization, with HTTP
 * Basic authentication read from the credentials at each request.
 */
package com.vd.cc.client.rest;

import com.vd.cc.api.CloudConnectorI;
import com.vd.communication.data.LoadResultList;
import com.vd.communication.data.Messages;
import com.vd.communication.data.ProjectList;
import com.vd.communication.data.TransformationRequest;
import com.vd.communication.data.TransformationResult;
import com.vd.communication.exception.CloudConnectorException;
import com.vd.communication.exception.TargetNotCachedException;

import java.io.ByteArrayInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.ObjectInputStream;
import java.io.ObjectOutputStream;
import java.net.HttpURLConnection;
import java.net.URI;
import java.nio.charset.StandardCharsets;
import java.security.Principal;
import java.util.Base64;

import org.apache.http.auth.Credentials;

public class CloudConnector implements CloudConnectorI {

	private final URI base;
	private final Credentials credentials;
	private volatile int connectTimeout;
	private volatile int readTimeout;
	private volatile boolean closed = false;

	public CloudConnector(final URI base, final int connectTimeout, final int readTimeout, final Credentials credentials) {
		this.base = base;
		this.connectTimeout = connectTimeout;
		this.readTimeout = readTimeout;
		this.credentials = credentials;
	}

	public void setConnectionTimeout(final int connectTimeout) {
		this.connectTimeout = connectTimeout;
	}

	public void setReadTimeout(final int readTimeout) {
		this.readTimeout = readTimeout;
	}

	/**
	 * Sends one call: 401 gives a SecurityException, 404 a TargetNotCachedException, any other
	 * error answer a CloudConnectorException with the server's text.
	 */
	@SuppressWarnings("unchecked")
	private <T> T call(final String operation, final Object... arguments) throws CloudConnectorException, IOException {
		if (this.closed) {
			throw new IOException("The connector is closed");
		}
		final HttpURLConnection connection = (HttpURLConnection) this.base.resolve(operation).toURL().openConnection();
		connection.setConnectTimeout(this.connectTimeout);
		connection.setReadTimeout(this.readTimeout);
		connection.setDoOutput(true);
		final Principal user = this.credentials.getUserPrincipal();
		if (user != null) {
			final String login = user.getName() + ":" + this.credentials.getPassword();
			connection.setRequestProperty("Authorization", "Basic " + Base64.getEncoder().encodeToString(login.getBytes(StandardCharsets.UTF_8)));
		}
		try (ObjectOutputStream out = new ObjectOutputStream(connection.getOutputStream())) {
			out.writeObject(arguments);
		}
		final int status = connection.getResponseCode();
		if (status == HttpURLConnection.HTTP_UNAUTHORIZED) {
			throw new SecurityException("The Cloud-Connector refused the credentials");
		}
		if (status != HttpURLConnection.HTTP_OK) {
			final String text = new String(connection.getErrorStream().readAllBytes(), StandardCharsets.UTF_8);
			throw status == HttpURLConnection.HTTP_NOT_FOUND ? new TargetNotCachedException(text) : new CloudConnectorException(text);
		}
		try (ObjectInputStream in = new ObjectInputStream(connection.getInputStream())) {
			return (T) in.readObject();
		}
		catch (final ClassNotFoundException e) {
			throw new IOException(e);
		}
	}

	@Override
	public void close() {
		this.closed = true;
	}

	@Override
	public void reset() throws CloudConnectorException, IOException {
		call("reset");
	}

	@Override
	public ProjectList getProjects() throws CloudConnectorException, IOException {
		return call("projects");
	}

	@Override
	public void startTransaction(final Long projectId) throws CloudConnectorException, IOException {
		call("transaction", projectId);
	}

	@Override
	public LoadResultList load(final Long projectId, final Long generatorId, final InputStream model) throws CloudConnectorException, IOException {
		return call("load", projectId, generatorId, model.readAllBytes());
	}

	@Override
	public TransformationResult transform(final Long projectId, final Long generatorId, final URI target, final TransformationRequest request, final InputStream oldContent) throws CloudConnectorException, IOException {
		return call("transform", projectId, generatorId, target, request, oldContent == null ? null : oldContent.readAllBytes());
	}

	@Override
	public InputStream getTargetContent(final Long projectId, final Long generatorId, final URI target) throws CloudConnectorException, IOException {
		return new ByteArrayInputStream(this.<byte[]>call("content", projectId, generatorId, target));
	}

	@Override
	public Messages getErrors(final Long projectId) throws CloudConnectorException, IOException {
		return call("errors", projectId);
	}

	@Override
	public Messages getWarnings(final Long projectId) throws CloudConnectorException, IOException {
		return call("warnings", projectId);
	}

	@Override
	public Messages getInfos(final Long projectId) throws CloudConnectorException, IOException {
		return call("infos", projectId);
	}

	@Override
	public Messages getErrors(final Long projectId, final Long generatorId) throws CloudConnectorException, IOException {
		return call("errors", projectId, generatorId);
	}

	@Override
	public Messages getWarnings(final Long projectId, final Long generatorId) throws CloudConnectorException, IOException {
		return call("warnings", projectId, generatorId);
	}

	@Override
	public Messages getInfos(final Long projectId, final Long generatorId) throws CloudConnectorException, IOException {
		return call("infos", projectId, generatorId);
	}

	@Override
	public Messages getErrors(final Long projectId, final Long generatorId, final URI target) throws CloudConnectorException, IOException {
		return call("errors", projectId, generatorId, target);
	}

	@Override
	public Messages getWarnings(final Long projectId, final Long generatorId, final URI target) throws CloudConnectorException, IOException {
		return call("warnings", projectId, generatorId, target);
	}

	@Override
	public Messages getInfos(final Long projectId, final Long generatorId, final URI target) throws CloudConnectorException, IOException {
		return call("infos", projectId, generatorId, target);
	}

}
