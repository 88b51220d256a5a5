/*
 * Base class giving the current Unix time in seconds, cast to int.
 */
package zenbelix.easygpstracker;

class MyHandler{
	public int timestamp(){	
		long timeStamp = System.currentTimeMillis() / 1000;
		return (int)timeStamp;}
}
