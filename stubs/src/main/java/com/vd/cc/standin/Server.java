/*
 * Stand-in for the Cloud-Connector server, which cannot be had here: in memory on a loopback port,
 * one user and the projects given at start. It answers the stand-in CloudConnector's calls.
 * Start: java -cp stubs/target/classes com.vd.cc.standin.Server PORT USER PASSWORD PROJECT...
 */
package com.vd.cc.standin;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpHandler;
import com.sun.net.httpserver.HttpServer;
import com.vd.communication.data.LoadResultList;
import com.vd.communication.data.Messages;
import com.vd.communication.data.ProjectList;
import com.vd.communication.data.TransformationResult;
import com.vd.communication.exception.CloudConnectorException;
import com.vd.communication.exception.TargetNotCachedException;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.ObjectInputStream;
import java.io.ObjectOutputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.URI;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Base64;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

public class Server implements HttpHandler {

	private static final String PATH = "/ccdelegate/1.0/jaxrs/";

	private record Message(String kind, Long project, Long generator, URI target, String text) {
	}

	private final String authorization;
	private final List<String> projects;
	private final Set<Long> transactions = new HashSet<Long>();
	/** Project id to generator id to the contents of its targets. */
	private final Map<Long, Map<Long, Map<URI, String>>> targets = new HashMap<Long, Map<Long, Map<URI, String>>>();
	private final List<Message> messages = new ArrayList<Message>();
	private final HttpServer http;

	public Server(final int port, final String user, final String password, final String... projects) throws IOException {
		this.authorization = "Basic " + Base64.getEncoder().encodeToString((user + ":" + password).getBytes(StandardCharsets.UTF_8));
		this.projects = Arrays.asList(projects);
		this.http = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), port), 0);
		this.http.createContext(PATH, this);
		this.http.start();
	}

	public static void main(final String[] args) throws IOException {
		new Server(Integer.parseInt(args[0]), args[1], args[2], Arrays.copyOfRange(args, 3, args.length));
	}

	public int getPort() {
		return this.http.getAddress().getPort();
	}

	public void stop() {
		this.http.stop(0);
	}

	@Override
	public synchronized void handle(final HttpExchange exchange) throws IOException {
		int status = 200;
		byte[] body;
		try {
			if (!this.authorization.equals(exchange.getRequestHeaders().getFirst("Authorization"))) {
				status = 401;
				body = new byte[0];
			}
			else {
				final Object[] arguments = (Object[]) new ObjectInputStream(exchange.getRequestBody()).readObject();
				final ByteArrayOutputStream bytes = new ByteArrayOutputStream();
				try (ObjectOutputStream out = new ObjectOutputStream(bytes)) {
					out.writeObject(answer(exchange.getRequestURI().getPath().substring(PATH.length()), arguments));
				}
				body = bytes.toByteArray();
			}
		}
		catch (final Exception e) {
			status = e instanceof TargetNotCachedException ? 404 : 500;
			body = String.valueOf(e.getMessage()).getBytes(StandardCharsets.UTF_8);
		}
		exchange.sendResponseHeaders(status, body.length);
		exchange.getResponseBody().write(body);
		exchange.close();
	}

	private Object answer(final String operation, final Object[] arguments) throws CloudConnectorException {
		if (operation.equals("projects")) {
			final ProjectList list = new ProjectList();
			for (int i = 0; i < this.projects.size(); i++) {
				list.put(Long.valueOf(i + 1), this.projects.get(i));
			}
			return list;
		}
		if (operation.equals("reset")) {
			this.transactions.clear();
			this.targets.clear();
			this.messages.clear();
			return null;
		}
		final Long project = (Long) arguments[0];
		if (project == null || project < 1 || project > this.projects.size()) {
			throw new CloudConnectorException("Unknown project " + project);
		}
		switch (operation) {
		case "transaction":
			this.transactions.add(project);
			this.targets.remove(project);
			return null;
		case "load":
			return load(project, (Long) arguments[1], new String((byte[]) arguments[2], StandardCharsets.UTF_8));
		case "transform":
			return new TransformationResult((URI) arguments[2], content(project, (Long) arguments[1], (URI) arguments[2]));
		case "content":
			return content(project, (Long) arguments[1], (URI) arguments[2]);
		default:
			final Messages result = new Messages();
			for (final Message message : this.messages) {
				if (message.kind().equals(operation) && message.project().equals(project)
						&& (arguments.length < 2 || arguments[1].equals(message.generator()))
						&& (arguments.length < 3 || arguments[2].equals(message.target()))) {
					result.add(message.text());
				}
			}
			return result;
		}
	}

	/**
	 * Keeps each line "path=content" as a target of the generator; a line without "=" is warned of.
	 */
	private LoadResultList load(final Long project, final Long generator, final String model) throws CloudConnectorException {
		if (!this.transactions.contains(project)) {
			throw new CloudConnectorException("No transaction is open for project " + project);
		}
		if (!this.targets.containsKey(project)) {
			this.targets.put(project, new HashMap<Long, Map<URI, String>>());
		}
		final Map<URI, String> loaded = new HashMap<URI, String>();
		this.targets.get(project).put(generator, loaded);
		final LoadResultList result = new LoadResultList();
		final String[] lines = model.split("\\R");
		for (int i = 0; i < lines.length; i++) {
			final int split = lines[i].indexOf('=');
			if (split < 0) {
				this.messages.add(new Message("warnings", project, generator, null, "Line " + (i + 1) + " holds no '='"));
			}
			else {
				final URI target = URI.create(lines[i].substring(0, split));
				loaded.put(target, lines[i].substring(split + 1));
				result.add(target);
			}
		}
		this.messages.add(new Message("infos", project, generator, null, "Loaded " + result.size() + " targets"));
		return result;
	}

	private byte[] content(final Long project, final Long generator, final URI target) throws TargetNotCachedException {
		final Map<Long, Map<URI, String>> generators = this.targets.get(project);
		final String content = generators == null || generators.get(generator) == null ? null : generators.get(generator).get(target);
		if (content == null) {
			final String text = "Target " + target + " is not cached";
			this.messages.add(new Message("errors", project, generator, target, text));
			throw new TargetNotCachedException(text);
		}
		return content.getBytes(StandardCharsets.UTF_8);
	}

}
