package com.ixsavel.auto;

import android.content.Context;

import java.io.BufferedReader;
import java.io.InputStreamReader;
import java.nio.charset.StandardCharsets;
import java.util.HashSet;
import java.util.Locale;
import java.util.Set;

/** Блокиране на реклами: списък с рекламни хостове от assets/adblock.txt. */
public final class AdBlock {

    /** Прилага се веднага; записаната настройка е Store.adBlock. */
    public static volatile boolean enabled;
    private static volatile Set<String> hosts = new HashSet<>();

    private AdBlock() {}

    public static void init(Context c) {
        enabled = Store.adBlock(c);
        if (!hosts.isEmpty()) return;
        Set<String> s = new HashSet<>();
        try (BufferedReader r = new BufferedReader(new InputStreamReader(
                c.getAssets().open("adblock.txt"), StandardCharsets.UTF_8))) {
            String line;
            while ((line = r.readLine()) != null) {
                line = line.trim().toLowerCase(Locale.ROOT);
                if (!line.isEmpty() && !line.startsWith("#")) s.add(line);
            }
        } catch (Exception ignored) { /* без списък нищо не се блокира */ }
        hosts = s;
    }

    /** true, когато блокирането е включено и хостът или негов родителски домейн е в списъка. */
    public static boolean blocked(String host) {
        if (!enabled || host == null) return false;
        String h = host.toLowerCase(Locale.ROOT);
        Set<String> s = hosts;
        while (true) {
            if (s.contains(h)) return true;
            int dot = h.indexOf('.');
            if (dot < 0) return false;
            h = h.substring(dot + 1);
        }
    }
}
