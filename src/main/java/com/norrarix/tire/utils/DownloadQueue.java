/*
 * Runs downloads one at a time on a single background thread, fed from a stack shared with
 * callers. enqueue pushes a task unless one with the same key is still waiting, wakes the worker
 * and starts the thread on first use; the worker pops the newest task and passes it to
 * SyncFiles.Download. The stack's own monitor guards each push, pop and wait.
 */
package com.norrarix.tire.utils;

import com.norrarix.tire.resources.SyncFiles;

import java.util.Stack;

public class DownloadQueue {
    private PendingStack pending;
    private Thread workerThread;

    private class PendingStack {
        private Stack<DownloadTask> tasks;

        PendingStack() {
            tasks = new Stack<>();
        }

        /**
         * Matches by key alone, so a second task with the same key but another callback is dropped
         * while the first waits; once popped, that key can be queued again.
         */
        public Boolean contains(DownloadTask task) {
            if (this.tasks.size() == 0) return false;

            for ( int i = 0; i < this.tasks.size(); i++) {
                if (tasks.get(i).key.equals(task.key)) return true;
            }

            return false;
        }
    }

    private class DownloadWorker implements Runnable {
        @Override
        public void run() {
            try {
                // The catch sits outside the loop, so any exception from a download, or an
                // interrupt during wait, ends the worker thread.
                do {
                    synchronized (pending.tasks) {
                        if (pending.tasks.size() == 0) {
                            pending.tasks.wait();
                        }
                    }

                    if (pending.tasks.size() != 0) {
                        DownloadTask task;

                        synchronized (pending.tasks) {
                            task = pending.tasks.pop();
                        }

                        SyncFiles.Download(task);
                    }

                } while (!Thread.interrupted());
            } catch (Exception e) {
                e.printStackTrace();
            }
        }
    }

    public DownloadQueue() {
        pending = new PendingStack();
        workerThread = new Thread(new DownloadWorker());

        workerThread.setPriority(Thread.NORM_PRIORITY - 1);
    }


    public void enqueue(DownloadTask task) {

        synchronized (pending.tasks) {
            if (pending.contains(task)) return;
            pending.tasks.push(task);
            pending.tasks.notifyAll();
        }

        // Only a thread still in state NEW is started, so the worker starts at most once.
        if (workerThread.getState() == Thread.State.NEW) {
            workerThread.start();
        }
    }

    public static class DownloadTask {
        public String key;
        public Callback callback;

        public interface Callback {
            void onSuccess();

            void onFailure();
        }

        public DownloadTask (String key, Callback callback) {
            this.key = key;
            this.callback = callback;
        }
    }
}
