// Stand-in for libbox, the sing-box tunnel engine (a native library that can't be had here).
package io.nekohasekai.libbox;

/** The options that Libbox.setup keeps. */
public class SetupOptions {
    /**
     * Each setter here only stores its value in a field of this stub, whereas the gomobile-built
     * libbox class hands every value to the native library.
     */
    String basePath;
    String workingPath;
    String tempPath;
    boolean fixAndroidStack;
    int logMaxLines;
    boolean debug;
    String crashReportSource;
    String appVersion;
    String appMarketingVersion;
    boolean oomKillerEnabled;

    public void setBasePath(String basePath) {
        this.basePath = basePath;
    }

    public void setWorkingPath(String workingPath) {
        this.workingPath = workingPath;
    }

    public void setTempPath(String tempPath) {
        this.tempPath = tempPath;
    }

    public void setFixAndroidStack(boolean fixAndroidStack) {
        this.fixAndroidStack = fixAndroidStack;
    }

    public void setLogMaxLines(int logMaxLines) {
        this.logMaxLines = logMaxLines;
    }

    public void setDebug(boolean debug) {
        this.debug = debug;
    }

    public void setCrashReportSource(String crashReportSource) {
        this.crashReportSource = crashReportSource;
    }

    public void setAppVersion(String appVersion) {
        this.appVersion = appVersion;
    }

    public void setAppMarketingVersion(String appMarketingVersion) {
        this.appMarketingVersion = appMarketingVersion;
    }

    public void setOomKillerEnabled(boolean oomKillerEnabled) {
        this.oomKillerEnabled = oomKillerEnabled;
    }
}
