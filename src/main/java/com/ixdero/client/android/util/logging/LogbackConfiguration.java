/*
 * Sets up logback once per process: configureLogging reads the debuggable flag and external files
 * directory from the application context, then a new thread resets the logger context and attaches
 * a logcat appender plus size-rolled files under that directory's logs folder. Failures to read
 * the context are queued and reported through AppTracker by a later call that succeeds. verbose
 * and externalFilesDir are shared static state that getLogs and copyLogsToExternal read, so until
 * configuration succeeds they point at the /sdcard/ default.
 */
package com.ixdero.client.android.util.logging;

import android.content.Context;
import android.content.pm.ApplicationInfo;
import android.os.Environment;

import ch.qos.logback.classic.Level;
import ch.qos.logback.classic.LoggerContext;
import ch.qos.logback.classic.android.LogcatAppender;
import ch.qos.logback.classic.encoder.PatternLayoutEncoder;
import ch.qos.logback.classic.filter.ThresholdFilter;
import ch.qos.logback.classic.spi.ILoggingEvent;
import ch.qos.logback.core.rolling.FixedWindowRollingPolicy;
import ch.qos.logback.core.rolling.RollingFileAppender;
import ch.qos.logback.core.rolling.SizeBasedTriggeringPolicy;
import ch.qos.logback.core.status.OnConsoleStatusListener;

import com.ixdero.client.android.util.AppTracker;
import com.google.common.io.Files;

import java.io.File;
import java.io.IOException;
import java.util.LinkedList;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class LogbackConfiguration
{
    /**
     * Stays true until a successful configureLogging replaces it with the app's debuggable flag.
     */
    private static boolean verbose = true;
    private static File externalFilesDir = new File("/sdcard/");
    private static boolean configured = false;
    /**
     * Filled only by failed configureLogging calls and emptied by the next call that gets past the
     * context reads.
     */
    private static LinkedList<Exception> exceptions = new LinkedList<Exception>();

    static Logger log = LoggerFactory.getLogger(LogbackConfiguration.class);

    /**
     * Synchronized so the configured check and its update happen as one step across threads;
     * whence is a caller label used only in messages.
     */
    public synchronized static void configureLogging(Context context, final String whence)
    {
        if (!configured) {
            try {
                // A debuggable build sends every level to logcat; otherwise logcat only gets INFO
                // and above.
                verbose = (context.getApplicationContext().getApplicationInfo().flags & ApplicationInfo.FLAG_DEBUGGABLE) != 0;
                externalFilesDir = context.getApplicationContext().getExternalFilesDir(null);
                // This drain is inside the try, so a failure while reporting also returns without
                // marking logging as configured.
                while (!exceptions.isEmpty()) {
                    AppTracker.trackException(context.getApplicationContext(), exceptions.removeFirst(), false);
                }
            } catch (Exception e) {
                // configured stays false, so the next call retries, and the message records which
                // caller failed.
                exceptions.add(new Exception("Context from " + whence + ": " + e.getLocalizedMessage()));
                return;
            }

            (new Thread(new Runnable() {
                @Override
                public void run()
                {
                    // configured is set before this thread finishes, so a repeat call returns at
                    // once while setup may still be running.
                    configureLogbackDirectly(verbose, externalFilesDir);
                }
            })).start();


            configured = true;
        } else {
            log.debug("Logging already configured, call came from: {}", whence);
        }
    }

    private static void configureLogbackDirectly(boolean verbose, File externalFilesDir)
    {
        // reset the default context (which may already have been initialized)
        // since we want to reconfigure it
        LoggerContext lc = (LoggerContext) LoggerFactory.getILoggerFactory();
        lc.reset();

        // setup LogCat
        OnConsoleStatusListener.addNewInstanceToContext(lc);

        // This threshold is attached only to the logcat appender; the file appenders keep every
        // level.
        ThresholdFilter logcatFilter = new ThresholdFilter();
        if (verbose) {
            logcatFilter.setLevel(Level.ALL.toString());
        } else {
            logcatFilter.setLevel(Level.INFO.toString());
        }
        logcatFilter.start();

        PatternLayoutEncoder logcatEncoder = new PatternLayoutEncoder();
        logcatEncoder.setContext(lc);
        // Logcat lines carry only thread and message, while the file encoder below adds time,
        // level and logger name.
        logcatEncoder.setPattern("[%thread] %msg%n");
        logcatEncoder.start();

        LogcatAppender logcatAppender = new LogcatAppender();
        logcatAppender.setContext(lc);
        logcatAppender.setEncoder(logcatEncoder);
        logcatAppender.addFilter(logcatFilter);
        logcatAppender.start();

        ch.qos.logback.classic.Logger calendarLog = (ch.qos.logback.classic.Logger)LoggerFactory.getLogger("CalendarLogs");
        // Non-additive, so CalendarLogs events go to calendar.txt and logcat only, not also to
        // root's app.txt or a second logcat copy.
        calendarLog.setAdditive(false);
        calendarLog.addAppender(getRollingAppender(lc, "calendar", externalFilesDir));
        calendarLog.addAppender(logcatAppender);

        ch.qos.logback.classic.Logger root = (ch.qos.logback.classic.Logger)LoggerFactory.getLogger(Logger.ROOT_LOGGER_NAME);
        // Root accepts every level so the per-appender filters alone decide what is kept.
        root.setLevel(Level.ALL);
        root.setAdditive(true);
        root.addAppender(getRollingAppender(lc, "app", externalFilesDir));
        root.addAppender(logcatAppender);
    }


    /**
     * Writes to logs/<logName>.txt; at 1MB that file is renamed to <logName>-1.txt, replacing any
     * older one, so "app" keeps at most app.txt and app-1.txt, about 2MB.
     */
    private static RollingFileAppender<ILoggingEvent> getRollingAppender(LoggerContext lc, String logName, File externalFilesDir)
    {
        File logsPath = new File(externalFilesDir, "logs");
        // The result is ignored; an already existing folder is fine.
        logsPath.mkdirs();
        File baseLogFile = new File(logsPath, logName + ".txt");
        File rollingLogFile = new File(logsPath, logName + "-%i.txt");

        PatternLayoutEncoder encoder = new PatternLayoutEncoder();
        encoder.setContext(lc);
        encoder.setPattern("%d{HH:mm:ss.SSS} [%thread] %-5level %logger{36} - %msg%n");
        encoder.start();

        RollingFileAppender<ILoggingEvent> mainRollingFileAppender = new RollingFileAppender<ILoggingEvent>();
        mainRollingFileAppender.setContext(lc);
        mainRollingFileAppender.setFile(baseLogFile.getAbsolutePath());
        ThresholdFilter allFilter = new ThresholdFilter();
        allFilter.setLevel(Level.ALL.toString());
        allFilter.start();
        mainRollingFileAppender.addFilter(allFilter);

        FixedWindowRollingPolicy fixedWindowRollingPolicy = new FixedWindowRollingPolicy();
        fixedWindowRollingPolicy.setContext(lc);
        // Equal minimum and maximum indexes keep exactly one archived file.
        fixedWindowRollingPolicy.setMinIndex(1);
        fixedWindowRollingPolicy.setMaxIndex(1);
        fixedWindowRollingPolicy.setFileNamePattern(rollingLogFile.getAbsolutePath());
        // The policy needs its parent appender to learn which active file to rename.
        fixedWindowRollingPolicy.setParent(mainRollingFileAppender);
        fixedWindowRollingPolicy.start();

        SizeBasedTriggeringPolicy<ILoggingEvent> sizeBasedTriggeringPolicy = new SizeBasedTriggeringPolicy<ILoggingEvent>();
        sizeBasedTriggeringPolicy.setContext(lc);
        sizeBasedTriggeringPolicy.setMaxFileSize("1MB");
        sizeBasedTriggeringPolicy.start();

        mainRollingFileAppender.setRollingPolicy(fixedWindowRollingPolicy);
        mainRollingFileAppender.setTriggeringPolicy(sizeBasedTriggeringPolicy);
        mainRollingFileAppender.setEncoder(encoder);
        // Started last, after its policies and encoder are set and started, because logback only
        // uses started components.
        mainRollingFileAppender.start();
        return mainRollingFileAppender;
    }

    public static File[] getLogs()
    {
        File logsPath = new File(externalFilesDir, "logs");
        // Null when the folder is missing or unreadable, and before configuration this looks under
        // /sdcard/.
        return logsPath.listFiles();
    }

    /**
     * Copies on a new thread into a logs folder in the public Downloads directory and returns
     * before copying is done.
     */
    public static void copyLogsToExternal()
    {
        (new Thread(new Runnable() {
            @Override
            public void run() {
                File logsPath = new File(externalFilesDir, "logs");
                File downloadsPath = new File(Environment.getExternalStoragePublicDirectory(
                                Environment.DIRECTORY_DOWNLOADS), "logs");
                downloadsPath.mkdirs();
                File[] logFiles = logsPath.listFiles();
                // The logs folder may not exist yet if no appender has created it.
                if (logFiles == null) {
                    return;
                }
                for (File inFile : logFiles) {
                    File outFile = new File(downloadsPath, inFile.getName());
                    try {
                        // Same-named files in the target are overwritten; one file's failure is
                        // logged and the loop goes on with the rest.
                        Files.copy(inFile, outFile);
                    } catch (IOException e) {
                        log.error("Could not move file: " + inFile.getAbsolutePath() +  " to: " +
                                outFile.getAbsolutePath(), e);
                    }
                }
            }
        })).start();
    }
}
