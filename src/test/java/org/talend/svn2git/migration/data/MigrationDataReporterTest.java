/*
 * Tests a reporter that walks each branch folder under a base folder and checks every repository's
 * sorted svn project list against its data, extra and exclude files, printing the findings to
 * standard output. Each test lays out files in a temporary folder with write, and run captures
 * what main prints so it can be matched exactly.
 */
package org.talend.svn2git.migration.data;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.IOException;
import java.io.PrintStream;
import java.nio.file.Files;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

public class MigrationDataReporterTest {

    @Rule
    public TemporaryFolder tmp = new TemporaryFolder();

    /**
     * Creates missing parent folders and joins the lines with single newlines and no trailing
     * newline, written as UTF-8.
     */
    private File write(String path, String... lines) throws IOException {
        File f = new File(tmp.getRoot(), path);
        f.getParentFile().mkdirs();
        Files.write(f.toPath(), String.join("\n", lines).getBytes("UTF-8"));
        return f;
    }

    /**
     * Restoring System.out in finally keeps a throwing main from leaving later tests printing into
     * this buffer.
     */
    private String run() throws Exception {
        PrintStream out = System.out;
        ByteArrayOutputStream buffer = new ByteArrayOutputStream();
        System.setOut(new PrintStream(buffer, true, "UTF-8"));
        try {
            MigrationDataReporter.main(new String[] { tmp.getRoot().getPath() });
        } finally {
            System.setOut(out);
        }
        return buffer.toString("UTF-8");
    }

    @Test
    public void reportsEachFindingWithItsFilesAndProjects() throws Exception {
        // For core, zz is in the data file but not in svn, a appears twice, b is in both data and
        // extra, c is in both exclude and extra, and d and e are in no file, so each finding
        // appears once; clean matches fully and gets no section.
        write("trunk/svn/core.sorted", "a", "b", "c", "d", "e");
        File data = write("trunk/core2git.txt", "a", "zz", "a", "b");
        File extra = write("trunk/core2git-extra.txt", "b", "c");
        File exclude = write("trunk/exclude/core2git.exclude", "c");
        write("trunk/svn/clean.sorted", "x");
        write("trunk/clean2git.txt", "x");

        String out = run();

        assertTrue(out, out.contains("----------------Branch: trunk"));
        assertTrue(out, out.contains(" >>START++++++SVN Repository:core\n"));
        assertTrue(out, out.contains("  @Should be wrong to add in data file: \n   >>" + data + "\n      |-zz\n\n"));
        assertTrue(out, out.contains("  &Duplicate bundles in data file: \n   >>" + data + "\n      |-a\n\n"));
        assertTrue(out, out.contains("  #Some projects are existed in both data files: \n   >>" + data
                + "\n   >>" + extra + "\n      |-b\n\n"));
        assertTrue(out, out.contains("  #Some projects are existed in both data files: \n   >>" + exclude
                + "\n   >>" + extra + "\n      |-c\n\n"));
        assertTrue(out, out.contains("  $Some projects missed in data files possibly:\n      |-d\n      |-e\n\n"
                + " <<END++++++SVN Repository:core\n"));
        assertFalse(out, out.contains("SVN Repository:clean"));
    }

    @Test
    public void trimsLinesCountsExcludedProjectsAndSkipsBranchesWithoutSvn() throws Exception {
        // Padded or slash-ended names like "  p1/  " and " p2/" still match, blank lines are
        // ignored, and p3 counts as covered through the exclude file, so only p4 is reported
        // missing.
        write("trunk/svn/core.sorted", "  p1/  ", "", "p2", "p3", "p4");
        write("trunk/core2git.txt", "p1", "   ", " p2/");
        write("trunk/exclude/core2git.exclude", "p3");
        // This branch has no svn folder, so it produces no branch header.
        write("nosvn/core2git.txt", "p1");

        String out = run();

        assertFalse(out, out.contains("@Should be wrong"));
        assertTrue(out, out.contains("  $Some projects missed in data files possibly:\n      |-p4\n\n"));
        assertFalse(out, out.contains("Branch: nosvn"));
    }

    @Test
    public void refusesToStartWithoutBaseFolder() throws Exception {
        try {
            // An empty argument array must fail before any folder is read.
            MigrationDataReporter.main(new String[0]);
            fail();
        } catch (IllegalArgumentException e) {
            assertEquals("Must provide the base folder for migration data", e.getMessage());
        }
    }
}
