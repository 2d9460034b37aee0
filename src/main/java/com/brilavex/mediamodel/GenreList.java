/*
 * An ordered list of Genre objects with shortcuts to the name or ID at an index.
 */
package com.brilavex.mediamodel;

import java.util.Collection;

public class GenreList extends ObjectList<Genre>
{

	private static final long serialVersionUID = -5370689126275459276L;

	public GenreList()
	{
	}

	public GenreList(Collection<? extends Genre> collection)
	{
		super(collection);
	}

	public String nameAt(int index)
	{
		return elementAt(index).getName();
	}

	public int idAt(int index)
	{
		return elementAt(index).getId();
	}

	/**
	 * Genres whose names match ignoring case collapse into one entry of the returned set.
	 */
	public GenreFilter toFilter()
	{
		return new GenreFilter(this);
	}
}
