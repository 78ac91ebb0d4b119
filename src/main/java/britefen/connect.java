/*
 * Starts the bot side of the TeamSpeak connection: it announces itself, parks the query client in
 * the configured bot channel and listens for server events. Private text messages are answered as
 * simple commands. Each joining client gets a welcome message and a row in TsActionPoints.
 * connection needs an api that has already logged in and selected a server, and the tables must
 * already exist; tsmain.onEnable calls it in that order.
 */
package britefen;

import com.github.theholywaffle.teamspeak3.TS3Api;
import com.github.theholywaffle.teamspeak3.api.TextMessageTargetMode;
import com.github.theholywaffle.teamspeak3.api.event.ChannelCreateEvent;
import com.github.theholywaffle.teamspeak3.api.event.ChannelDeletedEvent;
import com.github.theholywaffle.teamspeak3.api.event.ChannelDescriptionEditedEvent;
import com.github.theholywaffle.teamspeak3.api.event.ChannelEditedEvent;
import com.github.theholywaffle.teamspeak3.api.event.ChannelMovedEvent;
import com.github.theholywaffle.teamspeak3.api.event.ChannelPasswordChangedEvent;
import com.github.theholywaffle.teamspeak3.api.event.ClientJoinEvent;
import com.github.theholywaffle.teamspeak3.api.event.ClientLeaveEvent;
import com.github.theholywaffle.teamspeak3.api.event.ClientMovedEvent;
import com.github.theholywaffle.teamspeak3.api.event.PrivilegeKeyUsedEvent;
import com.github.theholywaffle.teamspeak3.api.event.ServerEditedEvent;
import com.github.theholywaffle.teamspeak3.api.event.TS3Listener;
import com.github.theholywaffle.teamspeak3.api.event.TextMessageEvent;
import com.github.theholywaffle.teamspeak3.api.wrapper.Channel;
import com.github.theholywaffle.teamspeak3.api.wrapper.ClientInfo;

import java.sql.PreparedStatement;
import java.sql.SQLException;
import java.util.Date;

import org.bukkit.Bukkit;

public class connect {

    public static void connection(TS3Api api) {
        api.sendServerMessage("BriteFen-Bot is online!");
        Channel botChannel = api.getChannelByNameExact(tsmain.getInstance().getConfig().getString("Config.teamspeak.server.botchannel"), true);
        // When no channel has exactly the configured name, the query stays in its current channel.
        if (botChannel != null) {
            api.moveQuery(botChannel.getId());
        }
        // Events are registered with the server so that the listener added below receives
        // notifications.
        api.registerAllEvents();

        api.addTS3Listeners(new TS3Listener() {
            @Override
            public void onTextMessage(TextMessageEvent event) {
                // Only private messages to the bot are handled; channel and server chat are
                // ignored. Commands match by prefix in this order, so !helpme counts as !help and
                // any text after a command is ignored.
                if (event.getTargetMode() == TextMessageTargetMode.CLIENT) {
                    if (event.getMessage().startsWith("!help")) {
                        api.sendPrivateMessage(event.getInvokerId(), "Available commands for the [color=red]\'BriteFen\'[/color] Lite-Version:\nTeamspeak-Commands:\n!info\n!player\n!help\nMinecraft-Commands:\n/ts verify");
                    } else if (event.getMessage().startsWith("!player")) {
                        api.sendPrivateMessage(event.getInvokerId(), "A total of [b]" + Bukkit.getOnlinePlayers().size() + "/" + Bukkit.getMaxPlayers() + "[/b] users are online.");
                    } else if (event.getMessage().startsWith("!info")) {
                        // Looks up the sender's own client details and echoes them back privately;
                        // the date is printed in Date's default text form.
                        ClientInfo User = api.getClientInfo(event.getInvokerId());
                        String ip = User.getIp();
                        int connections = User.getTotalConnections();
                        Date lastconnect = User.getLastConnectedDate();
                        String country = User.getCountry();
                        String platform = User.getPlatform();
                        String version = User.getVersion();
                        api.sendPrivateMessage(event.getInvokerId(), "\n[color=purple]Clientinformation:[/color]\n\nYour IP: [b]" + ip + "[/b]\nYour connections: [b]" + connections + "[/b]\nLast visit: [b]" + lastconnect + "[/b]\nCountry: [b]"
                                + country + " [/b]\nPlatform/Version: [b]" + platform + "[/b]/[b]" + version + "[/b]\n\nThis is the Lite-Version of [color=cyan]\'BriteFen\'[/color]");
                    } else if (event.getInvokerId() != api.whoAmI().getId()) {
                        // Any other private text gets a hint, unless it comes from the bot's own
                        // id, so the bot never answers its own messages.
                        api.sendPrivateMessage(event.getInvokerId(), "[color=red]!help[/color] lists the available commands.");
                    }
                }
            }

            // The remaining handlers are left empty, so these event types arrive but have no
            // effect.
            @Override
            public void onServerEdit(ServerEditedEvent event) {
            }

            public void onClientJoin(ClientJoinEvent event) {
                // The %player% placeholder is replaced with the joining nickname. With the default
                // text, a client named Sam reads Welcome on the server [b]Sam[/b] ...; a
                // configured text without the placeholder is sent unchanged.
                api.sendPrivateMessage(event.getClientId(), tsmain.getInstance().getConfig().getString("Config.teamspeak.server.joinmessage").replace("%player%", event.getClientNickname()));
                // A new UUID starts with 0 points, verified 'false', its database id and the
                // placeholder name. ON DUPLICATE KEY UPDATE UUID=UUID turns a repeat join into a
                // no-op, so stored points and verification survive reconnects.
                try (PreparedStatement s = SQL.sqlconnecting().prepareStatement("insert into TsActionPoints(UUID,tsactivipoints,verified,databaseid,mcname) values (?,0 ,'false' ,? ,'name')ON DUPLICATE KEY UPDATE UUID=UUID;")) {
                    s.setString(1, event.getUniqueClientIdentifier());
                    s.setString(2, String.valueOf(event.getClientDatabaseId()));
                    s.execute();
                } catch (SQLException e) {
                    // A database error on any join disables the whole plugin rather than skipping
                    // that row.
                    System.out.println("[BriteFen] Disabling cause of SQLError");
                    Bukkit.getPluginManager().disablePlugin(tsmain.getInstance());
                }
            }

            @Override
            public void onClientLeave(ClientLeaveEvent event) {
            }

            @Override
            public void onClientMoved(ClientMovedEvent event) {
            }

            @Override
            public void onChannelEdit(ChannelEditedEvent event) {
            }

            @Override
            public void onChannelDescriptionChanged(ChannelDescriptionEditedEvent event) {
            }

            @Override
            public void onChannelPasswordChanged(ChannelPasswordChangedEvent event) {
            }

            @Override
            public void onChannelMoved(ChannelMovedEvent event) {
            }

            @Override
            public void onChannelCreate(ChannelCreateEvent event) {
            }

            @Override
            public void onChannelDeleted(ChannelDeletedEvent event) {
            }

            @Override
            public void onPrivilegeKeyUsed(PrivilegeKeyUsedEvent event) {
            }
        });
    }
}
