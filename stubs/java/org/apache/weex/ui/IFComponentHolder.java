// Stand-in for the Weex engine's registered-component holder: what WXSDKEngine keeps per tag name.
package org.apache.weex.ui;

public interface IFComponentHolder extends ComponentCreator {
}
