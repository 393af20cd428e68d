package com.dalvinor.jinweexlib.module.weexActionsheet;

import org.apache.weex.common.WXModule;

/**
 * The "actionSheet" module registered at initialize. Nothing in the tree names a method of it.
 */
public class WXActionSheetModule extends WXModule {
}
