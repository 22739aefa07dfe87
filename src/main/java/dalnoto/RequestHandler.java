package dalnoto;

import nanohttp.NanoHttpServer.HttpRequest;
import nanohttp.NanoHttpServer.HttpResponse;

/**
 * Serves a part of an HttpServer's requests. The server asks each handler in the order they were
 * added and lets the first that can handle a request answer it.
 */
public interface RequestHandler {
    /**
     * Whether handle() serves this request. Called on the server's connection thread.
     */
    boolean canHandle(HttpRequest request);

    HttpResponse handle(HttpRequest request);

    /**
     * The server is released: free what the handler holds.
     */
    void close();
}
