/*
 * Stand-in for the weather site's mobile page, which no machine here reaches. Serves on localhost,
 * at the given port, a page with the given temperature and weather text in the form MyService
 * parses. Run: java stubs/WeatherServer.java 8080 11 "小雨 8 ~ 13°C"
 */
package stubs;

import com.sun.net.httpserver.HttpServer;

import java.io.OutputStream;
import java.net.InetSocketAddress;

public class WeatherServer {

    public static void main(String[] args) throws Exception {
        start(Integer.parseInt(args[0]), args[1], args[2]);
    }

    public static HttpServer start(int port, String temp, String weather) throws Exception {
        final byte[] page = ("<dd class=\"now\">" + temp + "<i>\u00b0</i></dd>\n<dd class=\"txt\">" + weather + "</dd>\n")
                .getBytes("UTF-8");
        HttpServer server = HttpServer.create(new InetSocketAddress("localhost", port), 0);
        server.createContext("/", exchange -> {
            exchange.sendResponseHeaders(200, page.length);
            try (OutputStream body = exchange.getResponseBody()) {
                body.write(page);
            }
        });
        server.start();
        return server;
    }
}
