// Stand-in for the editor's update server, which can't be had here (not the real server).
// Serves the package zip it is given on GET /editorUpdater, as MainFrame.downloadFile() reads it:
// 200 with Content-Disposition: attachment; filename="<zip name>", or 404 when the zip is not there.
// Run: java stubs/UpdateServer.java <port> <package zip>   (port 0 takes a free one; the port is printed)
import java.io.IOException;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.nio.file.Files;
import java.nio.file.Path;

import com.sun.net.httpserver.HttpServer;

public class UpdateServer {

	public static void main(String[] args) throws IOException {
		Path zip = Path.of(args[1]);
		HttpServer server = HttpServer.create(new InetSocketAddress("127.0.0.1", Integer.parseInt(args[0])), 0);
		server.createContext("/editorUpdater", exchange -> {
			if (Files.isRegularFile(zip)) {
				byte[] body = Files.readAllBytes(zip);
				exchange.getResponseHeaders().add("Content-Type", "application/zip");
				exchange.getResponseHeaders().add("Content-Disposition",
						"attachment; filename=\"" + zip.getFileName() + "\"");
				exchange.sendResponseHeaders(200, body.length);
				try (OutputStream out = exchange.getResponseBody()) {
					out.write(body);
				}
			} else {
				exchange.sendResponseHeaders(404, -1);
			}
			exchange.close();
		});
		server.start();
		System.out.println("Update server stand-in on port " + server.getAddress().getPort());
	}
}
