// Build step run by exec-maven-plugin (generate-sources): does the Android build's resource work with
// Debian's aapt. Unpacks the AARs copied by maven-dependency-plugin (classes into target/classes, test-only
// ones into target/test-classes), stages the app's and libraries' res for aapt v1, packs them into
// target/android/resources.ap_, writes the app's and the libraries' R classes and Robolectric's
// com/android/tools/test_config.properties. Skips the work when no input changed.
// Usage: java AndroidResources.java <basedir> <android-all.jar>
import java.io.*;
import java.net.*;
import java.nio.file.*;
import java.util.*;
import java.util.regex.*;
import java.util.stream.*;
import java.util.zip.*;

public class AndroidResources {
    static final String FRAMEWORK = "/usr/share/android-framework-res/framework-res.apk";
    static final String APP_PACKAGE = "com.lansalor.client";
    /**
     * Set at the start of main and read by the other methods, so they work only after main has
     * resolved them: base is the project root, target its target folder and work target/android,
     * where the intermediate output goes.
     */
    static Path base, target, work;

    public static void main(String[] args) throws Exception {
        base = Paths.get(args[0]).toAbsolutePath();
        target = base.resolve("target");
        work = target.resolve("android");
        Path androidAll = Paths.get(args[1]);
        Files.createDirectories(target.resolve("tmp"));
        List<String> order = aarOrder();
        // The stamp lists the AAR names and every input file with size and modification time, so
        // any edited, added or removed file, or a changed AAR list in the pom, forces a full
        // rerun; it is compared as an exact string.
        String stamp = stamp(order);
        Path stampFile = work.resolve("stamp");
        if (Files.exists(stampFile) && Files.readString(stampFile).equals(stamp)) {
            System.out.println("[android] resources up to date");
            return;
        }
        // Everything under target/android is rebuilt from scratch, the old stamp included, so
        // staged folders of AARs no longer in the pom cannot leak into this run.
        deleteTree(work);
        Files.createDirectories(work);
        Path resRoot = work.resolve("res");
        List<Path> resDirs = new ArrayList<>();
        Path appRes = resRoot.resolve("app");
        stage(base.resolve("src/main/res"), appRes);
        // The app's folder comes before every library folder among the -S folders; aapt takes the
        // first match from left to right, so the app's resources win over those of its libraries.
        resDirs.add(appRes);
        Map<String, String> packages = new LinkedHashMap<>();
        Map<String, Path> rTxts = new LinkedHashMap<>();
        // File names of the main AARs, so that the test loop below skips any AAR that is also a
        // main dependency and its classes are not unpacked twice.
        Set<String> mainAars = new HashSet<>();
        // Pom order decides the order of the library -S folders and also which copy of a class
        // file is kept when two AARs carry the same path, since a later write overwrites an
        // earlier one.
        for (String name : order) {
            Path aar = target.resolve("aars/main/" + name + ".aar");
            mainAars.add(name + ".aar");
            try (ZipFile zip = new ZipFile(aar.toFile())) {
                unpackClasses(zip, target.resolve("classes"));
                ZipEntry manifest = zip.getEntry("AndroidManifest.xml");
                // Each AAR must hold an AndroidManifest.xml; its package attribute names the Java
                // package of that library's R class. With no such attribute, attribute returns an
                // empty string.
                String pkg = attribute(new String(zip.getInputStream(manifest).readAllBytes()), "package");
                packages.put(name, pkg);
                Path libRes = resRoot.resolve(name);
                boolean hasRes = false;
                for (ZipEntry e : Collections.list(zip.entries())) {
                    if (e.isDirectory()) continue;
                    if (e.getName().startsWith("res/")) {
                        // Strips the leading res/ so the entry lands in a folder named after the
                        // AAR, keeping the rest of its path, such as values/values.xml.
                        Path out = libRes.resolve(e.getName().substring(4));
                        Files.createDirectories(out.getParent());
                        Files.write(out, zip.getInputStream(e).readAllBytes());
                        hasRes = true;
                    } else if (e.getName().equals("R.txt")) {
                        Path out = work.resolve("rtxt/" + name + ".txt");
                        Files.createDirectories(out.getParent());
                        Files.write(out, zip.getInputStream(e).readAllBytes());
                        rTxts.put(name, out);
                    }
                }
                // AARs without res add no folder at all. The raw copy is removed once staged, so
                // only the rewritten tree is left for aapt.
                if (hasRes) {
                    Path staged = resRoot.resolve(name + "-staged");
                    stage(libRes, staged);
                    deleteTree(libRes);
                    resDirs.add(staged);
                }
            }
        }
        // Test-scope AARs give classes only, into test-classes; their resources are neither staged
        // nor packed. The aars/test folder must exist or opening the stream throws.
        try (DirectoryStream<Path> tests = Files.newDirectoryStream(target.resolve("aars/test"), "*.aar")) {
            for (Path aar : tests) {
                if (mainAars.contains(aar.getFileName().toString())) continue;
                try (ZipFile zip = new ZipFile(aar.toFile())) {
                    unpackClasses(zip, target.resolve("test-classes"));
                }
            }
        }
        Path ids = resRoot.resolve("ids");
        declareIds(resDirs, ids);
        // Inserted at index 0 after the scan, so the ids folder, built from all the other folders,
        // becomes the first -S folder.
        resDirs.add(0, ids);
        Path extra = frameworkExtra(androidAll);

        Path rOut = target.resolve("generated-sources/r");
        // Cleared so that R classes of libraries dropped from the pom do not stay among the
        // generated sources.
        deleteTree(rOut);
        Files.createDirectories(rOut);
        // -f overwrites the output, -m puts R.java under package folders in the -J folder,
        // --auto-add-overlay lets later -S folders add resources missing from earlier ones, and
        // --no-crunch leaves PNG files unprocessed.
        List<String> cmd = new ArrayList<>(List.of("aapt", "package", "-f", "-m", "--auto-add-overlay", "--no-crunch",
                "-M", base.resolve("src/main/AndroidManifest.xml").toString()));
        for (Path dir : resDirs) {
            cmd.add("-S");
            cmd.add(dir.toString());
        }
        if (Files.isDirectory(base.resolve("src/main/assets"))) {
            cmd.add("-A");
            cmd.add(base.resolve("src/main/assets").toString());
        }
        // The second -I is the package from frameworkExtra, so references to framework resources
        // absent from framework-res.apk resolve. --custom-package puts the app's R in APP_PACKAGE,
        // and --output-text-symbols writes R.txt into target/android, where writeLibraryR reads
        // it.
        cmd.addAll(List.of("-I", FRAMEWORK, "-I", extra.toString(), "-J", rOut.toString(),
                "--output-text-symbols", work.toString(), "--custom-package", APP_PACKAGE,
                "-F", work.resolve("resources.ap_").toString()));
        // run throws on a nonzero exit, which ends main before the stamp is written, so the next
        // build does the work again.
        run(cmd);
        writeLibraryR(packages, rTxts, rOut);

        Path config = target.resolve("test-classes/com/android/tools/test_config.properties");
        Files.createDirectories(config.getParent());
        // The paths are absolute because base was made absolute, so the properties hold whatever
        // the working directory of the tests is.
        Files.writeString(config, "android_merged_manifest=" + base.resolve("src/main/AndroidManifest.xml") + "\n"
                + "android_resource_apk=" + work.resolve("resources.ap_") + "\n"
                + "android_custom_package=" + APP_PACKAGE + "\n");
        Files.writeString(stampFile, stamp);
        System.out.println("[android] resources packed: " + work.resolve("resources.ap_"));
    }

    /** The AARs in the pom's order, as maven-dependency-plugin names them (groupId.artifactId). */
    static List<String> aarOrder() throws IOException {
        String pom = Files.readString(base.resolve("pom.xml"));
        // Needs groupId, artifactId, version and type back to back with no whitespace between
        // them, in that order; a dependency written over several lines is not found. For example
        // groupId a.b with artifactId c gives a.b.c.
        Matcher m = Pattern.compile("<groupId>([^<]+)</groupId><artifactId>([^<]+)</artifactId><version>[^<]+</version><type>aar</type>").matcher(pom);
        List<String> names = new ArrayList<>();
        while (m.find()) names.add(m.group(1) + "." + m.group(2));
        return names;
    }

    static String stamp(List<String> order) throws IOException {
        StringBuilder sb = new StringBuilder(String.join(",", order));
        // The build folder holding this step is included, so editing the step itself also forces a
        // rerun.
        for (String dir : List.of("target/aars", "src/main/res", "src/main/assets", "src/main/AndroidManifest.xml", "build")) {
            Path p = base.resolve(dir);
            if (!Files.exists(p)) continue;
            try (Stream<Path> files = Files.walk(p)) {
                // Files are sorted within each root and the roots come in a fixed order, so the
                // same tree always gives the same stamp; missing roots are skipped. Each line
                // holds the relative path, the size in bytes and the modification time in
                // milliseconds.
                for (Path f : files.filter(Files::isRegularFile).sorted().collect(Collectors.toList())) {
                    sb.append('\n').append(base.relativize(f)).append(' ').append(Files.size(f)).append(' ')
                            .append(Files.getLastModifiedTime(f).toMillis());
                }
            }
        }
        return sb.toString();
    }

    static void unpackClasses(ZipFile aar, Path out) throws IOException {
        for (ZipEntry e : Collections.list(aar.entries())) {
            String n = e.getName();
            // Only classes.jar and jars under libs/ are read; each jar is streamed from inside the
            // AAR without being written out first.
            if (!(n.equals("classes.jar") || (n.startsWith("libs/") && n.endsWith(".jar")))) continue;
            try (ZipInputStream jar = new ZipInputStream(aar.getInputStream(e))) {
                for (ZipEntry c; (c = jar.getNextEntry()) != null; ) {
                    // Kotlin finds top-level functions through META-INF/*.kotlin_module, so those stay
                    if (c.isDirectory() || (c.getName().startsWith("META-INF/") && !c.getName().endsWith(".kotlin_module"))
                            || c.getName().endsWith("module-info.class")) continue;
                    Path p = out.resolve(c.getName());
                    Files.createDirectories(p.getParent());
                    Files.write(p, jar.readAllBytes());
                }
            }
        }
    }

    /** Copies a res folder, rewriting what aapt v1 rejects: navigation graphs go to xml/, value ids become items. */
    static void stage(Path from, Path to) throws IOException {
        if (!Files.isDirectory(from)) return;
        StringBuilder navigation = new StringBuilder();
        try (Stream<Path> files = Files.walk(from)) {
            for (Path f : files.filter(Files::isRegularFile).collect(Collectors.toList())) {
                Path rel = from.relativize(f);
                // The first path element is the type folder with its qualifiers, such as
                // navigation-land, so the prefix tests also match qualified folders.
                String dir = rel.getName(0).toString();
                if (dir.startsWith("navigation")) {
                    String name = rel.getFileName().toString().replaceFirst("\\.xml$", "");
                    navigation.append("  <item type=\"navigation\" name=\"").append(name).append("\">@xml/").append(name).append("</item>\n");
                    // For example navigation-land/main.xml becomes xml-land/main.xml, and the
                    // values item maps the navigation name main to @xml/main, so a navigation
                    // resource of that name still exists.
                    rel = Paths.get(dir.replaceFirst("navigation", "xml")).resolve(rel.subpath(1, rel.getNameCount()));
                }
                Path out = to.resolve(rel);
                Files.createDirectories(out.getParent());
                if (dir.startsWith("values") && f.toString().endsWith(".xml")) {
                    // Both the empty-element and the open-close form of an id tag become id items,
                    // and the format attribute is dropped from attrs whose name starts with
                    // android:, whichever of name and format comes first.
                    String text = Files.readString(f)
                            .replaceAll("<id\\s+name=\"([^\"]+)\"\\s*/>", "<item type=\"id\" name=\"$1\"/>")
                            .replaceAll("<id\\s+name=\"([^\"]+)\"\\s*>\\s*</id>", "<item type=\"id\" name=\"$1\"/>")
                            .replaceAll("(<attr\\s+name=\"android:[^\"]+\")\\s+format=\"[^\"]*\"", "$1")
                            .replaceAll("<attr\\s+format=\"[^\"]*\"\\s+(name=\"android:[^\"]+\")", "<attr $1");
                    Files.writeString(out, text);
                } else {
                    Files.copy(f, out, StandardCopyOption.REPLACE_EXISTING);
                }
            }
        }
        if (navigation.length() > 0) {
            // Written once after the walk, into the unqualified values folder of the staged copy,
            // and only if a navigation file was found.
            Path out = to.resolve("values/navigation_graphs.xml");
            Files.createDirectories(out.getParent());
            Files.writeString(out, "<?xml version=\"1.0\" encoding=\"utf-8\"?>\n<resources>\n" + navigation + "</resources>\n");
        }
    }

    /** Declares every referenced id up front, so that forward @id references resolve. */
    static void declareIds(List<Path> resDirs, Path out) throws IOException {
        Set<String> names = new TreeSet<>();
        // Matches both @id/x and @+id/x but not @android:id/x, where android: sits between @ and
        // id. The TreeSet drops duplicates and sorts the names, so the file comes out the same
        // between runs.
        Pattern ref = Pattern.compile("@\\+?id/([A-Za-z0-9_.]+)");
        for (Path dir : resDirs) {
            try (Stream<Path> files = Files.walk(dir)) {
                for (Path f : files.filter(p -> p.toString().endsWith(".xml")).collect(Collectors.toList())) {
                    Matcher m = ref.matcher(Files.readString(f));
                    while (m.find()) names.add(m.group(1));
                }
            }
        }
        StringBuilder sb = new StringBuilder("<?xml version=\"1.0\" encoding=\"utf-8\"?>\n<resources>\n");
        for (String n : names) sb.append("  <item type=\"id\" name=\"").append(n).append("\"/>\n");
        Path values = out.resolve("values/ids.xml");
        Files.createDirectories(values.getParent());
        Files.writeString(values, sb.append("</resources>\n").toString());
    }

    /** A package named android declaring the framework resources newer than framework-res.apk, with their real ids. */
    static Path frameworkExtra(Path androidAll) throws Exception {
        Map<String, Set<String>> known = new HashMap<>();
        Map<String, Integer> typeIds = new HashMap<>();
        // Reads dump lines of the form resource 0x01010000 android:attr/example; group 2 is the
        // type, possibly with a ^ prefix and -private suffix, and group 3 the name.
        Matcher m = Pattern.compile("resource 0x([0-9a-f]{8}) android:\\^?([a-z-]+)/([A-Za-z0-9_.]+)")
                .matcher(run(List.of("aapt", "dump", "resources", FRAMEWORK)));
        while (m.find()) {
            // private attrs (^attr-private) are taken too: their names may not be declared again
            known.computeIfAbsent(m.group(2).replace("-private", ""), k -> new HashSet<>()).add(m.group(3));
            // The type id is bits 16 to 23 of the resource id: 0x01010000 shifted right by 16 is
            // 0x0101, and masking with 0xff gives 0x01. Only public types set it, and a later line
            // of a type overwrites an earlier one.
            if (!m.group(2).endsWith("-private")) typeIds.put(m.group(2), (int) (Long.parseLong(m.group(1), 16) >> 16 & 0xff));
        }
        StringBuilder publics = new StringBuilder(), values = new StringBuilder();
        // A null parent keeps lookups inside android-all.jar, so android.R comes from that jar and
        // not from the classpath running this step.
        try (URLClassLoader loader = new URLClassLoader(new URL[]{androidAll.toUri().toURL()}, null)) {
            for (String type : List.of("attr", "color", "dimen", "integer", "bool", "string", "id")) {
                Class<?> r = loader.loadClass("android.R$" + type);
                for (java.lang.reflect.Field field : r.getFields()) {
                    String name = field.getName();
                    int id = field.getInt(null);
                    // A field is skipped when framework-res.apk already has the name, when the
                    // dump showed no public entry of that type, or when its type byte differs from
                    // the one the dump uses for that type.
                    if (known.getOrDefault(type, Set.of()).contains(name) || typeIds.get(type) == null
                            || (id >> 16 & 0xff) != typeIds.get(type)) continue;
                    publics.append(String.format("  <public type=\"%s\" name=\"%s\" id=\"0x%08x\"/>\n", type, name, id));
                    // The values are placeholders that only declare each name; the default branch
                    // is reached only for id, the last type listed.
                    switch (type) {
                        case "attr": values.append("  <attr name=\"").append(name).append("\"/>\n"); break;
                        case "color": values.append("  <color name=\"").append(name).append("\">#000000</color>\n"); break;
                        case "dimen": values.append("  <dimen name=\"").append(name).append("\">0dp</dimen>\n"); break;
                        case "integer": values.append("  <integer name=\"").append(name).append("\">0</integer>\n"); break;
                        case "bool": values.append("  <bool name=\"").append(name).append("\">false</bool>\n"); break;
                        case "string": values.append("  <string name=\"").append(name).append("\"></string>\n"); break;
                        default: values.append("  <item type=\"id\" name=\"").append(name).append("\"/>\n");
                    }
                }
            }
        }
        Path dir = work.resolve("framework-extra");
        Files.createDirectories(dir.resolve("res/values"));
        Files.writeString(dir.resolve("AndroidManifest.xml"),
                "<manifest xmlns:android=\"http://schemas.android.com/apk/res/android\" package=\"android\"/>\n");
        Files.writeString(dir.resolve("res/values/values.xml"), "<?xml version=\"1.0\" encoding=\"utf-8\"?>\n<resources>\n"
                + values + publics + "</resources>\n");
        Path apk = dir.resolve("framework-extra.apk");
        // -x asks aapt for non-application resource ids, in line with the framework-range ids in
        // the public tags, and framework-res.apk is included so the package builds against it.
        run(List.of("aapt", "package", "-f", "-x", "-M", dir.resolve("AndroidManifest.xml").toString(),
                "-S", dir.resolve("res").toString(), "-I", FRAMEWORK, "-F", apk.toString()));
        return apk;
    }

    /** Each library's R from its own R.txt, with the final ids that aapt gave the app. */
    static void writeLibraryR(Map<String, String> packages, Map<String, Path> rTxts, Path rOut) throws IOException {
        Map<String, String> finals = new HashMap<>();
        // R.txt lines read as type, class, name and value, such as int string app_name 0x7f0f0001;
        // the split limit of 4 keeps an int[] brace list whole in the value. The key is class and
        // name, such as string app_name.
        for (String line : Files.readAllLines(work.resolve("R.txt"))) {
            String[] p = line.split(" ", 4);
            if (p.length == 4) finals.put(p[1] + " " + p[2], line);
        }
        // The sorted maps and sets merge libraries that share a package into one R, drop duplicate
        // fields and sort classes and fields.
        Map<String, TreeMap<String, TreeSet<String>>> byPackage = new TreeMap<>();
        for (Map.Entry<String, Path> e : rTxts.entrySet()) {
            String pkg = packages.get(e.getKey());
            // No R is written for the app's own package, whose R comes from aapt, or for a package
            // that already has an R.java under src/main/java.
            if (pkg.equals(APP_PACKAGE) || Files.exists(base.resolve("src/main/java/" + pkg.replace('.', '/') + "/R.java"))) continue;
            TreeMap<String, TreeSet<String>> types = byPackage.computeIfAbsent(pkg, k -> new TreeMap<>());
            for (String line : Files.readAllLines(e.getValue())) {
                String[] p = line.split(" ", 4);
                // Symbols missing from the app's R.txt are dropped, so a library R holds only
                // resources that reached the final table.
                if (p.length < 4 || !finals.containsKey(p[1] + " " + p[2])) continue;
                String[] f = finals.get(p[1] + " " + p[2]).split(" ", 4);
                // Type, name and value come from the app's line, not the library's, so the ids
                // match the packed table; int[] styleable Foo { 0x7f040000 } becomes public static
                // final int[] Foo = { 0x7f040000 };
                String value = f[0].equals("int[]") ? "public static final int[] " + f[2] + " = " + f[3] + ";"
                        : "public static final int " + f[2] + " = " + f[3] + ";";
                types.computeIfAbsent(p[1], k -> new TreeSet<>()).add(value);
            }
        }
        for (Map.Entry<String, TreeMap<String, TreeSet<String>>> e : byPackage.entrySet()) {
            StringBuilder sb = new StringBuilder("package " + e.getKey() + ";\n\npublic final class R {\n");
            for (Map.Entry<String, TreeSet<String>> t : e.getValue().entrySet()) {
                sb.append("  public static final class ").append(t.getKey()).append(" {\n");
                for (String v : t.getValue()) sb.append("    ").append(v).append('\n');
                sb.append("  }\n");
            }
            Path file = rOut.resolve(e.getKey().replace('.', '/') + "/R.java");
            Files.createDirectories(file.getParent());
            Files.writeString(file, sb.append("}\n").toString());
        }
    }

    static String attribute(String xml, String name) {
        // The name goes into the pattern unescaped, and the first double-quoted match anywhere in
        // the text wins; with no match the result is an empty string.
        Matcher m = Pattern.compile(name + "\\s*=\\s*\"([^\"]+)\"").matcher(xml);
        return m.find() ? m.group(1) : "";
    }

    static String run(List<String> cmd) throws IOException, InterruptedException {
        // Standard error is merged into standard output and read fully before waitFor, so one
        // stream holds all messages and the child cannot stall on a full pipe.
        Process p = new ProcessBuilder(cmd).redirectErrorStream(true).start();
        String out = new String(p.getInputStream().readAllBytes());
        if (p.waitFor() != 0) {
            System.err.println(out);
            // Only the first two words of the command go into the message, such as failed: aapt
            // package, while the full output has just gone to standard error.
            throw new IOException("failed: " + String.join(" ", cmd.subList(0, 2)));
        }
        return out;
    }

    static void deleteTree(Path p) throws IOException {
        if (!Files.exists(p)) return;
        try (Stream<Path> files = Files.walk(p)) {
            // Reverse order puts each directory after everything inside it, so each directory is
            // empty by the time it is deleted; a missing path does nothing.
            for (Path f : files.sorted(Comparator.reverseOrder()).collect(Collectors.toList())) Files.delete(f);
        }
    }
}
