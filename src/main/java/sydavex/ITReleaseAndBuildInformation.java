/*
 * Reports build details read once from a properties resource on the classpath, plus fixed title,
 * vendor and link strings. The properties field is declared before the version, build and time
 * fields because static initializers run in textual order, and those fields read it. The values
 * are logged at debug level 10 by an instance given a logger, printed to standard output, offered
 * through getters, or joined into a one-line log file header.
 */
package sydavex;

import java.io.IOException;
import java.io.InputStream;
import java.util.Properties;

public class ITReleaseAndBuildInformation {
    private static final String className = ITReleaseAndBuildInformation.class.getName();
    private Log4JWrapper logger = null;

    // Runtime/Debug utility only.
    private static final Properties buildInfo = ITReleaseAndBuildInformation.loadBuildInfo();

    private static final String implementationURL = "https://www.product-site.example/";
    private static final String implementationTitle = "Instant Team Sessions Server";

    /**
     * If the key is absent, or the resource is missing or failed to load, the value is "UNKNOWN".
     */
    private static final String implementationVersion = buildInfo.getProperty("version", "UNKNOWN");
    private static final String implementationBuild = buildInfo.getProperty("build.id", "UNKNOWN");
    private static final String builtBy = "Example Vendor";
    private static final String builtAt = buildInfo.getProperty("build.utc", "UNKNOWN");

    private static Properties loadBuildInfo() {
        final Properties buildInfo = new Properties();
        // A relative name in getResourceAsStream resolves against this class's package, so the
        // file must sit beside the class. Try-with-resources closes the stream, and a missing
        // resource gives null, which leaves the Properties empty.
        try (final InputStream buildInfoStream = ITReleaseAndBuildInformation.class.getResourceAsStream("its-build.properties")) {
            if (buildInfoStream != null) {
                buildInfo.load(buildInfoStream);
            }
        } catch (final IOException exception) {
            // Clearing drops any keys read before the failure, so a partly read file gives all
            // "UNKNOWN" values instead of a mix.
            buildInfo.clear();
        }
        return buildInfo;
    }

    public static String logFileHeader() {
        // With nothing loaded, the result is "# ITS Server | version=UNKNOWN | build=UNKNOWN |
        // builtAt=UNKNOWN (UTC)".
        return new StringBuilder()
                .append("# ITS Server")
                .append(" | version=").append(implementationVersion)
                .append(" | build=").append(implementationBuild)
                .append(" | builtAt=").append(builtAt)
                .append(" (UTC)")
                .toString();
    }

    public ITReleaseAndBuildInformation(Log4JWrapper logger) {
        this.logger = logger;  // initialize the logger.
    }

    /**
     * This needs the logger from the constructor. It writes the same six lines, in the same order,
     * as the standard-output version.
     */
    public void displayReleaseAndBuildInformationToLog() {
        logger.writeToDebugFile(10, "Debug    ", className, "ImplementationURL     : " + implementationURL);
        logger.writeToDebugFile(10, "Debug    ", className, "ImplementationTitle   : " + implementationTitle);
        logger.writeToDebugFile(10, "Debug    ", className, "ImplementationVersion : " + implementationVersion);
        logger.writeToDebugFile(10, "Debug    ", className, "ImplementationBuild   : " + implementationBuild);
        logger.writeToDebugFile(10, "Debug    ", className, "BuiltBy               : " + builtBy);
        logger.writeToDebugFile(10, "Debug    ", className, "BuiltAt               : " + builtAt);

    }

    public static void displayReleaseAndBuildInformationToSystemOut () {
        System.out.println("ImplementationURL     : " + implementationURL);
        System.out.println("ImplementationTitle   : " + implementationTitle);
        System.out.println("ImplementationVersion : " + implementationVersion);
        System.out.println("ImplementationBuild   : " + implementationBuild);
        System.out.println("BuiltBy               : " + builtBy);
        System.out.println("BuiltAt               : " + builtAt);
    }

    /**
     * The getters return static values, so every instance reports the same data.
     */
    public String getImplementationURL() {
        return implementationURL;
    }

    public String getBuiltAt() {
        return builtAt;
    }

    public String getBuiltBy() {
        return builtBy;
    }

    public String getImplementationBuild () {
        return implementationBuild;
    }

    public String getImplementationTitle () {
        return implementationTitle;
    }

    public String getImplementationVersion () {
        return implementationVersion;
    }




}
