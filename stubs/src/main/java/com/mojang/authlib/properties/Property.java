// Stand-in of authlib's Property, written from the plug-in's calls (util/HeadItems): one named value of a profile.
package com.mojang.authlib.properties;

public class Property {
    private final String name;
    private final String value;

    public Property(String name, String value) {
        this.name = name;
        this.value = value;
    }
}
