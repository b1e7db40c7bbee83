/*
 * Stand-in for the statistics server, which can't be had here: listens on 127.0.0.1 at the port of
 * stats_server_url (src/main/res/values/strings.xml), prints each report it receives as one line
 * and answers 200.
 */
package com.galtenor.kxqp.sdk;

import com.sun.net.httpserver.HttpServer;

import java.io.IOException;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;

public class StatsServer {

    public static void main(String[] args) throws IOException {
        HttpServer server = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), 18460), 0);
        server.createContext("/report", exchange -> {
            String report = new String(exchange.getRequestBody().readAllBytes(), StandardCharsets.UTF_8);
            System.out.println(report);
            exchange.sendResponseHeaders(200, -1);
            exchange.close();
        });
        server.start();
        System.out.println("statistics server listening on 127.0.0.1:18460");
    }
}
