/*
 * Stand-in for androidx.core (not served here): createPathFromPathData only, parsing the SVG
 * path-data commands that the app's icons use (M, L, H, V, C, A, Z, absolute and relative).
 */
package androidx.core.graphics;

import android.graphics.Path;
import java.util.ArrayList;
import java.util.List;

public final class PathParser {

    private PathParser() {}

    public static Path createPathFromPathData(String d) {
        Path p = new Path();
        List<Object> tok = tokens(d);
        float x = 0, y = 0, sx = 0, sy = 0;
        char cmd = 0;
        int i = 0;
        while (i < tok.size()) {
            if (tok.get(i) instanceof Character) cmd = (Character) tok.get(i++);
            else if (cmd == 0) throw new RuntimeException("error in parsing \"" + d + "\"");
            boolean rel = Character.isLowerCase(cmd);
            float ox = rel ? x : 0, oy = rel ? y : 0;
            switch (Character.toUpperCase(cmd)) {
                case 'M':
                    x = ox + num(tok, i++); y = oy + num(tok, i++);
                    p.moveTo(x, y); sx = x; sy = y;
                    cmd = rel ? 'l' : 'L';   // further pairs are line-to
                    break;
                case 'L':
                    x = ox + num(tok, i++); y = oy + num(tok, i++);
                    p.lineTo(x, y);
                    break;
                case 'H':
                    x = ox + num(tok, i++);
                    p.lineTo(x, y);
                    break;
                case 'V':
                    y = oy + num(tok, i++);
                    p.lineTo(x, y);
                    break;
                case 'C': {
                    float x1 = ox + num(tok, i++), y1 = oy + num(tok, i++);
                    float x2 = ox + num(tok, i++), y2 = oy + num(tok, i++);
                    x = ox + num(tok, i++); y = oy + num(tok, i++);
                    p.cubicTo(x1, y1, x2, y2, x, y);
                    break;
                }
                case 'A': {
                    float rx = num(tok, i++), ry = num(tok, i++), rot = num(tok, i++);
                    boolean large = num(tok, i++) != 0, sweep = num(tok, i++) != 0;
                    float ex = ox + num(tok, i++), ey = oy + num(tok, i++);
                    arc(p, x, y, ex, ey, rx, ry, rot, large, sweep);
                    x = ex; y = ey;
                    break;
                }
                case 'Z':
                    p.close();
                    x = sx; y = sy;
                    cmd = 0;
                    break;
                default:
                    // S, Q and T (and their lower-case forms) end here with a RuntimeException in
                    // this stub, whereas androidx.core's PathParser draws them as smooth and
                    // quadratic Bézier curves.
                    throw new RuntimeException("error in parsing \"" + d + "\"");
            }
        }
        return p;
    }

    private static float num(List<Object> tok, int i) {
        return (Float) tok.get(i);
    }

    private static List<Object> tokens(String d) {
        List<Object> out = new ArrayList<>();
        int i = 0, n = d.length();
        while (i < n) {
            char ch = d.charAt(i);
            if (Character.isLetter(ch) && ch != 'e' && ch != 'E') { out.add(ch); i++; continue; }
            if (ch == ' ' || ch == ',' || ch == '\n' || ch == '\t' || ch == '\r') { i++; continue; }
            int s = i;
            if (ch == '-' || ch == '+') i++;
            boolean dot = false;
            while (i < n) {
                char c = d.charAt(i);
                if (Character.isDigit(c)) i++;
                else if (c == '.' && !dot) { dot = true; i++; }
                else if ((c == 'e' || c == 'E') && i + 1 < n) {
                    i++;
                    if (d.charAt(i) == '-' || d.charAt(i) == '+') i++;
                } else break;
            }
            if (s == i) throw new RuntimeException("error in parsing \"" + d + "\"");
            out.add(Float.parseFloat(d.substring(s, i)));
        }
        return out;
    }

    /** Elliptical arc as cubic curves, by the SVG endpoint-to-centre conversion. */
    private static void arc(Path p, double x1, double y1, double x2, double y2, double rx,
            double ry, double angle, boolean large, boolean sweep) {
        if (x1 == x2 && y1 == y2) return;
        rx = Math.abs(rx); ry = Math.abs(ry);
        if (rx == 0 || ry == 0) { p.lineTo((float) x2, (float) y2); return; }
        double phi = Math.toRadians(angle), cos = Math.cos(phi), sin = Math.sin(phi);
        double dx = (x1 - x2) / 2, dy = (y1 - y2) / 2;
        double x1p = cos * dx + sin * dy, y1p = -sin * dx + cos * dy;
        double lambda = x1p * x1p / (rx * rx) + y1p * y1p / (ry * ry);
        if (lambda > 1) { double s = Math.sqrt(lambda); rx *= s; ry *= s; }
        double num = rx * rx * ry * ry - rx * rx * y1p * y1p - ry * ry * x1p * x1p;
        double den = rx * rx * y1p * y1p + ry * ry * x1p * x1p;
        double k = Math.sqrt(Math.max(0, num / den)) * (large == sweep ? -1 : 1);
        double cxp = k * rx * y1p / ry, cyp = -k * ry * x1p / rx;
        double cx = cos * cxp - sin * cyp + (x1 + x2) / 2, cy = sin * cxp + cos * cyp + (y1 + y2) / 2;
        double t1 = Math.atan2((y1p - cyp) / ry, (x1p - cxp) / rx);
        double t2 = Math.atan2((-y1p - cyp) / ry, (-x1p - cxp) / rx);
        double dt = t2 - t1;
        if (sweep && dt < 0) dt += 2 * Math.PI;
        else if (!sweep && dt > 0) dt -= 2 * Math.PI;
        int segs = (int) Math.ceil(Math.abs(dt) / (Math.PI / 2));
        double step = dt / segs, alpha = 4.0 / 3 * Math.tan(step / 4);
        double t = t1;
        for (int s = 0; s < segs; s++) {
            double ca = Math.cos(t), sa = Math.sin(t), cb = Math.cos(t + step), sb = Math.sin(t + step);
            double ax = rx * ca, ay = ry * sa, bx = rx * cb, by = ry * sb;
            double c1x = ax - alpha * rx * sa, c1y = ay + alpha * ry * ca;
            double c2x = bx + alpha * rx * sb, c2y = by - alpha * ry * cb;
            p.cubicTo((float) (cx + cos * c1x - sin * c1y), (float) (cy + sin * c1x + cos * c1y),
                    (float) (cx + cos * c2x - sin * c2y), (float) (cy + sin * c2x + cos * c2y),
                    (float) (cx + cos * bx - sin * by), (float) (cy + sin * bx + cos * by));
            t += step;
        }
    }
}
