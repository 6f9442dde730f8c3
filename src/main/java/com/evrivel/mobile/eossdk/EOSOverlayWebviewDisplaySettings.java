/*
 * Plain mutable fields with no checks; a new instance has every flag false and every number zero.
 */
package com.evrivel.mobile.eossdk;

/** How a browser's WebView is shown; the hit box is in points. */
public final class EOSOverlayWebviewDisplaySettings
{
	public boolean bIsVisible;
	public boolean bHasCloseButton;
	public boolean bHasDarkenedBackground;
	public int ZIndex;
	public boolean bHitBox;
	public int HitBoxX;
	public int HitBoxY;
	public int HitBoxWidth;
	public int HitBoxHeight;
}
