// Stand-in for the host (Minecraft) for building and running the mod here: not the host's code.
package net.minecraft;

import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;
import com.google.gson.JsonPrimitive;
import com.mojang.serialization.Codec;
import com.mojang.serialization.DataResult;
import com.mojang.serialization.DynamicOps;
import com.mojang.serialization.JsonOps;
import io.netty.buffer.ByteBuf;
import java.nio.charset.StandardCharsets;
import java.util.Map;

/**
 * TextCodecs. JSON as the host writes it: {"text" | "translate", "color", "bold", "italic", "insertion",
 * "font", "extra": [...]}; a bare string or an array is read too. The packet form is that JSON, length-prefixed.
 */
public final class class_8824 {
    private class_8824() {
    }

    /** CODEC */
    public static final Codec<class_2561> field_46597 = new Codec<>() {
        @Override
        public <T> DataResult<class_2561> parse(DynamicOps<T> ops, T input) {
            // Only JsonOps input is read in this stub, unlike the host's text codec, which works
            // with any DynamicOps, NBT included; any other ops gives an error result.
            if (!(ops instanceof JsonOps)) return DataResult.error(() -> "Only JsonOps is supported");
            try {
                return DataResult.success(fromJson((JsonElement) input));
            } catch (RuntimeException e) {
                return DataResult.error(() -> "Not a text component: " + input + " (" + e.getMessage() + ")");
            }
        }

        @Override
        @SuppressWarnings("unchecked")
        public <T> DataResult<T> encodeStart(DynamicOps<T> ops, class_2561 input) {
            // As in parse, only JsonOps is written here, while the host's codec can also encode to
            // other formats such as NBT.
            if (!(ops instanceof JsonOps)) return DataResult.error(() -> "Only JsonOps is supported");
            return DataResult.success((T) toJson(input));
        }
    };

    /** PACKET_CODEC */
    public static final class_9139<ByteBuf, class_2561> field_49668 = new class_9139<>() {
        @Override
        public class_2561 decode(ByteBuf buf) {
            // This stub reads a 4-byte length and then UTF-8 JSON text, whereas the host's packet
            // codec carries the text as NBT, so bytes written by one cannot be read by the other.
            byte[] bytes = new byte[buf.readInt()];
            buf.readBytes(bytes);
            return fromJson(JsonParser.parseString(new String(bytes, StandardCharsets.UTF_8)));
        }

        @Override
        public void encode(ByteBuf buf, class_2561 value) {
            byte[] bytes = toJson(value).toString().getBytes(StandardCharsets.UTF_8);
            buf.writeInt(bytes.length);
            buf.writeBytes(bytes);
        }
    };

    static JsonElement toJson(class_2561 text) {
        JsonObject obj = new JsonObject();
        class_5250 content = text.method_27662();
        obj.addProperty(content.translatable ? "translate" : "text", content.content);
        class_2583 style = text.method_10866();
        if (style.color != null) obj.addProperty("color", style.color.asString());
        if (style.bold != null) obj.addProperty("bold", style.bold);
        if (style.italic != null) obj.addProperty("italic", style.italic);
        if (style.insertion != null) obj.addProperty("insertion", style.insertion);
        if (style.font instanceof class_11719.class_11721 font) obj.addProperty("font", font.id().toString());
        if (!text.method_10855().isEmpty()) {
            JsonArray extra = new JsonArray();
            for (class_2561 sibling : text.method_10855()) extra.add(toJson(sibling));
            obj.add("extra", extra);
        }
        return obj;
    }

    static class_5250 fromJson(JsonElement json) {
        if (json instanceof JsonPrimitive primitive) {
            return class_2561.method_43470(primitive.getAsString());
        }
        if (json instanceof JsonArray array) {
            if (array.isEmpty()) throw new IllegalArgumentException("empty array");
            class_5250 first = fromJson(array.get(0));
            for (int i = 1; i < array.size(); i++) first.method_10852(fromJson(array.get(i)));
            return first;
        }
        JsonObject obj = json.getAsJsonObject();
        class_5250 text;
        if (obj.has("text")) {
            text = class_2561.method_43470(obj.get("text").getAsString());
        } else if (obj.has("translate")) {
            // Any "with" arguments of a translation are ignored here, while the host reads them as
            // the values filled into the translated text.
            text = class_2561.method_43471(obj.get("translate").getAsString());
        } else {
            throw new IllegalArgumentException("no text or translate");
        }
        class_2583 style = class_2583.field_24360;
        for (Map.Entry<String, JsonElement> e : obj.entrySet()) {
            switch (e.getKey()) {
                case "color" -> {
                    class_5251 color = class_5251.parse(e.getValue().getAsString());
                    if (color == null) throw new IllegalArgumentException("unknown color " + e.getValue());
                    style = style.method_27703(color);
                }
                case "bold" -> style = style.method_10982(e.getValue().getAsBoolean());
                case "italic" -> style = style.method_10978(e.getValue().getAsBoolean());
                case "insertion" -> style = style.method_10975(e.getValue().getAsString());
                case "font" -> {
                    class_2960 id = class_2960.method_12829(e.getValue().getAsString());
                    if (id == null) throw new IllegalArgumentException("bad font " + e.getValue());
                    style = style.method_27704(new class_11719.class_11721(id));
                }
                case "extra" -> {
                    for (JsonElement sibling : e.getValue().getAsJsonArray()) text.method_10852(fromJson(sibling));
                }
                default -> {
                }
            }
        }
        return text.method_10862(style);
    }
}
