/*
 * Stand-in for the web-album server UploadForm talks to (plain Java SE, com.sun.net.httpserver).
 * Not part of the MIDlet.
 *
 *   java albumserver.AlbumServer [port [folder [login [password]]]]
 *   defaults: 8080 ./albums user pass; it listens on 127.0.0.1.
 *
 * Every album is a subfolder of the storage folder (an "album" folder is made when there is none).
 * Requests are multipart/form-data POSTs whose text is Windows-1251; answers are UTF-8 text.
 *   POST /albums/ppmload.php?act=getrazd  login, pass
 *       -> one "name//id\n" line per album (id = folder name), or a line without "//" on a wrong
 *          login or password.
 *   POST /albums/ppmload.php  login, pass, load (album id), opis (description), file ("name|length|base64")
 *       -> the stored file's http:// URL (a non-empty description is kept next to it as name.txt),
 *          or a line without "//" on any error.
 *   GET  /albums/files/album/name  -> a stored file.
 */
package albumserver;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.net.InetSocketAddress;
import java.net.URLEncoder;
import java.nio.charset.Charset;
import java.nio.file.Files;
import java.util.Arrays;
import java.util.Base64;
import java.util.HashMap;
import java.util.Map;
import java.util.regex.Pattern;

public final class AlbumServer {

    private static final Charset CP1251 = Charset.forName("windows-1251");
    private static final Charset UTF8 = Charset.forName("UTF-8");
    private static final String TEXT = "text/plain; charset=utf-8";

    private final File folder;
    private final String login;
    private final String password;
    private final HttpServer server;

    /** Listens on 127.0.0.1:port (0 = any free port) once start() is called. */
    public AlbumServer(int port, File folder, String login, String password) throws IOException {
        this.folder = folder;
        this.login = login;
        this.password = password;
        server = HttpServer.create(new InetSocketAddress("127.0.0.1", port), 0);
        server.createContext("/albums/ppmload.php", this::handleForm);
        server.createContext("/albums/files/", this::handleFile);
    }

    public static void main(String[] args) throws IOException {
        int port = args.length > 0 ? Integer.parseInt(args[0]) : 8080;
        File folder = new File(args.length > 1 ? args[1] : "albums");
        AlbumServer server = new AlbumServer(port, folder,
                args.length > 2 ? args[2] : "user", args.length > 3 ? args[3] : "pass");
        server.start();
        System.out.println("Album server on 127.0.0.1:" + server.getPort() + ", albums in "
                + folder.getAbsolutePath());
    }

    public void start() {
        server.start();
    }

    public void stop() {
        server.stop(0);
    }

    public int getPort() {
        return server.getAddress().getPort();
    }

    private void handleForm(HttpExchange exchange) throws IOException {
        String answer;
        try {
            Map<String, String> fields = parseForm(exchange);
            String query = exchange.getRequestURI().getQuery();
            // the phone sends the login transliterated and lowercased
            if (!login.equalsIgnoreCase(fields.get("login")) || !password.equals(fields.get("pass"))) {
                answer = "Wrong login or password\n";
            } else if ("act=getrazd".equals(query)) {
                answer = listAlbums();
            } else {
                answer = store(fields, exchange.getRequestHeaders().getFirst("Host"));
            }
        } catch (RuntimeException e) {
            answer = "Error: " + e.getMessage() + "\n";
        }
        send(exchange, 200, TEXT, answer.getBytes(UTF8));
    }

    private void handleFile(HttpExchange exchange) throws IOException {
        String path = exchange.getRequestURI().getPath().substring("/albums/files/".length());
        File file = new File(folder, path);
        if (!file.getCanonicalPath().startsWith(folder.getCanonicalPath() + File.separator) || !file.isFile()) {
            send(exchange, 404, TEXT, "Not found\n".getBytes(UTF8));
            return;
        }
        send(exchange, 200, "application/octet-stream", Files.readAllBytes(file.toPath()));
    }

    private String listAlbums() {
        String[] albums = albums();
        if (albums.length == 0) {
            new File(folder, "album").mkdirs();
            albums = albums();
        }
        StringBuilder answer = new StringBuilder();
        for (String album : albums) {
            answer.append(album).append("//").append(album).append('\n');
        }
        return answer.toString();
    }

    private String[] albums() {
        String[] names = folder.list((dir, name) -> new File(dir, name).isDirectory());
        if (names == null) {
            return new String[0];
        }
        Arrays.sort(names);
        return names;
    }

    /** Stores the "file" field in the album "load"; returns the file's URL. */
    private String store(Map<String, String> fields, String host) throws IOException {
        String album = fields.get("load");
        if (album == null || !Arrays.asList(albums()).contains(album)) {
            return "No such album\n";
        }
        String file = fields.get("file");
        int first = file == null ? -1 : file.indexOf('|');
        int second = first < 0 ? -1 : file.indexOf('|', first + 1);
        if (second < 0) {
            return "Bad file field\n";
        }
        String name = new File(file.substring(0, first).replace('\\', '_')).getName();
        byte[] data = Base64.getMimeDecoder().decode(file.substring(second + 1));
        if (name.isEmpty() || data.length != Integer.parseInt(file.substring(first + 1, second).trim())) {
            return "Bad file field\n";
        }
        File albumFolder = new File(folder, album);
        Files.write(new File(albumFolder, name).toPath(), data);
        String description = fields.get("opis");
        if (description != null && !description.isEmpty()) {
            Files.write(new File(albumFolder, name + ".txt").toPath(), description.getBytes(UTF8));
        }
        if (host == null) {
            host = "127.0.0.1:" + getPort();
        }
        return "http://" + host + "/albums/files/" + urlPart(album) + "/" + urlPart(name);
    }

    private static String urlPart(String s) throws IOException {
        return URLEncoder.encode(s, "UTF-8").replace("+", "%20");
    }

    /** Fields of a multipart/form-data body read as Windows-1251 text. */
    private static Map<String, String> parseForm(HttpExchange exchange) throws IOException {
        String type = exchange.getRequestHeaders().getFirst("Content-Type");
        int at = type == null ? -1 : type.indexOf("boundary=");
        if (at < 0) {
            throw new IllegalArgumentException("not multipart/form-data");
        }
        String body = new String(readAll(exchange.getRequestBody()), CP1251);
        Map<String, String> fields = new HashMap<>();
        for (String part : body.split(Pattern.quote("--" + type.substring(at + 9).trim()), -1)) {
            // a part is CRLF, headers, CRLF CRLF, value, CRLF
            if (part.startsWith("\r\n")) {
                part = part.substring(2);
            }
            if (part.endsWith("\r\n")) {
                part = part.substring(0, part.length() - 2);
            }
            int headersEnd = part.indexOf("\r\n\r\n");
            int nameAt = part.indexOf("name=\"");
            if (headersEnd < 0 || nameAt < 0 || nameAt > headersEnd) {
                continue;
            }
            String name = part.substring(nameAt + 6, part.indexOf('"', nameAt + 6));
            fields.put(name, part.substring(headersEnd + 4));
        }
        return fields;
    }

    private static byte[] readAll(InputStream in) throws IOException {
        ByteArrayOutputStream bytes = new ByteArrayOutputStream();
        byte[] buffer = new byte[8192];
        for (int n; (n = in.read(buffer)) > 0; ) {
            bytes.write(buffer, 0, n);
        }
        return bytes.toByteArray();
    }

    private static void send(HttpExchange exchange, int code, String type, byte[] body) throws IOException {
        exchange.getResponseHeaders().set("Content-Type", type);
        exchange.sendResponseHeaders(code, body.length);
        exchange.getResponseBody().write(body);
        exchange.close();
    }
}
