// Build step of the host stand-in: packs minecraft-assets' block models, block textures and colour maps into a jar
// laid out as the game client's is, which FAWE's TextureUtil reads its block and biome colours from.
// Arguments: <minecraft-assets version dir> <output jar>
import com.google.gson.JsonElement;
import com.google.gson.JsonParser;

import java.io.IOException;
import java.io.OutputStream;
import java.io.Reader;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.Map;
import java.util.stream.Stream;
import java.util.zip.ZipEntry;
import java.util.zip.ZipOutputStream;

public class PackTextures {
    public static void main(String[] args) throws IOException {
        Path data = Path.of(args[0]);
        Path out = Path.of(args[1]);
        Files.createDirectories(out.getParent());
        try (ZipOutputStream zip = new ZipOutputStream(Files.newOutputStream(out));
                Reader r = Files.newBufferedReader(data.resolve("blocks_models.json"), StandardCharsets.UTF_8)) {
            for (Map.Entry<String, JsonElement> model : JsonParser.parseReader(r).getAsJsonObject().entrySet()) {
                zip.putNextEntry(new ZipEntry("assets/minecraft/models/block/" + model.getKey() + ".json"));
                zip.write(model.getValue().toString().getBytes(StandardCharsets.UTF_8));
            }
            pngs(zip, data.resolve("blocks"), "assets/minecraft/textures/block/");
            pngs(zip, data.resolve("colormap"), "assets/minecraft/textures/colormap/");
        }
    }

    private static void pngs(ZipOutputStream zip, Path dir, String prefix) throws IOException {
        try (Stream<Path> files = Files.list(dir)) {
            for (Path png : files.filter(p -> p.toString().endsWith(".png")).sorted().toList()) {
                zip.putNextEntry(new ZipEntry(prefix + png.getFileName()));
                Files.copy(png, (OutputStream) zip);
            }
        }
    }
}
