import java.nio.file.Files;
import java.nio.file.Path;

/** Stands for a new build of the editor in the updater's test: it notes in its folder that it started. */
public class NewEditor {
    public static void main(String[] args) throws Exception {
        Files.writeString(Path.of("started"), "new editor");
    }
}
