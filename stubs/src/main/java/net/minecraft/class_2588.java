// Stand-in for Minecraft's TranslatableTextContent: resolves its key through the en_us lang files on the classpath.
package net.minecraft;

import com.google.gson.Gson;
import com.google.gson.reflect.TypeToken;

import java.io.InputStreamReader;
import java.io.Reader;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.util.Enumeration;
import java.util.HashMap;
import java.util.Map;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

public record class_2588(String key, Object[] args) implements class_7417 {
    private static final Pattern ARG = Pattern.compile("%(?:(\\d+)\\$)?([s%])");
    private static Map<String, String> language;

    @Override
    public String asString() {
        String template = language().getOrDefault(key, key);
        Matcher m = ARG.matcher(template);
        StringBuilder out = new StringBuilder();
        int next = 0;
        while (m.find()) {
            String replacement = "%";
            if (m.group(2).equals("s")) {
                int index = m.group(1) != null ? Integer.parseInt(m.group(1)) - 1 : next++;
                Object arg = index < args.length ? args[index] : "";
                // A text argument is flattened to its plain string, so its colour and decorations
                // are lost, whereas Minecraft keeps a text argument as a styled part of the
                // result.
                replacement = arg instanceof class_2561 text ? text.getString() : String.valueOf(arg);
            }
            m.appendReplacement(out, Matcher.quoteReplacement(replacement));
        }
        return m.appendTail(out).toString();
    }

    /** Every assets/<namespace>/lang/en_us.json of the mods found on the classpath, plus minecraft's. */
    static synchronized Map<String, String> language() {
        if (language != null) return language;
        language = new HashMap<>();
        for (String namespace : net.fabricmc.loader.api.FabricLoader.getInstance().namespaces()) {
            try {
                Enumeration<URL> files = class_2588.class.getClassLoader()
                        .getResources("assets/" + namespace + "/lang/en_us.json");
                while (files.hasMoreElements()) {
                    try (Reader reader = new InputStreamReader(files.nextElement().openStream(), StandardCharsets.UTF_8)) {
                        Map<String, String> entries = new Gson().fromJson(reader, new TypeToken<Map<String, String>>() { }.getType());
                        if (entries != null) language.putAll(entries);
                    }
                }
            } catch (Exception e) {
                throw new IllegalStateException("Cannot read the lang file of " + namespace, e);
            }
        }
        return language;
    }
}
