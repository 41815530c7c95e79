package com.google.android.gms.common.api;

import android.content.Context;
import android.os.Bundle;

import com.google.android.gms.common.ConnectionResult;

import java.util.ArrayList;
import java.util.List;

/**
 * Stand-in for Play services' API client (see README). There is no service to bind to, so
 * connect() reports the connection at once to the callbacks.
 */
public class GoogleApiClient
{
  public interface ConnectionCallbacks
  {
    void onConnected(Bundle connectionHint);

    void onConnectionSuspended(int cause);
  }

  public interface OnConnectionFailedListener
  {
    void onConnectionFailed(ConnectionResult result);
  }

  private final Context context;
  private final List<ConnectionCallbacks> callbacks;

  private GoogleApiClient(Context context, List<ConnectionCallbacks> callbacks)
  {
    this.context = context;
    this.callbacks = callbacks;
  }

  public Context getContext()
  {
    return context;
  }

  public void connect()
  {
    // Calls onConnected synchronously; the real client connects asynchronously and calls back
    // later.
    for (ConnectionCallbacks c : callbacks)
      c.onConnected(null);
  }

  public void disconnect()
  {
  }

  public static class Builder
  {
    private final Context context;
    private final List<ConnectionCallbacks> callbacks = new ArrayList<>();

    public Builder(Context context)
    {
      this.context = context;
    }

    public Builder addConnectionCallbacks(ConnectionCallbacks callback)
    {
      callbacks.add(callback);
      return this;
    }

    /**
     * The listener is dropped, so failures are never reported.
     */
    public Builder addOnConnectionFailedListener(OnConnectionFailedListener listener)
    {
      return this;
    }

    public Builder addApi(Object api)
    {
      return this;
    }

    public GoogleApiClient build()
    {
      return new GoogleApiClient(context, callbacks);
    }
  }
}
