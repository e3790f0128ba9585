/*
 * Builds the whole Logback setup in code: it clears the given context and attaches two console
 * appenders to the root logger, one on standard output and one on standard error, with the same
 * pattern. Their level filters split events so that ERROR goes only to stderr and every other
 * level only to stdout. The root level is DEBUG or INFO, depending on the debug flag.
 */
package com.telnovia.checkoutscm;

import ch.qos.logback.classic.Level;
import ch.qos.logback.classic.Logger;
import ch.qos.logback.classic.LoggerContext;
import ch.qos.logback.classic.PatternLayout;
import ch.qos.logback.classic.filter.LevelFilter;
import ch.qos.logback.classic.filter.ThresholdFilter;
import ch.qos.logback.classic.spi.Configurator;
import ch.qos.logback.classic.spi.ILoggingEvent;
import ch.qos.logback.core.ConsoleAppender;
import ch.qos.logback.core.encoder.LayoutWrappingEncoder;
import ch.qos.logback.core.spi.ContextAwareBase;
import ch.qos.logback.core.spi.FilterReply;

public class LoggingConfigurator extends ContextAwareBase implements Configurator {
    private boolean debug = false;

    @Override
    public void configure(LoggerContext lc) {
        addInfo("Configuring logging.");
        // Clearing the context first drops any appenders and levels already set, so calling
        // configure again does not attach duplicate appenders.
        lc.reset();

        ConsoleAppender<ILoggingEvent> stdoutAppender = new ConsoleAppender<ILoggingEvent>();
        stdoutAppender.setContext(lc);
        stdoutAppender.setName("console");
        LayoutWrappingEncoder<ILoggingEvent> stdoutEncoder = new LayoutWrappingEncoder<ILoggingEvent>();
        stdoutEncoder.setContext(lc);

        PatternLayout stdoutLayout = new PatternLayout();
        stdoutLayout.setContext(lc);
        stdoutLayout.setPattern(Constants.LOG_CONSOLE_FMT);
        // Logback components stay inactive until started, so the layout, the filters and each
        // appender are started before use.
        stdoutLayout.start();
        stdoutEncoder.setLayout(stdoutLayout);

        // stdout receives everything except ERROR events
        LevelFilter stdoutFilter = new LevelFilter();
        // An ERROR event matches and is denied, and any other level mismatches and is accepted, so
        // a WARN line prints here and an ERROR line does not.
        stdoutFilter.setLevel(Level.ERROR);
        stdoutFilter.setOnMatch(FilterReply.DENY);
        stdoutFilter.setOnMismatch(FilterReply.ACCEPT);
        stdoutFilter.start();
        stdoutAppender.addFilter(stdoutFilter);

        stdoutAppender.setEncoder(stdoutEncoder);
        stdoutAppender.start();

        Logger rootLogger = lc.getLogger(Logger.ROOT_LOGGER_NAME);
        rootLogger.addAppender(stdoutAppender);

        ConsoleAppender<ILoggingEvent> stderrAppender = new ConsoleAppender<ILoggingEvent>();
        stderrAppender.setContext(lc);
        stderrAppender.setName("console");
        stderrAppender.setTarget("System.err");
        LayoutWrappingEncoder<ILoggingEvent> stderrEncoder = new LayoutWrappingEncoder<ILoggingEvent>();
        stderrEncoder.setContext(lc);

        PatternLayout stderrLayout = new PatternLayout();
        stderrLayout.setContext(lc);
        stderrLayout.setPattern(Constants.LOG_CONSOLE_FMT);
        stderrLayout.start();
        stderrEncoder.setLayout(stderrLayout);

        // stderr receives ERROR events only
        ThresholdFilter stderrFilter = new ThresholdFilter();
        // Events below ERROR are denied and the rest pass, and since ERROR is Logback's highest
        // level, only ERROR events reach stderr.
        stderrFilter.setLevel("ERROR");
        stderrFilter.start();
        stderrAppender.addFilter(stderrFilter);

        stderrAppender.setEncoder(stderrEncoder);
        stderrAppender.start();
        rootLogger.addAppender(stderrAppender);

        // The flag is read only at this point, so it affects logging only if it was set before
        // configure ran.
        rootLogger.setLevel(debug ? Level.DEBUG : Level.INFO);
    }

    public boolean isDebug() {
        return debug;
    }

    /**
     * Changing this after configure has run leaves the current root level as it is.
     */
    public void setDebug(boolean debug) {
        this.debug = debug;
    }
}
