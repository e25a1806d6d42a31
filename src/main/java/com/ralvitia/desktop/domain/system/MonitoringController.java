package com.ralvitia.desktop.domain.system;

import com.ralvitia.desktop.config.RestTemplateHeaderModifierInterceptor;

import java.util.Map;
import java.util.regex.Pattern;

import lombok.extern.slf4j.Slf4j;

import org.springframework.web.bind.annotation.GetMapping;
import org.springframework.web.bind.annotation.PostMapping;
import org.springframework.web.bind.annotation.RequestBody;
import org.springframework.web.bind.annotation.RequestMapping;
import org.springframework.web.bind.annotation.RestController;

@RequestMapping("/monitoring")
@RestController
@Slf4j
public class MonitoringController {

    /**
     * Le user agent ne transite que dans une en-tête HTTP : on accepte donc
     * uniquement les caractères imprimables ASCII (espace compris), ce
     * qui exclut notamment les retours à la ligne utilisés pour injecter des
     * en-têtes supplémentaires. La longueur est bornée à 512 caractères.
     */
    private static final Pattern ACCEPTED_USER_AGENT =
            Pattern.compile("[\\x20-\\x7E]{1,512}");

    @GetMapping("health")
    public String initSession() {
        return "OK";
    }

    @GetMapping("memoire")
    public MemoireDTO getMemory() {
        Runtime runtime = Runtime.getRuntime();
        // totalMemory is the heap committed now; it can grow up to maxMemory, so it is reported as
        // xms but is not the -Xms start value.
        long initialHeapSize = runtime.totalMemory();
        long maxHeapSize = runtime.maxMemory();
        // Each Runtime call is a separate read, so the three figures can drift slightly while the
        // heap changes.
        long memoireLibre = runtime.freeMemory();

        // Used heap is the committed heap minus its free part; e.g. 256 MB committed with 56 MB
        // free gives 200 MB used.
        long usedMemory = initialHeapSize - memoireLibre;
        // Headroom up to the heap ceiling; e.g. 1024 MB max minus 200 MB used leaves 824 MB.
        long maxAvailableMemory = maxHeapSize - usedMemory;
        return MemoireDTO
                .builder()
                .xms(initialHeapSize)
                .xmx(maxHeapSize)
                .memoireLibre(memoireLibre)
                .maxMemoireLibre(maxAvailableMemory)
                .memoireUtilisee(usedMemory)
                .build();
    }

    /**
     * Applique au processus le user agent reçu dans les en-têtes JSON
     * ({@code {"user-agent": "..."}} ou {@code {"userAgent": "..."}}).
     * <p>
     * Un user agent vide, trop long ou contenant des caractères de contrôle
     * (CR/LF notamment) est ignoré : une valeur porteuse de {@code \r\n}
     * permettrait d'injecter de nouveaux en-têtes.
     *
     * @param headers en-têtes transmis par le client
     * @return OK
     */
    @PostMapping("navigateur")
    public String initUserAgent(@RequestBody Map<String, String> headers) {
        if (headers != null) {
            // Every matching key is applied in turn, so when both spellings are sent, whichever is
            // visited last wins.
            headers.forEach((header, value) -> {
                if (isUserAgentHeader(header)) {
                    applyUserAgent(value);
                }
            });
        }
        return "OK";
    }

    private static boolean isUserAgentHeader(String header) {
        return "user-agent".equalsIgnoreCase(header)
                || "userAgent".equalsIgnoreCase(header);
    }

    private static void applyUserAgent(String value) {
        // matches() requires the whole value to fit, so an empty string or any character outside
        // 0x20-0x7E rejects it.
        if (value == null || !ACCEPTED_USER_AGENT.matcher(value).matches()) {
            log.warn("User agent ignoré : valeur absente, trop longue ou porteuse de caractères de contrôle");
            return;
        }
        // Static, process-wide state: the value applies to every later outgoing call, not only to
        // this caller's.
        RestTemplateHeaderModifierInterceptor.userAgent = value;
        // HttpURLConnection reads http.agent as its default User-Agent.
        System.setProperty("http.agent", value);
        log.info("Mise à jour de user agent par {}", value);
    }

}
