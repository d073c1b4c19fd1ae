/*
 * Sends MultipartUploader requests to an AlbumServer that listens on a free port (0) and keeps its
 * albums in a temporary folder. post() starts the server on first use, adds the login, pass and
 * ppmcode fields, and posts to ppmload.php with the given query; stopServer ends it after each
 * test. The last test instead uses a JDK HttpServer that holds its answer until a latch is
 * released, to show that UploadForm's OK returns before the answer arrives.
 */
package unnamed;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import albumserver.AlbumServer;

import com.sun.net.httpserver.HttpServer;

import java.io.File;
import java.lang.reflect.Field;
import java.net.InetSocketAddress;
import java.nio.file.Files;
import java.util.Hashtable;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;

import javax.microedition.lcdui.ChoiceGroup;
import javax.microedition.lcdui.Command;
import javax.microedition.lcdui.Image;

import org.junit.After;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

import Main.Globals;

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
        // A given table is filled in place, so its own fields and the login fields go out
        // together.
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
        // The album id is the text after the first "//", with the trailing newline trimmed.
        String id = list.substring(list.indexOf("//") + 2).trim();
        byte[] data = new byte[300];
        // The (byte) cast wraps after 255, so 300 bytes hold every byte value.
        for (int i = 0; i < data.length; i++) {
            data[i] = (byte) i;
        }
        String name = "\u041a\u043e\u0442.png";
        Hashtable params = new Hashtable();
        params.put("load", id);
        params.put("opis", "\u0421\u043e\u043b\u043d\u0446\u0435, \u0451\u0436");
        // The file field is name|length|Base64 of the bytes.
        params.put("file", name + "|" + data.length + "|" + new Base64Encoder().encode(data));

        String answer = post("", "pass", params);

        File album = new File(albums.getRoot(), "\u041e\u0442\u043f\u0443\u0441\u043a");
        // The answer is also the failure message, and must be a link on this server.
        assertTrue(answer, answer.startsWith("http://127.0.0.1:" + server.getPort() + "/"));
        assertArrayEquals(data, Files.readAllBytes(new File(album, name).toPath()));
        // The description is stored next to the file as name.txt in UTF-8.
        assertEquals("\u0421\u043e\u043b\u043d\u0446\u0435, \u0451\u0436",
                new String(Files.readAllBytes(new File(album, name + ".txt").toPath()), "UTF-8"));
    }

    @Test
    public void okReturnsAtOnceAndTheAlbumsShowWhenTheServerAnswers() throws Exception {
        TestMidlet.start();
        CountDownLatch release = new CountDownLatch(1);
        // Counted down only after the release, so it shows whether the server has answered yet.
        CountDownLatch answered = new CountDownLatch(1);
        HttpServer slow = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
        slow.createContext("/", exchange -> {
            try {
                release.await(3, TimeUnit.SECONDS);
            } catch (InterruptedException e) {
                return;
            }
            answered.countDown();
            // 13 is the byte length of "album//album\n".
            exchange.sendResponseHeaders(200, 13);
            exchange.getResponseBody().write("album//album\n".getBytes());
            exchange.close();
        });
        slow.start();
        // Kept so the finally block can restore the host for other tests.
        char[] host = SiteInfo.host;
        try {
            SiteInfo.host = ("127.0.0.1:" + slow.getAddress().getPort()).toCharArray();
            Globals.currentImage = Image.createImage(4, 4);
            UploadForm form = new UploadForm(null);
            Field ok = UploadForm.class.getDeclaredField("sendCommand");
            ok.setAccessible(true);
            form.commandAction((Command) ok.get(form), form);
            // Still 1 right after commandAction, so OK returned while the server was still
            // waiting.
            assertEquals("OK waited for the server", 1, answered.getCount());

            release.countDown();
            // Waits at most 5 s for the server to answer.
            answered.await(5, TimeUnit.SECONDS);
            synchronized (form) {
                // the sending thread holds the form until it has shown the answer
                assertEquals("album", ((ChoiceGroup) form.get(2)).getString(0));
            }
        } finally {
            SiteInfo.host = host;
            slow.stop(0);
        }
    }
}
