package com.galmetix.ironforce_main;

import java.io.ByteArrayOutputStream;
import java.io.OutputStream;
import java.io.PrintStream;
import java.util.ArrayList;
import java.util.List;

/** Test helper: records the messages that the Unity stand-in prints while it is open. */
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
        List<String> messages = new ArrayList<>();
        for (String line : copy.toString().split("\n")) {
            if (line.startsWith("UnitySendMessage CF_sdks.")) {
                messages.add(line.substring("UnitySendMessage CF_sdks.".length()));
            }
        }
        return messages;
    }

    @Override
    public void close() {
        System.setOut(original);
    }
}
