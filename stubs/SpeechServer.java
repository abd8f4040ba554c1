/*
 * Stand-in for the speech services the app posts recordings to: the hosted one (online mode) and
 * the one on the phone itself (offline mode). Both are answered here, on the loopback port and
 * paths of res/values/strings.xml, by handing the audio to Debian's pocketsphinx. pocketsphinx has
 * only an English model, so every language code gets English recognition.
 *
 * Start: java stubs/SpeechServer.java   (needs ffmpeg, pocketsphinx and pocketsphinx-en-us)
 *
 * Request: multipart/form-data with a part "file" (the audio) and a part "language".
 * Answer: {"text": "..."}, or an error status when the upload can't be converted or recognised.
 */
package stubs;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.File;
import java.io.IOException;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.Arrays;

public class SpeechServer {

    static final int PORT = 8788;

    public static void main(String[] args) throws IOException {
        HttpServer server = HttpServer.create(
                new InetSocketAddress(InetAddress.getLoopbackAddress(), PORT), 0);
        server.createContext("/online/transcribe", SpeechServer::handle);
        server.createContext("/offline/transcribe", SpeechServer::handle);
        server.start();
        System.out.println("Speech stand-in listening on http://127.0.0.1:" + PORT);
    }

    private static void handle(HttpExchange ex) throws IOException {
        File upload = null, wav = null;
        try {
            String type = ex.getRequestHeaders().getFirst("Content-Type");
            int b = type == null ? -1 : type.indexOf("boundary=");
            if (!"POST".equals(ex.getRequestMethod()) || b < 0) {
                reply(ex, 400, "expected a multipart/form-data POST");
                return;
            }
            byte[] audio = filePart(ex.getRequestBody().readAllBytes(),
                    ("--" + type.substring(b + 9).replace("\"", "")).getBytes(StandardCharsets.ISO_8859_1));
            if (audio == null) {
                reply(ex, 400, "no file part");
                return;
            }
            upload = File.createTempFile("upload", ".audio");
            wav = File.createTempFile("speech", ".wav");
            Files.write(upload.toPath(), audio);
            if (run("ffmpeg", "-loglevel", "error", "-y", "-i", upload.getPath(),
                    "-ar", "16000", "-ac", "1", "-sample_fmt", "s16", wav.getPath()) == null) {
                reply(ex, 422, "could not convert the audio");
                return;
            }
            String text = run("pocketsphinx_continuous", "-infile", wav.getPath(),
                    "-logfn", "/dev/null");
            if (text == null) {
                reply(ex, 500, "recognition failed");
                return;
            }
            reply(ex, 200, "{\"text\": \"" + text.trim().replace("\\", "\\\\")
                    .replace("\"", "\\\"").replace("\n", " ") + "\"}");
        } catch (Exception e) {
            reply(ex, 500, String.valueOf(e.getMessage()));
        } finally {
            if (upload != null) upload.delete();
            if (wav != null) wav.delete();
        }
    }

    /** The body of the part named "file", or null. */
    private static byte[] filePart(byte[] body, byte[] boundary) {
        int start = indexOf(body, boundary, 0);
        while (start >= 0) {
            int headersEnd = indexOf(body, "\r\n\r\n".getBytes(StandardCharsets.ISO_8859_1), start);
            int next = indexOf(body, boundary, start + boundary.length);
            if (headersEnd < 0 || next < 0) return null;
            String headers = new String(body, start, headersEnd - start, StandardCharsets.ISO_8859_1);
            if (headers.contains("name=\"file\"")) {
                return Arrays.copyOfRange(body, headersEnd + 4, next - 2); // drop the CRLF
            }
            start = next;
        }
        return null;
    }

    private static int indexOf(byte[] data, byte[] pattern, int from) {
        outer:
        for (int i = from; i <= data.length - pattern.length; i++) {
            for (int j = 0; j < pattern.length; j++) if (data[i + j] != pattern[j]) continue outer;
            return i;
        }
        return -1;
    }

    /** Runs a command; its standard output, or null when it fails. */
    private static String run(String... cmd) throws IOException, InterruptedException {
        Process p = new ProcessBuilder(cmd).redirectError(ProcessBuilder.Redirect.DISCARD).start();
        String out = new String(p.getInputStream().readAllBytes(), StandardCharsets.UTF_8);
        return p.waitFor() == 0 ? out : null;
    }

    private static void reply(HttpExchange ex, int status, String body) throws IOException {
        byte[] bytes = body.getBytes(StandardCharsets.UTF_8);
        ex.getResponseHeaders().set("Content-Type",
                status == 200 ? "application/json" : "text/plain; charset=utf-8");
        ex.sendResponseHeaders(status, bytes.length);
        try (OutputStream out = ex.getResponseBody()) {
            out.write(bytes);
        }
    }
}
