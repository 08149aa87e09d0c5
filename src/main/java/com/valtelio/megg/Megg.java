package com.valtelio.megg;

import java.io.BufferedInputStream;
import java.io.BufferedOutputStream;
import java.io.BufferedReader;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.net.URL;
import java.util.ArrayList;
import java.util.Enumeration;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.jar.JarFile;
import java.util.zip.ZipEntry;

import nanoxml.XMLElement;

/**
 * Megg is a simple project generator. It generates a new project from a set of templates,
 * downloads the dependancies listed in the generated megg.xml, and moves files around
 * afterwards. To create a project you only need to provide a project name.
 */
public class Megg {

    private TemplateEngine engine;

    /** arg index - for getting values from arguments */
    private int argIndex = 0;

    private BufferedReader in;

    private Map projectDetails;

    private String[] args;

    /** the megg directory for templates and libraries */
    private String home = "";

    private Log log = null;

    /**
     * Create the program using the given log
     */
    private Megg(Log log) {
        this.log = log;
        home = System.getProperty("MEGG_HOME", "");
        if ("".equals(home)) {
            home = System.getProperty("user.home") + "/.megg";
        }
        log.debug("home: " + home);
    }

    public void setEngine(TemplateEngine e) {
        this.engine = e;
    }

    public TemplateEngine getEngine() {
        return engine;
    }

    /**
     * Get an instance of the program
     * @param log the log to use
     * @return the instance
     */
    public static Megg getInstance(Log log) {
        return new Megg(log);
    }

    /**
     * Add a value to a Key
     * @param key the key to set key
     */
    private void put(Key key) {
        String value = null;
        log.debug(projectDetails);
        if (projectDetails != null && !projectDetails.containsKey(key.getTitle())) {
            // try to fetch from cmdline
            if (argIndex < args.length) {
                value = args[argIndex];
                argIndex ++;
            // try to fetch from user
            } else {
                System.out.println("");
                System.out.println(" " + key.getDescription());
                System.out.print("  " + key.getTitle() + " [" + key.getExample() + "] : ");
                try {
                    value = in.readLine();
                } catch (IOException e) {
                    log.error("Problem reading user input", e);
                }
            }
            // fall back to the default
            if (value == null || "".equals(value.trim())) {
                value = key.getExample();
            }
            if ("templateDirectory".equals(key.getTitle())) {
                value = "templates/" + value;
            } else if ("domainName".equals(key.getTitle())) {
                String domainPath = replaceAll(value, ".", "/");
                projectDetails.put("domainNamePath", domainPath);
            }
            projectDetails.put(key.getTitle(), value);
        }
    }

    /** replace all the matching strings within a string
     * @param value the string to modify
     * @param from the string to remove
     * @param to the string it replaces, "" removes it
     * @return the new string (does not modify the old one)
     */
    private String replaceAll(String value, String from, String to) {
        if (value.indexOf(from) == -1) {
            return value;
        }

        String s = "";
        for (int i=0; i<value.length(); ) {
            if (value.indexOf(from, i) ==  i) {
                s += to;
                i += from.length();
                continue;
            }
            s += value.substring(i, i+1);
            i ++;
        }
        return s;
    }

    /**
     * The main entry point to the application
     * @param args the arguments provided by the user
     */
    public static void main(String[] args) {
        Log log = new Log(Megg.class);
        Megg megg = Megg.getInstance(log);

        // are we in verbose mode?
        if (args!= null && args.length > 0 && "-verbose".equals(args[0])) {
            log.setVerbose();
            megg.argIndex++;
        }

        megg.in = new BufferedReader(new InputStreamReader(System.in));
        megg.projectDetails = new HashMap();
        megg.args = args;

        // need to know where the templates are stored
        megg.put(new Key("templateDirectory", "java", "the templates you wish to use"));
        String templateDirectory = (String) megg.projectDetails.get("templateDirectory");

        // if specified as a URL, then unpack the templates locally
        templateDirectory = megg.unpackTemplatesFromURL(templateDirectory.substring("templates/".length()));

        templateDirectory = "templates/" + templateDirectory;

        // next we need to know their preferances for what to call this new projects
        megg.put(new Key(
            "projectName",
            "my" + templateDirectory.substring("templates/".length()),
            "the unique name for this project")
        );

        boolean generated = megg.generate(megg.projectDetails);
        if (generated) {
            System.exit(0);
        } else {
            System.exit(-1);
        }
    }

    /**
     * Checks whether the specified template directory is a URL, if so
     * it unpacks that URL to the store, and then returns the name
     * of the directory holding the untared files.
     * @param templateDirectory the template directory which may be a URL to a tar.gz of the templates
     * @return String the name of the unpacked template directory
     */
    private String unpackTemplatesFromURL(String templateDirectory) {
        // are we trying to get templates from a URL?
        if (templateDirectory != null && templateDirectory.indexOf(":") > 0) {
            boolean online = areWeAllowedToGoOnline(projectDetails);

            Map downloads = new HashMap();

            downloads.put(templateDirectory, null);

            Dependancies dependancies = new Dependancies(home + "/templates");

            String outputPrefix = "    [template] ";
            dependancies.traverseDependancyTree(
                downloads,
                this,
                null,
                null,
                online,
                0,
                outputPrefix);

            // split out the filename
            String file = dependancies.splitLastRight(templateDirectory, "/");
            // split out the filename (without extension)
            String unpackedDirectory = dependancies.splitLastLeft(file, ".");

            projectDetails.put("templateDirectory", "templates/" + unpackedDirectory);
            return unpackedDirectory;
        }

        return templateDirectory;
    }

    /**
     * Fetch the keys from the jar file
     * @param templateDirectory
     * @return List
     */
    private List fetchKeysFromJar(String templateDirectory) {
        List keys = new ArrayList();

        try {
            // fetch templates if we are running within a jar file
            ClassLoader classLoader = this.getClass().getClassLoader();
            URL resource = classLoader.getResource("templates");

            if (resource != null && "jar".equals(resource.getProtocol())) {
                String fileURL = resource.getFile();
                fileURL = replaceAll(fileURL, "%20", " ");
                int start = fileURL.indexOf(":")+1;
                int end = fileURL.indexOf("!");

                String filename = fileURL.substring(start, end);
                String jarPath = "jar:file:" + filename;

                setEngine(TemplateEngine.getInstance(jarPath));

                JarFile jf = new JarFile(filename);

                ZipEntry entry = jf.getEntry(templateDirectory + "/megg.xml");

                if (entry != null) {
                    InputStream is = jf.getInputStream(entry);

                    BufferedReader br = new BufferedReader(new InputStreamReader(is));
                    XMLElement xml = new XMLElement();

                    xml.parseFromReader(br);
                    Enumeration enumeration = xml.enumerateChildren();

                    while (enumeration.hasMoreElements()) {
                        XMLElement child = (XMLElement) enumeration.nextElement();

                        if ("arg".equals(child.getName())) {
                            String title = (String) child.getAttribute("name");
                            String example = (String) child.getAttribute("default");
                            String description = (String) child.getAttribute("description");
                            Key key = new Key(title, example, description);
                            keys.add(key);
                        }
                    }
                    br.close();
                } else {
                    log.warn("no megg.xml for this template");
                }
                jf.close();
            }
        } catch (IOException e) {
            log.error("problem fetching keys from jar file", e);
        }

        return keys;
    }

    /**
     * Fetch the keys for this set of templates within the dir
     * @param templateDirectory
     * @return List
     */
    private List fetchKeysFromDir(String path, String templateDirectory) {
        List keys = new ArrayList();

        try {
            setEngine(TemplateEngine.getInstance(path));
            String filename = path + "/" + templateDirectory + "/megg.xml";
            log.debug(filename);
            InputStream is = new FileInputStream(filename);

            BufferedReader br = new BufferedReader(new InputStreamReader(is));
            XMLElement xml = new XMLElement();

            xml.parseFromReader(br);
            Enumeration enumeration = xml.enumerateChildren();

            while (enumeration.hasMoreElements()) {
                XMLElement child = (XMLElement) enumeration.nextElement();

                if ("arg".equals(child.getName())) {
                    String title = (String) child.getAttribute("name");
                    String example = (String) child.getAttribute("default");
                    String description = (String) child.getAttribute("description");
                    Key key = new Key(title, example, description);
                    keys.add(key);
                }
            }
            br.close();
        } catch (IOException e) {
            log.error("problem fetching keys from directory", e);
        }

        return keys;
    }

    public boolean generate(Map projectDetails) {
        String templateDirectory = (String) projectDetails.get("templateDirectory");
        String shortTemplateDirectory = templateDirectory.substring("templates/".length());
        boolean file = false;
        List templates = null;
        String path = ".";

        // check the filesystem first (user defined templates)
        templates = fetchTemplates(path, shortTemplateDirectory);

        // try to find the megg.xml that is vital for new templates
        if (templates.size() > 0) {
            File meggXMLFile = new File(path + "/" + shortTemplateDirectory + "/megg.xml");
            // if it is NOT present treat it as if no templates are present
            if (meggXMLFile.exists()) {
                file = true;
                templateDirectory = shortTemplateDirectory;
                projectDetails.put("templateDirectory", shortTemplateDirectory);
            } else {
                templates = new ArrayList();
            }
        }

        // next check home (user specific templates)
        if (templates.size() == 0) {
            path = this.home;
            templates = fetchTemplates(path, templateDirectory);
            if (templates.size() > 0) {
                file = true;
            }
        }

        // next look in the jar (library templates)
        if (templates.size() == 0) {
            templates = fetchTemplatesFromJar((String)projectDetails.get("templateDirectory"));
        }

        List keys = null;
        if (file) {
            keys = fetchKeysFromDir(path, templateDirectory);
        } else {
            keys = fetchKeysFromJar(templateDirectory);
        }

        // Correct directory?
        if (keys != null && keys.size() >= 1) {
            // get details for each variable in megg.xml
            Iterator itr = keys.iterator();
            while(itr.hasNext()) {
                Key key = (Key) itr.next();
                put(key);
            }

            // initialise the project environment
            initialiseProject(templates, projectDetails);
            // build the project files from the templates
            apply(templates, projectDetails);
            // download all the megg.xml dependancies
            downloadDependancies(templates, projectDetails);
            // move files from one part of directory to another (and delete all megg stuff)
            moveFilesAround(templates, projectDetails);
            return true;
        } else {
            log.error("template '" + templateDirectory + "' does not exist");
            return false;
        }
    }

    /**
     * Set up the initial directory structure
     */
    public boolean initialiseProject(List templates, Map projectDetails) {
        String projectName = (String) projectDetails.get("projectName");

        File d = new File(projectName);
        if(!d.exists()) {
            d.mkdirs();
        }

        // get the directory blueprint
        Set directories = new HashSet();
        String templateDirectory = (String) projectDetails.get("templateDirectory");
        Iterator itr = templates.iterator();

        while(itr.hasNext()) {
            String inputFileName = (String) itr.next();
            String outputFileName = inputFileName.substring(templateDirectory.length() + 1);

            if (outputFileName.lastIndexOf("/") >= 0) {
                int index = outputFileName.lastIndexOf("/");
                directories.add(outputFileName.substring(0, index));
            }
        }

        // make the directories
        Iterator dirItr = directories.iterator();
        while(dirItr.hasNext()) {
            String dirName = (String) dirItr.next();

            File dir = new File(projectName + "/" + dirName);
            if(!dir.exists()) {
                dir.mkdirs();
            }
        }

        return true;
    }

    private List fetchTemplates(List previousTemplates, String path, String templateDirectory) {
        List templates = null;

        if (previousTemplates == null) {
            templates = new ArrayList();
        } else {
            templates = previousTemplates;
        }

        File dir = new File(path + "/" + templateDirectory);
        if (dir.isDirectory()) {
            String[] dirList = dir.list();
            for (int i=0; i<dirList.length; i++) {
                String filename = templateDirectory + "/" + dirList[i];
                if (filename.indexOf("CVS") < 0) {
                    log.debug(path + "/" + filename);
                    File f = new File(path + "/" + filename);
                    if (!f.isDirectory()) {
                        templates.add(filename);
                    } else {
                        fetchTemplates(templates, path, filename);
                    }
                }
            }
        }
        return templates;
    }

    /**
     * Get a list of files in the templateDirectory
     */
    public List fetchTemplates(String path, String templateDirectory) {
        log.debug(" trying file:" + path + "/" + templateDirectory);
        setEngine(TemplateEngine.getInstance(path));

        List templates = fetchTemplates(null, path, templateDirectory);

        if (templates.size() > 0 ) {
            log.debug(" using file:" + path + "/" + templateDirectory);
        }
        return templates;
    }

    /**
     * Get a list of files in the templateDirectory within a jar file
     */
    public List fetchTemplatesFromJar(String templateDirectory) {
        List templates = new ArrayList();
        String fileURL = null;

        try {
            // fetch templates if we are running within a jar file
            ClassLoader classLoader = this.getClass().getClassLoader();
            URL resource = classLoader.getResource("templates");

            if (resource != null && "jar".equals(resource.getProtocol())) {
                fileURL = resource.getFile();
                // convert uri encoding to a real space
                fileURL = replaceAll(fileURL, "%20", " ");

                log.debug(" trying " + fileURL);

                int start = fileURL.indexOf(":")+1;
                int end = fileURL.indexOf("!");

                String filename = fileURL.substring(start, end);
                String jarPath = "jar:file:" + filename;

                setEngine(TemplateEngine.getInstance(jarPath));

                JarFile jf = new JarFile(filename);

                // pull out all the templates files, and let the engine pull them out of the file
                // itself if they come from a .jar file (this saves having to untar it)
                Enumeration e = jf.entries();

                while(e.hasMoreElements()) {
                    String s = e.nextElement().toString();

                    if (
                        s.length() > templateDirectory.length() &&
                        templateDirectory.equals(s.substring(0, templateDirectory.length())) &&
                        !"/".equals(s.substring(s.length() - 1))
                    ) {
                        templates.add(s);
                    }
                }
                jf.close();
            }
        } catch (Exception e) {
            log.error("problem fetching templates from jar file", e);
        }

        if (templates.size() > 0 && fileURL != null){
            log.debug(" using " + fileURL);
        }

        return templates;
    }

    /**
     * Add the project values to the template files
     */
    public boolean apply(List templates, Map projectDetails) {
        log.info("");
        log.info("generate:");
        log.info("    [apply] Generating " + (templates.size() - 1) + " file(s)");

        boolean result = false;

        String templateDirectory = (String) projectDetails.get("templateDirectory");
        String projectName = (String) projectDetails.get("projectName");

        Iterator itr = templates.iterator();

        result = itr.hasNext();
        while(itr.hasNext()) {
            String inputFileName = (String) itr.next();
            if (inputFileName != null) {
                // user templates in the filesystem and library templates in a jar
                // both have a different absolute path, so we convert both to
                // relative filename paths.
                String outputFileName = inputFileName.substring(templateDirectory.length() + 1);

                // we do not want to pump "raw" files through the template engine
                if (
                    inputFileName.indexOf("gif") < 0 &&
                    inputFileName.indexOf("jpg") < 0 &&
                    inputFileName.indexOf("jar") < 0
                ) {
                    getEngine().apply(
                        inputFileName,
                        projectName + "/" + outputFileName,
                        projectDetails
                    );
                } else {
                    copyRawFile(
                        inputFileName,
                        projectName + "/" + outputFileName
                    );
                }
            }
        }
        return result;
    }

    /**
     * Get all the files we depend upon
     */
    public boolean downloadDependancies(List templates, Map projectDetails) {
        String projectName = (String) projectDetails.get("projectName");

        String filename = projectName + "/megg.xml";
        File f = new File(filename);

        if (f!= null && f.exists()) {
            Dependancies dependancies = new Dependancies(this.home);

            // The Maps for the object, key = the url and value = the filename (output only)
            Map url2local = new HashMap();

            try {
                // load the xml file with the details
                FileInputStream fis = new FileInputStream(filename);

                BufferedReader br = new BufferedReader(new InputStreamReader(fis));
                XMLElement xml = new XMLElement();

                xml.parseFromReader(br);
                Enumeration enumeration = xml.enumerateChildren();

                while (enumeration.hasMoreElements()) {
                    XMLElement child = (XMLElement) enumeration.nextElement();

                    if ("dependancy".equals(child.getName())) {
                        String from = (String) child.getAttribute("from");
                        String to = (String) child.getAttribute("to");

                        // record top most if and only if no children
                        if (child.countChildren() == 0) {
                            url2local.put(from, to);
                        }

                        url2local = traverseChildren(url2local, child, from, to);
                    }
                }

                br.close();
                fis.close();
            } catch(Exception e) {
                log.error("problem reading dependencies from " + filename, e);
                throw new RuntimeException(e.getMessage());
            }

            Map downloads = dependancies.getDownloads(url2local);
            boolean online = false;
            if (url2local.size() > 0) {
                log.info("");
                log.info("dependencies:");
                  online = areWeAllowedToGoOnline(projectDetails);
            }

            String outputPrefix = "    [dependancy] ";
            dependancies.traverseDependancyTree(
                downloads,
                this,
                null,
                projectName,
                online,
                0,
                outputPrefix);

            if (url2local.size() > 0) {
                log.info(outputPrefix);
                if (online) {
                    log.info(
                        outputPrefix
                        + "Downloaded and moved "
                        + url2local.size()
                        + " file(s) this project depends upon");
                } else {
                    log.info(outputPrefix + "completed")   ;
                }
            }
        }
        return true;
    }

    /**
     * Check to see if we are allowed to go online for any reason
     */
    private boolean areWeAllowedToGoOnline(Map projectDetails) {
    boolean online = false;
    put(
        new Key("online",
        "yes",
        "is a connection to the internet present? [yes/no]"));

    String onlineResult = (String) projectDetails.get("online");
        if (onlineResult != null) {
            onlineResult = onlineResult.toLowerCase();
            if (onlineResult.indexOf("y") >= 0 || onlineResult.indexOf("t") >= 0) {
                online = true;
            }
        }

        return online;
    }

    public Map traverseChildren(Map url2local, XMLElement node, String fromPrefix, String toPrefix) {
        Enumeration enumeration = node.enumerateChildren();

        while (enumeration.hasMoreElements()) {
            XMLElement child = (XMLElement) enumeration.nextElement();

            if ("dependancy".equals(child.getName())) {
                String from = (String) child.getAttribute("from");
                String to = (String) child.getAttribute("to");

                // any special cases?
                if (to == null || "".equals(to)) {
                    to = from;
                }

                // record top most if and only if no children
                if (child.countChildren() == 0) {
                    url2local.put(fromPrefix + from, toPrefix + to);
                }

                url2local = traverseChildren(url2local, child, fromPrefix + from, toPrefix + to);
            }
        }
        return url2local;
    }

    /**
     * Move files around after fetching megg.xml dependancies
     * @param templates
     * @param projectDetails
     * @return boolean
     */
    public boolean moveFilesAround(List templates, Map projectDetails) {
        String projectName = (String) projectDetails.get("projectName");

        String filename = projectName + "/megg.xml";
        File f = new File(filename);

        if (f!= null && f.exists()) {
            try {
                // key=from, value=to
                Map map = new HashMap();

                // load the xml file with the details
                FileInputStream fis = new FileInputStream(filename);

                BufferedReader br = new BufferedReader(new InputStreamReader(fis));
                XMLElement xml = new XMLElement();

                xml.parseFromReader(br);
                Enumeration enumeration = xml.enumerateChildren();

                while (enumeration.hasMoreElements()) {
                    XMLElement child = (XMLElement) enumeration.nextElement();

                    if ("move".equals(child.getName())) {
                        String from = (String) child.getAttribute("file");
                        String to = (String) child.getAttribute("tofile");
                        if (from == null || to == null
                            || !isInsideProject(projectName, from) || !isInsideProject(projectName, to)) {
                            log.warn("ignoring move outside of project: " + from + " -> " + to);
                            continue;
                        }
                        map.put(from, to);
                    }
                }

                br.close();
                fis.close();

                mkdirs(projectName, map);

                Iterator itr = map.keySet().iterator();
                while (itr.hasNext()) {
                    String from = (String) itr.next();
                    copyRawFile(projectName + "/" + from, projectName + "/" + map.get(from));
                }

                // "move" by deleting copied files
                delete(projectName, map);

            } catch(Exception e) {
                log.error("problem moving files around", e);
                throw new RuntimeException(e.getMessage());
            }
        }
        return false;
    }

    /**
     * Check that a file name resolves to a location within the project directory
     * @param projectName
     * @param name
     * @return boolean
     */
    private boolean isInsideProject(String projectName, String name) throws IOException {
        String base = new File(projectName).getCanonicalPath();
        String target = new File(projectName + "/" + name).getCanonicalPath();
        return target.startsWith(base + File.separator);
    }

    /**
     * Make the directories we need to copy to
     * @param projectName
     * @param map
     */
    private void mkdirs(String projectName, Map map) {
        Iterator itr = map.keySet().iterator();
        while (itr.hasNext()) {
            String from = (String) itr.next();
            String to = (String) map.get(from);

            // make the directory we want to populate
            if (to.lastIndexOf("/") >= 0) {
                String path = to.substring(0, to.lastIndexOf("/"));

                File dir = new File(projectName + "/" + path);
                if(!dir.exists()) {
                    dir.mkdirs();
                }
            }
        }
    }

    /**
     * Delete the files moved and the megg.xml itself
     * @param projectName
     * @param map
     */
    private void delete(String projectName, Map map) {
        try {
            System.gc();
            File f = new File(projectName + "/megg.xml");
            f.delete();

            Iterator itr = map.keySet().iterator();
            while (itr.hasNext()) {
                String from = (String) itr.next();
                f = new File(projectName + "/" + from);
                f.delete();
            }
        } catch (Throwable t) {
            log.error("problem deleting files", t);
        }
    }

    /**
     * Copy the file
     * @param from the location of the file
     * @param to the new name of the file
     */
    public void copyRawFile(String from, String to) {
        log.debug("copyRawFile from = '" + from + "'");
        log.debug("to = '" + to + "'");

        OutputStream fos = null;
        InputStream fis = null;

        try {
            try {
                fis = new FileInputStream(from);
            } catch (Exception e) {
                // if it is not in the working directory, then try the home directory (user specific
                // templates); if it is not on the filesystem, then try to fetch it inside a jar
                try {
                    if (new File(home, from).isFile()) {
                        fis = new FileInputStream(new File(home, from));
                    } else {
                        log.debug("trying in jar for " + from);
                        fis = this.getClass().getClassLoader().getResourceAsStream(from);
                    }
                } catch (Exception e2) {
                    log.error("cannot find " + from, e2);
                }
            }
            fos = new FileOutputStream(to);
            int b = -1;

            BufferedInputStream in = new BufferedInputStream(fis);
            BufferedOutputStream out = new BufferedOutputStream(fos);

            while((b = in.read()) != -1) {
                out.write(b);
            }
            out.flush();
        } catch (FileNotFoundException fnfe) {
            log.error("cannot find file", fnfe);
        } catch (IOException ioe) {
            log.error("trouble reading/writing files", ioe);
        } finally {
            try {
                if (fis != null) {
                    fis.close();
                }
                if (fos != null) {
                    fos.close();
                }
            } catch (IOException ioe) {
                log.error("cannot close streams", ioe);
            }
        }
    }
}
