/*
 * Runs shell commands off the calling thread and hands back their output lines through a Future.
 * submitTaskAsync wraps a ShellTask in a FutureTask whose cancel also calls the task's stop, then
 * queues it on one shared pool. The task's call starts an sh or su process, reads its output to
 * the end and then waits for it to exit. stop and the process start share the task's lock and the
 * stopped flag: a cancel before the start makes call throw CancellationException, and one after
 * the start destroys the process.
 */
package com.quavinix.speedtestlibrary.freetrace;

import android.content.Context;

import java.io.BufferedReader;
import java.io.File;
import java.io.InputStreamReader;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.Callable;
import java.util.concurrent.CancellationException;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.Future;
import java.util.concurrent.FutureTask;

/**
 * Runs shell commands on a pool of worker threads and hands back their output lines. Cancelling
 * a task's Future stops its process.
 */
public class ShellPool {

    /**
     * A cached pool makes a new thread whenever none is idle, so a long-running command never
     * waits for another to finish.
     */
    private static final ExecutorService pool = Executors.newCachedThreadPool();

    public static Future<ShellResult> submitTaskAsync(final ShellTask task) {
        FutureTask<ShellResult> future = new FutureTask<ShellResult>(task) {
            @Override
            public boolean cancel(boolean mayInterruptIfRunning) {
                boolean cancelled = super.cancel(mayInterruptIfRunning);
                // stop runs whatever super.cancel returned; destroying the process is what ends a
                // call blocked in readLine, which an interrupt of the worker alone would not.
                task.stop();
                return cancelled;
            }
        };
        pool.execute(future);
        return future;
    }

    /** The output lines of a command. */
    public static class ShellResult {
        public final List<String> result;

        ShellResult(List<String> result) {
            this.result = result;
        }
    }

    /**
     * One command, run through sh -c (or su -c as root) in the given directory, or the app's
     * files directory when that is null.
     */
    public static class ShellTask implements Callable<ShellResult> {
        private final File directory;
        private final String command;
        private final boolean mergeErrors;
        private final boolean asRoot;
        private final Context context;
        private Process process;
        private boolean stopped;

        public ShellTask(File directory, String command, boolean mergeErrors, boolean asRoot,
                         Context context) {
            this.directory = directory;
            this.command = command;
            this.mergeErrors = mergeErrors;
            this.asRoot = asRoot;
            this.context = context;
        }

        @Override
        public ShellResult call() throws Exception {
            ProcessBuilder builder = new ProcessBuilder(asRoot ? "su" : "sh", "-c", command)
                    .directory(directory != null ? directory : context.getFilesDir())
                    .redirectErrorStream(mergeErrors);
            // Without merging, stderr goes to this app process's own stderr and never into the
            // result lines.
            if (!mergeErrors) {
                builder.redirectError(ProcessBuilder.Redirect.INHERIT);
            }
            // Checking stopped and starting under the lock that stop takes means a cancel cannot
            // fall between the check and the start and leave a process nobody destroys.
            synchronized (this) {
                if (stopped) {
                    throw new CancellationException();
                }
                process = builder.start();
            }
            List<String> lines = new ArrayList<String>();
            BufferedReader in = new BufferedReader(new InputStreamReader(process.getInputStream()));
            try {
                for (String line = in.readLine(); line != null; line = in.readLine()) {
                    lines.add(line);
                }
                // Waiting comes after the output has ended; the exit code is not checked, so a
                // failing command still yields whatever lines it printed.
                process.waitFor();
            } finally {
                in.close();
            }
            return new ShellResult(lines);
        }

        synchronized void stop() {
            stopped = true;
            if (process != null) {
                process.destroy();
            }
        }
    }
}
