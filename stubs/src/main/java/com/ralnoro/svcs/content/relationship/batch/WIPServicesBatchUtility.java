/* Stand-in for the platform's WIP services batch framework (see README): command-line parsing,
 * log4j2 batch logging and a Spring context holding the service clients. */
package com.ralnoro.svcs.content.relationship.batch;

import com.ralnoro.svcs.config.client.ConfigurationService;
import com.ralnoro.svcs.content.navigation.client.NavigationService;
import com.ralnoro.svcs.content.objecttype.client.ObjectTypeService;
import com.ralnoro.svcs.content.objecttype.client.ObjectTypeUIService;
import com.ralnoro.svcs.content.relationship.client.RelationshipService;
import com.ralnoro.svcs.content.relationship.client.idmapping.IdMappingService;

import java.io.PrintWriter;
import java.text.SimpleDateFormat;
import java.util.Date;

import org.apache.commons.cli.CommandLine;
import org.apache.commons.cli.DefaultParser;
import org.apache.commons.cli.HelpFormatter;
import org.apache.commons.cli.MissingOptionException;
import org.apache.commons.cli.Option;
import org.apache.commons.cli.Options;
import org.apache.commons.cli.ParseException;
import org.apache.logging.log4j.Level;
import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;
import org.apache.logging.log4j.core.Appender;
import org.apache.logging.log4j.core.LoggerContext;
import org.apache.logging.log4j.core.appender.ConsoleAppender;
import org.apache.logging.log4j.core.appender.FileAppender;
import org.apache.logging.log4j.core.config.Configuration;
import org.apache.logging.log4j.core.config.LoggerConfig;
import org.apache.logging.log4j.core.layout.PatternLayout;
import org.springframework.context.ApplicationContext;
import org.springframework.context.support.GenericApplicationContext;
import org.springframework.web.client.RestTemplate;

/**
 * Base class of batch utilities: parses the common options (-user, -password, -debug, -help),
 * sets up logging to the console and a log file, runs {@link #execute()} and exits with its status.
 */
public abstract class WIPServicesBatchUtility {

    /** System property holding the services base URL, and its default. */
    private static final String URL_PROPERTY = "wip.services.url";
    private static final String DEFAULT_URL = "http://localhost:7070";

    protected String utilityName;
    protected Logger logger = LogManager.getLogger(getClass());
    protected ApplicationContext applicationContext;
    protected RestTemplate restTemplate;
    protected CommandLine commandLine;
    protected int returnCode;

    private String user;
    private String password;
    private boolean debug;
    private boolean logDecorations;
    private boolean logTimestamps;
    private boolean logFileTimestamp;
    private boolean appendToLogFile;
    private Appender fileAppender;

    /** Runs the utility's work and returns its status. */
    public abstract int execute() throws Exception;

    /** Parses the arguments, runs the utility with batch logging and exits the JVM with its status. */
    public void executeBatch(String[] args) {
        try {
            if (!parse(args)) {
                System.exit(0);
                return;
            }
        } catch (ParseException e) {
            System.err.println(e.getMessage());
            displayHelp();
            System.exit(2);
            return;
        }
        initializeBatchLogging();
        logStart();
        int status;
        try {
            returnCode = execute();
            status = returnCode;
        } catch (Exception e) {
            logException(e);
            status = 1;
        }
        logCompletion();
        terminateBatchLogging();
        System.exit(status);
    }

    /** Parses the command line; returns false when help was shown. -user and -password are required otherwise. */
    protected boolean parse(String[] args) throws ParseException, MissingOptionException {
        commandLine = new DefaultParser().parse(getCommandLineOptions(false), args);
        if (commandLine.hasOption("help")) {
            displayHelp();
            return false;
        }
        debug = commandLine.hasOption("debug");
        for (String required : new String[] {"user", "password"}) {
            if (!commandLine.hasOption(required)) {
                throw new MissingOptionException("Missing required option: -" + required);
            }
        }
        setCredential(commandLine.getOptionValue("user"), commandLine.getOptionValue("password"));
        return true;
    }

    protected Options getCommandLineOptions(boolean forHelpText) {
        Options options = new Options();
        Option option = new Option("user", true, "User name for connecting to the services.");
        option.setArgName("user");
        options.addOption(option);
        option = new Option("password", true, "Password of the user.");
        option.setArgName("password");
        options.addOption(option);
        options.addOption(new Option("debug", false, "Write debug messages to the log."));
        options.addOption(new Option("help", false, "Show this help text."));
        return options;
    }

    protected void displayHelp() {
        displayHelp(new String[] {utilityName + " [options]"});
    }

    /** Prints the usage lines followed by every option. */
    protected void displayHelp(String[] usage) {
        PrintWriter out = new PrintWriter(System.out);
        for (String line : usage) {
            out.println(line);
        }
        new HelpFormatter().printOptions(out, 100, getCommandLineOptions(true), 2, 4);
        out.flush();
    }

    protected boolean isDebug() {
        return debug;
    }

    public void setCredential(String user, String password) {
        this.user = user;
        this.password = password;
    }

    /** Builds the Spring context holding the service clients for the base URL. */
    protected void initialize() throws Exception {
        String url = baseUrl();
        GenericApplicationContext ctx = new GenericApplicationContext();
        ctx.registerBean(RelationshipService.class, () -> new RelationshipService(url));
        ctx.registerBean(IdMappingService.class, () -> new IdMappingService(url));
        ctx.registerBean(ConfigurationService.class, () -> new ConfigurationService(url));
        ctx.registerBean(ObjectTypeService.class, () -> new ObjectTypeService(url));
        ctx.registerBean(ObjectTypeUIService.class, () -> new ObjectTypeUIService(url));
        ctx.registerBean(NavigationService.class, () -> new NavigationService(url));
        ctx.refresh();
        applicationContext = ctx;
    }

    protected void initializeRESTServices() {
        if (restTemplate == null) {
            restTemplate = new RestTemplate();
        }
    }

    protected String generateRESTUrl(String path) {
        return baseUrl() + path;
    }

    private static String baseUrl() {
        return System.getProperty(URL_PROPERTY, DEFAULT_URL);
    }

    protected void logWarning(String message) {
        logger.warn(message);
    }

    protected void setLogDecorations(boolean value) {
        logDecorations = value;
    }

    protected void setLogTimestamps(boolean value) {
        logTimestamps = value;
    }

    protected void setLogFileTimestamp(boolean value) {
        logFileTimestamp = value;
    }

    protected void setAppendToLogFile(boolean value) {
        appendToLogFile = value;
    }

    /** Makes the root logger write to the console and to the utility's log file in the current directory. */
    protected void initializeBatchLogging() {
        terminateBatchLogging();
        LoggerContext ctx = LoggerContext.getContext(false);
        Configuration config = ctx.getConfiguration();
        String pattern = (logTimestamps ? "%d{yyyy-MM-dd HH:mm:ss} " : "") + (logDecorations ? "%-5level " : "") + "%msg%n";
        PatternLayout layout = PatternLayout.newBuilder().withConfiguration(config).withPattern(pattern).build();
        String fileName = utilityName
                + (logFileTimestamp ? "_" + new SimpleDateFormat("yyyyMMdd_HHmmss").format(new Date()) : "") + ".log";
        Appender consoleAppender = ConsoleAppender.newBuilder().setName(utilityName + "-console").setFollow(true)
                .setLayout(layout).setConfiguration(config).build();
        fileAppender = FileAppender.newBuilder().withFileName(fileName).withAppend(appendToLogFile)
                .setName(utilityName + "-file").setLayout(layout).setConfiguration(config).build();
        LoggerConfig root = config.getRootLogger();
        for (String name : root.getAppenders().keySet()) {
            root.removeAppender(name);
        }
        for (Appender appender : new Appender[] {consoleAppender, fileAppender}) {
            appender.start();
            root.addAppender(appender, null, null);
        }
        root.setLevel(isDebug() ? Level.DEBUG : Level.INFO);
        ctx.updateLoggers();
    }

    protected void logStart() {
        logger.info(utilityName + " started.");
    }

    /** Logs the exception's message (its class name when it has none) and marks the run as failed. */
    protected void logException(Exception e) {
        logger.error(e.getMessage() != null ? e.getMessage() : e.getClass().getName());
        logger.debug("Stack trace:", e);
        if (returnCode == 0) {
            returnCode = 1;
        }
    }

    protected void logCompletion() {
        logger.info(utilityName + " completed with return code " + returnCode + ".");
    }

    /** Detaches and stops the log file appender; the console appender stays. Safe to call repeatedly. */
    protected void terminateBatchLogging() {
        if (fileAppender == null) {
            return;
        }
        LoggerContext ctx = LoggerContext.getContext(false);
        ctx.getConfiguration().getRootLogger().removeAppender(fileAppender.getName());
        ctx.updateLoggers();
        fileAppender.stop();
        fileAppender = null;
    }
}
