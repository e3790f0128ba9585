/*
 * Turns bytes written to a stream into log lines: bytes gather in a fixed buffer, and each CR or
 * LF, a full buffer or close decodes them as UTF-8 and logs the text at info level after the
 * prefix. The byte buffer, decoder and char buffer are shared by every write, so a multi-byte
 * character split across calls is held back until its remaining bytes arrive.
 */
package com.telnovia.checkoutscm;

import java.io.OutputStream;
import java.nio.ByteBuffer;
import java.nio.CharBuffer;
import java.nio.charset.CharsetDecoder;
import java.nio.charset.CoderResult;
import java.nio.charset.StandardCharsets;

import org.slf4j.Logger;

public class LoggingOutputStream extends OutputStream {
    private static final String LOG_FMT = "{} {}";
    private static final int BUFFER_SIZE = 1024;
    private final Logger logger;
    private final String prefix;
    private final CharsetDecoder decoder = StandardCharsets.UTF_8.newDecoder();

    private final ByteBuffer buffer = ByteBuffer.allocate(BUFFER_SIZE);
    /**
     * The UTF-8 decoder yields at most one char per byte, so 1024 bytes need at most 1024 chars.
     */
    private final int charArraySize = (int) (BUFFER_SIZE * decoder.maxCharsPerByte());
    private final char[] charArray = new char[charArraySize];
    private final CharBuffer charBuffer = CharBuffer.wrap(charArray);

    public LoggingOutputStream(Logger logger, String prefix) {
        this.logger = logger;
        this.prefix = prefix;
    }

    private void logLine() {
        logLine(false);
    }

    /**
     * Decodes the bytes buffered so far and logs them, one message per char-buffer load; with
     * endOfInput true it also flushes and resets the decoder so the stream ends cleanly.
     */
    private void logLine(boolean endOfInput) {
        buffer.flip();
        while (true) {
            CoderResult coderResult = decoder.decode(buffer, charBuffer, endOfInput);

            if (endOfInput && coderResult.isUnderflow()) {
                coderResult = decoder.flush(charBuffer);

                if (coderResult.isUnderflow()) {
                    decoder.reset();
                }
            }

            if (coderResult.isUnderflow()) {
                // keep any incomplete multi-byte sequence for the next call
                buffer.compact();
                charBuffer.flip();
                if (charBuffer.hasRemaining()) {
                    logger.info(LOG_FMT, prefix, charBuffer.toString());
                }
                charBuffer.clear();
                return;
            } else if (coderResult.isOverflow()) {
                // The char array is full, so the text so far is logged as its own message and the
                // loop goes on decoding the rest.
                charBuffer.flip();
                logger.info(LOG_FMT, prefix, charBuffer.toString());
                charBuffer.clear();
            } else if (coderResult.isError()) {
                // substitute malformed input and skip past it
                charBuffer.put(decoder.replacement());
                buffer.position(buffer.position() + coderResult.length());
            }
        }
    }

    @Override
    public void write(int b) {
        // A line break only ends a line that has bytes, so for "ab\r\n" the CR logs "ab" and the
        // LF logs nothing.
        if (b == '\n' || b == '\r') {
            if (buffer.position() > 0) {
                logLine();
            }
        } else {
            // A 1025th byte without a line break first logs the 1024 bytes held, so very long
            // lines are split.
            if (!buffer.hasRemaining()) {
                logLine();
            }
            buffer.put((byte) (b & 0xFF));
        }
    }

    @Override
    public void write(byte[] bytes, int off, int len) {
        int begin = off;
        // Each CR or LF logs the bytes before it; logLine skips empty text, so "x\r\n" still gives
        // one message.
        for (int i = off, end = off+len; i < end; i++) {
            final byte b = bytes[i];
            if ((b == '\n') || (b == '\r')) {
                copyBytesToBuffer(bytes, begin, i);
                begin = i + 1;
                logLine();
            }
        }
        copyBytesToBuffer(bytes, begin, off + len);
    }

    private int copyBytesToBuffer(byte[] bytes, int begin, int end) {
        // Copies at most the free space on each pass, logging whenever the buffer fills; 1500
        // bytes into an empty buffer log 1024 and leave 476 buffered.
        for (int len = end - begin; len > 0 && begin < end; len = end - begin) {
            int writeLen = buffer.remaining() < len ? buffer.remaining() : len;
            buffer.put(bytes, begin, writeLen);
            begin += writeLen;
            if (!buffer.hasRemaining()) {
                logLine();
            }
        }
        return begin;
    }

    @Override
    public void close() {
        // Logs any trailing text that had no line break.
        logLine(true);
    }
}
