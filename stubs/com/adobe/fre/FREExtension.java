/*
 * Stand-in for the Adobe AIR runtime's FREExtension: the runtime creates the extension by class
 * name, initializes it and asks it for a context.
 */
package com.adobe.fre;

public interface FREExtension
{
	void initialize();

	FREContext createContext(String contextType);

	void dispose();
}
