package com.brinorix.sca.scar.server.analyzer.scanner.packageScanner;

import com.brinorix.sca.scar.server.analyzer.scanner.options.PackageOption;
import com.brinorix.sca.scar.server.analyzer.structure.Bom;
import com.brinorix.sca.scar.server.analyzer.structure.FileNode;
import com.brinorix.sca.scar.server.analyzer.tools.processors.nugetprocessor.model.ProjFileModel;
import com.brinorix.sca.scar.server.analyzer.tools.processors.nugetprocessor.util.FileUtils;
import com.brinorix.sca.util.log.SCALoggerFactory;

import java.io.File;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.Optional;

import org.apache.commons.collections4.CollectionUtils;
import org.apache.commons.io.FilenameUtils;
import org.apache.commons.lang3.StringUtils;
import org.slf4j.Logger;

/**
 * Finds which NuGet declaration file to scan, and parses project files listed in a solution file
 * or found in the scanned folder.
 */
public class NuGetPackageScanner {
    //Logger to print log info
    private static final Logger LOGGER = SCALoggerFactory.getLogger(NuGetPackageScanner.class);

    /**
     * Static method to allow search packages dependencies in NuGet files
     * @param packageOption user scan package options
     * @param currentBom  current analyze bom data
     * @param packageScanner package scanner
     * @return the name of the package file
     */
    public static String packageFilesScan (PackageOption packageOption, Bom currentBom, PackageScanner packageScanner){
        // A new instance per call, so no state is carried between package options.
        return new NuGetPackageScanner().packageFileNameSearchProcess(packageOption, currentBom, packageScanner);
    }

    /**
     * Method to search each NuGet Package files.
     * The process priority is to find the packages.config file
     * If the project have not packages.config file, the process search the project.json file
     * If the project have not project.json file, the process search proj files (csproj / vcxproj / vbproj / fsproj)
     * @param packageOption user scan package options
     * @param currentBom current analyze bom data
     * @param packageScanner package scanner
     * @return the package filename ( packages.config or project.json ), or null if none is found
     */
    private String packageFileNameSearchProcess(final PackageOption packageOption, final Bom currentBom, final PackageScanner packageScanner){
        // Stays null when neither packages.config nor project.json is found, and scan then skips
        // its own parsing step.
        String packageFileName = null;
        String projFileName = null;
        List<String> projFilesNames = new ArrayList<>();
        //search the first folder to scan. If a specific folder is defined by the user the process prioritize it.
        FileNode nodeWhereSearch = currentBom.getRootNode();
        //Search if user define specific package file
        if(PackageOption.PackageSearch.SPEC.equals(packageOption.getSearch())){
            // In SPEC mode only direct children of the root are compared against the option path,
            // so a nested path leaves the search on the root node.
            for (FileNode fn : currentBom.getRootNode()
                    .getChildren()) {
                if (fn.getPath().equals(packageOption.getFile())) {
                    nodeWhereSearch = fn;
                    break;
                }
            }
        }else{
            //Search the subprojects path if the root analyze path is the source folder of the Visual solution (sln)
            searchSlnToGetSubProjectsPaths(projFilesNames, currentBom);
        }
        //Search packages config or project json file in the first/previous defined folder to analyze
        for (FileNode fn : nodeWhereSearch
                .getChildren()) {
            // The first of packages.config or project.json met in child order wins; a project file
            // met before it is still recorded but later dropped.
            if ("packages.config".equals(fn.getName())) {
                packageFileName = "packages.config";
                break;
            } else if ("project.json".equals(fn.getName())) {
                packageFileName = "project.json";
                break;
            } else if(ProjFileModel.hasProjFileExtension(fn.getName())){
                // If several project files exist, only the last one seen is kept.
                projFileName = fn.getName();
            }
        }
        //Stock the project file name if not empty, only if the package file not found
        if(StringUtils.isEmpty(packageFileName) && StringUtils.isNotEmpty(projFileName)){
            // With a packages.config or project.json present, the local project file is not
            // parsed, so the same dependencies are not scanned twice.
            projFilesNames.add(projFileName);
        }
        //If project file name is found, construct the file node to conduct the package files scanner process
        if(CollectionUtils.isNotEmpty(projFilesNames)){
            // Runs in addition to the returned file name, so solution-listed projects are scanned
            // even when a root packages.config exists.
            projFilesParsing(packageOption, projFilesNames, currentBom, packageScanner);
        }
        return packageFileName;
    }

    /**
     * Method to get the subprojects path information in *.sln files
     * The method exploit the String content (in the sln file) where subprojects declaration set with .csproj; vcxproj;.vbproj .fsproj and xproj as extension.
     * <h1>Example of subProjects declaration content in sln file :</h1>
     * (for this example , in the IDE the subproject name display is NugetProject)
     * "Project("{FAE04EC0-301F-11D3-BF4B-00C04F79EFBC}") = "NugetProject", "UnitTests\BOMWizardServer\Util\BOM Wizard\NugetProject\NugetProject.csproj", "{222BB672-9C86-472E-AB25-EFA132254797}""
     * here the paths is "UnitTests\BOMWizardServer\Util\BOM Wizard\NugetProject\NugetProject.csproj" with ".csproj" as declared extension
     *
     * @param projFilesPaths subprojects paths found in the sln file
     * @param currentBom current analyze bom data
     */
    private void searchSlnToGetSubProjectsPaths(List<String> projFilesPaths, Bom currentBom){
        // Only the first child whose name contains ".sln" is read; other solution files are
        // ignored.
        String slnFileName = null;
        //Search through the sln file name in the root folder node
        for (FileNode fn : currentBom.getRootNode()
                .getChildren()) {
            // A contains test, so names like "a.sln.bak" also match.
            if(fn.getName().contains(".sln")){
                //sln file found
                slnFileName = fn.getName();
                break;
            }
        }
        //Read the content of solution file to find the sub projects paths
        if(StringUtils.isNotEmpty(slnFileName)){
            //read the content of the sln file
           String content = FileUtils.readSlnFile(slnFileName, currentBom.getLocalSourcePath());
            //Search subPath in the sln file only if the content is not empty
            if(StringUtils.isNotEmpty(content)){
                //Get projects paths declared in sln file and store them in <paramref>projFilesPaths.
                //For more information about the used pattern to find subprojects path, see method doc @see #searchSlnToGetSubProjectsPaths
                searchProjFilesDeclarationInSlnFileContent(projFilesPaths, content);
            }
        }
    }

    /**
     * Implement the process to scan subprojects paths
     * First the process check if the file path found exists under the <param>currentBom</param> source folder
     * then , the process try to identify if the file is a nuget project file (usually with csproj; vcxproj;.vbproj; .fsproj or xproj extension)
     * If the process identify a nuget project, it will search for the project nuget file, by priority search the packages.config.
     * Otherwise the nuget packages are searched in the project.json file
     * @param packageOption user scan package options
     * @param projFilesNames projects file names list
     * @param currentBom current analyze bom data
     * @param packageScanner package scanner
     */
    private void projFilesParsing(final PackageOption packageOption, final List<String> projFilesNames, Bom currentBom, PackageScanner packageScanner){
        for(String projFilePath : projFilesNames){
            String absolutePath;
            if(PackageOption.PackageSearch.SPEC.equals(packageOption.getSearch())) {
                // No separator is added here, so the option path and the project path are joined
                // directly.
                absolutePath = FilenameUtils.separatorsToSystem(currentBom.getLocalSourcePath() + packageOption.getFile() + projFilePath);
            }else {
                // Solution paths use backslashes; separatorsToSystem turns them into the local
                // separator before the existence check.
                absolutePath = FilenameUtils.separatorsToSystem(currentBom.getLocalSourcePath() + "/" + projFilePath);
            }
            //verify file existence
            if (new File(absolutePath).exists()) {
                //search project file node in source tree
                Optional<FileNode> packageFileNode = getPackageFileFromProjFilePath(packageOption, projFilePath, currentBom, packageScanner);
                //Search package files as packages.config or project.json
                if (packageFileNode.isPresent()) {
                    //if file is a project file the process try to search packages.config, if not found, try to scan the package in the project file.
                    if(ProjFileModel.hasProjFileExtension(projFilePath)) {
                        //search packages.config as prioritize in package search
                        boolean packagesConfigFileFound = searchPackageFile(packageFileNode.get(), packageOption, "packages.config", packageScanner);
                        //If the .net framework project doesn't have packages.config the process try to scan nuget packages in the project file itself
                        if (!packagesConfigFileFound) {
                            //scan project file
                            packageScanner.parsePackageFile(packageFileNode.get(), packageOption);
                        }
                    }else{
                        //search project.json file
                        searchPackageFile(packageFileNode.get(), packageOption, "project.json", packageScanner);
                    }
                }else{
                    LOGGER.info(projFilePath+" file not found. Unable to scan packages");
                }
            }
        }
    }

    /**
     * Method to construct a @java.util.Optional package file node object.
     * This method split onto its components the path of the project file <paramref>filename</paramref>
     * and try to find each node that match the path compenent of the filename path in the
     * source folder where the package file name is searched
     * <h1>Example</h1>
     * The <paramref>filename</paramref> is : UnitTests\BOMWizardServer\Util\BOM Wizard\NugetProject\NugetProject.csproj
     * The process search the UnitTests folder in <paramref>currentBom</paramref> and then each following component down to the project file
     * If the filename has no known project extension or no backslash, the package file is searched through the package scanner
     * @param packageOption user scan package options
     * @param filename name of the project file path
     * @param currentBom current analyze bom data
     * @param packageScanner package scanner
     * @return the Optional @Filenode object
     */
    private Optional<FileNode> getPackageFileFromProjFilePath(final PackageOption packageOption, final String filename, final Bom currentBom, final PackageScanner packageScanner){
        String fileExtension = null;
        //This list of projects file extensions handle the xproj case
        //for more information about the known extensions see PROJ_FILE_EXTENSIONS in ProjFileModel class
        List<String> extensionsList = new ArrayList<>(Arrays.asList(ProjFileModel.PROJ_FILE_EXTENSIONS));
        // ".xproj" is added here rather than in PROJ_FILE_EXTENSIONS, so hasProjFileExtension does
        // not treat it as a project file.
        extensionsList.add(".xproj");
        //Search the extension in the <paramref>filename</paramref> to find in split format the String file name
        for(String extension : extensionsList){
            // No break: the last matching extension in list order wins.
            if(filename.contains(extension)) {
                fileExtension = extension;
            }
        }
        //Search the match with description of the project file in the <paramref>currentBom</paramref>
        //Split the path
        if(StringUtils.isNotEmpty(fileExtension) && filename.contains("\\")) {
            // Regex split on one literal backslash; "a\\b.csproj" gives ["a", "b.csproj"].
            final String[] splitFileName = filename.split("\\\\");
            //Try to find each path component of the path of the project file in the current bom folder tree
            FileNode folderWhereSearch = currentBom.getRootNode();
            // Matching is case-insensitive and descends one level per component; a missing
            // component keeps searching in the same folder.
            for (String part : splitFileName) {
                //If the path component isn't empty, try to get the match folder node in the <param>folderWhereSearch</param> node children
                if (StringUtils.isNotEmpty(part.trim())) {
                    for (FileNode child : folderWhereSearch.getChildren()) {
                        if (part.equalsIgnoreCase(child.getName())) {
                            //if the part treated is project file name returns the node
                            if (StringUtils.isNotEmpty(fileExtension) && part.contains(fileExtension)) {
                                //the match project file is found
                                return Optional.of(child);
                            }
                            //the part treated isnt the project file so update the folderWhereSearch with the child part folder
                            folderWhereSearch = child;
                        }
                    }
                }
            }
            // Reached when no matching project node is found along the path.
            return Optional.empty();
        }
        // Paths without a backslash, such as "nuget6.xproj", are resolved through the option's
        // ROOT or SPEC rules.
        return packageScanner.getPackageFile(packageOption, filename);
    }

    /**
     * Method to get the packages declaration file (packages.config or project.json) and parse it.
     * The search is relative to the projet file (usually a csproj, vbproj, fsproj or xproj file) node where is stored. It's means that we
     * search the packages file among the siblings of the project file node.
     * @param packageFileNode Filenode object to search the packages file dependencies
     * @param packageOption user scan package options
     * @param packageDeclarationFileName packages file name (packages.config or project.json)
     * @param packageScanner package scanner
     * @return boolean true if the file is found
     */
    private boolean searchPackageFile(FileNode packageFileNode, PackageOption packageOption, String packageDeclarationFileName, PackageScanner packageScanner) {
        // Assumes the project node has a parent; a node without one would fail here.
        FileNode parentNode = packageFileNode.getParent();
        for (FileNode fn : parentNode.getChildren()) {
            // Exact, case-sensitive comparison with sibling names.
            if(packageDeclarationFileName.equals(fn.getName())){
                packageFileNode = fn;
                packageScanner.parsePackageFile(packageFileNode, packageOption);
                return true;
            }
        }
        return false;
    }

    /**
     * Method to find all projects paths declared in sln file
     * The sln content is split with each known project extension, and for each part the text after the last " is taken as project path.
     * With the following sln declaration the <see cref="projFilesPaths"/> will be filled by:
     * [UnitTests\BOMWizardServer\Util\BOM Wizard\nuget5\nuget5.csproj]
     * [UnitTests\BOMWizardServer\Util\BOM Wizard\NugetProject\NugetProject.csproj]
     * [nuget6.xproj]
     * [UnitTests\BOMWizardServer\Util\BOM Wizard\NugetProject2\NugetProject2.xproj]
     * here the sln declaration:
     * Microsoft Visual Studio Solution File, Format Version 12.00
     * # Visual Studio 14
     * VisualStudioVersion = 14.0.25420.1
     * MinimumVisualStudioVersion = 10.0.40219.1
     * Project("{FAE04EC0-301F-11D3-BF4B-00C04F79EFBC}") = "nuget5", "UnitTests\BOMWizardServer\Util\BOM Wizard\nuget5\nuget5.csproj", "{F78AC9AD-0E65-40EE-89B3-AAEE4DF8154F}"
     * EndProject
     * Project("{FAE04EC0-301F-11D3-BF4B-00C04F79EFBC}") = "NugetProject", "UnitTests\BOMWizardServer\Util\BOM Wizard\NugetProject\NugetProject.csproj", "{222BB672-9C86-472E-AB25-EFA132254797}"
     * EndProject
     * Project("{9A19103F-16F7-4668-BE54-9A1E7A4F7556}") = "nuget6", "nuget6.xproj", "{0A2A7A93-5365-4323-83B0-38941DA47CDA}"
     * EndProject
     * Project("{8BB2217D-0F2D-49D1-97BC-3654ED321F3B}") = "NugetProject2", "UnitTests\BOMWizardServer\Util\BOM Wizard\NugetProject2\NugetProject2.xproj", "{73113914-309D-4830-95E2-A5D07A8871F7}"
     * EndProject
     *
     * @param projFilesPaths paths of the projects to parse file found in the sln file
     * @param content content of sln file
     */
    private void searchProjFilesDeclarationInSlnFileContent(List<String> projFilesPaths, String content){
        String xProjPath;
        String[] splitContent;
        String[] cleanSplitPart;
        //This list of projects file extensions handle the xproj case
        List<String> extensionsList = new ArrayList<>(Arrays.asList(ProjFileModel.PROJ_FILE_EXTENSIONS));
        extensionsList.add(".xproj");
        //Search the paths information in the sln file content with the all knowned extensions
        for(String extension : extensionsList) {
            //Split the sln content with the current project extension
            splitContent = content.split(extension);
            //The last part follows the last declared project, so it is skipped
            for (int i = 0; i < splitContent.length - 1; i++) {
                if (StringUtils.isNotEmpty(splitContent[i].trim())) {
                    //Split with the " as separator: the last element is the project path without its extension
                    cleanSplitPart = splitContent[i].split("\"");
                    xProjPath = cleanSplitPart[cleanSplitPart.length - 1] + extension;
                    // Duplicates are dropped, keeping the order of first appearance.
                    if (!projFilesPaths.contains(xProjPath)) {
                        projFilesPaths.add(xProjPath);
                    }
                }
            }
        }
    }
}
