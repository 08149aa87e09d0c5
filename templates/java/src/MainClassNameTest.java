/*
 * Once merged, calls the generated main class with no arguments.
 */
package ${domainName};

import junit.framework.TestCase;

/**
 * Tests for ${mainClassName}
 */
public class ${mainClassName}Test extends TestCase {

    public void testMain() {
        ${mainClassName}.main(new String[0]);
    }
}
