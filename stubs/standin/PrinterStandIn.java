// Stands in for a network ESC/POS printer (raw printing on TCP port 9100): it saves each ticket
// it receives to a file and shows its readable text. Plain JDK, no dependencies.
package standin;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.InetAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;

public class PrinterStandIn {

    public static void main(String[] args) throws IOException {
        int port = args.length > 0 ? Integer.parseInt(args[0]) : 9100;
        Path folder = Path.of(args.length > 1 ? args[1] : "target/impresora");
        Files.createDirectories(folder);
        int n = 0;   // continue after tickets already in the folder
        while (Files.exists(folder.resolve("ticket-" + (n + 1) + ".bin"))) n++;
        try (ServerSocket server = new ServerSocket(port, 50, InetAddress.getByName("127.0.0.1"))) {
            System.out.println("PrinterStandIn on 127.0.0.1:" + port + ", tickets go to " + folder.toAbsolutePath());
            while (true) {
                // One connection = one ticket; the app closes the socket after writing.
                try (Socket s = server.accept(); InputStream in = s.getInputStream()) {
                    byte[] data = in.readAllBytes();
                    n++;
                    Path file = folder.resolve("ticket-" + n + ".bin");
                    Files.write(file, data);
                    System.out.println("ticket " + n + ": " + data.length + " bytes from " + s.getRemoteSocketAddress());
                    System.out.println(printable(data).stripTrailing());
                } catch (IOException e) {
                    System.out.println("connection error: " + e.getMessage());
                }
            }
        }
    }

    /**
     * Readable text of a ticket: keeps printable ASCII, line breaks and bytes >= 0x80 (the app
     * writes its text as UTF-8), drops control bytes. The command letter right after ESC or GS is
     * dropped too (ESC @ would otherwise show as "@"); numeric arguments are control bytes anyway.
     */
    static String printable(byte[] data) {
        ByteArrayOutputStream kept = new ByteArrayOutputStream();
        for (int i = 0; i < data.length; i++) {
            int c = data[i] & 0xFF;
            if (c == 0x1B || c == 0x1D) i++;              // skip ESC/GS and its command letter
            else if (c == '\n' || (c >= 0x20 && c != 0x7F)) kept.write(c);
        }
        return new String(kept.toByteArray(), StandardCharsets.UTF_8);
    }
}
