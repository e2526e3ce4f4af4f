package tangram.services;

/**
 National language support.
 */
public final class Nat {
    
    private Nat() {
    }
    
    /**
     Returns National string phrase (without parameters).
     
     @param phrase Phrase.
     @return National phrase.
     */
    public static String nox(String phrase) {
        return phrase;
    }
    
    /**
     Returns formatted National string phrase.
     
     @param phrase Phrase.
     @param args Replacements for '%1', '%2', …
     @return National phrase.
     */
    public static String nox(String phrase, Object ... args) {
        return format(phrase, args);
    }
    
    /**
     Returns formatted National string phrase.
     
     @param phrase Phrase.
     @param args Replacements for '%1', '%2', …
     @return National phrase.
     */
    public static String x(String phrase, Object ... args) {
    	return format(phrase, args);
    }
    
    /**
     Formats phrase with replacement parameters '%1', '%2' …
     
     @param phrase Phrase.
     @param args Replacements for '%1', '%2', …
     @return National phrase.
     */
    private static String format(String phrase, Object ... args) {
        // phrase must not be null. Only one digit follows '%': with args {"x"}, "a%1b" gives "axb"
        // and "%12" gives "x2". "%0", or "%3" with fewer than three args, gives "?". A null
        // argument gives "<NULL>". "%x" and a trailing '%' are kept as written.
        StringBuilder result = new StringBuilder();
        int start = 0;
        while (start < phrase.length()) {
            // nájdem '%'
            int found = phrase.indexOf('%', start);
            if (found < 0) {
                // nenašiel -> dokončím posledný úsek
                result.append(phrase, start, phrase.length());
                break;
            }
            // prikopírujem úsek bez parametra
            if (found != 0) {
                result.append(phrase, start, found);
            }
            char ch = 0;
            if (found + 1 < phrase.length()) {
                ch = phrase.charAt(found + 1);
            }
            if (ch >= '0' && ch <= '9') {
                // našiel '%1'
                found++;  // teraz je mesto na číslici
                int index = (ch - '0') - 1;
                if (index >= 0 && index < args.length) {
                    result.append(args[index] == null ? "<NULL>" : args[index].toString());
                } else {
                    // zlé číslo argumentu
                    result.append('?');
                }
            } else {
                // neplatný parameter -> prikopírujem samotné '%'
                result.append('%');
            }
            // After a parameter this skips the digit. After a lone '%' it resumes at the next
            // character, which is then copied as plain text.
            start = found + 1;
        }
        return result.toString();
    }
    
    
}
