/*
 * Stand-in for the app's own photo service, which cannot be had here. It really stores what it
 * is sent: each uploaded photo (its bytes, in memory and as a file, with its query) and each
 * email request made for a stored photo.
 *
 *   POST /PhotoService/UploadPhoto?license=..&caption=..&email=..&album=..&imei=..&kiosk=..
 *        raw image bytes in the body; answers "fbId:<id>,photoId:<id>"
 *   GET  /PhotoService/SendEmail?license=..&email=..&fbId=..&photoId=..
 *        answers "OK"; an unknown photo id is answered 404
 *   POST /PhotoService/snap/Upload?license=..&caption=..&userId=..
 *        raw image bytes in the body; answers the new asset id
 * An upload without a licence is refused (403).
 *
 * Run on its own: java -cp target/classes photoservice.PhotoServiceStub [port] [folder]
 */
package photoservice;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpHandler;
import com.sun.net.httpserver.HttpServer;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.io.UnsupportedEncodingException;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

public class PhotoServiceStub {
    public static final int DEFAULT_PORT = 8089;

    /** One stored upload. */
    public static class Photo {
        public final String id;
        public final String facebookId;
        public final Map<String, String> query;
        public final byte[] bytes;
        public final boolean snap;

        Photo(String id, String facebookId, Map<String, String> query, byte[] bytes, boolean snap) {
            this.id = id;
            this.facebookId = facebookId;
            this.query = query;
            this.bytes = bytes;
            this.snap = snap;
        }
    }

    private final HttpServer mServer;
    private final File mFolder;
    private final Map<String, Photo> mPhotos = new LinkedHashMap<String, Photo>();
    private final List<Map<String, String>> mEmails = new ArrayList<Map<String, String>>();
    private int mNextId = 1;

    public PhotoServiceStub(int port, File folder) throws IOException {
        mFolder = folder;
        mFolder.mkdirs();
        mServer = HttpServer.create(new InetSocketAddress("localhost", port), 0);
        mServer.createContext("/PhotoService/", new HttpHandler() {
            @Override
            public void handle(HttpExchange exchange) throws IOException {
                respond(exchange);
            }
        });
    }

    public void start() {
        mServer.start();
    }

    public void stop() {
        mServer.stop(0);
    }

    public synchronized List<Photo> getPhotos() {
        return new ArrayList<Photo>(mPhotos.values());
    }

    public synchronized List<Map<String, String>> getEmails() {
        return new ArrayList<Map<String, String>>(mEmails);
    }

    private void respond(HttpExchange exchange) throws IOException {
        String path = exchange.getRequestURI().getPath();
        Map<String, String> query = parseQuery(exchange.getRequestURI().getRawQuery());
        byte[] body = readAll(exchange.getRequestBody());
        int status;
        String answer;
        synchronized (this) {
            if (path.equals("/PhotoService/UploadPhoto") || path.equals("/PhotoService/snap/Upload")) {
                String license = query.get("license");
                if (license == null || license.isEmpty() || body.length == 0) {
                    status = 403;
                    answer = "No licence or no photo";
                } else {
                    boolean snap = path.endsWith("/Upload");
                    Photo photo = store(query, body, snap);
                    status = 200;
                    answer = snap ? photo.id : "fbId:" + photo.facebookId + ",photoId:" + photo.id;
                }
            } else if (path.equals("/PhotoService/SendEmail")) {
                if (mPhotos.containsKey(query.get("photoId"))) {
                    mEmails.add(query);
                    status = 200;
                    answer = "OK";
                } else {
                    status = 404;
                    answer = "Unknown photo";
                }
            } else {
                status = 404;
                answer = "Unknown call";
            }
        }
        byte[] bytes = answer.getBytes("UTF-8");
        exchange.sendResponseHeaders(status, bytes.length);
        OutputStream out = exchange.getResponseBody();
        out.write(bytes);
        out.close();
    }

    private Photo store(Map<String, String> query, byte[] body, boolean snap) throws IOException {
        String id = String.valueOf(mNextId++);
        Photo photo = new Photo(id, "fb" + id, query, body, snap);
        FileOutputStream file = new FileOutputStream(new File(mFolder, "photo-" + id + ".jpg"));
        try {
            file.write(body);
        } finally {
            file.close();
        }
        mPhotos.put(id, photo);
        return photo;
    }

    private static Map<String, String> parseQuery(String rawQuery) throws UnsupportedEncodingException {
        Map<String, String> query = new LinkedHashMap<String, String>();
        if (rawQuery == null) {
            return query;
        }
        for (String pair : rawQuery.split("&")) {
            int equals = pair.indexOf('=');
            String name = equals < 0 ? pair : pair.substring(0, equals);
            String value = equals < 0 ? "" : pair.substring(equals + 1);
            query.put(URLDecoder.decode(name, "UTF-8"), URLDecoder.decode(value, "UTF-8"));
        }
        return query;
    }

    private static byte[] readAll(InputStream in) throws IOException {
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        byte[] buffer = new byte[8192];
        int read;
        while ((read = in.read(buffer)) > 0) {
            out.write(buffer, 0, read);
        }
        return out.toByteArray();
    }

    public static void main(String[] args) throws IOException {
        int port = args.length > 0 ? Integer.parseInt(args[0]) : DEFAULT_PORT;
        File folder = new File(args.length > 1 ? args[1] : "photo-service");
        new PhotoServiceStub(port, folder).start();
        System.out.println("Photo service stand-in on http://localhost:" + port + "/PhotoService/, storing in "
                + folder.getAbsolutePath());
    }
}
