package tangram.services;

/**
 Utilities for using logic parameters.
 */
public final class Prm {
    
  /**
   Returns boolean logic parameter value.
    
   @param hodnota   Value T or F.
   @param defValue  Default value if not T or F.
   @return Boolean value defined in the passed value or by default.
   */
    public static boolean getBoolean(String hodnota, boolean defValue) {
        // Only uppercase "T" and "F" are recognized. Null, "t" or "true" return defValue.
        if ("T".equals(hodnota)) {
            return true;
        }
        if ("F".equals(hodnota)) {
            return false;
        }
        return defValue;
    }
  
}
