// Build step of the host stand-in: writes the org.bukkit enums whose constants are the game's ids, from minecraft-data.
// Arguments: <data dir> <output source dir> <template.java.in=file.json[,file.json...]>...
// Each template's "/*CONSTANTS*/;" becomes one constant per "name" of the listed JSON arrays, upper-cased.
import com.google.gson.JsonElement;
import com.google.gson.JsonParser;

import java.io.IOException;
import java.io.Reader;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.Locale;
import java.util.TreeSet;

public class GenerateEnums {
    public static void main(String[] args) throws IOException {
        Path data = Path.of(args[0]);
        Path outDir = Path.of(args[1]);
        for (int i = 2; i < args.length; i++) {
            String[] spec = args[i].split("=", 2);
            Path template = Path.of(spec[0]);
            TreeSet<String> names = new TreeSet<>();
            for (String file : spec[1].split(",")) {
                try (Reader r = Files.newBufferedReader(data.resolve(file), StandardCharsets.UTF_8)) {
                    for (JsonElement e : JsonParser.parseReader(r).getAsJsonArray()) {
                        names.add(e.getAsJsonObject().get("name").getAsString().toUpperCase(Locale.ROOT));
                    }
                }
            }
            String text = Files.readString(template, StandardCharsets.UTF_8);
            String pkg = text.lines().filter(l -> l.startsWith("package ")).findFirst().orElseThrow()
                    .substring("package ".length()).replace(";", "").trim();
            String name = template.getFileName().toString().replace(".java.in", ".java");
            Path out = outDir.resolve(pkg.replace('.', '/')).resolve(name);
            Files.createDirectories(out.getParent());
            Files.writeString(out, text.replace("/*CONSTANTS*/;", String.join(",\n    ", names) + ";"),
                    StandardCharsets.UTF_8);
        }
    }
}
