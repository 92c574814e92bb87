package com.brimevik.base.tasks;

import android.os.AsyncTask;
import android.util.Log;

import com.brimevik.base.network.ServerAsyncCallback;
import com.brimevik.base.network.ServerError;

import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.Reader;
import java.net.HttpURLConnection;
import java.net.URL;

/**
 * Sends a POST to the URL in params[0]; the body of a 200 response is passed to the callback, any
 * other status is a failure.
 */
public class HttpPostTask extends AsyncTask<String, Void, ServerError>{

  private ServerAsyncCallback<String> mCallback = null;
  private String reply = null;
  
  public HttpPostTask(){
  }

  public HttpPostTask(ServerAsyncCallback<String> callback){
    mCallback = callback;
  }

  /* (non-Javadoc)
   * @see android.os.AsyncTask#onPreExecute()
   */
  @Override
  protected void onPreExecute()
  {
    super.onPreExecute();
  }

  /* (non-Javadoc)
   * @see android.os.AsyncTask#doInBackground(Params[])
   */
  @Override
  protected ServerError doInBackground(String... params)
  {
    ServerError serverError = null;
    String urlString = params[0];
    try
    {
      URL url = new URL(urlString);
      HttpURLConnection connection = (HttpURLConnection) url.openConnection();
      
      connection.setDoInput(true);
      // No request body is ever written; getResponseCode sends the request as it stands.
      connection.setDoOutput(true);
      connection.setUseCaches(false);

      connection.setRequestMethod("POST");

      connection.setRequestProperty("Connection", "Keep-Alive");
      connection.setRequestProperty("Content-Type", "text/plain; charset=utf-8");

      // Read the response
      int serverResponseCode = connection.getResponseCode();
      String serverResponseMessage = connection.getResponseMessage();
      if (serverResponseCode == 200)
      {
        Log.d(getClass().getSimpleName(), "Http POST method completed successfully");

        InputStream in = connection.getInputStream();
        Reader reader = new InputStreamReader(in, "UTF-8");
        StringBuffer sb=new StringBuffer();

        // Reads the body as UTF-8 text, one char at a time.
        try{
          int chr;
          while ((chr=reader.read())!=-1){
            sb.append((char)chr);  
          }         
          reply=sb.toString();
        }
        finally{
          in.close();
        }   
      }
      else
      {
        // A status other than 200 is a failure, reported with the server's status message.
        Log.d(getClass().getSimpleName(), "Error during execution of POST method: " + serverResponseMessage);
        serverError = new ServerError(serverResponseMessage);
      }
    } catch (IOException e)
		{
			e.printStackTrace();
			serverError = new ServerError(e);
		}

    return serverError;
  }

  /* (non-Javadoc)
   * @see android.os.AsyncTask#onPostExecute(java.lang.Object)
   */
  @Override
  protected void onPostExecute(ServerError result)
  {
    super.onPostExecute(result);
    if (mCallback != null){
      if (result == null)
        mCallback.onSuccess(reply);
      else
        mCallback.onFailure(result);
    }

  }
}
