package com.daltavel.citytaxisoftware.Activities;

import java.io.BufferedReader;
import java.io.InputStreamReader;

/**
 * Runs one command line through Runtime.exec and gathers its standard output as text.
 */
public class ShellExecuter {

    public String Executer(String command) {

        StringBuffer output = new StringBuffer();

        Process p;
        try {
            p = Runtime.getRuntime().exec(command);
            BufferedReader reader = new BufferedReader(new InputStreamReader(p.getInputStream()));

            String line = "";
            while ((line = reader.readLine())!= null) {
                // Each line gets "\n" appended, so the result ends with a newline; errors are
                // printed, and whatever was read so far, possibly an empty string, is returned.
                output.append(line + "\n");
            }
            // The output is read to its end before waiting, so a command whose output fills the
            // pipe buffer is not left blocked; destroy then closes the process's streams.
            p.waitFor();
            p.destroy();

        } catch (Exception e) {
            e.printStackTrace();
        }

        return output.toString();

    }

}
