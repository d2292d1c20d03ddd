/**
 * Reads the application descriptor through the host's properties, treating missing keys as empty
 * strings. Until prepare runs, the version, info URL, portal URL and new_id fields stay empty or
 * zero. digits keeps only the decimal digits, in order, so a version "1.0.3" gives 103 from
 * readSessionId. getEntries counts more_0, more_1 and so on up to the first gap and returns null
 * for none, or three slots per entry: the name, an empty string and the matching _sms property.
 * validate copies the new_id value into sessionValue before comparing.
 */
public final class Launcher {
    String versionName = "";
    String url = "";
    int sessionValue = 0;
    private AppHost host;
    private String portalUrl = "";
    private int downloadId = 0;

    public Launcher(AppHost appHost) {
        this.host = appHost;
    }

    final void prepare() {
        this.versionName = this.property("MIDlet-Version");
        this.url = this.property("MIDlet-Info-URL");
        this.portalUrl = this.property("portal_url");
        this.downloadId = Launcher.digits(this.property("new_id"));
    }

    final int readSessionId() {
        return Launcher.digits(this.versionName);
    }

    final String getUrl() {
        return this.portalUrl;
    }

    final String[] getEntries() {
        int count = 0;
        while (this.host.getAppProperty("more_" + count) != null) {
            ++count;
        }
        if (count == 0) {
            return null;
        }
        String[] entries = new String[count * 3];
        for (int i = 0; i < count; ++i) {
            entries[i * 3] = this.property("more_" + i);
            entries[i * 3 + 1] = "";
            entries[i * 3 + 2] = this.property("more_" + i + "_sms");
        }
        return entries;
    }

    final boolean validate(int value) {
        this.sessionValue = this.downloadId;
        return value == this.downloadId;
    }

    private String property(String name) {
        String value = this.host.getAppProperty(name);
        return value == null ? "" : value;
    }

    private static int digits(String text) {
        int value = 0;
        for (int i = 0; i < text.length(); ++i) {
            char c = text.charAt(i);
            if (c >= '0' && c <= '9') {
                value = value * 10 + (c - '0');
            }
        }
        return value;
    }
}
