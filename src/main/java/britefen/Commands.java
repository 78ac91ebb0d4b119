/*
 * Handles the /ts command: only a player giving the single argument "verify", in any letter case,
 * starts Ingame.runverify; any other sender or argument list gets the usage text.
 */
package britefen;

import org.bukkit.command.Command;
import org.bukkit.command.CommandExecutor;
import org.bukkit.command.CommandSender;
import org.bukkit.entity.Player;

public class Commands implements CommandExecutor {

    @Override
    public boolean onCommand(CommandSender sender, Command command, String label, String[] args) {
        if (sender instanceof Player && args.length == 1 && args[0].equalsIgnoreCase("verify")) {
            Ingame.runverify((Player) sender, tsmain.connecting());
        } else {
            sender.sendMessage("§e[§bBriteFen§e] §cUsage: §6/ts verify");
        }
        // Returning true tells Bukkit the command was handled, so it shows no usage text of its
        // own.
        return true;
    }
}
