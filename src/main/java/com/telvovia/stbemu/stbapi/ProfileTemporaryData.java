package com.telvovia.stbemu.stbapi;

import java.util.HashMap;

/**
 * Data that the page keeps for the current profile while it runs; wiped when the portal reloads.
 */
public class ProfileTemporaryData extends HashMap<String, String> {
    private static final ProfileTemporaryData instance = new ProfileTemporaryData();

    public static ProfileTemporaryData getInstance() {
        return instance;
    }

    public void clean() {
        clear();
    }
}
