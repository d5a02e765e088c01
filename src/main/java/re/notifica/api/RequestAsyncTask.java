package re.notifica.api;

import android.os.AsyncTask;

/**
 * Runs a Request off the main thread and hands its Response to onPostExecute().
 */
public abstract class RequestAsyncTask extends AsyncTask<Request, Void, Response>
{
    @Override
    protected Response doInBackground(Request... requests)
    {
        return requests[0].execute();
    }
}
