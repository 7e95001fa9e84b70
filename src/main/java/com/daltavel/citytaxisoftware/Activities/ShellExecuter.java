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
            // Waiting before reading means a command whose output fills the pipe buffer can block
            // forever.
            p.waitFor();
            BufferedReader reader = new BufferedReader(new InputStreamReader(p.getInputStream()));

            String line = "";
            while ((line = reader.readLine())!= null) {
                // Each line gets "\n" appended, so the result ends with a newline; errors are
                // printed, and whatever was read so far, possibly an empty string, is returned.
                output.append(line + "\n");
            }

        } catch (Exception e) {
            e.printStackTrace();
        }

        return output.toString();

    }

}
