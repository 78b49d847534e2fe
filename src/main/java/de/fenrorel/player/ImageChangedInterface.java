/*
 * Single no-argument callback, onImageChanged, that implementers react to.
 */
package de.fenrorel.player;

public interface ImageChangedInterface
{
	public void onImageChanged();
}
