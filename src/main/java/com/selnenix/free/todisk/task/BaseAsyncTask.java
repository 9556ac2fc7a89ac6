/*
 * Runs a task once: execute moves it from PENDING to RUNNING, calls onPreExecute on the calling
 * thread, then runs doInBackground on the executor. When the background work ends, normally or by
 * exception, one main-looper post calls onCancelled or onPostExecute and only then sets FINISHED.
 * Cancelling only sets a flag and may interrupt the worker, so doInBackground has to poll
 * isCancelled to stop early.
 */
package com.selnenix.free.todisk.task;

import android.os.Handler;
import android.os.Looper;

import java.util.concurrent.Executor;
import java.util.concurrent.Executors;

/**
 * AsyncTask clone: doInBackground runs on the executor, every other hook on the main thread.
 */
public abstract class BaseAsyncTask<Params, Progress, Result> {

	/**
	 * Shared by every task unless execute is given another executor; daemon threads keep idle
	 * workers from holding the process open, and the cached pool adds a thread per concurrent
	 * task.
	 */
	public static Executor executor = Executors.newCachedThreadPool(r -> {
		Thread t = new Thread(r, "BaseAsyncTask");
		t.setDaemon(true);
		return t;
	});

	public enum Status {PENDING, RUNNING, FINISHED}

	private volatile Status status = Status.PENDING;
	private volatile boolean cancelled;
	private volatile Thread worker;

	public final Status getStatus() {
		return status;
	}

	public final boolean isCancelled() {
		return cancelled;
	}

	public final boolean cancel(boolean mayInterruptIfRunning) {
		cancelled = true;
		Thread t = worker;
		if (mayInterruptIfRunning && t != null) {
			t.interrupt();
		}
		// Reports true for any task not yet finished, even if it was already cancelled.
		return status != Status.FINISHED;
	}

	public final BaseAsyncTask<Params, Progress, Result> execute(Params... params) {
		return execute(executor, params);
	}

	public final BaseAsyncTask<Params, Progress, Result> execute(Executor exec, final Params... params) {
		// One-shot: a second execute on the same task throws instead of running again.
		if (status != Status.PENDING) {
			throw new IllegalStateException("Cannot execute task: " + status);
		}
		status = Status.RUNNING;
		onPreExecute();
		exec.execute(new Runnable() {
			@Override
			public void run() {
				worker = Thread.currentThread();
				Result result = null;
				try {
					result = doInBackground(params);
				} catch (RuntimeException e) {
					// A runtime failure marks the task cancelled, so onCancelled rather than
					// onPostExecute runs; the exception is still rethrown on the worker thread
					// after finally posts.
					cancelled = true;
					throw e;
				} finally {
					worker = null;
					postFinish(result);
				}
			}
		});
		return this;
	}

	private void postFinish(final Result result) {
		post(new Runnable() {
			@Override
			public void run() {
				if (cancelled) {
					onCancelled();
				} else {
					onPostExecute(result);
				}
				// Set after the hook runs, so getStatus still reads RUNNING inside onPostExecute
				// and onCancelled.
				status = Status.FINISHED;
			}
		});
	}

	protected final void publishProgress(final Progress... values) {
		// Only stops new posts after cancel; updates posted earlier still reach onProgressUpdate.
		if (!cancelled) {
			post(new Runnable() {
				@Override
				public void run() {
					onProgressUpdate(values);
				}
			});
		}
	}

	private static void post(Runnable r) {
		new Handler(Looper.getMainLooper()).post(r);
	}

	protected void onPreExecute() {
	}

	protected abstract Result doInBackground(Params... params);

	protected void onProgressUpdate(Progress... values) {
	}

	protected void onPostExecute(Result result) {
	}

	protected void onCancelled() {
	}
}
