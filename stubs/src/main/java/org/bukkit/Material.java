// Stand-in for the server API: AIR and a handful of item materials.
package org.bukkit;

import java.util.Locale;

public enum Material {
    AIR, DIAMOND, DIAMOND_SWORD, NETHERITE_SWORD, BOW, STICK, TOTEM_OF_UNDYING;

    // Any case; null for an unknown name
    public static Material matchMaterial(String name) {
        try {
            return valueOf(name.toUpperCase(Locale.ROOT));
        } catch (IllegalArgumentException e) {
            return null;
        }
    }
}
