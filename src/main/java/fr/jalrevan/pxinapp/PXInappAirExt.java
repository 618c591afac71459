package fr.jalrevan.pxinapp;

import com.adobe.fre.FREContext;
import com.adobe.fre.FREExtension;

// -----------------------------------------------------------------------------
/**
 *	@brief Classe related to the Extention
 */
public class PXInappAirExt implements FREExtension
{
	// -----------------------------------------------------------------------------
	/**
	 *	@brief Initialisation
	 */
	public void initialize()
	{
	}

	// -----------------------------------------------------------------------------
	/**
	 *	@brief Create a context
	 *	@return Return the created context
	 */
	public FREContext createContext(String contextType)
	{
		// Every context type gets the same context class; contextType is not checked.
		return (new PXInappAirCtx());
	}

	// -----------------------------------------------------------------------------
	/**
	 *	@brief Called to dispose class
	 */
	@Override
	public void dispose()
	{
	}
};
