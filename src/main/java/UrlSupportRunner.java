/**
 * Reads the URL-SUPPORT application property at construction, then on run passes it, trimmed, to a
 * platform request.
 */
final class UrlSupportRunner
        implements Runnable {

    private String urlSupport;

    UrlSupportRunner(GameManager gameManager) {
        urlSupport = GameManager.midlet.getAppProperty("URL-SUPPORT");
    }

    public final void run() {
        GameManager.platformRequest(urlSupport.trim());
    }
}
