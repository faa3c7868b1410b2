/*
 * Turns an `am startservice`-style argument string into intents for the app's services, starting
 * each one in turn and printing what it broadcasts.
 */
package com.Evvotix.dedeenklash;

import android.content.ComponentName;
import android.content.Intent;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.io.File;
import java.nio.file.Files;
import java.nio.file.StandardCopyOption;

/**
 * The app's start under Robolectric: runs the intents given in -Dstart, in the form that
 * `am startservice` takes (each from its -n on), after copying each --file into the app's private
 * files, and prints every broadcast that comes back until the services are idle.
 */
@RunWith(RobolectricTestRunner.class)
public class Start {

    @Test
    public void start() throws Exception {

        AppHost host = new AppHost();
        String[] args = System.getProperty("start", "").trim().split("\\s+");
        Intent intent = null;

        for (int i = 0; i < args.length; i++) {

            switch (args[i]) {
                case "--file":
                    // The file keeps only its base name inside the app's files directory and
                    // replaces any earlier copy, so the app can open it by that name.
                    File file = new File(args[++i]);
                    Files.copy(file.toPath(), new File(host.app.getFilesDir(), file.getName()).toPath(),
                            StandardCopyOption.REPLACE_EXISTING);
                    break;
                case "-n":
                    // Each -n first runs the intent it closes, then opens a new one; on the first
                    // -n the intent is null and run() ignores it.
                    run(host, intent);
                    intent = new Intent().setComponent(ComponentName.unflattenFromString(args[++i]));
                    break;
                case "-a":
                    // -a and the extra flags change the intent opened by the latest -n, so they
                    // must come after one.
                    intent.setAction(args[++i]);
                    break;
                case "-e":
                case "--es":
                    intent.putExtra(args[++i], args[++i]);
                    break;
                case "--ez":
                    intent.putExtra(args[++i], Boolean.parseBoolean(args[++i]));
                    break;
                case "--ei":
                    // Integer.decode also takes hex, so "0x10" is stored as 16.
                    intent.putExtra(args[++i], Integer.decode(args[++i]));
                    break;
                case "--el":
                    intent.putExtra(args[++i], Long.decode(args[++i]));
                    break;
                default:
                    throw new IllegalArgumentException("Unknown argument " + args[i]);
            }
        }

        // The last intent has no later -n to close it, so it runs here.
        run(host, intent);
    }

    /**
     * Starts one intent, runs until idle and prints its broadcasts, then clears them so the next
     * intent's output stands apart.
     */
    private static void run(AppHost host, Intent intent) throws Exception {

        if (intent == null) {
            return;
        }

        System.out.println("Starting: " + intent);
        host.start(intent);
        host.runUntilIdle();

        for (Intent broadcast : host.broadcasts) {
            System.out.println("Broadcast: " + broadcast.getAction() + " " + broadcast.getExtras());
        }

        host.broadcasts.clear();
    }
}
