// Stand-in for Minecraft's MutableComponent: the one Component implementation, resolved through Language.
package net.minecraft.network.chat;

import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;

import java.util.ArrayList;
import java.util.List;
import java.util.function.UnaryOperator;

import net.minecraft.ChatFormatting;
import net.minecraft.locale.Language;

public class MutableComponent implements Component {
    private final String literal;
    private final String key;
    private final Object[] args;
    private final List<Component> siblings = new ArrayList<>();
    private Style style = Style.f_131099_;

    MutableComponent(String literal, String key, Object[] args) {
        this.literal = literal;
        this.key = key;
        this.args = args;
    }

    /** The text of this component alone, without its siblings. */
    public String contents() {
        if (key == null) return literal;
        String format = Language.m_128107_().m_6834_(key);
        StringBuilder out = new StringBuilder();
        int next = 0;
        for (int i = 0; i < format.length(); i++) {
            char c = format.charAt(i);
            // Argument slots here take %s and %d, and a missing argument reads as an empty string;
            // in the game only %s and %% are formatted, and a missing argument or any other type
            // makes the whole translated text show unformatted.
            if (c != '%' || i + 1 >= format.length()) {
                out.append(c);
                continue;
            }
            int j = i + 1;
            int index = -1;
            while (j < format.length() && Character.isDigit(format.charAt(j))) j++;
            if (j > i + 1 && j + 1 < format.length() && format.charAt(j) == '$') {
                index = Integer.parseInt(format.substring(i + 1, j)) - 1;
                j++;
            } else {
                j = i + 1;
            }
            char type = format.charAt(j);
            if (type == '%') {
                out.append('%');
            } else if (type == 's' || type == 'd') {
                int argIndex = index >= 0 ? index : next++;
                Object arg = argIndex < args.length ? args[argIndex] : "";
                out.append(arg instanceof Component component ? component.getString() : String.valueOf(arg));
            } else {
                out.append(format, i, j + 1);
            }
            i = j;
        }
        return out.toString();
    }

    @Override
    public String getString() {
        StringBuilder out = new StringBuilder(contents());
        for (Component sibling : siblings) out.append(sibling.getString());
        return out.toString();
    }

    @Override
    public MutableComponent m_6881_() {
        MutableComponent copy = new MutableComponent(literal, key, args);
        copy.style = style;
        copy.siblings.addAll(siblings);
        return copy;
    }

    public MutableComponent m_7220_(Component sibling) {
        siblings.add(sibling);
        return this;
    }

    public MutableComponent m_130946_(String text) {
        return m_7220_(Component.m_237113_(text));
    }

    public MutableComponent m_130940_(ChatFormatting format) {
        style = style.m_131140_(format);
        return this;
    }

    public MutableComponent m_130938_(UnaryOperator<Style> change) {
        style = change.apply(style);
        return this;
    }

    /** The component as JSON, as it crosses the network. */
    public static JsonObject toJson(Component component) {
        MutableComponent self = (MutableComponent) component;
        JsonObject json = new JsonObject();
        if (self.key == null) {
            json.addProperty("text", self.literal);
        } else {
            json.addProperty("translate", self.key);
            JsonArray with = new JsonArray();
            for (Object arg : self.args) {
                if (arg instanceof Component argument) with.add(toJson(argument));
                else with.add(String.valueOf(arg));
            }
            json.add("with", with);
        }
        if (self.style.color() != null) json.addProperty("color", self.style.color());
        if (self.style.bold()) json.addProperty("bold", true);
        if (self.style.italic()) json.addProperty("italic", true);
        // JSON written here always has an extra array, and fromJson expects one; the game leaves
        // extra out when there are no siblings and writes a color as a name or #RRGGBB string, not
        // as a number.
        JsonArray extra = new JsonArray();
        self.siblings.forEach(sibling -> extra.add(toJson(sibling)));
        json.add("extra", extra);
        return json;
    }

    public static MutableComponent fromJson(JsonElement element) {
        if (element.isJsonPrimitive()) return Component.m_237113_(element.getAsString());
        JsonObject json = element.getAsJsonObject();
        MutableComponent component;
        if (json.has("translate")) {
            List<Object> args = new ArrayList<>();
            for (JsonElement arg : json.getAsJsonArray("with")) args.add(arg.isJsonPrimitive() ? arg.getAsString() : fromJson(arg));
            component = Component.m_237110_(json.get("translate").getAsString(), args.toArray());
        } else {
            component = Component.m_237113_(json.get("text").getAsString());
        }
        Style style = Style.f_131099_;
        if (json.has("color")) style = style.m_178520_(json.get("color").getAsInt());
        if (json.has("bold")) style = style.m_131136_(true);
        if (json.has("italic")) style = style.m_131155_(true);
        component.style = style;
        for (JsonElement sibling : json.getAsJsonArray("extra")) component.m_7220_(fromJson(sibling));
        return component;
    }

    @Override
    public String toString() {
        // This gives the plain text; the game's toString prints a debug form with the contents,
        // style and siblings.
        return getString();
    }
}
