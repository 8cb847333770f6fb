/*
 * Example caller, in the part that another plug-in plays: creates the plug-in's client, lists the
 * projects, loads the model file named last on the command line into the first project with generator
 * 1, transforms and fetches each target, prints the messages and closes the client.
 */
package com.vd.cc.standin;

import com.vd.cc.api.CloudConnectorI;
import com.vd.communication.data.ProjectList;
import com.vd.communication.data.TransformationRequest;
import com.vd.communication.data.TransformationResult;

import java.io.FileInputStream;
import java.io.InputStream;
import java.net.URI;
import java.nio.charset.StandardCharsets;

import org.eclipse.core.runtime.Platform;
import org.eclipse.equinox.app.IApplication;
import org.eclipse.equinox.app.IApplicationContext;

public class Example implements IApplication {

	@Override
	public Object start(final IApplicationContext context) throws Exception {
		final String[] args = (String[]) context.getArguments().get(IApplicationContext.APPLICATION_ARGS);
		final CloudConnectorI client = (CloudConnectorI) Platform.getBundle("com.vd.cc-eclipse-client-rest").loadClass("com.vd.cc.eclipse.client.rest.CloudConnectorRestClient").getConstructor().newInstance();
		try {
			final ProjectList projects = client.getProjects();
			System.out.println("Projects: " + projects);
			final Long project = projects.firstKey();
			final Long generator = Long.valueOf(1);
			client.startTransaction(project);
			try (InputStream model = new FileInputStream(args[args.length - 1])) {
				for (final URI target : client.load(project, generator, model)) {
					final TransformationResult result = client.transform(project, generator, target, new TransformationRequest(), null);
					try (InputStream content = client.getTargetContent(project, generator, target)) {
						System.out.println(target + ": " + new String(result.getContent(), StandardCharsets.UTF_8) + ", fetched: " + new String(content.readAllBytes(), StandardCharsets.UTF_8));
					}
				}
			}
			System.out.println("Errors: " + client.getErrors(project));
			System.out.println("Warnings: " + client.getWarnings(project));
			System.out.println("Infos: " + client.getInfos(project));
		}
		finally {
			client.close();
		}
		return IApplication.EXIT_OK;
	}

	@Override
	public void stop() {
	}

}
