/*
 * Runs Megg's main in a separate JVM inside a fresh working folder, feeding answers on standard
 * input and reading back the exit code and the merged output. setUp builds an in-memory template,
 * which the tests write out as a folder, a .tgz or a .zip. The helpers tgz and zip build archives
 * in memory, and write, bytes and read resolve names under the working folder. assertGenerated
 * checks a project made from that template. The offline runs pass only if files from the preceding
 * online run are still available to megg.
 */
package com.valtelio.megg.test;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.IOException;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Random;
import java.util.zip.GZIPOutputStream;
import java.util.zip.ZipEntry;
import java.util.zip.ZipOutputStream;

import org.apache.tools.tar.TarEntry;
import org.apache.tools.tar.TarOutputStream;

import junit.framework.TestCase;

/**
 * tests that run megg as a user does, through its main method, each in a working folder of its own
 */
public class MeggMainTest extends TestCase
{
    /**
     * the working folder of the runs
     */
    private File dir;

    /**
     * a template: one value, a file that uses it, and an image copied as it is
     */
    private Map<String, byte[]> template = new LinkedHashMap<String, byte[]>();

    /**
     * The bytes hold "${x}", a zero byte and 0xff, so the byte-for-byte comparison in
     * assertGenerated fails if the image is merged as a template instead of being copied raw.
     */
    private final byte[] gif = {'G', 'I', 'F', '$', '{', 'x', '}', 0, (byte) 0xff};

    protected void setUp() throws IOException
    {
        // setUp runs before each test, so each test gets its own empty folder and sees no projects
        // or downloads left by another test.
        this.dir = Files.createTempDirectory("megg").toFile();
        // The second move points at ../outside.html, outside the project, which
        // testTemplateInTheWorkingFolder expects megg to refuse.
        this.template.put("megg.xml", ("<megg><arg name=\"title\" default=\"Start\" description=\"the title\"/>"
            + "<move file=\"index.html\" tofile=\"pages/${title}.html\"/>"
            + "<move file=\"index.html\" tofile=\"../outside.html\"/></megg>").getBytes());
        // assertGenerated expects ${build.dir} to come out unchanged, since the template gives it
        // no value.
        this.template.put("index.html", "${title} of ${projectName} in ${build.dir}".getBytes());
        this.template.put("img/logo.gif", this.gif);
    }

    /**
     * the built-in java template in MEGG_HOME, every value typed at a prompt, empty answers taking the defaults
     */
    public void testPromptsTakeTheDefaults() throws Exception
    {
        // Each newline answers one prompt with an empty line, so every value takes its default.
        final String lOutput = megg(System.getProperty("MEGG_HOME"), "\n\n\n\n");
        // megg() puts the exit code and a newline before the output, so "0\n" means the run exited
        // with 0.
        assertTrue(lOutput, lOutput.startsWith("0\n"));
        assertTrue(read("myjava/src/com/mycompany/Main.java").contains("package com.mycompany;"));
        assertTrue(read("myjava/src/com/mycompany/MainTest.java").contains("class MainTest extends TestCase"));
        // The template's MainClassName.java must be written under the main class's name and
        // package, not under its template name.
        assertFalse(new File(this.dir, "myjava/src/MainClassName.java").exists());
        assertFalse(new File(this.dir, "myjava/megg.xml").exists());
    }

    /**
     * a user's template in ./site, the values on the command line, in verbose mode
     */
    public void testTemplateInTheWorkingFolder() throws Exception
    {
        for (Map.Entry<String, byte[]> lEntry : this.template.entrySet()) {
            write("site/" + lEntry.getKey(), lEntry.getValue());
        }
        // The home folder has no templates, so the "site" folder in the working folder must supply
        // the template; "web" and "Home" are the project and the title that assertGenerated
        // checks.
        final String lOutput = megg(this.dir + "/home", "", "-verbose", "site", "web", "Home");
        assertTrue(lOutput, lOutput.startsWith("0\n"));
        assertTrue(lOutput, lOutput.contains("[Megg]  using file:./site"));
        assertGenerated("web", "Home");
        assertTrue(lOutput, lOutput.contains("ignoring move outside of project: index.html -> ../outside.html"));
        assertFalse(new File(this.dir, "outside.html").exists());
    }

    public void testUnknownTemplate() throws Exception
    {
        // The working folder has no templates folder, so the run must fail with a non-zero exit
        // code and name the template path it looked for.
        final String lOutput = megg(this.dir.getPath(), "", "nothere", "x");
        assertFalse(lOutput, lOutput.startsWith("0\n"));
        assertTrue(lOutput, lOutput.contains("template 'templates/nothere' does not exist"));
    }

    /**
     * a .tgz (Untar) and a .zip (Expand) template at a URL: online, then offline from the store once the source is gone
     */
    public void testTemplateArchivesOnlineThenOffline() throws Exception
    {
        // The same template is packed both ways, so the .tgz goes through Untar and the .zip goes
        // through Expand.
        write("web.tgz", tgz(this.template));
        write("site.zip", zip(this.template));

        final String lHome = this.dir + "/home";
        for (String lArchive : new String[] {"web.tgz", "site.zip"}) {
            final String lUrl = new File(this.dir, lArchive).toURI().toString();
            assertTrue(megg(lHome, "", lUrl, "yes", "online-" + lArchive, "On").startsWith("0\n"));
            assertGenerated("online-" + lArchive, "On");
            // The archive is deleted before the "no" run, so that run can only succeed from the
            // copy kept by the "yes" run.
            new File(this.dir, lArchive).delete();
            assertTrue(megg(lHome, "", lUrl, "no", "offline-" + lArchive, "Off").startsWith("0\n"));
            assertGenerated("offline-" + lArchive, "Off");
        }
    }

    /**
     * megg.xml dependancies: a jar at the top, a jar in a war in a zip, one that is missing and one in a cut .tgz;
     * online, then offline from the store once the sources are gone
     */
    public void testDependanciesOnlineThenOffline() throws Exception
    {
        final byte[] lJar = zip(Collections.singletonMap("a.txt", "a".getBytes()));
        write("lib.jar", lJar);
        final byte[] lBig = new byte[65536];
        new Random(1).nextBytes(lBig);
        // Random bytes barely compress, so a 65536-byte entry still gzips to far more than 30000
        // bytes, and the cut leaves the archive ending in the middle of its data. The seed makes
        // the bytes the same on every run.
        write("cut.tgz", Arrays.copyOf(tgz(Collections.singletonMap("big.bin", lBig)), 30000));
        // The jar sits inside a war, which sits inside a zip, matching the three nested dependancy
        // elements below.
        write("bundle.zip", zip(Collections.singletonMap("dist/app.war", zip(Collections.singletonMap("WEB-INF/lib/a.jar", lJar)))));
        final String lBase = this.dir.toURI().toString();
        write("deps/megg.xml", ("<megg><arg name=\"owner\" default=\"me\" description=\"who owns it\"/>"
            + "<dependancy from=\"" + lBase + "lib.jar\" to=\"lib/top.jar\"/>"
            + "<dependancy from=\"" + lBase + "bundle.zip!/\" to=\"\"><dependancy from=\"dist/app.war!/\" to=\"lib/\">"
            + "<dependancy from=\"WEB-INF/lib/a.jar\" to=\"inner.jar\"/></dependancy></dependancy>"
            + "<dependancy from=\"" + lBase + "missing.jar\" to=\"lib/missing.jar\"/>"
            + "<dependancy from=\"" + lBase + "cut.tgz!/big.bin\" to=\"lib/big.bin\"/></megg>").getBytes());

        final String lOutput = megg(this.dir + "/home", "", "deps", "online", "me", "yes");
        // missing.jar was never written, so its fetch fails and it is skipped; the cut .tgz is
        // fetched but fails to unpack.
        assertTrue(lOutput, lOutput.contains("cannot get " + lBase + "missing.jar, skipped"));
        assertTrue(lOutput, lOutput.contains("cannot unpack " + lBase + "cut.tgz: "));
        assertFalse(new File(this.dir, "online/lib/big.bin").exists());
        // cut.tgz is left in place; only the two archives whose files must reach the project are
        // removed before the offline run.
        new File(this.dir, "lib.jar").delete();
        new File(this.dir, "bundle.zip").delete();
        megg(this.dir + "/home", "", "deps", "offline", "me", "no");
        for (String lProject : new String[] {"online", "offline"}) {
            // inner.jar can only equal lJar if each of the three nested archives was unpacked and
            // the innermost entry was copied raw.
            assertTrue(lProject, Arrays.equals(lJar, bytes(lProject + "/lib/top.jar")));
            assertTrue(lProject, Arrays.equals(lJar, bytes(lProject + "/lib/inner.jar")));
        }
    }

    /**
     * check a project generated from this test's template
     */
    private void assertGenerated(final String aProject, final String aTitle) throws IOException
    {
        assertEquals(aTitle + " of " + aProject + " in ${build.dir}", read(aProject + "/pages/" + aTitle + ".html"));
        assertTrue(Arrays.equals(this.gif, bytes(aProject + "/img/logo.gif")));
        // Both moves take index.html, so it must no longer be in the project.
        assertFalse(new File(this.dir, aProject + "/index.html").exists());
    }

    /**
     * run megg's main in the working folder
     * @return the exit code, a new line, and what it printed
     */
    private String megg(final String aHome, final String aAnswers, final String... aArgs) throws Exception
    {
        // The child JVM uses the same java and class path as the test, and the home folder is
        // passed as the MEGG_HOME system property.
        final List<String> lCommand = new ArrayList<String>(Arrays.asList(System.getProperty("java.home") + "/bin/java",
            "-cp", System.getProperty("java.class.path"), "-DMEGG_HOME=" + aHome, "com.valtelio.megg.Megg"));
        lCommand.addAll(Arrays.asList(aArgs));
        final File lOutput = new File(this.dir, "megg.out");
        // Standard error is merged into standard output and both go to a file, so the child never
        // blocks on a full pipe while the test waits for it.
        final Process lProcess = new ProcessBuilder(lCommand).directory(this.dir).redirectErrorStream(true)
            .redirectOutput(lOutput).start();
        // Closing standard input after the answers means a prompt beyond them reads end of input
        // instead of waiting forever.
        lProcess.getOutputStream().write(aAnswers.getBytes());
        lProcess.getOutputStream().close();
        return lProcess.waitFor() + "\n" + new String(Files.readAllBytes(lOutput.toPath()));
    }

    private byte[] tgz(final Map<String, byte[]> aEntries) throws IOException
    {
        final ByteArrayOutputStream lTgz = new ByteArrayOutputStream();
        final TarOutputStream lTar = new TarOutputStream(new GZIPOutputStream(lTgz));
        for (Map.Entry<String, byte[]> lEntry : aEntries.entrySet()) {
            final TarEntry lTarEntry = new TarEntry(lEntry.getKey());
            // A tar header must carry the entry's size before putNextEntry, and exactly that many
            // bytes must be written before closeEntry.
            lTarEntry.setSize(lEntry.getValue().length);
            lTar.putNextEntry(lTarEntry);
            lTar.write(lEntry.getValue());
            lTar.closeEntry();
        }
        // Closing the tar stream also closes the gzip stream, which writes the gzip trailer;
        // without it, the bytes would form an incomplete archive.
        lTar.close();
        return lTgz.toByteArray();
    }

    private byte[] zip(final Map<String, byte[]> aEntries) throws IOException
    {
        final ByteArrayOutputStream lBytes = new ByteArrayOutputStream();
        final ZipOutputStream lZip = new ZipOutputStream(lBytes);
        for (Map.Entry<String, byte[]> lEntry : aEntries.entrySet()) {
            // putNextEntry closes the previous entry, and close() finishes the last one, so no
            // closeEntry call is needed.
            lZip.putNextEntry(new ZipEntry(lEntry.getKey()));
            lZip.write(lEntry.getValue());
        }
        lZip.close();
        return lBytes.toByteArray();
    }

    private void write(final String aName, final byte[] aContent) throws IOException
    {
        final File lFile = new File(this.dir, aName);
        // The parent folders are made first, so names with folders, such as site/img/logo.gif, can
        // be written.
        lFile.getParentFile().mkdirs();
        Files.write(lFile.toPath(), aContent);
    }

    private byte[] bytes(final String aName) throws IOException
    {
        return Files.readAllBytes(new File(this.dir, aName).toPath());
    }

    private String read(final String aName) throws IOException
    {
        return new String(bytes(aName));
    }
}
