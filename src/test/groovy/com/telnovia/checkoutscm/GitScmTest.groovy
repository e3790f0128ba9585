/*
 * Tests GitScm alone, with a RecordingExecutor in place of the process runner, so no git runs. The
 * command lists and directories that checkout produces are compared with what the executor
 * recorded, and failures are forced by queuing exit codes. getDefaultCheckoutDir is checked
 * against a table of URLs.
 */
package com.telnovia.checkoutscm

import com.telnovia.checkoutscm.util.ProcessExecutor
import org.junit.jupiter.api.Test
import org.junit.jupiter.api.io.TempDir
import org.slf4j.Logger
import org.slf4j.helpers.NOPLogger

/** Rules GitScm rests on: the default dir name and the git commands checkout runs, in order. */
class GitScmTest {
    /** Records each command and its directory; answers with the next code in codes, else 0. */
    static class RecordingExecutor implements ProcessExecutor {
        /**
         * Each entry is [args, directory]; directory is null when an overload without a directory
         * was called.
         */
        List calls = []
        List<Integer> codes = []

        int execute(List<String> args, Logger logger) { execute(args, null, logger) }

        int execute(List<String> args, String directory, Logger logger) {
            calls << [args, directory]
            // Codes are used up in order, one per call, and an empty list means success, so only
            // the calls meant to fail need a code.
            codes ? codes.remove(0) : 0
        }

        int executeAndLogOutput(List<String> args, Logger logger) { execute(args, null, logger) }

        int executeAndLogOutput(List<String> args, String directory, Logger logger) {
            execute(args, directory, logger)
        }
    }

    RecordingExecutor executor = new RecordingExecutor()
    GitScm scm = new GitScm(NOPLogger.NOP_LOGGER, executor)

    @TempDir
    File dir

    @Test
    void defaultCheckoutDirIsTheLastPathPart() {
        // Trailing slashes, a .git suffix or trailing /.git part, .bundle, user info, ports and
        // surrounding blanks are dropped; 'host:22' yields host, and runs of tabs and newlines
        // inside the name become single spaces, e.g. 'my\tre\n\npo' gives 'my re po'.
        ['https://user@host:8080/a/b.git/': 'b', 'host:repo.git': 'repo', 'ssh://host/x.bundle': 'x',
         'host:22': 'host', 'file:///srv/a//': 'a', '/srv/b/.git': 'b', '  /srv/c.git  ': 'c',
         'http://host/my\tre\n\npo': 'my re po'].each { url, name ->
            assert scm.getDefaultCheckoutDir([(Constants.OPT_SCM_URL): url]) == name
        }
        def error = null
        try {
            scm.getDefaultCheckoutDir([(Constants.OPT_SCM_URL): '/'])
        } catch (RuntimeException e) {
            error = e
        }
        // '/' leaves no last part, so the method throws instead of returning a name.
        assert error?.message?.startsWith("Unable to determine a default checkout dir for '/'")
    }

    @Test
    void branchCloneRecursesSubmodulesAndReportsFailure() {
        assert scm.checkout([(Constants.OPT_SCM_URL): 'u', (Constants.OPT_SCM_CHECKOUT_DIR): 'd']) == 0
        // An empty revision counts as absent, so this call takes the branch path.
        assert scm.checkout([(Constants.OPT_SCM_URL): 'u', (Constants.OPT_SCM_CHECKOUT_DIR): 'd',
                             (Constants.OPT_SCM_BRANCH): 'b', (Constants.OPT_SCM_REVISION): '']) == 0
        // Without a revision, a single clone with --recurse-submodules does everything and is run
        // without a directory; --branch is added only when a branch is given.
        assert executor.calls == [
                [['git', 'clone', '--progress', '--recurse-submodules', 'u', 'd'], null],
                [['git', 'clone', '--progress', '--recurse-submodules', '--branch', 'b', 'u', 'd'], null]]
        // A nonzero clone code comes back as EXIT_CODE_UNEXPECTED_ERROR, not as git's own code.
        executor.codes = [128]
        assert scm.checkout([(Constants.OPT_SCM_URL): 'u', (Constants.OPT_SCM_CHECKOUT_DIR): 'd']) ==
                Constants.EXIT_CODE_UNEXPECTED_ERROR
    }

    @Test
    void revisionWinsAndInitsSubmodulesOnlyWithGitmodules() {
        // A real temporary dir is needed because checkout looks for .gitmodules inside the
        // checkout dir.
        Map opts = [(Constants.OPT_SCM_URL): 'u', (Constants.OPT_SCM_CHECKOUT_DIR): dir.path,
                    (Constants.OPT_SCM_BRANCH): 'b', (Constants.OPT_SCM_REVISION): 'r']
        // With a revision the branch is ignored, the clone skips checkout, and every later command
        // runs inside the checkout dir.
        def clone = [['git', 'clone', '--progress', '--no-checkout', 'u', dir.path], null]
        def checkout = [['git', 'checkout', '-f', 'r'], dir.path]
        assert scm.checkout(opts) == 0
        assert executor.calls == [clone, checkout]
        executor.calls.clear()
        // Only the file's presence matters: even empty, it triggers submodule init and update.
        new File(dir, '.gitmodules').text = ''
        assert scm.checkout(opts) == 0
        assert executor.calls == [clone, checkout, [['git', 'submodule', 'init'], dir.path],
                                  [['git', 'submodule', 'update', '--recursive'], dir.path]]
    }

    @Test
    void revisionPathStopsAtTheFirstFailure() {
        new File(dir, '.gitmodules').text = ''
        Map opts = [(Constants.OPT_SCM_URL): 'u', (Constants.OPT_SCM_CHECKOUT_DIR): dir.path,
                    (Constants.OPT_SCM_REVISION): 'r']
        (1..4).each { failing ->
            executor.calls.clear()
            // For failing = 3 the codes are [0, 0, 1]: clone and checkout succeed, submodule init
            // fails, and the call count of 3 shows update never runs.
            executor.codes = [0] * (failing - 1) + [1]
            assert scm.checkout(opts) == Constants.EXIT_CODE_UNEXPECTED_ERROR
            assert executor.calls.size() == failing
        }
    }
}
