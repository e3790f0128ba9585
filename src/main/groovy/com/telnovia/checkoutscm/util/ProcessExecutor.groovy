/*
 * Contract for running an external command, optionally in a given working directory, and returning
 * its exit code.
 */
package com.telnovia.checkoutscm.util

import org.slf4j.Logger

interface ProcessExecutor {
    /**
     * Labels passed along with each output stream to the logger.
     */
    static final String PREFIX_STDOUT = "  stdout>"
    static final String PREFIX_STDERR = "  stderr>"

    int execute(List<String> args, Logger logger)

    int execute(List<String> args, String directory, Logger logger)

    int executeAndLogOutput(List<String> args, Logger logger)

    int executeAndLogOutput(List<String> args, String directory, Logger logger)
}
