package de.evrizo.im.injection;

import dagger.ObjectGraph;

/**
 * Holds the app-wide object graph. init must run before inject, or inject hits a null graph.
 */
public class Injector
{
	public static ObjectGraph graph;

	public static void init(Object... modules)
	{
		graph = ObjectGraph.create(modules);
	}

	public static void inject(Object o)
	{
		graph.inject(o);
	}

}
