/*
 * Stand-in for the SMS gateway the server sends verification codes through. No message leaves this
 * machine: each text is written to target/standin-sms/<phone digits>.txt (the latest text for that
 * phone) and to the log, where a user or a test reads it.
 */
package standin;

import java.io.IOException;
import java.io.UncheckedIOException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;

final class SmsGateway {

    static final Path DIR = Paths.get("target", "standin-sms");

    void send(String phone, String text) {
        String digits = phone.replaceAll("\\D", "");
        try {
            Files.createDirectories(DIR);
            Files.write(DIR.resolve(digits + ".txt"), (text + "\n").getBytes(StandardCharsets.UTF_8));
        } catch (IOException e) {
            throw new UncheckedIOException(e);
        }
        System.out.println("[standin] SMS to " + digits + ": " + text);
    }
}
