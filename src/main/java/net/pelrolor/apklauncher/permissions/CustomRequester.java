/*
 * Wraps a caller-supplied request step and a result callback, and keeps one static queue of
 * pending requesters shared by all instances. request runs the step, and once the step reports a
 * result it is passed to the callback and then onComplete runs. A missing step, or one that
 * throws, is reported as not granted so onComplete still runs. enqueue adds a requester at most
 * once, and dequeue takes the head, or null when the queue is empty.
 */
package net.pelrolor.apklauncher.permissions;

import android.util.Log;

import java.util.ArrayDeque;
import java.util.Queue;

import net.pelrolor.apklauncher.analytics.Analytics;

public class CustomRequester
{
  private final static String TAG = CustomRequester.class.getName();

  /**
   * CustomRequester does not override equals, so the contains check in enqueue compares object
   * identity.
   */
  private static final Queue<CustomRequester> _requesters = new ArrayDeque<>();

  private final OnRequestDelegate _request;
  private final OnRequestedDelegate _callback;

  public CustomRequester(OnRequestDelegate request,OnRequestedDelegate callback)
  {
    _request = request;
    _callback = callback;
  }

  public interface OnRequestDelegate
  {
    void run(OnRequestedDelegate callback);
  }

  public interface OnRequestedDelegate
  {
    void run(boolean isGranted);
  }

  public interface OnCallbackDelegate
  {
    void run();
  }

  public void request(OnCallbackDelegate onComplete)
  {
    if (_request == null)
    {
      _callback.run(false);
      onComplete.run();
      return;
    }

    try
    {
      _request.run(isGranted ->
      {
        _callback.run(isGranted);
        onComplete.run();
      });
    }
    catch (Exception e)
    {
      // A failed step is reported as not granted, so the queue goes on.
      Log.e(TAG,"request",e);
      Analytics.exception(e);
      _callback.run(false);
      onComplete.run();
    }
  }

  public void enqueue()
  {
    if (_requesters.contains(this))
      return;

    _requesters.add(this);
  }

  public static CustomRequester dequeue()
  {
    return _requesters.poll();
  }
}
