/*
 * Feeds bytes into a LoggingOutputStream with prefix '>' and collects what it logs through an
 * in-memory logback appender. Each case is run both byte by byte and as one array write, so both
 * write paths must decode alike.
 */
package com.telnovia.checkoutscm

import ch.qos.logback.classic.Logger
import ch.qos.logback.classic.LoggerContext
import ch.qos.logback.classic.spi.ILoggingEvent
import ch.qos.logback.core.read.ListAppender
import org.junit.jupiter.api.Test

/** Decoding rules of LoggingOutputStream at the buffer boundary and on malformed input. */
class LoggingOutputStreamTest {
    ListAppender<ILoggingEvent> appender = new ListAppender<>()
    /**
     * A private LoggerContext keeps these events away from the program's own logging
     * configuration.
     */
    Logger logger = new LoggerContext().getLogger('t')

    LoggingOutputStreamTest() {
        appender.context = logger.loggerContext
        appender.start()
        logger.addAppender(appender)
    }

    /** Writes bytes one at a time or as one array, and joins the pieces logged. */
    String written(byte[] bytes, boolean asArray) {
        appender.list.clear()
        LoggingOutputStream stream = new LoggingOutputStream(logger, '>')
        if (asArray) {
            stream.write(bytes, 0, bytes.length)
        } else {
            bytes.each { stream.write(it) }
        }
        stream.close()
        // Drops the first two characters of each event, the '>' prefix and the character after it,
        // then joins the rest.
        appender.list*.formattedMessage*.substring(2).join()
    }

    @Test
    void multiByteCharacterAcrossTheBufferBoundaryComesOutWhole() {
        // 1023 'a' bytes followed by the two-byte é place é's two bytes on either side of byte
        // 1024, and é must still come out as one character.
        byte[] bytes = ('a' * 1023 + '\u00e9\n').getBytes('UTF-8')
        [false, true].each { asArray ->
            assert written(bytes, asArray) == 'a' * 1023 + '\u00e9'
        }
    }

    @Test
    void malformedByteBecomesTheReplacementAndTheLineGoesOn() {
        // 0xFF never occurs in UTF-8, so it becomes U+FFFD, and cd still lands in the same line.
        byte[] bytes = [0x61, 0x62, 0xFF, 0x63, 0x64, 0x0A] as byte[]
        [false, true].each { asArray ->
            assert written(bytes, asArray) == 'ab\uFFFDcd'
        }
    }
}
