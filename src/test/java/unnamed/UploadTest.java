package unnamed;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import albumserver.AlbumServer;

import java.io.File;
import java.nio.file.Files;
import java.util.Hashtable;

import org.junit.After;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

/** MultipartUploader's requests, built as UploadForm builds them, against the stand-in album server. */
public class UploadTest {

    @Rule
    public TemporaryFolder albums = new TemporaryFolder();

    private AlbumServer server;

    @After
    public void stopServer() {
        if (server != null) {
            server.stop();
        }
    }

    private String post(String query, String pass, Hashtable extra) throws Exception {
        if (server == null) {
            server = new AlbumServer(0, albums.getRoot(), "user", "pass");
            server.start();
        }
        Hashtable params = extra == null ? new Hashtable() : extra;
        params.put("login", "user");
        params.put("pass", pass);
        params.put("ppmcode", "APP_CODE_PLACEHOLDER");
        return new MultipartUploader("http://127.0.0.1:" + server.getPort() + "/albums/ppmload.php" + query, params).post();
    }

    @Test
    public void albumListNeedsTheRightPassword() throws Exception {
        // UploadForm takes an answer without "//" after its start as a failure
        assertTrue(post("?act=getrazd", "wrong", null).indexOf("//") <= 0);
        // no album folder yet: the server makes one
        assertEquals("album//album\n", post("?act=getrazd", "pass", null));
    }

    @Test
    public void uploadLandsByteEqualInTheChosenAlbumWithCyrillicText() throws Exception {
        albums.newFolder("\u041e\u0442\u043f\u0443\u0441\u043a");
        String list = post("?act=getrazd", "pass", null);
        String id = list.substring(list.indexOf("//") + 2).trim();
        byte[] data = new byte[300];
        for (int i = 0; i < data.length; i++) {
            data[i] = (byte) i;
        }
        String name = "\u041a\u043e\u0442.png";
        Hashtable params = new Hashtable();
        params.put("load", id);
        params.put("opis", "\u0421\u043e\u043b\u043d\u0446\u0435, \u0451\u0436");
        params.put("file", name + "|" + data.length + "|" + new Base64Encoder().encode(data));

        String answer = post("", "pass", params);

        File album = new File(albums.getRoot(), "\u041e\u0442\u043f\u0443\u0441\u043a");
        assertTrue(answer, answer.startsWith("http://127.0.0.1:" + server.getPort() + "/"));
        assertArrayEquals(data, Files.readAllBytes(new File(album, name).toPath()));
        assertEquals("\u0421\u043e\u043b\u043d\u0446\u0435, \u0451\u0436",
                new String(Files.readAllBytes(new File(album, name + ".txt").toPath()), "UTF-8"));
    }
}
