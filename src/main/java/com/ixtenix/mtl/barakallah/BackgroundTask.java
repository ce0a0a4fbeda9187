package com.ixtenix.mtl.barakallah;

import android.os.AsyncTask;

/**
 * The common base of the screen's background look-ups ({@link AssetInfoTask}, {@link FileInfoTask}
 * and {@link StreamInfoTask}). The screen keeps the running one in a single field and stops it with
 * cancel(true), whatever its kind. A cancelled task calls no listener: AsyncTask then runs
 * onCancelled instead of onPostExecute.
 *
 * @param <Params> what the task is executed with
 * @param <Result> what doInBackground hands to onPostExecute on the main thread
 */
public abstract class BackgroundTask<Params, Result> extends AsyncTask<Params, Void, Result> {
}
