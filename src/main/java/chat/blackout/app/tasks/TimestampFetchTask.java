package chat.blackout.app.tasks;

import android.os.AsyncTask;

import chat.blackout.app.events.TimestampEvent;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStreamReader;
import java.net.HttpURLConnection;
import java.net.URL;

import org.json.JSONException;
import org.json.JSONObject;

public final class TimestampFetchTask extends AsyncTask<Object, Void, String>
{

    @Override
    protected final String doInBackground(Object[] params) 
    {
        return TimestampFetchTask.fetchTimestampSafe();
    }

    @Override
    protected final void onPostExecute(String timestamp) 
    {
        org.greenrobot.eventbus.EventBus.getDefault().post(new TimestampEvent(timestamp));
    }

    private static String fetchTimestampSafe() 
    {
        String defaultTimestamp = "0";
        try {
            defaultTimestamp = TimestampFetchTask.fetchTimestamp();
        } catch (IOException ignored) {
        }

        return defaultTimestamp;
    }

    private static String fetchTimestamp() throws IOException {
        String url = chat.blackout.app.service.MyApplication.apiUrl() + "/timestamp";
        HttpURLConnection conn = null;
        BufferedReader reader = null;

        try {
            URL object = new URL(url);
            conn = (HttpURLConnection) object.openConnection();
            conn.setRequestMethod("GET");
            conn.connect();

            reader = new BufferedReader(new InputStreamReader(conn.getInputStream()));

            String line = reader.readLine();
            if (line == null) {
                return "0";
            }
            JSONObject json = new JSONObject(line);
            String timestamp = json.getString("timestamp");
            return timestamp;
        } catch (JSONException e) {
            e.printStackTrace();
        } finally {
            if (reader != null) {
                reader.close();
            }
        }

        return "0";
    }
}
