/*
 * Audits svn-to-git migration data under a base folder given as the first argument, with one
 * subfolder per branch. For each branch it gathers three sets of files: ".txt" data files,
 * ".exclude" files in an "exclude" subfolder (both grouped by repository), and one ".sorted"
 * project list per repository in an "svn" subfolder. The report then walks each branch and
 * repository found in the svn lists. It reads every file as trimmed project lines and prints, per
 * repository, projects absent from svn, duplicates inside a file, projects shared between files,
 * and svn projects that no data or exclude file lists.
 */
package org.talend.svn2git.migration.data;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileFilter;
import java.io.FileNotFoundException;
import java.io.FileReader;
import java.io.IOException;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class MigrationDataReporter {

    /**
     * Root folder whose immediate subdirectories are treated as branches; set by
     * checkAndSetArguments before report runs.
     */
    private File baseFolder;

    /**
     * Repository names skipped by the report; compared against the svn file name up to its first
     * dot.
     */
    private List<String> filterRepos = new ArrayList<String>();

    public MigrationDataReporter() {

    }

    /**
     * Argument checking must come first because report reads baseFolder; any further arguments are
     * ignored.
     */
    public static void main(String[] args) throws Exception {
        MigrationDataReporter mdReporter = new MigrationDataReporter();
        mdReporter.checkAndSetArguments(args);

        mdReporter.report();
    }

    private void checkAndSetArguments(String[] args) throws FileNotFoundException {
        if (args.length <= 0) {
            throw new IllegalArgumentException("Must provide the base folder for migration data");
        }
        baseFolder = new File(args[0]);
    }

    /**
     * The three file maps are all keyed by branch folder name and then by repository name, so
     * report can look up the same branch and repository in each.
     */
    private void report() {

        Map<String, File> branchesFolder = getBranchesFolder();

        Map<String, Map<String, List<File>>> svn2GitDataFiles =
                listSvn2GitDataFiles(branchesFolder);

        Map<String, Map<String, List<File>>> svn2GitExcludeDataFiles =
                listSvn2GitExcludeDataFiles(branchesFolder);

        Map<String, Map<String, File>> svnRepoDataFiles =
                listSvnRepoDataFiles(branchesFolder);

        report(svn2GitDataFiles, svn2GitExcludeDataFiles, svnRepoDataFiles);
    }

    /**
     * Only directories count as branches. If baseFolder cannot be listed, listFiles returns null
     * and the result is an empty map, so nothing is reported.
     */
    private Map<String, File> getBranchesFolder() {
        Map<String, File> branchesFolderMap = new HashMap<String, File>();

        File[] branchesFolder = baseFolder.listFiles(new FileFilter() {

            @Override
            public boolean accept(File f) {
                return f.isDirectory();
            }
        });
        if (branchesFolder != null) {
            for (File bFolder : branchesFolder) {
                branchesFolderMap.put(bFolder.getName(), bFolder);
            }
        }
        return branchesFolderMap;
    }

    private Map<String, Map<String, List<File>>> listSvn2GitDataFiles(Map<String, File> branchesFolder) {
        return listMigrationDataFiles(branchesFolder, null, ".txt");
    }

    private Map<String, Map<String, List<File>>> listSvn2GitExcludeDataFiles(Map<String, File> branchesFolder) {
        return listMigrationDataFiles(branchesFolder, "exclude", ".exclude");
    }

    /**
     * A null or empty subFolder means files are read directly from the branch folder. A branch
     * whose data folder is missing or unreadable gets no entry at all, unlike a branch that exists
     * but holds no matching files, which gets an empty map.
     */
    private Map<String, Map<String, List<File>>> listMigrationDataFiles(Map<String, File> branchesFolder,
            String subFolder, final String extension) {
        Map<String, Map<String, List<File>>> dataFilesMap = new HashMap<String, Map<String, List<File>>>();
        for (String branchName : branchesFolder.keySet()) {
            File branchFolder = branchesFolder.get(branchName);

            File dataFolder = branchFolder;
            if (subFolder != null && subFolder.length() > 0) {
                dataFolder = new File(branchFolder, subFolder);
            }

            File[] dataFiles = dataFolder.listFiles(new FileFilter() {

                @Override
                public boolean accept(File f) {
                    if (f.isFile() && f.getName().endsWith(extension)) {
                        return true;
                    }
                    return false;
                }
            });
            if (dataFiles != null) {
                HashMap<String, List<File>> repositoriesMap = new HashMap<String, List<File>>();
                dataFilesMap.put(branchFolder.getName(), repositoriesMap);

                for (File dataFile : dataFiles) {
                    String dataFileName = dataFile.getName();
                    // The repository name is the text before the first "2": "core2git.txt" splits
                    // into ["core", "git.txt"] and is grouped under "core". A name with no "2", or
                    // one whose only "2" comes at the end (split drops trailing empty strings),
                    // yields one element and is rejected.
                    String[] split = dataFileName.split("2");
                    if (split.length >= 2) {
                        String repoName = split[0];
                        List<File> list = repositoriesMap.get(repoName);
                        if (list == null) {
                            list = new ArrayList<File>();
                            repositoriesMap.put(repoName, list);
                        }
                        list.add(dataFile);
                    } else {
                        System.err.println("Not data file: " + dataFile);
                    }
                }
            }
        }
        return dataFilesMap;
    }

    /**
     * Unlike the data files, each repository here maps to a single file; a second file with the
     * same repository prefix would replace the first.
     */
    private Map<String, Map<String, File>> listSvnRepoDataFiles(Map<String, File> branchesFolder) {
        // repo's data
        Map<String, Map<String, File>> repoDataMap = new HashMap<String, Map<String, File>>();
        for (String branchName : branchesFolder.keySet()) {
            File branchFolder = branchesFolder.get(branchName);
            File svnFolder = new File(branchFolder, "svn");
            if (!svnFolder.exists()) {
                System.err.println("No svn folder for current branche: " + branchFolder);
                continue;
            }
            // list all repo files with .sorted
            File[] repoSortedFiles = svnFolder.listFiles(new FileFilter() {

                @Override
                public boolean accept(File f) {
                    if (f.isFile() && f.getName().endsWith(".sorted")) {
                        return true;
                    }
                    return false;
                }
            });
            if (repoSortedFiles != null) {
                Map<String, File> repoMap = new HashMap<String, File>();
                repoDataMap.put(branchName, repoMap);

                for (File repoFile : repoSortedFiles) {
                    String fileName = repoFile.getName();
                    int p = fileName.indexOf('.');
                    // The filter guarantees the name ends in ".sorted", so a dot always exists:
                    // "core.sorted" gives "core", and "core.v1.sorted" also gives "core".
                    String repo = fileName.substring(0, p);
                    repoMap.put(repo, repoFile);
                }
            }
        }
        return repoDataMap;
    }

    private void report(Map<String, Map<String, List<File>>> svn2GitDataFiles,
            Map<String, Map<String, List<File>>> svn2GitExcludeDataFiles,
            Map<String, Map<String, File>> svnRepoDataFiles) {

        // Branches come from the svn map, so a branch without an svn folder is never reported even
        // if it has data files. Sorting makes the output order stable.
        List<String> branchesList = new ArrayList<String>(svnRepoDataFiles.keySet());
        Collections.sort(branchesList);
        for (String branch : branchesList) {
            System.out.println();
            System.out.println("----------------Branch: " + branch);

            Map<String, File> svnRepoMap = svnRepoDataFiles.get(branch);
            List<String> reposList = new ArrayList<String>(svnRepoMap.keySet());
            Collections.sort(reposList);
            for (String repo : reposList) {
                if (filterRepos.contains(repo)) {
                    continue;
                }
                File svnRepoFile = svnRepoMap.get(repo);

                // The whole block for a repository is buffered and printed only when otherOutput
                // shows a problem was found, so repositories with nothing to report stay silent.
                StringBuilder consoleString = new StringBuilder(1000);
                consoleString.append(" >>START++++++SVN Repository:" + repo);
                consoleString.append('\n');
                boolean otherOutput = false;

                Map<String, List<File>> dataMap = svn2GitDataFiles.get(branch);
                // Without svn2git data for the branch or repository, nothing is checked; the gap
                // goes to stderr and the loop moves to the next repository.
                if (dataMap == null) {
                    System.err.println("There is no svn2git data for " + branch);
                    continue;
                }

                List<File> dataList = dataMap.get(repo);
                if (dataList == null) {
                    System.err.println("There is no svn2git data for {" + branch + "} with " + repo);
                    continue;
                }

                List<String> svnProjects = readDatas(svnRepoFile);

                // the data file
                StringBuilder dataConsoleString = new StringBuilder(200);
                // File=data projects
                Map<File, List<String>> recordDataMap = report4DataFiles(dataList, svnProjects,
                        dataConsoleString);

                // Starts empty so that the duplicate checks below still work when the branch or
                // repository has no exclude files.
                Map<File, List<String>> excludeRecordDataMap = new HashMap<File, List<String>>();
                // the exclude data file
                Map<String, List<File>> excludeDataMap = svn2GitExcludeDataFiles.get(branch);
                if (excludeDataMap != null) {
                    List<File> excludeDataList = excludeDataMap.get(repo);
                    if (excludeDataList != null && !excludeDataList.isEmpty()) {
                        excludeRecordDataMap = report4DataFiles(excludeDataList, svnProjects,
                                dataConsoleString);
                    }
                }

                if (dataConsoleString.length() > 0) {
                    otherOutput = true;
                    consoleString.append(dataConsoleString.toString());
                }

                List<String> dataAllProject = new ArrayList<String>();
                List<String> excludeDataAllProject = new ArrayList<String>();
                // check duplicate:data/data, exclude/exclude and data/exclude
                StringBuilder duplicatedDataConsoleString = new StringBuilder(200);
                // The first two calls also collect every project listed in data files and in
                // exclude files respectively. The third call compares exclude files against data
                // files, so its collected list is discarded to avoid counting exclude projects
                // twice.
                duplicatedDataConsoleString.append(getDuplicatedProjectReport(recordDataMap,
                        recordDataMap, dataAllProject));
                duplicatedDataConsoleString.append(getDuplicatedProjectReport(
                        excludeRecordDataMap, excludeRecordDataMap, excludeDataAllProject));
                duplicatedDataConsoleString.append(getDuplicatedProjectReport(
                        excludeRecordDataMap, recordDataMap, new ArrayList<String>()));

                if (duplicatedDataConsoleString.length() > 0) {
                    otherOutput = true;
                    consoleString.append(duplicatedDataConsoleString.toString());
                }

                // is missing ?
                List<String> svnAllProjects = new ArrayList<String>(svnProjects);
                svnAllProjects.removeAll(dataAllProject);
                svnAllProjects.removeAll(excludeDataAllProject);
                if (!svnAllProjects.isEmpty()) {
                    otherOutput = true;
                    consoleString.append("  $Some projects missed in data files possibly:");
                    consoleString.append('\n');
                    for (String p : svnAllProjects) {
                        consoleString.append("      |-" + p);
                        consoleString.append('\n');
                    }
                    consoleString.append('\n');
                }

                consoleString.append(" <<END++++++SVN Repository:" + repo);
                consoleString.append('\n');
                consoleString.append('\n');

                if (otherOutput) {
                    System.out.println(consoleString.toString());
                }
            }
            System.out.println();
            System.out.println("*************************************************************");
        }
    }

    /**
     * Each line is trimmed and loses one trailing slash: "  core/ " becomes "core", and "/"
     * becomes empty. Empty lines are skipped. On a read error the stack trace is printed and the
     * lines read so far are returned.
     */
    private List<String> readDatas(File f) {
        List<String> lines = new ArrayList<String>();
        BufferedReader br = null;
        try {
            br = new BufferedReader(new FileReader(f));
            String line;
            while ((line = br.readLine()) != null) {
                // Trimming happens before the slash check, so a slash followed by spaces is still
                // removed.
                if ((line = line.trim()).endsWith("/")) {
                    line = line.substring(0, line.length() - 1);
                }
                if (line.equals("")) {
                    continue;
                }
                lines.add(line);
            }
        } catch (IOException e) {
            e.printStackTrace();
        } finally {
            if (br != null) {
                try {
                    br.close();
                } catch (IOException e) {
                }
            }
        }
        return lines;
    }

    /**
     * Returns each file's parsed project list keyed by that file, for the duplicate checks that
     * follow. The problems found go into consoleString.
     */
    private Map<File, List<String>> report4DataFiles(List<File> dataList, List<String> svnProjects,
            StringBuilder consoleString) {
        // File=data projects
        Map<File, List<String>> recordDataMap = new HashMap<File, List<String>>();

        for (File dataFile : dataList) {
            List<String> dataProjects = readDatas(dataFile);
            recordDataMap.put(dataFile, dataProjects);

            // should be wrong
            List<String> nonExistedList = new ArrayList<String>(dataProjects);
            nonExistedList.removeAll(svnProjects);
            if (!nonExistedList.isEmpty()) {
                consoleString.append("  @Should be wrong to add in data file: ");
                consoleString.append('\n');
                consoleString.append("   >>" + dataFile);
                consoleString.append('\n');

                for (String p : nonExistedList) {
                    consoleString.append("      |-" + p);
                    consoleString.append('\n');
                }
                consoleString.append('\n');
            }

            // internal duplication
            List<String> duplicateList = new ArrayList<String>();
            List<String> tmpList = new ArrayList<String>();
            for (String p : dataProjects) {
                if (tmpList.contains(p)) {
                    duplicateList.add(p);
                } else {
                    tmpList.add(p);
                }
            }
            if (!duplicateList.isEmpty()) {
                consoleString.append("  &Duplicate bundles in data file: ");
                consoleString.append('\n');
                consoleString.append("   >>" + dataFile);
                consoleString.append('\n');
                for (String p : duplicateList) {
                    consoleString.append("      |-" + p);
                    consoleString.append('\n');
                }
                consoleString.append('\n');
            }
        }

        return recordDataMap;
    }

    /**
     * Compares every file in recordDataMap with every file in compareRecordDataMap and reports
     * projects common to both. As a side effect, every project of each file in recordDataMap is
     * appended to dataAllProject, duplicates included.
     */
    private String getDuplicatedProjectReport(Map<File, List<String>> recordDataMap,
            Map<File, List<String>> compareRecordDataMap, List<String> dataAllProject) {

        StringBuilder consoleString = new StringBuilder(50);
        File[] recordDataFile = recordDataMap.keySet().toArray(new File[0]);
        File[] compareRecordDataFile = compareRecordDataMap.keySet().toArray(new File[0]);

        // duplication in different record data map
        for (File file1 : recordDataFile) {
            List<String> list1 = recordDataMap.get(file1);
            dataAllProject.addAll(list1);
            for (File file2 : compareRecordDataFile) {
                // Skipping equal files avoids flagging a file against itself when both maps are
                // the same. Within one map each pair is visited in both orders, so an overlap
                // between A and B is printed twice, once as A/B and once as B/A.
                if (!file1.equals(file2)) {// compare two different files
                    List<String> bothList = new ArrayList<String>(list1);
                    List<String> list2 = new ArrayList<String>(compareRecordDataMap.get(file2));

                    // retainAll keeps the copies in list1 that also appear in list2, so a project
                    // repeated in file1 is listed once for each repeat.
                    bothList.retainAll(list2);
                    if (!bothList.isEmpty()) {
                        consoleString.append("  #Some projects are existed in both data files: ");
                        consoleString.append('\n');
                        consoleString.append("   >>" + file1);
                        consoleString.append('\n');
                        consoleString.append("   >>" + file2);
                        consoleString.append('\n');
                        for (String p : bothList) {
                            consoleString.append("      |-" + p);
                            consoleString.append('\n');
                        }
                        consoleString.append('\n');
                    }
                }
            }
        }
        return consoleString.toString();
    }

}
