// Stand-in for the server API: the type of a persistent value.
package org.bukkit.persistence;

public interface PersistentDataType<Z> {

    PersistentDataType<String> STRING = () -> String.class;

    Class<Z> getComplexType();
}
