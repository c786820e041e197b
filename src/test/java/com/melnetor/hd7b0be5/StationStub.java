package com.melnetor.hd7b0be5;

import java.io.File;
import java.io.InputStream;
import java.net.Socket;
import java.net.URL;
import java.util.Scanner;

import org.json.JSONObject;

/**
 * Runs the station's stand-in (stubs/StationServer.java) on the port of the shipped settings, and
 * reads its answers the way a test compares them with what the app shows.
 */
final class StationStub {
    static final int PORT = 8357;
    private static Process process;

    static synchronized void start() throws Exception {
        if (process == null || !process.isAlive()) {
            String java = System.getProperty("java.home") + File.separator + "bin" + File.separator + "java";
            process = new ProcessBuilder(java, "stubs/StationServer.java", String.valueOf(PORT), "stubs/playlist.txt", "600")
                    .inheritIO().start();
            Runtime.getRuntime().addShutdownHook(new Thread(process::destroy));
        }
        for (int i = 0; i < 300 && !answers(); i++) {
            Thread.sleep(50);
        }
    }

    static synchronized void stop() throws Exception {
        if (process != null) {
            process.destroy();
            process.waitFor();
        }
        while (answers()) {
            Thread.sleep(50);
        }
    }

    private static boolean answers() {
        try (Socket socket = new Socket("localhost", PORT)) {
            return true;
        } catch (Exception e) {
            return false;
        }
    }

    static JSONObject get(String name) throws Exception {
        try (InputStream in = new URL("http://localhost:" + PORT + "/" + name).openStream()) {
            return new JSONObject(new Scanner(in, "UTF-8").useDelimiter("\\A").next());
        }
    }
}
