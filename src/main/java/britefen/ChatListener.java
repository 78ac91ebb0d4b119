/*
 * Forwards Minecraft chat to TeamSpeak: each chat event this listener receives is sent as one
 * channel message through the object tsmain.connecting() returns, with the player's name in bold
 * [b] tags.
 */
package britefen;

import org.bukkit.event.EventHandler;
import org.bukkit.event.Listener;
import org.bukkit.event.player.AsyncPlayerChatEvent;

public class ChatListener implements Listener {

    @EventHandler
    public void onChat(AsyncPlayerChatEvent event) {
        tsmain.connecting().sendChannelMessage("[b]" + event.getPlayer().getName() + "[/b]: " + event.getMessage());
    }
}
