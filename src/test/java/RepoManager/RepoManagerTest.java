/*
 * Runs RepoManager_2 as a user does: in a child JVM, in a terminal made by script, from a common/
 * folder inside a throw-away tree, with the answers written to its standard input.
 */
package RepoManager;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.io.File;
import java.io.IOException;
import java.io.OutputStream;
import java.nio.charset.StandardCharsets;
import java.nio.file.DirectoryStream;
import java.nio.file.Files;
import java.nio.file.NoSuchFileException;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.TimeUnit;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

import RepoManager.common.ChildVerifier;
import RepoManager.docbook.ChangeFinder;

/**
 * Each test lays out files under the temporary tree and then drives the program in a child process
 * whose working directory is common/, which is where the masters live.
 */
public class RepoManagerTest {

    /**
     * JUnit makes a new directory for each test and removes it afterwards, so no test sees files
     * left by another.
     */
    @TempDir
    Path tree;

    Path common;

    /**
     * common must exist before any run, because ProcessBuilder.start fails when the working
     * directory is missing, even for tests that write no master.
     */
    @BeforeEach
    void makeCommon() throws IOException {
        common = Files.createDirectories(tree.resolve("common"));
    }

    @Test
    void helpListsModesAndSpikeMakesMarker() throws Exception {
        String help = run("", true, "--help");
        for (String mode : new String[]{"--find", "--propagate", "--verify", "--change", "--unify-entity"}) {
            assertTrue(help.contains(mode), mode);
        }
        // The marker is looked for in common/ because that is the child's working directory.
        run("", true, "--spike");
        assertTrue(Files.exists(common.resolve("spike.rm")));
    }

    @Test
    void findListsCopiesOfPresentAndMissingMasters() throws Exception {
        write("common/Conventions.xml", "master");
        write("bookA/en-US/Chapter.xml", "chapter");
        write("bookB/en-US/Conventions.xml", "copy");

        // Chapter.xml has no master in common/ while Conventions.xml has one, and copies of both
        // must be listed, with nothing from common/ itself.
        String out = run("", true, "--find", "Chapter.xml", "Conventions.xml");
        assertTrue(out.contains("bookA/en-US/Chapter.xml"), out);
        assertTrue(out.contains("bookB/en-US/Conventions.xml"), out);
        assertFalse(out.contains("common/"), out);

        // Without a mode flag the names go to --find.
        out = run("", true, "Conventions.xml");
        assertTrue(out.contains("bookB/en-US/Conventions.xml"), out);
    }

    @Test
    void propagateAsksOrForcesThenUnifiesEntities() throws Exception {
        String master = "<!ENTITY % BOOK_ENTITIES SYSTEM \"Common.ent\">\nmaster\n";
        write("common/Conventions.xml", master);
        write("bookA/en-US/BookA.ent", "");
        write("bookA/en-US/Conventions.xml", "a\n");
        write("bookB/en-US/Conventions.xml", "b\n");

        String out = run("\nn\n", true, "--propagate", "Conventions.xml");
        assertTrue(out.contains("Propagated 1 instances."), out);
        boolean aFirst = out.indexOf("bookA/en-US/Conventions.xml?") < out.indexOf("bookB/en-US/Conventions.xml?");
        assertEquals(aFirst, read("bookA/en-US/Conventions.xml").contains("master"));
        // If bookB came first it took the master verbatim, because bookB has no .ent file whose
        // name would replace Common.ent.
        assertEquals(aFirst ? "b\n" : master, read("bookB/en-US/Conventions.xml"));

        // With -f there are no prompts, so both copies are overwritten with no input given.
        out = run("", true, "-f", "--propagate", "Conventions.xml");
        assertTrue(out.contains("Propagated 2 instances."), out);
        // The BookA.ent beside this copy makes the master's entity reference change from
        // Common.ent to BookA.ent.
        assertEquals(master.replace("Common.ent", "BookA.ent"), read("bookA/en-US/Conventions.xml"));
        assertEquals(master, read("bookB/en-US/Conventions.xml"));
    }

    @Test
    void verifyFlagsDriftAndOverwritesChosenSide() throws Exception {
        write("common/Conventions.xml", "m\n");
        // "m" runs last because it overwrites the master, and each round resets only the two
        // copies.
        for (String answer : new String[]{"s", "c", "m"}) {
            write("bookA/en-US/Conventions.xml", "a\n");
            write("bookB/en-US/Conventions.xml", "b\n");
            String out = run(answer + "\n", true, "--verify", "Conventions.xml");
            // The output must name exactly one out-of-sync copy, and its path is taken from the
            // first match and then opened.
            Matcher flagged = Pattern.compile("File out of sync: (\\S+)").matcher(out);
            assertTrue(flagged.find(), out);
            String drifted = Files.readString(Paths.get(flagged.group(1)));
            assertFalse(flagged.find(), out);
            String masterNow = read("common/Conventions.xml");
            // "s" leaves both files as they were, "c" copies the master over the drifted copy, and
            // "m" copies the drifted copy over the master.
            switch (answer) {
                case "s":
                    assertTrue(!drifted.equals(masterNow) && masterNow.equals("m\n"));
                    break;
                case "c":
                    assertEquals("m\n", drifted);
                    break;
                default:
                    assertEquals(drifted, masterNow);
                    assertFalse(masterNow.equals("m\n"));
            }
        }

        // Copies equal to the master are compared without a prompt, and each file read is closed.
        write("common/Conventions.xml", "m\n");
        write("bookA/en-US/Conventions.xml", "m\n");
        write("bookB/en-US/Conventions.xml", "m\n");
        // The verifier runs inside this JVM rather than a child, so any descriptor it leaves open
        // shows up in openInTree.
        ChildVerifier verifier = new ChildVerifier();
        verifier.setSourcePath(new String[]{common.resolve("Conventions.xml").toString()});
        Files.walkFileTree(tree, verifier);
        verifier.reportResults();
        assertEquals(List.of(), openInTree());
    }

    @Test
    void changeAsksAtEachMatchingLine() throws Exception {
        // Guide.xml matches on two lines, while notes.txt, which is not .xml, must stay untouched.
        write("bookA/en-US/Guide.xml", "intro foo\nplain\nfoo again\n");
        write("bookA/en-US/notes.txt", "foo\n");
        write("bookA/en-US/Guide.xml~", "an editor's longer backup of the guide\n");

        // The empty answer accepts the change on "intro foo" and the "n" refuses it on "foo
        // again".
        String out = run("\nn\n", true, "--change", "foo", "bar");
        // Splitting with limit -1 keeps trailing empty pieces, so pieces minus one counts the
        // occurrences: one prompt gives 2 pieces and a count of 1.
        assertEquals(1, out.split("intro foo", -1).length - 1, out);
        assertEquals("intro bar\nplain\nfoo again\n", read("bookA/en-US/Guide.xml"));
        assertEquals("foo\n", read("bookA/en-US/notes.txt"));

        // Given only the old string, the program asks for the new one, and "baz" becomes the
        // replacement on the one matching line.
        out = run("baz\n", true, "--change", "again");
        assertTrue(out.contains("Specify new string"), out);
        assertEquals("intro bar\nplain\nfoo baz\n", read("bookA/en-US/Guide.xml"));

        // The walk closes each file it reads.
        Files.walkFileTree(tree, new ChangeFinder("foo", "bar"));
        assertEquals(List.of(), openInTree());
    }

    @Test
    void unifyEntityNamesTheTreesEntFile() throws Exception {
        // The .ent file in en-US names the target; subfolders need one "../" per level, and
        // Right.xml is already correct.
        write("bookA/en-US/BookA.ent", "");
        write("bookA/en-US/Book.xml", "<!ENTITY % BOOK_ENTITIES SYSTEM \"Old.ent\">\n");
        write("bookA/en-US/Book.xml~", "an editor's backup of the book, longer than the book itself\n");
        write("bookA/en-US/extras/Sub.xml", "  <!ENTITY % BOOK_ENTITIES SYSTEM \"../Old.ent\">\n");
        write("bookA/en-US/extras/deep/Deep.xml", "<!ENTITY % BOOK_ENTITIES SYSTEM \"../../Old.ent\">\n");
        write("bookA/en-US/Right.xml", "  <!ENTITY % BOOK_ENTITIES SYSTEM \"BookA.ent\">\n");

        run("", true, "--unify-entity");
        // The rewritten lines lose the leading spaces that Sub.xml had, while Right.xml, needing
        // no change, keeps its own.
        assertEquals("<!ENTITY % BOOK_ENTITIES SYSTEM \"BookA.ent\">\n", read("bookA/en-US/Book.xml"));
        assertEquals("<!ENTITY % BOOK_ENTITIES SYSTEM \"../BookA.ent\">\n", read("bookA/en-US/extras/Sub.xml"));
        assertEquals("<!ENTITY % BOOK_ENTITIES SYSTEM \"../../BookA.ent\">\n",
                read("bookA/en-US/extras/deep/Deep.xml"));
        assertEquals("  <!ENTITY % BOOK_ENTITIES SYSTEM \"BookA.ent\">\n", read("bookA/en-US/Right.xml"));
    }

    @Test
    void refusals() throws Exception {
        assertTrue(run("", true).contains("No file specified - exiting..."));
        // Without script the child's streams are pipes, so System.console() is null there.
        assertTrue(run("", false, "--find", "Chapter.xml").contains("No console available - exiting..."));
        // A name not ending in .xml is turned away, unlike Chapter.xml in the other tests.
        assertTrue(run("", true, "--find", "notes.txt").contains("No eligible files specified - exiting..."));
        assertTrue(run("", true, "--change").contains("No eligible arguments specified - exiting..."));
    }

    private void write(String name, String text) throws IOException {
        Path file = tree.resolve(name);
        Files.createDirectories(file.getParent());
        // Files.writeString creates or truncates, so rewriting a file inside a loop replaces its
        // whole content.
        Files.writeString(file, text);
    }

    private String read(String name) throws IOException {
        return Files.readString(tree.resolve(name));
    }

    /**
     * Lists the files under the tree that this JVM still holds open, as the links in /proc/self/fd
     * name them.
     */
    private List<Path> openInTree() throws IOException {
        List<Path> open = new ArrayList<>();
        // The descriptor links name real paths, so the root is resolved the same way, for example
        // when the temporary directory sits behind a symbolic link.
        Path root = tree.toRealPath();
        try (DirectoryStream<Path> descriptors = Files.newDirectoryStream(Paths.get("/proc/self/fd"))) {
            for (Path descriptor : descriptors) {
                try {
                    Path target = Files.readSymbolicLink(descriptor);
                    // Pipes and sockets read back as names such as "pipe:[...]", which never start
                    // with the root.
                    if (target.startsWith(root)) {
                        open.add(target);
                    }
                } catch (NoSuchFileException closedMeanwhile) {
                    // Another thread closed it after the listing.
                }
            }
        }
        return open;
    }

    /**
     * Starts the main class from common/ and returns all it printed; with terminal set it runs
     * inside script, so that System.console() is there.
     */
    private String run(String input, boolean terminal, String... args) throws Exception {
        List<String> command = new ArrayList<>();
        // The child uses the same Java installation as the test.
        command.add(Paths.get(System.getProperty("java.home"), "bin", "java").toString());
        command.add("-cp");
        // The class path is the single directory or jar that RepoManager_2 was loaded from.
        command.add(new File(RepoManager_2.class.getProtectionDomain().getCodeSource().getLocation().toURI()).getPath());
        command.add(RepoManager_2.class.getName());
        for (String arg : args) {
            command.add(arg);
        }
        if (terminal) {
            StringBuilder line = new StringBuilder();
            for (String part : command) {
                line.append(" '").append(part).append("'");
            }
            // script runs the single-quoted command line in a pseudo-terminal; -q silences its
            // banners, -e passes on the child's exit status, and /dev/null discards the
            // typescript.
            command = List.of("script", "-qec", line.toString().trim(), "/dev/null");
        }
        Process process = new ProcessBuilder(command).directory(common.toFile()).redirectErrorStream(true).start();
        // Closing stdin after the answers gives the child end of input once it has read them.
        try (OutputStream stdin = process.getOutputStream()) {
            stdin.write(input.getBytes(StandardCharsets.UTF_8));
        }
        // All output is read before waiting, so the child cannot stall on a full pipe, and its
        // stderr is included because the streams were merged.
        String out = new String(process.getInputStream().readAllBytes(), StandardCharsets.UTF_8);
        // waitFor returns false after 60 seconds if the child is still running, and the failure
        // message then shows what it printed.
        assertTrue(process.waitFor(60, TimeUnit.SECONDS), out);
        // The terminal ends lines with CRLF, and dropping the CR lets the tests compare against
        // "\n".
        return out.replace("\r", "");
    }
}
