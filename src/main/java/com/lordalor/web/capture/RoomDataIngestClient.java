package com.lordalor.web.capture;

import android.content.Context;

import com.wp.hook.server.WpkHttpServer;

import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

/**
 * Serializes room-data ingest requests.
 *
 * <p>One ordered worker preserves submission order while keeping the ingest
 * work off the calling thread.</p>
 */
public final class RoomDataIngestClient {
  private final ExecutorService executor = Executors.newSingleThreadExecutor();

  public interface Callback { void complete(boolean success, String message); }

  public void submit(Context context, String payload, Callback callback) {
    final Context appContext = context.getApplicationContext();
    executor.execute(new Runnable() {
      @Override public void run() {
        boolean success = false;
        String message;
        try {
          String response = WpkHttpServer.ingestRoomData(appContext, payload);
          success = response.contains(" 200 ") || response.contains(" 204 ");
          message = response;
        } catch (Exception exception) {
          message = exception.getMessage() == null
              ? exception.getClass().getSimpleName()
              : exception.getMessage();
        }
        if (callback != null) callback.complete(success, message);
      }
    });
  }

  public void shutdown() { executor.shutdownNow(); }
}
