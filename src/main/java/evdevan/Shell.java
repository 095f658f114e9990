/*
 * Runs an external command in a given folder, optionally feeding text to its standard input, and
 * returns its standard output. Standard error goes to an optional builder. Every output and error
 * line is also printed to the console and added to EvdeVan.output.
 */
package evdevan;

import java.io.BufferedReader;
import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.nio.charset.StandardCharsets;
import java.util.logging.Level;

public class Shell {

    public static String exec(String command, String dir) {
        return exec(command, dir, null);
    }

    public static String exec(String command, String dir, StringBuilder error) {
        return exec(command, dir, error, null);
    }

    // input: written to the command's standard input, then closed
    public static String exec(String command, String dir, StringBuilder error, String input) {

        Runtime runtime = Runtime.getRuntime();
        String cmd = "";
        String res = "";
        try {

            // On Windows the command goes through cmd /c. Runtime.exec splits the string on
            // whitespace with no regard for quotes, so an argument containing spaces is not passed
            // whole.
            if (OSInfo.getOs() == OSInfo.OS.WINDOWS) {
                cmd = "cmd /c " + command;
            } else {
                cmd = command;
            }
            Utils.logger.log(Level.INFO, cmd + " dir: " + dir);
            // A null dir runs the command in this process's working directory.
            Process process = runtime.exec(cmd, null, dir == null ? null : new File(dir));
            if (input != null) {
                try (OutputStream out = process.getOutputStream()) {
                    out.write(input.getBytes(StandardCharsets.UTF_8));
                }
            }
            StringBuilder err_out = new StringBuilder();
            // the error stream is read beside the output: a full error pipe would block the command
            Thread err_reader = new Thread(() -> err_out.append(readStream(process.getErrorStream())));
            err_reader.start();
            res = readStream(process.getInputStream());
            // Both streams are drained before waitFor. The exit code is never read, so a failing
            // command shows up only through its error text.
            err_reader.join();
            String err = err_out.toString();
            // The error text is logged as a warning whenever a builder is given, even when it is
            // empty.
            if (error != null) {
                error.append(err);
                Utils.logger.log(Level.WARNING, err);
            }
            process.waitFor();
        } catch (Exception ex) {
            Utils.logger.log(Level.SEVERE, ex.getMessage());
            if (error != null) {
                error.append(ex.getMessage());
            }
        }
        return res;
    }

    /**
     * Reads with the platform default charset, while input is written as UTF-8. Each line is
     * returned followed by "\n".
     */
    private static String readStream(InputStream flux) {
        String res = "";
        try (BufferedReader br = new BufferedReader(new InputStreamReader(flux))) {
            String ligne = null;
            while ((ligne = br.readLine()) != null) {
                System.out.println(ligne);
                EvdeVan.output.add(ligne);
                res += ligne + "\n";
            }
        } catch (IOException ex) {
            Utils.logger.log(Level.SEVERE, ex.getMessage());
        }
        return res;
    }
}
