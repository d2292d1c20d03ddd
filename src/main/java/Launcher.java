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
        for (int i2 = 0; i2 < count; ++i2) {
            entries[i2 * 3] = this.property("more_" + i2);
            entries[i2 * 3 + 1] = "";
            entries[i2 * 3 + 2] = this.property("more_" + i2 + "_sms");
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
        for (int i2 = 0; i2 < text.length(); ++i2) {
            char c = text.charAt(i2);
            if (c >= '0' && c <= '9') {
                value = value * 10 + (c - 48);
            }
        }
        return value;
    }
}
