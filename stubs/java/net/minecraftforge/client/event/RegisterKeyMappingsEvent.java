// Stand-in for Forge's RegisterKeyMappingsEvent: collects the key mappings mods register.
package net.minecraftforge.client.event;

import net.minecraft.client.KeyMapping;
import net.minecraftforge.eventbus.api.Event;

public class RegisterKeyMappingsEvent extends Event {
    public RegisterKeyMappingsEvent() {}

    /** Nothing to keep: every KeyMapping already counts the presses of its key from the moment it is made. */
    public void register(KeyMapping mapping) {
    }
}
