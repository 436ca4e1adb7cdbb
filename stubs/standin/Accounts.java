/*
 * Stand-in data: reads accounts.txt, shared by the provisioning and SIP platform stand-ins.
 */
package standin;

import java.io.File;
import java.io.IOException;
import java.nio.file.Files;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Map;
import java.util.Set;

public class Accounts {
    public static final File FILE = new File("stubs/standin/accounts.txt");

    public String server;
    public int port;
    public String domain;
    /** WS_USER WS_PASS SIP_USERNAME SIP_PASSWORD SIP_AUTHNAME liberado, by WS_USER */
    public final Map<String, String[]> byWsUser = new HashMap<>();
    /** the same, by SIP_USERNAME */
    public final Map<String, String[]> bySipUser = new HashMap<>();
    /** far-end numbers that ring, then answer */
    public final Set<String> answering = new HashSet<>();

    public Accounts(File file) throws IOException {
        for (String line : Files.readAllLines(file.toPath())) {
            String[] words = line.trim().split("\\s+");
            switch (words[0]) {
                case "platform":
                    server = words[1];
                    port = Integer.parseInt(words[2]);
                    domain = words[3];
                    break;
                case "account":
                    String[] account = new String[words.length - 1];
                    System.arraycopy(words, 1, account, 0, account.length);
                    byWsUser.put(account[0], account);
                    bySipUser.put(account[2], account);
                    break;
                case "answers":
                    answering.add(words[1]);
                    break;
                default:
                    break;
            }
        }
    }
}
