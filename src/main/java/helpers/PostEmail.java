/*
 * Builds a URL-encoded form from a User and posts it on a new background thread, so the caller
 * never waits for the outcome and never learns it. Both instance post methods and the static POST
 * reach the same thread. POST returns the fixed text "Success" as soon as the thread starts,
 * before any byte is sent. Failures are only logged, and the server's reply is only printed to
 * standard output.
 */
package helpers;

import android.util.Log;
import android.util.Patterns;

import java.io.BufferedReader;
import java.io.InputStreamReader;
import java.io.OutputStreamWriter;
import java.net.HttpURLConnection;
import java.net.URL;
import java.net.URLConnection;

import objects.User;

/**
 * Sends a subscriber's campaign, name and email to the signup endpoint as a form POST.
 */
public class PostEmail {
    /**
     * Set only by the constructor. post() sends this user, while post(User) sends its argument
     * instead.
     */
    private User user;

    public PostEmail(User user) {
        this.user = user;
    }

    public void post() {
        POST(user);
    }

    /**
     * Uses Android's built-in address pattern against the whole string, so leading or trailing
     * spaces make it fail.
     */
    public static boolean isValidEmail(String email) {
        return Patterns.EMAIL_ADDRESS.matcher(email).matches();
    }

    public void post(User user) {
        POST(user);
    }

    // Post a new Lead

    public static String POST(final User user){

        // Android throws NetworkOnMainThreadException for network access on the main thread, so
        // the request runs on its own thread. Nothing joins that thread, and every call starts a
        // new one.
        Thread t = new Thread(new Runnable() {
            public void run()
            {
                try{
                    // This is a URL-encoded form body. String.valueOf turns a null field into the
                    // text "null".
                    String data = "campaign=" + java.net.URLEncoder.encode(String.valueOf(user.getCampaign()), "UTF-8") +
                            "&name=" + java.net.URLEncoder.encode(String.valueOf(user.getName()), "UTF-8") +
                            "&optintype=" + java.net.URLEncoder.encode("android", "UTF-8")+
                            "&email=" + java.net.URLEncoder.encode(String.valueOf(user.getEmail()), "UTF-8");
                    // Logs the whole form body, including the e-mail address.
                    Log.i("infox", data);

                    // The signup.url system property points the post at another endpoint.
                    URL url = new URL(System.getProperty("signup.url", "https://affirmations-api.example/api/addsubscriber"));
                    // The cast below expects an http or https URL; any other scheme from
                    // signup.url fails there and lands in the catch.
                    URLConnection conn = url.openConnection();
                    conn.setDoOutput(true);
                    ((HttpURLConnection) conn).setRequestMethod("POST");

                    // Only a read timeout is set, so connecting uses the connection's default
                    // timeout.
                    conn.setReadTimeout(10000);

                    // URL encoding leaves the body as plain ASCII, so the writer's default charset
                    // does not change its bytes.
                    OutputStreamWriter wr = new OutputStreamWriter(conn.getOutputStream());
                    wr.write(data);
                    wr.flush();
                    wr.close();
                    // Reading the input stream makes the connection wait for the reply. A status
                    // of 400 or above throws here and goes to the catch.
                    BufferedReader reader = new BufferedReader(new InputStreamReader(conn.getInputStream(), "UTF-8"));
                    int c = 0;
                    // The response body is only echoed to standard output and is not returned.
                    while((c = reader.read()) != -1){
                        System.out.print((char)c);
                    }
                    reader.close();

                }catch(Exception e){
                    // Any failure, from encoding to the HTTP reply, ends here with only its
                    // message logged; the caller is not told.
                    Log.i("cinfo", e.getMessage());
                }
            }
        });
        t.start();

        // Returned as soon as the thread starts, before the request is sent, so it says nothing
        // about delivery.
        return "Success";

    }

}
