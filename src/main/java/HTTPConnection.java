/*
 * Sends the score string to a score web service with an HTTP GET and stores the reply text on
 * GameScreen for display. run only calls doRequest, so a Thread can carry the blocking network
 * call.
 */
import java.io.IOException;
import java.io.InputStream;

import javax.microedition.io.Connector;
import javax.microedition.io.HttpConnection;

public class HTTPConnection implements Runnable {

    private GameScreen gameScreen;
    private String grade;
    private String parametre;

    public HTTPConnection(GameScreen gameScreen, String parametre) {
        this.gameScreen = gameScreen;
        this.parametre = parametre;
    }
    public void doRequest() {

        // parametre is appended as is to the query string.
        String url = "http://scores.example/score.php?id=5&score="+parametre;
        System.out.println("URL: " + url);
        HttpConnection connection = null;
        InputStream is = null;
        StringBuffer b = new StringBuffer();
        try {

            connection = (HttpConnection)
            Connector.open(url);
            connection.setRequestMethod(HttpConnection.GET);
            is = connection.openInputStream();
            int ch;
            // Each byte becomes one char directly, with no charset decoding.
            while ((ch = is.read()) != -1) {
                b.append((char)ch);
            }

            grade = b.toString();

        } catch (IOException e) {
            System.out.println("ERREUR read()"); e.printStackTrace(); grade = "Connection impossible";
        } finally {
            try {
                // One pass normally suffices, because both handles are closed and set to null; a
                // failed close jumps to the outer catch.
                while (is != null || connection != null) {

                    if (is != null) {

                        is.close();

                        is = null;

                    }

                    if (connection != null) {

                        connection.close();

                        connection = null;

                    }
                    try {

                        Thread.sleep(100);

                    } catch (InterruptedException ie) {}}} catch (IOException e) {System.out.println("ERREUR close()"); e.printStackTrace(); grade = "Connection impossible";}

                    // This runs on success and failure alike, so the screen gets either the reply
                    // body or "Connection impossible".
                    gameScreen.sHttpConnectionResult = grade;
            gameScreen.repaint();
        }
    }
    public void run() {

        doRequest();
    }
}
