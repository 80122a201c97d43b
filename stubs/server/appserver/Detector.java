/*
 * Stand-in for the app server's watermark check (test source only): unzips the upload, reads the
 * .dat that ThreadDetectArray writes (little-endian int count, preview width, preview height,
 * then each corrected image as planes of width x height bytes: one gray plane, or R, G and B),
 * measures each image against the product's compare pattern, answers the verdict, records the
 * check and adds the product's points to the user's score.
 */
package appserver;

import java.awt.image.BufferedImage;
import java.io.ByteArrayInputStream;
import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.util.zip.ZipEntry;
import java.util.zip.ZipInputStream;

import org.json.JSONObject;

import appserver.AppServer.Fail;
import appserver.AppServer.Req;

class Detector {

    static JSONObject detect(Req r, Accounts accounts, Catalogue catalogue) throws Exception {
        Accounts.User u = accounts.user(r);
        JSONObject p = catalogue.product(r.get("pcode"));
        byte[] zip = r.files.get("upload_file");
        if (zip == null) {
            throw new Fail(1, "没有收到检测文件");
        }
        byte[] dat = null;
        try (ZipInputStream in = new ZipInputStream(new ByteArrayInputStream(zip))) {
            for (ZipEntry e = in.getNextEntry(); e != null && dat == null; e = in.getNextEntry()) {
                if (e.getName().endsWith(".dat")) {
                    dat = AppServer.readAll(in);
                }
            }
        } catch (Exception e) {
            throw new Fail(1, "检测文件不是有效的zip：" + e.getMessage());
        }
        if (dat == null || dat.length < 12) {
            throw new Fail(1, "检测文件中没有数据");
        }
        ByteBuffer header = ByteBuffer.wrap(dat, 0, 12).order(ByteOrder.LITTLE_ENDIAN);
        int count = header.getInt();
        int previewWidth = header.getInt();
        int previewHeight = header.getInt();
        JSONObject image = p.getJSONObject("image");
        int w = image.getInt("imageWidth");
        int h = image.getInt("imageHeight");
        int n = w * h;
        int rest = dat.length - 12;
        int planes = count > 0 && rest % count == 0 && (rest / count) % n == 0 ? rest / count / n : 0;
        // The preview size is only reported: a resend from the history in a fresh process writes 0 x 0.
        if (planes != 1 && planes != 3) {
            throw new Fail(2, String.format("数据与产品不符：%d幅图像，预览%dx%d，%d字节，产品图像应为%dx%d",
                    count, previewWidth, previewHeight, rest, w, h));
        }

        // Each image: mean luminance, contrast (standard deviation) and correlation with the
        // compare pattern the server draws for the product.
        double[] pattern = luminance(Catalogue.label(p.getString("pcode"), w, h, 0));
        double lumSum = 0, corrSum = 0, minContrast = Double.MAX_VALUE;
        double[] g = new double[n];
        for (int k = 0; k < count; k++) {
            int base = 12 + k * planes * n;
            for (int i = 0; i < n; i++) {
                g[i] = planes == 1 ? (dat[base + i] & 0xFF)
                        : 0.299 * (dat[base + i] & 0xFF) + 0.587 * (dat[base + n + i] & 0xFF) + 0.114 * (dat[base + 2 * n + i] & 0xFF);
            }
            double mean = mean(g);
            lumSum += mean;
            minContrast = Math.min(minContrast, Math.sqrt(covariance(g, g)));
            corrSum += covariance(g, pattern) / Math.sqrt(covariance(g, g) * covariance(pattern, pattern) + 1e-9);
        }
        double lum = lumSum / count;
        double corr = corrSum / count;

        JSONObject rule = p.getJSONObject("detect");
        String pname = p.getString("pname");
        String pnameEn = p.getString("pnameEn");
        int result;
        String title, titleEn, colour, message, messageEn;
        if (lum < rule.getDouble("minLuminance") || lum > rule.getDouble("maxLuminance") || minContrast < rule.getDouble("minContrast")) {
            result = 3;
            title = "无法判定";
            titleEn = "Unable to verify";
            colour = "FF8000";
            message = lum < rule.getDouble("minLuminance") ? "图像过暗，请在光线充足处重新拍摄。"
                    : lum > rule.getDouble("maxLuminance") ? "图像过亮，请避开强光重新拍摄。" : "图像中没有清晰的图案，请对准水印重新拍摄。";
            messageEn = "The photos are too dark, too bright or show no pattern; please take them again.";
        } else if (corr >= rule.getDouble("genuineCorr")) {
            result = 1;
            title = "正品";
            titleEn = "Genuine";
            colour = "00A000";
            message = "经检测，该产品为" + p.getString("pfactory") + "的" + pname + "正品。";
            messageEn = "This " + pnameEn + " by " + p.getString("pfactoryEn") + " is genuine.";
        } else {
            result = 2;
            title = "疑似假冒";
            titleEn = "Suspected counterfeit";
            colour = "FF0000";
            message = "水印与" + pname + "的防伪图案不符，请谨慎购买。";
            messageEn = "The watermark does not match " + pnameEn + "; it may be a counterfeit.";
        }

        int points = rule.getInt("score");
        JSONObject change = accounts.changeScore(u, points, "检测" + pname);
        String inner = String.format("共%d幅图像（预览%dx%d，校正%dx%d），与防伪图案相关系数%.2f，平均亮度%.0f，最低对比度%.1f；本次积分+%d，累计%d分。",
                count, previewWidth, previewHeight, w, h, corr, lum, minContrast, points, u.score);
        JSONObject data = new JSONObject().put("result3", result).put("resultMessage", message)
                .put("resultMessageInner", inner).put("resultMessageEn", messageEn)
                .put("resultTitle", title).put("resultTitleEn", titleEn).put("resultTitleColor", colour)
                .put("checkId", accounts.checks.size() + 1).put("score", u.score);
        accounts.checks.add(new JSONObject(data.toString()).put("userId", u.id).put("pcode", p.getString("pcode"))
                .put("dateTime", change.getString("dateTime")).put("deviceTag", r.get("deviceTag")).put("zord", r.get("zord"))
                .put("longitude", r.get("longitude")).put("latitude", r.get("latitude")).put("correlation", corr).put("luminance", lum));
        AppServer.log("check " + accounts.checks.size() + " of " + p.getString("pcode") + " by " + u.loginName + ": " + titleEn + " (" + inner + ")");
        return AppServer.reply(0, title, data);
    }

    private static double[] luminance(BufferedImage img) {
        double[] g = new double[img.getWidth() * img.getHeight()];
        for (int i = 0; i < g.length; i++) {
            int rgb = img.getRGB(i % img.getWidth(), i / img.getWidth());
            g[i] = 0.299 * ((rgb >> 16) & 0xFF) + 0.587 * ((rgb >> 8) & 0xFF) + 0.114 * (rgb & 0xFF);
        }
        return g;
    }

    private static double mean(double[] a) {
        double s = 0;
        for (double v : a) {
            s += v;
        }
        return s / a.length;
    }

    private static double covariance(double[] a, double[] b) {
        double ma = mean(a), mb = mean(b), s = 0;
        for (int i = 0; i < a.length; i++) {
            s += (a[i] - ma) * (b[i] - mb);
        }
        return s / a.length;
    }
}
