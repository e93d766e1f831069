// Stand-in for the forms REST service that publishes the converted forms; it is not that service.
// Each POST to /forms keeps its JSON body as <folder>/<_id>.json and answers 201; a body with no "_id" gets 400.
// Start: java stubs/FormService.java [port] [folder]   (defaults: 8080, forms-service)

import com.sun.net.httpserver.HttpServer;

import java.io.File;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

public class FormService {
    private static final Pattern ID = Pattern.compile("\"_id\"\\s*:\\s*\"([^\"]*)\"");

    public static void main(String[] args) throws Exception {
        int port = args.length > 0 ? Integer.parseInt(args[0]) : 8080;
        File folder = new File(args.length > 1 ? args[1] : "forms-service");
        folder.mkdirs();
        HttpServer server = HttpServer.create(new InetSocketAddress("127.0.0.1", port), 0);
        server.createContext("/forms", exchange -> {
            int status = 405;
            if ("POST".equals(exchange.getRequestMethod())) {
                byte[] body = exchange.getRequestBody().readAllBytes();
                Matcher id = ID.matcher(new String(body, StandardCharsets.UTF_8));
                status = 400;
                if (id.find()) {
                    Files.write(new File(folder, id.group(1) + ".json").toPath(), body);
                    System.out.println("Form published: " + id.group(1));
                    status = 201;
                }
            }
            exchange.sendResponseHeaders(status, -1);
            exchange.close();
        });
        server.start();
        System.out.println("Forms service stand-in on http://127.0.0.1:" + port + "/forms keeping forms in " + folder);
    }
}
