/*
 * Serves fixed responses over HTTP on a loopback port the system picks, so a test can point the
 * code under test at url(path); serve calls can be chained, and close stops the server.
 */
package id.karaoke.dangdut.asuransi.kredit.internet.hosting.trading.orgentunggal2018;

import com.sun.net.httpserver.HttpServer;

import java.io.IOException;
import java.io.OutputStream;
import java.net.InetSocketAddress;

/**
 * A local HTTP server on 127.0.0.1 that tests serve streams' status pages, feeds and files from.
 */
final class LocalServer implements AutoCloseable
{
	private final HttpServer server;

	LocalServer() throws IOException
	{
		// Port 0 lets the system pick a free port, which url reads back.
		server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
		server.start();
	}

	// serves the body at the path with the given status and content type
	LocalServer serve(String path, final int status, final String type, final byte[] body)
	{
		server.createContext(path, exchange -> {
			exchange.getResponseHeaders().set("Content-Type", type);
			// A zero length, as for the empty 500 body, makes the library use chunked output.
			exchange.sendResponseHeaders(status, body.length);
			try (OutputStream out = exchange.getResponseBody()) {
				out.write(body);
			}
		});
		return this;
	}

	String url(String path)
	{
		return "http://127.0.0.1:" + server.getAddress().getPort() + path;
	}

	@Override
	public void close()
	{
		server.stop(0);
	}
}
