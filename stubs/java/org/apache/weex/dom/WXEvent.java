// Stand-in for the Weex engine's list of the event types a component's script listens to.
package org.apache.weex.dom;

import java.util.ArrayList;

public class WXEvent extends ArrayList<String> {
}
