/*
 * Stand-in for the game's score server (http://scores.example/score.php), which can't be had.
 * It keeps in memory every score it receives for each game id and answers each request with one
 * short line: the rank of that score among them, e.g. "Rang 2/5".
 * Run: java stubs/ServeurScores.java [port]   (port 8080 by default, on 127.0.0.1)
 * and start the game with -Dhttp.proxyHost=127.0.0.1 -Dhttp.proxyPort=<port>.
 */
import com.sun.net.httpserver.HttpServer;

import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class ServeurScores {

    public static void main(String[] args) throws Exception {
        int port = args.length > 0 ? Integer.parseInt(args[0]) : 8080;
        Map<String, List<Integer>> scores = new HashMap<>();
        HttpServer serveur = HttpServer.create(new InetSocketAddress("127.0.0.1", port), 0);
        serveur.createContext("/score.php", echange -> {
            Map<String, String> parametres = new HashMap<>();
            for (String paire : echange.getRequestURI().getRawQuery().split("&")) {
                String[] cleValeur = paire.split("=", 2);
                parametres.put(cleValeur[0], cleValeur.length > 1 ? cleValeur[1] : "");
            }
            int score = Integer.parseInt(parametres.get("score"));
            String reponse;
            synchronized (scores) {
                List<Integer> recus = scores.computeIfAbsent(parametres.get("id"), id -> new ArrayList<>());
                recus.add(score);
                int rang = 1;
                for (int autre : recus) {
                    if (autre > score) rang++;
                }
                reponse = "Rang " + rang + "/" + recus.size();
            }
            System.out.println(echange.getRequestURI() + " -> " + reponse);
            byte[] octets = reponse.getBytes("ISO-8859-1");
            echange.sendResponseHeaders(200, octets.length);
            try (OutputStream sortie = echange.getResponseBody()) {
                sortie.write(octets);
            }
        });
        serveur.start();
        System.out.println("Serveur de scores sur 127.0.0.1:" + port);
    }
}
