/*
 * The stand-in host's player: an id and name, a 36-slot inventory, and a scheduler that runs the
 * player's tasks one at a time on a thread of its own until the player leaves.
 */
package standin;

import io.papermc.paper.threadedregions.scheduler.EntityScheduler;
import io.papermc.paper.threadedregions.scheduler.ScheduledTask;

import java.util.HashMap;
import java.util.UUID;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.TimeUnit;
import java.util.function.Consumer;

import org.bukkit.entity.Player;
import org.bukkit.inventory.ItemStack;
import org.bukkit.inventory.PlayerInventory;
import org.bukkit.plugin.Plugin;
import org.jetbrains.annotations.Nullable;

final class StandInPlayer implements Player, PlayerInventory, EntityScheduler {
    private final UUID uuid;
    private final String name;
    /**
     * Only the 36 storage slots exist, so getContents gives 36 entries, unlike Paper's player
     * inventory, whose contents also include the armour and off-hand slots.
     */
    private final ItemStack[] slots = new ItemStack[36];
    private final ExecutorService thread;
    private boolean retired;

    StandInPlayer(UUID uuid, String name) {
        this.uuid = uuid;
        this.name = name;
        this.thread = Executors.newSingleThreadExecutor(runnable -> {
            var t = new Thread(runnable, "stand-in-player-" + name);
            t.setDaemon(true);
            return t;
        });
    }

    @Override
    public UUID getUniqueId() {
        return uuid;
    }

    @Override
    public String getName() {
        return name;
    }

    @Override
    public PlayerInventory getInventory() {
        return this;
    }

    @Override
    public EntityScheduler getScheduler() {
        return this;
    }

    @Override
    public synchronized HashMap<Integer, ItemStack> addItem(ItemStack... items) {
        var leftovers = new HashMap<Integer, ItemStack>();
        for (int i = 0; i < items.length; i++) {
            var item = items[i];
            int left = item.getAmount();
            // Similar stacks are filled before empty slots are taken
            for (int pass = 0; pass < 2 && left > 0; pass++) {
                for (int slot = 0; slot < slots.length && left > 0; slot++) {
                    var current = slots[slot];
                    if (pass == 0 ? current == null || !current.isSimilar(item) : current != null) continue;
                    // An empty slot gets a new stack of only the item's type, so meta such as
                    // names is not carried over, unlike Bukkit, which stores a copy of the given
                    // item.
                    if (current == null) current = slots[slot] = new ItemStack(item.getType(), 0);
                    int moved = Math.min(left, item.getMaxStackSize() - current.getAmount());
                    current.setAmount(current.getAmount() + moved);
                    left -= moved;
                }
            }
            if (left > 0) {
                var leftover = item.clone();
                leftover.setAmount(left);
                leftovers.put(i, leftover);
            }
        }
        return leftovers;
    }

    @Override
    public synchronized ItemStack[] getContents() {
        var contents = new ItemStack[slots.length];
        for (int slot = 0; slot < slots.length; slot++) contents[slot] = slots[slot] == null ? null : slots[slot].clone();
        return contents;
    }

    @Override
    @Nullable
    public synchronized ScheduledTask run(Plugin plugin, Consumer<ScheduledTask> task, @Nullable Runnable retired) {
        if (this.retired) return null;
        var scheduled = new StandInServer.Task(plugin);
        thread.execute(() -> {
            if (!isRetired()) scheduled.run(task);
            else if (retired != null) retired.run();
        });
        return scheduled;
    }

    private synchronized boolean isRetired() {
        return retired;
    }

    /** The player has left: tasks still waiting get their retired callback, and this waits for them. */
    void retire() {
        synchronized (this) {
            retired = true;
            thread.shutdown();
        }
        try {
            thread.awaitTermination(5, TimeUnit.SECONDS);
        } catch (InterruptedException e) {
            Thread.currentThread().interrupt();
        }
    }
}
