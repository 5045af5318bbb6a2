// Stand-in for Forge's RegisterKeyMappingsEvent: collects the key mappings mods register.
package net.minecraftforge.client.event;

import java.util.ArrayList;
import java.util.List;

import net.minecraft.client.KeyMapping;
import net.minecraftforge.eventbus.api.Event;

public class RegisterKeyMappingsEvent extends Event {
    private final List<KeyMapping> registered = new ArrayList<>();

    public RegisterKeyMappingsEvent() {}

    public void register(KeyMapping mapping) {
        registered.add(mapping);
    }

    public List<KeyMapping> getRegistered() {
        return registered;
    }
}
