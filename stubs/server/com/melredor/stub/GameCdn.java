// Stand-in for the game's CDN, https://game-cdn.example (the game page's host; no port in its URLs, so it is
// served on port 443): the files below /game/assets/ that AssetsUtil downloads into its cache (…?v=<version>).
// A test puts a file's bytes at a path; the CDN answers them to requests for host game-cdn.example, else 404.
// A file put as stalling sends its first half, then nothing more for longer than AssetsUtil's read timeout.
package com.melredor.stub;

import static com.melredor.stub.SdkServer.send;

import com.sun.net.httpserver.HttpExchange;

import java.io.OutputStream;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;

public final class GameCdn {
    public static final String HOST = "game-cdn.example";

    private final Map<String, byte[]> files = new ConcurrentHashMap<>();
    private final Set<String> stalling = ConcurrentHashMap.newKeySet();

    GameCdn(SdkServer server) {
        server.handle("/game/assets/", this::file);
    }

    /** Serves content at path (e.g. "/game/assets/ui/logo.png") from now on, in place of what was there. */
    public void put(String path, byte[] content) {
        files.put(path, content);
    }

    /** As put, but the download stops halfway and stalls, as on a network that drops in the middle. */
    public void putStalling(String path, byte[] content) {
        put(path, content);
        stalling.add(path);
    }

    private void file(HttpExchange ex) throws Exception {
        byte[] b = files.get(ex.getRequestURI().getPath());
        if (b == null || !HOST.equals(ex.getRequestHeaders().getFirst("Host"))) {
            send(ex, 404, "text/plain; charset=utf-8", "stub CDN: no file " + ex.getRequestURI());
            return;
        }
        ex.getResponseHeaders().set("Content-Type", "application/octet-stream");
        ex.sendResponseHeaders(200, b.length);
        try (OutputStream out = ex.getResponseBody()) {
            if (stalling.contains(ex.getRequestURI().getPath())) {
                out.write(b, 0, b.length / 2);
                out.flush();
                Thread.sleep(6000);
                return;
            }
            out.write(b);
        }
    }
}
