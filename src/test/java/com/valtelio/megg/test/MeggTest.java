package com.valtelio.megg.test;

import com.valtelio.megg.Log;
import com.valtelio.megg.Megg;
import com.valtelio.megg.TemplateEngine;

import java.io.File;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import junit.framework.TestCase;
import junit.textui.TestRunner;

/**
 * tests for the megg project generator
 */
public class MeggTest extends TestCase
{
    /**
     * model object instance being used in this test
     */
    private Megg megg;
    private Map projectDetails;

/**
 * MeggTest constructor comment.
 * @param s java.lang.String
 */
public MeggTest(final String s) { super(s); }

    /**
     * runs all the tests with the text runner
     */
    public static void main(final String[] args)
    {
        TestRunner.run(MeggTest.class);
    }

    /**
     * Test that Megg object instantiates
     */
    public void testInstatiation()
    {
        assertNotNull("megg should exist", this.megg);
    }

    /**
     * test the generate command on the megg object
     */
    public void testGenerate()
    {
        assertTrue("generate should return success", this.megg.generate(this.projectDetails));
    }

    /**
     * test the project initialisation subsystem of megg
     */
    public void testInitialiseProject()
    {
        assertTrue("initialise should return success", this.megg.initialiseProject(new ArrayList(), this.projectDetails));
        // The project directory is named by projectName and resolved against the working
        // directory, so here it is ./cats.
        final File lCandidate = new File((String)this.projectDetails.get("projectName"));
        assertTrue("subdirectory for project should now exist", lCandidate.exists());
    }

    /**
     * test fetching of templates subsystem of megg
     */
    public void testFetchTemplates()
    {
        // Templates are looked up under ".", so this test must run from the directory that holds
        // templates/java.
        final List lReturnValue = this.megg.fetchTemplates(".", (String)this.projectDetails.get("templateDirectory"));

        assertNotNull("should contain a valid List", lReturnValue);
        assertTrue(lReturnValue.contains("templates/java/build.xml"));
        assertTrue(lReturnValue.contains("templates/java/megg.xml"));
        assertTrue(lReturnValue.contains("templates/java/src/manifest.txt"));
        assertTrue(lReturnValue.contains("templates/java/src/MainClassNameTest.java"));
        assertTrue(lReturnValue.contains("templates/java/src/MainClassName.java"));
    }

    /**
     * test the applying of templates to files subsystem of megg
     */
    public void testApply()
    {
        final List lFilesToMerge = new ArrayList();
        lFilesToMerge.add("templates/java/build.xml");

        // The engine is rooted at the working directory, matching the relative template path added
        // above.
        this.megg.setEngine(TemplateEngine.getInstance("."));
        final boolean lRetVal = this.megg.apply(lFilesToMerge, this.projectDetails);
        assertTrue(lRetVal);
    }

    /**
     * before each test run this method is run, do anything you need to initialise stuff in here
     */
    protected void setUp()
    {
        this.megg = Megg.getInstance(new Log(Megg.class));

        // The details map is rebuilt before every test, so a value changed by one test never
        // reaches the next.
        this.projectDetails = new HashMap();
        this.projectDetails.put("domainName", "com.valtelio");
        this.projectDetails.put("domainNamePath", "com/valtelio");
        this.projectDetails.put("projectName", "cats");
        this.projectDetails.put("mainClassName", "Mog");
        // testFetchTemplates reads this value as the directory to scan, and every path it expects
        // starts with it.
        this.projectDetails.put("templateDirectory", "templates/java");
    }

    /**
     * after each test has run this method is run, clean out each bean etc created in the setup
     */
    protected void tearDown()
    {
        this.megg = null;
        this.projectDetails = null;
    }
}
