package com.ixtenix.mtl.barakallah;

import android.os.AsyncTask;

import java.io.File;

/**
 * Deletes one file off the main thread; the listener hears the result on the main thread.
 */
public class DeleteFileTask extends AsyncTask<String, Void, Boolean> {
    public interface Listener {
        void onDeleted(boolean success);
    }

    private final Listener listener;

    public DeleteFileTask(Listener listener) {
        this.listener = listener;
    }

    @Override
    protected Boolean doInBackground(String... paths) {
        // Only the first path is used. The result is false when the file does not exist or cannot
        // be deleted.
        return new File(paths[0]).delete();
    }

    @Override
    protected void onPostExecute(Boolean success) {
        listener.onDeleted(success);
    }
}
