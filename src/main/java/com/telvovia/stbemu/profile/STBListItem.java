/*
 * Immutable holder of a UUID, a title and an int position, all set once in the constructor.
 */
package com.telvovia.stbemu.profile;

import java.util.UUID;

public class STBListItem {
    public final UUID uuid;
    public final String title;
    public final int position;

    public STBListItem(UUID uuid, String title, int position) {
        this.uuid = uuid;
        this.title = title;
        this.position = position;
    }
}
