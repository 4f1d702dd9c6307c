import java.io.InputStream;

public class SourceFileReader {

    /**
     * Returns the resource of that name from the classpath, or null when there is none.
     */
    public InputStream getResourceAsStream(String fileName) {
        return getClass().getClassLoader().getResourceAsStream(fileName);
    }
}
