package unnamed;

/** host:port of the web album UploadForm talks to; PPM sets it from the JAD attribute Upload-Host. */
public final class SiteInfo {
    /**
     * Empty until PPM sets it.
     */
    public static char[] host = new char[0];
}
