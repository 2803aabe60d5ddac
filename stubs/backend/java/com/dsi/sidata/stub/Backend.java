/*
 * Stand-in for the SIDATA REST backend, which can't be had here. It serves, on this machine only,
 * the endpoints of com.dsi.sidata.network.API that the app calls, from the users and wells in
 * stubs/backend/data.json: login/ checks the password, every other call looks its user up by
 * api_key, lists come a page at a time, and progress entries added are kept in memory for as long
 * as it runs, their photos saved to a folder and served back at the URL in "foto".
 *
 * Start: mvn -q test-compile exec:java@backend (settings: -Dsidata.port=8765,
 * -Dsidata.data=stubs/backend/data.json, -Dsidata.uploads=target/uploads).
 */
package com.dsi.sidata.stub;

import com.dsi.sidata.models.Item;
import com.dsi.sidata.models.ProgressSumurBor;
import com.dsi.sidata.models.SumurBor;
import com.dsi.sidata.models.User;
import com.google.gson.Gson;
import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpHandler;
import com.sun.net.httpserver.HttpServer;

import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.io.Reader;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.URLConnection;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Date;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import okhttp3.MediaType;
import okhttp3.MultipartReader;
import okio.Okio;

public class Backend implements HttpHandler {

    static final int PAGE_SIZE = 5;

    /** A user of the data file: the password beside the profile that login answers. */
    static class Account {
        String password;
        User user;
    }

    /** A progress entry as kept: what the app reads, and the place it was recorded at. */
    static class Entry extends ProgressSumurBor {
        String koordinat;
    }

    static class Data {
        List<Account> users = new ArrayList<>();
        List<SumurBor> sumur_bor = new ArrayList<>();
        Map<Integer, List<Entry>> progress = new HashMap<>();
    }

    private final Gson gson = new Gson();
    private final Data data;
    private final File uploads;
    private int lastProgressId = 0;

    Backend(File dataFile, File uploads) throws IOException {
        try (Reader reader = new InputStreamReader(new FileInputStream(dataFile), StandardCharsets.UTF_8)) {
            data = gson.fromJson(reader, Data.class);
        }
        this.uploads = uploads;
        for (List<Entry> entries : data.progress.values()) {
            for (Entry entry : entries) {
                lastProgressId = Math.max(lastProgressId, entry.id);
            }
        }
    }

    /** Starts the stand-in on the loopback address; port 0 takes a free port. */
    public static HttpServer start(int port, File dataFile, File uploads) throws IOException {
        HttpServer server = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), port), 0);
        server.createContext("/", new Backend(dataFile, uploads));
        server.start();
        return server;
    }

    public static void main(String[] args) throws IOException {
        HttpServer server = start(Integer.getInteger("sidata.port", 8765),
                new File(System.getProperty("sidata.data", "stubs/backend/data.json")),
                new File(System.getProperty("sidata.uploads", "target/uploads")));
        System.out.println("SIDATA backend stand-in on http://localhost:" + server.getAddress().getPort() + "/");
    }

    @Override
    public synchronized void handle(HttpExchange exchange) throws IOException {
        String path = exchange.getRequestURI().getPath();
        if (path.startsWith("/uploads/")) {
            servePhoto(exchange, path.substring("/uploads/".length()));
            return;
        }

        Map<String, String> form = new HashMap<>();
        Map<String, byte[]> files = new HashMap<>();
        readBody(exchange, form, files);

        Map<String, Object> answer;
        try {
            answer = answer(path, form, files, exchange.getRequestHeaders().getFirst("Host"));
        } catch (NumberFormatException e) {
            answer = error("Data tidak valid");
        }
        int code = answer == null ? 404 : 200;
        byte[] body = gson.toJson(answer == null ? error("Tidak ditemukan") : answer).getBytes(StandardCharsets.UTF_8);
        exchange.getResponseHeaders().set("Content-Type", "application/json; charset=utf-8");
        exchange.sendResponseHeaders(code, body.length);
        try (OutputStream out = exchange.getResponseBody()) {
            out.write(body);
        }
    }

    private Map<String, Object> answer(String path, Map<String, String> form, Map<String, byte[]> files, String host)
            throws IOException {
        if (path.equals("/login/")) {
            for (Account account : data.users) {
                if (account.user.username.equals(form.get("username")) && account.password.equals(form.get("password"))) {
                    return ok("message", "Login berhasil", "user", account.user);
                }
            }
            return error("Username atau password salah");
        }

        User user = null;
        for (Account account : data.users) {
            if (account.user.api_key.equals(form.get("api_key"))) {
                user = account.user;
            }
        }
        if (user == null) {
            return error("API key tidak valid");
        }

        switch (path) {
            case "/sumur_bor/":
                return page(data.sumur_bor, form);
            case "/sumur_bor/detail/": {
                SumurBor sumurBor = sumurBor(form.get("id"));
                return sumurBor == null ? error("Sumur bor tidak ditemukan") : ok("sumur_bor", sumurBor);
            }
            case "/sumur_bor/progress/": {
                SumurBor sumurBor = sumurBor(form.get("id"));
                return sumurBor == null ? error("Sumur bor tidak ditemukan") : page(newestFirst(sumurBor), form);
            }
            case "/sumur_bor/progress/detail/": {
                SumurBor sumurBor = sumurBor(form.get("sumur_bor_id"));
                int id = Integer.parseInt(form.get("id"));
                if (sumurBor != null) {
                    for (Entry entry : newestFirst(sumurBor)) {
                        if (entry.id == id) {
                            return ok("progress_sumur_bor", entry);
                        }
                    }
                }
                return error("Progress tidak ditemukan");
            }
            case "/sumur_bor/progress/add/":
                return addProgress(user, form, files.get("photo"), host);
            default:
                return null;
        }
    }

    private Map<String, Object> addProgress(User user, Map<String, String> form, byte[] photo, String host)
            throws IOException {
        SumurBor sumurBor = sumurBor(form.get("sumur_bor_id"));
        if (sumurBor == null) {
            return error("Sumur bor tidak ditemukan");
        }
        int persentase = Integer.parseInt(form.get("persentase"));
        if (persentase < 0 || persentase > 100) {
            return error("Persentase harus antara 0 dan 100");
        }
        String keterangan = form.get("keterangan");
        if (keterangan == null || keterangan.trim().isEmpty()) {
            return error("Keterangan harus diisi");
        }

        Entry entry = new Entry();
        entry.id = ++lastProgressId;
        entry.persentase = persentase;
        entry.keterangan = keterangan;
        entry.koordinat = form.get("koordinat");
        entry.status = 0;
        entry.created_at = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss").format(new Date());
        entry.surveyor = new Item();
        entry.surveyor.id = user.id;
        entry.surveyor.nama = user.nama;

        if (photo != null) {
            Matcher extension = Pattern.compile("\\.[A-Za-z0-9]+$").matcher(form.get("photo"));
            String name = "progress_" + entry.id + (extension.find() ? extension.group() : "");
            uploads.mkdirs();
            Files.write(new File(uploads, name).toPath(), photo);
            entry.foto = "http://" + host + "/uploads/" + name;
        }

        List<Entry> entries = data.progress.get(sumurBor.id);
        if (entries == null) {
            entries = new ArrayList<>();
            data.progress.put(sumurBor.id, entries);
        }
        entries.add(entry);
        return ok("message", "Progress berhasil ditambahkan", "progress_sumur_bor", entry);
    }

    private SumurBor sumurBor(String id) {
        int wanted = Integer.parseInt(id);
        for (SumurBor sumurBor : data.sumur_bor) {
            if (sumurBor.id == wanted) {
                return sumurBor;
            }
        }
        return null;
    }

    private List<Entry> newestFirst(SumurBor sumurBor) {
        List<Entry> entries = data.progress.containsKey(sumurBor.id)
                ? new ArrayList<>(data.progress.get(sumurBor.id)) : new ArrayList<Entry>();
        Collections.reverse(entries);
        return entries;
    }

    /** One page of a list ("page" counts from 1) with the number of pages. */
    private Map<String, Object> page(List<?> items, Map<String, String> form) {
        int page = Integer.parseInt(form.get("page"));
        int from = Math.min(Math.max(page - 1, 0) * PAGE_SIZE, items.size());
        Map<String, Object> answer = ok("result", items.subList(from, Math.min(from + PAGE_SIZE, items.size())));
        answer.put("pages", Math.max(1, (items.size() + PAGE_SIZE - 1) / PAGE_SIZE));
        return answer;
    }

    private static Map<String, Object> ok(Object... pairs) {
        Map<String, Object> answer = new LinkedHashMap<>();
        answer.put("status", "ok");
        for (int i = 0; i < pairs.length; i += 2) {
            answer.put((String) pairs[i], pairs[i + 1]);
        }
        return answer;
    }

    private static Map<String, Object> error(String message) {
        Map<String, Object> answer = new LinkedHashMap<>();
        answer.put("status", "error");
        answer.put("message", message);
        return answer;
    }

    private static void readBody(HttpExchange exchange, Map<String, String> form, Map<String, byte[]> files)
            throws IOException {
        String contentType = exchange.getRequestHeaders().getFirst("Content-Type");
        InputStream body = exchange.getRequestBody();
        if (contentType != null && contentType.startsWith("multipart/")) {
            String boundary = MediaType.parse(contentType).parameter("boundary");
            try (MultipartReader reader = new MultipartReader(Okio.buffer(Okio.source(body)), boundary)) {
                MultipartReader.Part part;
                while ((part = reader.nextPart()) != null) {
                    String disposition = part.headers().get("Content-Disposition");
                    String name = parameter(disposition, "name");
                    String filename = parameter(disposition, "filename");
                    if (filename != null) {
                        form.put(name, filename);
                        files.put(name, part.body().readByteArray());
                    } else {
                        form.put(name, part.body().readUtf8());
                    }
                }
            }
            return;
        }

        String text = Okio.buffer(Okio.source(body)).readUtf8();
        for (String pair : text.split("&")) {
            String[] keyValue = pair.split("=", 2);
            if (keyValue.length == 2) {
                form.put(URLDecoder.decode(keyValue[0], "UTF-8"), URLDecoder.decode(keyValue[1], "UTF-8"));
            }
        }
    }

    private static String parameter(String disposition, String key) {
        Matcher matcher = Pattern.compile("(?:^|;)\\s*" + key + "=\"([^\"]*)\"").matcher(disposition);
        return matcher.find() ? matcher.group(1) : null;
    }

    private void servePhoto(HttpExchange exchange, String name) throws IOException {
        File file = new File(uploads, name);
        if (name.contains("/") || name.startsWith(".") || !file.isFile()) {
            exchange.sendResponseHeaders(404, -1);
            exchange.close();
            return;
        }
        byte[] bytes = Files.readAllBytes(file.toPath());
        String type = URLConnection.guessContentTypeFromName(file.getName());
        exchange.getResponseHeaders().set("Content-Type", type == null ? "application/octet-stream" : type);
        exchange.sendResponseHeaders(200, bytes.length);
        try (OutputStream out = exchange.getResponseBody()) {
            out.write(bytes);
        }
    }
}
