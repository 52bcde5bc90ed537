/*
 * Sends msg and the Device application property in an HTTP GET query, reads the whole reply into a
 * string and passes it to the MIDlet's proccessMsg, or calls errorScreen on failure. The static
 * isThreadContinue flag is shared by every instance: the constructor starts a worker only when the
 * flag is clear, and both success and failure clear it, so each request is tried once.
 */
package BelnoLia;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;

import javax.microedition.io.Connector;
import javax.microedition.io.HttpConnection;

class connect implements Runnable {
    private HttpConnection connection;
    private InputStream iStream;
    private String BaseUrl = "http://gateway.example/u2.aspx?KEY=U&ID=";
    private String responseMsg = "";
    private String msg;
    /**
     * While one request runs, a new instance's start does nothing, so its msg is not sent.
     */
    private static volatile boolean isThreadContinue = false;//false indicates that the thread has been stopped

    private lock_gprs MIDLET;

    public connect(lock_gprs midlet, String msg) {
        MIDLET = midlet;
        this.msg = msg;
        start();
    }

    private void openConnection() throws Exception {
        // The MIDlet's Device property is appended to the query.
        try {
            //open connection and input stream
            connection = (HttpConnection) Connector.open(BaseUrl +this.msg+"&DEVICE="+MIDLET.getAppProperty("Device"));
            connection.setRequestMethod(HttpConnection.GET);
            iStream = connection.openInputStream();
            ByteArrayOutputStream bos = new ByteArrayOutputStream();
            int i;
            // Reads one byte at a time until read returns -1 at end of stream.
            while ((i = iStream.read()) != -1) {
                bos.write(i);
            }
            // Decodes the bytes with the platform's default character encoding.
            responseMsg = new String(bos.toByteArray());
            bos.close();
            // Clears the flag through stop, so run's loop ends after this pass.
            proccessMsg();
            System.out.println("msg: " + responseMsg);
        } catch (IOException ioE) {
            System.out.println(ioE.toString());
             throw new Exception(ioE.toString());
        } finally {
            try {
                if (iStream != null) {
                    iStream.close();
                }
                if (connection != null) {
                    connection.close();
                }
            } catch (IOException e) {
                throw new Exception(e.toString());
            }
        }
    }

    private void proccessMsg() {
        MIDLET.proccessMsg(responseMsg);
        stop();
    }

    public void start() {
        if (isThreadContinue == false) {
            isThreadContinue = true;
            new Thread(this).start();
        }
    }

    public static void stop() {
        if (isThreadContinue == true) {
            isThreadContinue = false;
        }
    }

    public void run() {
        while (isThreadContinue) {
            try {
                openConnection();
            } catch (Exception e) {
                // Any exception, including an IOException rethrown from openConnection, shows the
                // error screen and clears the flag, so the request is not retried.
                MIDLET.errorScreen();
                stop();
            }
        }
    }
}
