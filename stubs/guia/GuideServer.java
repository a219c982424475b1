/*
 * Stand-in for the guide server that the app reads, which can't be had here. It serves this machine
 * only (loopback), on the port of the app's setting urlInicial in src/main/res/values/strings.xml:
 *   /config.xml                  the config: base addresses, histogram addresses, one element a channel
 *   /guia?c=CODE&f=dd/MM/yyyy    a "big" channel's page for that date: an <article> holding a day
 *                                header, then time / title / description text nodes
 *   /parrilla/CODE.html          a "small" channel's grid (ISO-8859-1): "Parrilla hoy en" past the
 *                                first 100 characters, then time / title text nodes
 *   /iconos/CODE.png             a channel's icon: a square in the channel's colour
 *   /histograma/popular, /histograma/completo   the two histogram pages
 * Pages are rendered from the schedule data in stubs/guia/guia.txt.
 * Start it by hand from the project folder: java stubs/guia/GuideServer.java
 */
package guia;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.awt.Color;
import java.awt.Graphics2D;
import java.awt.image.BufferedImage;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.nio.charset.Charset;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.time.LocalDate;
import java.time.format.DateTimeFormatter;
import java.util.ArrayList;
import java.util.List;
import java.util.Locale;
import java.util.regex.Matcher;
import java.util.regex.Pattern;
import javax.imageio.ImageIO;

public class GuideServer {

    /** One channel of the schedule data; each programme is {time, title, description}. */
    static class Canal {
        String nombre, tipo, codigo, color1, color2, colorTexto;
        final List<String[]> programas = new ArrayList<>();
    }

    private static final Locale ES = new Locale("es", "ES");
    private final HttpServer server;
    private final List<Canal> canales = new ArrayList<>();
    private final String base;

    private GuideServer(Path folder) throws IOException {
        String strings = Files.readString(folder.resolve("src/main/res/values/strings.xml"));
        Matcher m = Pattern.compile("name=\"urlInicial\">http://localhost:(\\d+)/").matcher(strings);
        if (!m.find()) throw new IOException("urlInicial does not name a localhost port");
        int port = Integer.parseInt(m.group(1));
        base = "http://localhost:" + port + "/";
        for (String line : Files.readAllLines(folder.resolve("stubs/guia/guia.txt"))) {
            if (line.startsWith("#") || line.isBlank()) continue;
            String[] f = line.split("\\|", -1);
            if (line.startsWith("= ")) {
                Canal c = new Canal();
                c.nombre = f[0].substring(2);
                c.tipo = f[1];
                c.codigo = f[2];
                c.color1 = f[3];
                c.color2 = f[4];
                c.colorTexto = f[5];
                canales.add(c);
            } else {
                canales.get(canales.size() - 1).programas.add(f);
            }
        }
        server = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), port), 0);
        server.createContext("/", this::handle);
    }

    /** Starts the stand-in with the data of the project folder that is the working directory. */
    public static GuideServer start() throws IOException {
        GuideServer g = new GuideServer(Path.of(""));
        g.server.start();
        return g;
    }

    public void stop() {
        server.stop(0);
    }

    public static void main(String[] args) throws IOException {
        start();
        System.out.println("Guide server stand-in listening; Ctrl+C stops it.");
    }

    private void handle(HttpExchange ex) throws IOException {
        String path = ex.getRequestURI().getPath();
        String query = ex.getRequestURI().getRawQuery();
        try {
            if (path.equals("/config.xml")) {
                send(ex, "text/xml", config().getBytes(StandardCharsets.UTF_8));
            } else if (path.equals("/guia")) {
                send(ex, "text/html; charset=utf-8", bigPage(param(query, "c"), param(query, "f")).getBytes(StandardCharsets.UTF_8));
            } else if (path.startsWith("/parrilla/") && path.endsWith(".html")) {
                String codigo = path.substring("/parrilla/".length(), path.length() - ".html".length());
                send(ex, "text/html; charset=iso-8859-1", smallPage(canal(codigo)).getBytes(Charset.forName("ISO-8859-1")));
            } else if (path.startsWith("/iconos/") && path.endsWith(".png")) {
                send(ex, "image/png", icon(canal(path.substring("/iconos/".length(), path.length() - ".png".length()))));
            } else if (path.equals("/histograma/popular") || path.equals("/histograma/completo")) {
                send(ex, "text/html; charset=iso-8859-1", histogram(path.endsWith("completo")).getBytes(Charset.forName("ISO-8859-1")));
            } else {
                throw new IllegalArgumentException(path);
            }
        } catch (RuntimeException e) {
            ex.sendResponseHeaders(404, -1);
        }
        ex.close();
    }

    private static void send(HttpExchange ex, String type, byte[] body) throws IOException {
        ex.getResponseHeaders().set("Content-Type", type);
        ex.sendResponseHeaders(200, body.length);
        try (OutputStream out = ex.getResponseBody()) {
            out.write(body);
        }
    }

    private static String param(String query, String name) {
        for (String p : query.split("&")) {
            if (p.startsWith(name + "=")) return p.substring(name.length() + 1);
        }
        throw new IllegalArgumentException(name);
    }

    private Canal canal(String codigo) {
        for (Canal c : canales) {
            if (c.codigo.equals(codigo)) return c;
        }
        throw new IllegalArgumentException(codigo);
    }

    private String config() {
        StringBuilder s = new StringBuilder("<?xml version=\"1.0\" encoding=\"UTF-8\"?>\n<config>\n");
        s.append("<direcciones DirBaseBig=\"").append(base).append("guia?c=\" DirBaseSmall=\"").append(base).append("parrilla/\"/>\n");
        s.append("<histogramas DirHistogramaPopular=\"").append(base).append("histograma/popular\" DirBaseHistogramaPopular=\"")
                .append(base).append("histograma/\" DirHistogramaCompleto=\"").append(base)
                .append("histograma/completo\" DirBaseHistogramaCompleto=\"").append(base).append("histograma/\"/>\n");
        for (Canal c : canales) {
            s.append("<canal nombre=\"").append(c.nombre).append("\" type=\"").append(c.tipo)
                    .append("\" dirCad=\"").append(c.codigo).append("\" dirIcon=\"").append(c.codigo)
                    .append(".png\" color1=\"").append(c.color1).append("\" color2=\"").append(c.color2)
                    .append("\" colorTexto=\"").append(c.colorTexto).append("\"/>\n");
        }
        return s.append("</config>\n").toString();
    }

    /** One date of a "big" channel; the day header is three text nodes, like a programme. */
    private String bigPage(String codigo, String fecha) {
        Canal c = canal(codigo);
        if (!c.tipo.equals("big")) throw new IllegalArgumentException(codigo);
        LocalDate dia = LocalDate.parse(fecha, DateTimeFormatter.ofPattern("dd/MM/yyyy"));
        String diaSemana = dia.format(DateTimeFormatter.ofPattern("EEEE", ES));
        diaSemana = Character.toUpperCase(diaSemana.charAt(0)) + diaSemana.substring(1);
        StringBuilder s = new StringBuilder("<html>\n<head><meta charset=\"utf-8\"><title>").append(c.nombre).append("</title></head>\n<body>\n<article>\n");
        s.append("<header><h2>").append(diaSemana).append("</h2><h3>Programación de ").append(c.nombre)
                .append("</h3><p>").append(diaSemana).append(dia.format(DateTimeFormatter.ofPattern(" d 'de' MMMM", ES)))
                .append("</p></header>\n");
        for (String[] p : c.programas) {
            s.append("<div class=\"programa\"><span>").append(p[0]).append("</span><h4>").append(p[1]).append("</h4>");
            if (!p[2].isEmpty()) s.append("<p>").append(p[2]).append("</p>");
            s.append("</div>\n");
        }
        return s.append("</article>\n</body>\n</html>\n").toString();
    }

    /** Today's grid of a "small" channel: times and titles only, in markup indented with tabs. */
    private String smallPage(Canal c) {
        if (!c.tipo.equals("small")) throw new IllegalArgumentException(c.codigo);
        StringBuilder s = new StringBuilder("<html>\n\t<head>\n\t\t<meta charset=\"iso-8859-1\">\n")
                .append("\t\t<meta name=\"viewport\" content=\"width=device-width\">\n\t\t<title>Guía de televisión de ")
                .append(c.nombre).append(": la parrilla completa de hoy</title>\n\t\t<link rel=\"stylesheet\" href=\"/estilo.css\">\n")
                .append("\t</head>\n\t<body>\n\t\t<div id=\"pagina\">\n\t\t\t<nav>\n\t\t\t\t<ul>\n");
        for (Canal otro : canales) {
            s.append("\t\t\t\t\t<li>").append(otro.nombre).append("</li>\n");
        }
        s.append("\t\t\t\t</ul>\n\t\t\t</nav>\n\t\t\t<div id=\"parrilla\">\n\t\t\t\t<h1>Parrilla hoy en ").append(c.nombre).append("</h1>\n\t\t\t\t<ul>\n");
        for (String[] p : c.programas) {
            s.append("\t\t\t\t\t<li><b>").append(p[0]).append("</b>&nbsp;<span>").append(p[1]).append("</span></li>\n");
        }
        return s.append("\t\t\t\t</ul>\n\t\t\t\t<a href=\"#\">Web oficial</a>\n\t\t\t</div>\n\t\t</div>\n\t</body>\n</html>\n").toString();
    }

    private static byte[] icon(Canal c) throws IOException {
        BufferedImage img = new BufferedImage(48, 48, BufferedImage.TYPE_INT_RGB);
        Graphics2D g = img.createGraphics();
        g.setColor(Color.decode(c.colorTexto));
        g.fillRect(0, 0, 48, 48);
        g.dispose();
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        ImageIO.write(img, "png", out);
        return out.toByteArray();
    }

    /** A bar a channel, as long as its day's programme count. */
    private String histogram(boolean completo) {
        StringBuilder s = new StringBuilder("<html>\n<head><title>Histograma</title></head>\n");
        if (completo) {
            s.append("<body class=\"page page-id-614 page-template page-template-code_epg-php qves-not-logged\">\n<div class=\"gr_parrilla\">\n");
        } else {
            s.append("<body>\n<div id=\"histograma\" style=\"height: 800px; width: 900px;\">\n");
        }
        for (Canal c : canales) {
            if (!completo && !c.tipo.equals("big")) continue;
            s.append("<div style=\"background: ").append(c.colorTexto).append("; width: ").append(c.programas.size() * 40)
                    .append("px;\">").append(c.nombre).append(" (").append(c.programas.size()).append(")</div>\n");
        }
        return s.append("</div>\n</body>\n</html>\n").toString();
    }
}
