/*
 * Reports an HTTP result: onSuccess receives the response, onError the IOException.
 */
package app.thread.priority;

import app.stats.transport.HttpResponse;

import java.io.IOException;

public interface ResultCallback {
  void onSuccess(HttpResponse response);

  void onError(IOException exception);
}
