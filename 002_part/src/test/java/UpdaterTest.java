/*
 * Tests the standalone Updater in two ways: as a real process that swaps jars in a temporary
 * program folder, and inside the FX toolkit, where missing jars make it show an error code. The
 * first test builds runnable jars from compiled classes and starts the updater from another
 * working directory. It then waits for the file NewEditor writes into its working directory. The
 * second test runs Updater from its classes folder, and places and then removes an editor jar
 * beside that folder.
 */
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.io.File;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.concurrent.TimeUnit;
import java.util.jar.Attributes;
import java.util.jar.JarFile;
import java.util.jar.JarOutputStream;
import java.util.jar.Manifest;
import java.util.stream.Collectors;
import java.util.stream.Stream;
import java.util.zip.ZipEntry;

import javafx.scene.control.Label;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;
import org.testfx.api.FxRobot;
import org.testfx.api.FxToolkit;
import org.testfx.util.WaitForAsyncUtils;

class UpdaterTest extends FxRobot {

    @TempDir
    Path app;

    @TempDir
    Path elsewhere;

    /** A runnable jar of the compiled classes whose names start with one of the prefixes. */
    private static void jar(Path jar, String mainClass, Path classes, String... prefixes) throws Exception {
        // The Main-Class attribute is what lets java -jar start the jar with no classpath
        // argument.
        Manifest manifest = new Manifest();
        manifest.getMainAttributes().put(Attributes.Name.MANIFEST_VERSION, "1.0");
        manifest.getMainAttributes().put(Attributes.Name.MAIN_CLASS, mainClass);
        try (JarOutputStream out = new JarOutputStream(Files.newOutputStream(jar), manifest);
             Stream<Path> files = Files.list(classes)) {
            // Only files directly in the classes folder are listed, so entries sit flat at the
            // jar's root; a prefix such as Updater also takes in any file named like
            // Updater$1.class.
            for (Path file : (Iterable<Path>) files::iterator) {
                String name = file.getFileName().toString();
                if (Stream.of(prefixes).anyMatch(name::startsWith)) {
                    out.putNextEntry(new ZipEntry(name));
                    out.write(Files.readAllBytes(file));
                }
            }
        }
    }

    private static Path classesOf(Class<?> type) throws Exception {
        // The folder or jar the class was loaded from, as a path.
        return Path.of(type.getProtectionDomain().getCodeSource().getLocation().toURI());
    }

    @Test
    void swapsTheJarsAndStartsTheNewEditor() throws Exception {
        // The program folder then holds the updater, an old editor jar that is only text, and the
        // new build under the name lf-new-app.jar.
        jar(app.resolve("lf-updater.jar"), "Updater", classesOf(Updater.class), "Updater");
        Files.writeString(app.resolve("talnonix-flashcard.jar"), "the old editor");
        jar(app.resolve("lf-new-app.jar"), "NewEditor", classesOf(NewEditor.class), "NewEditor");
        // The JavaFX jars on this test's own classpath, joined with the path separator, so the
        // child JVM can load javafx.controls.
        String javafx = Stream.of(System.getProperty("java.class.path").split(File.pathSeparator))
                .filter(entry -> new File(entry).getName().startsWith("javafx-")).collect(Collectors.joining(File.pathSeparator));

        // started from another folder than the one holding the jars
        ProcessBuilder updater = new ProcessBuilder("java", "-jar", app.resolve("lf-updater.jar").toString())
                .directory(elsewhere.toFile()).inheritIO();
        // The java launcher reads JDK_JAVA_OPTIONS, which adds the JavaFX modules without changing
        // the -jar command line.
        updater.environment().put("JDK_JAVA_OPTIONS", "--module-path " + javafx + " --add-modules javafx.controls");
        Process process = updater.start();

        // The marker appears in the program folder only if the new editor ran with that folder as
        // its working directory, although the updater started in elsewhere.
        WaitForAsyncUtils.waitFor(30, TimeUnit.SECONDS, () -> Files.exists(app.resolve("started")));
        process.waitFor(10, TimeUnit.SECONDS);
        // NewEditor.class in the editor jar shows lf-new-app.jar took its name, and neither that
        // jar nor appTemp.jar may be left behind.
        try (JarFile editor = new JarFile(app.resolve("talnonix-flashcard.jar").toFile())) {
            assertTrue(editor.getEntry("NewEditor.class") != null);
        }
        assertFalse(Files.exists(app.resolve("lf-new-app.jar")));
        assertFalse(Files.exists(app.resolve("appTemp.jar")));
    }

    /**
     * Runs Updater in this JVM as an FX application and waits for a label whose text is exactly
     * the code, next to the Update Failed! text; cleaning up the stages lets the next call start
     * it again.
     */
    private void showsErrorCode(String code) throws Exception {
        FxToolkit.registerPrimaryStage();
        FxToolkit.setupApplication(Updater.class);
        WaitForAsyncUtils.waitFor(10, TimeUnit.SECONDS,
                () -> lookup((Label label) -> code.equals(label.getText())).tryQuery().isPresent());
        assertTrue(lookup("Update Failed!").query().isVisible());
        FxToolkit.cleanupStages();
    }

    @Test
    void withoutTheEditorJarOrTheNewJarItShowsTheErrorCode() throws Exception {
        // run from its classes folder, whose parent holds no editor jar
        showsErrorCode("Error Code: 102");

        // with the editor jar but no new jar, the editor jar keeps its name
        Path editor = classesOf(Updater.class).resolveSibling("talnonix-flashcard.jar");
        // A text file is enough, since this case only needs a file with the editor's name beside
        // the classes folder.
        Files.writeString(editor, "the old editor");
        try {
            showsErrorCode("Error Code: 300");
            assertTrue(Files.exists(editor));
        } finally {
            // Deleted in finally, together with any appTemp.jar, so the folder beside the classes
            // is left as it was even when an assertion fails.
            Files.deleteIfExists(editor);
            Files.deleteIfExists(editor.resolveSibling("appTemp.jar"));
        }
    }
}
