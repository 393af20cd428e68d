// Stand-in for the Weex engine's checked exception, thrown when a registration is invalid.
package org.apache.weex.common;

public class WXException extends Exception {
    public WXException(String message) {
        super(message);
    }
}
