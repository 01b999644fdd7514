package app.standin;

import com.google.gson.Gson;
import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.File;
import java.io.IOException;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.HashMap;
import java.util.Map;

/**
 * Stand-in for the firmware update server (fm.example:8081), which cannot be had: listens on
 * 127.0.0.1 on a free port and answers each module name UpgradeHelper asks for with
 * {"versonName", "urlPath"} for the newest matching .bin in its folder (404 when there is none),
 * and serves those files under /files/; 500 to everything while the folder is missing. Run alone: java app.standin.UpdateServer FOLDER
 * (prints the base URL to pass as -Dfmnet.baseUrl).
 */
public final class UpdateServer {
    // module name asked for -> file name prefix and the "_"-separated field holding the version,
    // as UpgradeFirmwareTask names local files
    private static final Map<String, Object[]> MODULES = new HashMap<>();
    static {
        MODULES.put("dat_control_updata_v7_ag", new Object[]{"V7_AG", 5});
        MODULES.put("dat_imu_updata_v7_ag", new Object[]{"IMU", 4});
        MODULES.put("muniu", new Object[]{"RADAR", 3});
        MODULES.put("mbit_b", new Object[]{"BRADAR", 3});
        MODULES.put("mbit_f", new Object[]{"FRADAR", 3});
        MODULES.put("vk-bs.txt", new Object[]{"RTKBS", 2});
    }

    private final File dir;
    private final HttpServer server;

    public UpdateServer(File dir) throws IOException {
        this.dir = dir;
        server = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), 0), 0);
        server.createContext("/", this::handle);
        server.start();
    }

    public String getBaseUrl() {
        return "http://127.0.0.1:" + server.getAddress().getPort() + "/";
    }

    public void stop() {
        server.stop(0);
    }

    private String newest(String module) {
        Object[] m = MODULES.get(module);
        String[] names = m == null ? null : dir.list();
        String best = null;
        int bestVer = 0;
        for (String name : names == null ? new String[0] : names) {
            if (!name.regionMatches(true, 0, (String) m[0], 0, ((String) m[0]).length())
                    || !name.toLowerCase().endsWith(".bin"))
                continue;
            try {
                int ver = Integer.parseInt(name.split("_")[(Integer) m[1]]);
                if (ver > bestVer) {
                    bestVer = ver;
                    best = name;
                }
            } catch (RuntimeException ignored) {
            }
        }
        return best;
    }

    private void handle(HttpExchange ex) throws IOException {
        String path = ex.getRequestURI().getPath();
        byte[] body = null;
        if (!dir.isDirectory()) {
            ex.sendResponseHeaders(500, -1);
            ex.close();
            return;
        }
        if (path.startsWith("/files/")) {
            File f = new File(dir, path.substring(7));
            if (f.getParentFile().equals(dir) && f.isFile())
                body = Files.readAllBytes(f.toPath());
        } else {
            String name = newest(path.substring(1));
            if (name != null) {
                Map<String, String> answer = new HashMap<>();
                answer.put("versonName", name);
                answer.put("urlPath", getBaseUrl() + "files/");
                body = new Gson().toJson(answer).getBytes(StandardCharsets.UTF_8);
                ex.getResponseHeaders().set("Content-Type", "application/json");
            }
        }
        if (body == null) {
            ex.sendResponseHeaders(404, -1);
        } else {
            ex.sendResponseHeaders(200, body.length);
            try (OutputStream os = ex.getResponseBody()) {
                os.write(body);
            }
        }
        ex.close();
    }

    public static void main(String[] args) throws IOException {
        System.out.println(new UpdateServer(new File(args[0])).getBaseUrl());
    }
}
