package com.ixsavel.auto;

import java.io.BufferedReader;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

/**
 * Разделя смесен български/английски текст (включително български, писан на
 * латиница) на части за гласно четене. Езикът на всяка дума се решава по два
 * списъка с думи, наредени по честота; неясните думи се решават от съседите си.
 */
public final class Lang {

    /** Част от текста, която се чете с един глас. */
    public static final class Part {
        public final String text;
        /** true = български; false = английски. Определя гласа. */
        public final boolean bg;
        Part(String text, boolean bg) { this.text = text; this.bg = bg; }
        @Override public String toString() { return (bg ? "[bg] " : "[en] ") + text; }
    }

    private Lang() {}

    /**
     * SEP marks tokens without letters. They are never resolved and only join the current part.
     */
    private static final int UNKNOWN = 0, BG = 1, EN = 2, BOTH = 3, SEP = -1;

    /** Български думи -> ранг по честота. */
    private static volatile Map<String, Integer> bgWords;
    /** Английски думи -> ранг по честота. */
    private static volatile Map<String, Integer> enRank;
    private static volatile Set<String> enWords;

    /** Правила за латиница към кирилица: {латиница, вариант 1, вариант 2, ...}; първият вариант е основният. */
    private static final String[][] RULES = {
            {"sht", "щ", "шт"}, {"6t", "щ", "шт"}, {"sh", "ш", "сх"}, {"ch", "ч", "цх"},
            {"zh", "ж", "зх"}, {"ts", "ц", "тс"},
            {"ya", "я", "йа"}, {"ia", "ия", "я", "иа"}, {"yu", "ю", "йу"},
            {"ja", "я", "жа", "йа"}, {"ju", "ю", "жу", "йу"},{"yo", "йо", "ьо"},
            {"a", "а", "ъ"}, {"b", "б"}, {"c", "ц", "ч", "к"}, {"d", "д"}, {"e", "е"},
            {"f", "ф"}, {"g", "г"}, {"h", "х"}, {"i", "и", "й"}, {"j", "ж", "й"},
            {"k", "к"}, {"l", "л"}, {"m", "м"}, {"n", "н"}, {"o", "о"}, {"p", "п"},
            {"q", "я"}, {"r", "р"}, {"s", "с"}, {"t", "т"},
            {"u", "у", "ю", "ъ"},{"v", "в"}, {"w", "в"}, {"x", "х", "кс"},
            {"y", "ъ", "й", "у"}, {"z", "з"},
            {"4", "ч"}, {"6", "ш"}, {"`", "ъ"}
    };

    /** true, когато двата списъка с думи са заредени. */
    public static boolean ready() { return bgWords != null && enWords != null; }

    /** Зарежда списъците с думи (по една на ред, най-честите първи). */
    public static synchronized void load(InputStream bgStream, InputStream enStream) throws Exception {
        // Once loaded, later calls close the given streams unread and return.
        if (ready()) { bgStream.close(); enStream.close(); return; }
        Map<String, Integer> bgMap = new HashMap<>(60000);
        int bgRank = 0;
        try (BufferedReader r = new BufferedReader(new InputStreamReader(bgStream, StandardCharsets.UTF_8))) {
            String line;
            while ((line = r.readLine()) != null) {
                // The rank is the index among non-empty lines, so lower means more frequent. A
                // repeated word keeps its later rank, because put overwrites.
                if (!line.isEmpty()) bgMap.put(line, bgRank++);
            }
        }
        Set<String> enSet = new HashSet<>(25000);
        Map<String, Integer> enMap = new HashMap<>(25000);
        int enIndex = 0;
        try (BufferedReader r = new BufferedReader(new InputStreamReader(enStream, StandardCharsets.UTF_8))) {
            String line;
            while ((line = r.readLine()) != null) {
                if (!line.isEmpty()) {
                    enSet.add(line);
                    enMap.put(line, enIndex++);
                }
            }
        }
        // bgWords is written last and enRank first, so whenever ready() is true, enRank is already
        // set.
        enRank = enMap;
        enWords = enSet;
        bgWords = bgMap;
    }

    /** Рекурсивно събира всички възможни кирилски варианти на думата. */
    private static void variants(String word, int i, StringBuilder cur, List<String> out) {
        // After 400 complete variants, every remaining branch stops. Which variants survive
        // depends on RULES order.
        if (out.size() >= 400) return;   // ограничава броя на вариантите
        if (i >= word.length()) { out.add(cur.toString()); return; }
        // The first rule whose prefix matches wins, so longer clusters must stay listed before
        // their shorter prefixes ("sht" before "sh" before "s").
        for (String[] r : RULES) {
            if (word.startsWith(r[0], i)) {
                for (int k = 1; k < r.length; k++) {
                    int mark = cur.length();
                    cur.append(r[k]);
                    variants(word, i + r[0].length(), cur, out);
                    cur.setLength(mark);
                }
                // многобуквено правило: пробва и първата буква поотделно
                if (r[0].length() > 1) {
                    for (String[] m : RULES) {
                        if (m[0].length() == 1 && word.startsWith(m[0], i)) {
                            int mark = cur.length();
                            cur.append(m[1]);
                            variants(word, i + 1, cur, out);
                            cur.setLength(mark);
                        }
                    }
                }
                // Later rules matching at the same position are never tried.
                return;
            }
        }
        // Characters no rule covers are copied unchanged.
        int mark = cur.length();
        cur.append(word.charAt(i));
        variants(word, i + 1, cur, out);
        cur.setLength(mark);
    }

    /** Транслитерира думата само с основните варианти на правилата. */
    static String plain(String word) {
        StringBuilder sb = new StringBuilder();
        int i = 0;
        while (i < word.length()) {
            boolean hit = false;
            for (String[] r : RULES) {
                // Only the primary variant is used, with the same first-match order. For example,
                // plain("shto") = "що".
                if (word.startsWith(r[0], i)) { sb.append(r[1]); i += r[0].length(); hit = true; break; }
            }
            if (!hit) { sb.append(word.charAt(i)); i++; }
        }
        return sb.toString();
    }

    /** Връща най-честата българска дума сред вариантите или null, ако няма такава. */
    static String bulgarian(String word) {
        List<String> vs = new ArrayList<>();
        variants(word, 0, new StringBuilder(), vs);
        String best = null;
        int r = Integer.MAX_VALUE;
        for (String v : vs) {
            Integer rv = bgWords.get(v);
            // The comparison is strict, so on equal rank the earlier variant is kept.
            if (rv != null && rv < r) { r = rv; best = v; }   // най-честата БГ дума печели
        }
        return best;
    }

    /** Запазва главните букви на оригинала: FRANCE -> ФРАНС, France -> Франс. */
    private static String keepCase(String orig, String word) {
        if (word.isEmpty()) return word;
        // A single capital letter counts as capitalised, not as all-caps.
        if (orig.length() > 1 && orig.equals(orig.toUpperCase())) return word.toUpperCase();
        if (Character.isUpperCase(orig.charAt(0)))
            return Character.toUpperCase(word.charAt(0)) + word.substring(1);
        return word;
    }

    /**
     * Дели текста на части по език. Без заредени списъци връща целия текст като българска част.
     */
    public static List<Part> split(String text) {
        List<Part> parts = new ArrayList<>();
        if (text == null || text.isEmpty()) return parts;
        if (!ready()) { parts.add(new Part(text, true)); return parts; }

        // The replacement runs before tokenising, so the result is matched as Cyrillic.
        String t = text.replace("MarinAuto", "Марин Ауто");

        // 1) разделяне на думи и разделители
        List<String> w = new ArrayList<>();
        // Tokens are: letter runs that may contain 4, 6 or ` and inner apostrophes; a lone 4, 6 or
        // ` with no letter after it; or runs of anything else (spaces, punctuation, other digits).
        Matcher m = Pattern.compile(
                "[46`]?\\p{L}+(?:[46`']\\p{L}+|[\\p{L}46`])*|[46`](?!\\p{L})|[^\\p{L}46`]+").matcher(t);
        while (m.find()) w.add(m.group());

        int n = w.size();
        int[] cls = new int[n];
        String[] bgOf = new String[n];   // кирилският вид на думата, ако има такъв
        for (int i = 0; i < n; i++) {
            String x = w.get(i);
            if (!x.matches(".*\\p{L}.*")) { cls[i] = SEP; continue; }   // без букви
            if (x.matches(".*[\\u0400-\\u04FF].*")) { cls[i] = BG; bgOf[i] = x; continue; }   // кирилица

            String l = x.toLowerCase();
            // Letters outside a-z, such as accented or mixed-script letters, stay UNKNOWN. They
            // get a Cyrillic form only if a neighbour makes them BG.
            if (!l.matches("[a-z46`']+")) { cls[i] = UNKNOWN; continue; }

            String bg = bulgarian(l.replace("'", ""));
            Integer eo = enRank.get(l);
            boolean en = eo != null;
            if (bg != null) bgOf[i] = keepCase(x, bg);

            if (bg != null && !en)        cls[i] = BG;
            else if (en && bg == null)    cls[i] = EN;
            else if (bg == null) cls[i] = l.matches(".*[46`q].*") ? BG : UNKNOWN;
            else {
                // и двата списъка я знаят: решава честотата
                int r = bgWords.get(bg);
                // A very common English word longer than two letters wins whatever its Bulgarian
                // rank. For example, eo = 300 with length 4 gives EN.
                if (eo < 600 && l.length() > 2)  cls[i] = EN;
                else if (r > 20000 && eo < 10000) cls[i] = EN;
                else if (eo > 8000 && r < 20000)  cls[i] = BG;
                else                 cls[i] = BOTH;
            }
            if (cls[i] == BG && bgOf[i] == null) bgOf[i] = keepCase(x, plain(l.replace("'", "")));
        }

        // 2) неясните думи вземат езика на съседите си; иначе на преобладаващия език
        int bgCount = 0, enCount = 0;
        for (int i = 0; i < n; i++) {
            if (cls[i] == BG) bgCount++;
            else if (cls[i] == EN) enCount++;
        }
        // Ties go Bulgarian, including text with no classified words.
        boolean defBg = bgCount >= enCount;

        // The left scan reads v, so already-resolved ambiguous words carry forward. The right scan
        // reads cls, so only directly classified words count.
        int[] v = cls.clone();
        for (int i = 0; i < n; i++) {
            if (cls[i] != UNKNOWN && cls[i] != BOTH) continue;
            int L = UNKNOWN, R = UNKNOWN;
            for (int j = i - 1; j >= 0; j--) if (v[j] == BG || v[j] == EN) { L = v[j]; break; }
            for (int j = i + 1; j < n; j++) if (cls[j] == BG || cls[j] == EN) { R = cls[j]; break; }

            int guess;
            if (L != UNKNOWN)       guess = L;       // от лявата дума
            else if (R != UNKNOWN)  guess = R;       // от дясната дума
            else                    guess = defBg ? BG : EN;

            // различни съседи: двуезична дума с БГ вид става БГ, иначе следва лявата
            if (L != UNKNOWN && R != UNKNOWN && L != R) {
                // For example, with BG on the left and EN on the right, a BOTH word with a
                // Cyrillic form becomes BG, and an UNKNOWN word takes BG from the left.
                guess = cls[i] == BOTH && bgOf[i] != null ? BG : L;
            }
            v[i] = guess;
            if (guess == BG && bgOf[i] == null) bgOf[i] = keepCase(w.get(i), plain(w.get(i).toLowerCase()));
        }

        // 3) сглобяване на части с еднакъв език
        StringBuilder cur = new StringBuilder();
        int curLang = UNKNOWN;
        for (int i = 0; i < n; i++) {
            String orig = w.get(i);
            int lang = v[i];

            // Separators never start or close a part, so spaces and punctuation between
            // same-language words stay inside one part.
            if (lang == SEP) { cur.append(orig); continue; }

            int want = lang == EN ? EN : BG;
            // A part closes only on a language change and only if it holds non-blank text.
            if (curLang != UNKNOWN && want != curLang && cur.toString().trim().length() > 0) {
                parts.add(new Part(cur.toString().trim(), curLang == BG));
                cur.setLength(0);
            }
            curLang = want;

            String word = orig;
            if (want == BG && bgOf[i] != null) word = bgOf[i];   // българските думи се четат на кирилица
            cur.append(word);
        }
        if (cur.toString().trim().length() > 0)
            parts.add(new Part(cur.toString().trim(), curLang != EN));

        return parts;
    }
}
