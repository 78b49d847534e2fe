/*
 * Callback asking the implementer for list data of a RequestCode, answered with a boolean.
 */
package de.fenrorel.player;

public interface ListDataInterface
{
	boolean needListData(RequestCode rq);
}
