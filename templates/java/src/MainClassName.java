package ${domainName};

/**
 * The main class of ${projectName}
 */
public class ${mainClassName} {

    public static void main(String[] args) {
        System.out.println("Hello from ${projectName}");
    }
}
