/*
 * Sends the diary's server requests (unlock code check, unlock code validation, support ticket) as
 * URL-encoded form POSTs off the main thread, and reports each outcome to one ApiDelegate. Each
 * public method picks a request type and an action path. request builds the form body, passes a
 * new RequestTask to the delegate and starts it. The task calls back with the request type, so one
 * delegate can tell the answers apart.
 */
package net.syrevia.secretdiarylib.api;

import android.os.AsyncTask;

import com.pixind.core.api.ApiDelegate;
import com.pixind.core.model.TicketBean;

import org.json.JSONException;
import org.json.JSONObject;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.net.URLEncoder;
import java.nio.charset.StandardCharsets;

import net.syrevia.secretdiarylib.R;
import net.syrevia.secretdiarylib.SecretDiaryApplication;
import net.syrevia.secretdiarylib.model.SecretDiaryData;

/**
 * Client of the diary's API server (address in R.string.api_url). Each call POSTs a form to
 * api_url/action in an AsyncTask and reports to the delegate under its request type.
 */
public class ApiSecretDiary {

    /**
     * Passed back with every callback so the delegate knows which call answered.
     */
    public static final int CHECK_UNLOCK_CODE = 1;
    public static final int VALIDATE_UNLOCK_CODE = 2;
    public static final int CREATE_TICKET = 3;

    private SecretDiaryApplication application;
    private SecretDiaryData data;
    private ApiDelegate delegate;

    public ApiSecretDiary(SecretDiaryApplication application, SecretDiaryData data, ApiDelegate delegate) {
        this.application = application;
        this.data = data;
        this.delegate = delegate;
    }

    public void checkUnlockCode(String code) {
        request(CHECK_UNLOCK_CODE, "checkUnlockCode", "code", code);
    }

    public void validateUnlockCode(String code) {
        request(VALIDATE_UNLOCK_CODE, "validateUnlockCode", "code", code);
    }

    public void createTicket(TicketBean ticket) {
        request(CREATE_TICKET, "createTicket", "email", ticket.getEmail(), "subject", ticket.getSubject(),
                "message", ticket.getMessage());
    }

    /**
     * @param fields name and value pairs sent after uid and country
     */
    private void request(int requestType, String action, String... fields) {
        StringBuilder body = new StringBuilder();
        // uid and country lead every body; e.g. checkUnlockCode("12 34") sends
        // uid=<uid>&country=<country>&code=12+34, as URLEncoder writes a space as '+'.
        body.append("uid=").append(encode(data.getClientUID()));
        body.append("&country=").append(encode(data.getCountry()));
        // fields must come in name, value pairs: an odd count makes fields[i + 1] throw
        // ArrayIndexOutOfBoundsException. Names are appended as they are, only values are encoded.
        for (int i = 0; i < fields.length; i += 2) {
            body.append('&').append(fields[i]).append('=').append(encode(fields[i + 1]));
        }
        // The URL is the api_url string resource, a slash and the action, e.g.
        // <api_url>/createTicket.
        RequestTask task = new RequestTask(requestType, application.getString(R.string.api_url) + "/" + action,
                body.toString());
        // The delegate gets the task before it runs, so it already holds it when any callback
        // arrives.
        delegate.setRequestTask(task);
        task.execute();
    }

    private static String encode(String value) {
        // A null value is sent as an empty value rather than failing.
        return value == null ? "" : URLEncoder.encode(value, StandardCharsets.UTF_8);
    }

    /**
     * Succeeds with the id of an HTTP 200 {"ok":true} answer; fails with the server's message, or
     * the connection error.
     */
    private class RequestTask extends AsyncTask<Void, Void, Boolean> {

        private int requestType;
        private String url;
        private String body;
        /**
         * Holds the id on success or the error text on failure; set in doInBackground and read in
         * onPostExecute.
         */
        private String result;

        RequestTask(int requestType, String url, String body) {
            this.requestType = requestType;
            this.url = url;
            this.body = body;
        }

        @Override
        protected Boolean doInBackground(Void... params) {
            HttpURLConnection connection = null;
            try {
                connection = (HttpURLConnection) new URL(url).openConnection();
                connection.setRequestMethod("POST");
                connection.setDoOutput(true);
                connection.setRequestProperty("Content-Type", "application/x-www-form-urlencoded; charset=UTF-8");
                OutputStream out = connection.getOutputStream();
                out.write(body.getBytes(StandardCharsets.UTF_8));
                out.close();

                int status = connection.getResponseCode();
                // Status 400 and above is read from the error stream, which can be null when there
                // is no body; the result is then only the status, e.g. "HTTP 404".
                InputStream in = status < HttpURLConnection.HTTP_BAD_REQUEST ? connection.getInputStream() : connection.getErrorStream();
                if (in == null) {
                    result = "HTTP " + status;
                    return false;
                }
                ByteArrayOutputStream answer = new ByteArrayOutputStream();
                byte[] buffer = new byte[1024];
                for (int n; (n = in.read(buffer)) != -1; ) {
                    answer.write(buffer, 0, n);
                }
                in.close();
                JSONObject json = new JSONObject(answer.toString(StandardCharsets.UTF_8.name()));
                // Success needs both status 200 and a true "ok"; e.g. 200 with
                // {"ok":false,"message":"bad code"} fails with "bad code", and 201 fails even with
                // ok true.
                boolean ok = status == HttpURLConnection.HTTP_OK && json.optBoolean("ok");
                // A missing id gives an empty string; a missing message falls back to "HTTP
                // <status>".
                result = ok ? json.optString("id") : json.optString("message", "HTTP " + status);
                return ok;
            } catch (IOException | JSONException e) {
                result = e.getMessage() != null ? e.getMessage() : e.toString();
                return false;
            } finally {
                // Runs on every path, including after an exception.
                if (connection != null) {
                    connection.disconnect();
                }
            }
        }

        @Override
        protected void onPostExecute(Boolean ok) {
            // onPostExecute runs on the main thread, so the delegate's callbacks may touch views.
            if (ok) {
                delegate.requestSucceded(result, requestType);
            } else {
                delegate.requestFailed(result, requestType);
            }
        }

        @Override
        protected void onCancelled() {
            // A cancelled task reports only requestCancelled; onPostExecute is not called for it.
            delegate.requestCancelled(requestType);
        }
    }
}
