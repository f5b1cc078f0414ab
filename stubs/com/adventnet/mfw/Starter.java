/*
 * Stand-in for the framework that boots the application server: it boots no server. It says on
 * the console that the server is started and, as the real server does, keeps the JVM running
 * until the process is stopped, so that Ctrl+C or a SIGTERM runs the shutdown hooks.
 */
package com.adventnet.mfw;

public class Starter {

    public static void main(String[] args) {
        Thread server = new Thread("Server") {
            public void run() {
                try {
                    Thread.sleep(Long.MAX_VALUE);
                } catch (InterruptedException e) {
                    // the server is stopped
                }
            }
        };
        server.start();
        ConsoleOut.println("Server started");
    }
}
