package britefen;

import com.github.theholywaffle.teamspeak3.TS3Api;
import com.github.theholywaffle.teamspeak3.api.wrapper.Client;
import com.github.theholywaffle.teamspeak3.api.wrapper.DatabaseClientInfo;

import org.bukkit.Bukkit;
import org.bukkit.entity.Player;

public class Ingame {


    static void runverify(Player player, TS3Api api) {
        Bukkit.getScheduler().runTaskAsynchronously(tsmain.getInstance(), new Runnable() {
            @Override
            public void run() {
                Client Client1 = api.getClientByNameExact(player.getName(), true);
                if (!api.getClients().stream().anyMatch((client) -> (client.getNickname().equals(player.getName())))) {
                    player.sendMessage("§e[§bBriteFen§e] §4Error: §cYou need to have the same nickname in the Teamspeak.");
                } else {
                    String uuid = Client1.getUniqueIdentifier();
                    String foo = SQLMethods.SQLInfo(player);
                    if (foo.contains("null")) {
                        int id = Client1.getId();
                        SQLMethods.SQLUpdate(player, uuid);
                        api.sendPrivateMessage(id, "[color=purple][[/color][color=blue][b]BriteFen[/b][/color][color=purple]][/color] You verified with the account [b]" + player.getName() + "[/b].");
                        player.sendMessage("§e[§bBriteFen§e] §aSuccesfully verified with §6" + player.getName() + ".");
                        api.addClientToServerGroup(tsmain.getInstance().getConfig().getInt("Config.teamspeak.server.groupid"), Client1.getDatabaseId());
                    } else {
                        if (!api.getClients().stream().anyMatch((client) -> (client.getNickname().equals(player.getName())))) {
                            player.sendMessage("§e[§bBriteFen§e] §4Error: §cYou need to have the same nickname in the Teamspeak.");
                        } else {
                            String uuid1 = SQLMethods.SQLSelect(player);
                            String uuids = Client1.getUniqueIdentifier();
                            int dbid1 = Client1.getDatabaseId();
                            DatabaseClientInfo dbids = api.getDatabaseClientByUId(uuid1);
                            if (dbids != null) {
                                api.removeClientFromServerGroup(tsmain.getInstance().getConfig().getInt("Config.teamspeak.server.groupid"), dbids.getDatabaseId());
                            }
                            api.addClientToServerGroup(tsmain.getInstance().getConfig().getInt("Config.teamspeak.server.groupid"), dbid1);
                            SQLMethods.SQLNewupdate(player, uuid1, uuids);
                            api.sendPrivateMessage(Client1.getId(), "[color=purple][[/color][color=blue][b]BriteFen[/b][/color][color=purple]][/color] You verified with the account [b]" + player.getName() + "[/b].");
                            player.sendMessage("§e[§bBriteFen§e] §aSuccesfully verified with §6" + player.getName() + ".");
                        }
                    }
                }
            }
        });
    }
}
