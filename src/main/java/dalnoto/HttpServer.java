package dalnoto;

import http.HttpResponses;
import http.HttpResponses.HttpResponse2;

import nanohttp.NanoHttpServer;

import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

/**
 * The HTTP server a peer downloads from: requests go to the added RequestHandlers, first match
 * wins; a request nobody handles gets 404.
 */
public class HttpServer extends NanoHttpServer {
    private final List<RequestHandler> handlers = new CopyOnWriteArrayList<>();
    private volatile boolean released;

    public HttpServer(String hostname, int port) {
        super(hostname, port);
    }

    public void addRequestHandler(RequestHandler handler) {
        if (handler != null && !handlers.contains(handler)) {
            handlers.add(handler);
        }
    }

    @Override
    protected HttpResponse onRequest(HttpRequest request) {
        if (!released) {
            for (RequestHandler handler : handlers) {
                if (handler.canHandle(request)) {
                    return handler.handle(request);
                }
            }
        }
        return HttpResponses.newResponse(HttpResponse2.HttpStatus.NOT_FOUND, MIME_PLAINTEXT,
                "no handler for " + request.getUri());
    }

    /**
     * Stops listening, drops open connections and closes every handler. Safe to call again.
     */
    public void release() {
        released = true;
        stop();
        for (RequestHandler handler : handlers) {
            handler.close();
        }
        handlers.clear();
    }
}
