import java.io.IOException;
import java.io.InputStream;
import java.nio.charset.StandardCharsets;
import java.nio.file.DirectoryStream;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.nio.file.StandardCopyOption;
import java.util.ArrayList;
import java.util.List;
import java.util.regex.Matcher;
import java.util.regex.Pattern;
import java.util.stream.Collectors;
import java.util.stream.Stream;
import java.util.zip.ZipEntry;
import java.util.zip.ZipInputStream;

/**
 * Build step run by Maven before javac (see pom.xml): unpacks each AAR in target/aars, puts its
 * classes into target/classes (those of target/test-aars into target/test-classes), mends the library resources that Debian's aapt1 rejects, and runs
 * aapt to make R (for the app and every library package) and target/android/resources.ap_.
 * Arguments: project folder, aapt command, framework-res.apk.
 */
public class PrepareResources {
    public static void main(String[] args) throws Exception {
        Path base = Paths.get(args[0]);
        Path target = base.resolve("target");
        Path classes = target.resolve("classes");
        Files.createDirectories(target.resolve("android"));
        Files.createDirectories(target.resolve("generated-sources/r"));
        // -m puts R.java under the package's folders in -J. Without --auto-add-overlay, aapt
        // rejects a library resource that the app's own res does not declare.
        List<String> command = new ArrayList<>(List.of(args[1], "package", "-f", "-m", "--auto-add-overlay",
                "-M", base.resolve("src/main/AndroidManifest.xml").toString(),
                "-S", base.resolve("src/main/res").toString()));
        List<String> packages = new ArrayList<>();
        List<Path> aars;
        try (Stream<Path> files = Files.list(target.resolve("aars"))) {
            // Files.list gives no fixed order. Sorting keeps the -S order, and so which library
            // wins a duplicate resource, the same on every run.
            aars = files.filter(p -> p.toString().endsWith(".aar")).sorted().collect(Collectors.toList());
        }
        for (Path aar : aars) {
            // Each AAR gets its own folder, named after its file without .aar: core-1.0.aar goes
            // to target/aar/core-1.0.
            Path dir = target.resolve("aar").resolve(aar.getFileName().toString().replace(".aar", ""));
            // unzip closes this stream when it returns.
            unzip(Files.newInputStream(aar), dir);
            List<Path> jars = new ArrayList<>();
            jars.add(dir.resolve("classes.jar"));
            if (Files.isDirectory(dir.resolve("libs"))) {
                try (DirectoryStream<Path> libs = Files.newDirectoryStream(dir.resolve("libs"), "*.jar")) {
                    libs.forEach(jars::add);
                }
            }
            for (Path jar : jars) {
                // An AAR without a classes.jar is passed over instead of failing.
                if (Files.exists(jar)) {
                    // All jars unpack into one folder, so a file with the same path from a later
                    // jar replaces the earlier one.
                    unzip(Files.newInputStream(jar), classes);
                }
            }
            Path res = dir.resolve("res");
            // Only a non-empty res folder reaches aapt as -S, and only then is the package named
            // in --extra-packages.
            if (Files.isDirectory(res) && res.toFile().list().length > 0) {
                mendResources(res);
                command.add("-S");
                command.add(res.toString());
                // The package is taken from the manifest's text. A manifest without one still adds
                // its resources, but gets no R of its own.
                String manifest = Files.readString(dir.resolve("AndroidManifest.xml"));
                Matcher m = Pattern.compile("package=\"([^\"]+)\"").matcher(manifest);
                if (m.find()) {
                    packages.add(m.group(1));
                }
            }
        }
        // Robolectric's own AARs (androidx.test) bring only classes, for the tests.
        try (Stream<Path> files = Files.list(target.resolve("test-aars"))) {
            // Each of these must hold classes.jar; a missing one ends the build with
            // NoSuchFileException.
            for (Path aar : files.filter(p -> p.toString().endsWith(".aar")).collect(Collectors.toList())) {
                Path dir = target.resolve("aar").resolve(aar.getFileName().toString().replace(".aar", ""));
                unzip(Files.newInputStream(aar), dir);
                unzip(Files.newInputStream(dir.resolve("classes.jar")), target.resolve("test-classes"));
            }
        }
        // aapt writes the same R again under every extra package: packages a and b become "a:b".
        command.addAll(List.of("-I", args[2], "-J", target.resolve("generated-sources/r").toString(),
                "--extra-packages", String.join(":", packages),
                "-F", target.resolve("android/resources.ap_").toString()));
        // inheritIO sends aapt's messages to the build log, and waitFor blocks until aapt ends.
        int exit = new ProcessBuilder(command).inheritIO().start().waitFor();
        if (exit != 0) {
            throw new IllegalStateException("aapt failed with exit code " + exit);
        }
    }

    /** Unpacks a zip stream into dir; signatures and module descriptors of jars stay out. */
    private static void unzip(InputStream in, Path dir) throws IOException {
        try (ZipInputStream zip = new ZipInputStream(in)) {
            for (ZipEntry entry; (entry = zip.getNextEntry()) != null; ) {
                String name = entry.getName();
                // Manifests, signatures and module descriptors belong to one jar. From many jars
                // in one folder, they would overwrite each other.
                if (entry.isDirectory() || name.endsWith("module-info.class") || name.matches("META-INF/.*\\.(SF|RSA|DSA|MF)")) {
                    continue;
                }
                // normalize folds "..", so an entry such as ../x resolves outside dir and is
                // skipped.
                Path out = dir.resolve(name).normalize();
                if (!out.startsWith(dir)) {
                    continue;
                }
                Files.createDirectories(out.getParent());
                // Copies only the current entry's bytes. REPLACE_EXISTING lets reruns and
                // overlapping jars overwrite.
                Files.copy(zip, out, StandardCopyOption.REPLACE_EXISTING);
            }
        }
    }

    /**
     * aapt1 wants ids in values as items, no format on attributes named android:*, and no forward
     * "@id/" references in layouts and other XML.
     */
    private static void mendResources(Path res) throws IOException {
        List<Path> xmlFiles;
        try (Stream<Path> files = Files.walk(res)) {
            // Collected first, so files are rewritten only after the walk's stream is closed.
            xmlFiles = files.filter(p -> p.toString().endsWith(".xml")).collect(Collectors.toList());
        }
        for (Path xml : xmlFiles) {
            String text = Files.readString(xml, StandardCharsets.UTF_8);
            String mended;
            // Folders such as values or values-v21 hold value resources; every other folder gets
            // only the @id rewrite.
            if (xml.getParent().getFileName().toString().startsWith("values")) {
                // <id name="a"/> becomes <item type="id" name="a"/>. An android: attr loses its
                // format whichever order name and format come in.
                mended = text.replaceAll("<id\\s+name=\"([^\"]+)\"\\s*/>", "<item type=\"id\" name=\"$1\"/>")
                        .replaceAll("(<attr\\s+name=\"android:[^\"]+\")\\s+format=\"[^\"]*\"", "$1")
                        .replaceAll("<attr\\s+format=\"[^\"]*\"\\s+(name=\"android:)", "<attr $1");
            } else {
                // "@+id/ declares the id where it is used, so a reference to an id defined later
                // still resolves. This turns every "@id/ in the file, not only in id attributes.
                mended = text.replace("\"@id/", "\"@+id/");
            }
            // Unchanged files are left unwritten, so their timestamps stay.
            if (!mended.equals(text)) {
                Files.writeString(xml, mended, StandardCharsets.UTF_8);
            }
        }
    }
}
