/*
 * Tests the screen that offers to send the score online, against an HttpServer on this machine.
 * Setting the JVM's http.proxyHost and http.proxyPort routes the game's request for an absolute
 * URL to that server, which records the request URI and answers with one line. Each test loads a
 * score and name into the GameScreen shared from StreetDanceTest and presses a key. It then waits
 * for the connection result and repaints to check the text drawn.
 */
import static org.junit.Assert.*;

import java.net.InetSocketAddress;
import java.net.ServerSocket;

import org.junit.AfterClass;
import org.junit.BeforeClass;
import org.junit.Test;

import com.sun.net.httpserver.HttpServer;

/**
 * L'envoi du score au classement en ligne, vers un serveur de ce poste que le test démarre ; le
 * proxy HTTP de la JVM y mène la requête du jeu.
 */
public class ScoreInternetTest {

    static HttpServer serveur;
    /**
     * volatile because the handler writes it on the server's thread while the test thread reads
     * it.
     */
    static volatile String requete;

    @BeforeClass
    public static void lancer() throws Exception {
        // Port 0 lets the system pick a free port, which the tests read back through getAddress().
        serveur = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
        serveur.createContext("/score.php", echange -> {
            requete = echange.getRequestURI().toString();
            byte[] reponse = "Rang 1/1".getBytes("ISO-8859-1");
            echange.sendResponseHeaders(200, reponse.length);
            echange.getResponseBody().write(reponse);
            echange.close();
        });
        serveur.start();
        // Starts the emulated MIDlet only if StreetDanceTest has not already started it in this
        // JVM.
        StreetDanceTest.lancer();
    }

    @AfterClass
    public static void arreter() {
        serveur.stop(0);
    }

    static GameScreen questionInternet(int port) {
        System.setProperty("http.proxyHost", "127.0.0.1");
        System.setProperty("http.proxyPort", "" + port);
        // Cleared so that a test can tell whether any request reached the server at all.
        requete = null;
        GameScreen ecran = StreetDanceTest.ecran;
        ecran.iScoreTotal = 135;
        ecran.sPseudo = "ZOE";
        ecran.sMenu = "score_internet";
        return ecran;
    }

    static void attendreLaReponse(GameScreen ecran) throws Exception {
        // Polls at most 1000 times at 5 ms, about 5 s, and stops once the result is no longer the
        // same object as the "" literal.
        for (int i = 0; i < 1000 && ecran.sHttpConnectionResult == ""; i++) Thread.sleep(5);
        assertSame("score_internet1", ecran.sMenu);
        StreetDanceTest.dessiner();
    }

    @Test
    public void ouiEnvoieLeScoreEtAfficheLaReponse() throws Exception {
        GameScreen ecran = questionInternet(serveur.getAddress().getPort());
        ecran.keyPressed(-6);
        attendreLaReponse(ecran);
        assertTrue(StreetDanceTest.textes.toString(), StreetDanceTest.textes.contains("Rang 1/1@" + ecran.getWidth() / 2));
        assertTrue(StreetDanceTest.textes.contains("Veuillez patienter...@" + ecran.getWidth() / 2));
        assertEquals("http://scores.example/score.php?id=5&score=135&pseudo=ZOE&niveau=0&mob=series40", requete);
        StreetDanceTest.attendre("score");
    }

    @Test
    public void nonVaAuxScoresSansRienEnvoyer() throws Exception {
        GameScreen ecran = questionInternet(serveur.getAddress().getPort());
        ecran.keyPressed(-4);
        assertSame("score", ecran.sMenu);
        // Half a second gives any stray background request time to arrive before the test checks
        // that none did.
        Thread.sleep(500);
        assertNull(requete);
    }

    @Test
    public void serveurInjoignableDitConnectionImpossible() throws Exception {
        // Binds a socket and closes it again to get a port where nothing listens, so the proxied
        // connection is refused.
        ServerSocket libre = new ServerSocket(0, 1, java.net.InetAddress.getByName("127.0.0.1"));
        int port = libre.getLocalPort();
        libre.close();
        GameScreen ecran = questionInternet(port);
        ecran.keyPressed(-3);
        attendreLaReponse(ecran);
        assertTrue(StreetDanceTest.textes.toString(), StreetDanceTest.textes.contains("Connection impossible@" + ecran.getWidth() / 2));
        StreetDanceTest.attendre("score");
    }
}
