package de.fenrorel.player;

/**
 * Settings for one ad provider.
 */
public class adProvider
{
	public String sdk;
	public String provider;
	public int ad_player_resource;		//layout element
	/**
	 * This is an index into a resource array, not a resource id itself.
	 */
	public int ad_key_resource;			//resource id inside array
}
