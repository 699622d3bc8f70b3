// Stand-in for the platform server: one process, all state in memory, serving the REST calls of the
// client-library stand-in, the versions document, presigned uploads/downloads and an S3 folder.
// Start: java -jar stubs/target/stubs-1.0.0-server.jar --port 8080 --accessToken TOKEN --email user@example.com
//            [--versions versions.json] [--s3 FOLDER]
package com.taltara.stub.server;

import com.sun.net.httpserver.HttpServer;

import java.io.IOException;
import java.net.InetSocketAddress;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.Executors;

public class StubServer {

    private final HttpServer http;
    private final Store store;

    public StubServer(int port, List<String> accessTokens, String email, Path versions, Path s3Folder) throws IOException {
        http = HttpServer.create(new InetSocketAddress("127.0.0.1", port), 0);
        store = new Store(email, accessTokens, versions, s3Folder);
        store.baseUrl = "http://127.0.0.1:" + http.getAddress().getPort();
        Router router = new Router(store);
        new AuthApi().register(router, store);
        new JobApi().register(router, store);
        new ProjectApi().register(router, store);
        new MdApi().register(router, store);
        new DwhApi().register(router, store);
        new MetadataApi().register(router, store);
        http.createContext("/", router);
        http.setExecutor(Executors.newCachedThreadPool());
        http.start();
    }

    public Store getStore() {
        return store;
    }

    public String getBaseUrl() {
        return store.baseUrl;
    }

    public void stop() {
        http.stop(0);
    }

    public static void main(String[] args) throws IOException {
        int port = 8080;
        List<String> tokens = new ArrayList<>();
        String email = "user@example.com";
        Path versions = null;
        Path s3 = null;
        for (int i = 0; i + 1 < args.length; i += 2) {
            switch (args[i]) {
                case "--port": port = Integer.parseInt(args[i + 1]); break;
                case "--accessToken": tokens.add(args[i + 1]); break;
                case "--email": email = args[i + 1]; break;
                case "--versions": versions = Paths.get(args[i + 1]); break;
                case "--s3": s3 = Paths.get(args[i + 1]); break;
                default: throw new IllegalArgumentException("Unknown option " + args[i]);
            }
        }
        StubServer server = new StubServer(port, tokens, email, versions, s3);
        System.out.println("Stand-in server listening on " + server.getBaseUrl());
    }
}
