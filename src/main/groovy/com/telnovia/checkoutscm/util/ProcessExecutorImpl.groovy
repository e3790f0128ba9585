/*
 * Runs commands through ProcessBuilder. The overloads without a directory pass null, so the
 * command runs in the current working directory. execute shares this process's console, while
 * executeAndLogOutput sends both output streams to the logger before reading the exit code.
 */
package com.telnovia.checkoutscm.util

import com.telnovia.checkoutscm.LoggingOutputStream
import org.slf4j.Logger

class ProcessExecutorImpl implements ProcessExecutor {
	public int execute(List<String> args, Logger logger) {
		execute(args, null, logger)
	}

    public int execute(List<String> args, String directory, Logger logger) {
        Objects.requireNonNull(args)
		Objects.requireNonNull(logger)

		logger.info("Executing {}", args)

		ProcessBuilder builder = new ProcessBuilder(args)
		if (directory != null) {
			builder.directory(new File(directory))
		}
		// inheritIO sends the child's output straight to this console, bypassing the logger, so
		// nothing needs draining before waitFor.
		Process process = builder.inheritIO().start()
		return process.waitFor()
	}

	public int executeAndLogOutput(List<String> args, Logger logger) {
		executeAndLogOutput(args, null, logger)
	}

    public int executeAndLogOutput(List<String> args, String directory, Logger logger) {
        Objects.requireNonNull(args)
		Objects.requireNonNull(logger)

		logger.info("Executing {}", args)

		ProcessBuilder builder = new ProcessBuilder(args)
		if (directory != null) {
			builder.directory(new File(directory))
		}
		Process process = builder.start()

		// Reading both pipes until they close keeps the child from blocking on a full output
		// buffer.
		LoggingOutputStream stdout = new LoggingOutputStream(logger, PREFIX_STDOUT)
		LoggingOutputStream stderr = new LoggingOutputStream(logger, PREFIX_STDERR)
		process.waitForProcessOutput(stdout, stderr)
		// Closing logs a last line that has no line end.
		stdout.close()
		stderr.close()
		return process.waitFor()
	}
}
