// Stand-in for Fabric Loader's Version, written from this mod's calls.
package net.fabricmc.loader.api;

@FunctionalInterface
public interface Version {
    String getFriendlyString();
}
