/*
 * Receives a background task's result, error or cancellation.
 */
package com.brimevik.base.tasks;

import com.brimevik.base.model.AsyncTaskError;

public interface IAsyncTaskCallback
{
  void onSuccess(Object result);

  void onError(AsyncTaskError error);

  void onCancelled();
}
