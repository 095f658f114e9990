package evdevan;

import java.io.BufferedReader;
import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.util.logging.Level;

public class Shell {

    public static String exec(String command, String dir) {
        return exec(command, dir, null);
    }

    public static String exec(String command, String dir, StringBuilder error) {

        Runtime runtime = Runtime.getRuntime();
        String cmd = "";
        String res = "";
        try {

            if (OSInfo.getOs() == OSInfo.OS.WINDOWS) {
                cmd = "cmd /c " + command;
            } else {
                cmd = command;
            }
            Utils.logger.log(Level.INFO, cmd + " dir: " + dir);
            Process process = runtime.exec(cmd, null, dir == null ? null : new File(dir));
            res = readStream(process.getInputStream());
            String err = readStream(process.getErrorStream());
            if (error != null) {
                error.append(err);
                Utils.logger.log(Level.WARNING, err);
            }
            process.waitFor();
        } catch (Exception ex) {
            Utils.logger.log(Level.SEVERE, ex.getMessage());
        }
        return res;
    }

    private static String readStream(InputStream flux) {
        String res = "";
        try {
            InputStreamReader reader = new InputStreamReader(flux);
            BufferedReader br = new BufferedReader(reader);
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
