package com.dorvarix;

import com.sun.net.httpserver.HttpServer;
import java.net.InetSocketAddress;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

/** Until stubs/server answers the tracker paths: records each tracker request on 127.0.0.1. */
final class TrackerRecorder {
    final List<String> requests = new CopyOnWriteArrayList<>();
    private final HttpServer server;

    TrackerRecorder() throws Exception {
        server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
        server.createContext("/", ex -> {
            requests.add(ex.getRequestURI().toString());
            byte[] body = ex.getRequestURI().getPath().endsWith("/analytics/status")
                    ? ("<apiResponse success=\"true\"><data><analytics><id>1</id><statId>2</statId>"
                    + "<isAlive>true</isAlive><nextStatusCheckingDate>2099-01-01 00:00:00"
                    + "</nextStatusCheckingDate></analytics></data><code>0</code><label>OK</label></apiResponse>")
                    .getBytes("UTF-8") : new byte[0];
            ex.sendResponseHeaders(200, body.length == 0 ? -1 : body.length);
            ex.getResponseBody().write(body);
            ex.close();
        });
        server.start();
    }

    String url() {
        return "http://127.0.0.1:" + server.getAddress().getPort() + "/tracker";
    }

    /** Waits up to 10 s for a request whose path contains {@code part}; returns it or null. */
    String await(String part) throws InterruptedException {
        for (int i = 0; i < 100; i++) {
            for (String r : requests) {
                if (r.contains(part)) {
                    return r;
                }
            }
            Thread.sleep(100);
        }
        return null;
    }

    void stop() {
        server.stop(0);
    }
}
