/*
 * Clones a Git repository by running git commands through an injected process executor, and
 * derives a default checkout directory name from a repository URL. When a revision option is set,
 * checkout clones without a working tree, force-checks out that revision, then initialises and
 * updates submodules if the tree has a .gitmodules file. Otherwise it clones a single named
 * branch, or the remote default, with submodules recursed. Each path stops at the first failing
 * git command, and any nonzero git exit becomes Constants.EXIT_CODE_UNEXPECTED_ERROR.
 */
package com.telnovia.checkoutscm

import com.telnovia.checkoutscm.util.ProcessExecutor
import com.telnovia.checkoutscm.util.ProcessExecutorImpl
import groovy.transform.PackageScope
import org.slf4j.Logger

class GitScm {
    final Logger _logger
    final ProcessExecutor processExecutor

    public GitScm(Logger logger) {
        this(logger, new ProcessExecutorImpl())
    }

    /**
     * Lets callers in this package supply their own ProcessExecutor; the public constructor
     * delegates here with a ProcessExecutorImpl.
     */
    @PackageScope
    GitScm(Logger logger, ProcessExecutor processExecutor) {
        _logger = logger
        this.processExecutor = processExecutor
    }

    public String getDefaultCheckoutDir(Map<String, Object> opts) {
        String url = opts[Constants.OPT_SCM_URL]
        url = url.trim()
        // strip protocol
        url = url.replaceFirst('^.*://','')
        // strip user@ if present
        url = url.replaceFirst('^[^/\\\\]*@','')
        // remove trailing whitespace and slash characters
        url = url.replaceFirst('[\\s/\\\\]+$','')
        // remove trailing .git
        url = url.replaceFirst('[/\\\\]\\.git$','')
        // remove trailing slash or backslash characters again
        url = url.replaceFirst('[/\\\\]+$','')
        // if only host:port remains, strip the port
        if (!(url =~ '/') && (url =~ ':')) {
            // Example: 'host:22' becomes 'host', so the host name itself becomes the directory
            // name.
            url = url.replaceFirst(':[\\d]*$','')
        }
        // extract last component of path
        int ptr = url.length()
        // Walks back to the last slash, backslash or colon, so an scp-style 'host:repo.git' yields
        // 'repo.git'.
        while (ptr>0 && !(url[ptr-1]=~'[\\\\/:]')) {
            ptr--
        }
        url = url.substring(ptr)
        // remove any trailing .git or .bundle
        url = url.replaceFirst('\\.(git|bundle)$','')
        // replace all consecutive control or space characters with single space
        // also converts all tabs, newlines (etc) to simple space
        url = url.replaceAll('[\\p{Cntrl} ]+',' ')

        if (url.length() == 0 || url ==~ '^/$') {
            throw new RuntimeException("Unable to determine a default checkout dir for '${opts[Constants.OPT_SCM_URL]}'. Please use --scm-checkout-dir.")
        }
        return url
    }

    public int checkout(Map<String,Object> opts) {
        String url = opts[Constants.OPT_SCM_URL]
        String localPath = opts[Constants.OPT_SCM_CHECKOUT_DIR]
        // Any Groovy-truthy revision wins and the branch option is ignored; an empty string or 0
        // falls through to the branch clone.
        if (opts[Constants.OPT_SCM_REVISION]) {
            return cloneRevision(url, localPath, opts[Constants.OPT_SCM_REVISION])
        } else {
            return cloneBranch(url, localPath, opts[Constants.OPT_SCM_BRANCH])
        }
    }

    @PackageScope
    int cloneRevision(String url, String localPath, def revision) {
        _logger.info("Cloning specific revision '{}'.", revision)

        // Cloning with --no-checkout means the working tree is written only once, by the forced
        // checkout of the requested revision.
        int retCode = cloneRevisionWithoutCheckout(url, localPath)
        if (retCode != Constants.EXIT_CODE_SUCCESS) {
            return retCode
        }

        retCode = checkoutRevision(localPath, revision)
        if (retCode != Constants.EXIT_CODE_SUCCESS) {
            return retCode
        }

        // Submodules need their own step here because this clone did not pass
        // --recurse-submodules.
        retCode = checkoutSubmodules(localPath)
        return retCode
    }

    @PackageScope
    int cloneRevisionWithoutCheckout(String url, String localPath) {
        List cloneArgs = ["git", "clone", "--progress", "--no-checkout", url, localPath]
        int retCode = processExecutor.execute(cloneArgs, _logger)
        if (retCode != 0) {
            _logger.error("Git clone failed unexpectedly with code {}.", retCode)
        }

        // The actual git exit code is logged but not returned to the caller.
        return retCode == 0 ? Constants.EXIT_CODE_SUCCESS : Constants.EXIT_CODE_UNEXPECTED_ERROR
    }

    @PackageScope
    int checkoutRevision(String localPath, def revision) {
        def checkoutArgs = ["git", "checkout", "-f", revision.toString()]
        int retCode = processExecutor.execute(checkoutArgs, localPath, _logger)
        if (retCode != 0) {
            _logger.error("Git checkout failed unexpectedly with code {}.", retCode)
        }
        return retCode == 0 ? Constants.EXIT_CODE_SUCCESS : Constants.EXIT_CODE_UNEXPECTED_ERROR
    }

    @PackageScope
    int checkoutSubmodules(String localPath) {
        // Looks for .gitmodules in the checked-out tree, so this must run after checkoutRevision.
        File gitmodules = new File(new File(localPath), ".gitmodules")
        if (!gitmodules.exists()) {
            _logger.debug("No submodules to clone.")
            return Constants.EXIT_CODE_SUCCESS
        }

        def initArgs = ["git", "submodule", "init"]
        int retCode = processExecutor.execute(initArgs, localPath, _logger)
        if (retCode != 0) {
            _logger.error("Git submodule init failed unexpectedly with code {}.", retCode)
            return Constants.EXIT_CODE_UNEXPECTED_ERROR
        }

        def updateArgs = ["git", "submodule", "update", "--recursive"]
        retCode = processExecutor.execute(updateArgs, localPath, _logger)
        if (retCode != 0) {
            _logger.error("Git submodule update failed unexpectedly with code {}.", retCode)
        }
        return retCode == 0 ? Constants.EXIT_CODE_SUCCESS : Constants.EXIT_CODE_UNEXPECTED_ERROR
    }

    @PackageScope
    int cloneBranch(String url, String localPath, def branch) {
        def cloneArgs = ["git", "clone", "--progress", "--recurse-submodules"]
        // Without a branch option, git clones the remote's default branch.
        if (branch) {
            cloneArgs += ["--branch", branch.toString()]
        }
        cloneArgs += [url, localPath]
        int retCode = processExecutor.execute(cloneArgs, _logger)
        if (retCode != 0) {
            _logger.error("Git clone failed unexpectedly with code {}.", retCode)
        }
        return retCode == 0 ? Constants.EXIT_CODE_SUCCESS : Constants.EXIT_CODE_UNEXPECTED_ERROR
    }
}
