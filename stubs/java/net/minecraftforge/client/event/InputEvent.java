// Stand-in for Forge's InputEvent: input the client received.
package net.minecraftforge.client.event;

import net.minecraftforge.eventbus.api.Event;

public abstract class InputEvent extends Event {
    protected InputEvent() {}

    /** A key was pressed with no screen open. */
    public static class Key extends InputEvent {
    }
}
