package com.valtelio.megg.test;

import com.valtelio.megg.Dependancies;
import com.valtelio.megg.Log;
import com.valtelio.megg.Megg;

import java.io.File;
import java.util.HashMap;
import java.util.Map;

import junit.framework.TestCase;
import junit.textui.TestRunner;

/**
 * test the dependancy subsystem works
 */
public class DependanciesTest extends TestCase
{
  // =============================================================================
  // ================================ Attributes =================================
  // =============================================================================
  
  /**
   * the dependancies under test
   */
  private Dependancies dependancies;
  
  // =============================================================================
  // ================================ Constructors ===============================
  // =============================================================================
  
  /**
   * takes the name of the test to be run and passes it to the parent class's name property
   *
   * @param aNameOfTestToRun the name of the test method to run
   */
  public DependanciesTest(final String aNameOfTestToRun) { super(aNameOfTestToRun); }

  // =============================================================================
  // ================================ Implementation =============================
  // =============================================================================

  /**
   * The test harness for this class, runs all the tests with the text runner.
   *
   * @param aParameterList not used
   */
  public static void main(final String[] aParameterList) { TestRunner.run(DependanciesTest.class); }

  /**
   * This is called before each test_ method, it has to set the stage for the test completely, however it doesn't
   * have to work on the assumption that every test is going to get run, just that it MIGHT get run.  If there is
   * anything there that is manditory for the test you are about to do, then do it here, tearDown gets called to 
   * clean up
   *
   * @see #tearDown
   */
  protected void setUp()
  {
    //instantiate the object (JUnit will call all the methods startsWith(test) within this instance)
    this.dependancies = new Dependancies(System.getProperty("user.home") + "/.megg");
  }
  
  public void testGetDownloads()
  {
    // Keys are source URLs in which "!/" steps into an archive nested inside the one before it.
    final Map lDependancyList = new HashMap();
    lDependancyList.put("https://webwork.dev.java.net/files/documents/693/2886/webwork-2.0.zip!/webwork-example.war!/WEB-INF/lib/commons-logging.jar", "/lib/commons-logging.jar");
    lDependancyList.put("https://webwork.dev.java.net/files/documents/693/2886/webwork-2.0.zip!/webwork-example.war!/WEB-INF/lib/ognl.jar", "/lib/ognl.jar");
    lDependancyList.put("http://aleron.dl.sourceforge.net/sourceforge/jpublish/JPublish-3.0a6.zip!/JPublish-3.0a6/lib/bsf.jar", "/lib/bsf.jar");
    lDependancyList.put("http://aleron.dl.sourceforge.net/sourceforge/megg/megg-0.0.9.jar", "/lib/megg.jar");
    
    final Map lDownloadCopy = this.dependancies.getDownloads(lDependancyList);
    
    // Four entries give three downloads because both webwork entries share the archive before
    // their first "!/", so only one webwork key is expected.
    this.assertTrue(lDownloadCopy.size() == 3);
    
    // Each expected key is its entry cut at the first "!/"; an entry with no "!/" is kept whole,
    // as the megg jar key shows.
    this.assertTrue(lDownloadCopy.containsKey("https://webwork.dev.java.net/files/documents/693/2886/webwork-2.0.zip"));
    this.assertTrue(lDownloadCopy.containsKey("http://aleron.dl.sourceforge.net/sourceforge/jpublish/JPublish-3.0a6.zip"));
    this.assertTrue(lDownloadCopy.containsKey("http://aleron.dl.sourceforge.net/sourceforge/megg/megg-0.0.9.jar"));
  }
  
  public void testDownload() 
  {
    final Map lDependancyList = new HashMap();
    // The file URL is relative, so the jar is only found when the test runs from the directory
    // that holds examples.
    lDependancyList.put("file:./examples/megg-0.0.9.jar", "/lib/megg.jar");

    final Map lDownloadCopy = this.dependancies.getDownloads(lDependancyList);
    final File lTarget = new File("myproj/lib/megg.jar");
    lTarget.delete();
    
    // Offline, a file: URL is still read, so the jar lands in the project.
    this.dependancies.traverseDependancyTree(lDownloadCopy, Megg.getInstance(new Log(Megg.class)), null, "myproj", false, 0, "    [dependancy] ");
    this.assertEquals(new File("examples/megg-0.0.9.jar").length(), lTarget.length());
  }
  
  /**
   * destroy the objects that took part in this test run as they were surely there only for the test anyway
   * @see #setUp
   */
  protected void tearDown() { this.dependancies = null; }
}
