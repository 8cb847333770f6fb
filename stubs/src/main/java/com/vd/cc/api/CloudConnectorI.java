/*
 * Stand-in for the outside Cloud-Connector API's client interface, which cannot be had here: the
 * calls the plug-in's client implements.
 */
package com.vd.cc.api;

import com.vd.communication.data.LoadResultList;
import com.vd.communication.data.Messages;
import com.vd.communication.data.ProjectList;
import com.vd.communication.data.TransformationRequest;
import com.vd.communication.data.TransformationResult;
import com.vd.communication.exception.CloudConnectorException;
import com.vd.communication.exception.TargetNotCachedException;

import java.io.Closeable;
import java.io.IOException;
import java.io.InputStream;
import java.net.URI;

public interface CloudConnectorI extends Closeable {

	void reset() throws CloudConnectorException, SecurityException, IOException;

	ProjectList getProjects() throws CloudConnectorException, SecurityException, IOException;

	void startTransaction(Long projectId) throws CloudConnectorException, SecurityException, IOException;

	LoadResultList load(Long projectId, Long generatorId, InputStream model) throws CloudConnectorException, SecurityException, IOException;

	TransformationResult transform(Long projectId, Long generatorId, URI target, TransformationRequest request, InputStream oldContent) throws CloudConnectorException, TargetNotCachedException, SecurityException, IOException;

	InputStream getTargetContent(Long projectId, Long generatorId, URI target) throws CloudConnectorException, SecurityException, IOException;

	Messages getErrors(Long projectId) throws CloudConnectorException, SecurityException, IOException;

	Messages getWarnings(Long projectId) throws CloudConnectorException, SecurityException, IOException;

	Messages getInfos(Long projectId) throws CloudConnectorException, SecurityException, IOException;

	Messages getErrors(Long projectId, Long generatorId) throws CloudConnectorException, SecurityException, IOException;

	Messages getWarnings(Long projectId, Long generatorId) throws CloudConnectorException, SecurityException, IOException;

	Messages getInfos(Long projectId, Long generatorId) throws CloudConnectorException, SecurityException, IOException;

	Messages getErrors(Long projectId, Long generatorId, URI target) throws CloudConnectorException, SecurityException, IOException;

	Messages getWarnings(Long projectId, Long generatorId, URI target) throws CloudConnectorException, SecurityException, IOException;

	Messages getInfos(Long projectId, Long generatorId, URI target) throws CloudConnectorException, SecurityException, IOException;

}
