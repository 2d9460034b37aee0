/*
 * A set of Genre values whose membership uses Genre.equals and hashCode, which compare names
 * ignoring case.
 */
package com.brilavex.mediamodel;

import java.util.Collection;
import java.util.HashSet;

public class GenreFilter extends HashSet<Genre>
{

	private static final long serialVersionUID = -895811885471442591L;

	public GenreFilter()
	{
	}

	public GenreFilter(Collection<? extends Genre> collection)
	{
		super(collection);
	}

}
