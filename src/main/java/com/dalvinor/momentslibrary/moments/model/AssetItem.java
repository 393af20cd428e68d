package com.dalvinor.momentslibrary.moments.model;

/**
 * A face: the text that stands for it in a post and the asset picture drawn in its place.
 */
public final class AssetItem {
	public String text;
	public String assetPath;

	public AssetItem(String text, String assetPath) {
		this.text = text;
		this.assetPath = assetPath;
	}
}
