/*
 * Compose resources generator for the Maven build.
 *
 * Replaces the resource step of the Compose Multiplatform Gradle plugin, which Maven cannot run.
 * A module's pom runs it in generate-sources with the JDK's source launcher:
 *
 *   java ComposeResources.java <package> <composeResources dir> <sources out> <resources out> [kinds]
 *
 * It reads the module's composeResources folder, laid out as the Gradle plugin expects:
 *   values/strings.xml  <string name="k">text</string> and <plurals name="k"><item quantity="one">..</item></plurals>
 *   drawable/, font/, files/  copied as they are
 * and writes:
 *   <resources out>/composeResources/<package>/values/strings.commonMain.cvr, the lines that the
 *     library's string reader takes: "string|key|base64" and "plurals|key|one:base64,other:base64";
 *   <resources out>/composeResources/<package>/{drawable,font,files}/..., copies of the inputs;
 *   <sources out>/<package path>/String<N>_commonMain.kt, Plurals<N>_commonMain.kt and
 *     Drawable<N>_commonMain.kt: the Res.string / Res.plurals / Res.drawable accessors, 100 to a file in
 *     key order, each file with its _collectCommonMain<Kind><N>Resources function.
 * kinds (default "string,plurals,drawable") names the accessor kinds to write; a kind whose accessors
 * are kept in the module's sources is left out. Font accessors and the Res object are always kept in
 * the sources.
 */

import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.Base64;
import java.util.Comparator;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.TreeMap;
import java.util.stream.Stream;
import javax.xml.parsers.DocumentBuilderFactory;
import org.w3c.dom.Element;
import org.w3c.dom.NodeList;

public class ComposeResources {
    private static final int ITEMS_PER_FILE = 100;
    private static final String CVR = "values/strings.commonMain.cvr";
    private static final Set<String> KEYWORDS = Set.of("as", "break", "class", "continue", "do", "else",
            "false", "for", "fun", "if", "in", "interface", "is", "null", "object", "package", "return",
            "super", "this", "throw", "true", "try", "typealias", "typeof", "val", "var", "when", "while");

    public static void main(String[] args) throws Exception {
        String pkg = args[0];
        Path input = Path.of(args[1]);
        Path sourcesOut = Path.of(args[2]).resolve(pkg.replace('.', '/'));
        Path resourcesOut = Path.of(args[3]).resolve("composeResources").resolve(pkg);
        Set<String> kinds = Set.of((args.length > 4 ? args[4] : "string,plurals,drawable").split(","));
        deleteTree(sourcesOut);
        deleteTree(resourcesOut);
        Files.createDirectories(sourcesOut);
        Files.createDirectories(resourcesOut);

        Map<String, String> strings = new TreeMap<>();
        Map<String, Map<String, String>> plurals = new TreeMap<>();
        Path xml = input.resolve("values/strings.xml");
        if (Files.exists(xml)) readValues(xml, strings, plurals);

        // One line per value; each accessor keeps the byte offset and length of its line.
        Map<String, long[]> stringSpans = new LinkedHashMap<>();
        Map<String, long[]> pluralSpans = new LinkedHashMap<>();
        StringBuilder cvr = new StringBuilder();
        long offset = 0;
        for (var e : strings.entrySet()) {
            String line = "string|" + e.getKey() + "|" + base64(e.getValue());
            stringSpans.put(e.getKey(), new long[]{offset, line.length()});
            cvr.append(line).append('\n');
            offset += line.length() + 1;
        }
        for (var e : plurals.entrySet()) {
            List<String> items = new ArrayList<>();
            e.getValue().forEach((quantity, text) -> items.add(quantity + ":" + base64(text)));
            String line = "plurals|" + e.getKey() + "|" + String.join(",", items);
            pluralSpans.put(e.getKey(), new long[]{offset, line.length()});
            cvr.append(line).append('\n');
            offset += line.length() + 1;
        }
        if (cvr.length() > 0) {
            Files.createDirectories(resourcesOut.resolve("values"));
            Files.writeString(resourcesOut.resolve(CVR), cvr, StandardCharsets.US_ASCII);
        }

        Map<String, String> drawables = new TreeMap<>();
        try (Stream<Path> files = Files.walk(input)) {
            for (Path file : files.filter(Files::isRegularFile).toList()) {
                String rel = input.relativize(file).toString().replace('\\', '/');
                // Any folder whose name starts with values, such as values-de, is neither read nor
                // copied, and every generated item gets an empty qualifier set; the Compose Gradle
                // plugin also reads such qualified folders and records their qualifiers on the
                // items.
                if (rel.startsWith("values")) continue;
                Path target = resourcesOut.resolve(rel);
                Files.createDirectories(target.getParent());
                Files.copy(file, target);
                // Only files directly under drawable/ get accessors, so a qualified folder such as
                // drawable-dark is copied but gets none, whereas the Gradle plugin treats it as a
                // qualified variant of the same drawable.
                if (rel.startsWith("drawable/") && rel.indexOf('/', 9) < 0) {
                    String name = rel.substring(9);
                    drawables.put(name.substring(0, name.indexOf('.')), rel);
                }
            }
        }

        if (kinds.contains("string")) {
            writeAccessors(pkg, sourcesOut, "String", "string", "StringResource", stringSpans.keySet(),
                    key -> "StringResource(\"string:" + key + "\", \"" + key + "\", setOf(\n"
                            + "        ResourceItem(setOf(), \"${MD}" + CVR + "\", " + stringSpans.get(key)[0] + ", "
                            + stringSpans.get(key)[1] + "),\n      ))");
        }
        if (kinds.contains("plurals")) {
            writeAccessors(pkg, sourcesOut, "Plurals", "plurals", "PluralStringResource", pluralSpans.keySet(),
                    key -> "PluralStringResource(\"plurals:" + key + "\", \"" + key + "\", setOf(\n"
                            + "        ResourceItem(setOf(), \"${MD}" + CVR + "\", " + pluralSpans.get(key)[0] + ", "
                            + pluralSpans.get(key)[1] + "),\n      ))");
        }
        if (kinds.contains("drawable")) {
            writeAccessors(pkg, sourcesOut, "Drawable", "drawable", "DrawableResource", drawables.keySet(),
                    key -> "DrawableResource(\"drawable:" + key + "\", setOf(\n"
                            + "        ResourceItem(setOf(), \"${MD}" + drawables.get(key) + "\", -1, -1),\n      ))");
        }
    }

    private static void readValues(Path xml, Map<String, String> strings, Map<String, Map<String, String>> plurals)
            throws Exception {
        Element root = DocumentBuilderFactory.newInstance().newDocumentBuilder().parse(xml.toFile()).getDocumentElement();
        NodeList children = root.getChildNodes();
        for (int i = 0; i < children.getLength(); i++) {
            if (!(children.item(i) instanceof Element element)) continue;
            String name = element.getAttribute("name");
            switch (element.getTagName()) {
                case "string" -> strings.put(name, unescape(element.getTextContent()));
                case "plurals" -> {
                    Map<String, String> items = new LinkedHashMap<>();
                    NodeList quantities = element.getElementsByTagName("item");
                    for (int j = 0; j < quantities.getLength(); j++) {
                        Element item = (Element) quantities.item(j);
                        items.put(item.getAttribute("quantity"), unescape(item.getTextContent()));
                    }
                    plurals.put(name, items);
                }
                // Every other element stops the run, string-array included, whereas the Gradle
                // plugin also accepts string-array resources.
                default -> throw new IllegalArgumentException(xml + ": unsupported element <" + element.getTagName() + ">");
            }
        }
    }

    /** The escapes of Android string resources: \n, \t, \', \" and \\. */
    private static String unescape(String text) {
        StringBuilder out = new StringBuilder();
        for (int i = 0; i < text.length(); i++) {
            char c = text.charAt(i);
            if (c == '\\' && i + 1 < text.length()) {
                char next = text.charAt(++i);
                out.append(next == 'n' ? '\n' : next == 't' ? '\t' : next);
            } else {
                out.append(c);
            }
        }
        return out.toString();
    }

    private static String base64(String text) {
        return Base64.getEncoder().encodeToString(text.getBytes(StandardCharsets.UTF_8));
    }

    private static void writeAccessors(String pkg, Path dir, String kind, String resObject, String type,
                                       Iterable<String> keys, java.util.function.Function<String, String> init)
            throws IOException {
        List<String> all = new ArrayList<>();
        keys.forEach(all::add);
        for (int chunk = 0; chunk * ITEMS_PER_FILE < all.size(); chunk++) {
            List<String> part = all.subList(chunk * ITEMS_PER_FILE, Math.min(all.size(), (chunk + 1) * ITEMS_PER_FILE));
            StringBuilder kt = new StringBuilder();
            kt.append("// Generated by stubs/compose-resources/ComposeResources.java from the module's composeResources folder.\n")
              .append("@file:OptIn(org.jetbrains.compose.resources.InternalResourceApi::class)\n\n")
              .append("package ").append(pkg).append("\n\n")
              .append("import org.jetbrains.compose.resources.").append(type).append("\n")
              .append("import org.jetbrains.compose.resources.InternalResourceApi\n")
              .append("import org.jetbrains.compose.resources.ResourceItem\n\n")
              .append("private const val MD: String = \"composeResources/").append(pkg).append("/\"\n");
            for (String key : part) {
                kt.append('\n');
                // "Amplitude" and "amplitude" would both get the JVM getter getAmplitude
                String lower = Character.toLowerCase(key.charAt(0)) + key.substring(1);
                if (!lower.equals(key) && all.contains(lower)) kt.append("@get:JvmName(\"get_").append(key).append("\")\n");
                kt.append("public val Res.").append(resObject).append('.').append(id(key)).append(": ").append(type)
                  .append(" by lazy {\n      ").append(init.apply(key)).append("\n}\n");
            }
            kt.append("\n@InternalResourceApi\ninternal fun _collectCommonMain").append(kind).append(chunk)
              .append("Resources(map: MutableMap<String, ").append(type).append(">) {\n");
            for (String key : part) {
                kt.append("  map.put(\"").append(key).append("\", Res.").append(resObject).append('.').append(id(key)).append(")\n");
            }
            kt.append("}\n");
            Files.writeString(dir.resolve(kind + chunk + "_commonMain.kt"), kt);
        }
    }

    private static String id(String key) {
        return KEYWORDS.contains(key) ? "`" + key + "`" : key;
    }

    private static void deleteTree(Path dir) throws IOException {
        if (!Files.exists(dir)) return;
        try (Stream<Path> paths = Files.walk(dir)) {
            for (Path p : paths.sorted(Comparator.reverseOrder()).toList()) Files.delete(p);
        }
    }
}
