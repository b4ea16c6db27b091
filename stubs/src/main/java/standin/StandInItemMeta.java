// Stand-in server (not part of the API): the one kind of item meta, a display name and lore lines.
package standin;

import java.util.ArrayList;
import java.util.List;
import java.util.Objects;

import org.bukkit.inventory.meta.ItemMeta;

/**
 * Holds only a display name and lore; enchantments, flags and the other meta a Bukkit ItemMeta
 * carries don't exist, so equality rests on those two alone.
 */
public final class StandInItemMeta implements ItemMeta {
    private String displayName;
    private List<String> lore;

    @Override public boolean hasDisplayName() { return displayName != null && !displayName.isEmpty(); }
    @Override public String getDisplayName() { return displayName == null ? "" : displayName; }
    @Override public void setDisplayName(String name) { displayName = name; }
    @Override public boolean hasLore() { return lore != null && !lore.isEmpty(); }
    @Override public List<String> getLore() { return lore == null ? null : new ArrayList<>(lore); }
    @Override public void setLore(List<String> lore) { this.lore = lore == null ? null : new ArrayList<>(lore); }

    @Override
    public StandInItemMeta clone() {
        StandInItemMeta c = new StandInItemMeta();
        c.displayName = displayName;
        c.setLore(lore);
        return c;
    }

    @Override
    public boolean equals(Object o) {
        if (!(o instanceof StandInItemMeta)) return false;
        StandInItemMeta s = (StandInItemMeta) o;
        return getDisplayName().equals(s.getDisplayName()) && Objects.equals(hasLore() ? lore : null, s.hasLore() ? s.lore : null);
    }

    @Override public int hashCode() { return Objects.hash(getDisplayName(), hasLore() ? lore : null); }
    @Override public String toString() { return "name=" + displayName + ", lore=" + lore; }
}
