/*
 * Stand-in for the app server's catalogue (test source only): the products and platforms of
 * stubs/server/products.json, the images they name (drawn here: logos, banners, the product
 * label with its four locating marks, the compare image and the mark templates) and the pages
 * their addresses point to.
 */
package appserver;

import java.awt.Color;
import java.awt.Graphics2D;
import java.awt.image.BufferedImage;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.Map;
import java.util.Random;

import javax.imageio.ImageIO;

import org.json.JSONArray;
import org.json.JSONObject;

import appserver.AppServer.Fail;

class Catalogue {
    // Grey levels of the printed label.
    static final int DARK = 40;
    static final int LIGHT = 215;
    static final int PRINT = 120;

    final Map<String, JSONObject> products = new LinkedHashMap<String, JSONObject>();
    final JSONObject platforms;

    Catalogue(File file) throws Exception {
        JSONObject root = new JSONObject(new String(Files.readAllBytes(file.toPath()), StandardCharsets.UTF_8));
        platforms = root.getJSONObject("platforms");
        JSONArray list = root.getJSONArray("products");
        for (int i = 0; i < list.length(); i++) {
            products.put(list.getJSONObject(i).getString("pcode"), list.getJSONObject(i));
        }
    }

    JSONObject product(String pcode) throws Fail {
        JSONObject p = products.get(pcode);
        if (p == null) {
            throw new Fail(1, "未找到该产品：" + pcode);
        }
        return p;
    }

    JSONObject platform(String tag) throws Exception {
        JSONObject p = platforms.optJSONObject(tag);
        if (p == null) {
            throw new Fail(1, "未知平台：" + tag);
        }
        JSONArray banners = new JSONArray();
        for (int i = 0; i < p.getJSONArray("banners").length(); i++) {
            banners.put(AppServer.HOST + "/images/" + p.getJSONArray("banners").getString(i));
        }
        JSONObject data = new JSONObject().put("downloadURL", AppServer.HOST + "/web/download.html")
                .put("introduceURL", AppServer.HOST + "/web/introduce.html")
                .put("versionMin", p.getInt("versionMin")).put("versionMax", p.getInt("versionMax"))
                .put("banners", banners);
        // Welcome parses data as JSON text held in a string.
        return AppServer.reply(0, "", data.toString());
    }

    /** The product as the lists and get_product show it, with image addresses on this host. */
    private static JSONObject summary(JSONObject p) throws Exception {
        JSONObject s = new JSONObject();
        for (String key : new String[]{"pcode", "pname", "pfactory", "pnameEn", "pfactoryEn", "pdate", "pprice", "purl", "codeNum"}) {
            s.put(key, p.getString(key));
        }
        String pcode = p.getString("pcode");
        return s.put("plogo", AppServer.HOST + "/images/" + p.getString("plogo"))
                .put("manualURL", AppServer.HOST + "/images/" + pcode + "_manual.jpg")
                .put("advertURL", AppServer.HOST + "/web/" + pcode + ".html");
    }

    JSONObject vip(Accounts.User u) throws Exception {
        JSONObject data = new JSONObject().put("platform", new JSONArray()).put("group", new JSONArray())
                .put("test", new JSONArray()).put("favorite", new JSONArray());
        for (JSONObject p : products.values()) {
            data.getJSONArray(p.getString("list")).put(summary(p));
        }
        for (String pcode : u.favorites) {
            data.getJSONArray("favorite").put(summary(products.get(pcode)));
        }
        return AppServer.reply(0, "", data);
    }

    JSONObject productInfo(String pcode) throws Exception {
        JSONObject p = product(pcode);
        JSONObject image = new JSONObject(p.getJSONObject("image").toString());
        int[] size = {image.getInt("imageWidth"), image.getInt("imageHeight")};
        image.put("imageName", AppServer.HOST + "/images/" + pcode + "_compare.jpg");
        int half = markTemplateSize(size[0], size[1]) / 2;
        for (int k = 1; k <= 4; k++) {
            image.put("fpv2_Image" + k + "_URL", AppServer.HOST + "/images/" + pcode + "_point" + k + ".jpg");
            image.put("fpv2_Image" + k + "_PointX", half).put("fpv2_Image" + k + "_PointY", half);
        }
        return AppServer.reply(0, "", new JSONObject().put("product", summary(p)).put("image", image));
    }

    // ------------------------------------------------------------------ images and pages

    /** The image called name, as JPEG bytes; null when there is none. */
    byte[] image(String name, Accounts accounts) throws Exception {
        if (accounts.avatars.containsKey(name)) {
            return accounts.avatars.get(name);
        }
        int cut = name.indexOf('_');
        JSONObject p = cut > 0 ? products.get(name.substring(0, cut)) : null;
        if (p != null) {
            String pcode = p.getString("pcode");
            int w = p.getJSONObject("image").getInt("imageWidth");
            int h = p.getJSONObject("image").getInt("imageHeight");
            int s = markTemplateSize(w, h);
            if (name.equals(pcode + "_compare.jpg")) {
                return jpeg(label(pcode, w, h, 0));
            }
            if (name.equals(pcode + "_manual.jpg")) {
                return jpeg(label(pcode, w, h, s));
            }
            for (int k = 1; k <= 4; k++) {
                if (name.equals(pcode + "_point" + k + ".jpg")) {
                    // Corners in the order a (top left), b (bottom left), c (bottom right), d (top right).
                    int x = k >= 3 ? w : 0;
                    int y = k == 2 || k == 3 ? h : 0;
                    return jpeg(label(pcode, w, h, s).getSubimage(x + s / 2, y + s / 2, s, s));
                }
            }
        }
        for (JSONObject q : products.values()) {
            if (q.getString("plogo").equals(name)) {
                return jpeg(placeholder(96, 96, q.getString("pcode").hashCode(), 1));
            }
        }
        for (Iterator<String> it = platforms.keys(); it.hasNext(); ) {
            JSONArray banners = platforms.getJSONObject(it.next()).getJSONArray("banners");
            for (int i = 0; i < banners.length(); i++) {
                if (banners.getString(i).equals(name)) {
                    return jpeg(placeholder(640, 200, name.hashCode(), 6));
                }
            }
        }
        return null;
    }

    /** The product pages (purl, advertURL) and the platform's download and introduction pages. */
    byte[] page(String name) throws Exception {
        String title;
        String text;
        JSONObject p = name.endsWith(".html") ? products.get(name.substring(0, name.length() - 5)) : null;
        if (p != null) {
            title = p.getString("pname");
            text = p.getString("pfactory") + " / " + p.getString("pnameEn") + ", " + p.getString("pfactoryEn");
        } else if (name.equals("download.html") || name.equals("introduce.html")) {
            title = name.startsWith("download") ? "下载最新版本" : "平台介绍";
            text = "";
            for (Iterator<String> it = platforms.keys(); it.hasNext(); ) {
                String tag = it.next();
                text += tag + " " + platforms.getJSONObject(tag).getInt("versionMax") + " ";
            }
        } else {
            return null;
        }
        return ("<html><head><meta charset=\"utf-8\"><title>" + title + "</title></head><body><h1>" + title
                + "</h1><p>" + text + "</p></body></html>").getBytes(StandardCharsets.UTF_8);
    }

    /** Side of a locating mark's template image: twice the mark's half-size. */
    static int markTemplateSize(int w, int h) {
        return 2 * (Math.min(w, h) / 8);
    }

    /**
     * The product's printed label: the w x h watermark area, whose four corners are the centres
     * of the locating marks, inside a quiet margin of m pixels. m = 0 gives the compare image
     * (the area as the app corrects it). The area holds a pattern of 16-pixel cells seeded by the
     * product code; each mark is a 2x2 checker of half-size min(w,h)/8 whose quadrant facing the
     * area is dark, with its opposite one (ImageFix's point templates: 0110 at corners a and c,
     * 1001 at b and d). This is the one place to tune the pattern.
     */
    static BufferedImage label(String pcode, int w, int h, int m) {
        BufferedImage img = new BufferedImage(w + 2 * m, h + 2 * m, BufferedImage.TYPE_INT_RGB);
        Graphics2D g = img.createGraphics();
        g.setColor(gray(LIGHT));
        g.fillRect(0, 0, img.getWidth(), img.getHeight());
        Random random = new Random(pcode.hashCode());
        g.setColor(gray(PRINT));
        for (int y = 0; y < h; y += 16) {
            for (int x = 0; x < w; x += 16) {
                if (random.nextBoolean()) {
                    g.fillRect(m + x, m + y, 16, 16);
                }
            }
        }
        int s = Math.min(w, h) / 8;
        int[][] corners = {{0, 0}, {0, h}, {w, h}, {w, 0}};  // a, b, c, d
        for (int k = 0; k < 4; k++) {
            int cx = m + corners[k][0];
            int cy = m + corners[k][1];
            g.setColor(gray(LIGHT));
            g.fillRect(cx - s, cy - s, 2 * s, 2 * s);
            g.setColor(gray(DARK));
            if (k % 2 == 0) {
                g.fillRect(cx - s, cy - s, s, s);
                g.fillRect(cx, cy, s, s);
            } else {
                g.fillRect(cx, cy - s, s, s);
                g.fillRect(cx - s, cy, s, s);
            }
        }
        g.dispose();
        return img;
    }

    /** A plain placeholder: a colour from seed with the given number of lighter stripes. */
    private static BufferedImage placeholder(int w, int h, int seed, int stripes) {
        BufferedImage img = new BufferedImage(w, h, BufferedImage.TYPE_INT_RGB);
        Graphics2D g = img.createGraphics();
        Color colour = new Color(new Random(seed).nextInt(0xFFFFFF)).darker();
        g.setColor(colour);
        g.fillRect(0, 0, w, h);
        g.setColor(colour.brighter().brighter());
        for (int i = 0; i < stripes; i++) {
            g.fillRect(w * (2 * i + 1) / (2 * stripes + 1), h / 4, w / (2 * stripes + 1), h / 2);
        }
        g.dispose();
        return img;
    }

    private static Color gray(int v) {
        return new Color(v, v, v);
    }

    static byte[] jpeg(BufferedImage img) throws Exception {
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        ImageIO.write(img, "jpg", out);
        return out.toByteArray();
    }
}
