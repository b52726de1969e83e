package com.galmetix.ironforce_main;

import java.io.ByteArrayOutputStream;
import java.io.OutputStream;
import java.io.PrintStream;
import java.util.ArrayList;
import java.util.List;

/** Test helper: records what the Unity and AIR stand-ins print while it is open. */
public class UnityMessages implements AutoCloseable {
    private final PrintStream original = System.out;
    private final ByteArrayOutputStream copy = new ByteArrayOutputStream();

    public UnityMessages() {
        System.setOut(new PrintStream(new OutputStream() {
            @Override
            public void write(int b) {
                original.write(b);
                copy.write(b);
            }
        }, true));
    }

    /** Each message as "method(payload)", in the order sent. */
    public List<String> sent() {
        return lines("UnitySendMessage CF_sdks.");
    }

    /** Each event the AIR runtime stand-in got, as "code level". */
    public List<String> events() {
        return lines("AIR event ");
    }

    /** The printed lines that start with prefix, without it. */
    public List<String> lines(String prefix) {
        List<String> found = new ArrayList<>();
        for (String line : copy.toString().split("\n")) {
            if (line.startsWith(prefix)) {
                found.add(line.substring(prefix.length()));
            }
        }
        return found;
    }

    @Override
    public void close() {
        System.setOut(original);
    }
}
