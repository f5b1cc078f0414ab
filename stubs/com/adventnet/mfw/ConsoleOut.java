/*
 * Replacement for the server framework's console writer: prints each line on the console.
 */
package com.adventnet.mfw;

public class ConsoleOut {

    public static void println(String line) {
        System.out.println(line);
    }
}
