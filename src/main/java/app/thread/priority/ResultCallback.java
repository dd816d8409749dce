package app.thread.priority;

import java.io.IOException;

/**
 * Outcome listener: success delivers an HttpResponse, failure an IOException.
 */
public interface ResultCallback {
  void onSuccess(HttpResponse response);

  void onError(IOException exception);
}
