/*
 * Holds no state; its only method, toString, prefixes "SUPPORT" to Object's default text.
 */
package ma.ribatis.karaz.desktop;

public class Support   {

	
	
	public String toString(){
		return "SUPPORT "+super.toString();
	}

}
