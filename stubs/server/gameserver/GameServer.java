/*
 * Stand-in for the game's server (stubs/, not the real server, which can't be had here): a plain HTTP
 * server on this machine's loopback that serves the files of one folder, stubs/server/www: the
 * more-games list apps.json, its icons, and one picture per level in pictures/<key>.jpg.
 * Start it with: java stubs/server/gameserver/GameServer.java [port] [folder]
 */
package gameserver;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.IOException;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;

public class GameServer {
	private final HttpServer server;

	private GameServer(HttpServer server) {
		this.server = server;
	}

	/** Serves the files under root on the loopback address at port. */
	public static GameServer start(int port, Path root) throws IOException {
		final Path base = root.toAbsolutePath().normalize();
		HttpServer server = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), port), 0);
		server.createContext("/", exchange -> serve(exchange, base));
		server.start();
		return new GameServer(server);
	}

	private static void serve(HttpExchange exchange, Path base) throws IOException {
		Path file = base.resolve(exchange.getRequestURI().getPath().substring(1)).normalize();
		if (!"GET".equals(exchange.getRequestMethod()) || !file.startsWith(base) || !Files.isRegularFile(file)) {
			exchange.sendResponseHeaders(404, -1);
			exchange.close();
			return;
		}
		byte[] body = Files.readAllBytes(file);
		String name = file.getFileName().toString();
		exchange.getResponseHeaders().set("Content-Type", name.endsWith(".json") ? "application/json"
				: name.endsWith(".png") ? "image/png" : "image/jpeg");
		exchange.sendResponseHeaders(200, body.length);
		try (OutputStream os = exchange.getResponseBody()) {
			os.write(body);
		}
	}

	public void stop() {
		server.stop(0);
	}

	public static void main(String[] args) throws IOException {
		int port = args.length > 0 ? Integer.parseInt(args[0]) : 8765;
		Path root = Paths.get(args.length > 1 ? args[1] : "stubs/server/www");
		start(port, root);
		System.out.println("Serving " + root + " on http://127.0.0.1:" + port + "/");
	}
}
