/*
 * Command-line entry point that checks out a git repository into a new directory. main parses
 * arguments against a Docopt usage text loaded from the classpath, sets up Logback logging, then
 * hands the option map and logger to run. run validates the options, resolves the checkout
 * directory and stores its absolute path back into the option map, delegates the checkout to
 * GitScm, and can write the directory path to a file. The integer run returns becomes the process
 * exit code, and any exception escaping becomes exit code 4.
 */
package com.telnovia.checkoutscm

import ch.qos.logback.classic.LoggerContext
import org.docopt.Docopt
import org.slf4j.Logger
import org.slf4j.LoggerFactory

import java.nio.charset.StandardCharsets

import static com.telnovia.checkoutscm.Constants.*

class CovCheckoutScm
{
    static void main(String... args) throws Throwable {
        CovCheckoutScm covCheckoutScm = new CovCheckoutScm()

        int exitCode = EXIT_CODE_SUCCESS
        Map opts = null
        try {
            // With help and exit enabled, Docopt itself ends the process for --help, the version
            // request or bad usage, so later code only sees a parsed map.
            opts = this.getResourceAsStream(RESOURCE_DOCOPTS).withCloseable {
                new Docopt(it, StandardCharsets.UTF_8).withVersion("cov-checkout-scm 1.0.0").withHelp(true).withExit(true).parse(args)
            }
            Logger logger = this.configureLogging(opts)
            logger.debug('{}', opts)

            exitCode = covCheckoutScm.run(opts, logger)
        }
        catch (Exception ex) {
            System.err.println("[ERROR] ${ex.localizedMessage}")
            // opts is still null when parsing failed, so a stack trace is printed only once
            // --debug was parsed and set.
            if (opts != null && opts[OPT_DEBUG]) {
                ex.printStackTrace(System.err)
            }
            exitCode = EXIT_CODE_UNEXPECTED_ERROR
        }

        System.exit(exitCode)
    }

    static Logger configureLogging(Map<String, Object> opts) {
        // The cast only holds when Logback is the bound SLF4J backend.
        LoggerContext loggerContext = LoggerFactory.getILoggerFactory()

        LoggingConfigurator configurator = new LoggingConfigurator()
        configurator.setContext(loggerContext)

        // A missing option yields null, and Groovy's null.asBoolean() is false, so logging stays
        // non-debug.
        configurator.setDebug(opts[OPT_DEBUG].asBoolean())
        configurator.configure(loggerContext)

        loggerContext.getLogger(CovCheckoutScm)
    }

    int run(Map<String, Object> opts, Logger logger) {
        int retCode = EXIT_CODE_SUCCESS

        // opts
        String url = opts[OPT_SCM_URL]
        String type = opts[OPT_SCM_TYPE]
        File localPath
        String outputFile = opts[OPT_OUTPUT_FILE]

        // validate scm type
        if (type) {
            if (!type.equalsIgnoreCase(SCM_GIT)) {
                logger.error("Unrecognized SCM type '{}'. Expected '{}'.", type, SCM_GIT)
                return EXIT_CODE_USER_ERROR
            } else {
                logger.info("Provided SCM type: git")
            }
        } else {
            // Without --scm-type the tool assumes git; nothing is inspected to detect it.
            logger.info("Detected SCM type: git")
        }

        // validate scm branch and scm revision
        if (opts[OPT_SCM_BRANCH] && opts[OPT_SCM_REVISION]) {
            logger.error("Both --scm-branch and --scm-revision were specified. Expected one only of --scm-branch and --scm-revision.")
            return EXIT_CODE_USER_ERROR
        }

        def scm = new GitScm(logger)

        // validate checkout dir
        localPath = opts[OPT_SCM_CHECKOUT_DIR] != null ? new File(opts[OPT_SCM_CHECKOUT_DIR].toString()) : new File(scm.getDefaultCheckoutDir(opts))
        // Written back so GitScm.checkout and the final success message see the absolute path,
        // e.g. "src" becomes "/work/src".
        opts[OPT_SCM_CHECKOUT_DIR] = localPath.absolutePath
        // The checkout must create a fresh directory, so an existing one is a user error (exit
        // code 2).
        if (localPath.exists()) {
            logger.error("Checkout dir exists: \"{}\". Remove the dir or provide a non-existing dir to --scm-checkout-dir.", localPath.absolutePath)
            return EXIT_CODE_USER_ERROR
        }

        logger.info("Checking out from \"$url\" to \"${localPath.absolutePath}\".")
        try {
            retCode = scm.checkout(opts)
        } catch (IOException e) {
            logger.error('Error during checkout: \'{}\'', e.localizedMessage)
            logger.debug("IOException: ", e)
            retCode = EXIT_CODE_UNEXPECTED_ERROR
        }

        if (retCode == EXIT_CODE_SUCCESS) {
            if (outputFile) {
                // write checkout dir to outputFile
                try {
                    // Overwrites the file with localPath's string form, not the absolutised value
                    // stored in opts.
                    new File(outputFile).write(localPath.toString(), 'UTF-8')
                } catch (IOException e) {
                    logger.error('Failed to write the checkout dir "{}" to the output file "{}".', localPath.toString(), outputFile)
                    logger.debug("IOException: ", e)
                    return EXIT_CODE_UNEXPECTED_ERROR
                }
            }
            logger.info('Successfully checked out "{}" to dir "{}".', opts[OPT_SCM_URL], opts[OPT_SCM_CHECKOUT_DIR])
        } else {
            // Reached for any non-zero code from GitScm.checkout or for an IOException during
            // checkout, which is mapped to exit code 4.
            logger.error('Failed to checkout "{}".', opts[OPT_SCM_URL])
        }
        retCode
    }
}
