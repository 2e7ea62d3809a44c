/*
 * Looks up translated strings from .strings files of "key" = "value"; entries stored in
 * per-language asset folders such as en/Localizable.strings, using only static state. Ini stores
 * the context, fixes the language code and creates the cache, and it must run before any lookup. A
 * lookup asks GetTable for the named table. On first use GetTable finds a file via GetTablePath
 * and FileExists, reads it in GetTableData, strips comments with DeleteComments and parses the
 * quoted pairs with GetKeysAndValuesFromTableData. It then caches the map by table name, and a key
 * with no translation comes back unchanged.
 */
package de.brireria.functions;

import android.content.Context;
import android.content.res.AssetManager;
import android.util.Log;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.util.HashMap;
import java.util.Locale;
import java.util.Map;

public class SWLocalizationManager {
    
    /**
     * Read by GetTablePath and set only in Ini, so a locale change after Ini is not seen by table
     * lookups.
     */
    public static String languageIdentifier = "en";
    public static final String suffix = ".strings";
    public static final String defaultIdentifier = "en";
    /**
     * Cache from table name to parsed map, keyed by name only, so a loaded table is reused until
     * Ini creates a new cache.
     */
    public static Map< String , Map<String,String>> dict;
    public static Context context;
    public static AssetManager assets;
        
        
    //Init Methode (muss gesetzte werden)
    public static void Ini(android.content.Context con)
    {
    	context=con;
    	languageIdentifier=getCurrentLanguage();
        dict = new HashMap< String , Map<String,String> >();
    }
     
    /**
     * Returns the raw text of Localizable.strings for the current locale, e.g. language de reads
     * de/Localizable.strings, with its lines joined without separators. Unlike GetTablePath it
     * reads the locale on every call and has no fallback to en; a read error returns the text read
     * so far, often empty.
     */
    public static String getLocalizableString() {
		// Sting Ablage im assets fuer alle Sprachen "Localizable.strings"
    	String sprache=getCurrentLanguage();
    	
    	String name = sprache+"/Localizable"+".strings";
    	
    	String rueckgabe="";
    	try {
			InputStream in = context.getResources().getAssets().open(name);

			InputStreamReader isr = new InputStreamReader(in,"UTF-8");
			BufferedReader buffreader = new BufferedReader(isr);
			String readString = buffreader.readLine();
			 while (readString != null) {
				rueckgabe=rueckgabe+readString;
				readString = buffreader.readLine();
			 }
			 
			 in.close();
		} catch (IOException e) {
			Log.d("LocalizationManager", "Error reading input stream");
			e.printStackTrace();
		}	
     
    	return  rueckgabe;
    }    
    
  
   
    /**
     * Returns the translation for key from the named table, or key itself when there is no entry;
     * e.g. a missing "btn_ok" returns "btn_ok".
     */
    public static String LocalizedStringFromTable(String key,String table)
    {
        String output = key;
        Map<String,String> tab=GetTable(table);
        
        if(tab!=null)
        {
            String value = tab.get(key);
            if(value != null)
            {
                output = value;
            }
        }
        return output;
    }
    

    /**
     * Same lookup as LocalizedStringFromTable with the table fixed to Localizable, plus a debug
     * log of the loaded keys.
     */
    public static String LocalizedString(String key)
    {
        String table="Localizable";
        String output = key;
        
        Map<String,String> tab=GetTable(table);
        Log.d("Table","KeySet: "+tab.keySet());
        if(tab!=null)
        {
            
            String value = tab.get(key);
            if(value != null)
            {
                output = value;
            }
        }
        return output;
        
    }
    
    public static String getCurrentLanguage(){
    	
    	String language=Locale.getDefault().getLanguage();
    	Log.d("Language:",language);
    	return language;
  	
    }
    
    
    
    
    
    
    /**
     * Lazily caches the context's AssetManager, so context must have been set by Ini.
     */
    public static AssetManager Assets()
    {
        if(assets == null)
        {
            assets= context.getAssets();
        }
        
        return assets;
    }
    


   
   //// Funktionen/////
    
    
    protected static String DeleteComments(String s)
    {
    	String rueckgabe=s;
        boolean searchForEndOfBlock = false;
        boolean searchForLineEnding = false;
        boolean deleteComplete = false;
        boolean inQuotes = false;
        char last = 'a';
        int delete1 = 0;
        int delete2 = 0;
        for(int i=0; i < s.length(); i++)
        {
            if(s.charAt(i) == '"' && last != '\\' && searchForEndOfBlock == false && searchForLineEnding == false) inQuotes = !inQuotes;
            if(s.charAt(i) == '/')
            {
                if(last == '/' && searchForEndOfBlock == false && inQuotes == false)
                {
                    //erkennt "//"
                    searchForLineEnding = true;
                    // delete1 points at the first slash of the pair, so the whole // is removed.
                    delete1 = i-1;
                }
                
                if(last == '*' && searchForEndOfBlock == true && searchForLineEnding == false)
                {
                    //erkennt "*/"
                    deleteComplete = true;
                    delete2 = i;
                    break;
                }
            }
            else
            {
                if(s.charAt(i) == '*')
                {
                    //erkennt "/*"
                    if(last == '/' && searchForLineEnding == false && inQuotes == false)
                    {
                        searchForEndOfBlock = true;
                        delete1 = i-1;
                    }
                }
                else
                {
                    if(searchForLineEnding == true && s.charAt(i) == '\n')
                    {
                        //erkennt Zeilenende "\n"
                        deleteComplete = true;
                        delete2 = i;
                        break;
                    }
                }
            }
            // A line comment on the last line with no trailing newline runs to the end of the
            // text.
            if(i==s.length()-1 && searchForLineEnding == true && deleteComplete == false)
            {
                deleteComplete = true;
                delete2 = i;
                break;
            }
            last = s.charAt(i);
        }
        if(deleteComplete || searchForEndOfBlock == false)
        {
            if(deleteComplete)
            {
            	
            	String neu1="";
            	String neu2="";
            	
            	// Example: for "a=b; //x\nc=d;" delete1 is 5 and delete2 is 8 (the newline), so
            	// neu1 is "a=b; " and neu2 is "c=d;". A comment at index 0 leaves neu1 empty, and
            	// one ending at the last character leaves neu2 empty.
            	if(delete1>0) neu1=s.substring(0,delete1);
            	if(delete2<s.length()-1) neu2=s.substring(delete2+1);
            	if(delete2<s.length()-1)delete2=delete2+1;
            	 
            	
            	
                // delete s from delete1 to delete2
                
            	rueckgabe =neu1+neu2;
            	
            	if(rueckgabe.contains("//") || rueckgabe.contains("/*") || rueckgabe.contains("*/")) rueckgabe=DeleteComments(rueckgabe);
               
            }
            else
            {
            	rueckgabe=s;
            }
        }
         
        return rueckgabe;
        
            
    }
    
    
    protected static Map<String, String> GetTableData(String filePath)
    {
        // Reads the asset as UTF-8 and puts back a newline after each line so line comments end
        // where they did in the file; returns an empty map when context is null or reading fails.
        Map<String, String> tableData = new HashMap<String, String>();
        if(context!=null)
        {
            try
            {
                InputStreamReader reader = new InputStreamReader(Assets().open(filePath), "UTF-8");
                BufferedReader br = new BufferedReader(reader);
                StringBuilder strbldr  = new StringBuilder();
                String line;
                while((line = br.readLine()) !=null)
                {
                    line+='\n';
                    strbldr.append(line);
                }
                String laststring = strbldr.toString();
                if(laststring.contains("//") || laststring.contains("/*") || laststring.contains("*/"))
                {
            		laststring=DeleteComments(laststring);
                    
                }
                if(laststring!=null)
                {
                    tableData = GetKeysAndValuesFromTableData(tableData, laststring);
                }
                br.close();
                reader.close();
            }
            catch (IOException e) {
           	 e.printStackTrace();
            }
            
            
        }
        return tableData;
    }
    
    
    /**
     * Splits the text on every ';' and each piece on every '=', so a semicolon or equals sign
     * inside a quoted value breaks that entry. Pieces that do not split into exactly two parts are
     * skipped, which also drops the whitespace after the last ';'. Example: ' "title" = "Start" '
     * gives key title and value Start.
     */
    protected static Map<String, String> GetKeysAndValuesFromTableData(Map<String, String> tableData, String tabledata)
    {
        String[] keysAndValues = tabledata.split(";");
        for(int i=0; i<keysAndValues.length;i++)
        {
        	String[] keyAndValue = keysAndValues[i].split("=");
            if(keyAndValue.length != 2)
            {
            	if( keyAndValue.length>2)
            	{
            		Log.v("LocalizationHelper","File is corrupted (Semikolon) near:"+keyAndValue[0]);
            	}
            }
            else
            {
            	keyAndValue[0]=keyAndValue[0].trim();
                keyAndValue[1]=keyAndValue[1].trim();
                // Keys and values must be quoted with at least one character between the quotes.
                // Any bad key or value stops the loop with break, so every entry after it is lost
                // while earlier entries stay.
                if(keyAndValue[0].length() < 3 ||keyAndValue[0].charAt(0)!= '\"' || keyAndValue[0].charAt(keyAndValue[0].length()-1)!='\"')
                {
                    if(keyAndValue[0].length() < 3)
                    {
                    	Log.v("LocalizationHelper","File is corrupted (length<3) near:"+keyAndValue[0]);
                    	break;
                    }
                    else
                    {
                        if(keyAndValue[0].charAt(0)!= '\"')
                        {
                        	Log.v("LocalizationHelper","File is corrupted (index 0 !=\") near:"+keyAndValue[0]);
                        	break;
                        }
                        else
                        {
                            if(keyAndValue[0].charAt(keyAndValue[0].length()-1)!='\"')
                            {
                            	Log.v("LocalizationHelper","File is corrupted (index last !=\") near:"+keyAndValue[0]);	
                            }
                            break;
                        }
                    }
                    
                }
                else
                {
                    keyAndValue[0]=keyAndValue[0].substring(1, (keyAndValue[0].length()-1));
                    if(keyAndValue[1].length() < 3 || keyAndValue[1].charAt(0) != '\"' || keyAndValue[1].charAt(keyAndValue[1].length()-1)!='\"')
                    {
                        if(keyAndValue[1].length() < 3)
                        {
                        	Log.v("LocalizationHelper","File is corrupted (length<3) near:"+keyAndValue[1]);
                        	Log.v("LocalizationHelper","Key:"+keyAndValue[0]);
                        	break;
                        }
                        else
                        {
                            if(keyAndValue[1].charAt(0) != '\"')
                            {
                            	Log.v("LocalizationHelper","File is corrupted (index 0 !=\") near:"+keyAndValue[1]);
                            	break;
                            }
                            else
                            {
                                if(keyAndValue[1].charAt(keyAndValue[1].length()-1)!='\"')
                                {
                                	Log.v("LocalizationHelper","File is corrupted (index last !=\") near:"+keyAndValue[1]);
                                }
                                break;
                            }
                        }
                        
                    }
                    else{
                    	keyAndValue[1]=keyAndValue[1].substring(1, (keyAndValue[1].length()-1));
                    }
                    
                    // Quotes are stripped but escapes inside are kept as written; a repeated key
                    // keeps its last value.
                    tableData.put(keyAndValue[0], keyAndValue[1]);
                }
            }
        }
        return tableData;
    }
    
    
    /**
     * Loads a table on first request and caches it, including an empty map when no file is found,
     * so a missing table does not hit the assets again.
     */
    protected static Map<String,String> GetTable(String table)
    {
    	
        Map<String,String> tab=dict.get(table);
        if(tab== null)
        {
            String path = GetTablePath(table);
            // GetTablePath returns its initial literal when nothing is found, which is the case
            // this identity check catches.
            if(path=="")
            {
            	tab=new HashMap<String,String>();
            }
            else
            {
                tab = GetTableData(path);	
            }
            
            dict.put(table, tab);
        }
        
        
        return tab;
        
    }
    
    
    
    
    
    /**
     * Prefers languageIdentifier/table.strings and falls back to en/table.strings. It returns an
     * empty path when neither exists, or when the language is en and its file is missing. Example:
     * language fr with no fr folder yields en/Localizable.strings if that file exists.
     */
    protected static String GetTablePath(String table)
    {
        String path="";
    	boolean checkdefault =false;
        
        // An empty directory name lists the asset root; matching ignores case, but the path built
        // below uses the identifier as stored.
        if( FileExists("",languageIdentifier))
        {
        	
            // prüfen ob die Datei in der richtigen Sprache vorliegt
            if( FileExists(languageIdentifier,table+suffix))
            {
                
                path = languageIdentifier+"/"+table+suffix;
            }
            else
            {
                checkdefault =true;
            }
            
           
        }
        else
        {
            checkdefault =true;
        }
        
        if(checkdefault && !languageIdentifier.equalsIgnoreCase(defaultIdentifier) )
        {
            //Wenn die Default datei noch i.o. ist
            if(FileExists("",defaultIdentifier))
            {
                //Wenn die Datei in der Defaultsprache gefunden wird
                if( FileExists(defaultIdentifier,table+suffix))
                {
                	
                    path = defaultIdentifier+"/"+table+suffix;
                   
                }
                
               
            }
            
        }
       
        return path;
        
    }
    
    
    
    
    
    
    
    
    
    
    //+ Funktionen um Assets zu durchsuchen
    public static void displayFiles(String name,int depth)
    {
        // Logs the asset tree below name, indenting three spaces per depth level; start with depth
        // 0 and an empty name to log the whole tree. At depth 0 children are passed without a
        // prefix so root entries get no leading slash, and deeper levels join with '/'. Recursion
        // stops where list returns no entries, and a listing error is only logged.
        String[] stringList;
        int i;
        try {
            stringList = Assets().list(name);
            String prefix="";
            if(depth>0)
            {
                for(i=0;i<depth;i++)
                {
                    prefix+="   ";
                    
                }
            }
            
            if (stringList != null) {
                for (i=0;i< stringList.length;i++) {
                    Log.v("Assets:",prefix+ name + "/" +stringList[i]);
                    if(depth>=1)
                    {
                      displayFiles(name + "/" +stringList[i],depth+1);
                        
                    }
                    else
                    {
                        displayFiles(stringList[i],depth+1);
                        
                    }
                    
                }
            }
            
        } catch (IOException  e)
        {
            Log.v("List error:", "can't list" +  name);
            
        }
        
        
        
        
    }
    
    /**
     * True when the asset directory name directly contains an entry equal to search ignoring case;
     * an IOException counts as not found.
     */
    protected static boolean FileExists(String name,String search)
    {
        String[] list;
        
        try
        {
            list = Assets().list(name);
            if (list != null)
            {
                for (int q = 0; q < list.length; q++)
                {
                    if(list[q].equalsIgnoreCase(search))
                    {
                        return true;
                        
                    }
                    
                }
                
            }
        }
        catch(IOException e)
        {
            
        }
        return false;
        
    }


}
