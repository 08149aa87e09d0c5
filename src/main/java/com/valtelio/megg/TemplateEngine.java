package com.valtelio.megg;

import java.io.FileOutputStream;
import java.io.OutputStreamWriter;
import java.io.Writer;
import java.util.HashMap;
import java.util.Map;

import org.apache.velocity.VelocityContext;
import org.apache.velocity.app.VelocityEngine;
import org.apache.velocity.runtime.resource.loader.JarResourceLoader;

/**
 * Merges template files with the project's details, using Velocity. The templates
 * are read from a folder, or from a jar when the path is "jar:file:&lt;jar&gt;".
 */
public class TemplateEngine {

    private VelocityEngine velocity;

    private Log log = new Log(TemplateEngine.class);

    private TemplateEngine(VelocityEngine velocity) {
        this.velocity = velocity;
    }

    /**
     * Get an engine that reads templates relative to the given path
     * @param path a folder, or "jar:file:" and the path of a jar
     * @return the engine
     */
    public static TemplateEngine getInstance(String path) {
        VelocityEngine velocity = new VelocityEngine();
        String loader = path.startsWith("jar:") ? "jar" : "file";
        velocity.setProperty("resource.loader", loader);
        velocity.setProperty("jar.resource.loader.class", JarResourceLoader.class.getName());
        velocity.setProperty(loader + ".resource.loader.path", path);
        velocity.setProperty("runtime.log.logsystem.class", "org.apache.velocity.runtime.log.NullLogChute");
        try {
            velocity.init();
        } catch (Exception e) {
            throw new RuntimeException(e);
        }
        return new TemplateEngine(velocity);
    }

    /**
     * Merge a template with the project's details and write the result
     * @param inputFileName the template, relative to the engine's path
     * @param outputFileName the file to write
     * @param projectDetails the values the template refers to
     */
    public void apply(String inputFileName, String outputFileName, Map projectDetails) {
        try {
            Writer writer = new OutputStreamWriter(new FileOutputStream(outputFileName), "UTF-8");
            try {
                velocity.getTemplate(inputFileName, "UTF-8").merge(new VelocityContext(new HashMap(projectDetails)), writer);
            } finally {
                writer.close();
            }
        } catch (Exception e) {
            log.error("problem generating " + outputFileName + " from " + inputFileName, e);
        }
    }
}
