/*
 * Example for the JSR-211 stand-in of stubs/midp: plays another app on the phone that asks the
 * content-handler registry to open an image file. It starts MicroEmulator in this JVM (so both
 * share the in-memory registry), waits until the MIDlet has registered its handler, then
 * invokes "open" on the URL.
 *
 * java -cp "$(cat target/host.classpath):target/ppm-stubs.jar:target/test-classes" openwith.OpenWith \
 *     file:///c/picture.png --impl org.microemu.cldc.file.FileSystem target/ppm.jad
 */
package openwith;

import javax.microedition.content.ContentHandlerException;
import javax.microedition.content.Invocation;
import javax.microedition.content.Registry;

public final class OpenWith {
    public static void main(String[] args) throws Exception {
        String[] emulatorArgs = new String[args.length - 1];
        System.arraycopy(args, 1, emulatorArgs, 0, emulatorArgs.length);
        org.microemu.app.Main.main(emulatorArgs);
        while (true) {
            try {
                Registry.getServer("Main.PPM");
                break;
            } catch (ContentHandlerException notYet) {
                Thread.sleep(500);
            }
        }
        Invocation invocation = new Invocation(args[0], null, null);
        invocation.setAction("open");
        Registry.getRegistry(OpenWith.class.getName()).invoke(invocation);
        System.out.println("opened " + args[0]);
    }
}
