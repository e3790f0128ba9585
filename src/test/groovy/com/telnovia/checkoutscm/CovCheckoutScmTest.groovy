/*
 * Runs the checkout program end to end. makeRepos builds, once per class, a local repository with
 * a submodule and a feature branch, then makes a bare clone of it. Each test starts the program in
 * a new java process whose working directory is a fresh temporary work dir. Both helpers add
 * GIT_ENV to the child's environment. Tests check the exit code, stdout, stderr and the files left
 * in work; the codes asserted are 0 for success, 1 for a usage error, 2 for refused input and 4
 * for an unexpected error.
 */
package com.telnovia.checkoutscm

import org.junit.jupiter.api.BeforeAll
import org.junit.jupiter.api.Test
import org.junit.jupiter.api.io.TempDir

/**
 * One test per job: the program runs in a child java process, as a user starts it, against
 * git repositories made here with the real git.
 */
class CovCheckoutScmTest {
    /**
     * GIT_CONFIG_COUNT with the KEY_0/VALUE_0 pair sets protocol.file.allow=always for every git
     * run without touching a config file, which lets git clone the submodule from a local path.
     * The author and committer variables let commits succeed on a machine with no git identity
     * set.
     */
    static final Map<String, String> GIT_ENV = [
            GIT_CONFIG_COUNT: '1', GIT_CONFIG_KEY_0: 'protocol.file.allow', GIT_CONFIG_VALUE_0: 'always',
            GIT_AUTHOR_NAME: 'test', GIT_AUTHOR_EMAIL: 'test@example.com',
            GIT_COMMITTER_NAME: 'test', GIT_COMMITTER_EMAIL: 'test@example.com']

    @TempDir
    static File repos
    /**
     * Set by makeRepos: bare is the absolute path of the bare clone passed as --scm-url, first is
     * the commit holding only a.txt, and feature is the tip of branch feature.
     */
    static String bare, first, feature

    /**
     * A new empty directory for each test, so the default checkout dir origin never exists when a
     * test starts.
     */
    @TempDir
    File work

    /**
     * Runs git in dir with GIT_ENV and returns its trimmed stdout; a nonzero exit fails the
     * calling test with git's stderr as the message.
     */
    static String git(File dir, String... args) {
        ProcessBuilder builder = new ProcessBuilder(['git', *args]).directory(dir)
        builder.environment().putAll(GIT_ENV)
        Process process = builder.start()
        def out = new StringBuilder(), err = new StringBuilder()
        // Both streams are read to the end before waitFor, so the child cannot block on a full
        // pipe.
        process.waitForProcessOutput(out, err)
        assert process.waitFor() == 0: err
        out.toString().trim()
    }

    /** main: a.txt, then the submodule sub; feature: f.txt on top of main. */
    @BeforeAll
    static void makeRepos() {
        File sub = new File(repos, 'sub'), origin = new File(repos, 'origin')
        [sub, origin]*.mkdirs()
        git(sub, 'init', '-q', '-b', 'main')
        new File(sub, 's.txt').text = 's'
        git(sub, 'add', '.')
        git(sub, 'commit', '-qm', 'sub')
        git(origin, 'init', '-q', '-b', 'main')
        new File(origin, 'a.txt').text = 'a'
        git(origin, 'add', '.')
        git(origin, 'commit', '-qm', 'first')
        // first is taken before the submodule is added, so checking it out leaves no .gitmodules;
        // the debug test relies on this to see 'No submodules to clone.'
        first = git(origin, 'rev-parse', 'HEAD')
        git(origin, 'submodule', '-q', 'add', sub.absolutePath, 'sub')
        git(origin, 'commit', '-qm', 'submodule')
        git(origin, 'checkout', '-qb', 'feature')
        new File(origin, 'f.txt').text = 'f'
        git(origin, 'add', '.')
        git(origin, 'commit', '-qm', 'feature')
        feature = git(origin, 'rev-parse', 'HEAD')
        // Switching back to main makes main the branch HEAD names, so a default clone of the bare
        // repository has no f.txt.
        git(origin, 'checkout', '-q', 'main')
        git(repos, 'clone', '-q', '--bare', origin.absolutePath, 'origin.git')
        bare = new File(repos, 'origin.git').absolutePath
    }

    /**
     * Starts the program class with the test JVM's own java binary and classpath, in work, and
     * returns the exit code and both outputs as text.
     */
    Map run(String... args) {
        String java = new File(System.getProperty('java.home'), 'bin/java').absolutePath
        ProcessBuilder builder = new ProcessBuilder([java, '-cp', System.getProperty('java.class.path'),
                                                     CovCheckoutScm.name, *args]).directory(work)
        builder.environment().putAll(GIT_ENV)
        Process process = builder.start()
        def out = new StringBuilder(), err = new StringBuilder()
        process.waitForProcessOutput(out, err)
        [code: process.waitFor(), out: out.toString(), err: err.toString()]
    }

    @Test
    void clonesTheDefaultBranchIntoADirNamedFromTheUrl() {
        def result = run("--scm-url=$bare")
        assert result.code == 0
        assert result.out.contains('Successfully checked out')
        // The dir name origin comes from the last part of the bare path origin.git without .git;
        // sub/s.txt shows the submodule was cloned too.
        assert new File(work, 'origin/a.txt').exists() && new File(work, 'origin/sub/s.txt').exists()
        assert !new File(work, 'origin/f.txt').exists()
    }

    @Test
    void urlThatLeavesNoNameIsAnUnexpectedError() {
        def result = run('--scm-url=/')
        assert result.code == 4
        assert result.err.contains("Unable to determine a default checkout dir for '/'")
    }

    @Test
    void clonesOneBranchWithSubmodules() {
        assert run("--scm-url=$bare", '--scm-branch=feature').code == 0
        assert new File(work, 'origin/f.txt').exists() && new File(work, 'origin/sub/s.txt').exists()
        assert git(new File(work, 'origin'), 'rev-parse', 'HEAD') == feature
    }

    @Test
    void checksOutOneRevisionWithSubmodules() {
        assert run("--scm-url=$bare", "--scm-revision=$feature").code == 0
        assert git(new File(work, 'origin'), 'rev-parse', 'HEAD') == feature
        assert new File(work, 'origin/sub/s.txt').exists()
    }

    @Test
    void clonesIntoAGivenDirAndRefusesAnExistingOne() {
        def result = run("--scm-url=$bare", '--scm-checkout-dir=src')
        assert result.code == 0
        // A relative dir was passed, but the message shows it as an absolute path under work.
        assert result.out.contains("to dir \"${new File(work, 'src').absolutePath}\"")
        assert new File(work, 'src/a.txt').exists()
        // The second run meets the dir made by the first.
        result = run("--scm-url=$bare", '--scm-checkout-dir=src')
        assert result.code == 2
        assert result.err.contains('Checkout dir exists')
    }

    @Test
    void writesTheCheckoutDirToAFile() {
        assert run("--scm-url=$bare", '--output-file=out.txt').code == 0
        // The file holds the dir exactly as chosen, relative and with no trailing newline.
        assert new File(work, 'out.txt').text == 'origin'
        // The parent dir missing does not exist, so writing the file fails and the run ends with
        // 4.
        def result = run("--scm-url=$bare", '--scm-checkout-dir=other', '--output-file=missing/out.txt')
        assert result.code == 4
        assert result.err.contains('Failed to write the checkout dir "other"')
    }

    @Test
    void acceptsGitInAnyCaseAndRefusesOtherTypes() {
        def result = run("--scm-url=$bare", '--scm-type=GIT')
        assert result.code == 0
        assert result.out.contains('Provided SCM type: git')
        result = run("--scm-url=$bare", '--scm-type=svn', '--scm-checkout-dir=svn')
        assert result.code == 2
        assert result.err.contains("Unrecognized SCM type 'svn'")
        // The type is refused before any clone, so no svn dir is made.
        assert !new File(work, 'svn').exists()
    }

    @Test
    void refusesBranchAndRevisionTogether() {
        def result = run("--scm-url=$bare", '--scm-branch=feature', "--scm-revision=$first")
        assert result.code == 2
        assert result.err.contains('Both --scm-branch and --scm-revision were specified')
        assert !new File(work, 'origin').exists()
    }

    @Test
    void reportsAFailingCloneOrCheckout() {
        // A missing branch makes the clone itself fail, while a missing revision clones and then
        // fails at checkout, so each error names its own git step.
        def result = run("--scm-url=$bare", '--scm-branch=nothere')
        assert result.code == 4
        assert result.err =~ /\[ERROR] Git clone failed unexpectedly with code \d+/
        assert result.err.contains("[ERROR] Failed to checkout \"$bare\"")
        result = run("--scm-url=$bare", '--scm-revision=nothere', '--scm-checkout-dir=rev')
        assert result.code == 4
        assert result.err =~ /\[ERROR] Git checkout failed unexpectedly with code \d+/
    }

    @Test
    void printsUsageVersionAndUsageErrors() {
        def result = run('--help')
        assert result.code == 0
        assert result.out.contains('--scm-checkout-dir=<dir>')
        assert run('--version').out.trim() == 'cov-checkout-scm 1.0.0'
        assert run("--scm-url=$bare", '--bogus').code == 1
        // --debug alone gives no --scm-url, and the run ends as a usage error.
        assert run('--debug').code == 1
        assert !new File(work, 'origin').exists()
    }

    @Test
    void debugPrintsOptionsSkippedSubmodulesAndStackTraces() {
        def result = run("--scm-url=$bare", "--scm-revision=$first", '--debug')
        assert result.code == 0
        assert result.out.contains("[DEBUG] {--scm-url=$bare")
        assert result.out.contains('[DEBUG] No submodules to clone.')
        assert git(new File(work, 'origin'), 'rev-parse', 'HEAD') == first
        result = run('--scm-url=/', '--debug')
        assert result.code == 4
        // Stack traces are printed only with --debug; without it, the same error gives just its
        // message.
        assert result.err.contains('\tat com.telnovia.checkoutscm.GitScm.getDefaultCheckoutDir')
        assert !run('--scm-url=/').err.contains('\tat ')
    }

    @Test
    void logsErrorsToStderrAndTheRestToStdout() {
        def result = run("--scm-url=$bare", '--scm-type=git', '--scm-branch=feature', "--scm-revision=$first")
        // Exactly one INFO line reaches stdout and one line reaches stderr, because the conflict
        // is reported before any git command runs.
        assert result.out == '[INFO] Provided SCM type: git' + System.lineSeparator()
        assert result.err.startsWith('[ERROR] Both --scm-branch')
        assert result.err.readLines().size() == 1
    }
}
