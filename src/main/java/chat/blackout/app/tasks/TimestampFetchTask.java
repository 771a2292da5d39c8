/*
 * Fetches the server timestamp off the main thread and broadcasts it as a TimestampEvent on the
 * default EventBus. doInBackground performs the HTTP GET, and onPostExecute posts the result on
 * the UI thread. Subscribers always receive a string, and it is "0" when anything fails.
 */
package chat.blackout.app.tasks;

import android.os.AsyncTask;

import chat.blackout.app.events.TimestampEvent;
import chat.blackout.app.service.MyApplication;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStreamReader;
import java.net.HttpURLConnection;
import java.net.URL;

import org.greenrobot.eventbus.EventBus;
import org.json.JSONException;
import org.json.JSONObject;

public final class TimestampFetchTask extends AsyncTask<Object, Void, String>
{

    @Override
    protected final String doInBackground(Object[] params) 
    {
        return fetchTimestampSafe();
    }

    @Override
    protected final void onPostExecute(String timestamp) 
    {
        EventBus.getDefault().post(new TimestampEvent(timestamp));
    }

    /**
     * An IOException from the network becomes "0".
     */
    private static String fetchTimestampSafe() 
    {
        String timestamp = "0";
        try {
            timestamp = fetchTimestamp();
        } catch (IOException ignored) {
        }

        return timestamp;
    }

    private static String fetchTimestamp() throws IOException {
        String url = MyApplication.apiUrl() + "/timestamp";
        HttpURLConnection conn = null;
        BufferedReader reader = null;

        try {
            conn = (HttpURLConnection) new URL(url).openConnection();
            conn.setRequestMethod("GET");
            conn.connect();

            reader = new BufferedReader(new InputStreamReader(conn.getInputStream()));

            // Only the first line of the body is parsed, so the JSON must fit on one line. For
            // example, {"timestamp":"123"} yields "123", and an empty body yields "0".
            String line = reader.readLine();
            if (line == null) {
                return "0";
            }
            JSONObject json = new JSONObject(line);
            return json.getString("timestamp");
        } catch (JSONException e) {
            // A body that cannot be parsed is printed, and the method then falls back to "0".
            e.printStackTrace();
        } finally {
            if (reader != null) {
                reader.close();
            }
        }

        return "0";
    }
}
