// Part of the host stand-in: the program that starts it. Boots the host and the plug-ins, then reads lines from
// standard input and acts on each for the player (Actions), printing what the player sees to standard output; logs
// go to standard error. "stop" (or the end of input) disables the plug-ins and exits.
// Usage: Repl [--run-dir=DIR] [--manual-ticks] [plugin.jar ...]
package org.bukkit.craftbukkit.headless;

import java.io.BufferedReader;
import java.io.FileDescriptor;
import java.io.FileOutputStream;
import java.io.InputStreamReader;
import java.io.PrintStream;
import java.nio.charset.StandardCharsets;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.List;

public final class Repl {
    private Repl() {
    }

    public static void main(String[] args) throws Exception {
        Path runDir = Path.of("run");
        boolean realTime = true;
        List<Path> jars = new ArrayList<>();
        for (String a : args) {
            if (a.startsWith("--run-dir=")) {
                runDir = Path.of(a.substring("--run-dir=".length()));
            } else if (a.equals("--manual-ticks")) {
                realTime = false;
            } else {
                jars.add(Path.of(a));
            }
        }
        // standard output is the player's view: anything else printing there goes to standard error
        PrintStream out = new PrintStream(new FileOutputStream(FileDescriptor.out), true, StandardCharsets.UTF_8);
        System.setOut(System.err);
        Host host = Host.start(runDir, realTime, jars);
        boolean echo = System.console() == null;
        out.print(host.run("").text());
        BufferedReader in = new BufferedReader(new InputStreamReader(System.in, StandardCharsets.UTF_8));
        for (String line = in.readLine(); line != null; line = in.readLine()) {
            if (line.isBlank() || line.strip().startsWith("#")) {
                continue;
            }
            if (echo) {
                out.println("> " + line.strip());
            }
            if (line.strip().equalsIgnoreCase("stop")) {
                break;
            }
            out.print(host.run(line).text());
        }
        host.stop();
        out.flush();
        System.exit(0);
    }
}
