/*
 * Stand-in for the effect store server, for local runs and tests only: it is not the real server.
 * It serves, on a loopback port, the list of the effect folders it holds as
 * {"pip":[{"name","source","thumb","width","height"}]} at /pip.json, each folder zipped at
 * /<name>.zip (entries <name>/<file>) and its thumbnail at /<name>/thumb.png. The list's URLs
 * point back at this server. Start: java stubs/store/StoreServer.java [port] [effects folder]
 */
package store;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.awt.image.BufferedImage;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.IOException;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.Arrays;
import java.util.zip.ZipEntry;
import java.util.zip.ZipOutputStream;

import javax.imageio.ImageIO;

public class StoreServer {

    public static void main(String[] args) throws IOException {
        int port = args.length > 0 ? Integer.parseInt(args[0]) : 8089;
        File effects = new File(args.length > 1 ? args[1] : "stubs/store/effects");
        HttpServer server = start(port, effects);
        System.out.println("Store stand-in: http://127.0.0.1:" + server.getAddress().getPort() + "/pip.json");
    }

    /** Port 0 takes a free port; the server's address tells which. */
    public static HttpServer start(int port, File effects) throws IOException {
        HttpServer server = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), port), 0);
        server.createContext("/", exchange -> {
            try {
                answer(exchange, effects);
            } finally {
                exchange.close();
            }
        });
        server.start();
        return server;
    }

    static void answer(HttpExchange exchange, File effects) throws IOException {
        String path = exchange.getRequestURI().getPath();
        String base = "http://" + exchange.getRequestHeaders().getFirst("Host") + "/";
        if (path.equals("/pip.json")) {
            send(exchange, 200, list(effects, base).getBytes(StandardCharsets.UTF_8));
        } else if (path.endsWith(".zip") && new File(effects, path.substring(1, path.length() - 4)).isDirectory()) {
            send(exchange, 200, zip(new File(effects, path.substring(1, path.length() - 4))));
        } else if (path.endsWith("/thumb.png") && new File(effects, path.substring(1)).isFile()) {
            send(exchange, 200, Files.readAllBytes(new File(effects, path.substring(1)).toPath()));
        } else {
            send(exchange, 404, "not found".getBytes(StandardCharsets.UTF_8));
        }
    }

    static String list(File effects, String base) throws IOException {
        File[] folders = effects.listFiles(File::isDirectory);
        Arrays.sort(folders);
        StringBuilder json = new StringBuilder("{\"pip\":[");
        for (File folder : folders) {
            String name = folder.getName();
            BufferedImage thumb = ImageIO.read(new File(folder, "thumb.png"));
            if (json.charAt(json.length() - 1) == '}')
                json.append(',');
            json.append("{\"name\":\"").append(name)
                    .append("\",\"source\":\"").append(base).append(name).append(".zip")
                    .append("\",\"thumb\":\"").append(base).append(name).append("/thumb.png")
                    .append("\",\"width\":").append(thumb.getWidth())
                    .append(",\"height\":").append(thumb.getHeight()).append('}');
        }
        return json.append("]}").toString();
    }

    public static byte[] zip(File folder) throws IOException {
        ByteArrayOutputStream bytes = new ByteArrayOutputStream();
        try (ZipOutputStream zip = new ZipOutputStream(bytes)) {
            File[] files = folder.listFiles(File::isFile);
            Arrays.sort(files);
            for (File file : files) {
                zip.putNextEntry(new ZipEntry(folder.getName() + "/" + file.getName()));
                zip.write(Files.readAllBytes(file.toPath()));
                zip.closeEntry();
            }
        }
        return bytes.toByteArray();
    }

    /** Every answer carries its Content-Length, so the app can show a download's progress. */
    static void send(HttpExchange exchange, int status, byte[] body) throws IOException {
        exchange.sendResponseHeaders(status, body.length);
        try (OutputStream out = exchange.getResponseBody()) {
            out.write(body);
        }
    }
}
