// Stand-in for the Weex engine's attribute map of a component.
package org.apache.weex.dom;

import java.util.HashMap;

public class WXAttr extends HashMap<String, Object> {
}
