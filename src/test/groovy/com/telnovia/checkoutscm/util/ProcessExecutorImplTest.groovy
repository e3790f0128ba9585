/*
 * Runs real sh commands through ProcessExecutorImpl. An in-memory logback appender checks that
 * each output line is logged under the stdout or stderr prefix and that the command's exit code is
 * returned.
 */
package com.telnovia.checkoutscm.util

import ch.qos.logback.classic.Logger
import ch.qos.logback.classic.LoggerContext
import ch.qos.logback.classic.spi.ILoggingEvent
import ch.qos.logback.core.read.ListAppender
import org.junit.jupiter.api.Test
import org.junit.jupiter.api.io.TempDir

/** Every line a command writes reaches the logger, and its exit code comes back. */
class ProcessExecutorImplTest {
    ListAppender<ILoggingEvent> appender = new ListAppender<>()
    Logger logger = new LoggerContext().getLogger('t')

    @TempDir
    File dir

    ProcessExecutorImplTest() {
        appender.context = logger.loggerContext
        appender.start()
        logger.addAppender(appender)
    }

    /** The lines logged with one prefix; the two streams are read by separate threads. */
    List<String> logged(String prefix) {
        // Filtering by prefix keeps each stream's lines in their own order even when the two
        // streams interleave in the appender.
        appender.list*.formattedMessage.findAll { it.startsWith(prefix + ' ') }*.substring(prefix.length() + 1)
    }

    @Test
    void logsEveryLineOfBothStreamsAndReturnsTheExitCode() {
        int code = new ProcessExecutorImpl().executeAndLogOutput(
                ['sh', '-c', 'printf "one\\r\\ntwo\\rthree\\n\\303\\274\\nlast"; printf "err line" >&2; exit 3'], logger)
        assert code == 3
        assert logged(ProcessExecutor.PREFIX_STDOUT) == ['one', 'two', 'three', '\u00fc', 'last']
        assert logged(ProcessExecutor.PREFIX_STDERR) == ['err line']
    }

    @Test
    void runsTheCommandInTheGivenDirectory() {
        assert new ProcessExecutorImpl().executeAndLogOutput(['sh', '-c', 'pwd'], dir.path, logger) == 0
        // pwd reports the directory as the system resolves it, so the result is compared with the
        // canonical path rather than dir.path.
        assert logged(ProcessExecutor.PREFIX_STDOUT) == [dir.canonicalPath]
    }
}
