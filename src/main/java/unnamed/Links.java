package unnamed;

/** The addresses the tool picker shows and opens: the web album's host. */
public final class Links {
    /**
     * Holds the array SiteInfo.host refers to when Links is initialised. A later reassignment of
     * SiteInfo.host is not seen here.
     */
    public static char[][] addresses = { SiteInfo.host };
}
