/*
 * Sends one HTTP POST off the UI thread and hands the result to a callback. HttpPostTask runs
 * sendRequest in the background and, in onPostExecute, passes the HttpResponse to its
 * HttpCallback, or null when none could be built. sendRequest writes the body, reads the status
 * and then the normal or error stream, and turns every non-200 or empty reply into a failed
 * response that carries a message.
 */
package com.belrelio.subdivision;

import android.os.AsyncTask;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.OutputStreamWriter;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.Map;

public class HttpPoster {

    public static class HttpPostTask extends AsyncTask<HttpRequest, Integer, HttpResponse>
    {
        HttpCallback callback;

        HttpPostTask(HttpCallback callback)
        {
            this.callback = callback;
        }

        protected HttpResponse doInBackground(HttpRequest... requests)
        {
            // A task takes exactly one request; any other count, or any exception thrown from
            // sendRequest, gives the callback null.
            if (requests.length != 1)
                return null;

            try {
                return new HttpPoster().sendRequest(requests[0]);
            } catch (Exception e) {
                return null;
            }
        }
        /**
         * AsyncTask calls this on the UI thread once doInBackground has returned.
         */
        protected void onPostExecute(HttpResponse result)
        {
            deliverResult(result);
        }
        protected void deliverResult(HttpResponse response)
        {
            // Execute the callback
            callback.onResponse(response);
        }
    }

    static class HttpRequest
    {
        String url;
        String body;
        Map<String, String> headers;
    }

    static class HttpResponse
    {
        boolean failed;
        String errorMessage;
        String body;
        int statusCode;
    }

    public interface HttpCallback
    {
        void onResponse(HttpResponse response);
    }

    private HttpResponse sendRequest(HttpRequest request) throws IOException
    {
        // Connect to the server
        HttpURLConnection connection = (HttpURLConnection) new URL(request.url).openConnection();

        // Set the request method
        connection.setRequestMethod("POST");

        // Set the headers
        for (Map.Entry<String, String> headerEntry : request.headers.entrySet()) {
            // The headers map is iterated directly, so it must be non-null.
            connection.setRequestProperty(headerEntry.getKey(), headerEntry.getValue());
        }

        // Allow both uploads/downloads
        connection.setDoInput(true);
        connection.setDoOutput(true);

        // Post data to server
        int responseCode;
        try {
            // The writer uses the platform default charset; closing it sends the body before
            // getResponseCode waits for the reply.
            OutputStreamWriter wr = new OutputStreamWriter(connection.getOutputStream());
            wr.write(request.body);
            wr.close();

            // Get the response
            responseCode = connection.getResponseCode();
        } catch (Exception e) {
            // 503 stands for any request that never produced a status, such as a refused
            // connection or a write error.
            return errorResponse(503, "Failed to post to server " + request.url
                    + ". Error details: " + e.getLocalizedMessage());
        }

        // Get the body
        String body;
        try {
            body = readStream(connection.getInputStream());
        } catch (IOException e) {
            // getInputStream throws for error statuses such as 404 or 500, so the body is then
            // read from the error stream.
            body = readStream(connection.getErrorStream());
        }

        // A 500 with body "oops\n" fails with that status and the message "Unknown error. Response
        // string is: oops\n"; a 200 with an empty body fails with status 200 and "Empty server
        // response".
        if (responseCode != 200 || body.isEmpty()) {
            // We have an error somewhere. Return the code we got with the message from the server
            if (body.isEmpty() || responseCode == 404)
                body = "Empty server response";
            else
                body = "Unknown error. Response string is: " + body;

            return errorResponse(responseCode, body);
        }

        // We have a response
        HttpResponse response = new HttpResponse();
        response.failed = false;
        response.errorMessage = "";
        response.body = body;
        response.statusCode = responseCode;

        return response;
    }

    private HttpResponse errorResponse(int statusCode, String errorMessage) {
        HttpResponse response = new HttpResponse();
        response.failed = true;
        response.errorMessage = errorMessage;
        response.body = "";
        response.statusCode = statusCode;
        return response;
    }

    // Unpacks the response stream into a string
    private String readStream(InputStream is) throws IOException
    {
        // readLine strips line terminators and each line gets '\n' back, so "ok" becomes "ok\n"
        // and an empty stream gives "".
        StringBuilder sb = new StringBuilder();
        BufferedReader rd = new BufferedReader(new InputStreamReader(is));
        String line;
        while ((line = rd.readLine()) != null) {
            sb.append(line);
            sb.append('\n');
        }

        return sb.toString();
    }
}
