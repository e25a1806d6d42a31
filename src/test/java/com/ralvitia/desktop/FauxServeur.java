/*
 * Runs an in-process HTTP server on a free loopback port where tests register a handler per path.
 * Each request is answered by the exact route, else by the first matching prefix route ending in
 * «*», else by 404. Every request is recorded before routing, so tests can also inspect calls that
 * ended in 404 or 500. The route map and the request list are concurrent collections because the
 * server thread writes to them while test threads register routes and read requests.
 */
package com.ralvitia.desktop;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.IOException;
import java.io.UncheckedIOException;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.CopyOnWriteArrayList;

/**
 * Serveur HTTP local des tests : chaque route répond par la fonction qu'un test lui donne, et chaque requête
 * reçue est gardée (méthode, chemin, en-têtes, corps).
 */
public class FauxServeur {

    public record Requete(String methode, String chemin, String requete, Map<String, List<String>> entetes, byte[] corps) {
        /**
         * Header names are matched ignoring case and only the first value is returned; an absent
         * header gives null.
         */
        public String entete(String nom) {
            return entetes.entrySet().stream().filter(e -> e.getKey().equalsIgnoreCase(nom))
                    .map(e -> e.getValue().get(0)).findFirst().orElse(null);
        }

        public String texte() {
            return new String(corps, StandardCharsets.UTF_8);
        }
    }

    public record Reponse(int statut, Map<String, String> entetes, byte[] corps) {
        public static Reponse ok(String texte, String type) {
            return new Reponse(200, Map.of("Content-Type", type), texte.getBytes(StandardCharsets.UTF_8));
        }

        public static Reponse json(String texte) {
            return ok(texte, "application/json");
        }

        public static Reponse statut(int statut) {
            return new Reponse(statut, Map.of(), new byte[0]);
        }
    }

    @FunctionalInterface
    public interface Route {
        Reponse repondre(Requete requete) throws Exception;
    }

    private final HttpServer serveur;
    private final Map<String, Route> routes = new ConcurrentHashMap<>();
    public final List<Requete> recues = new CopyOnWriteArrayList<>();

    public FauxServeur() {
        try {
            // Port 0 lets the system pick a free port, which url and port read back afterwards.
            serveur = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
        } catch (IOException e) {
            throw new UncheckedIOException(e);
        }
        serveur.createContext("/", this::traiter);
        serveur.start();
    }

    public String url() {
        return "http://localhost:" + serveur.getAddress().getPort();
    }

    public int port() {
        return serveur.getAddress().getPort();
    }

    /** Route d'un chemin exact, ou de tout chemin qui commence ainsi quand il finit par « * ». */
    public FauxServeur route(String chemin, Route route) {
        routes.put(chemin, route);
        return this;
    }

    public List<Requete> recues(String debutDeChemin) {
        return recues.stream().filter(r -> r.chemin().startsWith(debutDeChemin)).toList();
    }

    private void traiter(HttpExchange echange) throws IOException {
        // Closing the exchange at the end of the block also finishes the response stream.
        try (echange) {
            String chemin = echange.getRequestURI().getPath();
            Requete requete = new Requete(echange.getRequestMethod(), chemin, echange.getRequestURI().getRawQuery(),
                    Map.copyOf(echange.getRequestHeaders()), echange.getRequestBody().readAllBytes());
            recues.add(requete);
            Route route = routes.get(chemin);
            if (route == null) {
                route = routes.entrySet().stream()
                        .filter(e -> e.getKey().endsWith("*") && chemin.startsWith(e.getKey().substring(0, e.getKey().length() - 1)))
                        .map(Map.Entry::getValue).findFirst().orElse(r -> Reponse.statut(404));
            }
            Reponse reponse;
            try {
                reponse = route.repondre(requete);
            } catch (Exception e) {
                reponse = Reponse.statut(500);
            }
            reponse.entetes().forEach((nom, valeur) -> echange.getResponseHeaders().add(nom, valeur));
            boolean sansCorps = reponse.corps().length == 0 || "HEAD".equals(requete.methode()) || reponse.statut() == 204;
            // A length of -1 tells the server no body follows; for example, Reponse.statut(404)
            // has zero bytes, so it goes out with -1.
            echange.sendResponseHeaders(reponse.statut(), sansCorps ? -1 : reponse.corps().length);
            if (!sansCorps) {
                echange.getResponseBody().write(reponse.corps());
            }
        }
    }
}
