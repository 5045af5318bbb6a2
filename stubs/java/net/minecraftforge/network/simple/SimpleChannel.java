// Stand-in for Forge's SimpleChannel: messages are encoded when sent, queued, and decoded and handled on the
// receiving side when the host next runs the queue (never inside the send call).
package net.minecraftforge.network.simple;

import java.util.ArrayDeque;
import java.util.Deque;
import java.util.HashMap;
import java.util.Map;
import java.util.function.BiConsumer;
import java.util.function.Function;
import java.util.function.Supplier;

import net.minecraft.client.Minecraft;
import net.minecraft.network.FriendlyByteBuf;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.server.level.ServerPlayer;
import net.minecraftforge.network.NetworkDirection;
import net.minecraftforge.network.NetworkEvent;
import net.minecraftforge.network.PacketDistributor;

/**
 * Messages are looked up by their exact runtime class and throw unless sent in the direction they
 * were registered for; the pending queue is static, so tasks from every channel run together in
 * the order they were sent.
 */
public class SimpleChannel {
    private static final Deque<Runnable> PENDING = new ArrayDeque<>();

    private final ResourceLocation name;
    private final Map<Class<?>, Message<?>> messages = new HashMap<>();

    public SimpleChannel(ResourceLocation name) {
        this.name = name;
    }

    private record Message<M>(int id, NetworkDirection direction, BiConsumer<M, FriendlyByteBuf> encoder,
                              Function<FriendlyByteBuf, M> decoder,
                              BiConsumer<M, Supplier<NetworkEvent.Context>> consumer) {
    }

    public <M> MessageBuilder<M> messageBuilder(Class<M> type, int id, NetworkDirection direction) {
        return new MessageBuilder<>(type, id, direction);
    }

    public class MessageBuilder<M> {
        private final Class<M> type;
        private final int id;
        private final NetworkDirection direction;
        private BiConsumer<M, FriendlyByteBuf> encoder;
        private Function<FriendlyByteBuf, M> decoder;
        private BiConsumer<M, Supplier<NetworkEvent.Context>> consumer;

        MessageBuilder(Class<M> type, int id, NetworkDirection direction) {
            this.type = type;
            this.id = id;
            this.direction = direction;
        }

        public MessageBuilder<M> encoder(BiConsumer<M, FriendlyByteBuf> encoder) {
            this.encoder = encoder;
            return this;
        }

        public MessageBuilder<M> decoder(Function<FriendlyByteBuf, M> decoder) {
            this.decoder = decoder;
            return this;
        }

        public MessageBuilder<M> consumerMainThread(BiConsumer<M, Supplier<NetworkEvent.Context>> consumer) {
            this.consumer = consumer;
            return this;
        }

        public void add() {
            for (Message<?> message : messages.values()) {
                if (message.id() == id) throw new IllegalStateException("Duplicate message id " + id + " on " + name);
            }
            messages.put(type, new Message<>(id, direction, encoder, decoder, consumer));
        }
    }

    @SuppressWarnings("unchecked")
    private <M> void queue(M message, NetworkDirection direction, ServerPlayer sender) {
        Message<M> registered = (Message<M>) messages.get(message.getClass());
        if (registered == null || registered.direction() != direction) {
            throw new IllegalArgumentException("Message " + message.getClass().getName() + " is not registered for " + direction);
        }
        FriendlyByteBuf buffer = new FriendlyByteBuf();
        registered.encoder().accept(message, buffer);
        PENDING.add(() -> {
            M decoded = registered.decoder().apply(buffer);
            NetworkEvent.Context context = new NetworkEvent.Context(sender);
            registered.consumer().accept(decoded, () -> context);
        });
    }

    public void sendToServer(Object message) {
        // Unlike Forge, which sends through the client's connection, this stub takes the sender
        // from the server player field and silently drops the message when that field is null.
        ServerPlayer player = Minecraft.m_91087_().serverPlayer;
        if (player != null) queue(message, NetworkDirection.PLAY_TO_SERVER, player);
    }

    public void send(PacketDistributor.PacketTarget target, Object message) {
        for (ServerPlayer player : target.players().get()) {
            if (player.client != null) queue(message, NetworkDirection.PLAY_TO_CLIENT, null);
        }
    }

    /** Handles every queued message, including those sent while handling; true when there were any. */
    public static boolean runQueue() {
        boolean ran = !PENDING.isEmpty();
        while (!PENDING.isEmpty()) PENDING.poll().run();
        return ran;
    }
}
