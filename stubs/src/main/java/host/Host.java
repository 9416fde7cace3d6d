/*
 * Parses options over their defaults, reads the scene and runs the entrypoints, then plays each
 * phase in order. For each phase it sets the rain and thunder flags and ticks every scene block
 * once per tick in file order. Each record the world collected is printed and tallied by name,
 * then the list is cleared. World time keeps counting across phases, so a clear phase after rain
 * starts right where the rain ended.
 */
package host;

import com.google.gson.JsonElement;
import com.google.gson.JsonObject;

import java.nio.file.Files;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.TreeMap;

import net.fabricmc.api.ClientModInitializer;
import net.fabricmc.api.ModInitializer;
import net.minecraft.Block;
import net.minecraft.class_1937;
import net.minecraft.class_2338;
import net.minecraft.class_2397;
import net.minecraft.class_2527;
import net.minecraft.class_2555;
import net.minecraft.class_2680;
import net.minecraft.class_5819;

/**
 * Stand-in for the Fabric loader and the game: starts the entrypoints that each fabric.mod.json
 * names, builds a client world from a scene file and runs display ticks on every block of it,
 * printing what each block shows. Run it with {@link MixinAgent} as the Java agent.
 */
public class Host {
    private static final String USAGE = "usage: Host SCENE [--phases clear|rain|thunder:TICKS,...] [--temperature T]"
        + " [--time TICKS] [--rain-gradient G] [--seed N] [--server]";
    private static final Map<String, Block> KINDS = Map.of("leaves", new class_2397(), "torch", new class_2527(),
        "wall_torch", new class_2555(), "stone", new Block());

    public static void main(String[] args) throws Exception {
        Map<String, String> options = new HashMap<>(Map.of("--phases", "rain:200,clear:600", "--temperature", "0.8",
            "--time", "0", "--rain-gradient", "1.0", "--seed", "0"));
        String scene = null;
        boolean server = false;
        for (int i = 0; i < args.length; i++) {
            if (args[i].equals("--server")) {
                server = true;
            } else if (options.containsKey(args[i]) && i + 1 < args.length) {
                options.put(args[i], args[++i]);
            } else if (scene == null && !args[i].startsWith("--")) {
                scene = args[i];
            } else {
                throw new IllegalArgumentException(USAGE);
            }
        }
        if (scene == null) {
            throw new IllegalArgumentException(USAGE);
        }
        initialize();

        class_1937 world = new class_1937(!server, Float.parseFloat(options.get("--temperature")));
        world.time = Long.parseLong(options.get("--time"));
        world.rainGradient = Float.parseFloat(options.get("--rain-gradient"));
        Map<class_2338, String> blocks = new LinkedHashMap<>();
        for (String line : Files.readAllLines(Path.of(scene))) {
            String[] words = line.replaceAll("#.*", "").trim().split("\\s+");
            if (words[0].isEmpty()) {
                continue;
            }
            if (words.length != 4 || !KINDS.containsKey(words[0])) {
                throw new IllegalArgumentException("not a block of leaves|torch|wall_torch|stone X Y Z: " + line);
            }
            class_2338 pos = new class_2338(Integer.parseInt(words[1]), Integer.parseInt(words[2]), Integer.parseInt(words[3]));
            world.setBlock(pos, KINDS.get(words[0]));
            blocks.put(pos, words[0] + " " + pos);
        }

        class_5819 random = new class_5819(Long.parseLong(options.get("--seed")));
        for (String phase : options.get("--phases").split(",")) {
            String[] kindAndTicks = phase.split(":");
            if (!List.of("clear", "rain", "thunder").contains(kindAndTicks[0]) || kindAndTicks.length != 2) {
                throw new IllegalArgumentException("not a phase of clear|rain|thunder:TICKS: " + phase);
            }
            world.raining = !kindAndTicks[0].equals("clear");
            world.thundering = kindAndTicks[0].equals("thunder");
            Map<String, Map<String, Integer>> counts = new LinkedHashMap<>();
            for (int tick = Integer.parseInt(kindAndTicks[1]); tick > 0; tick--) {
                for (Map.Entry<class_2338, String> block : blocks.entrySet()) {
                    class_2680 state = world.method_8320(block.getKey());
                    // Every scene block gets a display tick on every tick, unlike the game's
                    // client, which ticks randomly chosen positions around the player.
                    state.method_26204().randomDisplayTick(state, world, block.getKey(), random);
                    for (Record shown : world.shown) {
                        System.out.println(world.time + " " + block.getValue() + " " + shown);
                        counts.computeIfAbsent(block.getValue(), k -> new TreeMap<>()).merge(name(shown), 1, Integer::sum);
                    }
                    world.shown.clear();
                }
                world.time++;
            }
            for (String block : blocks.values()) {
                System.out.println("after " + phase + ": " + block + " " + counts.getOrDefault(block, Map.of()));
            }
        }
    }

    /** Creates the entrypoints of one kind that each fabric.mod.json on the class path names. */
    public static List<Object> entrypoints(String kind) throws Exception {
        List<Object> entrypoints = new ArrayList<>();
        for (JsonObject mod : MixinAgent.mods()) {
            JsonObject named = mod.getAsJsonObject("entrypoints");
            if (named != null && named.has(kind)) {
                for (JsonElement name : named.getAsJsonArray(kind)) {
                    entrypoints.add(Class.forName(name.getAsString()).getConstructor().newInstance());
                }
            }
        }
        return entrypoints;
    }

    /** As the loader does: every "main" entrypoint first, then every "client" one. */
    public static void initialize() throws Exception {
        for (Object entrypoint : entrypoints("main")) {
            ((ModInitializer) entrypoint).onInitialize();
        }
        for (Object entrypoint : entrypoints("client")) {
            ((ClientModInitializer) entrypoint).onInitializeClient();
        }
    }

    private static String name(Record shown) {
        if (shown instanceof class_1937.Particle particle) {
            return particle.type().name();
        }
        return shown instanceof class_1937.Sound sound ? sound.sound().name() : "randomDisplayTick";
    }
}
