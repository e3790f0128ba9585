/*
 * Shared constants for the checkout tool: process exit codes, the classpath path of the usage
 * text, the one supported SCM type, the option keys and the console log pattern.
 */
package com.telnovia.checkoutscm

/**
 * A holder for static values only; the private constructor stops instances.
 */
class Constants {
    public static final int EXIT_CODE_SUCCESS = 0
    public static final int EXIT_CODE_NOTFOUND = 1
    public static final int EXIT_CODE_USER_ERROR = 2
    public static final int EXIT_CODE_UNEXPECTED_ERROR = 4

    public static final String RESOURCE_DOCOPTS = '/cov-checkout-scm.docopts'

    public static final String SCM_GIT = 'git'

    /**
     * These strings are the keys of the map Docopt returns, so they must match the option names in
     * the usage resource.
     */
    public static final String OPT_SCM_URL = '--scm-url'
    public static final String OPT_SCM_TYPE = '--scm-type'
    public static final String OPT_SCM_CHECKOUT_DIR = '--scm-checkout-dir'
    public static final String OPT_SCM_BRANCH = '--scm-branch'
    public static final String OPT_SCM_REVISION = '--scm-revision'
    public static final String OPT_OUTPUT_FILE = '--output-file'
    public static final String OPT_DEBUG = '--debug'
    public static final String OPT_HELP = '--help'

    public static final String LOG_CONSOLE_FMT = '[%level] %msg%n'

    private Constants() {
    }
}
