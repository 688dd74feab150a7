// stand-in for the Pulse server, which cannot be had: serves the files of a document root over HTTP on a
// loopback port; the server's actions are the files under pulse/action/ (run: java PulseServerStandIn.java PORT DOCROOT)
package com.privavik.pulse2.standin;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.File;
import java.io.IOException;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.nio.file.Files;
import java.time.Instant;
import java.time.ZoneOffset;
import java.time.format.DateTimeFormatter;
import java.util.concurrent.Executors;

public class PulseServerStandIn {

	private final HttpServer server;

	public PulseServerStandIn(int port, File documentRoot) throws IOException {
		server = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), port), 0);
		server.createContext("/", exchange -> serve(exchange, new File(documentRoot, exchange.getRequestURI().getPath())));
		server.setExecutor(Executors.newCachedThreadPool());
		server.start();
	}

	private static void serve(HttpExchange exchange, File file) throws IOException {
		byte[] content = file.isFile() ? Files.readAllBytes(file.toPath()) : new byte[0];
		if (file.isFile())
			exchange.getResponseHeaders().set("Last-Modified", DateTimeFormatter.RFC_1123_DATE_TIME.format(
					Instant.ofEpochMilli(file.lastModified()).atZone(ZoneOffset.UTC)));
		exchange.sendResponseHeaders(file.isFile() ? 200 : 404, content.length == 0 ? -1 : content.length);
		try (OutputStream out = exchange.getResponseBody()) {
			out.write(content);
		}
	}

	public int getPort() {
		return server.getAddress().getPort();
	}

	public void stop() {
		server.stop(0);
	}

	public static void main(String[] args) throws IOException {
		PulseServerStandIn standIn = new PulseServerStandIn(Integer.parseInt(args[0]), new File(args[1]));
		System.out.println("Pulse server stand-in on http://127.0.0.1:" + standIn.getPort() + "/ serving " + args[1]);
	}
}
