/*
 * Parses delimited key-value reply strings into a key-sorted map, used by HttpFiles.uploadFile.
 */
package ma.ribatis.karaz.desktop;

import java.util.TreeMap;

public class Util implements Comparable<Util>  {

	public static Support support = new Support();
	public static TreeMap<String,String> asMap(String line,String sep, String eqls){
		TreeMap<String,String> map = new TreeMap<String,String>();
		// sep and eqls are regular expressions; pairs lacking eqls are dropped, and "a=b=c" keeps
		// only a→b.
		for(String kv:line.split(sep)){
			String tkns [] = kv.split(eqls);
			
			if((tkns!= null) && (tkns.length > 1) )
				map.put(tkns[0], tkns[1]);
		
		}
		
		return map; 
	}
	
	public String toString(){
		return "UTIL "+super.toString() + " "+support;
	}

	/*(non-Javadoc)
	 * @see java.lang.Comparable#compareTo(java.lang.Object)
	 */
	public int compareTo(Util o) {
		return 0;
	}
}
