package com.valtelio.megg;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.URL;
import java.util.HashMap;
import java.util.Iterator;
import java.util.Map;

/**
 * Fetches the files a project depends upon into a store, unpacks the archives
 * that hold them ("!/" steps into an archive) and copies them into the project.
 */
public class Dependancies {

    /** the folder in which downloads are kept and unpacked */
    private File store;

    private Log log = new Log(Dependancies.class);

    /**
     * @param store the folder in which downloads are kept and unpacked
     */
    public Dependancies(String store) {
        this.store = new File(store);
    }

    /**
     * Group the dependancies by what has to be downloaded: each url is cut at its
     * first "!/", so entries inside the same archive make one download.
     * @param url2local key = the url, value = the file name within the project
     * @return Map key = the url to download, value = the file name within the project,
     *         or for an archive a Map of the same kind for the entries inside it
     */
    public Map getDownloads(Map url2local) {
        Map downloads = new HashMap();

        Iterator itr = url2local.keySet().iterator();
        while (itr.hasNext()) {
            String from = (String) itr.next();
            addDownload(downloads, from, url2local.get(from));
        }
        return downloads;
    }

    private void addDownload(Map downloads, String from, Object to) {
        int index = from.indexOf("!/");

        if (index < 0) {
            downloads.put(from, to);
        } else {
            String archive = from.substring(0, index);
            Map inside = (Map) downloads.get(archive);
            if (inside == null) {
                inside = new HashMap();
                downloads.put(archive, inside);
            }
            addDownload(inside, from.substring(index + 2), to);
        }
    }

    /**
     * Fetch the downloads, unpack the archives and copy the files into the project
     * @param downloads as given by getDownloads
     * @param megg the program, which copies the files
     * @param parent the folder the enclosing archive is unpacked in, null for urls
     * @param projectName the project the files are copied into
     * @param online whether we may go online, a file: url is read all the same
     * @param depth how deep in nested archives these downloads are
     * @param outputPrefix the start of each line printed
     */
    public void traverseDependancyTree(Map downloads, Megg megg, File parent, String projectName,
                                       boolean online, int depth, String outputPrefix) {
        String indent = outputPrefix;
        for (int d = 0; d < depth; d++) {
            indent += "  ";
        }

        Iterator itr = downloads.keySet().iterator();
        while (itr.hasNext()) {
            String from = (String) itr.next();
            Object to = downloads.get(from);
            File file = (parent == null) ? fetch(from, online, indent) : new File(parent, from);

            if (!file.isFile()) {
                log.warn(indent + "cannot get " + from + ", skipped");
            } else if (to instanceof String) {
                File target = new File(projectName, (String) to);
                target.getParentFile().mkdirs();
                log.info(indent + from + " -> " + target.getPath());
                megg.copyRawFile(file.getPath(), target.getPath());
            } else {
                // unpack the archive beside itself
                File dir = new File(file.getParentFile(), splitLastLeft(file.getName(), "."));
                log.info(indent + "unpacking " + from);
                try {
                    if (file.getName().endsWith(".tar.gz") || file.getName().endsWith(".tgz")) {
                        new Untar().expandFile(file, dir);
                    } else {
                        new Expand().expandFile(file, dir);
                    }
                } catch (IOException e) {
                    log.warn(indent + "cannot unpack " + from + ": " + e.getMessage() + ", skipped");
                    continue;
                }
                if (to != null) {
                    traverseDependancyTree((Map) to, megg, dir, projectName, online, depth + 1, outputPrefix);
                }
            }
        }
    }

    /**
     * Download the url into the store, if allowed
     * @return the file in the store, which still holds an earlier download when this one fails
     */
    private File fetch(String url, boolean online, String outputPrefix) {
        File file = new File(store, splitLastRight(url, "/"));

        if (online || url.startsWith("file:")) {
            try {
                InputStream in = new URL(url).openStream();
                try {
                    store.mkdirs();
                    OutputStream out = new FileOutputStream(file);
                    try {
                        Expand.copy(in, out);
                    } finally {
                        out.close();
                    }
                } finally {
                    in.close();
                }
                log.info(outputPrefix + "fetched " + url);
            } catch (IOException e) {
                log.warn(outputPrefix + "cannot fetch " + url + ": " + e.getMessage());
            }
        } else if (file.isFile()) {
            log.info(outputPrefix + "using " + file.getPath());
        }
        return file;
    }

    /**
     * @return the part of the value after the last separator, or all of it
     */
    public String splitLastRight(String value, String separator) {
        int index = value.lastIndexOf(separator);
        return (index < 0) ? value : value.substring(index + separator.length());
    }

    /**
     * @return the part of the value before the last separator, or all of it
     */
    public String splitLastLeft(String value, String separator) {
        int index = value.lastIndexOf(separator);
        return (index < 0) ? value : value.substring(0, index);
    }
}
