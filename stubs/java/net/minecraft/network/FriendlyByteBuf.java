// Stand-in for Minecraft's FriendlyByteBuf: ints, booleans, UTF strings (refused past their max length) and Components.
package net.minecraft.network;

import java.io.ByteArrayOutputStream;
import java.nio.ByteBuffer;
import java.nio.charset.StandardCharsets;

import net.minecraft.network.chat.Component;
import net.minecraft.network.chat.MutableComponent;

public class FriendlyByteBuf {
    private final ByteArrayOutputStream written = new ByteArrayOutputStream();
    private ByteBuffer reading;

    private ByteBuffer reader() {
        // The first read takes a snapshot of the bytes written so far, so anything written
        // afterwards is never read back; in the game, reads can follow later writes.
        if (reading == null) reading = ByteBuffer.wrap(written.toByteArray());
        return reading;
    }

    public FriendlyByteBuf writeInt(int value) {
        written.writeBytes(ByteBuffer.allocate(4).putInt(value).array());
        return this;
    }

    public int readInt() {
        return reader().getInt();
    }

    public FriendlyByteBuf writeBoolean(boolean value) {
        written.write(value ? 1 : 0);
        return this;
    }

    public boolean readBoolean() {
        return reader().get() != 0;
    }

    public FriendlyByteBuf m_130070_(String value) {
        return m_130072_(value, 32767);
    }

    public FriendlyByteBuf m_130072_(String value, int maxLength) {
        if (value.length() > maxLength) {
            throw new IllegalArgumentException("String too big (was " + value.length() + " characters, max " + maxLength + ")");
        }
        byte[] bytes = value.getBytes(StandardCharsets.UTF_8);
        // The byte length goes out here as a four-byte int; the game writes a VarInt.
        writeInt(bytes.length);
        written.writeBytes(bytes);
        return this;
    }

    public String m_130277_() {
        return m_130136_(32767);
    }

    public String m_130136_(int maxLength) {
        byte[] bytes = new byte[readInt()];
        reader().get(bytes);
        String value = new String(bytes, StandardCharsets.UTF_8);
        if (value.length() > maxLength) {
            throw new IllegalArgumentException("The received string length is longer than maximum allowed ("
                    + value.length() + " > " + maxLength + ")");
        }
        return value;
    }

    public FriendlyByteBuf m_130083_(Component component) {
        return m_130072_(MutableComponent.toJson(component).toString(), 262144);
    }

    public Component m_130238_() {
        return MutableComponent.fromJson(com.google.gson.JsonParser.parseString(m_130136_(262144)));
    }
}
