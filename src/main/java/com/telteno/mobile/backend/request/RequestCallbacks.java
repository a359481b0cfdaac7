package com.telteno.mobile.backend.request;

import android.os.Handler;
import android.os.Looper;

import com.telteno.mobile.sync.util.Logger;
import com.telteno.mobile.sync.util.ProgressListener;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.Iterator;
import java.util.Map;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.ThreadFactory;

/**
 * The request dispatcher. Each HTTP exchange runs on a worker thread: the request body is written,
 * the response body is copied into the request's sink, and the outcome is handed to the
 * {@link ResponseCallback} on the main thread. A cancelled exchange is disconnected and reports
 * nothing.
 */
public final class RequestCallbacks {
	private static final String TAG = "RequestCallbacks";

	private final Handler handler = new Handler(Looper.getMainLooper());
	private final ExecutorService executor = Executors.newCachedThreadPool(new WorkerFactory());
	/**
	 * Exchanges in flight by request id.
	 */
	private final Map exchanges = Collections.synchronizedMap(new HashMap());

	/**
	 * Starts an exchange on a worker thread.
	 *
	 * @param requestBody body to send when the connection does output, may be null
	 * @param responseSink receives the response body of a 2xx answer and is closed after it; an
	 *        in-memory sink also receives the error body of any other answer
	 * @param retryPolicy the transfer stream to restart and report progress of, may be null
	 */
	public final void enqueue(HttpURLConnection connection, ResponseCallback callback, int requestId,
			InputStream requestBody, OutputStream responseSink, int timeoutMillis, RetryPolicy retryPolicy) {
		Exchange exchange = new Exchange(connection, callback, requestId, requestBody, responseSink,
				timeoutMillis, retryPolicy);
		Exchange previous = (Exchange) exchanges.put(Integer.valueOf(requestId), exchange);
		if (previous != null) {
			previous.cancel();
		}
		if (retryPolicy != null) {
			retryPolicy.setListener(new ProgressRelay(exchange));
			retryPolicy.resetTransfer();
		}
		executor.execute(exchange);
	}

	/**
	 * Cancels the exchange of the given request, if one is running; its callback is not called.
	 */
	public final void cancel(HttpURLConnection connection, int requestId) {
		Exchange exchange = (Exchange) exchanges.remove(Integer.valueOf(requestId));
		if (exchange != null) {
			exchange.cancel();
		} else if (connection != null) {
			Logger.debug(TAG, "cancel: no exchange running for request " + requestId);
		}
	}

	/**
	 * Cancels every running exchange.
	 */
	public final void reset() {
		ArrayList running;
		synchronized (exchanges) {
			running = new ArrayList(exchanges.values());
			exchanges.clear();
		}
		for (Iterator i = running.iterator(); i.hasNext();) {
			((Exchange) i.next()).cancel();
		}
	}

	private static void copy(InputStream in, OutputStream out) throws IOException {
		byte[] buffer = new byte[8192];
		int count;
		while ((count = in.read(buffer, 0, buffer.length)) >= 0) {
			if (count > 0) {
				out.write(buffer, 0, count);
			}
		}
	}

	/**
	 * One HTTP exchange; runs on a worker thread, reports on the main thread.
	 */
	private final class Exchange implements Runnable {
		final HttpURLConnection connection;
		final ResponseCallback callback;
		final int requestId;
		final InputStream requestBody;
		final OutputStream responseSink;
		final int timeoutMillis;
		final RetryPolicy retryPolicy;
		volatile boolean cancelled;
		IOException failure;
		int statusCode = -1;
		String message;

		Exchange(HttpURLConnection connection, ResponseCallback callback, int requestId, InputStream requestBody,
				OutputStream responseSink, int timeoutMillis, RetryPolicy retryPolicy) {
			this.connection = connection;
			this.callback = callback;
			this.requestId = requestId;
			this.requestBody = requestBody;
			this.responseSink = responseSink;
			this.timeoutMillis = timeoutMillis;
			this.retryPolicy = retryPolicy;
		}

		final void cancel() {
			cancelled = true;
			try {
				connection.disconnect();
			} catch (RuntimeException e) {
				Logger.debug(TAG, "disconnect failed: " + e);
			}
		}

		/**
		 * Still the running exchange of its request; only then may it report.
		 */
		final boolean isLive() {
			return !cancelled && exchanges.get(Integer.valueOf(requestId)) == this;
		}

		@Override
		public final void run() {
			try {
				transfer();
			} catch (IOException e) {
				failure = e;
			} catch (RuntimeException e) {
				// e.g. a stream failing in a way HttpURLConnection does not wrap
				failure = new IOException(e.toString());
			}
			if (cancelled) {
				return;
			}
			handler.post(new Runnable() {
				@Override
				public void run() {
					if (!isLive()) {
						return;
					}
					exchanges.remove(Integer.valueOf(requestId));
					if (failure != null) {
						callback.onError(failure);
					} else {
						callback.onHttpResponse(connection, statusCode, message);
					}
				}
			});
		}

		private void transfer() throws IOException {
			connection.setConnectTimeout(timeoutMillis);
			connection.setReadTimeout(timeoutMillis);
			if (connection.getDoOutput()) {
				OutputStream out = connection.getOutputStream();
				try {
					if (requestBody != null) {
						copy(requestBody, out);
					}
				} finally {
					out.close();
				}
			}
			statusCode = connection.getResponseCode();
			message = connection.getResponseMessage();
			if (statusCode >= 200 && statusCode < 300) {
				InputStream in = connection.getInputStream();
				try {
					if (responseSink != null) {
						copy(in, responseSink);
						// The body is complete: a file being written is closed.
						responseSink.close();
					}
				} finally {
					in.close();
				}
			} else {
				InputStream in = connection.getErrorStream();
				if (in != null) {
					ByteArrayOutputStream errorBody = new ByteArrayOutputStream();
					try {
						copy(in, errorBody);
					} finally {
						in.close();
					}
					// A file being downloaded never receives an error body.
					if (responseSink instanceof ByteArrayOutputStream) {
						errorBody.writeTo(responseSink);
					}
					if (errorBody.size() > 0) {
						message = errorBody.toString("UTF-8");
					}
				}
			}
		}
	}

	/**
	 * Passes the progress a transfer stream reports on the I/O thread back to it on the main
	 * thread.
	 */
	private final class ProgressRelay implements ProgressListener {
		private final Exchange exchange;

		ProgressRelay(Exchange exchange) {
			this.exchange = exchange;
		}

		@Override
		public final void onProgress(final long done, final long total) {
			handler.post(new Runnable() {
				@Override
				public void run() {
					if (exchange.isLive()) {
						exchange.retryPolicy.throttle(done, total);
					}
				}
			});
		}
	}

	private static final class WorkerFactory implements ThreadFactory {
		private int count;

		@Override
		public synchronized Thread newThread(Runnable runnable) {
			Thread thread = new Thread(runnable, "backend-io-" + (++count));
			thread.setDaemon(true);
			return thread;
		}
	}
}
