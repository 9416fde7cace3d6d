package net.fabricmc.api;

/** Stand-in for the Fabric loader's environment type: the side a class belongs to. */
public enum EnvType {
    CLIENT,
    SERVER
}
