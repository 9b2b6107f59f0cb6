// Build step, run by exec-maven-plugin as `java build/AndroidRes.java <project dir> <android res jar>`.
// Maven puts no AAR on a class path and Debian's aapt (v1) links resources, so this step:
//  - unzips each AAR of target/aars (classes.jar, libs/*.jar) into target/classes
//    (androidx.test ones into target/test-classes),
//  - copies each AAR's res/ into target/aar-res, rewriting the few forms that only aapt2 reads,
//  - links the app's and the libraries' resources with aapt into target/momo-res.apk,
//  - writes each library's R class with the final ids (target/generated-sources/aar-r),
//  - checks the hand-written R.java against aapt's ids, and
//  - writes the test_config.properties through which Robolectric finds the resources.
import java.io.*;
import java.nio.charset.StandardCharsets;
import java.nio.file.*;
import java.util.*;
import java.util.regex.*;
import java.util.stream.*;
import java.util.zip.*;

public class AndroidRes {
    public static void main(String[] args) throws Exception {
        Path base = Path.of(args[0]).toAbsolutePath(), target = base.resolve("target");
        Path aars = target.resolve("aars"), resRoot = target.resolve("aar-res"), aapt = target.resolve("aapt");
        Path gen = target.resolve("generated-sources/aar-r");
        Files.createDirectories(aapt.resolve("gen"));
        List<String> cmd = new ArrayList<>(List.of("aapt", "package", "-f", "--auto-add-overlay", "--no-version-vectors",
                "-M", base.resolve("src/main/AndroidManifest.xml").toString(), "-I", args[1],
                "-S", base.resolve("src/main/res").toString(), "-F", target.resolve("momo-res.apk").toString(),
                "-m", "-J", aapt.resolve("gen").toString(), "--output-text-symbols", aapt.toString()));
        Map<String, List<Path>> libSymbols = new TreeMap<>();
        List<Path> files;
        try (Stream<Path> s = Files.list(aars)) { files = s.sorted().collect(Collectors.toList()); }
        for (Path aar : files) {
            String name = aar.getFileName().toString().replaceAll("\\.aar$", "");
            Path out = target.resolve(name.startsWith("androidx.test.") ? "test-classes" : "classes");
            Map<String, String> res = new TreeMap<>();
            String pkg = null;
            Path rtxt = resRoot.resolve(name + ".R.txt");
            try (ZipFile z = new ZipFile(aar.toFile())) {
                for (ZipEntry e : Collections.list(z.entries())) {
                    String n = e.getName();
                    if (e.isDirectory()) continue;
                    if (n.equals("classes.jar") || (n.startsWith("libs/") && n.endsWith(".jar"))) {
                        unjar(z.getInputStream(e), out);
                    } else if (n.startsWith("res/")) {
                        byte[] b = z.getInputStream(e).readAllBytes();
                        if (n.endsWith(".xml")) res.put(n, new String(b, StandardCharsets.UTF_8));
                        else write(resRoot.resolve(name).resolve(n), b);
                    } else if (n.equals("R.txt")) {
                        write(rtxt, z.getInputStream(e).readAllBytes());
                    } else if (n.equals("AndroidManifest.xml")) {
                        Matcher m = Pattern.compile("package=\"([^\"]+)\"").matcher(new String(z.getInputStream(e).readAllBytes(), StandardCharsets.UTF_8));
                        if (m.find()) pkg = m.group(1);
                    }
                }
            }
            if (!res.isEmpty() || Files.isDirectory(resRoot.resolve(name).resolve("res"))) {
                for (Map.Entry<String, String> e : rewrite(res).entrySet())
                    write(resRoot.resolve(name).resolve(e.getKey()), e.getValue().getBytes(StandardCharsets.UTF_8));
                cmd.add("-S");
                cmd.add(resRoot.resolve(name).resolve("res").toString());
            }
            if (pkg != null && Files.exists(rtxt) && Files.size(rtxt) > 0)
                libSymbols.computeIfAbsent(pkg, k -> new ArrayList<>()).add(rtxt);
        }
        Process p = new ProcessBuilder(cmd).inheritIO().start();
        if (p.waitFor() != 0) throw new IllegalStateException("aapt failed");

        Map<String, String> merged = new LinkedHashMap<>();
        for (String line : Files.readAllLines(aapt.resolve("R.txt"))) {
            String[] f = line.split(" ", 4);
            if (f.length == 4) merged.put(f[1] + " " + f[2], line);
        }
        for (Map.Entry<String, List<Path>> lib : libSymbols.entrySet()) writeLibraryR(lib.getKey(), lib.getValue(), merged, gen);
        checkAppR(base.resolve("src/main/java/fr/belrelor/momomediaplayer/R.java"), merged);

        Path cfg = target.resolve("test-classes/com/android/tools/test_config.properties");
        Files.createDirectories(target.resolve("assets"));
        write(cfg, ("android_resource_apk=" + target.resolve("momo-res.apk") + "\n"
                + "android_merged_manifest=" + base.resolve("src/main/AndroidManifest.xml") + "\n"
                + "android_merged_assets=" + target.resolve("assets") + "\n"
                + "android_custom_package=fr.belrelor.momomediaplayer\n").getBytes(StandardCharsets.UTF_8));
    }

    /** Turns the aapt2-only forms of a library's XML resources into ones that aapt v1 reads. */
    static Map<String, String> rewrite(Map<String, String> res) {
        Map<String, String> macros = new HashMap<>();
        Pattern macro = Pattern.compile("\\s*<macro name=\"([^\"]+)\">([^<]*)</macro>");
        for (String text : res.values()) {
            Matcher m = macro.matcher(text);
            while (m.find()) macros.put(m.group(1), m.group(2).trim());
        }
        Map<String, String> out = new TreeMap<>();
        for (Map.Entry<String, String> e : res.entrySet()) {
            String t = e.getValue();
            if (e.getKey().startsWith("res/values")) {
                t = macro.matcher(t).replaceAll("");
                t = t.replaceAll("<id name=\"([^\"]+)\"\\s*/>", "<item type=\"id\" name=\"$1\"/>");
                t = t.replaceAll("<id name=\"([^\"]+)\"\\s*>\\s*</id>", "<item type=\"id\" name=\"$1\"/>");
                t = t.replaceAll("<attr format=\"[^\"]*\" (name=\"android:)", "<attr $1")
                     .replaceAll("(<attr name=\"android:[^\"]+\")\\s+format=\"[^\"]*\"", "$1");
                t = t.replaceAll("<dimen name=\"([^\"]+)\">([^<]*%)</dimen>", "<item type=\"dimen\" format=\"fraction\" name=\"$1\">$2</item>");
            } else {
                t = t.replace("\"@id/", "\"@+id/");
            }
            if (!macros.isEmpty()) {
                Matcher m = Pattern.compile("@macro/([\\w.]+)").matcher(t);
                StringBuilder sb = new StringBuilder();
                while (m.find()) m.appendReplacement(sb, Matcher.quoteReplacement(macros.get(m.group(1))));
                m.appendTail(sb);
                t = sb.toString();
            }
            out.put(e.getKey(), t);
        }
        return out;
    }

    static void writeLibraryR(String pkg, List<Path> symbolFiles, Map<String, String> merged, Path gen) throws IOException {
        Map<String, Set<String>> byType = new TreeMap<>();
        for (Path f : symbolFiles)
            for (String line : Files.readAllLines(f)) {
                String[] s = line.split(" ", 4);
                if (s.length == 4 && merged.containsKey(s[1] + " " + s[2]))
                    byType.computeIfAbsent(s[1], k -> new TreeSet<>()).add(merged.get(s[1] + " " + s[2]));
            }
        StringBuilder sb = new StringBuilder("package " + pkg + ";\n\npublic final class R {\n");
        for (Map.Entry<String, Set<String>> t : byType.entrySet()) {
            sb.append("  public static final class ").append(t.getKey()).append(" {\n");
            for (String line : t.getValue()) {
                String[] s = line.split(" ", 4);
                sb.append("    public static final ").append(s[0]).append(' ').append(s[2]).append(" = ")
                  .append(s[0].equals("int[]") ? "new int[] " + s[3] : s[3]).append(";\n");
            }
            sb.append("  }\n");
        }
        write(gen.resolve(pkg.replace('.', '/')).resolve("R.java"), sb.append("}\n").toString().getBytes(StandardCharsets.UTF_8));
    }

    /** The hand-written R.java is kept: each of its ids must be the one that aapt gave. */
    static void checkAppR(Path rJava, Map<String, String> merged) throws IOException {
        String type = null;
        List<String> wrong = new ArrayList<>();
        for (String line : Files.readAllLines(rJava)) {
            Matcher c = Pattern.compile("class (\\w+) \\{").matcher(line);
            if (c.find()) type = c.group(1);
            Matcher f = Pattern.compile("int (\\w+) = (0x[0-9a-f]+);").matcher(line);
            if (f.find()) {
                String got = merged.get(type + " " + f.group(1));
                if (got == null || !got.endsWith(" " + f.group(2))) wrong.add(type + "." + f.group(1) + " " + f.group(2) + " / aapt: " + got);
            }
        }
        if (!wrong.isEmpty()) throw new IllegalStateException("R.java differs from aapt's ids: " + wrong);
    }

    static void unjar(InputStream in, Path out) throws IOException {
        ZipInputStream z = new ZipInputStream(in);
        for (ZipEntry e; (e = z.getNextEntry()) != null; ) {
            if (e.isDirectory() || e.getName().startsWith("META-INF/")) continue;
            write(out.resolve(e.getName()), z.readAllBytes());
        }
    }

    static void write(Path p, byte[] b) throws IOException {
        Files.createDirectories(p.getParent());
        Files.write(p, b);
    }
}
