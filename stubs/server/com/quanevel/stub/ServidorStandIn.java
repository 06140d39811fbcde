/*
 * atender routes each request by path and runs every handler while holding this object's lock, so
 * the token maps, the id counters and the JSON tree read from datos.json serve one request at a
 * time; any exception becomes a 400 carrying its message. Login hands out a random token tied to
 * the user's id. sincronizar needs that token in the usr_token header, applies uploaded incidents
 * and rainfall to the tree, and answers with copies of it.
 */
package com.quanevel.stub;

import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;
import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.awt.Color;
import java.awt.Graphics2D;
import java.awt.Polygon;
import java.awt.image.BufferedImage;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.IOException;
import java.io.OutputStream;
import java.math.BigInteger;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.security.MessageDigest;
import java.time.LocalDate;
import java.util.HashMap;
import java.util.Map;
import java.util.UUID;
import java.util.concurrent.Executors;

import javax.imageio.ImageIO;

/**
 * Stand-in for the app's sync server and for Sentinel Hub (under /sentinel/), on loopback.
 * Works from its own data folder (datos.json, capas/, imagenes/); changes live in memory only.
 * Run alone: java ... com.quanevel.stub.ServidorStandIn [puerto] (0 = any free port).
 */
public class ServidorStandIn {

    private final HttpServer servidor;
    private final File carpetaDatos;
    private final JsonObject datos;
    private final String clientId;
    private final String clientSecret;
    private final Map<String, Long> tokensUsuario = new HashMap<>();
    private final Map<String, Long> tokensSentinel = new HashMap<>();
    private final Map<String, Long> ultimosIds = new HashMap<>();

    public ServidorStandIn(int puerto, File carpetaDatos, String clientId, String clientSecret) throws IOException {
        this.carpetaDatos = carpetaDatos;
        this.datos = JsonParser.parseString(new String(Files.readAllBytes(new File(carpetaDatos, "datos.json").toPath()), StandardCharsets.UTF_8)).getAsJsonObject();
        this.clientId = clientId;
        this.clientSecret = clientSecret;
        System.setProperty("java.awt.headless", "true");
        servidor = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), puerto), 0);
        servidor.setExecutor(Executors.newCachedThreadPool(r -> {
            Thread t = new Thread(r, "servidor-stand-in");
            t.setDaemon(true);
            return t;
        }));
        servidor.createContext("/", this::atender);
        servidor.start();
    }

    /** Starts it from the settings quanevel.stub.puerto, quanevel.stub.datos, quanevel.stub.sentinel.client_id/_secret. */
    public static ServidorStandIn iniciar() throws IOException {
        return new ServidorStandIn(Integer.getInteger("quanevel.stub.puerto", 0),
                new File(System.getProperty("quanevel.stub.datos", "stubs/server/data")),
                System.getProperty("quanevel.stub.sentinel.client_id", "stand-in-id"),
                System.getProperty("quanevel.stub.sentinel.client_secret", "stand-in-secret"));
    }

    public String getUrl() {
        return "http://" + servidor.getAddress().getAddress().getHostAddress() + ":" + servidor.getAddress().getPort() + "/";
    }

    public String getUrlSentinel() {
        return getUrl() + "sentinel/";
    }

    /** Points the app's settings (service.ConfiguracionServidor) at this server. */
    public void configurarApp() {
        System.setProperty("quanevel.servidor.url", getUrl());
        System.setProperty("quanevel.sentinel.url", getUrlSentinel());
        System.setProperty("quanevel.sentinel.client_id", clientId);
        System.setProperty("quanevel.sentinel.client_secret", clientSecret);
    }

    public void detener() {
        servidor.stop(0);
    }

    public static void main(String[] args) throws Exception {
        if (args.length > 0) {
            System.setProperty("quanevel.stub.puerto", args[0]);
        }
        ServidorStandIn s = iniciar();
        System.out.println("Servidor stand-in en " + s.getUrl() + " (Sentinel en " + s.getUrlSentinel() + ")");
        Thread.currentThread().join();
    }

    private void atender(HttpExchange ex) throws IOException {
        try {
            String ruta = ex.getRequestURI().getPath();
            String cuerpo = new String(ex.getRequestBody().readAllBytes(), StandardCharsets.UTF_8);
            synchronized (this) {
                if (ruta.equals("/usuario/iniciarSesion")) {
                    json(ex, 200, iniciarSesion(formulario(cuerpo)));
                } else if (ruta.equals("/sincronizar/obtenerDatos")) {
                    json(ex, 200, sincronizar(ex.getRequestHeaders().getFirst("usr_token"), cuerpo));
                } else if (ruta.startsWith("/capas/") || ruta.startsWith("/imagenes/")) {
                    archivo(ex, ruta);
                } else if (ruta.equals("/sentinel/oauth/token")) {
                    token(ex, formulario(cuerpo));
                } else if (ruta.startsWith("/sentinel/ogc/wfs/")) {
                    json(ex, 200, capturas(formulario(ex.getRequestURI().getRawQuery())));
                } else if (ruta.equals("/sentinel/api/v1/process")) {
                    imagen(ex, cuerpo);
                } else {
                    responder(ex, 404, "text/plain", "No encontrado".getBytes(StandardCharsets.UTF_8));
                }
            }
        } catch (Exception e) {
            e.printStackTrace();
            responder(ex, 400, "text/plain", String.valueOf(e.getMessage()).getBytes(StandardCharsets.UTF_8));
        }
    }

    // ---- Servidor de la app

    private JsonObject iniciarSesion(Map<String, String> form) throws Exception {
        JsonObject respuesta = new JsonObject();
        for (JsonElement e : datos.getAsJsonArray("usuarios")) {
            JsonObject u = e.getAsJsonObject();
            if (u.get("usr_email").getAsString().equalsIgnoreCase(form.getOrDefault("email", ""))
                    && md5(u.get("usr_password").getAsString()).equalsIgnoreCase(form.getOrDefault("password", ""))) {
                String token = UUID.randomUUID().toString();
                tokensUsuario.put(token, u.get("id").getAsLong());
                JsonObject usuario = new JsonObject();
                usuario.add("id", u.get("id"));
                usuario.add("usr_email", u.get("usr_email"));
                usuario.add("usr_nombre_apellido", u.get("usr_nombre_apellido"));
                usuario.addProperty("usr_token", token);
                respuesta.addProperty("error", false);
                respuesta.add("usuario", usuario);
                return respuesta;
            }
        }
        respuesta.addProperty("error", true);
        respuesta.addProperty("error_code", 11);
        return respuesta;
    }

    private JsonObject sincronizar(String token, String cuerpo) {
        JsonObject respuesta = new JsonObject();
        Long idUsuario = token == null ? null : tokensUsuario.get(token);
        if (idUsuario == null) {
            respuesta.addProperty("error", true);
            return respuesta;
        }
        JsonArray campos = new JsonArray();
        for (JsonElement c : datos.getAsJsonArray("campos")) {
            if (c.getAsJsonObject().get("cam_usr_id").getAsLong() == idUsuario) {
                campos.add(c);
            }
        }
        JsonObject subida = JsonParser.parseString(cuerpo).getAsJsonObject();
        if (subida.has("lista_incidencias")) {
            for (JsonElement e : subida.getAsJsonArray("lista_incidencias")) {
                aplicarIncidencia(campos, e.getAsJsonObject());
            }
        }
        if (subida.has("lista_lluvias")) {
            for (JsonElement e : subida.getAsJsonArray("lista_lluvias")) {
                aplicarLluvia(campos, e.getAsJsonObject());
            }
        }
        respuesta.addProperty("error", false);
        for (String lista : new String[]{"capas_tipo", "ubicaciones", "cultivos", "incidencia_tipo", "evalscript"}) {
            respuesta.add(lista, datos.get(lista).deepCopy());
        }
        respuesta.add("campos", campos.deepCopy());
        return respuesta;
    }

    /** inc_estado 1 adds it with server ids, 2 replaces it, 3 deletes it. */
    private void aplicarIncidencia(JsonArray campos, JsonObject subida) {
        int estado = subida.get("inc_estado").getAsInt();
        long id = subida.get("id").getAsLong();
        if (estado == 2 || estado == 3) {
            for (JsonElement c : campos) {
                for (JsonElement l : c.getAsJsonObject().getAsJsonArray("lotes")) {
                    JsonArray incidencias = l.getAsJsonObject().getAsJsonArray("incidencias");
                    for (int i = 0; i < incidencias.size(); i++) {
                        if (incidencias.get(i).getAsJsonObject().get("id").getAsLong() == id) {
                            incidencias.remove(i);
                            break;
                        }
                    }
                }
            }
        }
        JsonObject lote = buscar(campos, "lotes", subida.get("inc_lot_id").getAsLong());
        if (estado == 3 || (estado != 1 && estado != 2) || lote == null) {
            return;
        }
        if (estado == 1) {
            id = siguienteId("incidencias");
        }
        JsonObject inc = new JsonObject();
        inc.addProperty("id", id);
        for (String campo : new String[]{"inc_lot_id", "inc_cul_id", "inc_descripcion", "inc_fecha_siembra", "inc_fecha_alta", "inc_lat", "inc_lng", "inc_imagen"}) {
            inc.add(campo, subida.get(campo));
        }
        inc.addProperty("inc_estado", 0);
        JsonArray tipos = new JsonArray();
        if (subida.has("incidenciaIncidenciaTipos")) {
            for (JsonElement e : subida.getAsJsonArray("incidenciaIncidenciaTipos")) {
                JsonObject t = e.getAsJsonObject();
                if (t.has("estado") && t.get("estado").getAsInt() == 3) {
                    continue;
                }
                JsonObject tipo = new JsonObject();
                tipo.addProperty("id", estado == 1 || t.get("id").getAsLong() >= 100000 ? siguienteId("incidenciaIncidenciaTipos") : t.get("id").getAsLong());
                tipo.addProperty("inc_id", id);
                tipo.add("tip_id", t.get("tip_id"));
                tipo.addProperty("estado", 0);
                tipo.add("cantidad", t.get("cantidad"));
                tipos.add(tipo);
            }
        }
        inc.add("incidenciaIncidenciaTipos", tipos);
        if (subida.has("notificacion") && subida.get("notificacion").isJsonObject()
                && subida.getAsJsonObject("notificacion").get("not_estado").getAsInt() != 3) {
            JsonObject n = subida.getAsJsonObject("notificacion");
            JsonObject not = new JsonObject();
            not.addProperty("id", estado == 1 || n.get("id").getAsLong() >= 100000 ? siguienteId("notificacion") : n.get("id").getAsLong());
            not.addProperty("not_inc_id", id);
            not.add("not_lot_id", lote.get("id"));
            not.add("not_cam_id", lote.get("lot_cam_id"));
            not.add("not_comentario", n.get("not_comentario"));
            not.add("not_fecha_ejecucion", n.get("not_fecha_ejecucion"));
            not.add("not_fecha_alta", n.get("not_fecha_alta"));
            not.addProperty("not_estado", 0);
            not.addProperty("not_de_sentinel", 0);
            inc.add("notificacion", not);
        }
        lote.getAsJsonArray("incidencias").add(inc);
    }

    /** llu_estado 1 adds it, 2 changes it, 3 deletes it. */
    private void aplicarLluvia(JsonArray campos, JsonObject subida) {
        int estado = subida.get("llu_estado").getAsInt();
        JsonObject campo = null;
        for (JsonElement c : campos) {
            if (c.getAsJsonObject().get("id").getAsLong() == subida.get("llu_cam_id").getAsLong()) {
                campo = c.getAsJsonObject();
            }
        }
        if (campo == null) {
            return;
        }
        JsonArray lluvias = campo.getAsJsonArray("lluvias");
        for (int i = 0; i < lluvias.size() && estado != 1; i++) {
            if (lluvias.get(i).getAsJsonObject().get("id").getAsLong() == subida.get("id").getAsLong()) {
                lluvias.remove(i);
                break;
            }
        }
        if (estado == 1 || estado == 2) {
            JsonObject lluvia = new JsonObject();
            lluvia.addProperty("id", estado == 1 ? siguienteId("lluvias") : subida.get("id").getAsLong());
            lluvia.add("llu_cam_id", campo.get("id"));
            lluvia.add("llu_registro_mm", subida.get("llu_registro_mm"));
            lluvia.addProperty("llu_estado", 0);
            lluvia.add("llu_fecha_alta", subida.get("llu_fecha_alta"));
            lluvias.add(lluvia);
        }
    }

    private JsonObject buscar(JsonArray campos, String lista, long id) {
        for (JsonElement c : campos) {
            for (JsonElement e : c.getAsJsonObject().getAsJsonArray(lista)) {
                if (e.getAsJsonObject().get("id").getAsLong() == id) {
                    return e.getAsJsonObject();
                }
            }
        }
        return null;
    }

    /** One above the highest id held under that key anywhere in the data (or handed out before). */
    private long siguienteId(String clave) {
        long id = Math.max(ultimosIds.getOrDefault(clave, 0L), maximoId(datos, clave, false)) + 1;
        ultimosIds.put(clave, id);
        return id;
    }

    private long maximoId(JsonElement e, String clave, boolean contar) {
        long max = 0;
        if (e.isJsonArray()) {
            for (JsonElement h : e.getAsJsonArray()) {
                max = Math.max(max, maximoId(h, clave, contar));
            }
        } else if (e.isJsonObject()) {
            JsonObject o = e.getAsJsonObject();
            if (contar && o.has("id")) {
                max = o.get("id").getAsLong();
            }
            for (Map.Entry<String, JsonElement> h : o.entrySet()) {
                max = Math.max(max, maximoId(h.getValue(), clave, h.getKey().equals(clave)));
            }
        }
        return max;
    }

    private void archivo(HttpExchange ex, String ruta) throws IOException {
        File f = new File(carpetaDatos, ruta).getCanonicalFile();
        if (!f.getPath().startsWith(carpetaDatos.getCanonicalPath() + File.separator) || !f.isFile()) {
            responder(ex, 404, "text/plain", "No encontrado".getBytes(StandardCharsets.UTF_8));
            return;
        }
        responder(ex, 200, ruta.endsWith(".kml") ? "application/vnd.google-earth.kml+xml" : "image/jpeg", Files.readAllBytes(f.toPath()));
    }

    // ---- Sentinel

    private void token(HttpExchange ex, Map<String, String> form) throws IOException {
        JsonObject respuesta = new JsonObject();
        if (!"client_credentials".equals(form.get("grant_type")) || clientId.isEmpty()
                || !clientId.equals(form.get("client_id")) || !clientSecret.equals(form.get("client_secret"))) {
            respuesta.addProperty("error", "invalid_client");
            json(ex, 401, respuesta);
            return;
        }
        String token = UUID.randomUUID().toString();
        int duracion = 3600;
        tokensSentinel.put(token, System.currentTimeMillis() + duracion * 1000L);
        respuesta.addProperty("access_token", token);
        respuesta.addProperty("token_type", "Bearer");
        respuesta.addProperty("expires_in", duracion);
        json(ex, 200, respuesta);
    }

    /** One capture every 5 days in TIME (desde/hasta[/P1D]) up to today over BBOX, cloud cover from date and box. */
    private JsonObject capturas(Map<String, String> query) {
        // Sentinel Hub's WFS lists real Sentinel-2 acquisitions from its catalogue for the
        // instance named in the path. Here the instance and every parameter but TIME and BBOX are
        // ignored, and a day is listed when its epoch day is a multiple of 5. Each feature's
        // polygon is just the requested box. The seed is the sum of the four box numbers divided
        // by 1000 and rounded, so a sum of 1500 gives seed 2. Epoch day 5 then gets cloud cover
        // ((5*37 + 2*11) % 1000) / 10 = 20.7.
        String[] tiempo = query.get("TIME").split("/");
        String[] caja = query.get("BBOX").split(",");
        double x1 = Double.parseDouble(caja[0]), y1 = Double.parseDouble(caja[1]);
        double x2 = Double.parseDouble(caja[2]), y2 = Double.parseDouble(caja[3]);
        long semilla = Math.abs(Math.round((x1 + y1 + x2 + y2) / 1000));
        JsonArray features = new JsonArray();
        for (LocalDate d = LocalDate.parse(tiempo[0]); !d.isAfter(LocalDate.parse(tiempo[1])); d = d.plusDays(1)) {
            if (d.toEpochDay() % 5 != 0 || d.isAfter(LocalDate.now())) {
                continue;
            }
            JsonObject propiedades = new JsonObject();
            propiedades.addProperty("id", "S2_" + d + "_" + semilla);
            propiedades.addProperty("date", d.toString());
            propiedades.addProperty("time", String.format("13:%02d:%02d", d.getDayOfMonth() % 60, semilla % 60));
            propiedades.addProperty("cloudCoverPercentage", ((d.toEpochDay() * 37 + semilla * 11) % 1000) / 10.0);
            JsonArray anillo = new JsonArray();
            for (double[] p : new double[][]{{x1, y1}, {x2, y1}, {x2, y2}, {x1, y2}, {x1, y1}}) {
                JsonArray punto = new JsonArray();
                punto.add(p[0]);
                punto.add(p[1]);
                anillo.add(punto);
            }
            JsonArray coordenadas = new JsonArray();
            coordenadas.add(anillo);
            JsonObject geometria = new JsonObject();
            geometria.addProperty("type", "Polygon");
            geometria.add("coordinates", coordenadas);
            JsonObject feature = new JsonObject();
            feature.addProperty("type", "Feature");
            feature.add("geometry", geometria);
            feature.add("properties", propiedades);
            features.add(feature);
        }
        JsonObject respuesta = new JsonObject();
        respuesta.addProperty("type", "FeatureCollection");
        respuesta.add("features", features);
        return respuesta;
    }

    /** A PNG of the request's polygon: filled inside (colour from date and data type), clear outside. */
    private void imagen(HttpExchange ex, String cuerpo) throws IOException {
        // Sentinel Hub's Process API runs the evalscript over satellite bands and honours the
        // requested output size and format. This one only checks that the evalscript is non-empty,
        // reading just the bounds ring, the first data entry's type and the start date of its
        // timeRange. It then answers with a 256-pixel-wide PNG of the polygon in one flat colour.
        String autorizacion = ex.getRequestHeaders().getFirst("Authorization");
        Long vence = autorizacion == null || !autorizacion.startsWith("Bearer ") ? null : tokensSentinel.get(autorizacion.substring(7));
        if (vence == null || vence < System.currentTimeMillis()) {
            responder(ex, 401, "application/json", "{\"error\":\"unauthorized\"}".getBytes(StandardCharsets.UTF_8));
            return;
        }
        JsonObject pedido = JsonParser.parseString(cuerpo).getAsJsonObject();
        JsonObject input = pedido.getAsJsonObject("input");
        JsonArray anillo = input.getAsJsonObject("bounds").getAsJsonObject("geometry").getAsJsonArray("coordinates").get(0).getAsJsonArray();
        JsonObject data = input.getAsJsonArray("data").get(0).getAsJsonObject();
        LocalDate fecha = LocalDate.parse(data.getAsJsonObject("dataFilter").getAsJsonObject("timeRange").get("from").getAsString().substring(0, 10));
        if (pedido.get("evalscript").getAsString().isEmpty() || anillo.size() < 3) {
            throw new IllegalArgumentException("Pedido sin evalscript o sin poligono");
        }
        double minX = Double.MAX_VALUE, minY = Double.MAX_VALUE, maxX = -Double.MAX_VALUE, maxY = -Double.MAX_VALUE;
        for (JsonElement p : anillo) {
            double x = p.getAsJsonArray().get(0).getAsDouble(), y = p.getAsJsonArray().get(1).getAsDouble();
            minX = Math.min(minX, x); maxX = Math.max(maxX, x); minY = Math.min(minY, y); maxY = Math.max(maxY, y);
        }
        int ancho = 256;
        double escala = Math.cos(Math.toRadians((minY + maxY) / 2));
        // The height replaces the request's output size. It is 256 times the latitude span over
        // the longitude span scaled by the cosine of the middle latitude, clamped to 16..512. For
        // example, a box 0.01 degrees each way is 256 high at the equator and 512 at latitude 60,
        // where the cosine is 0.5.
        int alto = (int) Math.max(16, Math.min(512, Math.round(ancho * (maxY - minY) / Math.max(1e-9, (maxX - minX) * escala))));
        Polygon poligono = new Polygon();
        for (JsonElement p : anillo) {
            double x = p.getAsJsonArray().get(0).getAsDouble(), y = p.getAsJsonArray().get(1).getAsDouble();
            poligono.addPoint((int) Math.round((x - minX) / Math.max(1e-9, maxX - minX) * (ancho - 1)),
                    (int) Math.round((maxY - y) / Math.max(1e-9, maxY - minY) * (alto - 1)));
        }
        int tono = (int) (fecha.getDayOfYear() * 97 % 120);
        Color color = "S2L2A".equals(data.get("type").getAsString()) ? new Color(110 + tono / 2, 140, 60) : new Color(30, 100 + tono, 40);
        BufferedImage img = new BufferedImage(ancho, alto, BufferedImage.TYPE_INT_ARGB);
        Graphics2D g = img.createGraphics();
        g.setColor(color);
        g.fillPolygon(poligono);
        g.dispose();
        ByteArrayOutputStream png = new ByteArrayOutputStream();
        ImageIO.write(img, "png", png);
        responder(ex, 200, "image/png", png.toByteArray());
    }

    // ---- Utilidades

    private static Map<String, String> formulario(String texto) {
        Map<String, String> mapa = new HashMap<>();
        if (texto == null || texto.isEmpty()) {
            return mapa;
        }
        for (String par : texto.split("&")) {
            int i = par.indexOf('=');
            if (i > 0) {
                mapa.put(URLDecoder.decode(par.substring(0, i), StandardCharsets.UTF_8), URLDecoder.decode(par.substring(i + 1), StandardCharsets.UTF_8));
            }
        }
        return mapa;
    }

    static String md5(String texto) throws Exception {
        byte[] hash = MessageDigest.getInstance("MD5").digest(texto.getBytes(StandardCharsets.UTF_8));
        return String.format("%032x", new BigInteger(1, hash));
    }

    private static void json(HttpExchange ex, int codigo, JsonObject cuerpo) throws IOException {
        responder(ex, codigo, "application/json; charset=UTF-8", cuerpo.toString().getBytes(StandardCharsets.UTF_8));
    }

    private static void responder(HttpExchange ex, int codigo, String tipo, byte[] cuerpo) throws IOException {
        ex.getResponseHeaders().set("Content-Type", tipo);
        ex.sendResponseHeaders(codigo, cuerpo.length);
        try (OutputStream os = ex.getResponseBody()) {
            os.write(cuerpo);
        }
    }
}
