/*
 * Links a Minecraft player to the TeamSpeak client with exactly the same nickname and gives that
 * client the configured server group. The work runs as a Bukkit async task, so the TeamSpeak
 * queries and database calls stay off the main server thread. The player is told the outcome in
 * chat, and the TeamSpeak client gets a private message.
 */
package britefen;

import com.github.theholywaffle.teamspeak3.TS3Api;
import com.github.theholywaffle.teamspeak3.api.wrapper.Client;
import com.github.theholywaffle.teamspeak3.api.wrapper.DatabaseClientInfo;

import org.bukkit.Bukkit;
import org.bukkit.entity.Player;

public class Ingame {


    /**
     * Expects a logged-in api, such as the one tsmain.connecting returns, and returns at once; the
     * player hears the result later from the async task.
     */
    static void runverify(Player player, TS3Api api) {
        Bukkit.getScheduler().runTaskAsynchronously(tsmain.getInstance(), new Runnable() {
            @Override
            public void run() {
                Client tsClient = api.getClientByNameExact(player.getName(), true);
                // Matching uses exact, case-sensitive equals, so a player named Sam is rejected
                // while only a TeamSpeak client called sam is online.
                if (!api.getClients().stream().anyMatch((client) -> (client.getNickname().equals(player.getName())))) {
                    player.sendMessage("§e[§bBriteFen§e] §4Error: §cYou need to have the same nickname in the Teamspeak.");
                } else {
                    String uuid = tsClient.getUniqueIdentifier();
                    String verified = SQLMethods.SQLInfo(player);
                    // When the stored value contains the text null, the player is treated as
                    // having no linked TeamSpeak identity yet, so the identity is saved for the
                    // first time. Otherwise the stored identity is swapped for the current one.
                    if (verified.contains("null")) {
                        int id = tsClient.getId();
                        SQLMethods.SQLUpdate(player, uuid);
                        api.sendPrivateMessage(id, "[color=purple][[/color][color=blue][b]BriteFen[/b][/color][color=purple]][/color] You verified with the account [b]" + player.getName() + "[/b].");
                        player.sendMessage("§e[§bBriteFen§e] §aSuccesfully verified with §6" + player.getName() + ".");
                        api.addClientToServerGroup(tsmain.getInstance().getConfig().getInt("Config.teamspeak.server.groupid"), tsClient.getDatabaseId());
                    } else {
                        if (!api.getClients().stream().anyMatch((client) -> (client.getNickname().equals(player.getName())))) {
                            player.sendMessage("§e[§bBriteFen§e] §4Error: §cYou need to have the same nickname in the Teamspeak.");
                        } else {
                            String oldUuid = SQLMethods.SQLSelect(player);
                            String newUuid = tsClient.getUniqueIdentifier();
                            int newDatabaseId = tsClient.getDatabaseId();
                            // The old identity may no longer be known to the server; then no group
                            // is removed and only the new client is added.
                            DatabaseClientInfo oldClient = api.getDatabaseClientByUId(oldUuid);
                            if (oldClient != null) {
                                api.removeClientFromServerGroup(tsmain.getInstance().getConfig().getInt("Config.teamspeak.server.groupid"), oldClient.getDatabaseId());
                            }
                            api.addClientToServerGroup(tsmain.getInstance().getConfig().getInt("Config.teamspeak.server.groupid"), newDatabaseId);
                            SQLMethods.SQLNewupdate(player, oldUuid, newUuid);
                            api.sendPrivateMessage(tsClient.getId(), "[color=purple][[/color][color=blue][b]BriteFen[/b][/color][color=purple]][/color] You verified with the account [b]" + player.getName() + "[/b].");
                            player.sendMessage("§e[§bBriteFen§e] §aSuccesfully verified with §6" + player.getName() + ".");
                        }
                    }
                }
            }
        });
    }
}
