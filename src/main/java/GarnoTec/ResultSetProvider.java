package GarnoTec;

/**
 * Supplies queries and reports whether it is ready.
 */
interface ResultSetProvider 
{
	/**
	 * Return the queries supplied by this provider.
	 */
	public Query[] getQueries();
	
	/** 
	 * Return true when the provider is ready.
	 */ 
	public boolean isReady();
}
