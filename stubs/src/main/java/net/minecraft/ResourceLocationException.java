// Stand-in for Minecraft's ResourceLocationException: an id that is not a valid resource location.
package net.minecraft;

public class ResourceLocationException extends RuntimeException {
    public ResourceLocationException(String message) {
        super(message);
    }
}
